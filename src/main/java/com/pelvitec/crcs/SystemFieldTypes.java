package com.pelvitec.crcs;

/**
 * Fields of a system report.
 */
public class SystemFieldTypes {

	public static enum SystemReportType {
		CLIENT_PROFILE((byte) 0),
		DEVICE_INFO((byte) 1),
		CALL_STATE((byte) 2),
		LOCATION((byte) 3);

		private final byte number;

		SystemReportType(byte num) {
			this.number = num;
		}

		public byte getNumber() {
			return this.number;
		}
	}
}
