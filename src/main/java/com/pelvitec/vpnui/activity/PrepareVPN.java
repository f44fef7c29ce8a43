/*
 * Handles the case where the VPN has been turned off. If it is already running, the activity just
 * forwards to MainActivity. Otherwise it shows a checkbox dialog whose wording and button meaning
 * depend on whether a third-party app disabled the VPN. The reactivating button goes through
 * startUpVPNService, and every result from onActivityResult ends in enabling or disabling
 * optimization through ServiceAPIManager, followed by finish. The checkbox stores the reminder
 * preference both locally and in the service, and the status receiver callbacks only log.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Utils;
import com.pelvitec.vpnui.util.Z7Prefs;
import com.pelvitec.vpnui.views.dialogs.CheckBoxDialogFragment;

/**
 * Asks the user whether to re-enable the VPN after it was turned off and requests
 * the VPN permission when needed.
 */
public class PrepareVPN extends Activity implements VPNStatusReceiver.Callback, CheckBoxDialogFragment.OnDialogFragmentClickListener
{
	private static final Logger logger = Logger.getLogger(PrepareVPN.class);
    protected String mClassname;
    private VPNStatusReceiver vpnStatusReceiver;
    /**
     * Set to this only on the path that shows the dialog; it stays null when the activity forwards
     * to MainActivity.
     */
    private PrepareVPN currentActivity = null;
    /**
     * Read from the launching intent. It picks the dialog text and decides whether Yes or No is
     * the reactivating button.
     */
    private boolean isDisabledByThirdParty = false;

