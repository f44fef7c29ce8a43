/*
 * A base class for intro screens that logs analytics on resume and pause and runs the VPN
 * permission flow. enableSavings either launches the system consent screen or, when consent
 * already exists, routes straight to onActivityResult with request code 2. Approval marks setup
 * complete and enables optimization; rejection disables it.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Z7Prefs;

public class AppIntroBase extends AppIntro implements VPNStatusReceiver.Callback {

	protected String mClassname;
	protected Context mContext;
	protected Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mClassname = this.getClass().getSimpleName();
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

	/**
	 * VpnService.prepare returns an intent only when user consent is still needed; null means
	 * consent was already given.
	 */
	public void enableSavings() {
		int requestCode = 2;
		try {

			Intent pendingIntent = VpnService.prepare(getApplicationContext());
			if (pendingIntent != null) {
				// The user has not yet approved or rejected use of the VPN,
				// so pass control to the system VPN activity.
				AnalyticsLogger.logContentView(mClassname, mClassname, "VPN_Permission_Requested");
				requestCode = 0;
				startActivityForResult(pendingIntent, requestCode);

			} else {
				// User approved using VPN previously
				onActivityResult(2, RESULT_OK, null);
				Z7Prefs.setSetupComplete(getApplicationContext());
			}
		} catch (Exception e) {
			AnalyticsLogger.logCrashlyticsException(e);
		}
	}

	public void disableVPN() {
		try {
			ServiceAPIManager.getInstance().disableOptimization();
		} catch (Exception e) {
			ServiceAPIManager.logCrashlyticsException(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 0 comes from the consent screen and handles both outcomes. Code 2 is the direct
		// call for already-granted consent. Code 1 is only logged.
		switch (requestCode) {
			case 0:
				if (resultCode == RESULT_OK) {
					onVpnPermissionApproved();
				} else if (resultCode == RESULT_CANCELED) {
					onVpnPermissionRejected();
				}
				break;
			case 1:
				AnalyticsLogger.logContentView(mClassname, mClassname, "VPN_Permission_result: " + resultCode);
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					onVpnPermissionApproved();
				}
				break;
			default:
				AnalyticsLogger.logContentView(mClassname, mClassname, "VPN_Permission_result: unexpected " + requestCode);
				break;
		}
	}

	/**
	 * Exceptions from marking setup complete or enabling optimization are sent to crash reporting
	 * and not rethrown.
	 */
	private void onVpnPermissionApproved() {
		AnalyticsLogger.logContentView(mClassname, mClassname, "VPN_Permission_Approved");
		try {
			Z7Prefs.setSetupComplete(getApplicationContext());
			ServiceAPIManager.getInstance().enableOptimization();
		} catch (Exception e) {
			ServiceAPIManager.logCrashlyticsException(e);
		}
	}

	private void onVpnPermissionRejected() {
		disableVPN();
		AnalyticsLogger.logContentView(mClassname, mClassname, "VPN_Permission_Rejected");
	}

	@Override
	public void onVPNEnabled() {
		// Skips logging while the activity is finishing.
		if (!isFinishing()) {
			AnalyticsLogger.logContentView(mClassname, mClassname, "VPN_Enabled_Activating_App");
		}
	}

	@Override
	public void onVPNDisabled(int reason) {
		if (!isFinishing()) {
			AnalyticsLogger.logContentView(mClassname, mClassname, "VPN_Disabled_Deactivating_App");
		}
	}
}
