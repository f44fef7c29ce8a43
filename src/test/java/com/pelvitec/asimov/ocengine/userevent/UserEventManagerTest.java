/*
 * Sets up a cached event as an earlier process would leave it: beforeEngine reports a user event,
 * lets the main looper deliver it, and waits for persistToDisk, so the events file exists before
 * the engine is created. The test then waits for the engine log to show the event, and checks that
 * the file is gone once the event has been reported.
 */
package com.pelvitec.asimov.ocengine.userevent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvitec.asimov.ocengine.EngineHost;
import com.pelvitec.util.AnalyticsLogger;

import java.util.concurrent.Callable;

import org.junit.Test;

public class UserEventManagerTest extends EngineHost {

    /**
     * The previous engine process had an event cached when it ended (onDestroy persists them).
     */
    @Override
    protected void beforeEngine() throws Exception {
        AnalyticsLogger.reportUserEventCRCS("Settings_Opened", "from menu");
        // Idling first runs whatever the report posted to the main looper, so the event is in the
        // manager when it is persisted.
        shadowOf(Looper.getMainLooper()).idle();
        // get() blocks on the returned future until the write finishes, so the assertion below
        // sees the file.
        UserEventManager.getInstance().persistToDisk().get();
        assertTrue(app.getFileStreamPath("UserEventStore.persisted_events").exists());
    }

    @Test
    public void eventsPersistedBeforeTheEngineStartedAreReportedToIt() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return read(home("crcs/oc_engine.log")).contains("type=2 action=3 Settings_Opened: from menu");
            }
        });
        assertFalse(app.getFileStreamPath("UserEventStore.persisted_events").exists());
    }
}
