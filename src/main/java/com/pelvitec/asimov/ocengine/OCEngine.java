package com.pelvitec.asimov.ocengine;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.getkeepsafe.relinker.MissingLibraryException;
import com.getkeepsafe.relinker.ReLinker;
import com.pelvitec.asimov.R;
import com.pelvitec.asimov.cert.CertUtils;
import com.pelvitec.asimov.easylist.EasyListUtil;
import com.pelvitec.asimov.install.CACertInstaller;
import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.asimov.ocengine.profilingNprivacy.App;
import com.pelvitec.asimov.ocengine.util.ProcessUtils;
import com.pelvitec.asimov.ocengine.util.WakeUpTimer;
import com.pelvitec.asimov.ocengine.util.WakelockScheduler;
import com.pelvitec.asimov.ocengine.util.YoutubeWarningShow;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.crcs.Action;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.FileSystemUtils;
import com.pelvitec.util.Logger;
import com.pelvitec.util.ManifestAnalyzer;
import com.pelvitec.util.PermissionUtil;
import com.pelvitec.util.Shell;
import com.pelvitec.util.Utils;

import java.lang.reflect.Field;
import java.net.IDN;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * Interface with Native Engine.
 * 
 */
public class OCEngine {

    private static final Logger log = Logger.getLogger(OCEngine.class);
    
    /**
     * Group 1 is the quoted wake lock tag, group 2 the uid and group 3 the pid. A matching line
     * such as PARTIAL_WAKE_LOCK 'sync' ... (uid=10012, pid=345) yields tag "sync" and uid "10012".
     */
    private static final Pattern wakeLockPattern = Pattern.compile("'([^']+)'.*\\(.*uid=(\\d+),.*pid=(\\d+).*\\)");
    
    private static final ReLinker.Logger relinkerLogger = new ReLinker.Logger() {
        @Override
        public void log(String message) {
            log.debug(message);
        }
    };

    /**
     * Set by startOCEngine and cleared by quitApp. Until then it is null, so most callbacks below
     * check it and return early or drop the event.
     */
    private static OCEngineService ocEngineService = null;
    private static long lastActivityTime = 0;
    private static boolean userVersionChecked = false;
    public static final int OC_SUSPICIOUS_POLICY_BLOCK = 0;
    public static final int OC_SUSPICIOUS_POLICY_UNBLOCK  = 1;
    /** key to store the latest VPN status */
    public static final String KEY_LATEST_VPN_STATUS = "KEY_LATEST_VPN_STATUS";
    public static final String APP_UNINSTALL_PREDICTING_GENERIC = "generic_app";
    public static final String APP_UNINSTALL_PREDICTING_OC = "openchannel";

    public static OCEngineService get_ocEngineService() {
        return ocEngineService;
    }
    
    public static native int getCPUUsageInterval();
    public static native void checkCPUUsage();
    public static native boolean isCPUUsageEnabled();
    
    public static native boolean isAdvancedProtectionRequired();

    public static native void userEnableOC();
    public static native void userDisableOC();
    public static native void onInit();
    public static native int setApp(int uid, App app);
    public static native App getApp(int uid, String name);
    public static native void resetApps(int size);
    public static native App[] getApps(int size);
    public static native void onWakeUp();
    public static native String get_system_prop(String prop_name);
    public static native int screenStateChanged(boolean on);
    public static native int batteryStateChanged(int level, boolean charging);
    public static native int gpsStateChanged(String provider);
    public static native int onDataConnectionStateChanged(long jiffi,
            long mobile_traffic, int dataState, int gsm_state);
    public static native int onServiceStateChanged(long jiffi,
            long mobile_traffic, int gsm_state);
    public static native int onDataActivityStateChanged(long jiffi,
            long mobile_traffic, int state);
    public static native void onMediaStateChanged(boolean isPlaying);
    public static native void set_oc_home(String homePath);
    public static native void removePid();
    public static native void updateDebugDataSettings(int module, int internalInterval, int flags);
    
