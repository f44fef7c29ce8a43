/*
 * Base class for tests that need a running engine. Before each test it creates OCEngineService,
 * has AppHost serve it to the app's bind, and polls the API until a call succeeds. Subclasses use
 * the protected app, engine and api fields, and may override beforeEngine to prepare state.
 * waitFor, home and read let them observe work the engine finishes later or writes under its home
 * directory.
 */
package com.pelvitec.asimov.ocengine;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.app.ServiceAPIManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part for the engine: the app's own Application has started this process and
 * asked for the engine, so the host creates OCEngineService and hands its binder to the bind
 * the app makes. The binder is handed over as it crosses processes on a device, with no local
 * interface, so every call is marshalled through Parcels. Each test class runs in a fresh JVM
 * (surefire does not reuse forks), as each app process starts fresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineHost {
    protected Application app;
    /**
     * Kept so that a test can destroy the service or hand it a start command directly.
     */
    protected ServiceController<OCEngineService> engine;
    protected ServiceAPIManager api;

    @Before
    public void startEngine() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before the service exists, so anything it writes is already there when the engine
        // is created.
        beforeEngine();
        engine = Robolectric.buildService(OCEngineService.class).create();
        AppHost.serve(app, engine.get(), OCEngineService.ACTION_SERVICE_BIND);
        // Taken after serve, so its calls go to the binder that was just handed over.
        api = ServiceAPIManager.getInstance();
        // Up to 300 rounds, each giving the looper 100 ms of time and sleeping 20 ms: about 30 s
        // of looper time and 6 s of real waiting before the test fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // Any call works as a probe; it throws until the bind is made and the engine
                // answers.
                api.getAdBlockedApps();
                return;
            } catch (Exception e) {
                // not bound, or bound and the engine not started yet
            }
            Thread.sleep(20);
        }
        fail("engine did not start");
    }

    /**
     * What happens in this process before the engine service is created.
     */
    protected void beforeEngine() throws Exception {
    }

    /**
     * Waits, idling the main looper, for work the engine does on its own threads.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds, each idling the main looper and sleeping 20 ms, about 4 s of real
        // time; the final assertTrue calls the condition once more, so a timeout ends in a failed
        // assertion.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    protected static File home(String name) {
        return new File(Configuration.getOCHomePath(), name);
    }

    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
