/*
 * Turns Android's NetworkInfo and WifiInfo into plain ints, booleans and strings for the native
 * engine. The per-kind call always runs before connectionStateChanged, so the engine has the
 * details before it learns of the change. A Wi-Fi network with no WifiInfo, or an unmatched type,
 * still reports the state.
 */
package com.pelvitec.asimov.ocengine.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.util.Logger;

/**
 * Pushes the active network to the native engine: first the details of its kind (Wi-Fi,
 * mobile or WiMAX), then its type and state. It handles connectivity broadcasts, and also an
 * intent without action, which the engine service sends once at start (notice type 0; a
 * broadcast gives 1). With no active network the type is -1 and the state DISCONNECTED.
 */
public class AsimovNetworkStateReceiver extends BroadcastReceiver {
    private static final Logger logger = Logger.getLogger(AsimovNetworkStateReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only a null action or CONNECTIVITY_ACTION gets through; every other broadcast is
        // dropped.
        if (action != null && !ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            return;
        }
        int noticeType = action == null ? 0 : 1;
        // The start intent carries no such extra, so it reports failover as false.
        boolean failover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            // The engine receives State.ordinal(), so it depends on the order of
            // NetworkInfo.State's constants.
            OCEngine.connectionStateChanged(-1, NetworkInfo.State.DISCONNECTED.ordinal(), false, noticeType, failover, false);
            return;
        }
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifi = wifiManager.getConnectionInfo();
            if (wifi != null) {
                int ip = wifi.getIpAddress();
                OCEngine.connectionStateWifi(wifi.getMacAddress(), wifi.getSSID(),
                        (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24));
            }
        } else if (type == ConnectivityManager.TYPE_WIMAX) {
            OCEngine.connectionStateWimax(info.getExtraInfo());
        } else if (type == ConnectivityManager.TYPE_MOBILE || info.getSubtype() != 0) {
            // getRestrictBackgroundStatus exists only from API 24; older devices report 0.
            int restricted = Build.VERSION.SDK_INT >= 24 ? cm.getRestrictBackgroundStatus() : 0;
            OCEngine.connectionStateMobile(new Object[] { info.getExtraInfo(), info.getReason() },
                    info.getState().ordinal(), info.getSubtype(), type, restricted);
        }
        if (Logger.isDebug()) {
            logger.debug("network " + info.getTypeName() + " " + info.getState() + ", notice " + noticeType);
        }
        // SUSPENDED is passed as its own flag alongside the ordinal, together with whether the
        // network is available.
        OCEngine.connectionStateChanged(type, info.getState().ordinal(), info.getState() == NetworkInfo.State.SUSPENDED,
                noticeType, failover, info.isAvailable());
    }
}