    /**
     * VpnService.prepare returns null when permission is already granted. In that case
     * onActivityResult is called directly with request 2 and RESULT_OK, which enables optimization
     * and finishes. Otherwise the system consent screen is started with request 0.
     */
    public void startUpVPNService() {
        logger.debug("startUpVPNService.");
        Intent intent = VpnService.prepare(getApplicationContext());
        if (intent != null) {
            AnalyticsLogger.logContentView(mClassname, mClassname, "VPN_PermissionRequested");
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(2, RESULT_OK, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsLogger.logContentView(mClassname, mClassname, "Closing Activity");
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mClassname = this.getClass().getSimpleName();

        if (Utils.isVPNEnabled()) {
			logger.debug("Prepare vpn oncreate.");
			// VPN is already running, go straight to the main screen
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			// Clears the handled flag so a button press in this session can start the VPN.
			Z7Prefs.enableVPNPermissionDialogHandled(getApplicationContext(), false);

			// Registered on the application context, and onDestroy unregisters it with that same
			// context.
			vpnStatusReceiver = new VPNStatusReceiver(this);
			vpnStatusReceiver.register(getApplicationContext());

			currentActivity = this;

			isDisabledByThirdParty = getIntent().getBooleanExtra("extra_vpn_disabled_by_third_party_app", false);
			logger.info("start vpn " + this + ", mIsDisabledByThirdpartyApp: " + isDisabledByThirdParty);
            // A recreated activity gets its dialog back from the saved state.
            if (savedInstanceState == null) {
                showDisableVpnDialog();
            }
        }
	}

	/**
	 * Shows the dialog asking whether the VPN should be enabled again.
	 */
	private void showDisableVpnDialog() {
		final String title;
		final String content;
		final String positiveBtn;
		final String negativeBtn;
        Boolean checked = false;
		final String checkedMsg;

		if (isDisabledByThirdParty) {
			title = getString(R.string.disable_vpn_dialog_enable_again_title);
			content = getString(R.string.disable_vpn_from_third_party_app_dialog_content);
			positiveBtn = getString(R.string.yes);
			negativeBtn = getString(R.string.no);
            // The checkbox shows the inverse of the stored enabled flag, and onCheckBoxClicked
            // writes !checked back, so the two stay consistent.
            checked = !Z7Prefs.isVPNReactivePromptEnabled(getApplicationContext());
            checkedMsg = getString(R.string.disable_vpn_from_other_dialog_reminder);
		} else {
			title = getString(R.string.disable_vpn_dialog_title);
			content = getString(R.string.disable_vpn_from_system_bar_dialog_content);
			positiveBtn = getString(R.string.yes);
			negativeBtn = getString(R.string.no);
            checked = !Z7Prefs.isDisabledFromAdclearOrNotificationBarWarningShow(getApplicationContext());
            checkedMsg = getString(R.string.disable_vpn_from_other_dialog_reminder);
		}

        CheckBoxDialogFragment dialogFrag = CheckBoxDialogFragment.newInstance(title, content, positiveBtn, negativeBtn, checked, checkedMsg);
		dialogFrag.setCancelable(false);
		// Not cancellable, so the activity only closes through one of the two buttons.
		dialogFrag.show(getFragmentManager(), "prepareVPNDialog");
	}
	
	@Override
	public void onPosBtnClicked(CheckBoxDialogFragment dialog) {
		// For a third-party disable, Yes reactivates. The handled flag, set once optimization is
		// enabled, makes a later press finish instead of requesting permission again.
		if (isDisabledByThirdParty) {
			//positive for reactivating		
			if (!Utils.isVPNEnabled() && !Z7Prefs.isVPNPermissionDialogHandled(getApplicationContext())) {
				//start up VPN service if it is disabled
				startUpVPNService();
            } else {
                finish();
            }
		} else {
			finish();
		}
	}

	@Override
	public void onNegBtnClicked(CheckBoxDialogFragment dialog) {
		if (isDisabledByThirdParty) {
			//negative for stay cancelling
			finish();
			
		} else {
			//start up VPN service if it is disabled
			if (!Utils.isVPNEnabled() && !Z7Prefs.isVPNPermissionDialogHandled(getApplicationContext())) {
				startUpVPNService();
			} else {
                finish();
            }
		}
	}

    @Override
    public void onCheckBoxClicked(CheckBoxDialogFragment dialog, boolean checked) {
        if (isDisabledByThirdParty) {
            // The local preference is written first and stays set even when the service call
            // throws.
            Z7Prefs.setVPNReactivePromptEnabled(getApplicationContext(), !checked);
            try {
                ServiceAPIManager.getInstance().setVPNReactivePromptEnabled(!checked);
            } catch (Exception e) {
                if (Logger.isError()) {
                    logger.error("Failed to set vpn reactive prompt enabled flag.");
                }
            }
        } else {
            Z7Prefs.setDisabledFromAdclearOrNotificationBarWarningShow(getApplicationContext(), !checked);
            try {
                ServiceAPIManager.getInstance().setDisabledFromAdclearOrNotificationBarWarningShow(!checked);
            } catch (Exception e) {
                if (Logger.isError()) {
                    logger.error("Failed to set DisabledFromAdclearOrNotificationBarWarningShow flag.");
                }
            }
        }
    }


    @Override
	protected void onResume() {
		super.onResume();
        AnalyticsLogger.logContentView(mClassname, mClassname, "Viewing Activity");
        logger.debug("onResume, isVPNEnabled:" + Utils.isVPNEnabled() + ", isVPNPermissionDialogHandled:" + Z7Prefs.isVPNPermissionDialogHandled(this));
    }

	@Override
	protected void onDestroy() {
		logger.info("onDestroy " + this);
		super.onDestroy();
		// Null when onCreate forwarded straight to MainActivity.
		if (vpnStatusReceiver != null) {
			vpnStatusReceiver.unregister(getApplicationContext());
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// Request 0 comes from the system consent screen, 2 from the direct call in
		// startUpVPNService, and 1 is only logged. Every case falls through to finish() below.
		switch (request) {
        case 0:
            logger.debug("Permission " + result +
                    ", intent " + data +
                    ", action " + (data == null ? "" : data.getAction()) +
                    ", data " + (data == null ? "" : data.getExtras()) +
                    ", this " + this);
            if (result == RESULT_OK) {
                AnalyticsLogger.logContentView(mClassname, mClassname, "VPN_PermissionGranted");
    			logger.info("VPN permission granted");
                enableVpnOptimization();
            } else if (result == RESULT_CANCELED) {
                //disable VPN
                logger.info("VPN permission rejected");
                AnalyticsLogger.logContentView(mClassname, mClassname, "VPN_PermissionRejected");
                // A declined consent turns optimization off in the service, and the exception is
                // only printed.
                try {
                    ServiceAPIManager.getInstance().disableOptimization();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            break;
        case 1: {
			logger.debug("result is " + result + " data is " + data);
			break;
		}
        case 2:
            if (result == RESULT_OK) {
                enableVpnOptimization();
            }
		}
		finish();
	}

    private void enableVpnOptimization() {
        // The flag is set before the service call, so it stays set even if enableOptimization
        // throws.
        Z7Prefs.enableVPNPermissionDialogHandled(getApplicationContext(), true);
        try {
            ServiceAPIManager.getInstance().enableOptimization();
        } catch (Exception e) {
            logger.error("Error exists in setDisabledByUser", e);
        }
    }

    @Override
	public void onVPNEnabled() {
		// Both status callbacks only log, and only while the activity is not finishing.
		if (!isFinishing()) {
			logger.debug("onVPNEnabled");
		}
	}

	@Override
	public void onVPNDisabled(int reason) {
		if (!isFinishing()) {
			logger.debug("onVPNDisabled");
		}
	}
}
