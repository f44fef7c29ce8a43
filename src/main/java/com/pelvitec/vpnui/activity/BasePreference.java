/*
 * Gives PreferenceActivity screens the same setup as the AppCompat base: it records the context,
 * class name and a per-instance logger, paints both system bars dark gray on Lollipop and later,
 * and logs resume and pause to analytics.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;

public class BasePreference extends PreferenceActivity {
	protected Context mContext;
	protected Logger LOG;
	protected String mClassname;
	protected Toolbar toolbar;
	protected TextView textView;
	protected Activity activity;
	protected Snackbar snackbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mClassname = this.getClass().getSimpleName();
		LOG = Logger.getLogger(this.getClass());

		// The translucent flag is cleared and the bar-background flag added first; without them
		// the bar colors set below are not drawn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();

			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			window.setStatusBarColor(this.getResources().getColor(R.color.sysDkGray));
			window.setNavigationBarColor(this.getResources().getColor(R.color.sysDkGray));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		activity = this;
		AnalyticsLogger.logContentView(mClassname, mClassname, "Viewing Activity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsLogger.logContentView(mClassname, mClassname, "Closing Activity");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activity = null;
	}

	/**
	 * Relies on activity, which is set only between onResume and onDestroy, and on a
	 * coordinatorLayout view in the layout; the snackbar gets a gray background and white text.
	 */
	protected void showMessage(String message, int duration) {
		snackbar = Snackbar.make(activity.findViewById(R.id.coordinatorLayout), message, duration).setActionTextColor(Color.WHITE).setAction("Action", null);
		View sbView = snackbar.getView();
		sbView.setBackgroundColor(this.getResources().getColor(R.color.sysGray));
		textView = (TextView) sbView.findViewById(R.id.snackbar_text);
		textView.setTextColor(Color.WHITE);
		snackbar.show();
	}
}
