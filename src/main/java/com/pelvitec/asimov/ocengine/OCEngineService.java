/*
 * Runs a sticky Android service that installs configuration and a CA certificate, starts a native
 * optimization engine, and relays engine callbacks and system broadcasts to it. onCreate registers
 * a VPN-status receiver, then queues a startup runnable at the front of a dedicated handler
 * thread. That runnable installs, records the pid and calls startEngine, which marks the engine as
 * starting. When nativeEngineStartComplete posts WHAT_NE_START_COMPLETE, the same thread runs
 * onNativeEngineStartComplete, which registers battery, network and screen receivers and sets
 * ocEngineStarted; package and boot tasks posted by start intents check that flag. onDestroy
 * persists events, unregisters receivers, sets a one-second restart alarm and kills its own
 * process.
 */
package com.pelvitec.asimov.ocengine;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.util.Base64;

import com.pelvitec.asimov.easylist.EasyListSyncService;
import com.pelvitec.asimov.easylist.PrivacyListSyncService;
import com.pelvitec.asimov.install.CACertInstaller;
import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.asimov.install.OCInstaller;
import com.pelvitec.asimov.install.VPNInstaller;
import com.pelvitec.asimov.ocengine.receivers.AsimovNetworkStateReceiver;
import com.pelvitec.asimov.ocengine.receivers.AsimovScreenStateReceiver;
import com.pelvitec.asimov.ocengine.upc.UPCReportService;
import com.pelvitec.asimov.ocengine.userevent.UserEventManager;
import com.pelvitec.asimov.ocengine.util.OCProfile;
import com.pelvitec.crcs.Action;
import com.pelvitec.crcs.ServiceMessageFieldTypes;
import com.pelvitec.crcs.SystemFieldTypes;
import com.pelvitec.statistic.OptimizationReportProvider;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.AsimovBatteryReceiver;
import com.pelvitec.util.BatteryChangeListenner;
import com.pelvitec.util.HandlerWithLogging;
import com.pelvitec.util.Logger;
import com.pelvitec.util.RootCheckUtils;
import com.pelvitec.util.SmsNotification;
import com.pelvitec.util.Utils;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Also implements ComponentCallbacks2, so memory trim levels reach onTrimMemory below. Each bind
 * with ACTION_SERVICE_BIND hands out a new OCEngineAdapter built around this instance.
 */
@SuppressWarnings("deprecation")
public class OCEngineService extends Service implements ComponentCallbacks2 {
    private static final Logger logger = Logger.getLogger(OCEngineService.class);
    /**
     * Of these keys, onBind answers only ACTION_SERVICE_BIND, and handleStartIntent checks
     * PKG_ACTION and ON_BOOT_COMPLETED as extras, not actions. scheduleServiceRestart uses
     * SCHEDULED_SERVICE_RESTART both as the intent action and as the EXTRA_ORIGINAL_ACTION value.
     */
    public static final String
            ACTION_SERVICE_BIND = "com.pelvitec.asimov.ocengine.service.BIND",
            ORIGINAL_INTENT = "original_intent",
            SCHEDULED_SERVICE_RESTART = "scheduled_service_restart",
            UPGRADE_FILE = "upgrade_file",
            IMSI_READY = "imsi_ready",
            MSISDN_VALIDATION = "msisdn_validation",
            START_FS_ACTION = "fakeservice",
            EXTERNAL_RUN_ACTION = "external_run",
            EXTERNAL_SET_ACTION = "external_set",
            EXTERNAL_SET_DEBUG_DATA_COLLECT = "debug_collect",
            EXTERNAL_SET_DEBUG_DATA_UPLOAD  = "debug_upload",
            EXTRA_ORIGINAL_ACTION = "original_intent_action",
            PROP_ASIMOV_ENABLED = "openchannel_enabled",
            PKG_ACTION = "pkg_action_payload",
            PKG_NAME = "pkg_name",
            ON_BOOT_COMPLETED = "boot_completed",
            PKG_REINSTALL = "pkg_reinstall";

    /**
     * Reads under vpnStatusLock, so a status written by vpnStatusReceiver on the main thread is
     * seen by callers on other threads.
     */
    public int getLatestVPNSatus() {
        synchronized (vpnStatusLock) {
            return latestVpnStatus;
        }
    }

    /**
     * vpnStatusReceiver calls this with whatever status the broadcast carried. Values other than 1
     * or 2 are stored here but raise no user event.
     */
    public void setLatestVPNStatus(int latestVpnStatus) {
        synchronized (vpnStatusLock) {
            this.latestVpnStatus = latestVpnStatus;
        }
    }

    /**
     * Holds the reason from the last broadcast whose status was 2. A later status-1 broadcast does
     * not clear it, so the value can describe an earlier stop.
     */
    public int getVPNDisableReason() {
        synchronized (vpnStatusLock) {
            return vpnDisableReason;
        }
    }

    public void setVPNDisableReason(int reason) {
        synchronized (vpnStatusLock) {
            this.vpnDisableReason = reason;
        }
    }

