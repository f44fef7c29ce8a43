/*
 * getNumber is the ordinal as a byte, running from CLIENT_PROFILE at 0 to LOCATION at 3.
 */
package com.pelvitec.crcs;

/**
 * Fields of a system report.
 */
public class SystemFieldTypes {

	public static enum SystemReportType {
		CLIENT_PROFILE,
		DEVICE_INFO,
		CALL_STATE,
		LOCATION;

		public byte getNumber() {
			return (byte) ordinal();
		}
	}
}
