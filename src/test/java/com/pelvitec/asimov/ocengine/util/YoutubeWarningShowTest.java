/*
 * Sets up HTTPS filtering and the VPN, then has OCEngine.notifyYoutubeRunning fire and follows the
 * reminder through. A notification with the warning title appears whose intent opens FAQItem,
 * launching FAQItem cancels it, and a second report shows nothing. It then starts
 * YoutubeReminderService with the overlay form of the reminder, finds the view it added to the
 * window manager, and taps it. The tap must start FAQItem and make the service stop itself.
 */
package com.pelvitec.asimov.ocengine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.install.CACertInstaller;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.vpnui.activity.CertificateTest;
import com.pelvitec.vpnui.activity.FAQItem;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.service.YoutubeReminderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class YoutubeWarningShowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resolves the intent against the manifest and returns the activity class it would open, so
     * intents are compared by their target rather than by their content.
     */
    private String openedBy(Intent intent) {
        return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void youTubeRunningShowsAReminderThatOpensItsFaq() throws Exception {
        // HTTPS filtering is set up (the device trusts the app's certificate) and the VPN is on
        CACertInstaller.getInstance().install(app);
        CertificateTest.trust(CACertInstaller.getInstance().getCACert());
        ServiceAPIManager api = AppHost.connect();
        // A null prepare result means VpnService.prepare asks for no user consent, so
        // enableOptimization can start the VPN without a dialog.
        ShadowVpnService.setPrepareResult(null);
        api.enableOptimization();
        AppHost.awaitVpnStatus(1, 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        OCEngine.notifyYoutubeRunning();
        // The reminder is posted under id 1001, and that id is looked up here and in the later
        // checks.
        Notification reminder = shadowOf(notifications).getNotification(1001);
        assertEquals(app.getString(R.string.youtube_warning_title), shadowOf(reminder).getContentTitle());
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(FAQItem.class.getName(), openedBy(open));
        // Launching FAQItem with the notification's own intent is what removes the notification,
        // as the next check shows.
        Robolectric.buildActivity(FAQItem.class, open).setup();
        assertNull(shadowOf(notifications).getNotification(1001));

        // shown once only
        OCEngine.notifyYoutubeRunning();
        // The second report posts nothing under the same id, so the reminder is not shown again
        // after being opened.
        assertNull(shadowOf(notifications).getNotification(1001));

        // the overlay form of the reminder, and a tap on it
        Intent overlay = new Intent("com.pelvitec.asimov.adclear.START_YOUTUBE_REMINDER").putExtra("ReminderContent",
                app.getString(R.string.youtube_warning_text));
        // Built with the overlay intent and run through create and one start command, after which
        // the reminder view is in the window manager.
        ServiceController<YoutubeReminderService> service = Robolectric.buildService(YoutubeReminderService.class, overlay).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The view added last is taken to be the reminder.
        View shown = windows.getViews().get(windows.getViews().size() - 1);
        assertEquals(app.getString(R.string.youtube_warning_text), ((TextView) shown.findViewById(R.id.reminder_text)).getText().toString());
        // A down and an up at the same point 50 ms apart make a tap; both events carry t as their
        // down time, as MotionEvent.obtain expects.
        long t = SystemClock.uptimeMillis();
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(FAQItem.class.getName(), openedBy(shadowOf(app).getNextStartedActivity()));
        // After the tap the service must have called stopSelf.
        assertEquals(true, shadowOf(service.get()).isStoppedBySelf());
    }
}
