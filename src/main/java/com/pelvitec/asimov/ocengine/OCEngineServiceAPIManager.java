/*
 * Keeps one process-wide client for the engine service. It binds to that service and gets an
 * IOCEngine proxy, then forwards each public call to it. Connection state lives in the volatile
 * connected flag and the engine field, which only the ServiceConnection callbacks set and clear.
 * Binding is driven by message 1 on a handler thread: each check binds if needed and schedules
 * another check 5 s later, until onServiceConnected sets the flag. Any forwarding method called
 * while disconnected schedules such a check and throws, so callers must catch and retry. A subset
 * of calls also requires the engine to report itself started.
 */
package com.pelvitec.asimov.ocengine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.crashlytics.android.core.CrashlyticsCore;
import com.pelvitec.asimov.ocengine.ad.AdditionalFilter;
import com.pelvitec.asimov.ocengine.common.BlockDataCountInfo;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.asimov.ocengine.common.EasyListInfo;
import com.pelvitec.asimov.ocengine.common.LocationConnectionResult;
import com.pelvitec.asimov.ocengine.common.SSLAppInfo;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Exceptions;
import com.pelvitec.util.Logger;
import com.pelvitec.util.OCServiceConnectionListener;
import com.pelvitec.util.Utils;

import java.util.List;
import java.util.Map;

public class OCEngineServiceAPIManager {
    private static final Logger logger = Logger.getLogger(OCEngineServiceAPIManager.class);

    /**
     * Volatile so the unlocked fast-path read in getInstance sees a fully constructed object once
     * another thread has published it.
     */
    private static volatile OCEngineServiceAPIManager instance = null;
    private static Object instanceLock = new Object();

    /**
     * The context given to the first getInstance call, kept for the singleton's lifetime and used
     * for every bindService call.
     */
    private Context context = null;
    /**
     * Created on the first bind attempt and reused by later attempts, so repeated binds all
     * register the same callback object.
     */
    private ServiceConnection serviceConnection = null;
    /**
     * Volatile because the ServiceConnection callbacks write it while caller threads poll it in
     * isConnected and waitUntilConnected.
     */
    private volatile boolean connected = false;
    /**
     * Binder proxy. It is null until onServiceConnected runs and set back to null on disconnect,
     * which checkEngineReady relies on.
     */
    private IOCEngine engine = null;
    private Handler handler = null;
    public static final String ERR_NO_SVC_CONNECTION = "Service not connected. Please retry in a few seconds.";
    public static final String ERR_ENGINE_NOT_READY = "Engine is not ready. Please retry it later.";