    /**
     * Resolves the proxy service class by name at run time, so if that class is absent the
     * ClassNotFoundException is only logged and no service is started.
     */
    public void startProxy() {
        try {
            Intent intent = new Intent(this, Class.forName("com.pelvitec.proxy.VPNProxyService"));
            intent.putExtra("START_BY_ENGINE", true);
            startService(intent);
        } catch (ClassNotFoundException e) {
            logger.error(e);
        }
    }

    public boolean protectFD(Socket socket) {
        return false;
    }

    public static boolean ocEngineHasExitedFailover() {
        return failoverExited;
    }

    /**
     * Static, so it can be set before any service instance exists. onDestroy calls
     * OCEngine.terminateOCEngine only when this flag is true.
     */
    public static void setLibsLoaded(boolean libsLoaded) {
        OCEngineService.libsLoaded = libsLoaded;
    }

    /**
     * Matches the fully qualified class name against each running service that ActivityManager
     * lists. On newer Android versions getRunningServices lists only the caller's own services, so
     * the check then covers only this app.
     */
    public static boolean isServiceRunning(Context context, Class serviceClazz) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClazz.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static, so callers without a service reference can forward screen changes. It does nothing
     * until onNativeEngineStartComplete has created appMonitor, which only happens below Lollipop.
     */
    public static void screenStateChanged(boolean isScreenOn) {
        if (Logger.isDebug()) {
            logger.debug("screenStateChanged : " + isScreenOn);
        }
        if (appMonitor != null) {
            appMonitor.onScreenStateChanged(isScreenOn);
        }
    }

    /**
     * Created with the service and registered in registerReceivers. onDestroy unregisters it only
     * when receiversRegistered is set.
     */
    private final AsimovNetworkStateReceiver networkStateReceiver = new AsimovNetworkStateReceiver();
    private final AsimovScreenStateReceiver screenStateReceiver = new AsimovScreenStateReceiver();
    /**
     * Static because the static screenStateChanged reads it. It stays null on Lollipop and above.
     */
    private static ForegroundAppMonitor appMonitor = null;
    private BroadcastReceiver vpnStatusReceiver;
    private AsimovBatteryReceiver batteryReceiver;
    private String simpleClassName;
    private Configuration configuration;
    /**
     * Held while the startup runnable creates the installer and runs the configuration install and
     * reinstall steps.
     */
    private final Object installLock = new Object();
    private final List<SmsNotification> smsNotifications = new ArrayList<SmsNotification>();
    private HandlerWithLogging handler;
    private CPUUsageTracker cpuUsageTracker = null;
    private OCInstaller installer = null;
    /**
     * Guards startEngine, onNativeEngineStartComplete and isOCEngineStarted. ocEngineStarting is
     * set once OCEngine.startOCEngine returns, and ocEngineStarted once the start-complete message
     * has been handled; either flag makes a second startEngine call skip the start.
     */
    private final Object engineStateLock = new Object();
    private volatile boolean ocEngineStarted = false;
    private volatile boolean ocEngineStarting = false;
    /**
     * Set only at the end of registerReceivers. It lets onDestroy skip the battery, network and
     * screen receivers when the service is destroyed before the engine finished starting.
     */
    private volatile boolean receiversRegistered = false;
    private volatile static boolean libsLoaded = false;
    /**
     * Zero means no boot event is pending. A boot intent handled before the engine has started
     * stores its time here, and onNativeEngineStartComplete reports it and resets the field to
     * zero.
     */
    private long bootTimeMillis = 0L;
    private boolean reserved1 = false;
    private boolean reserved2 = false;
    private boolean reserved3 = false;
    private static boolean failoverExited = false;
    /**
     * Starts at 2, the status that vpnStatusReceiver treats as the proxy having ended, until the
     * first status broadcast arrives.
     */
    private int latestVpnStatus = 2;
    private int vpnDisableReason = 0;

    /**
     * Maps "host-uid" keys to the last time a block was seen for that pair. It is static, and only
     * notifyBNDataBlocked touches it, while holding this instance's monitor.
     */
    private final static HashMap<String, Long> bnBlockTimeMap = new HashMap<>();

    private final Object vpnStatusLock = new Object();

    /**
     * Sends the completion to the handler thread instead of handling it on the calling thread.
     * onNativeEngineStartComplete therefore runs in queue order after the startup runnable that
     * called startEngine.
     */
    public void nativeEngineStartComplete() {
        handler.sendEmptyMessage(OCEngineHandler.WHAT_NE_START_COMPLETE);
    }

