/*
 * After the engine starts, checks that its files are installed, its config and log are written,
 * and the bound API answers. It then destroys the service and checks that the engine kills its own
 * process, removes its pid file and schedules an alarm whose pending intent starts OCEngineService
 * again.
 */
package com.pelvitec.asimov.ocengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Process;

import com.pelvitec.asimov.install.Configuration;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class OCEngineServiceTest extends EngineHost {

    @Test
    public void theEngineInstallsItsFilesStartsAnswersAndStopsForARestart() throws Exception {
        // Checked before destroy, so the later true result can only come from destroy.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(home("dispatchers_default.cfg").exists());
        assertFalse(new Configuration().isNeedReinstall(app));
        assertTrue(read(home("easylist.cfg")).contains("English List"));
        assertTrue(read(home("crcs/oc_engine.log")).contains("start device="));
        assertEquals(1, api.getAdBlockForbiddenReason("com.paypal.android.p2pmobile"));

        engine.destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(home("oc_engine.pid").exists());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Two shadows are needed, one to read the next alarm and one to read the intent saved in
        // its PendingIntent.
        assertEquals(OCEngineService.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }
}
