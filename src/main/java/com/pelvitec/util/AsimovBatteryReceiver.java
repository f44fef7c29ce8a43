/*
 * Turns battery and power-save broadcasts into calls on one BatteryChangeListenner. A battery
 * intent is reduced to a percent and a plugged flag, and a power-save intent to a bare
 * notification. Any other action is ignored.
 */
package com.pelvitec.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

/**
 * Registered for ACTION_BATTERY_CHANGED and, where it exists, ACTION_POWER_SAVE_MODE_CHANGED, and
 * hands both on to its listener.
 */
public class AsimovBatteryReceiver extends BroadcastReceiver {
	private static final Logger logger = Logger.getLogger(AsimovBatteryReceiver.class);

	private final BatteryChangeListenner listener;

	public AsimovBatteryReceiver(BatteryChangeListenner listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// A broadcast without a level is ignored rather than reported as an empty battery.
			if (level < 0 || scale <= 0) return;
			// Integer division scales the raw level to a percent: level 57 of scale 200 gives 28.
			// EXTRA_SCALE defaults to 100, so when the scale is missing the level is taken as a
			// percent already.
			int percent = level * 100 / scale;
			// EXTRA_PLUGGED is 0 on battery and a nonzero source code otherwise, so any power
			// source counts as plugged.
			boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
			if (Logger.isTrace()) logger.trace("battery " + percent + "%, plugged: " + plugged);
			// The int that the listener returns is not used here.
			listener.batteryStateChanged(percent, plugged);
		}
		else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
			if (Logger.isDebug()) logger.debug("power save mode changed");
			listener.onPowerSaveModeChanged();
		}
	}
}