    public static native void triggerUploadLogcat();
    
    public static native void changeADBlockMode(int mode);
    public static native void terminateOCEngine();
    public static native void terminateAll();
    
    public static native void notifyAdditionalEasylistUpdate();
    public static native void notifyEasylistUpdate(int listType);
    public static native void restartOCController();
    public static native int[] getRelayTimeoutSettings();
    
    public static native void forceUploadCrcs();
    
    private native static void notifyQoEConditionsChangeNative(int type, boolean onChanged, int extra);
    
    public static native int setSslInterceptApp(String packageName, boolean enable);
    public static native void resetSslInterceptApps(Object[]  pnames);
    public static native String[] getSslInterceptApps();

	public static native int setAppAdBlocked(String packageName, boolean adBlocked);
    public static native int setAppDCBlockConfig(int config, String packageName);
    private static native int initPackageManager(Object[] names, Object[] packageNames, int[] uids, int[] sharedUIds, long[] lastupdatedTime,
            int[] versionCodes,Object[] versionNames,boolean[] trustCodes);
    public static native int getAppDCBlockConfig(String packageName);
    public static native int getAppFeatureSupported(String packageName);
    public static native String[] getAdBlockForbiddenApps();
    public static native int getAdBlockForbiddenReason(String packageName);
    public static native String[] getAdBlockPreferredApps();
    public static native String[] getAdBlockedApps();
    public static native void resetAdBlockApps(Object[]  pnames);
    
    public static native int  updateConfigurationSchema(int[] versions, byte[] data);

    public static native void subscriptionCacheReceived(int tpId, long remaining, long total);
    public static native Object[] subscriptionStatusChanged(int tpId, byte module_id, int state, boolean node_changed);

    public static native boolean have_ipv4();
    public static native boolean have_ipv6();
    
    public static native void installCACert(boolean isSystemApp, final String caPath);
    
    public static native void setDomainSSLInfo(String domain, int flag);
    public static native void setBlockForAllData(boolean value);
    public static native DomainSSLInfo[] getDomainSSLInfo();
    public static native void setOCRootCAStatus(boolean trusted);

    public static native void clientUpgraded();
    
    public static native void startMobileNetworksFailover();
    public static native void startVPNDisabledFailover(long timeoutCount);
    public static native void stopVPNDisabledFailover();
    
    public static native void notifyOcdUpgraded();
    
    public native static void SetOCEngineLatestRestartReason(int reason);
    public native static void SetOCEngineNormalStop(boolean natured);

    public static native void executeWakelockTask(int taskType, String tag);
    
    public static native void reportZ7ServiceLog(long currMillis, byte prio, byte svcid, String tag, String msg);
    
    public static native void reportZ7SystemLog(byte prio, String tag, String msg, String throwable_msg);

    public static native boolean isOC1UP();
    
    public static native void reportZ7NetLogRadioUp(long curMillis);
    public static native void reportZ7NetLog(long currMillis,int event_tag, int arg1, int arg2, int arg3, int arg4, int arg5, String arg6, int arg7, byte arg8, byte arg9, byte arg10, byte arg11, byte arg12, int arg13, int arg14);

    public static native void reportAppUninstallPredicting(String type);
    
    public static native void savePid();
    
    public static native void onVPNTunOpened(long timestamp, int tunFd);
    
    public static native void reportActiveQoeLog(String mNetworkName, int qoe, int loss, int searchcount, int duration);
    
    public static native void suspiciousCookieDecided(int req_id, int originator_uid, boolean allow);

    public static native void outConnectionDecided(int req_id, int originator_uid, boolean allow_not_block,
            boolean immediately);
    
    public static native void activeNetworkChanged(String wifissid, String macAddress,String networkName, 
            String userAgent,String tpName,int naiState, int dbmState,
            boolean isConnected);
    
