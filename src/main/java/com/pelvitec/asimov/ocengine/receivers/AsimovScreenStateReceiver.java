/*
 * Forwards screen on and off broadcasts to both the native engine and the engine service, passing
 * true for on. Any other action delivered to this receiver is ignored.
 */
package com.pelvitec.asimov.ocengine.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.OCEngineService;

/**
 * Tells the native engine and the engine service when the screen goes on or off.
 */
public class AsimovScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
            // The action is already known to be one of the two, so anything not ON is OFF.
            boolean on = Intent.ACTION_SCREEN_ON.equals(action);
            OCEngine.screenStateChanged(on);
            OCEngineService.screenStateChanged(on);
        }
    }
}
