/*
 * Dispatches incoming broadcasts by action string. A VPN status notice whose status is disabled
 * and whose reason is 14 starts PrepareVPNAfterReboot. A notification tap closes the system
 * dialogs and opens PrepareVPNFromNotification in a task of its own. A boot or quick-boot
 * completion starts VPNProxyService with the reboot extra, but only when Z7Prefs reports
 * auto-start on. Other actions are logged and ignored.
 */
package com.pelvitec.vpnui.util;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.proxy.VPNProxyService;
import com.pelvitec.util.Constants;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.activity.PrepareVPNAfterReboot;
import com.pelvitec.vpnui.activity.PrepareVPNFromNotification;

public class UIBroadcastReceiver extends BroadcastReceiver {
  private static final Logger logger = Logger.getLogger(UIBroadcastReceiver.class);

  @Override
  public void onReceive(Context context, Intent intent)
  {
    logger.debug("UIBroadcastReceiver, onReceive intent: " + intent);
    String action = intent.getAction();

    if ("com.pelvitec.proxy.NOTIFY_VPN_STATUS".equals(action)) {
      // A missing status extra defaults to VPN_STATUS_DISABLED, so the reason check still runs.
      int status = intent.getIntExtra("com.pelvitec.proxy.VPN_STATUS_EXTRA", Constants.VPN_STATUS_DISABLED);
      if (status == Constants.VPN_STATUS_DISABLED) {
        int reason = intent.getIntExtra("com.pelvitec.proxy.VPN_REASON_EXTRA", 0);
        if (reason == 14) {
          try {
            Intent reboot = new Intent(context, PrepareVPNAfterReboot.class);
            // NEW_TASK is needed because a receiver context is not an Activity. With SINGLE_TOP
            // and CLEAR_TOP, an instance already in the task is brought to the top and reused
            // rather than stacked again.
            reboot.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(reboot);
          } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            logger.error("ActivityNotFoundException occurs: " + e);
          }
        }
      }
    } else if ("com.pelvitec.asimov.OPEN_VPN_FROM_NOTIFICATION_ACTION".equals(action)) {
      // close the system dialogs (notification shade) before opening the app
      Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
      context.sendBroadcast(it);
      Intent openApp = new Intent(context, PrepareVPNFromNotification.class);
      openApp
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
              Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      context.startActivity(openApp);
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
      // With "Restart the VPN" on, the VPN service brings the VPN back after a reboot.
      if (Z7Prefs.isVPNAutoStart(context)) {
        // The service is started with ON_REBOOT_ACTION set to true.
        context.startService(new Intent(context, VPNProxyService.class).putExtra(VPNProxyService.ON_REBOOT_ACTION, true));
      }
    }
  }
}
