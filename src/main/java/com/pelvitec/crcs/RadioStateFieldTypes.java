/*
 * The ordinals run from 0 to 2 in the order listed; any new state must go at the end.
 */
package com.pelvitec.crcs;

/**
 * Radio states reported to the engine. The engine receives the ordinal, so the order of the
 * constants is part of that protocol.
 */
public class RadioStateFieldTypes {

	public static enum RadioState {
		STATE_OUT_OF_SERVICE,
		STATE_EMERGENCY_ONLY,
		STATE_POWER_OFF
	}
}
