/*
 * Drives VPN start and stop for one Activity. enable asks VpnService.prepare whether the user must
 * still grant VPN permission. If so, the system consent screen is started with request code 0, and
 * the activity must pass its onActivityResult here. If not, the code feeds itself request code 2
 * with RESULT_OK. The accepted path marks setup complete and asks ServiceAPIManager to enable
 * optimization. A cancelled consent or disable asks it to disable optimization, and restart runs
 * disable and then enable.
 */
package com.pelvitec.vpnui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;

public class VPNHelper {
  private Logger logger = Logger.getLogger(VPNHelper.class);
  private Context appContext;
  private Activity activity;
  private String tag = VPNHelper.class.getSimpleName();

  public VPNHelper(Activity activity) {
    this.activity = activity;
    appContext = activity.getApplicationContext();
  }

  public void restart() {
    AnalyticsLogger.logContentView(tag, tag, "Restarting VPN");
    disable();
    enable();
  }

  public void enable() {
    AnalyticsLogger.logContentView(tag, tag, "Enabling VPN");
    try {
      logger.debug("Calling enableSavings");
      Intent prepareIntent = VpnService.prepare(appContext);
      if (prepareIntent != null) { // vpn permission not granted yet
        logger.debug("VPN requested");
        // Request code 0 must match case 0 in onActivityResult, which is the only case that
        // handles a cancelled consent.
        activity.startActivityForResult(prepareIntent, 0);
      } else { // vpn permission enabled already
        // Permission is already granted, so the result handler is reused under request code 2 and
        // takes the same accept path as a granted consent screen.
        onActivityResult(2, Activity.RESULT_OK, null);
        Z7Prefs.setSetupComplete(appContext);
      }
    } catch (Exception e) {
      logger.error("Failed to enable VPN", e);
    }
  }

  public void disable() {
    AnalyticsLogger.logContentView(tag, tag, "Disabling VPN");
    try {
      logger.debug("Calling disableOptimization");
      ServiceAPIManager.getInstance().disableOptimization();
    } catch (Exception e) {
      logger.error("Failed to stop vpn", e);
    }
  }

  /**
   * Only request codes 0 and 2 act on the result; code 1 and unknown codes are only logged. On
   * code 0, a result that is neither OK nor CANCELED does nothing.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    logger.debug("onActivityResult in VPNBaseActivity: result ok:" +
        (resultCode == Activity.RESULT_OK));
    switch (requestCode) {
      case 0: {
        logger.debug("onActivityResult case:" + requestCode);
        if (resultCode == Activity.RESULT_OK) {
          onVpnPermissionAccepted();
        }
        // User rejected VPN permission
        else if (resultCode == Activity.RESULT_CANCELED) {
          onVpnPermissionRejected();
        }
        break;
      }
      case 1: {
        logger.debug("onActivityResult case:" + requestCode);
        logger.debug("result is " + resultCode + " data is " + data);
        break;
      }
      case 2: {
        logger.debug("onActivityResult case:" + requestCode);
        if (resultCode == Activity.RESULT_OK) {
          onVpnPermissionAccepted();
        }
        break;
      }
      default: {
        logger.warn("onActivityResult case:" + requestCode);
        logger.warn("result is " + resultCode + " data is " + data);
        break;
      }
    }
  }

  private void onVpnPermissionAccepted() {
    AnalyticsLogger.logContentView(tag, tag, "User accepted VPN permission");
    try {
      Z7Prefs.setSetupComplete(appContext);
      ServiceAPIManager.getInstance().enableOptimization();
    } catch (Exception e) {
      logger.error("Failed to start engine intent.", e);
    }
  }

  /**
   * Calls disable, so a VPN that was already running is also switched off when consent is refused.
   */
  private void onVpnPermissionRejected() {
    AnalyticsLogger.logContentView(tag, tag, "User rejected VPN permission");
    disable();
    logger.info("VPN permission rejected");
  }
}