    /**
     * For a null or any other action it returns null, so that client gets no binder. Each matching
     * bind gets a fresh OCEngineAdapter.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = null;
        String action = intent.getAction();
        logger.info("onBind, intent action:" + action);

        if (action != null) {
            if (action.equals(ACTION_SERVICE_BIND)) {
                binder = new OCEngineAdapter(this);
            }
        }

        return binder;
    }

    /**
     * Sets up receivers and the handler synchronously and defers all install work to the handler
     * thread, so onCreate itself returns quickly.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        if(Logger.isInfo()) {
            logger.info("[onCreate] ");
        }

        super.onCreate();

        // Used as the source name in the memory analytics events logged by onTrimMemory and
        // onLowMemory.
        simpleClassName = this.getClass().getSimpleName();
        Configuration.createOCHomePath(this);
        TelephonyStateMonitor.getInstance();

        // Status 1 records a PROXY STARTED user event. Status 2 also stores the reason and records
        // PROXY ENDED with the reason as text; for example, status 2 with reason 5 gives an ENDED
        // event carrying "5". Any other status is only stored.
        vpnStatusReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.pelvitec.proxy.NOTIFY_VPN_STATUS".equals(intent.getAction())) {
                    int status = intent.getIntExtra("com.pelvitec.proxy.VPN_STATUS_EXTRA", 0);
                    int reason = intent.getIntExtra("com.pelvitec.proxy.VPN_REASON_EXTRA", 0);
                    logger.debug("receive ACTION_NOTIFY_PROXY_STATUS, status:" + status
                            + ", reason:" + reason);

                    setLatestVPNStatus(status);
                    if (status == 1) {

                        UserEventManager.getInstance().addSystemEvent(System.currentTimeMillis(),
                                ServiceMessageFieldTypes.Type.PROXY,
                                ServiceMessageFieldTypes.Action.STARTED);

                    } else if (status == 2) {
                        setVPNDisableReason(reason);
                        UserEventManager.getInstance().addSystemEvent(System.currentTimeMillis(),
                                ServiceMessageFieldTypes.Type.PROXY,
                                ServiceMessageFieldTypes.Action.ENDED,
                                "" + reason);
                    }

                } else {
                    logger.error("receive unknown intent:" + intent.toString());
                }
            }

        };

        IntentFilter vpnStatusFilter = new IntentFilter("com.pelvitec.proxy.NOTIFY_VPN_STATUS");
        // The flag argument exists from API 33. RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            getApplicationContext().registerReceiver(vpnStatusReceiver, vpnStatusFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(vpnStatusReceiver, vpnStatusFilter);
        }

        // Battery level and charging changes go straight to OCEngine.batteryStateChanged, and its
        // int result is passed back to the receiver. Power-save mode changes are ignored here.
        batteryReceiver = new AsimovBatteryReceiver(new BatteryChangeListenner() {
            @Override
            public void onPowerSaveModeChanged() {
            }

            @Override
            public int batteryStateChanged(int nLevel, boolean isCharged) {
                return OCEngine.batteryStateChanged(nLevel, isCharged);
            }
        });

        configuration = new Configuration();

        // All engine work runs on this handler thread's looper, so posted runnables and messages
        // run one at a time in queue order.
        handler = new OCEngineHandler(Utils.getHandlerThread("OCEngineService", true).getLooper(), logger);

        final Context context = this.getApplicationContext();

        // Runs the steps in order: configuration install, reinstall when needed, then the CA
        // certificate. The first step that fails records a restart reason and kills the process.
        // Only when all steps pass does it record the pid and start the engine.
        Runnable startup = new Runnable() {
            @Override
            public void run() {
                synchronized (installLock) {
                    installer = createInstaller(configuration);

                    if (!installer.intallConfiguration(context)) {
                        if (Logger.isError()) {
                            logger.error("Configuration Installation failed. Stopping self...");
                        }
                        // Each failure point records its own restart reason code before killing
                        // the process.
                        OCEngine.SetOCEngineLatestRestartReason(10);
                        killOCEngine();
                        return;
                    }

                    // Because of short-circuiting, doInstall runs only when isNeedReinstall is
                    // true. A reinstall that is not needed counts as success.
                    if (configuration.isNeedReinstall(context) && !installer.doInstall(context)) {
                        if (Logger.isError()) {
                            logger.error("Installation failed. Stopping self...");
                        }
                        OCEngine.SetOCEngineLatestRestartReason(11);
                        killOCEngine();
                        return;
                    }
                }

                if (!CACertInstaller.getInstance().install(context)) {
                    if (Logger.isError()) {
                        logger.error("Installation CA trusted cert failed. Stopping self...");
                    }
                    OCEngine.SetOCEngineLatestRestartReason(15);
                    killOCEngine();
                    return;
                }

                OCEngine.installCACert(false, null);

                // Recorded only after every install step has succeeded. onDestroy and the forced
                // restart remove it before killing the process.
                OCEngine.savePid();

                // Taken so startEngine cannot overlap onNativeEngineStartComplete or a caller of
                // isOCEngineStarted.
                synchronized (engineStateLock) {
                    startEngine();
                }

            }

        };

        // Placed ahead of anything already queued, so startup runs before the package and boot
        // tasks that handleStartIntent posts.
        handler.postAtFrontOfQueue(startup);

        if (Logger.isInfo()) {
            logger.info("Service created");
        }
    }

    /**
     * Only the VPN configuration has an installer. For any other type it logs an error and returns
     * null.
     */
    private OCInstaller createInstaller(Configuration configuration) {
        OCInstaller installer = null;

        if (Configuration.isVPN()) {
            installer = new VPNInstaller(configuration);
        } else {
            logger.error("error proxy type.");
        }
        return installer;
    }

