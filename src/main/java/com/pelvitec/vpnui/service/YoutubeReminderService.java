/*
 * Shows a small floating reminder over other apps and keeps it up while the service runs. onCreate
 * inflates the overlay and adds it to the window manager, and each start then replaces its text
 * with the intent's ReminderContent extra. A tap on the overlay opens the YouTube FAQ screen and
 * stops the service. onDestroy removes the overlay and drops the view references.
 */
package com.pelvitec.vpnui.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvitec.adclear.R;

/**
 * Class for handling displaying of the Youtube notify reminder overlay.
 */
public class YoutubeReminderService extends Service {

    private WindowManager windowManager = null;
    private TextView reminderText = null;
    private View overlayView = null;
    private WindowManager.LayoutParams layoutParams = null;
    /**
     * Tracks whether overlayView is attached, so onStartCommand adds it only when it is not
     * already in the window manager; adding an attached view a second time throws.
     */
    private boolean overlayAdded = false;
    /**
     * Passed to stopSelf when the FAQ opens, so a start that arrived later keeps the service
     * running.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlayView = inflater.inflate(R.layout.youtube_notify_head, null);
        // Get reference to text view in view to be able to update it with notification message.
        reminderText = (TextView) overlayView.findViewById(R.id.reminder_text);

        // Add on touch listener to look for click events.
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            // Starts as true, so an ACTION_UP with no ACTION_DOWN seen before it still opens the
            // FAQ.
            private boolean pressed = true;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    // Moves are consumed but ignored, so dragging neither moves the overlay nor
                    // cancels the tap.
                    case MotionEvent.ACTION_MOVE: {
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        pressed = true;
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        if (pressed) {
                            openYoutubeFaq();
                        }
                        pressed = false;
                        break;
                    }

                    default: {
                        return false;
                    }
                }

                return true;
            }
        });


        // Setup our overlay view.
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // TYPE_PHONE draws the view above other apps; FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL
        // let key input and touches outside the overlay reach the app underneath.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        layoutParams.x = 0;
        // With bottom gravity, y is measured up from the bottom edge, so the overlay sits 20
        // pixels above it, centered horizontally.
        layoutParams.y = 20;
        windowManager.addView(overlayView, layoutParams);
        overlayAdded = true;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // With no window manager or no intent there is nothing to show, so the start is ignored.
        if (windowManager == null || intent == null) {
            return START_REDELIVER_INTENT;
        }

        if (!overlayAdded) {
            windowManager.addView(overlayView, layoutParams);
            overlayAdded = true;
        }
        // Update reminder string.
        String reminderString = intent.getStringExtra("ReminderContent");
        updateReminder(reminderString);

        return START_REDELIVER_INTENT;
    }

    private void updateReminder(String reminderString) {
        try {
            if (reminderText != null) {
                reminderText.setText(reminderString);
            }
        } catch (Exception e) {
            Log.e("YoutubeReminderService", "Error in updateReminder ", e);
        }
    }

    private void openYoutubeFaq() {
        try {
            Intent intent = new Intent();
            intent.setAction("com.pelvitec.asimov.adclear.START_YOUTUBE_FAQ");
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service, and CLEAR_TASK
            // together with it clears any existing task of that activity before it starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {
            // Ignore failure to start the FAQ activity.
        } finally {
            // Runs even when startActivity throws, so a tap ends the service whether or not the
            // FAQ opened, unless a newer start has come in.
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (overlayView != null) {
            windowManager.removeView(overlayView);
        }
        overlayView = null;
        reminderText = null;
        windowManager = null;
    }
}
