/*
 * Runs a VpnService that hosts a native proxy engine: the engine calls back here to open and close
 * tun interfaces, protect its own sockets and report state changes, which become status
 * broadcasts. Enable, disable, network-switch, reconnect and status-check requests are posted to
 * one background handler thread, so they run one at a time in posting order. Receivers for
 * connectivity, hotspot, battery, power-save and doze events feed OptimizationConditionControl and
 * arm delayed checks or reconnect timers. Each start command keeps a bind to the engine service,
 * and a dropped bind is rebound at once. On destroy the receivers are unregistered and the process
 * kills itself.
 */
package com.pelvitec.proxy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.SparseArray;

import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.client.core.alarm.Z7Alarm;
import com.pelvitec.client.core.alarm.Z7AlarmImpl;
import com.pelvitec.client.core.alarm.Z7AlarmManagerImpl;
import com.pelvitec.client.core.alarm.Z7AlarmType;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.AsimovBatteryReceiver;
import com.pelvitec.util.Constants;
import com.pelvitec.util.HandlerWithLogging;
import com.pelvitec.util.Logger;
import com.pelvitec.util.NetworkInterfaceUtils;
import com.pelvitec.util.NetworkInterfaceUtils.NetworkInterface;
import com.pelvitec.util.Utils;

import java.io.IOException;

/**
 * As a ProxyEngine.Client it is the engine's route back into Android: openVPNTun, closeVPNTun,
 * protectSocket, statusChange, startOCEngine, triggerStatusNotify and getLatestPktBlockApps are
 * called from the engine side.
 */
public class VPNProxyService extends VpnService implements ProxyEngine.Client {
	
    /**
     * Restart reason codes exposed as public constants; nothing in this class reads them.
     */
    public static final int OC_RESTART_REASON_UNEXPECTED = 0;
    public static final int OC_RESTART_REASON_DEADLOCK = 1;
    public static final int OC_RESTART_REASON_UPGRADE = 2;
    public static final int OC_RESTART_REASON_RECONFIGURE = 3;
    public static final int OC_RESTART_REASON_SIGNAL = 4;
    public static final int OC_RESTART_REASON_STOPPED = 5;
    public static final int OC_RESTART_REASON_UNKNOWN = 6;
    public static final int OC_RESTART_REASON_FIRSTBOOT = 7;
    public static final int OC_RESTART_REASON_PURGECACHE = 8;
    public static final int OC_RESTART_REASON_BY_ENGINESERVICE = 9;
    /**
     * Engine-reported proxy states kept in currentStatus. isActiveStatus treats 0, 2, 4 and 6 as
     * stable and the others as transitional, and getVPNStatus maps only RUNNING to enabled.
     */
    public static final int PROXY_STATE_UNINTED = 0;
    public static final int PROXY_STATE_INITING = 1;
    public static final int PROXY_STATE_STOPPED = 2;
    public static final int PROXY_STATE_STARTING = 3;
    public static final int PROXY_STATE_RUNNING = 4;
    public static final int PROXY_STATE_STOPPING = 5;
    public static final int PROXY_STATE_FAILED = 6;
    public static final int PROXY_STATE_REWORKING = 7;
    private static final Logger logger = Logger.getLogger(VPNProxyService.class);
    private static final String logTag = VPNProxyService.class.getSimpleName();
    public static final long VPN_EVENT_DELAY_TIME = 1000;    

    /**
     * Hotspot state broadcast action given as a literal string. It shares connectivityReceiver
     * with CONNECTIVITY_ACTION, and handleConnectivityChange separates the two by action.
     */
    private static final String HOTSPOT_EVENT = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    /**
     * Sent by notifyProxyStatus and received by vpnStatusReceiver in this same service. The two
     * extras below carry the VPN status and the disabled reason.
     */
    private static final String ACTION_NOTIFY_VPN_STATUS = "com.pelvitec.proxy.NOTIFY_VPN_STATUS";
    private static final String VPN_STATUS_EXTRA = "com.pelvitec.proxy.VPN_STATUS_EXTRA";
    private static final String VPN_REASON_EXTRA = "com.pelvitec.proxy.VPN_REASON_EXTRA";
    private static final String ACTION_WIDGET_VPN_UPDATE = "android.appwidget.action.WIDGET_VPN_UPDATE";
    private static final String ACTION_START_BY_ENGINE = "START_BY_ENGINE";
    public static final String ON_REBOOT_ACTION = "ON_REBOOT_ACTION";
    private static final String ENGINE_SERVICE_BIND = "com.pelvitec.asimov.ocengine.service.BIND";
    private static final String SCHEDULED_SERVICE_RESTART = "scheduled_service_restart";
    /**
     * Request code for the restart PendingIntent built in scheduleServiceRestart.
     */
    private static final int SERVICE_RESTART = 2;
    /**
     * Values carried in VPN_STATUS_EXTRA. A missing extra reads as 0, which matches neither value.
     */
    private static final int VPN_STATUS_ENABLED = 1;
    private static final int VPN_STATUS_DISABLED = 2;
    /**
     * Disabled-reason codes stored through setDisabledReason and sent in VPN_REASON_EXTRA. The
     * doze code is compared with the reason that OptimizationConditionControl reports.
     */
    private static final int VPN_DISABLED_REASON_NONE = 0;
    private static final int VPN_DISABLED_REASON_MANUAL = 1;
    private static final int OPTIMIZATION_DISABLE_REASON_DOZE = 2;
    private static final int VPN_DISABLED_REASON_NOT_PREPARED = 4;
    private static final int VPN_DISABLED_REASON_PREPARE_ON_BOOT_COMPLETE = 14;
    private static final int VPN_DISABLED_REASON_THIRDPARTY_DISABLED = 19;
    /**
     * Passed to OptimizationConditionControl.restartVpn when the interface changes on a device
     * that fails the Lollipop check but passes vpnHelper's device check.
     */
    private static final int RESTART_FOR_SAMSUNG = 8;
    /**
     * Pid types given to ProxyEngine.remove_pid: 5 on a normal destroy and 9 when the engine asks
     * for a restart.
     */
    private static final int PID_TYPE_VPN_PROXY_SERVICE = 5;
    private static final int PID_TYPE_VPN_PROXY_ENGINE_SERVICE = 9;
    
