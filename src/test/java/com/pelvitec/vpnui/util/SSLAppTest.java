/*
 * Writes an SSLApp to a Parcel, rewinds it and reads a copy through CREATOR, checking that both
 * flags survive the round trip.
 */
package com.pelvitec.vpnui.util;

import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSLAppTest {

	@Test
	public void anAppKeepsItsHttpsFilteringNeedAcrossAParcel() {
		SSLApp app = new SSLApp("com.example.bank", "Bank", false, true, false, false, true, true);
		Parcel parcel = Parcel.obtain();
		app.writeToParcel(parcel, 0);
		// Without the rewind, reading would start past the data just written.
		parcel.setDataPosition(0);
		SSLApp copy = SSLApp.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSSLRequired());
		assertTrue(copy.isHasAdNetworks());
	}
}
