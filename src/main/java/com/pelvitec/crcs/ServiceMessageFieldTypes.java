package com.pelvitec.crcs;

/**
 * Fields of a service message report. Each number equals the constant's ordinal: stored user
 * events keep the number and are read back by index into values().
 */
public class ServiceMessageFieldTypes {

	public static enum Type {
		OS((byte) 0),
		PROXY((byte) 1),
		USER((byte) 2);

		private final byte number;

		Type(byte num) {
			this.number = num;
		}

		public byte getNumber() {
			return this.number;
		}
	}

	public static enum Action {
		STARTED((byte) 0),
		ENDED((byte) 1),
		BOOTED((byte) 2),
		ACTIVITY((byte) 3);

		private final byte number;

		Action(byte num) {
			this.number = num;
		}

		public byte getNumber() {
			return this.number;
		}
	}
}