    /**
     * Holds the revoke-check alarm scheduled by scheduleVpnRevokeCheck. The field is volatile
     * because onRevoke and readers may run on different threads.
     */
    private volatile Z7Alarm vpnStatusCheckAlarm;
	
    /**
     * Wait of 30 000 ms after boot before the prepare notification is broadcast. isVpnPrepared
     * removes the pending message once consent is found.
     */
    private static long notifyPrepareDelay = 30 * 1000;

    private ProxyHandler proxyHandler;
    /**
     * Written only inside statusLock in setStatus and read without the lock. The volatile keyword
     * makes each unlocked read see the latest write.
     */
    private volatile int currentStatus = PROXY_STATE_UNINTED;
    private final Object statusLock = new Object();
    /**
     * Holds the disabled reason (error code) and the session name, and builds the tun interface in
     * openVPNTun.
     */
    private VPNHelper vpnHelper = new VPNHelper(this);
    private VPNStatusPolling vpnStatusPolling;
    private VPNStatusNotification vpnStatusNotification;
    /**
     * Maps each open tun fd number to its ParcelFileDescriptor. Keeping the descriptor here is
     * what keeps the interface open until closeVPNTun closes it. Every access happens while
     * holding vpnInterfacesLock.
     */
    private SparseArray<ParcelFileDescriptor> vpnInterfaces = new SparseArray<ParcelFileDescriptor>(2);
    private final Object vpnInterfacesLock = new Object();
    private boolean firstBoot = true;
    public static final String ACTION_SERVICE_BIND = "com.pelvitec.proxy.service.BIND";
    /**
     * Snapshot of the last handled connectivity event. It lets handleConnectivityChange tell a
     * connect or disconnect apart from an interface switch.
     */
    private boolean previousConnectStatus = false;
    private NetworkInterface previousInterface = NetworkInterface.IF_UNKNOWN;
    private AsimovBatteryReceiver batteryReceiver;
    private BroadcastReceiver vpnStatusReceiver;
    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver dozeReceiver;
    /**
     * Counts reconnect attempts armed in a row. startVpnReconnectTimer caps it at 3, and a
     * successful openVPNTun resets it to 0.
     */
    private int vpnReconnectCount = 0;  
    /**
     * Guards against double binding. bindEngineService only binds from Unbound, and
     * engineConnection moves it to Bound or back to Unbound.
     */
    private EngineBindStatus engineBindStatus = EngineBindStatus.Unbound;
    
    public enum EngineBindStatus {
    	
    	Unbound, Binding, Bound
    }
    
    @Override
    public void onCreate() {
    	logger.info("onCreate");        
        super.onCreate();
        
        ProxyEngine.getInstance().setClient(this);
        // Loads the native library (and gives it the home folder) before save_pid below and
        // before initEngine on the handler thread.
        ProxyEngine.getInstance().init(this);
        
        // A dedicated looper thread; every ProxyHandler message below runs on it in sequence,
        // never on the main thread.
        proxyHandler = new ProxyHandler(Utils.getHandlerThread("ProxyService", false).getLooper(), logger);
        
        // Posted first, so initEngine runs before any enable or disable message that arrives later
        // without a delay.
        proxyHandler.sendEmptyMessage(ProxyHandler.INIT_SERVICE);        
        
        OptimizationConditionControl.createInstance(this).run();
        // PacketBlocker is initialised before registerReceivers registers it with the filter it
        // supplies.
        PacketBlocker.getInstance().init(this);

        registerReceivers();
        
        // Created after the receivers are registered; vpnStatusReceiver null-checks both objects
        // for broadcasts that arrive in between.
        vpnStatusPolling = new VPNStatusPolling(this);
        vpnStatusNotification = new VPNStatusNotification(this);
        ProxyEngine.getInstance().save_pid();
        vpnReconnectCount = 0;
        
        logger.info("Service created");
    }

    /**
     * Builds one filter that holds every given action. With no actions the filter matches no
     * broadcast.
     */
    private void registerReceiverForActions(BroadcastReceiver receiver, String... actions) {
    	
        IntentFilter filter = new IntentFilter();
        
        for (String action : actions) {
        	filter.addAction(action);
        }
        
        registerReceiver(receiver, filter);
    }

