package com.pelvitec.vpnui.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Z7PrefsTest {

	@Test
	public void finishingOnboardingLeavesTheBlockAllDialogToCome() {
		Context context = RuntimeEnvironment.getApplication();
		Z7Prefs.setOnboardingShown(context, true);
		assertTrue(Z7Prefs.getOnboardingShown(context));
		assertFalse(Z7Prefs.getBlockAllDialogShown(context));
	}
}
