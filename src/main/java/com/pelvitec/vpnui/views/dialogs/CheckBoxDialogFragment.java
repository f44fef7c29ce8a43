/*
 * Shows a dialog that cannot be cancelled, with a title, a message, a checkbox and two buttons,
 * and reports each interaction to the host activity. newInstance stores every setting in the
 * arguments Bundle, and onCreateDialog reads them back when the dialog is built, so the values are
 * restored if the fragment is recreated. Each button press or checkbox change is logged through
 * AnalyticsLogger and then forwarded to the activity, which BaseDialogFragment casts to
 * OnDialogFragmentClickListener when the fragment attaches.
 */
package com.pelvitec.vpnui.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelvitec.adclear.R;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.AnalyticsLogger;

/**
 * Dialog with title, message, positive and negative buttons and a checkbox
 */
public class CheckBoxDialogFragment extends BaseDialogFragment<CheckBoxDialogFragment.OnDialogFragmentClickListener> {
    /**
     * The host activity must implement this; none of the callbacks dismiss the dialog, so hiding
     * it is up to the implementation.
     */
    public interface OnDialogFragmentClickListener {
        void onPosBtnClicked(CheckBoxDialogFragment dialog);

        void onNegBtnClicked(CheckBoxDialogFragment dialog);

        void onCheckBoxClicked(CheckBoxDialogFragment dialog, boolean value);
    }

    /**
     * checkBoxState must be non-null, because putBoolean takes a primitive and unboxing null
     * throws NullPointerException.
     */
    public static CheckBoxDialogFragment newInstance(String title,
                                                     String message,
                                                     String posBtnText,
                                                     String negBtnText,
                                                     Boolean checkBoxState,
                                                     String checkBoxText) {
        CheckBoxDialogFragment checkBoxDialogFragment = new CheckBoxDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("posBtnText", posBtnText);
        args.putString("negBtnText", negBtnText);
        args.putBoolean("checkBoxValue", checkBoxState);
        args.putString("checkBoxText", checkBoxText);
        checkBoxDialogFragment.setArguments(args);

        return checkBoxDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated from Z7Shared.context rather than the activity, with no parent,
        // so its root layout parameters are not applied until AlertDialog adds the view.
        LayoutInflater inflater = (LayoutInflater) Z7Shared.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_checkbox, null);
        // The id comes from com.pelvitec.util.R rather than the app's R, so dialog_checkbox must use
        // that id.
        CheckBox checkBox = (CheckBox) dialogView.findViewById(com.pelvitec.util.R.id.checkbox);
        // The initial state is set before the listener is attached, so restoring the stored value
        // does not fire onCheckBoxClicked.
        checkBox.setChecked(getArguments().getBoolean("checkBoxValue"));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AnalyticsLogger.logContentView(mClassname, mClassname, "Checkbox clicked in dialog: " + getTag());
            // Each toggle is reported immediately; the Bundle value is not updated, so a recreated
            // dialog starts again from the original state.
            getActivityInstance().onCheckBoxClicked(CheckBoxDialogFragment.this, isChecked);
          }
        });
        checkBox.setText(getArguments().getString("checkBoxText"));
        checkBox.setTextColor(getResources().getColor(R.color.colorDarkText));

        AlertDialog.Builder dialogBuilder;

        // API 22 and later use the app's DialogTheme; older versions fall back to the device's
        // default light theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
          dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        } else {
          dialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }

        // The builder's setCancelable(false) covers the back key on the dialog itself; the flags
        // set below cover outside touches and the fragment.
        AlertDialog alertDialog = dialogBuilder.setIcon(getResources().getDrawable(R.drawable.logo))
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(getArguments().getString("posBtnText"), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    AnalyticsLogger.logContentView(mClassname, mClassname, "Positive button clicked in dialog: " + getTag());
                    getActivityInstance().onPosBtnClicked(CheckBoxDialogFragment.this);
                  }
                })
                .setNegativeButton(getArguments().getString("negBtnText"), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    AnalyticsLogger.logContentView(mClassname, mClassname, "Negative button clicked in dialog: " + getTag());
                    getActivityInstance().onNegBtnClicked(CheckBoxDialogFragment.this);
                  }
                })
                .create();

        // Neither the back key nor touches outside the dialog dismiss it. Only the two buttons end
        // it. The back key follows the fragment's flag, which DialogFragment copies onto the dialog.
        alertDialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        return alertDialog;
    }}
