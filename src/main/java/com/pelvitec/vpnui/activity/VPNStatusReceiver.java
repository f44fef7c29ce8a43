/*
 * Wraps a dynamically registered BroadcastReceiver for the VPN status action. The owner creates it
 * with a Callback, calls register with a context and later calls unregister with the same context.
 * onReceive turns each broadcast's status and reason extras into exactly one Callback call, or
 * none.
 */
package com.pelvitec.vpnui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Forwards the proxy's VPN status broadcasts to its callback: status 1 is enabled, status 2
 * disabled with its reason.
 */
public class VPNStatusReceiver extends BroadcastReceiver {

    private static final String ACTION_NOTIFY_VPN_STATUS = "com.pelvitec.proxy.NOTIFY_VPN_STATUS";
    private static final String VPN_STATUS_EXTRA = "com.pelvitec.proxy.VPN_STATUS_EXTRA";
    private static final String VPN_REASON_EXTRA = "com.pelvitec.proxy.VPN_REASON_EXTRA";

    private Callback callback;

    public VPNStatusReceiver(Callback callback) {
        this.callback = callback;
    }

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(ACTION_NOTIFY_VPN_STATUS));
    }

    /**
     * Exceptions are swallowed, so unregistering twice or before register has no effect.
     */
    public void unregister(Context context) {
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status reads as 0 and is ignored, like any value other than 1 or 2; a missing
        // reason is passed on as 0.
        int status = intent.getIntExtra(VPN_STATUS_EXTRA, 0);
        if (status == 1) {
            callback.onVPNEnabled();
        } else if (status == 2) {
            callback.onVPNDisabled(intent.getIntExtra(VPN_REASON_EXTRA, 0));
        }
    }

    public interface Callback {
        void onVPNEnabled();

        void onVPNDisabled(int reason);
    }
}
