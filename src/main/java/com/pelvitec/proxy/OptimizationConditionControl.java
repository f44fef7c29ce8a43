/*
 * Decides whether the VPN proxy service should run its optimization, and switches it on or off as
 * conditions change. A single instance, built once through createInstance around the service,
 * caches the data-connection and power-save state under a shared lock and reads hotspot status on
 * demand. Event methods for connectivity, interface, hotspot, battery, device-idle and power-save
 * changes each end in applyOptimization or a direct disable call. Optimization is enabled only
 * when there is no hotspot, no forced disable, a connected mobile, Wi-Fi or Ethernet network and
 * no power-save mode; otherwise the service is disabled with a reason code.
 */
package com.pelvitec.proxy;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.BatteryChangeListenner;
import com.pelvitec.util.Logger;

import java.lang.reflect.Method;

public class OptimizationConditionControl
        implements BatteryChangeListenner
{
    private static final Logger logger = Logger.getLogger(OptimizationConditionControl.class);
    private static OptimizationConditionControl instance = null;
    private VPNProxyService service;
    /**
     * Percent from 0 to 100, or -1 when the battery broadcast lacks a valid level or scale; it
     * starts at 100.
     */
    private int batteryLevel;
    private boolean plugged;
    private Context context;
    private boolean hotspotEnabled = false;
    private boolean powerSaveMode;

    /**
     * Guards only powerSaveMode and hasDataConnection, through their getters and setters.
     */
    private static final Object lock = new Object();

    /**
     * Holds the result of shouldEnableForBattery, recomputed on each battery event.
     */
    private boolean batteryOptimizationEnabled;

    private OptimizationConditionControl(VPNProxyService s)
    {
        this.service = s;
        this.plugged = false;
        this.batteryLevel = 100;
        this.batteryOptimizationEnabled = true;
        // Context comes from Z7Shared, while connectivity is queried through the service itself.
        this.context = Z7Shared.context;

        // The update is forced so the starting state reflects the current network, even though the
        // field defaults to false.
        updateDataConnection(true);

        // Power-save mode is read only when the SDK level is exactly M; every other level starts
        // with it off.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            setPowerSaveMode(pm.isPowerSaveMode());
        } else {
            setPowerSaveMode(false);
        }
    }

    private void setPowerSaveMode (boolean powerSave) {
        synchronized (lock) {
            this.powerSaveMode = powerSave;
        }
    }

    private boolean isPowerSaveMode () {
        synchronized (lock) {
            return this.powerSaveMode;
        }
    }

    private void setHasDataConnection (boolean hasDataConnection) {
        synchronized (lock) {
            this.hasDataConnection = hasDataConnection;
        }
    }

    private boolean hasDataConnection () {
        synchronized (lock) {
            return this.hasDataConnection;
        }
    }

    private boolean hasDataConnection;

    /**
     * Double-checked creation: only the first call's service is used, and later calls return the
     * existing instance whatever s they pass.
     */
    public static OptimizationConditionControl createInstance(VPNProxyService s)
    {

        if (instance == null)
        {
            synchronized (OptimizationConditionControl.class)
            {
                if (instance == null)
                {
                    instance = new OptimizationConditionControl(s);
                    if (Logger.isDebug())
                    {
                        logger.debug("OptimizationConditionControl::createInstance() Instance created");
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until createInstance has run.
     */
    public static OptimizationConditionControl getInstance()
    {
        synchronized (OptimizationConditionControl.class)
        {
            return instance;
        }
    }

    /**
     * Refreshes the battery fields, then re-evaluates optimization; the battery readings do not
     * feed into applyOptimization.
     */
    public void run()
    {
        readBatteryInfo();
        this.applyOptimization();
    }
    //================================================================
    //		Conditions of using VPN enabling optimization
    //================================================================

    private void updateDataConnection(boolean forceUpdate)
    {
        /* once set true, we never need update it. unless force update.
		 */
        if (forceUpdate || !hasDataConnection()) {
            // Without forceUpdate this query runs only while no connection is recorded, so a true
            // value persists until connectionStateChanged or a forced update clears it.
            ConnectivityManager connManager =
                    (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            AnalyticsLogger.logActiveNetworkInfo(networkInfo);
            // Only connected mobile, Wi-Fi and Ethernet networks count; a null active network or
            // any other type records no connection.
            if ((networkInfo != null) &&
                    ((networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) ||
                            (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) ||
                            (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) &&
                    networkInfo.isConnected())
                setHasDataConnection(true);
            else setHasDataConnection(false);
        }
    }

    /**
     * Also refreshes hotspotEnabled as a side effect, and getOptimizationDisableReason later reads
     * that cached value.
     */
    public boolean canEnableOptimization()
    {
        boolean forceDisable = ProxySharedPrefs.getOptimizationForceDisable();
        updateDataConnection(false);
        hotspotEnabled = checkHotspotStatus();
        if(Logger.isDebug())
            logger.debug("bForceDisable: " + (forceDisable) + "mHasDataConnection: " + (hasDataConnection()) + ", powerSaveMode:" + isPowerSaveMode());

        // All four conditions must hold; any single failure disables optimization.
        return !hotspotEnabled && !forceDisable && hasDataConnection() && !isPowerSaveMode();
    }

    public boolean checkHotspotStatus ()
    {
        if (this.context != null){
            WifiManager wifimanager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
            try {
                // isWifiApEnabled is looked up and invoked by reflection; any failure, such as the
                // method being absent, falls through to false, as does a null context.
                final Method method = wifimanager.getClass().getDeclaredMethod("isWifiApEnabled");
                method.setAccessible(true);
                return (Boolean)method.invoke(wifimanager);
            } catch (final Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the first failing condition in a fixed priority: forced disable (1 when from the
     * user or a third party, else 19), then hotspot 16, no data 2, power save 7, and 0 when none
     * applies. Example: forced off by a third party while also on a hotspot yields 1.
     */
    public int getOptimizationDisableReason() {
        boolean bForceDisable = ProxySharedPrefs.getOptimizationForceDisable();
        int vpnDisabledReason = 0;
        if (bForceDisable) {
            if(ProxySharedPrefs.getOptimizationForceDisableFromUserOrThirdParty()) {
                vpnDisabledReason = 1;
            } else {
                vpnDisabledReason = 19;
            }
        } else if (hotspotEnabled) {
            // Uses hotspotEnabled as last refreshed by canEnableOptimization rather than querying
            // again.
            vpnDisabledReason = 16;
        } else if (!hasDataConnection()) {
            vpnDisabledReason = 2;
        } else if (isPowerSaveMode()) {
            vpnDisabledReason = 7;
        }
        return vpnDisabledReason;
    }

    private void applyOptimization()
    {
        if(service == null) {
            logger.debug("optCheck:ignore since service is null");
            return;
        }
        // The choice is made fresh on every call, and the service receives a reason only on the
        // disable path.
        if(canEnableOptimization()) {
            service.enableOptimization();
        } else {
            int vpnDisabledReason = getOptimizationDisableReason();
            service.disableOptimization(vpnDisabledReason);
        }
    }


    // disables optimization with the given reason, then re-enables it if the conditions allow
    void restartVpn(int reason)
    {
        if(service == null) {
            logger.debug("optRestart:ignore since service is null");
            return;
        }
        logger.debug("try to restart VPN");
        // Disabling first forces a full stop before any re-enable; when conditions fail, nothing
        // more is sent, so the VPN stays disabled with this reason.
        this.service.disableOptimization(reason);
        if (this.canEnableOptimization())
        {
            this.service.enableOptimization();
        }
    }

    //=====================================================================
    //			Battery
    //=====================================================================

    @Override
    public int batteryStateChanged(int level, boolean plugged)
    {
        // disableLevel is read here only for the trace line; shouldEnableForBattery reads it
        // again.
        int disableLevel = ProxySharedPrefs.getBatteryLevel();
        if(Logger.isTrace())
            logger.trace("Battery State Changed level = " + level + ", plugged = " + plugged+",enable optimization battery level " +disableLevel);
        this.batteryLevel = level;
        this.plugged = plugged;

        //re-applyOptimization since threshold might change
        this.batteryOptimizationEnabled = this.shouldEnableForBattery();

        // applyOptimization runs only when the battery check passes; otherwise a battery event
        // changes nothing in the service.
        if (this.batteryOptimizationEnabled)
            this.applyOptimization();

        // The return value is always 0.
        return 0;
    }

    /**
     * Example: with a threshold of 20, level 15 while unplugged gives true, while level 25, being
     * plugged in, or a threshold of 0 or less gives false. A level of -1 from a failed read counts
     * as below any positive threshold.
     */
    private boolean shouldEnableForBattery()
    {
        int disableLevel = ProxySharedPrefs.getBatteryLevel();
        logger.debug("Battery State Changed level = " + this.batteryLevel + ", plugged = " + this.plugged+",enable optimization battery level " +disableLevel);

        // only when unplugged and below the configured battery level
        return !this.plugged && disableLevel > 0 && this.batteryLevel < disableLevel;
    }

    private void readBatteryInfo()
    {
        try
        {
            // Registering a null receiver returns the last sticky battery broadcast without
            // subscribing to future ones.
            Intent batteryIntent = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            int rawlevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            this.plugged = (status != 0);
            int level = -1;
            // Scales the raw reading to a percent; example: raw 45 on scale 50 gives 45 * 100 / 50
            // = 90. Missing extras leave -1.
            if (rawlevel >= 0 && scale > 0)
            {
                level = (rawlevel * 100) / scale;
            }
            this.batteryLevel = level;
            logger.info("getBatteryInfo level:" + level + ", plugged:" + this.plugged);
        }
        catch (Exception ex)
        {
            // A failure such as a null intent is only logged, leaving batteryLevel and plugged
            // unchanged.
            logger.warn("Exception when getBatteryInfo," + ex.toString());
        }

    }

    //=====================================================================
    //			connection state informed by connectivity receiver
    //=====================================================================
    public void connectionStateChanged(boolean bConnected, int curInfType)
    {
        logger.debug("connection changed " + (curInfType == ConnectivityManager.TYPE_MOBILE ? "mobile" :
                (curInfType == ConnectivityManager.TYPE_WIFI ? "wifi" : "interface:" + curInfType)) + (bConnected ? " connected" : " disconnected") + " existing Data Connection:" + (hasDataConnection() ? "true" : "false"));

        // Uses the same type rule as updateDataConnection, but optimization is re-evaluated only
        // when the recorded state actually flips, so repeated events are ignored.
        boolean newHasDataConnection = false;
        if (bConnected && (curInfType == ConnectivityManager.TYPE_MOBILE ||
                curInfType == ConnectivityManager.TYPE_WIFI ||
                curInfType == ConnectivityManager.TYPE_ETHERNET)) {
            newHasDataConnection = true;
        }
        if (hasDataConnection() != newHasDataConnection) {
            logger.debug("reset data connection "+newHasDataConnection);
            setHasDataConnection(newHasDataConnection);
            applyOptimization();
        }
    }

    /**
     * When conditions still allow, the service moves optimization to the new network; otherwise it
     * is disabled with reason 8 instead of a reason from getOptimizationDisableReason.
     */
    public void connectedInterfaceChanged()
    {
        if (canEnableOptimization()) {
            service.switchOptimizationNetwork();
        }
        else
        {
            this.service.disableOptimization(8);
        }
    }

    public void hotspotConnectionChanged ()
    {
        applyOptimization();
    }


    //=====================================================================
    //			device idle
    //=====================================================================


    public void onDeviceIdleChanged(final boolean deviceIdle, final PowerManager powerManager) {
        if(service == null) {
            logger.debug("optRestart:ignore since service is null");
            return;
        }
        logger.debug("try to restart VPN");
        // Disables with reason 17 and then re-applies, so optimization comes back whenever the
        // conditions allow.
        this.service.disableOptimization(17);
        applyOptimization();
    }

    public void onVpnInvalidStateDetected()
    {
        // Goes through restartVpn, so with failing conditions the VPN stays disabled with reason
        // 18.
        restartVpn(18);
    }

    public void tryReconectVpn()
    {
        applyOptimization();
    }

    /**
     * Only on SDK level M is the mode re-read and optimization re-applied; on every other level
     * the call only logs.
     */
    @Override
    public void onPowerSaveModeChanged() {
        //we need set the power save mode when 1). create instance; 2) power save mode changed;
        if (Logger.isDebug()) {
            logger.debug("onPowerSaveModeChanged. SDK version: " + Build.VERSION.SDK_INT);
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            setPowerSaveMode(pm.isPowerSaveMode());
            //reapply optimization
            this.applyOptimization();
        }
    }
}
