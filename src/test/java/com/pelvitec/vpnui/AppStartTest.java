/*
 * Pins the exact text of the first screen after launch as three newline-terminated lines, so any
 * change of wording, order or visibility fails the test.
 */
package com.pelvitec.vpnui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theStartCommandPrintsTheFirstScreen() throws Exception {
        assertEquals("Welcome to AdClear\nBlock ads and trackers in your apps.\n"
                + "By continuing you agree with our Terms of Service and Privacy Policy\n", AppStart.startApp());
    }
}