    /**
     * In order to be notified when Doze mode starts and stops, you must use a
     * BroadcastReceiver to listen for the ACTION_DEVICE_IDLE_MODE_CHANGED
     * broadcast.
     */
    private void registerDozeReceiver() {
    	
        // Doze is only available in Android 6.0+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	
            // Kept in a field so unregisterReceivers can remove it; below Android 6.0 it stays
            // null and is skipped there.
            dozeReceiver = new BroadcastReceiver() {
            	
                @Override
                public void onReceive(Context context, Intent intent) {
                	
                    handleDeviceIdleChanged(context, intent);
                }
            };
            
            IntentFilter filter = new IntentFilter();
            
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            registerReceiver(dozeReceiver, filter);
        }
    }

    private void registerReceivers() {
    	
        // Gets the instance created in onCreate, so this must run after
        // OptimizationConditionControl.createInstance.
        batteryReceiver = new AsimovBatteryReceiver(OptimizationConditionControl.getInstance());
        
        // ACTION_POWER_SAVE_MODE_CHANGED is added only on Android 6.0 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	
            registerReceiverForActions(batteryReceiver, Intent.ACTION_BATTERY_CHANGED, PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        }
        else {
        	
            registerReceiverForActions(batteryReceiver, Intent.ACTION_BATTERY_CHANGED);
        }

        connectivityReceiver = new BroadcastReceiver() {
        	
            @Override
            public void onReceive(Context context, Intent intent) {
            	
                handleConnectivityChange(context, intent);
            }
        };
        
        IntentFilter filter = new IntentFilter();
        
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(HOTSPOT_EVENT);
        
        registerReceiver(connectivityReceiver, filter);

        // Receives this service's own status broadcasts. It always pokes the widget, then stops
        // revoke polling when the VPN is enabled or reports the reason when it is disabled.
        vpnStatusReceiver = new BroadcastReceiver() {
        	
            @Override
            public void onReceive(Context context, Intent intent) {
            	
                if (intent == null) {
                	
                    if (Logger.isError()) {
                    	
                        logger.error("intent is null in BroadcastReceiver");
                    }
                }
                else if (ACTION_NOTIFY_VPN_STATUS.equals(intent.getAction())) {
                	
                    // A missing status reads as 0, so only the widget update happens and both
                    // branches below are skipped.
                    int vpnStatus = intent.getIntExtra(VPN_STATUS_EXTRA, 0);
                    int reason = intent.getIntExtra(VPN_REASON_EXTRA, VPN_DISABLED_REASON_NONE);

                    logger.debug("receive ACTION_NOTIFY_PROXY_STATUS, status:" + vpnStatus + ", reason:" + reason);
                    
                    try {
                    	
                        Intent vpnStatusIntent = new Intent(ACTION_WIDGET_VPN_UPDATE);

                        vpnStatusIntent.setAction(ACTION_WIDGET_VPN_UPDATE);
                        sendBroadcast(vpnStatusIntent);
                    }
                    catch (Exception e) {
                    	
                        logger.error(e.toString());
                    }

                    // Enabling stops the polling that vpnRevokeCheckTask starts after a revoke.
                    if (vpnStatus == VPN_STATUS_ENABLED) {
                    	
                        if (vpnStatusPolling != null) {
                            vpnStatusPolling.stopPolling();
                        }

                        if (vpnStatusNotification != null) {
                            vpnStatusNotification.onVPNEnabled();
                        }
                    }
                    else if (vpnStatus == VPN_STATUS_DISABLED) {
                    	
                        if (vpnStatusNotification != null) {
                            vpnStatusNotification.onVPNDisabled(reason);
                        }
                    }
                }
            }
        };
        
        registerReceiverForActions(vpnStatusReceiver, ACTION_NOTIFY_VPN_STATUS);
        registerDozeReceiver();        
        registerReceiver(PacketBlocker.getInstance(), PacketBlocker.getInstance().getRegisterIntents());
    }

    /**
     * Each anonymous or battery receiver is null-checked. PacketBlocker is always registered in
     * registerReceivers, so it is unregistered without a check.
     */
    private void unregisterReceivers() {
    	
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        if (vpnStatusReceiver != null) {
            unregisterReceiver(vpnStatusReceiver);
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
        if (dozeReceiver != null) {
            unregisterReceiver(dozeReceiver);
        }
        
        unregisterReceiver(PacketBlocker.getInstance());
    }

    @Override
    public void onDestroy() {
    	logger.info("onDestroy");
        if (vpnStatusPolling != null) {
        	vpnStatusPolling.stopPolling();
        }
        
        if (vpnStatusNotification != null) {
            vpnStatusNotification.destroy();
        }
        
        unregisterReceivers();
        ProxyEngine.getInstance().remove_pid(PID_TYPE_VPN_PROXY_SERVICE);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public IBinder onBind(Intent intent) {
    	    	
        IBinder binder = null;
        
        if (intent != null) {
        	
            String action = intent.getAction();

            logger.info("onBind, intent action:" + action);
            notifyProxyStatus(getProxyStatus(), getVpnDisabledReason());
            
            if (action != null && action.equals(ACTION_SERVICE_BIND)) {
            	
                binder = new ProxyAdapter(this);
            }
            else {
            	
                binder = super.onBind(intent);
            }
        }
        else {
        	
            if (Logger.isError()) {
            	
                logger.error("intent is null when onBind");
            }
        }

        return binder;
    }

    /**
     * True only when the current optimization disable reason is the doze code 2. The doze-exit
     * handler and handleVpnReconnectTimer use it to decide whether to arm the reconnect timer.
     */
    private boolean shouldReconnectOnDozeExit() {
    	
        return (OptimizationConditionControl.getInstance().getOptimizationDisableReason() == OPTIMIZATION_DISABLE_REASON_DOZE);
    }

    private void handleDeviceIdleChanged(Context context, Intent intent) {
    	
        // Device idle is available only on Android 6.0 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Reads the new idle state from PowerManager, because the broadcast itself carries no idle
        // flag.
        if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
        	
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean deviceIdle = powerManager.isDeviceIdleMode();

            logger.debug("Device idle mode changed:" + deviceIdle);

            AnalyticsLogger.reportUserEventCRCS("doze", (deviceIdle) ? "Enabled" : "Disabled");
            // The optimization control is told about the change first, so
            // shouldReconnectOnDozeExit below reads the reason after this update.
            OptimizationConditionControl.getInstance().onDeviceIdleChanged(deviceIdle, powerManager);

            // If doze disabled the vpn, start the reconnect timer when leaving doze.
            if (shouldReconnectOnDozeExit() && !deviceIdle) {
            	
            	startVpnReconnectTimer();
            	AnalyticsLogger.reportUserEventCRCS("doze", "vpn reconnecting");
            }
        }
    }
    
    /**
     * Hotspot events go straight to OptimizationConditionControl. Other events are filtered by
     * network type, then compared with the previous snapshot. Example: connected on wifi, now
     * connected on mobile means the status is the same but the interface differs, so PacketBlocker
     * is told and, on Lollipop+ while not idle, connectedInterfaceChanged runs. Example: wifi to
     * nothing means true becomes false, so connectionStateChanged(false, type) is called.
     */
    private void handleConnectivityChange(Context context, Intent intent) {
    	
        if (intent == null) {
            logger.error("VPNProxyService null intent received");
        }
        else {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            logger.debug("VPNProxyService getActiveNetworkInfo " + info);
            AnalyticsLogger.logConnectivityChangeInfo(context, intent, previousConnectStatus, previousInterface.getNetwork(), vpnHelper.isDeviceIdle(), vpnHelper.isSamsungDevice());
            
            if (HOTSPOT_EVENT.equals(intent.getAction())) {
            	            	
            	logger.debug("RECEIVE HOTSPOT EVENT");
            	OptimizationConditionControl.getInstance().hotspotConnectionChanged();
            }
            else {
            	
                // TYPE_DUMMY is the default, so it marks an intent with no network type extra.
                int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_DUMMY);

                if (type == ConnectivityManager.TYPE_DUMMY) {
                	
                    logger.error("VPNProxyService fail to get ConnectivityManager.EXTRA_NETWORK_TYPE");
                }
                else if ((type == ConnectivityManager.TYPE_MOBILE) || (type == ConnectivityManager.TYPE_WIFI) || (type == ConnectivityManager.TYPE_ETHERNET) || (type == ConnectivityManager.TYPE_VPN)) {
                	
                	// A VPN change also schedules a delayed tun check, then goes on through the
                	// shared processing below.
                	if (type == ConnectivityManager.TYPE_VPN) {
                		
                        logger.debug("process network change for type vpn");
                        handleVpnNetworkChange(intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));                        
                	}
                }
                else {
                	
                    // Ignored types return before the snapshot is updated, so the next handled
                    // event is compared with the last handled one.
                    logger.debug("VPNProxyService ignore the network change for type:" + type);
                    
                    return;
                }

                NetworkInfo curNetInfo;

                // Uses the active network when it is connected or connecting, otherwise the
                // intent's network info. If that is also null or down, it goes back to the active
                // network, which may be null.
                if (info != null && info.isConnectedOrConnecting()) {
                	
                    curNetInfo = info;
                }
                else {
                	
                    curNetInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    logger.debug("VPNProxyService extraNetInfo " + curNetInfo);
                    
                    if ((curNetInfo == null) || !curNetInfo.isConnectedOrConnecting()) {
                        curNetInfo = info;
                    }
                }

                boolean curConnectStatus = (curNetInfo != null) && curNetInfo.isConnected();
                NetworkInterface curInterface;
                
                if (curConnectStatus) {
                	
                    curInterface = NetworkInterfaceUtils.getActiveNetworkInterfaceType(context, curNetInfo.getType(), curNetInfo.getSubtype());
                }
                else {
                	
                    curInterface = NetworkInterface.IF_UNKNOWN;
                }

                logger.info("VPNProxyService mPreviousConnectStatus: " + previousConnectStatus + ", curConnectStatus: " + curConnectStatus + ", mPreviousInterface: " + previousInterface + ", curInterface: " + curInterface);

                if (curConnectStatus != previousConnectStatus) {
                	
                    // A null network info passes TYPE_DUMMY as the type.
                    OptimizationConditionControl.getInstance().connectionStateChanged(curConnectStatus, (curNetInfo == null) ? ConnectivityManager.TYPE_DUMMY : curNetInfo.getType());
                }
                else {
                	
                    if (previousConnectStatus && curConnectStatus && (previousInterface != curInterface)) {
                    	
                    	PacketBlocker.getInstance().connectionStateChanged(curNetInfo.getType());
                    	
                        boolean isIdle = vpnHelper.isDeviceIdle();

                        // On Android 6.0 while idle, both tests fail and the call falls through to
                        // vpnHelper.onConnectivityChanged. Below Lollipop, vpnHelper's device
                        // check picks restartVpn.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && !isIdle) {
                        	
                            OptimizationConditionControl.getInstance().connectedInterfaceChanged();
                        }
                        else if (vpnHelper.isSamsungDevice() && !isIdle) {
                        	
                        	OptimizationConditionControl.getInstance().restartVpn(RESTART_FOR_SAMSUNG);
                        }
                        else {	                        	
                    		vpnHelper.onConnectivityChanged();                    		
                        }                        
                    }
                }
                
                // Updated for every handled event, including ones that only changed connect
                // status.
                previousInterface = curInterface;
                previousConnectStatus = curConnectStatus;
            }
        }
    }
    
    // When the vpn network disconnects, check the vpn status after a delay.
    private void handleVpnNetworkChange(NetworkInfo info) {
    	
    	logger.debug("handleVpnEventsChange,network info:" + info);
        
    	if(!info.isConnected()) {
        
    		checkVpnStatusDelayed();
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
        if (intent != null) {
        	
            Bundle extras = intent.getExtras();
            if (Logger.isDebug()) {
            	
                logger.debug("[onStartCommand] Intent: " + intent + ", extras: " + ((extras == null) ? "" : extras.keySet()));
            }

            // Runs off the main thread. It arms a one-shot alarm that restarts this service in 1
            // s, removes the pid entry, then kills the process. The restart intent carries neither
            // extra.
            if (intent.hasExtra(ACTION_START_BY_ENGINE)) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        logger.debug("start by engine");
                        scheduleServiceRestart();
                        ProxyEngine.getInstance().remove_pid(PID_TYPE_VPN_PROXY_ENGINE_SERVICE);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            }
            else if (intent.hasExtra(ON_REBOOT_ACTION)) {
            	logger.debug("start on boot complete");

                // Skipped only when both preferences are true. Otherwise optimization is disabled
                // with the third-party reason and the prepare notification is queued 30 s later.
                if (!ProxySharedPrefs.getOptimizationForceDisable() || !ProxySharedPrefs.getOptimizationForceDisableFromUserOrThirdParty()) {
                	// This writes force-disable true with the user flag false, so the check above
                	// passes again on the next boot.
                	this.disableOptimization(false);
                	proxyHandler.sendEmptyMessageDelayed(ProxyHandler.NOTIFY_PREPARE_ON_REBOOT, notifyPrepareDelay);
                }
            }
        }
        else {
        	
            if (Logger.isWarn()) {
            	
                logger.warn("Intent is null");
            }
        }
        
        // Called on every start. It is a no-op unless the bind is Unbound.
        bindEngineService();

        // START_STICKY lets the system recreate the service after a kill, and then the intent can
        // be null.
        return START_STICKY;
    }
    
    /**
     * Synchronized with the switch to Binding before bindService, so overlapping callers start at
     * most one bind.
     */
    private synchronized void bindEngineService() {
        
        if (engineBindStatus == EngineBindStatus.Unbound) {
        
            engineBindStatus = EngineBindStatus.Binding;
            Intent serviceIntent = new Intent(ENGINE_SERVICE_BIND, null, getApplicationContext(), OCEngineService.class);
            bindService(serviceIntent, engineConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    @Override
    public void onRevoke() {
    	
    	logger.warn("onRevoke");
        disableOptimization(false);
        
        scheduleVpnRevokeCheck();
    }    
    
    //schedule vpn status check alarm when user revoke
    private void scheduleVpnRevokeCheck() {
    	
    	// Fires vpnRevokeCheckTask about 10 000 ms from now through Z7AlarmManagerImpl, with
    	// ProxyAlarmManagerReceiver as the receiver class.
    	vpnStatusCheckAlarm = new Z7AlarmImpl.Builder(Z7AlarmType.VPN_STATUS_CHECK, vpnRevokeCheckTask)
                .triggerTime(System.currentTimeMillis() + 10000)
                .build();
        Z7AlarmManagerImpl.getInstance().schedule(vpnStatusCheckAlarm, ProxyAlarmManagerReceiver.class);
    }

    private void scheduleServiceRestart() {
    	
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent restartIntent = new Intent(SCHEDULED_SERVICE_RESTART, null, this, VPNProxyService.class);
        // FLAG_ONE_SHOT makes the PendingIntent usable once. RTC_WAKEUP below fires even if the
        // device is asleep.
        PendingIntent pendingOperation = PendingIntent.getService(this, SERVICE_RESTART, restartIntent, PendingIntent.FLAG_ONE_SHOT);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingOperation);
        
        if (Logger.isInfo()) {
        	
            logger.info(new StringBuilder("Restarting service in ").append(1000L).append("ms").toString());
        }
    }
    
    /**
     * Returns the force-disable preference, which is also set true by disableOptimization(false).
     */
    public boolean isDisabledByUser() {
    	
        return ProxySharedPrefs.getOptimizationForceDisable();
    }

    public int getProxyStatus() {
    	
        return getCurrentStatus();
    }

    public int getProxyErrorCode() {
    	
        return getVpnDisabledReason();
    }

    /**
     * Clears force-disable first. Removing queued ENABLE messages before posting folds a burst of
     * calls into one doEnableOptimization.
     */
    public void enableOptimization() {
    	
        logger.debug("enableOptimization");
        ProxySharedPrefs.saveOptimizationForceDisable(false);
        proxyHandler.removeMessages(ProxyHandler.ENABLE_OPTIMIZATION);
        proxyHandler.sendEmptyMessage(ProxyHandler.ENABLE_OPTIMIZATION); 
    }
    
    public void switchOptimizationNetwork() {
    	
        logger.debug("switchOptimizationNetwork");
        // Like enableOptimization, this collapses repeated requests into one pending rework.
        proxyHandler.removeMessages(ProxyHandler.SWITCH_OPTIMIZATION_NETWORK);
        proxyHandler.sendEmptyMessage(ProxyHandler.SWITCH_OPTIMIZATION_NETWORK);          
    }

    /**
     * Persists force-disable and whether it came from the user. The user maps to reason 1 and
     * anything else to reason 19.
     */
    public void disableOptimization(boolean byUser) {
        logger.debug("disableOptimization by user");
        ProxySharedPrefs.saveOptimizationForceDisable(true);
        if (byUser) {
        	this.disableOptimization(VPN_DISABLED_REASON_MANUAL);
        }
        else {
        	this.disableOptimization(VPN_DISABLED_REASON_THIRDPARTY_DISABLED);
        }
        ProxySharedPrefs.setOptimizationForceDisableFromUserOrThirdparty(byUser);
    }    
    
    /**
     * Drops pending enables and disables so only this latest request remains; the reason travels
     * in arg1 to doDisableOptimization.
     */
    public void disableOptimization(int reason) {
    	
    	logger.info("disableOptimization for reason:" + reason);
    	proxyHandler.removeMessages(ProxyHandler.ENABLE_OPTIMIZATION);
    	proxyHandler.removeMessages(ProxyHandler.DISABLE_OPTIMIZATION);
    	proxyHandler.obtainMessage(ProxyHandler.DISABLE_OPTIMIZATION, reason, 0).sendToTarget();
	}
	
	private void checkVpnStatusDelayed(){
		
		logger.debug("checkVpnStatus");
		
		// Removing before posting restarts the 10 000 ms window, so a burst of VPN disconnect
		// events yields a single check.
		proxyHandler.removeMessages(ProxyHandler.VPN_STATUS_CHECK);
		proxyHandler.sendEmptyMessageDelayed(ProxyHandler.VPN_STATUS_CHECK, 10000);
	}
    
    /**
     * Example: with the count at 0, 1 and 2 each call posts a 5 000 ms timer and increments. At 3
     * the call resets to 0 and posts nothing. So at most three timers are armed in a row before
     * one call is skipped.
     */
    private void startVpnReconnectTimer() {
    	
    	logger.debug("startVpnReconnectTimer");
    	
    	if (vpnReconnectCount >= 3) {    		
    		vpnReconnectCount = 0;
    	}
    	else {
    		proxyHandler.removeMessages(ProxyHandler.VPN_RECONNECT_TIMER);
    		proxyHandler.sendEmptyMessageDelayed(ProxyHandler.VPN_RECONNECT_TIMER, 5000);
    		vpnReconnectCount++;
    	}
    }
    
    private void cancelVpnReconnectTimer() {
    	
    	logger.debug("startVpnReconnectTimer");
    	proxyHandler.removeMessages(ProxyHandler.VPN_RECONNECT_TIMER);
    }

    /**
     * Returns true for the stable proxy states that are reported to listeners.
     */
    private boolean isActiveStatus(int status) {
    	
        // Transitional states return false, so notifyProxyStatus stays silent for them.
        boolean isActiveStatus = false;

        switch (status) {
        
	        case PROXY_STATE_UNINTED:
	        case PROXY_STATE_STOPPED:
	        case PROXY_STATE_RUNNING:
	        case PROXY_STATE_FAILED:
	            isActiveStatus = true;
	            break;
	        case PROXY_STATE_INITING:
	        case PROXY_STATE_STARTING:
	        case PROXY_STATE_STOPPING:
	        case PROXY_STATE_REWORKING:
	        default:
	        	break;
        }

        return isActiveStatus;
    }

    public int getVPNStatus() {
    	
        return getVPNStatus(getProxyStatus());
    }

    /**
     * Only RUNNING yields ENABLED. Transitional and unknown states log an error and report
     * DISABLED, as stopped or failed states do.
     */
    public int getVPNStatus(int proxyStatus) {
    	
        int vpnStatus = VPN_STATUS_DISABLED;
        
        switch (proxyStatus) {
	        case PROXY_STATE_RUNNING:
	        	vpnStatus = VPN_STATUS_ENABLED;
	            break;
	        case PROXY_STATE_FAILED:
	        case PROXY_STATE_UNINTED:
	        case PROXY_STATE_STOPPED:
	        	break;
	        case PROXY_STATE_INITING:
	        case PROXY_STATE_STARTING:
	        case PROXY_STATE_STOPPING:
	        case PROXY_STATE_REWORKING:
	        default:
	        	logger.error("intermidiate status");
	        	break;
        }
        
        return vpnStatus;
    }

    /**
     * Example: RUNNING with reason 0 sends extras 1 and 0, and vpnStatusReceiver stops polling.
     * STOPPED with reason 1 sends 2 and 1, and onVPNDisabled(1) runs.
     */
    private void notifyProxyStatus(int status, int reason) {
    	
        if (isActiveStatus(status)) {
        	
            int vpnStatus = getVPNStatus(status);
            AnalyticsLogger.logVPNDisengage(vpnStatus, reason);
            
            Intent statusIntent = new Intent(ACTION_NOTIFY_VPN_STATUS);
            
            statusIntent.putExtra(VPN_STATUS_EXTRA, vpnStatus);
            statusIntent.putExtra(VPN_REASON_EXTRA, reason);
            getApplicationContext().sendBroadcast(statusIntent);
            
            if (Logger.isDebug()) {
            	
                logger.debug("notifyProxyStatus, status:" + vpnStatus + "reason:" + reason);
            }
        }
    }
    
    @Override
    public int openVPNTun() {    	
    	
    	synchronized (vpnInterfacesLock) { 
    	
	    	int fd = -1;
	    	
	    	AnalyticsLogger.logContentView(logTag, logTag, "VPN_Request");
	    	
	    	logger.debug("openVPNTun mVPNInterfaces has " + vpnInterfaces.size() + " items");
	    	cancelVpnReconnectTimer();
	    	
	        if (isVpnPrepared()) {
	
	        	Builder builder = new Builder();
                ParcelFileDescriptor vpnInterface = vpnHelper.establishVpn(builder);
	            
	            logger.info(new StringBuilder().append("setupVPNTun ").append((vpnInterface == null) ? "failed" : "succeed, fd:" + vpnInterface.getFd()).append(" , reason:").append(Constants.getVpnDisabledReasonString(VPNProxyService.this, getVpnDisabledReason())).toString());
	
	            if (vpnInterface != null) {
	            	
	                AnalyticsLogger.logContentView(logTag, logTag, "VPN_Setup");
	                fd = vpnInterface.getFd();
	                // The descriptor is kept under its own fd number so closeVPNTun can find and
	                // close it later.
	                vpnInterfaces.put(fd, vpnInterface);
	                vpnReconnectCount = 0;
	            }
	            else {
	            	
	                logger.error("fail to set up vpn tunnel");
	                startVpnReconnectTimer();
	            }
	        }
	        else {
	        	
	            logger.error("vpn service not prepared.");
	            setDisabledReason(VPN_DISABLED_REASON_NOT_PREPARED);
	        }
	
	        return fd;
    	}
    }
    
	@Override
	public void closeVPNTun(int fd) {
		
        logger.debug("closeVPNTun, fd:" + fd);
				
		synchronized (vpnInterfacesLock) { 
			
	        if (vpnInterfaces.size() == 0) {
	        	
	            logger.warn("mVPNInterfaces is null when to closeVPNTun");
	        }
	        else {
	        	
	            ParcelFileDescriptor vpnInterface = vpnInterfaces.get(fd);
	            
	            if (vpnInterface != null) {
	            	
	                logger.debug("close vpn tun with fd:" + fd);
	                
	                try {
	                    vpnInterface.close();
	                }
	                catch (IOException e) {
	                    logger.error("failed to close vpn", e);
	                }
	
	                vpnInterfaces.remove(fd);
	            }
	            else {
	            	
	                logger.warn("mVPNInterfaces has " + vpnInterfaces.size() + " items but fd is " + fd);
	            }
	        }
		} 
	}

    @Override
    public boolean protectSocket(int fd) {
    	
        boolean isProtected = protect(fd);

        if (!isProtected) {
        	
            logger.warn("Could not protect VPN socket, fd:" + fd);
        }
        else {
        	
            logger.trace("protect socket, fd:" + fd);
        }

        return isProtected;
	}
    
    @Override
	public void statusChange(int status, int reason) {
		
    	setStatus(status, reason);
	}
    
    @Override
	public void startOCEngine(boolean needCleanUp) {

		try {
			
			Intent intent = new Intent(this, Class.forName("com.pelvitec.asimov.ocengine.OCEngineService"));
            intent.putExtra("START_BY_PROXY", true);

            if (needCleanUp) {
            	
                intent.putExtra("FORCE_RESTART", true);
            }

            startService(intent);
        }
        catch (ClassNotFoundException e) {
        	
            logger.error(e);
        }
	}
    
    @Override
    public void triggerStatusNotify() {
    	
    	notifyProxyStatus(getCurrentStatus(), getVpnDisabledReason());
    }
    
    @Override
    public int[] getLatestPktBlockApps() {
    	
    	return PacketBlocker.getInstance().getBlockedUids();
    }
    
    /**
     * Called by the ProxyEngine to send async notifications
     */
    private void setStatus(int status, int reason) {
        
    	logger.info("setStatus:" + status);
    	
        boolean isChanged = false;
        
        synchronized (statusLock) {
        	
            if (currentStatus != status) {
            	
                isChanged = true;
            }
            
            currentStatus = status;
        }                

        logger.info("mStatus:" + currentStatus);

        if (isChanged) {
        	
            notifyProxyStatus(getCurrentStatus(), getVpnDisabledReason());
        }
    }

    private int getCurrentStatus() {
    	
        return currentStatus;
    }

    /**
     * VpnService.prepare returns null once this app holds VPN consent; a non-null intent means the
     * user must still approve. Consent also cancels the pending boot notification. A
     * RuntimeException counts as not prepared.
     */
    private boolean isVpnPrepared() {
    	
        boolean isVpnPrepared = false;
        
        try {
        	
            Intent intent = VpnService.prepare(this);

            logger.debug("vpnPrepared, intent is " + intent);
            
            if (intent == null) {
            	
            	isVpnPrepared = true;
                proxyHandler.removeMessages(ProxyHandler.NOTIFY_PREPARE_ON_REBOOT);
            }
        }
        catch (RuntimeException e) {
        	
            logger.error("OpenVPNTun prepare failed", e);
        }
        
        return isVpnPrepared;
    }

    private void initEngine() {

    	ProxyEngine.getInstance().init(Logger.getLogLevel());
    }

    /**
     * Runs on the handler thread and acts only from STOPPED or FAILED. Otherwise it rebroadcasts.
     * If conditions block the start, their reason is recorded. Missing consent records reason 4.
     * Only when both checks pass does the engine start; the RUNNING status comes back later
     * through statusChange.
     */
    private void doEnableOptimization() {
    	
        logger.debug("doEnableOptimization in mStatus:" + currentStatus);

        if ((currentStatus == PROXY_STATE_STOPPED) || (currentStatus == PROXY_STATE_FAILED)) {

            if (!OptimizationConditionControl.getInstance().canEnableOptimization()) {
            	
            	setDisabledReason(OptimizationConditionControl.getInstance().getOptimizationDisableReason());
            	logger.debug("canot enable optimization for " + Constants.getVpnDisabledReasonString(this, getVpnDisabledReason()));
                notifyProxyStatus(getCurrentStatus(), getVpnDisabledReason());
            }
            else {
	            if (!isVpnPrepared()) {
		            logger.warn("doEnableOptimization when vpn not prepared");
		            setDisabledReason(VPN_DISABLED_REASON_NOT_PREPARED);
		            notifyProxyStatus(getCurrentStatus(), getVpnDisabledReason());
	            }
	            else {
		            ProxyEngine.getInstance().start();
	            }
            }
        }
        else {
            logger.warn("doEnableOptimization in status: " + currentStatus + ", reason:" + getVpnDisabledReason());
            notifyProxyStatus(getCurrentStatus(), getVpnDisabledReason());
        }
    }
    
    private void doSwitchOptimizationNetwork() {    	
    	
    	logger.info("doSwitchOptimizationNetwork in mStatus:" + currentStatus);
    	
        ProxyEngine.getInstance().rework();
    }    
    
    /**
     * Acts only when RUNNING. The reason is stored before stop() so the broadcast that follows the
     * later STOPPED status carries it. In any other state the given reason is broadcast with the
     * current status.
     */
    private void doDisableOptimization(int reason) {

        logger.info("doDisableOptimization in mStatus:" + currentStatus);
        
        if (currentStatus == PROXY_STATE_RUNNING) {
        	
        	setDisabledReason(reason);
        	ProxyEngine.getInstance().stop();
        }
        else {
        	
            logger.warn("doDisableOptimization in status: " + currentStatus);
            notifyProxyStatus(currentStatus, reason);
        }
    }
    
	/**
	 * Does nothing if the VPN is already enabled. Otherwise it asks for a reconnect and re-arms
	 * the timer only while doze is still the disable reason, within startVpnReconnectTimer's limit
	 * of three.
	 */
	private void handleVpnReconnectTimer() {
		
		int vpnStatus = getVPNStatus();
		
		if (vpnStatus == VPN_STATUS_ENABLED) {
        	
        	logger.debug("handleVpnReconnectTimer, the vpn already started");
        }
        else {
        	
        	logger.debug("handleVpnReconnectTimer, restart vpn.");
        	OptimizationConditionControl.getInstance().tryReconectVpn();
        	
        	if (shouldReconnectOnDozeExit()) {
            	
            	startVpnReconnectTimer();
            }
        }
	}
	
	public void setVPNSessionName(String name) {
		
		vpnHelper.setVPNSessionName(name);
	}
	
	/**
	 * The reason is held in vpnHelper, and every broadcast reads it back through
	 * getVpnDisabledReason.
	 */
	private void setDisabledReason(int reason) {
		vpnHelper.setErrorCode(reason);
	}
	
	private int getVpnDisabledReason() {
		return vpnHelper.getErrorCode();
	}

    /**
     * Serializes engine control on the ProxyService looper thread. Message codes are private to
     * this class and map one to one to the do* methods.
     */
    private final class ProxyHandler extends HandlerWithLogging {
    	
        public static final int INIT_SERVICE = 0;
        public static final int ENABLE_OPTIMIZATION = 1;
        public static final int DISABLE_OPTIMIZATION = 2;
        public static final int NOTIFY_PREPARE_ON_REBOOT = 3;
        public static final int VPN_STATUS_CHECK = 4;
        public static final int SWITCH_OPTIMIZATION_NETWORK = 5;
        public static final int VPN_RECONNECT_TIMER = 6;
        
        public ProxyHandler(Looper looper, Logger logger) {
        
            super(looper, logger);            
        }
		
		@Override
		protected void doHandle(Message msg) {
			
			int what = msg.what;  
			
			switch (what) { 
            
            	case INIT_SERVICE:
            		
            		initEngine();
            		break;
            		
	            case ENABLE_OPTIMIZATION:                
	            
	            	doEnableOptimization();
	                break;
	                
	            case DISABLE_OPTIMIZATION:
		    																
					doDisableOptimization(msg.arg1);
					break;
	            
					case NOTIFY_PREPARE_ON_REBOOT:                                        
						
						logger.debug("notify user to prepare");
						notifyProxyStatus(PROXY_STATE_STOPPED, VPN_DISABLED_REASON_PREPARE_ON_BOOT_COMPLETE);
						break;
				
					// Acts only when the engine reports RUNNING but checkTunInterface finds no tun
					// interface.
					case VPN_STATUS_CHECK: 
						
						int vpnStatus = getVPNStatus();
						boolean vpnConnected = VPNHelper.checkTunInterface();
						
						logger.debug("vpnStatus:" + vpnStatus + ", vpnConnected:" + vpnConnected);
						
						
						if(vpnStatus == VPN_STATUS_ENABLED && !vpnConnected) {
							
							OptimizationConditionControl.getInstance().onVpnInvalidStateDetected();
						}
						
						break;
				
					case SWITCH_OPTIMIZATION_NETWORK:
						
						doSwitchOptimizationNetwork();
						break;
						
					case VPN_RECONNECT_TIMER:
						handleVpnReconnectTimer();
						break;
					// An unknown code throws, which makes a code added here without a case fail
					// loudly.
					default:
						throw new IllegalArgumentException("Unknown what: " + msg.what);
			}
		}
		
		/**
		 * Gives names for the codes in HandlerWithLogging output, using the same code set as
		 * doHandle.
		 */
		@Override
		protected String whatToString(int what){
			

            switch (what) {
            	
	            case INIT_SERVICE:
	            	
	            	return "INIT_SERVICE";
	            	
	            case ENABLE_OPTIMIZATION:
	            	
	                return "ENABLE_OPTIMIZATION";
	                
	            case DISABLE_OPTIMIZATION:
	            	
					return "DISABLE_OPTIMIZATION";
	            
				case NOTIFY_PREPARE_ON_REBOOT:                                        
				
					return "NOTIFY_PREPARE_ON_REBOOT";
			
				case VPN_STATUS_CHECK: 
					
					return "VPN_STATUS_CHECK";
			
				case SWITCH_OPTIMIZATION_NETWORK:
					
					return "SWITCH_OPTIMIZATION_NETWORK";
					
				case VPN_RECONNECT_TIMER:
					return "VPN_RECONNECT_TIMER";
					
				default:
					throw new IllegalArgumentException("Unknown what: " + what);
	    	}
		}		
    }     
    
    /**
     * Runs about 10 s after onRevoke. A tun interface still present is labelled as revoked by an
     * app and none as revoked by the user, and that flag is passed to startPolling.
     */
    private final Runnable vpnRevokeCheckTask = new Runnable() {
        @Override
        public void run() {
            if (Logger.isDebug()) {
                logger.debug("to check vpn status");
            }
            boolean isVPNRevokedByApp = VPNHelper.checkTunInterface();
            String revokedBy = isVPNRevokedByApp ? "app" : "user";
            if (vpnStatusPolling != null) {
                vpnStatusPolling.startPolling(isVPNRevokedByApp);
            }
            AnalyticsLogger.logContentView(logTag, logTag, "VPN_Revoked_" + revokedBy);
        }
    };
    
    /**
     * Keeps engineBindStatus in sync. On disconnect it returns to Unbound first so the immediate
     * bindEngineService call can bind again.
     */
    private ServiceConnection engineConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            
            engineBindStatus = EngineBindStatus.Bound;
            logger.info("Binds engine service successfully.");
            
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            
            engineBindStatus = EngineBindStatus.Unbound;
            logger.info("Engine service disconnected.");
            
            bindEngineService();
        }
    };
}
