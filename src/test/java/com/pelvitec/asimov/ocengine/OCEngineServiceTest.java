package com.pelvitec.asimov.ocengine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class OCEngineServiceTest extends EngineHost {

    @Test
    public void theEngineInstallsItsFilesStartsAndAnswersThroughTheBinder() throws Exception {
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(home("dispatchers_default.cfg").exists());
        assertTrue(read(home("easylist.cfg")).contains("English List"));
        assertTrue(read(home("oc_engine.log")).contains("start device="));
        assertTrue(api.getAdBlockForbiddenApps().contains("com.paypal.android.p2pmobile"));
        assertTrue(api.getAdBlockForbiddenReason("com.paypal.android.p2pmobile") == 1);
    }
}