    /**
     * Android passes a null intent when it recreates a START_STICKY service after its process was
     * killed; that case is only logged. Returning START_STICKY asks the system to recreate the
     * service after such a kill.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (Logger.isDebug()) {
                logger.debug("[onStartCommand] Intent: " + intent + ", extras: " + (bundle == null ? "" : bundle.keySet()));
            }

            handleStartIntent(intent);
        } else {
            if (Logger.isWarn()) {
                logger.warn("Intent is null");
            }
        }

        // Restart automatically
        return START_STICKY;
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm that starts this service with action
     * SCHEDULED_SERVICE_RESTART. Callers invoke it just before killing the process, so the alarm
     * is what brings the service back.
     */
    private void scheduleServiceRestart() {
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        // One second ahead. On newer Android, set() alarms are inexact, so delivery can come later
        // than that.
        long interval = 1000L;

        Intent intent = new Intent(SCHEDULED_SERVICE_RESTART, null, this, OCEngineService.class);

        intent.putExtra(EXTRA_ORIGINAL_ACTION, SCHEDULED_SERVICE_RESTART);

        PendingIntent restartIntent = PendingIntent.getService(this, 2, intent, PendingIntent.FLAG_ONE_SHOT);

        alarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + interval,
                restartIntent);

        if (Logger.isInfo()) {
            logger.info("Restarting service in " + interval + "ms");
        }

    }

    /**
     * The order matters. Events are flushed, receivers and the native engine are torn down and the
     * restart alarm is set, all before the process is killed, and the kill comes before
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {

        OCEngine.SetOCEngineNormalStop(true);

        if (Logger.isInfo()) {
            logger.info("[onDestroy]");
        }

        // The process is killed below, so the cached events must be on disk before then.
        try {
            // Waits at most two seconds. A timeout or failure is logged and shutdown continues.
            UserEventManager.getInstance().persistToDisk().get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.warn("User events not persisted", e);
        }

        // Skipped when registerReceivers never ran, since only that method sets the flag, after
        // registering all three receivers.
        if (receiversRegistered) {
            unregisterReceiver(batteryReceiver);
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(screenStateReceiver);
            receiversRegistered = false;
        }

        if (libsLoaded) {
            OCEngine.terminateOCEngine();
        }

        scheduleServiceRestart();

        if (cpuUsageTracker != null) {
            cpuUsageTracker.stopPolling();
        }

        if (appMonitor != null) {
            appMonitor.stopPolling();
        }

        // vpnStatusReceiver is registered in every onCreate, so it is unregistered
        // unconditionally. The override below absorbs the exception if it is not registered.
        unregisterReceiver(vpnStatusReceiver);

        OCEngine.removePid();

        // Killing the process ends the service at once. The alarm set above is what restarts it.
        Process.killProcess(Process.myPid());

        super.onDestroy();

    }

    /**
     * Overrides Context.unregisterReceiver, so every call in this class unregisters from the
     * application context, the same context used for registering. A receiver that is not
     * registered is logged and reported to analytics instead of throwing.
     */
    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            if (Logger.isDebug()) {
                logger.debug("::unregisterReceiver() Unregister receiver " + receiver);
            }

            Context applicationContext = getApplicationContext();

            applicationContext.unregisterReceiver(receiver);

        } catch (IllegalArgumentException e) {
            logger.warn("receiver not registered: " + receiver);
            AnalyticsLogger.logCrashlyticsException(e);
        }
    }

    /**
     * Uses the TelephonyStateMonitor singleton that onCreate initializes.
     */
    void registerConnectivityReceiver() {
        TelephonyStateMonitor.getInstance().addConnectivityReceiver(getApplicationContext());
    }

    public boolean isVPN() {
        return Configuration.isVPN();
    }

    /**
     * Takes engineStateLock, so a caller waits while startEngine or onNativeEngineStartComplete
     * runs, then sees the resulting value.
     */
    public boolean isOCEngineStarted() {
        synchronized (engineStateLock) {
            return ocEngineStarted;
        }
    }

    /**
     * Extra keys read only by handleStartIntent. FORCE_RESTART is acted on only when
     * START_BY_PROXY is also present.
     */
    private final static String START_BY_PROXY = "START_BY_PROXY";
    private static final String FORCE_RESTART = "FORCE_RESTART";
    private static final String FORCE_REPORT_MEMORY_EVENT = "FORCE_REPORT_MEMORY_EVENT";

    /**
     * Checks the extras in a fixed order and acts only on the first one present: START_BY_PROXY,
     * PKG_ACTION, ON_BOOT_COMPLETED, FORCE_REPORT_MEMORY_EVENT. An intent with none of them, such
     * as the scheduled restart, does nothing beyond starting the service.
     */
    private void handleStartIntent(final Intent intent) {
        if (intent.hasExtra(START_BY_PROXY)) {
            logger.debug("start by proxy");

            if (intent.hasExtra(FORCE_RESTART)) {
                // Runs on AsyncTask's background executor rather than the handler thread, so the
                // kill does not wait behind queued engine tasks. The restart alarm is set before
                // removePid and the kill.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        logger.debug("force restart by proxy");
                        OCEngine.SetOCEngineLatestRestartReason(16);
                        scheduleServiceRestart();
                        OCEngine.removePid();
                        Process.killProcess(Process.myPid());
                    }
                });
            }
        } else if (intent.hasExtra(PKG_ACTION)) {
            // Deferred to the handler thread and dropped if the engine has not started. Unlike a
            // boot event, a package change that arrives early is not kept for later.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isOCEngineStarted()) {
                        handlePackageAction(intent.getStringExtra(PKG_ACTION), intent.getExtras());
                    } else {
                        if (Logger.isInfo()) {
                            logger.info("Package action ignored, OCEngine is not started");
                        }
                    }
                }
            });
        } else if (intent.hasExtra(ON_BOOT_COMPLETED)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isOCEngineStarted()) {
                        UserEventManager.getInstance().addSystemEvent(System.currentTimeMillis(),
                                ServiceMessageFieldTypes.Type.OS,
                                ServiceMessageFieldTypes.Action.BOOTED);
                    } else {
                        // Only the latest boot time is kept. onNativeEngineStartComplete reports
                        // it once the engine is up.
                        bootTimeMillis = System.currentTimeMillis();
                        if (Logger.isTrace()) {
                            logger.trace("BOOT_COMPLETED but OCEngine doesn`t started yet. Will report after initialization");
                        }
                    }
                }
            });
        } else if (intent.hasExtra(FORCE_REPORT_MEMORY_EVENT)) {
            // Runs on the calling thread, not on the handler.
            forceReportMemoryUsage();
        }
    }

   
    /**
     * EXTRA_REPLACING takes precedence over the action; PACKAGE_REPLACED and PACKAGE_CHANGED also
     * become REPLACED, and any other action stays UNKNOWN. During an upgrade, a REMOVED broadcast
     * with EXTRA_REPLACING true gives REPLACED plus a REMOVED action, which is only logged. The
     * ADDED broadcast that follows with EXTRA_REPLACING true becomes REPLACED and is reported.
     */
    private void handlePackageAction(final String intentAction, Bundle bundle) {
        // Bundle.getInt returns 0 when EXTRA_UID is absent, so a missing uid is reported as 0.
        Integer uid = bundle.getInt(Intent.EXTRA_UID);
        final String packageName = bundle.getString(PKG_NAME);
        Action action = Action.UNKNOWN;
        final Action finalAction;

        if (bundle.getBoolean(Intent.EXTRA_REPLACING, false)) {
            action = Action.REPLACED;
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intentAction)) {
            action = Action.ADDED;
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intentAction)) {
            action = Action.REMOVED;
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intentAction)) {
            action = Action.REPLACED;
        } else if (Intent.ACTION_PACKAGE_CHANGED.equals(intentAction)) {
            action = Action.REPLACED;
        }

        // a REMOVED broadcast sent during an upgrade is not reported
        if ( action == Action.REPLACED && Intent.ACTION_PACKAGE_REMOVED.equals(intentAction) ) {
            if ( Logger.isDebug() ) {
                logger.debug("package:" + packageName + " has been removed because of upgrading");
            }
        } else {
            if (Logger.isDebug()) {
                logger.debug(action + ": " + packageName + "(" + uid + ")");
            }

            finalAction = action;
            final Runnable packageTask = new Runnable() {
                @Override
                public void run() {
                    OCEngine.updatePackageManagerData(finalAction, packageName, uid);
                    // Removed packages also drop their blocked-data entries from the optimization
                    // report.
                    if (finalAction == Action.REMOVED) {
                        logger.debug("package removed: " + packageName);
                        OptimizationReportProvider.getInstance().removeDCBlocked(packageName);
                    }
                }
            };
            // Posted again even though this already runs on the handler thread, so the engine
            // update runs after any tasks queued ahead of it.
            handler.post(packageTask);
        }
    }

    private void registerActions(BroadcastReceiver receiver, String... actions) {
        registerActionsWithFilter(receiver, null, null, actions);
    }

    /**
     * priority and dataScheme are optional, and null keeps the filter's default. Registration goes
     * to the application context with no export flag.
     */
    private void registerActionsWithFilter(BroadcastReceiver receiver, Integer priority, String dataScheme, String... actions) {
        IntentFilter intentFilter = new IntentFilter();
        if (priority != null) {
            intentFilter.setPriority(priority);
        }
        if (dataScheme != null) {
            intentFilter.addDataScheme(dataScheme);
        }
        for (String action : actions) {
            intentFilter.addAction(action);
        }
        getApplicationContext().registerReceiver(receiver, intentFilter);
    }

    /**
     * Called from onNativeEngineStartComplete. It registers the battery, connectivity and screen
     * receivers plus the telephony connectivity receiver, then sets receiversRegistered so
     * onDestroy knows to undo them.
     */
    private void registerReceivers() {

        IntentFilter batteryChangedFilter = new IntentFilter();
        batteryChangedFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The power-save action is only added from API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            batteryChangedFilter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
        }
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state right away.
        getApplicationContext().registerReceiver(batteryReceiver, batteryChangedFilter);

        // ACTION_CONNECTIVITY_CHANGE
        registerActions(networkStateReceiver, ConnectivityManager.CONNECTIVITY_ACTION);
        // ACTION_SCREEN
        registerActions(
                screenStateReceiver,
                Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_SCREEN_ON);

        registerConnectivityReceiver();
        receiversRegistered = true;
    }


    /**
     * Runs under engineStateLock from the startup runnable. It starts the native engine and sets
     * ocEngineStarting, leaving ocEngineStarted to onNativeEngineStartComplete; while either flag
     * is set, a call only logs.
     */
    private void startEngine() {

        if (Logger.isTrace()) {
            logger.trace("[startOCEngine] OCEngineStarted: " + ocEngineStarted + ", OCEngineStarting: " + ocEngineStarting);
        }

        if (Logger.isInfo()) {
            logger.info("Native OCEngine starting.."
            				+ "deviceId " + Utils.getDeviceID(getApplicationContext()));
        }

        if (!(ocEngineStarted || ocEngineStarting)) {
            EasyListSyncService.triggerSyncCheck(this);
            OCEngineSetting.loadGlobalOptSetting();
            String deviceId = Utils.getEncodeDeviceID(this.getApplicationContext());

            // The tracker is created here, so startCpuUsageObserver, stopCpuUsageObserver and
            // setCpuUsagePollingInterval need startEngine to have run first. onDestroy stops its
            // polling.
            cpuUsageTracker = new CPUUsageTracker();
            cpuUsageTracker.start();

            String nai = "not_used";
            String imsimsisdn = "not_used";
            String clientname = Build.MODEL;

            OCEngine.startOCEngine(this, deviceId, 0L, nai, imsimsisdn, clientname, 0L);
            
            // Set only after startOCEngine returns, so an exception thrown from it leaves the flag
            // clear.
            ocEngineStarting = true;
        }
    }

    /**
     * Appends two column names to the profile CSV, encodes the bytes in the platform default
     * charset as single-line Base64, and sends the result as a CLIENT_PROFILE system log. For
     * example, a CSV of "a,b" becomes "a,b,endpoint_status,endpoint_changed" before encoding.
     */
    private void sendProfileReport(OCProfile profile) {
        StringBuffer str = new StringBuffer( profile.toCSVString() );
        str.append(",").append("endpoint_status");
        str.append(",").append("endpoint_changed");
        String systemLogReport = Base64.encodeToString(str.toString().getBytes(), Base64.NO_WRAP);

        OCEngine.reportZ7SystemLog(SystemFieldTypes.SystemReportType.CLIENT_PROFILE.getNumber(), systemLogReport, "", "");
    }

    public void sendProfileUpdate() {
        if (Logger.isDebug()) {
            logger.debug("sendProfileUpdate");
        }
        sendProfileReport(OCProfile.getProfile());
    }

    /**
     * Runs on the handler thread under engineStateLock. In order, it reports CA status, registers
     * receivers, feeds the network receiver once, calls onInit and pushes the screen state. Only
     * then does it set ocEngineStarted and flush any pending boot event.
     */
    public void onNativeEngineStartComplete() {
        if (Logger.isDebug()) {
            logger.debug("On nativeEngineStartComplete..");
        }

        synchronized (engineStateLock) {

            UPCReportService.triggerReport(this);

            // The root CA is reported usable only when it is both installed and not marked
            // invalid.
            if (CACertInstaller.getInstance().isCACertInstalled() && !CACertInstaller.getInstance().isCACertInvalid()) {
                OCEngine.setOCRootCAStatus(true);
            } else {
                OCEngine.setOCRootCAStatus(false);
            }

            // The foreground app monitor is started only below Lollipop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                appMonitor = new ForegroundAppMonitor(getApplicationContext());
                appMonitor.start();
            }

            registerReceivers();

            if (Logger.isInfo()) {
                logger.info("Receivers registered");
            }

            // Invokes the network receiver directly with an empty intent, so it runs at startup
            // instead of only at the next connectivity broadcast.
            networkStateReceiver.onReceive(getApplicationContext(), new Intent());

            if (Logger.isInfo()) {
                logger.info("OCEngine initialized");
            }

            OCEngine.onInit();

            PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);

            // Both the native engine and the appMonitor path get the current screen state, because
            // registering the screen receiver does not replay the last screen broadcast.
            OCEngine.screenStateChanged(pm.isScreenOn());
            screenStateChanged(pm.isScreenOn());

            // From here on, boot and package tasks act immediately instead of being deferred or
            // dropped.
            ocEngineStarted = true;

            // Reports the boot time that a boot intent stored before the engine was ready, then
            // clears it so it is reported only once.
            if (bootTimeMillis != 0L) {
                UserEventManager.getInstance().addSystemEvent(bootTimeMillis,
                        ServiceMessageFieldTypes.Type.OS,
                        ServiceMessageFieldTypes.Action.BOOTED);
                bootTimeMillis = 0L;
            }

            if (Logger.isInfo()) {
                logger.info("Media status checking started");
            }

            PrivacyListSyncService.triggerSyncCheck(this);

            UserEventManager.getInstance().onOCEngineReady();


            OCEngine.reportZ7SystemLog(
                    SystemFieldTypes.SystemReportType.DEVICE_INFO.getNumber(),
                    (RootCheckUtils.isDeviceRooted() ? "1" : "0"), Build.MODEL, Build.VERSION.RELEASE);

            
        }
    }

    /**
     * Each of these three methods requires cpuUsageTracker, which exists only after startEngine.
     * The isStarted check keeps polling from being started or stopped twice.
     */
    public void startCpuUsageObserver() {
        if (!cpuUsageTracker.isStarted()) {
            cpuUsageTracker.startPolling();
        }
    }

    public void stopCpuUsageObserver() {
        if (cpuUsageTracker.isStarted()) {
            cpuUsageTracker.stopPolling();
        }
    }

    public void setCpuUsagePollingInterval(int interval) {
        cpuUsageTracker.setPollingInterval(interval);
    }

    /**
     * A static call that needs no tracker instance, so it also works before the engine has
     * started.
     */
    public void forceReportMemoryUsage() {
        CPUUsageTracker.reportMemoryInfo();
    }

    /**
     * Packs the arguments into a Bundle and sends WHAT_PRIVACY_TASK to the handler thread, where
     * doHandle logs the message and discards it.
     */
    public void notifySuspiciousCookie(int dispatcherId, int originatorId, int appId, String appName, String domainName, boolean isSuspicious) {
        if (Logger.isDebug()) {
            logger.debug("notificationPrivacy " + appName + " " + domainName);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("key_disp_id", dispatcherId);
        bundle.putInt("key_orig_id", originatorId);
        bundle.putInt("key_app_id", appId);
        bundle.putString("key_app_name", appName);
        bundle.putString("key_domain_name", domainName);
        bundle.putBoolean("key_suspicious", isSuspicious);

        Message msg = Message.obtain(handler.getHandler(), OCEngineHandler.WHAT_PRIVACY_TASK);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    @Deprecated
    public void notifySuspiciousCookieBlocked(int uid, String pkgName, String host, String strHiddenField,
                                              String rule,int catId) {


    }

    /**
     * Records every call in the optimization report. notifyBNDataBlocked calls it only for
     * host-uid pairs that pass its throttle.
     */
    public void notifydataBlocked(int uid, String pkgName, String host, int catId){
        if (Logger.isDebug()) {
            logger.debug("notifydataBlocked app:" + pkgName
                    + " host:" + host + " datatype:" + catId);
        }

        OptimizationReportProvider.getInstance().addDCBlocked(uid, pkgName, host, catId);
    }

    /**
     * Each call refreshes the pair's time, so a pair is reported only after a gap of more than 10
     * s since it was last seen. For example, calls at 0, 8, 17 and 30 s report at 0 s and 30 s
     * only. A null or empty host skips throttling and is always reported.
     */
    public void notifyBNDataBlocked(int uid, String pkgName, String host, int catId){
        long now = System.currentTimeMillis();
        final long PERIOD = 10000;
        final long EXPIRE = 20000;
        synchronized (this) {
            // block report if host-uid has been reported in past 10s
            boolean needReport = true;
            if ( host != null && !host.isEmpty() ) {
                String hostUid = host + "-" + uid;
                Long lastTimeObj = bnBlockTimeMap.get(hostUid);
                if ( lastTimeObj != null
                        && now - lastTimeObj <= PERIOD)
                    needReport = false;
                bnBlockTimeMap.put(hostUid, now);
            }

            if (needReport) {
                notifydataBlocked(uid, pkgName, host, catId);
            }

            // clean up host-uid records that are expired
            Iterator<Map.Entry<String, Long>> item = bnBlockTimeMap.entrySet().iterator();
            while (item.hasNext()) {
                Map.Entry<String, Long> entry = item.next();
                if ( entry.getValue() <= now - EXPIRE)
                    item.remove();
            }
            if (Logger.isDebug()) {
                logger.debug("bnBlockDataTimeMap number:" + bnBlockTimeMap.size());
            }
        }
    }

    @Deprecated
    public void notifySuspiciousReq(int appId, String appName, String hostname, int datatype, String filter) {

    }

    @Deprecated
    public void notifyAppTrafficProfile(int appId, String appName, String hostName, int dataCatId,
                                        short portNum, short protNum, int totalTx) {

    }

    /**
     * Uses the same pattern as notifySuspiciousCookie, with WHAT_PROFILE_TASK, which doHandle also
     * logs and discards. The port is stored in the bundle as an int.
     */
    public void notifyOutConnection(int dispatcherId, int originatorId, int appId, String appName, String strDestIP, String strHostIP, short sPort, boolean isCLQ) {
        logger.info("notifyOutConnection " + appName + " " + strDestIP);
        Bundle bundle = new Bundle();
        bundle.putInt("key_disp_id", dispatcherId);
        bundle.putInt("key_orig_id", originatorId);
        bundle.putInt("key_app_id", appId);
        bundle.putString("key_app_name", appName);
        bundle.putString("key_domain_name", strDestIP);
        bundle.putString("key_ipaddress", strHostIP);
        bundle.putInt("key_port", sPort);
        bundle.putBoolean("key_clq", isCLQ);

        Message msg = Message.obtain(handler.getHandler(), OCEngineHandler.WHAT_PROFILE_TASK);
        msg.setData(bundle);
        msg.sendToTarget();

    }

    /**
     * Needs the startup runnable to have created installer first.
     */
    public boolean isRefreshInstall() {
        return installer.isRefreshInstall();
    }

    /**
     * Hands the URL to the handler thread, which broadcasts it through broadcastUpdateUrl. The
     * calling thread never sends the broadcast itself.
     */
    public void clientUpdateUrlChanged(String url) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("installer_update_url", url);

        msg.what = OCEngineHandler.WHAT_CLIENT_UPDATE_URL_CHANGED;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void broadcastUpdateUrl(String url) {

        Intent updateIntent = new Intent("com.pelvitec.asimov.UPDATE_URL_CHANGED");
        updateIntent.putExtra("installer_update_url", url);
        getApplicationContext().sendBroadcast(updateIntent);
    }

    /**
     * whatToString and doHandle both throw IllegalArgumentException for any code not listed here,
     * so a new code must be added to both switches.
     */
    private final class OCEngineHandler extends HandlerWithLogging {
        private static final int WHAT_NE_START_COMPLETE = 0;
        private static final int WHAT_CLIENT_UPDATE_URL_CHANGED = 1;
        private static final int WHAT_PRIVACY_TASK = 2;
        private static final int WHAT_PROFILE_TASK = 3;
        private static final int WHAT_TOAST_TASK = 4;

        public OCEngineHandler(Looper looper, Logger logger) {
            super(looper, logger);
        }

        /**
         * Maps each known code to a label and throws for any other code.
         */
        @Override
        protected String whatToString(int what) {
            String result = "<unknown message>";

            switch (what) {
                case WHAT_CLIENT_UPDATE_URL_CHANGED:
                    result = "client update URL changed";
                    break;
                case WHAT_NE_START_COMPLETE:
                    result = "native engine start complete";
                    break;
                case WHAT_PRIVACY_TASK:
                    result = "Privacy Task";
                    break;
                case WHAT_PROFILE_TASK:
                    result = "Profile Task";
                    break;
                case WHAT_TOAST_TASK:
                    result = "Toast Task";
                    break;
                default:
                    throw new IllegalArgumentException("Unknown what: " + what);
            }

            return result;
        }

        /**
         * Only the URL change and the native start completion do any work. Privacy and profile
         * tasks are logged as discarded, and toast tasks are ignored.
         */
        @Override
        protected void doHandle(Message msg) {

            switch (msg.what) {
                case WHAT_CLIENT_UPDATE_URL_CHANGED:
                    Bundle data = msg.getData();
                    String clientUpdateUrl = data.getString("installer_update_url");
                    broadcastUpdateUrl(clientUpdateUrl);
                    break;
                case WHAT_NE_START_COMPLETE:
                    onNativeEngineStartComplete();
                    break;
                case WHAT_PRIVACY_TASK:
                    if (Logger.isError()) {
                        logger.error("discarded message: WHAT_PRIVACY_TASK");
                    }
                    break;
                case WHAT_PROFILE_TASK:
                    if (Logger.isError()) {
                        logger.error("discarded message: WHAT_PROFILE_TASK");
                    }
                    break;
                case WHAT_TOAST_TASK: {
                }
                break;
                default:
                    throw new IllegalArgumentException("[doHandle] Unknown message what: " + msg.what);
            }

        }
    }

    /**
     * Logs every level to analytics. It then reports memory usage for the running-low levels and
     * for the background levels, where the process is on the system's kill list. UI_HIDDEN and
     * unknown levels are only logged.
     */
    @Override
    public void onTrimMemory(int level) {
        logger.info("onTrimMemory: " + level);
        AnalyticsLogger.logMemoryUsageEvent(simpleClassName, level);

        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:

                if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
                    logger.error("Android started killing background processes");
                } else {
                    logger.info("Memory starting to get low");
                }

                forceReportMemoryUsage();
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                logger.info("User interface hidden");
                break;
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_COMPLETE:
            case TRIM_MEMORY_MODERATE: {
                if (level == TRIM_MEMORY_COMPLETE) {
                    logger.error("Engine is the next process to be killed");
                } else {
                    logger.error("Engine in danger of being killed for memory");
                }

                forceReportMemoryUsage();
                break;
            }
            default:
                logger.info("Unknown level for onTrimMemory");
        }

        super.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        logger.finetrace("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Logs analytics only below Ice Cream Sandwich, where onTrimMemory does not exist. On later
     * versions onTrimMemory already reports the level.
     */
    @Override
    public void onLowMemory() {
        logger.error("onLowMemory");
        if (!Utils.isIceCreamSandwichAndAbove()) {
            AnalyticsLogger.logMemoryUsageEvent(simpleClassName, TRIM_MEMORY_COMPLETE);
        }
        super.onLowMemory();
    }

    /**
     * Unlike onDestroy, this sets no restart alarm and does no cleanup. The startup runnable calls
     * it after a failed install step.
     */
    public static void killOCEngine() {
        Process.killProcess(Process.myPid());
    }

}