    /**
     * The handler runs on the shared non-blocking thread's looper, not the caller's. Any exception
     * from processMessage is reported to Crashlytics and swallowed, so one failed check cannot
     * stop later messages from being handled.
     */
    private OCEngineServiceAPIManager(Context context) {
        this.context = context;
        handler = new Handler(Utils.getSharedNonBlockHandlerThread().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    processMessage(msg);
                } catch (Exception e) {
                    AnalyticsLogger.logCrashlyticsException(e);
                }
            }
        };
    }

    /**
     * Get the object of ServiceAPIManager.
     */
    public static OCEngineServiceAPIManager getInstance(Context context) {
        // Double-checked locking: the first check skips the lock once the instance exists, and the
        // second check inside the lock stops two racing threads from each creating one. After
        // creation, the context argument is ignored.
        if (instance != null)
            return instance;

        synchronized (instanceLock) {
            if (instance == null) {
                instance = new OCEngineServiceAPIManager(context);
            }
        }
        return instance;
    }

    /**
     * Returns null until the overload taking a Context has run once; callers of this form depend
     * on that earlier call.
     */
    public static OCEngineServiceAPIManager getInstance() {
        return instance;
    }

    private void processMessage(Message msg) {
        switch (msg.what) {
            case 1 /* MSG_CHECK_CONNECTION */:
                // Drops any still-pending check messages first. Several sources schedule message 1
                // (disconnect, checkConnected, checkConnectionAsync), and this keeps them from
                // stacking up into parallel retry chains.
                handler.removeMessages(1);
                if (!isConnected()) {
                    logger.info("Checking connection.");
                    // Bind, then re-check 5 s later. The loop ends only when a check finds
                    // connected true, so a service that never connects is retried every 5 s
                    // indefinitely.
                    bindEngineService();
                    checkConnectionAsync(5000);
                } else {
                    logger.info("EngineService Connection established.");
                }
                break;
            default:
                logger.error("Error message:" + msg.what);
        }
    }

    // bind to Asimov service
    private void bindEngineService() {
        // Skips binding when already connected. Without this, each stray check message would call
        // bindService again.
        if (connected) return;

        if (this.serviceConnection == null) {
            this.serviceConnection = this.createServiceConnection();
        }

        Intent intent = new Intent(OCEngineService.ACTION_SERVICE_BIND, null, context, OCEngineService.class);
        try {
            // BIND_AUTO_CREATE lets the bind create the service if it is not running. A false
            // result is only logged; the follow-up check in processMessage retries the bind.
            boolean result = context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            logger.info("Bind Service Result: " + result);
        } catch (Exception e) {
            AnalyticsLogger.logCrashlyticsException(e);
            logger.error("Error in bindService ", e);
        }
    }

    private ServiceConnection createServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clears the flag and the proxy together, so later calls fail in checkConnected
                // and checkEngineReady instead of using a dead binder. A check is then scheduled 5
                // s later to restart the bind loop.
                CrashlyticsCore.getInstance().setBool("engine_connected", false);
                connected = false;
                OCEngineServiceAPIManager.this.engine = null;
                handler.sendEmptyMessageDelayed(1, 5000);
                logger.info("Disconnected from Engine Service.");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The engine is assigned before the volatile write to connected. A thread that
                // reads connected as true is therefore guaranteed by the Java memory model to also
                // see this proxy.
                OCEngineServiceAPIManager.this.engine = IOCEngine.Stub.asInterface(binder);
                CrashlyticsCore.getInstance().setBool("engine_connected", true);
                connected = true;

                logger.info("Connected to Engine Service.");
            }
        };
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Blocks the calling thread with no upper limit, polling every 2 s. Interrupts are logged and
     * the loop continues. The counter resets after 11 sleeps, so a warning is logged about every
     * 22 s for as long as it waits. Android delivers ServiceConnection callbacks on the main
     * thread, so calling this there would keep connected from ever becoming true.
     */
    public void waitUntilConnected() {
        int count = 0;
        while (!isConnected()) {
            try {
                Thread.sleep(2000l);
            } catch (InterruptedException e) {
                AnalyticsLogger.logCrashlyticsException(e);
                // ignore
            }
            count += 1;
            if (count > 10) {
                logger.warn("ServiceAPIManager is not connected for 20s");
                count = 0;
            }
        }
    }

    /**
     * Delay is in milliseconds. Calling this several times does not produce several checks,
     * because processMessage removes pending ones when the first fires.
     */
    public void checkConnectionAsync(long delay) {
        handler.sendEmptyMessageDelayed(1, delay);
    }

    /**
     * Besides throwing, this schedules a check 2 s later. That means any failed call also starts
     * the bind loop, which is how the first connection can be triggered.
     */
    private void checkConnected() throws Exception {
        if (!isConnected()) {
            checkConnectionAsync(2000);
            throw new Exception(ERR_NO_SVC_CONNECTION);
        }
    }

    private void checkEngineReady() throws Exception {
        // isOCEngineStarted is itself a remote call on the proxy, so this check can also throw
        // whatever that call throws.
        if (engine == null || !engine.isOCEngineStarted()) {
            throw new Exceptions.EngineNotReady(ERR_ENGINE_NOT_READY);
        }
    }

    /**
     * Uses the passed context, not the stored one. Starting the service is separate from binding
     * and does not affect the connected flag.
     */
    public void startService(Context context) {
        Intent intent = new Intent(context, OCEngineService.class);
        context.startService(intent);
    }

    /**
     * Each forwarding method follows this pattern: checkConnected, then call the proxy and return
     * its result unchanged. Exceptions from the remote call propagate through the throws clause.
     */
    public String getDeviceId() throws Exception {
        checkConnected();
        return engine.getDeviceId();

    }

    public long getAdModeStartTime() throws Exception {
        checkConnected();
        return engine.getAdModeStartTime();

    }

    public Intent installCA() throws Exception {
        checkConnected();
        return engine.installCA();

    }

    public boolean getNewSafeBrowserFlag() throws Exception {
        checkConnected();
        return engine.getNewSafeBrowserFlag();

    }

    public void setNewSafeBrowserFlag(boolean flag) throws Exception {
        checkConnected();
        engine.setNewSafeBrowserFlag(flag);

    }

    public void changeADBlockMode(int adMode) throws Exception {
        checkConnected();
        engine.changeADBlockMode(adMode);
    }

    public int getADMode() throws Exception {
        checkConnected();
        return engine.getADMode();

    }

    public List<String> getAdBlockedApps() throws Exception {
        checkConnected();
        // Methods that also call checkEngineReady refuse to run until the engine reports it has
        // started. The others need only a live binding.
        checkEngineReady();
        return engine.getAdBlockedApps();
    }

    public List<String> getAdBlockForbiddenApps() throws Exception {
        checkConnected();
        checkEngineReady();
        return engine.getAdBlockForbiddenApps();
    }

    public List<String> getAdBlockPreferredApps() throws Exception {
        checkConnected();
        checkEngineReady();
        return engine.getAdBlockPreferredApps();
    }

    public int getAdBlockForbiddenReason(String packageName) throws Exception {
        checkConnected();
        checkEngineReady();
        return engine.getAdBlockForbiddenReason(packageName);
    }

    public void resetAdBlockApps(List<String> packageList) throws Exception {
        checkConnected();
        checkEngineReady();
        engine.resetAdBlockApps(packageList);
    }

    /**
     * The int result is passed through from the engine as is; this class does not interpret it.
     */
    public int setAppAdBlocked(String packageName, boolean block) throws Exception {
        checkConnected();
        checkEngineReady();
        return engine.setAppAdBlocked(packageName, block);
    }

    public DomainSSLInfo[] getDomainSSLInfo() throws Exception {
        checkConnected();
        checkEngineReady();
        logger.debug("getDomainSSLInfo() called to Core");
        return engine.getDomainSSLInfo();
    }

    public void setDomainSSLInfo(String domain, int sslFlag) throws Exception {
        checkConnected();
        checkEngineReady();
        logger.debug("getDomainSSLInfo() called to Core");
        engine.setDomainSSLInfo(domain, sslFlag);
    }

    public Map getProfile() throws Exception {
        checkConnected();
        return engine.getProfile();
    }

    public Bundle getNetworkMetric() throws Exception {
        checkConnected();
        return engine.getNetworkMetric();
    }

    public LocationConnectionResult getLocationConnectionResult() throws Exception {
        checkConnected();
        return engine.getLocationConnectionResult();
    }

    public void connectLocationService() throws Exception {
        checkConnected();
        engine.connectLocationService();
    }

    public List<BlockDataInfo> getBlockedDataInfoByNum(long maxRecordNum, int secondGap) throws Exception {
        checkConnected();
        return engine.getBlockedDataInfoByNum(maxRecordNum, secondGap);
    }

    public void setOCRootCAStatus(boolean installed) throws Exception {
        checkConnected();
        checkEngineReady();
        engine.setOCRootCAStatus(installed);
    }

    public List<EasyListInfo> getEasyListInfo() throws Exception {
        checkConnected();
        return engine.getEasyListInfo();
    }

    public void setEasyListActive(List<String> activeListName, List<String> deactiveListName) throws Exception {
        checkConnected();
        checkEngineReady();
        engine.setEasyListActive(activeListName, deactiveListName);
    }

    public void updateEasyListActive(List<EasyListInfo> easyListInfoList) throws Exception {
        checkConnected();
        checkEngineReady();
        engine.updateEasyListActive(easyListInfoList);
    }

    public void setSslIntercept(boolean enabled) throws Exception {
        checkConnected();
        engine.setSslIntercept(enabled);
    }

    public boolean sslInterceptEnabled() throws Exception {
        checkConnected();
        return engine.sslInterceptEnabled();
    }

    public void notifyAdditionalEasylistUpdate() throws Exception {
        checkConnected();
        checkEngineReady();
        engine.notifyAdditionalEasylistUpdate();
    }

    public List<AdditionalFilter> loadAdditionalFilters() throws Exception {
        checkConnected();
        return engine.loadAdditionalFilters();
    }

    public List<AdditionalFilter> loadWhiteListFilters() throws Exception {
        checkConnected();
        return engine.loadWhiteListFilters();
    }

    public void saveAdditionalFilters(List<AdditionalFilter> filters) throws Exception {
        checkConnected();
        engine.saveAdditionalFilters(filters);
    }

    public void saveWhiteListFilters(List<AdditionalFilter> filters) throws Exception {
        checkConnected();
        engine.saveWhiteListFilters(filters);
    }

    public void resetSslEnabledApps(List<String> packageList) throws Exception {
        checkConnected();
        checkEngineReady();
        engine.resetSslEnabledApps(packageList);
    }

    public int setSslEnabledApp(String packageName, boolean isSslEnabled) throws Exception {
        checkConnected();
        checkEngineReady();
        return engine.setSslEnabledApp(packageName, isSslEnabled);
    }

    public boolean isAdvancedProtectionRequired() throws Exception {
        checkConnected();
        checkEngineReady();
        return engine.isAdvancedProtectionRequired();
    }

    public List<String> getSslEnabledApps() throws Exception {
        checkConnected();
        checkEngineReady();
        return engine.getSslEnabledApps();
    }

    public List<SSLAppInfo> getAllSslApps() throws Exception {
        checkConnected();
        return engine.getAllSslApps();
    }

    public List<BlockDataCountInfo> getAppBlockDataCount(long fromTime, long toTime) throws Exception {
        checkConnected();
        return engine.getAppBlockDataCount(fromTime, toTime);
    }

    public long getTotalAdsBlocked() throws Exception {
        checkConnected();
        return engine.getTotalAdsBlocked();
    }

    public long getTotalAdsBlockedTime(long adModeStartTime) throws Exception {
        checkConnected();
        return engine.getTotalAdsBlockedTime(adModeStartTime);
    }

    public long getTotalAdsBlockedPackage(String packageName, long adModeStartTime) throws Exception {
        checkConnected();
        return engine.getTotalAdsBlockedPackage(packageName, adModeStartTime);
    }

    public long getDailyAdsBlocked() throws Exception {
        checkConnected();
        return engine.getDailyAdsBlocked();
    }

    public boolean isCACertInstalled() throws Exception {
        checkConnected();
        return engine.isCACertInstalled();
    }

    public boolean isCACertInvalid() throws Exception {
        checkConnected();
        return engine.isCACertInvalid();
    }

    public int getOldVersionCode() throws Exception {
        checkConnected();
        return engine.getOldVersionCode();
    }

    public String getSystemProp(String propName) throws Exception {
        checkConnected();
        checkEngineReady();
        return engine.getSystemProp(propName);
    }

    public void reportAppUninstallPredicting(String packageName) throws Exception {
        checkConnected();
        checkEngineReady();
        engine.reportAppUninstallPredicting(packageName);
    }

    public void reloadAcceptedIssuers() throws Exception {
        checkConnected();
        engine.reloadAcceptedIssuers();
    }

    public String startCAInstallerServer() throws Exception {
        checkConnected();
        return engine.startCAInstallerServer();
    }

    /**
     * After asking the engine to restart, the wait runs on an AsyncTask pool thread, so this
     * method returns at once. The listener is invoked on that pool thread, not the main thread,
     * and a null listener is allowed.
     */
    public void restartService(final OCServiceConnectionListener listener) throws Exception {
        checkConnected();
        engine.restartService();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 1 s before polling. Without the pause, connected could still be true
                    // from the old binding and waitUntilConnected would return immediately.
                    Thread.sleep(1000l);
                } catch (InterruptedException e) {
                    AnalyticsLogger.logCrashlyticsException(e);
                    // ignore
                }
                waitUntilConnected();
                if (listener != null) {
                    logger.debug("Call onconnected.");
                    listener.onConnected();
                }
            }
        });
    }

    public void forceDebugLog(boolean debugOrDefault) throws Exception {
        checkConnected();
        engine.forceDebugLog(debugOrDefault);
    }

    public String getAppLabel(String packName) throws Exception {
        checkConnected();
        return engine.getAppLabel(packName);
    }

    public void forceUploadDebugLog(boolean needCrcs, boolean needLogcat) throws Exception {
        checkConnected();
        engine.forceUploadDebugLog(needCrcs, needLogcat);
    }

    public BlockDataCountInfo getAppsTotalAdsBlocked(String packName) throws Exception {
        checkConnected();
        return engine.getAppTotalAdsBlocked(packName);
    }

    public int getAppFeatureSupported(String packName) throws Exception {
        checkConnected();
        return engine.getAppFeatureSupported(packName);
    }

    public List<BlockDataCountInfo> getBlockedAdsReport(long fromTime, long toTime, int timeMode) throws Exception {
        checkConnected();
        return engine.getBlockedAdsReport(fromTime, toTime, timeMode);
    }

    public List<BlockDataCountInfo> getBlockedAdsReportForApps(List<String> packageList,
                                                               long fromTime, long toTime, int timeMode) throws Exception {
        checkConnected();
        return engine.getBlockedAdsReportForApps(packageList, fromTime, toTime, timeMode);
    }

    public List<BlockDataCountInfo> getBlockedAdsTop() throws Exception {
        checkConnected();
        return engine.getBlockedAdsTop();
    }

    public List<BlockDataCountInfo> getRecentBlockedAds() throws Exception {
        checkConnected();
        return engine.getRecentBlockedAds();
    }

    public String getAdNetworks(String packName) throws Exception {
        checkConnected();
        return engine.getAdNetworks(packName);
    }

    public boolean getLegacyUser() throws Exception {
        checkConnected();
        return engine.getLegacyUser();
    }

    public boolean getShowNotificationEnable() throws Exception {
        checkConnected();
        return engine.getShowNotificationEnable();
    }

    public void setShowNotificationEnable(boolean customerEnabled) throws Exception {
        checkConnected();
        engine.setShowNotificationEnable(customerEnabled);
    }

}