    public static native void connectionStateMobile(Object[] extras,int netState, int netSubtype, int type, int restricted);

    public static native void connectionStateWifi(String macAddress, String networkName, String ipStr);

    public static native void connectionStateWimax(String info);

    public static native void connectionStateChanged(int networkType, int networkState, boolean paused,
            int noticeType, boolean failover, boolean available);

    public static native int loadConfigurationDeltas(int new_version, byte[] new_cfg);
    
    private native static void initNativeConfig(int logLevel, int proxyLogLevel);
    
    private static native void updatePackageManager(String packageName, String appName, int uid, int sharedUId,
            long lastUpdate, int versionCode, String versionName, boolean trustUserCert, int action);

    public static native void setZ7TpId(long tpId, String ChannelAuthToken);
    public static native void setZ7Token(String strAuthToken);

    public static boolean checkPackagePermission(String packageName,
            String permission) {
        PackageManager pm = Z7Shared.context.getPackageManager();
        int res = pm.checkPermission(permission, packageName);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    public static int wakeUpAfterDelay(final int delaySeconds) {
        WakeUpTimer.getInstance().wakeupAfter(delaySeconds);
        return 0;
    }

    public static void handleEasylistLock(final int action, final int type) {
        if(action == EasyListUtil.LOCK_ACTION_LOCK) {
            EasyListUtil.lockEasyList(type);
        } else if(action == EasyListUtil.LOCK_ACTION_UNLOCK) {
            EasyListUtil.unLockEasyList(type);
        } else {
            log.warn("unknonw easylist lock action: " + action);
        }
    }
    
    public static void scheduleWakelockTask(final int type, final int delayMs) {
        WakelockScheduler.getInstance().schedule(type, delayMs);
    }
    
    public static void cancelWakelockTask(final int taskId) {
        WakelockScheduler.getInstance().cancel(taskId);
    }
    /*
     * Get all active partial wake locks as "uid:tag" pairs
     */
    public static String queryDumpsysCmd() {
        // Builds a comma separated list of "uid:tag" entries. Two matching lines give, for
        // example, "10012:sync,1000:alarm". Null shell output or no matches give an empty string,
        // never null.
        final StringBuilder wakeLocks = new StringBuilder();
        // dumpsys power is run through su, so without root the output is null or carries no
        // matches and the result is empty.
        final String cmd[] = {"su", "-c", "dumpsys power"};
        final String dumplines = Shell.execWithCompleteResult(Arrays.asList(cmd));
        if (dumplines != null) {
            final String[] powerDumps = dumplines.split("\n");
            if(powerDumps!=null)
               for (final String oneLine : powerDumps) {
                   // Only partial wake lock lines are parsed; every other dumpsys line is skipped
                   // before the regex runs.
                   if(!oneLine.contains("PARTIAL_WAKE_LOCK"))
                       continue;
                   final Matcher m = wakeLockPattern.matcher(oneLine);
                   if(m.find()) {
                       final String wakeLockTag = m.group(1);
                       final String uidString = m.group(2);
                       // A comma goes only between entries, so the result never starts or ends
                       // with one.
                       if(wakeLocks.toString().length()>0) wakeLocks.append(",");
                       wakeLocks.append(uidString.trim());
                       wakeLocks.append(":");
                       wakeLocks.append(wakeLockTag.trim());
                   }

               }
           }

        return wakeLocks.toString();
    }
    
    /*
     * Change log level
     */
    public static void setLogLevel(int level) {
        if (log.isInfo()) {
            log.info("Logger.setLogLevel("+level + ")");
        }
        Logger.setLogLevel(level);
        return;
    }
    
    /*
     * cpu polling interval
     */
    public static void setCpuPollingInterval(int interval) {
        if (ocEngineService == null) {
            log.debug("setCpuPollingInterval, engine not started");
            return;
        }
        ocEngineService.setCpuUsagePollingInterval(interval);
    }
    
    /*
     * enable cpu polling
     */
    public static void enableCpuPolling(byte enable) {
        if (ocEngineService == null) {
            log.debug("enableCpuPolling, engine not started");
            return;
        }
        if(enable==0){
            ocEngineService.stopCpuUsageObserver();
        } else {
            ocEngineService.startCpuUsageObserver();
        }
        return;
    }

    /*
     * set some system property
     */
    public static int setSystemProperty(String key, String value) {
        // Dereferences ocEngineService without a null check, so this must only be called after
        // startOCEngine has stored the service.
        return FileSystemUtils.setSystemProperty(key,value, ocEngineService.isVPN());
    }
    
    public static void loadNativeLibrary() {
        try {
            if (log.isInfo()) {
                log.info("Trying to load oc_engine library");
            }
            
            // The library must be loaded before any native method here is called; set_oc_home and
            // initNativeConfig are native and would throw UnsatisfiedLinkError otherwise.
            ReLinker.log(relinkerLogger).loadLibrary(Z7Shared.context, "oc_engine");
            set_oc_home(Configuration.getOCHomePath());
            // The libraries are flagged as loaded before initNativeConfig, so the flag is already
            // set when that call runs.
            OCEngineService.setLibsLoaded(true);
            initNativeConfig(Logger.getLogLevel(), 
                    Z7Shared.context.getResources().getInteger(R.integer.proxy_default_log_level));
            if (log.isInfo()) {
                log.info("Succeed to load oc_engine library");
            }
        } catch (UnsatisfiedLinkError | MissingLibraryException e) {
            if (log.isError()) {
                log.error("Failed to load oc_engine library", e);
            }
            // At load time the service is usually not yet stored, in which case quitApp only logs
            // and kills nothing.
            quitApp();
        }
    }

    

    /*
     * Keeps the engine service for the following JNI calls and starts
     * the native engine on a new thread.
     */
    public static void startOCEngine(OCEngineService ocEngineService,
            final String devid, final long pId, final String encoding,
            final String appToken, final String BrandModel, final long firstInstallTime) {
        // The service is stored before the native start thread exists, so
        // nativeEngineStartComplete and other native callbacks can reach it.
        OCEngine.ocEngineService = ocEngineService;
        if (log.isInfo()) {
            log.info("Starting OCEngine, version "
                    + Z7Shared.getVersionName());
        }
        // Version bookkeeping and the package snapshot run on the caller's thread before native
        // start, so the native engine starts with package data already passed in.
        checkUserVersion();
        int ret = initPackageManagerData();
        // A failed package snapshot is only logged; the engine is still started.
        if (ret != 0) {
            if (log.isError()) {
                log.error("Failed to initilize PackageManagerData");
            }
        }
        class EngineStarter implements Runnable {

            private String deviceId;
            private long local7TpAddress;
            private String authToken;
            private String encodedId;
            private String model;
            private long firstInstallTime;

            EngineStarter(String devid, long pId, String encoding,
                    String appToken, String BrandModel, long firstInstallTime) {
                deviceId = devid;
                local7TpAddress = pId;
                authToken = appToken;
                encodedId = encoding;
                model = BrandModel;
                this.firstInstallTime = firstInstallTime;
            }

            @Override
            public void run() {
                if (log.isDebug()) {
                    log.debug("Starting native OCEngine..");
                }
                if(log.isDebug()){
                    log.debug("mFirstInstallTime: " + firstInstallTime); 
                }

                // Calls the private native overload, not this Java method.
                boolean res = startOCEngine(deviceId, local7TpAddress,
                        encodedId, authToken, model, firstInstallTime);
                if (!res) {
                    if (log.isError()) {
                        log.error("Failed to start native OCEngine");
                    }
                } else if (OCEngineService.ocEngineHasExitedFailover()){
                    clientUpgraded();
                }
            }
        }

        new Thread(new EngineStarter(devid, pId, encoding, appToken, BrandModel,
                firstInstallTime)).start();
    }

    private native static boolean startOCEngine(final String devid,
            final long pId, final String encoding, final String appToken,
            final String BrandModel, final long firstInstallTime);

    /*
     * Called from native code once the native engine has started.
     */
    private static void nativeEngineStartComplete() {
        if (log.isInfo()) {
            log.info("native OCEngine start complete");
        }
        if (ocEngineService != null) {
              ocEngineService.nativeEngineStartComplete();
        } else {
          if (log.isError()) {
              log.error("on nativeOCEngineStartComplete but ocEngineService is null");
          }
        }
    }
   /*
    * Kill the engine service and drop the reference to it.
    */ 
    private static void quitApp() {
        if (log.isInfo()) {
            log.info("Stop OCEngine");
        }
        if (ocEngineService != null) {
            OCEngineService.killOCEngine();
            ocEngineService = null;
        }
    }
    
    /**
     * Check if is refresh install
     * @return false if the engine service is not set
     */
    private static boolean isRefreshInstall() {
        if (log.isInfo()) {
            log.info("Check if is refresh install.");
        }
        if (ocEngineService != null) {
            return ocEngineService.isRefreshInstall();
        }
        else {
            if (log.isError()) {
                log.error("on isRefreshInstall but ocEngineService is null");
            }
            return false;
        }
    }

    /**
     * Convert a domain name to UNICODE format
     * @return UNICODE domain name
     */
    private static String idnToUnicode(String domain) {
        // IDN.toUnicode does not throw; labels it cannot convert are returned as given.
        return IDN.toUnicode(domain);
    }

    /**
     * Check if a process with the input UID is running 
     * @return boolean
     */
    public static boolean isProcessActiveForUserId(int uid) {
        return ProcessUtils.isProcessActiveForUserId(uid);
    }
    
    public static long getAvailableSpace() {
        return Utils.getAvailableSpaceDevice();
    }

    public static void updateLTEDormancyTimeout(long timeout) {
        // Only logs the new value; nothing is stored or forwarded.
        if (Logger.isFineTrace()) {
            log.finetrace("LTE dormancy timeout updating to " + timeout + " ms");
        }
    }

    public static void onDormancyStateChange(boolean isDormant) {
        TelephonyStateMonitor.getInstance().onDormancyStateChange(isDormant);
    }

    public static void failoverStateChanged(byte state) {
    }

    public static byte checkCertChain(byte[] x509ChainArray) {
        return Utils.checkCertChainNew(x509ChainArray);
    }

    public static Object[] generateFakeCertificate(boolean isSignerTrusted, byte[] certData) {
        return CertUtils.generateFakeCertChain(ocEngineService, isSignerTrusted, certData);
    }

    /**
     * Apps targeting Nougat or later trust user certificates only when their
     * network security config allows it.
     */
    public static boolean checkAppTrustUserCert(PackageInfo packageInfo) {
        // Defaults to true, so apps targeting below API 24, or any app on a device below Nougat,
        // are treated as trusting user certificates.
        boolean trustUserCert = true;
        // API level 24 is Android 7.0 (Nougat).
        if (Utils.isNougatAndAbove() && packageInfo.applicationInfo.targetSdkVersion >= 24) {
            try {
                int netSecConFileID = ManifestAnalyzer.getNetSecConFileID(packageInfo.packageName);
                // A network security config resource ID of 0 means the app declares none, and such
                // an app does not trust user certificates.
                if (netSecConFileID != 0) {
                    trustUserCert = ManifestAnalyzer.checkUserTrust(packageInfo.packageName, netSecConFileID);
                } else {
                    trustUserCert = false;
                }
                AnalyticsLogger.reportAppsForNougat(packageInfo.packageName, packageInfo, trustUserCert);
            } catch (Exception e) {
                log.error("ManifestAnalyzer failed with error", e);
                AnalyticsLogger.reportUserEventCRCS("ManifestAnalyzer", "failed");
                trustUserCert = false;
            }
        }
        return trustUserCert;
    }

    /*
     * Pass the data of all installed packages to the native engine
     */
    public static int initPackageManagerData() {
        // All installed packages are collected into parallel arrays, where index i in every array
        // describes the same package. For 3 packages, eight arrays of length 3 are passed in one
        // native call.
        List<PackageInfo> installedPackages = Z7Shared.context.getPackageManager()
                .getInstalledPackages(PackageManager.GET_META_DATA);
        int count = installedPackages.size();
        // With no packages the native side is not called at all and -1 is returned.
        if (count == 0) {
            if (Logger.isError()) {
                log.error("PackageManager returned package count as 0");
            }
            return -1;
        }
        int[] uids = new int[count];
        int[] sharedUIds = new int[count];
        long[] lastUpdatedTimes = new long[count];
        String[] names = new String[count];
        String[] packageNames = new String[count];
        int[] versionCodes = new int[count];
        boolean[] trustCodes = new boolean[count];
        String[] versionNames = new String[count];
        int index = 0;
        for (PackageInfo info : installedPackages) {
            // names and packageNames both receive the package name.
            names[index] = info.packageName;
            packageNames[index] = info.packageName;
            uids[index] = info.applicationInfo.uid;
            // Stores a flag, 1 if the package has a shared user ID and 0 if not, not the ID
            // itself.
            sharedUIds[index] = info.sharedUserId != null ? 1 : 0;
            lastUpdatedTimes[index] = getlastUpdateTimeField(info);
            versionCodes[index] = info.versionCode;
            versionNames[index] = info.versionName;
            trustCodes[index] = checkAppTrustUserCert(info);
            index++;
        }
        return initPackageManager(names, packageNames, uids, sharedUIds, lastUpdatedTimes, versionCodes,
                versionNames, trustCodes);
    }

    public static int updatePackageManagerData(Action action, String packageName, int uid) {
        // These defaults are sent only for REMOVED. There sharedUId -1 and lastUpdateTime -1
        // differ from the 0 or 1 flag and the real time sent for other actions.
        int sharedUId = -1;
        long lastUpdateTime = -1L;
        String versionName = "";
        // UNKNOWN is rejected with -1 before any lookup, and the native side is not told.
        if (action == Action.UNKNOWN) {
            if (Logger.isError()) {
                log.error("updatePackageManagerData Action value is UNKNOWN");
            }
            return -1;
        }
        String appName;
        int versionCode;
        boolean trustUserCert;
        // A removed package cannot be looked up, so for REMOVED only its name is sent, with
        // versionCode 0, empty versionName and trust true.
        if (action != Action.REMOVED) {
            PackageInfo packageInfo;
            try {
                packageInfo = Z7Shared.context.getPackageManager()
                        .getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            } catch (PackageManager.NameNotFoundException e) {
                AnalyticsLogger.logCrashlyticsException(e);
                if (Logger.isError()) {
                    log.error("There is no package info for: " + packageName);
                }
                // A package that cannot be found is reported and skipped with -1; the native side
                // receives no update.
                return -1;
            }
            appName = packageInfo.applicationInfo.loadLabel(Z7Shared.context.getPackageManager()).toString();
            lastUpdateTime = getlastUpdateTimeField(packageInfo);
            sharedUId = packageInfo.sharedUserId == null ? 0 : 1;
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
            trustUserCert = checkAppTrustUserCert(packageInfo);
        } else {
            trustUserCert = true;
            versionCode = 0;
            appName = packageName;
        }
        // The native side receives the action as its enum ordinal, so reordering Action changes
        // the values it sees.
        updatePackageManager(packageName, appName, uid, sharedUId, lastUpdateTime, versionCode, versionName,
                trustUserCert, action.ordinal());
        return 0;
    }

    /**
     * Reads lastUpdateTime by reflection. 0 means the time could not be read, whether the field is
     * missing or any other error occurred.
     */
    private static long getlastUpdateTimeField(PackageInfo packageInfo) {
        try {
            Field field = PackageInfo.class.getField("lastUpdateTime");
            if (field != null) {
                return field.getLong(packageInfo);
            }
        } catch (NoSuchFieldException e) {
            AnalyticsLogger.logCrashlyticsException(e);
            log.debug("This device is on a firmware lower that API-9");
        } catch (Exception e) {
            AnalyticsLogger.logCrashlyticsException(e);
            log.debug("Exception while testing firmware level using reflection");
        }
        return 0L;
    }

    public static void clientUpdateUrlChanged(String url) {
        if (ocEngineService == null) {
            log.debug("clientUpdateUrlChanged, engine not started");
            return;
        }
        ocEngineService.clientUpdateUrlChanged(url);
    }

    public static void logThreadStack(int tid) {
        ProcessUtils.logThreadStack(Integer.toString(tid));
    }
    
    public static boolean checkPermission (boolean isVpnPermission,String packageName) {
        // For the VPN case all required permissions are checked; otherwise only the given
        // package's permissions.
        if(isVpnPermission == true) {
           return PermissionUtil.checkAllPermission(ocEngineService);
        }
        else {
           return PermissionUtil.checkPermission(ocEngineService,packageName);
        }
    }
    
    public static void notifySuspiciousCookie(int reqId, int uid,
            int policy,
            String host,
            String domain,
            boolean allow) {
        // The notify methods below silently drop the event while the service is not set.
        if(ocEngineService != null) {
            ocEngineService.notifySuspiciousCookie(reqId, uid, policy, host, domain, allow);
        }
    }

    
    
    public static void notifySuspiciousCookieBlocked(int uid, String packName, String domName,
                    String host, String param, int type) {
        if(ocEngineService != null) {
            ocEngineService.notifySuspiciousCookieBlocked(uid, packName, domName, host, param, type);
        }

    }
    
    public static void notifydataBlocked(int uid, String packName, String domName, int type) {
        if(ocEngineService != null) {
            ocEngineService.notifydataBlocked(uid, packName, domName, type);
        }

    }
    
    public static void notifyBNDataBlocked(int uid, String packName, String domName, int type) {
        if(ocEngineService != null) {
            ocEngineService.notifyBNDataBlocked(uid, packName, domName, type);
        }

    }

    public static void notifySuspiciousReq(int appId, String appName, String host, int dataCategory,String filter) {
        if(ocEngineService != null) {
            ocEngineService.notifySuspiciousReq(appId, appName, host, dataCategory, filter);
        }

    }
    
    public static void notifyAppTrafficProfile(int uid, String packName, String domName,
            int dataCategory, short port, short protocol, int bytes) {
        if(ocEngineService != null) {
            ocEngineService.notifyAppTrafficProfile(uid, packName, domName, dataCategory, port, protocol, bytes);
        }

    }
    
    public static void notifyOutConnection(int reqId,
                    int uid,
                    int policy,
                    String host,
                    String domain,
                    String conn, 
                    short port, 
                    boolean allow) {
        if(ocEngineService != null) {
            ocEngineService.notifyOutConnection(reqId, uid, policy, host, domain, conn, port, allow);
        }        
    }

    public static boolean getGlobalOptEnabled(int optType) {
        // The native side passes 0 to 5 for the option; any other value returns false.
        if (optType == 0)
            return OCEngineSetting.getServerSSLEnabled();
        else if (optType == 1)
            return OCEngineSetting.getSafeBrowserEnabled();
        else if (optType == 2)
            return OCEngineSetting.getAppProfileEnabled();
        else if (optType == 3)
            return OCEngineSetting.getNewSafeBrowserEnabled();
        else if (optType == 4)
            return OCEngineSetting.getBlockAllCookieEnabled();
        else if (optType == 5)
            return OCEngineSetting.sslInterceptEnabled();
        return false;
    }

    public static int getADMode() {
        return OCEngineSetting.getADMode();
    }
    
    public static void startProxy() {
        if (ocEngineService == null) {
            log.debug("startProxy, engine not started");
            return;
        }
        ocEngineService.startProxy();
    }
    
    public static void notifyCrcsUploaded(int phase, int code) {
        if (ocEngineService == null) {
            log.debug("notifyCrcsUploaded, engine not started");
            return;
        }
        int latestVpnStatus = ocEngineService.getLatestVPNSatus();
        log.debug("notifyCrcsUploaded, phase:" + phase + ", code:" + code + ", vpnStatus:" + latestVpnStatus);
        // Phase 0 is logged as init whatever the code. In later phases, code 0 means uploaded and
        // any other code means an error.
        if (phase == 0){
            AnalyticsLogger.logCRCSUpload("CRCS Upload Init", code, latestVpnStatus);
        } else if (code == 0){
            AnalyticsLogger.logCRCSUpload("CRCS Uploaded", code, latestVpnStatus);
        } else if (code != 0){
            AnalyticsLogger.logCRCSUpload("CRCS Error", code, latestVpnStatus);
        }
    }

    /**
     * Called by the native layer when the OC root CA certificate was rejected
     */
    public static void sslCaRejectionNotify() {
        log.debug("sslCaRejectionNotify");

        // The native side is told the root CA is untrusted when the certificate is missing or
        // invalid. It is never told it is trusted here.
        if (!CACertInstaller.getInstance().isCACertInstalled()
                || CACertInstaller.getInstance().isCACertInvalid()) {
            setOCRootCAStatus(false);
        }
    }

    public static void stopForeground() {
        if (log.isDebug()) {
            log.debug("stopForeground");
        }
        
        if (ocEngineService != null) {
            
            // true also removes the foreground notification.
            ocEngineService.stopForeground(true);
        }
        else {
            if (log.isDebug()) {
                log.debug("not stopForeground since _ocEngineService is null");
            }
        }
    }
    
    public static boolean isOCEngineStarted() {
        // Stays false until the service is stored and the service itself reports started.
        boolean started = false;
        if(ocEngineService != null) {
            started = ocEngineService.isOCEngineStarted();
        }
        
        return started;
    }
    
    public static void notifyYoutubeRunning() {
        // The warning is shown only on Lollipop (API 21) and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
           YoutubeWarningShow.handleYoutubeRunning();
        }
    }
    
    /**
     * Stores the installed version code on first run; on an upgrade it also saves
     * the upgrade time and marks the user as legacy. Runs only once per process.
     */
    static void checkUserVersion() {
        if (!userVersionChecked) {
            // The flag is set before the work, so later calls in the same process return
            // immediately.
            userVersionChecked = true;
            int newVersionCode = Z7Shared.getVersionCode();
            int oldVersionCode = OCEnginePrefs.getVersionCode();
            log.info("Checking version in OCEngine, old version code "+ oldVersionCode + " new version code " + newVersionCode);
            // A stored code of 0 means no version was saved yet. For example, 0 stored and 120
            // installed stores 120 and logs a non-upgrade.
            if (oldVersionCode == 0) {
                OCEnginePrefs.setVersionCode(newVersionCode);
                AnalyticsLogger.logClientUpgrade(false);
                
            } else if (oldVersionCode < newVersionCode) {
                // user upgraded
                OCEnginePrefs.setUpgradeTime(DateTime.now().getMillis());
                log.finetrace("Set legacy user");
                OCEnginePrefs.setLegacyUser(true);
                OCEnginePrefs.setVersionCode(newVersionCode);
                AnalyticsLogger.logClientUpgrade(true);
            }
        }
    }

}
