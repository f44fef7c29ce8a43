/*
 * Process-wide singleton that binds to VPNProxyService and forwards calls to its IProxy binder.
 * Reconnection runs on a shared handler thread: message 1 binds if not bound and reschedules
 * itself every 5 s until onServiceConnected sets bound, and a disconnect clears the proxy and
 * schedules the same check. Every forwarding method first calls ensureConnected, which schedules a
 * check in 2 s and throws while unbound. Callers must therefore handle that exception until the
 * binding completes. Exceptions from the remote calls also propagate.
 */
package com.pelvitec.proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.crashlytics.android.core.CrashlyticsCore;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.util.Utils;

import java.util.List;

public class VPNProxyServiceAPIManager{
    private static final Logger LOGGER = Logger.getLogger(VPNProxyServiceAPIManager.class);
    /**
     * Message of the exception ensureConnected throws while no binding exists.
     */
    public static final String ERR_NO_SVC_CONNECTION = "Service not connected. Please retry in a few seconds.";
    private static VPNProxyServiceAPIManager instance = null;
    private static Object instanceLock = new Object();

    private Context context = null;
    private ServiceConnection serviceConnection = null;
    /**
     * Written by the ServiceConnection callbacks and read by caller threads, hence volatile.
     */
    private volatile boolean bound = false;
    private volatile IProxy proxy = null;
    private Handler handler = null;

    private VPNProxyServiceAPIManager(Context appCtx){
        context = appCtx;

        // The handler runs on a shared non-blocking thread. Exceptions from message handling are
        // sent to the crash reporter instead of reaching the looper.
        handler = new Handler(Utils.getSharedNonBlockHandlerThread().getLooper()){

            @Override
            public void handleMessage(Message msg) {
                try{
                    handleServiceMessage(msg);
                }
                catch(Exception e){
                    AnalyticsLogger.logCrashlyticsException(e);
                }
            }
        };
    }

    /**
     * Double-checked locking: only the first context is kept, and later arguments are ignored.
     */
    public static VPNProxyServiceAPIManager getInstance(Context appCtx) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance==null) {
                    instance = new VPNProxyServiceAPIManager(appCtx);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until the context overload has created the instance.
     */
    public static VPNProxyServiceAPIManager getInstance() {
        return instance;
    }

    private void handleServiceMessage(Message msg){
        switch (msg.what) {
            case 1:
                // Removing pending copies first collapses repeated scheduling into one chain of
                // checks, each rebinding and retrying after 5 s until bound.
                handler.removeMessages(1);
                if (!isConnected()) {
                    LOGGER.info("Checking connection.");
                    bindProxyService();
                    checkConnectionAsync(5000);
                } else {
                    LOGGER.info("ProxyService Connection established.");
                }
                break;
            default:
                LOGGER.error("Error message:" + msg.what);
                break;
        }
    }

    private void bindProxyService(){
        // Skipped once bound. The connection object is created once and reused, so every bind uses
        // the same callbacks. A false bind result is only logged.
        if(!bound) {
            if (serviceConnection == null) {
                serviceConnection = createServiceConnection();
            }

            Intent intent = new Intent("com.pelvitec.proxy.service.BIND", null,
                    context, VPNProxyService.class);
            try{
                boolean bindResult = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                LOGGER.info("Bind Service Result: "+bindResult);
            }
            catch(Exception e){
                AnalyticsLogger.logCrashlyticsException(e);
                LOGGER.error("Error in bindService ",e);
            }
        }
    }

    private ServiceConnection createServiceConnection(){
        return new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                CrashlyticsCore.getInstance().setBool("proxy_connected", false);
                bound = false;
                proxy = null;
                handler.sendEmptyMessageDelayed(1, 5000);//try to reconnect
                LOGGER.info("Disconnected from Proxy Service.");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                proxy = IProxy.Stub.asInterface(service);
                CrashlyticsCore.getInstance().setBool("proxy_connected", true);
                bound = true;
                LOGGER.info( "Connected to Proxy Service.");
            }
        };
    }

    public boolean isConnected(){return bound;}

    public void startService(Context appCtx) {
        Intent intent = new Intent(appCtx, VPNProxyService.class);
        appCtx.startService(intent);
    }

    /**
     * Polls every 2 s with no timeout and logs a warning every 11 polls. Interruptions are logged
     * and polling continues. It must not run on the thread that delivers the ServiceConnection
     * callbacks, or bound can never become true.
     */
    public void waitUntilConnected() {
        int cnt = 0;
        while(!isConnected()) {
            try {
                Thread.sleep(2000);
            } catch(InterruptedException e) {
                AnalyticsLogger.logCrashlyticsException(e);
            }
            cnt++;
            if (cnt > 10 ) {
                LOGGER.warn("ServiceAPIManager is not connected for 20s");
                cnt = 0;
            }
        }
    }

    /**
     * Delay is in milliseconds; binding happens only when the message is handled.
     */
    public void checkConnectionAsync(long delay){
        handler.sendEmptyMessageDelayed(1, delay);//try to reconnect
    }

    /**
     * Precondition for every forwarding method. When unbound it triggers a reconnect in 2 s and
     * throws instead of touching the null proxy.
     */
    private void ensureConnected() throws Exception{
        if(!isConnected()){
            checkConnectionAsync(2000);
            throw new Exception(ERR_NO_SVC_CONNECTION);
        }
    }

    public int getLatestVPNStatus() throws Exception {
        ensureConnected();
        return proxy.getLatestVPNStatus();
    }

    public int getVPNDisabledReason() throws Exception {
        ensureConnected();
        return proxy.getVPNDisabledReason();
    }

    /**
     * Always returns 0 after the remote call succeeds.
     */
    public int enableOptimization() throws Exception {
        ensureConnected();
        proxy.enableOptimization();
        return 0;
    }

    public void disableOptimization() throws Exception {
        ensureConnected();
        proxy.disableOptimization();
    }

    public boolean isDisabledByUser() throws Exception {
        ensureConnected();
        return proxy.isDisabledByUser();
    }

    public void setVPNReactivePromptEnabled(boolean enabled) throws Exception {
        ensureConnected();
        proxy.setVPNReactivePromptEnabled(enabled);
    }

    public void setDisabledFromAdclearOrNotificationBarWarningShow(boolean show) throws Exception {
        ensureConnected();
        proxy.setDisabledFromAdclearOrNotificationBarWarningShow(show);
    }

    public boolean getShowNotificationEnable() throws Exception {
        ensureConnected();
        return proxy.getShowNotificationEnable();
    }

    public void setShowNotificationEnable(boolean enable) throws Exception {
        ensureConnected();
        proxy.setShowNotificationEnable(enable);
    }

    public String detectConnection(String url) throws Exception{
        ensureConnected();
        return proxy.detectConnection(url);
    }

    public void resetTrafficBlockedApps(List<String> packages, int mode) throws Exception {
        ensureConnected();
        proxy.resetTrafficBlockedApps(packages, mode);
    }

    public void setTrafficBlockedApp(String packageName, int mode, boolean isBlocked) throws Exception{
        ensureConnected();
        proxy.setTrafficBlockedApp(packageName,mode,isBlocked);
    }

    public List<String> getTrafficBlockedApps(int mode) throws Exception {
        ensureConnected();
        return proxy.getTrafficBlockedApps(mode);
    }
}
