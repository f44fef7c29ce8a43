/*
 * Performs one-time, process-wide setup in onCreate, in a fixed order. It sets the shared static
 * context, then analytics keyed by the encoded device id, the OC home path, the engine's native
 * library and the push topics. Last comes the ServiceAPIManager singleton, which starts the
 * services and schedules a delayed connection check.
 */
package com.pelvitec.vpnui.app;

import android.app.Application;

import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.pushmessage.service.PushMessageService;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Utils;

/**
 * The start of every process of the app (UI, engine and proxy): the shared context, analytics,
 * the OC home folder, the engine library and the push topics, then the engine and proxy services
 * are started and bound. The proxy library is loaded by VPNProxyService.onCreate
 * (ProxyEngine.init), in the proxy process only, before its first native call.
 */
public class AdClearApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Z7Shared.context = this;
        AnalyticsLogger.init(this, Utils.getEncodeDeviceID(this));
        Configuration.createOCHomePath(this);
        OCEngine.loadNativeLibrary();
        PushMessageService.subscribeToTopic();

        // getInstance(this) sets up the singleton with this context; other classes use the
        // no-argument getInstance afterwards.
        ServiceAPIManager serviceAPIManager = ServiceAPIManager.getInstance(this);
        serviceAPIManager.startService(this);
        // The services were only just started: the first check, which binds them, comes a
        // second later.
        serviceAPIManager.checkConnectionAsync(1000);
    }
}
