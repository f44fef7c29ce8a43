/*
 * getNumber casts the ordinal to a byte, so OS is 0 and ENDED is 1. Reordering or inserting
 * constants would misread stored events.
 */
package com.pelvitec.crcs;

/**
 * Fields of a service message report. Each number is the constant's ordinal: stored user
 * events keep the number and are read back by index into values().
 */
public class ServiceMessageFieldTypes {

	public static enum Type {
		OS,
		PROXY,
		USER;

		public byte getNumber() {
			return (byte) ordinal();
		}
	}

	public static enum Action {
		STARTED,
		ENDED,
		BOOTED,
		ACTIVITY;

		public byte getNumber() {
			return (byte) ordinal();
		}
	}
}
