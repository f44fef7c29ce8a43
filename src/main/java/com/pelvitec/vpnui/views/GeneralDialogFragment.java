/*
 * Shows a two-button alert dialog whose title, message and button labels come from the argument
 * Bundle built by newInstance. Button presses are logged through AnalyticsLogger and passed, with
 * the fragment as argument, to the host listener obtained from getActivityInstance. Attach and
 * detach are logged as the dialog being shown and dismissed. It matches CheckBoxDialogFragment
 * without the checkbox and without the outside-touch setting.
 */
package com.pelvitec.vpnui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.vpnui.views.dialogs.BaseDialogFragment;

public class GeneralDialogFragment extends BaseDialogFragment<GeneralDialogFragment.OnDialogFragmentClickListener>{
	
	private String mClassname;
	
	/**
	 * Values go into the fragment arguments rather than fields, so they survive fragment
	 * recreation and are read back by onCreateDialog under the same keys.
	 */
	public static GeneralDialogFragment newInstance(String title, String message, String posBtnText, String negBtnText){
		
		GeneralDialogFragment frag = new GeneralDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("posBtnText", posBtnText);
		args.putString("negBtnText", negBtnText);
		frag.setArguments(args);
		
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder;
		setmClassname(getActivity());
		
		// From API 22 the app's DialogTheme is used; below that, the device-default light theme is
		// used.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
			builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
		}else{
			builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		}
		
		builder.setIcon(getResources().getDrawable(com.pelvitec.asimov.R.drawable.logo))
		       .setTitle(getArguments().getString("title"))
		       .setMessage(getArguments().getString("message"))
		       .setCancelable(false)
		       .setPositiveButton(getArguments().getString("posBtnText"), new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							        	   
							        	    AnalyticsLogger.logContentView(mClassname, mClassname, "Positive button clicked in dialog: " + getTag());
							        	    
							                getActivityInstance().onPosBtnClicked(GeneralDialogFragment.this);
							           }
							       }).setNegativeButton(getArguments().getString("negBtnText"), new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							        	   
							        	    AnalyticsLogger.logContentView(mClassname, mClassname, "Negative button clicked in dialog: " + getTag());
							        	    
							                getActivityInstance().onNegBtnClicked(GeneralDialogFragment.this);
							           }
							       });
		
		return builder.create();
	}
	
	/**
	 * Implemented by the host; each method receives this fragment so the host can tell which
	 * dialog was answered.
	 */
	public interface OnDialogFragmentClickListener{
		
		public void onPosBtnClicked(GeneralDialogFragment dialog);
		public void onNegBtnClicked(GeneralDialogFragment dialog);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		setmClassname(activity);
		
		AnalyticsLogger.logContentView(mClassname, mClassname, "Showing dialog: " + getTag());
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		
		AnalyticsLogger.logContentView(mClassname, mClassname, "Dismissing dialog: " + getTag());
		super.onDetach();
	}

	/**
	 * Records the host's simple name only on the first call, so onAttach and onCreateDialog can
	 * both call it without overwriting the value.
	 */
	private void setmClassname(Activity activity) {
		
		if(mClassname == null)
			mClassname = activity.getClass().getSimpleName();
	}

}
