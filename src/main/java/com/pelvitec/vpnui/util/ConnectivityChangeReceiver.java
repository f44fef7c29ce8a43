/*
 * Forwards every CONNECTIVITY_CHANGE broadcast it receives to the callback given at construction,
 * with registration bound to whichever context is passed in.
 */
package com.pelvitec.vpnui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private Callback callback;

    public ConnectivityChangeReceiver(Callback callback) {
        this.callback = callback;
    }

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    public void unregister(Context context) {
        // Any exception from unregistering, such as when the receiver was never registered, is
        // swallowed so this can be called repeatedly.
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {
        }
    }

    public void checkConnection() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onConnectivityChange();
    }

    public interface Callback {
        void onConnectivityChange();
    }

}
