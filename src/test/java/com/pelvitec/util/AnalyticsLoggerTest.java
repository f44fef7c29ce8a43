/*
 * Checks that a VPN disengage logged with arguments 2 and 14 is sent as a broadcast carrying the
 * disengaged event name and the need-prepare reason in its parameter bundle.
 */
package com.pelvitec.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsLoggerTest {

    @Test
    public void aVpnStoppedToBePreparedAfterABootIsReportedAsNeedingPrepare() {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsLogger.logVPNDisengage(2, 14);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is inspected, so any earlier ones the app sent are ignored.
        Intent event = sent.get(sent.size() - 1);
        assertEquals(AnalyticsLogger.VPN_DISENGAGED, event.getStringExtra("KEY_EVENT_NAME"));
        assertEquals(AnalyticsLogger.VPN_DISABLED_NEED_PREPARE, event.getBundleExtra("KEY_EVENT_PARAMETERS").getString("Reason"));
    }
}
