/*
 * Shows an alert dialog with a title, a message, two buttons and a checkbox, all configured from
 * the argument Bundle that newInstance fills. onCreateDialog reads those values back by the same
 * keys. Each button press or checkbox change is logged through AnalyticsLogger and forwarded to
 * the host listener from getActivityInstance. onAttach and onDetach log the dialog being shown and
 * dismissed, tagged with the host activity's simple class name.
 */
package com.pelvitec.vpnui.views;

import android.app.Activity;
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
import com.pelvitec.vpnui.views.dialogs.BaseDialogFragment;

public class CheckBoxDialogFragment extends BaseDialogFragment<CheckBoxDialogFragment.OnDialogFragmentClickListener>{
	
	/**
	 * Simple class name of the host activity, set once by whichever of onAttach or onCreateDialog
	 * runs first, and passed as both name arguments to AnalyticsLogger.
	 */
	private String mClassname;
	
	/**
	 * checkBoxValue is unboxed by putBoolean, so passing null throws a NullPointerException.
	 */
	public static CheckBoxDialogFragment newInstance(String title, String message, String posBtnText,
			String negBtnText, Boolean checkBoxValue, String checkBoxText){
		
		CheckBoxDialogFragment frag = new CheckBoxDialogFragment();
		
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("posBtnText", posBtnText);
		args.putString("negBtnText", negBtnText);
		args.putBoolean("checkBoxValue", checkBoxValue);
		args.putString("checkBoxText", checkBoxText);
		
		frag.setArguments(args);
		
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		
		AlertDialog.Builder builder;
		setmClassname(getActivity());
		
		//checkbox layout for dialog
		LayoutInflater inflater = (LayoutInflater) Z7Shared.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View checkBoxDialogFragmentLayout = inflater.inflate(R.layout.dialog_checkbox, null);
		CheckBox cb = (CheckBox) checkBoxDialogFragmentLayout.findViewById(com.pelvitec.util.R.id.checkbox);
		// The initial state is applied before the listener is attached, so restoring checkBoxValue
		// does not fire onCheckBoxClicked.
		cb.setChecked(getArguments().getBoolean("checkBoxValue"));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				AnalyticsLogger.logContentView(mClassname, mClassname, "Checkbox clicked in dialog: " + getTag());
				getActivityInstance().onCheckBoxClicked(CheckBoxDialogFragment.this, isChecked);
			}
		});
		cb.setText(getArguments().getString("checkBoxText"));
		cb.setTextColor(getResources().getColor(R.color.colorDarkText));

		// API 22 and up use the app's DialogTheme; older releases fall back to the device-default
		// light alert theme.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1){
			builder = new AlertDialog.Builder(getActivity(),  R.style.DialogTheme);
		}else{
			builder = new AlertDialog.Builder(getActivity(),  AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		}
		
		builder.setIcon(getResources().getDrawable(com.pelvitec.asimov.R.drawable.logo))
			   .setTitle(getArguments().getString("title"))
			   .setMessage(getArguments().getString("message"))
			   .setView(checkBoxDialogFragmentLayout)
		       .setCancelable(false)
		       .setPositiveButton(getArguments().getString("posBtnText"), new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							        	   
							        	   AnalyticsLogger.logContentView(mClassname, mClassname, "Positive button clicked in dialog: " + getTag());
							               getActivityInstance().onPosBtnClicked(CheckBoxDialogFragment.this);
							           }
							       }).setNegativeButton(getArguments().getString("negBtnText"), new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							        	   
							        	   AnalyticsLogger.logContentView(mClassname, mClassname, "Negative button clicked in dialog: " + getTag());
							               getActivityInstance().onNegBtnClicked(CheckBoxDialogFragment.this);
							           }
							       });
		
		AlertDialog dialog = builder.create(); 
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	/**
	 * Every callback receives the fragment itself, so a host showing several of these dialogs can
	 * tell them apart, for instance by getTag().
	 */
	public interface OnDialogFragmentClickListener{
		
		public void onPosBtnClicked(CheckBoxDialogFragment dialog);
		public void onNegBtnClicked(CheckBoxDialogFragment dialog);
		public void onCheckBoxClicked(CheckBoxDialogFragment dialog, boolean checked);
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		setmClassname(activity);
		
		// mClassname is set just before this call, so the first log entry already carries the
		// activity name.
		AnalyticsLogger.logContentView(mClassname, mClassname, "Showing dialog: " + getTag());
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		
		AnalyticsLogger.logContentView(mClassname, mClassname, "Dismissing dialog: " + getTag());
		super.onDetach();
	}

	/**
	 * The null check keeps the first name recorded; a later call with a different activity does
	 * not overwrite it.
	 */
	private void setmClassname(Activity activity) {
		
		if(mClassname == null)
			mClassname = activity.getClass().getSimpleName();
	}

}
