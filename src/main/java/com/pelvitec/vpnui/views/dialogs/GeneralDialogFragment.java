/*
 * Builds a two-button alert whose title, message, button labels and cancel behaviour come from the
 * arguments Bundle that newInstance writes. onCreateDialog reads them back, leaves out the title
 * bar when no title was given, and applies one allowCancel flag to both the back key and outside
 * touches. Button presses are logged through AnalyticsLogger and forwarded to the host activity's
 * OnDialogFragmentClickListener.
 */
package com.pelvitec.vpnui.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;

/**
 * This class is a way to get callbacks about positive and negative button clicks in dialog
 */
public class GeneralDialogFragment extends BaseDialogFragment<GeneralDialogFragment.OnDialogFragmentClickListener> {
    public interface OnDialogFragmentClickListener {
        void onPosBtnClicked(GeneralDialogFragment dialog);

        void onNegBtnClicked(GeneralDialogFragment dialog);
    }

    /**
     * Bundle keys shared by newInstance and onCreateDialog; the cancel flag uses the literal
     * "allowCancel" in both places.
     */
    protected static final String TITLE_KEY = "title";
    protected static final String MESSAGE_KEY = "message";
    protected static final String POS_BTN_KEY = "posBtnText";
    protected static final String NEG_BTN_KEY = "negBtnText";

    public static GeneralDialogFragment newInstance(String title, String message, String posBtnText, String negBtnText) {
        // With this overload the dialog cannot be cancelled; only the two buttons end it.
        return newInstance(title, message, posBtnText, negBtnText, Boolean.FALSE);
    }

    public static GeneralDialogFragment newInstance(String title, String message, String posBtnText, String negBtnText, Boolean cancelable) {
        GeneralDialogFragment generalDialogFragment = new GeneralDialogFragment();

        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(MESSAGE_KEY, message);
        args.putString(POS_BTN_KEY, posBtnText);
        args.putString(NEG_BTN_KEY, negBtnText);
        // cancelable must be non-null, because putBoolean unboxes it.
        args.putBoolean("allowCancel", cancelable);
        generalDialogFragment.setArguments(args);

        return generalDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        } else {
            dialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }

        // The builder is made non-cancelable here, but the allowCancel value applied after
        // create() decides the final behaviour.
        AlertDialog alertDialog = dialogBuilder.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.logo))
                .setMessage(getArguments().getString(MESSAGE_KEY))
                .setCancelable(false)
                .setPositiveButton(getArguments().getString(POS_BTN_KEY), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AnalyticsLogger.logContentView(mClassname, mClassname, "Positive button clicked in dialog: " + getTag());
                        getActivityInstance().onPosBtnClicked(GeneralDialogFragment.this);
                    }
                })
                .setNegativeButton(getArguments().getString(NEG_BTN_KEY), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AnalyticsLogger.logContentView(mClassname, mClassname, "Negative button clicked in dialog: " + getTag());
                        getActivityInstance().onNegBtnClicked(GeneralDialogFragment.this);
                    }
                })
                .create();

        // A null title removes the title area entirely, which requestWindowFeature allows because
        // the dialog has not been shown yet; an empty string still keeps a title bar.
        String title = getArguments().getString(TITLE_KEY);
        if (null == title){
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            alertDialog.setTitle(title);
        }

        // Both the back key and outside touches follow the same flag. The back key follows the
        // fragment's flag, which DialogFragment copies onto the dialog.
        setCancelable(getArguments().getBoolean("allowCancel"));
        alertDialog.setCanceledOnTouchOutside(getArguments().getBoolean("allowCancel"));

        return alertDialog;
    }
}
