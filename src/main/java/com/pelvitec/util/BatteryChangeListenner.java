/*
 * Callback contract for changes in battery level, charger state and power-save mode.
 */
package com.pelvitec.util;

/**
 * Receives the battery events that AsimovBatteryReceiver decodes.
 */
public interface BatteryChangeListenner {
	/**
	 * @param level charge in percent, 0..100
	 * @param plugged true while a power source is connected
	 */
	int batteryStateChanged(int level, boolean plugged);

	/**
	 * Carries no arguments, so an implementer must read the new power-save state itself.
	 */
	void onPowerSaveModeChanged();
}
