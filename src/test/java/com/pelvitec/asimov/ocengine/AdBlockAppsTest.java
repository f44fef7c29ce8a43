package com.pelvitec.asimov.ocengine;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class AdBlockAppsTest extends EngineHost {

    @Test
    public void appsBlockedOneByOneOrAllAtOnceAreReadBack() throws Exception {
        api.setAppAdBlocked("com.example.news", true);
        api.setAppAdBlocked("com.example.game", true);
        api.setAppAdBlocked("com.example.news", false);
        assertEquals(Arrays.asList("com.example.game"), api.getAdBlockedApps());

        api.resetAdBlockApps(Arrays.asList("com.example.mail", "com.example.maps"));
        assertEquals(new HashSet<String>(Arrays.asList("com.example.mail", "com.example.maps")),
                new HashSet<String>(api.getAdBlockedApps()));
    }
}
