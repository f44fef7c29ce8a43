/*
 * Shows a yes/no alert built from the dialog_more_info layout, with its message text chosen by
 * Android version, and reports the answer to a MoreDialogListener. The listener is taken from the
 * host activity in onAttach when the activity implements that interface; otherwise button clicks
 * do nothing.
 */
package com.pelvitec.vpnui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.adclear.R;

public class MoreInfoDialogFragment extends DialogFragment {

	public MoreDialogListener mListener = null;
	
	private boolean mIsHidden = true;
	private TextView mTxt = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_more_info, null);
		mTxt = (TextView) dialogView.findViewById(R.id.txt_msg);
		// API levels below 21 get the below_5 message string; level 21 and up get the above_5 one.
		if(Build.VERSION.SDK_INT < 21)
			mTxt.setText(getString(R.string.dialog_msg_setup_screen_lock_below_5));
		else
			mTxt.setText(getString(R.string.dialog_msg_setup_screen_lock_above_5));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView);
		builder.setIcon(com.pelvitec.asimov.R.drawable.logo);
        builder.setTitle(R.string.dialog_title_setup_screen_lock);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if( mListener != null )
					mListener.onPositiveButtonClicked();
			}
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if( mListener != null )
					mListener.onNegativeButtonClicked();
			}
        });
        return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		
		// A host that does not implement MoreDialogListener leaves mListener unchanged, so a
		// listener assigned directly to the public field still receives clicks.
		try {
			mListener = (MoreDialogListener) activity;
		}
		catch(ClassCastException e) { }
	}
	
	

	/**
	 * Callback interface for this fragment to notify the listener
	 * when user clicks on positive/negative buttons
	 * 
	 */
	public interface MoreDialogListener {
		public void onPositiveButtonClicked();
		public void onNegativeButtonClicked();
	}
}
