/*
 * Shows a message with one confirm button that neither the back key nor the fragment's cancel can
 * dismiss, and reports the press to the host activity. The fragment is kept across activity
 * recreation. Its window is created not focusable; showImmersiveAllowingStateLoss adds it, runs
 * the pending transaction so the dialog exists, copies the activity's system UI visibility onto
 * it, and only then makes it focusable.
 */
package com.pelvitec.vpnui.views.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;

/**
 * This class presents non cancelable dialog with message and confirm button
 */
public class SimpleDialogFragment extends BaseDialogFragment<SimpleDialogFragment.OnDialogFragmentClickListener> {
    public interface OnDialogFragmentClickListener {
        void onConfirmClick(SimpleDialogFragment dialog);
    }

    /**
     * Both strings are kept in the arguments Bundle and read in onCreateDialog, so they survive
     * recreation of the fragment.
     */
    public static SimpleDialogFragment newInstance(String message, String confirmText) {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();

        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("confButtonText", confirmText);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        } else {
            dialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }

        AlertDialog alertDialog = dialogBuilder.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.logo))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(getArguments().getString("confButtonText"), new DialogInterface.OnClickListener() {
                    // The press is only reported; the host activity's onConfirmClick must dismiss
                    // the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AnalyticsLogger.logContentView(mClassname, mClassname, "Positive button clicked in dialog: " + getTag());
                        getActivityInstance().onConfirmClick(SimpleDialogFragment.this);
                    }
                })
                .create();

        // Making this dialog non cancelable
        setCancelable(false);

        // The fragment instance is kept when the activity is recreated; getActivityInstance is
        // replaced on the next onAttach.
        setRetainInstance(true);

        // The window starts not focusable; showImmersiveAllowingStateLoss clears the flag
        try {
            // A null window is caught and printed, and the dialog is still returned.
            alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return alertDialog;
    }

    /**
     * Shows dialog in immersive mode
     * @param activity activity whose fragment manager and system UI visibility are used
     */
    public void showImmersiveAllowingStateLoss(Activity activity) {
        // Show the dialog in immersive mode
        showAllowingStateLoss(activity.getFragmentManager(), null);
        // Commits are asynchronous; running them now builds the dialog so getDialog() below
        // returns it.
        this.getFragmentManager().executePendingTransactions();

        try {
            // Set the dialog to immersive
            this.getDialog().getWindow().getDecorView().setSystemUiVisibility(
                    this.getActivity().getWindow().getDecorView().getSystemUiVisibility());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Clear the not focusable flag from the window
        this.getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
