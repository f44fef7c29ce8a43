/*
 * Serves each IOCEngine binder call by handing it straight to one backend: the native OCEngine,
 * the static OCEngineSetting and OCEnginePrefs accessors, or the singletons EasyListManager,
 * OptimizationReportProvider, CACertInstaller, TableAppPackage and TelephonyStateMonitor. The only
 * state it keeps is the hosting service, which it uses as the Context. Incoming AIDL calls run on
 * binder threads, so two of them can reach the same backend at once. Native calls that return
 * String arrays are copied into ArrayLists before being returned. The blocked-count queries differ
 * only in the package filter, the time range and the row cap they pass to the provider.
 */
package com.pelvitec.asimov.ocengine;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.pelvitec.asimov.R;
import com.pelvitec.asimov.easylist.EasyListManager;
import com.pelvitec.asimov.install.CACertInstaller;
import com.pelvitec.asimov.ocengine.ad.AdditionalFilter;
import com.pelvitec.asimov.ocengine.common.BlockDataCountInfo;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.asimov.ocengine.common.EasyListInfo;
import com.pelvitec.asimov.ocengine.common.LocationConnectionResult;
import com.pelvitec.asimov.ocengine.common.SSLAppInfo;
import com.pelvitec.statistic.OptimizationReportProvider;
import com.pelvitec.util.Logger;
import com.pelvitec.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Binder stub that serves IOCEngine calls in the engine process from the engine's settings
 * (OCEngineSetting, OCEnginePrefs), the app table, the filter lists (EasyListManager), the
 * blocked-item record (OptimizationReportProvider), the root CA (CACertInstaller) and the native
 * engine.
 */
public class OCEngineAdapter extends IOCEngine.Stub {

    /**
     * Used only by forceDebugLog to record the level change.
     */
    private final static Logger log = Logger.getLogger(OCEngineAdapter.class);
    /** Rows of the top-blocked-apps card. */
    private static final int TOP_APPS = 3;
    /**
     * 86,400,000 ms. The first three factors multiply as an int (86,400) and are then widened by
     * the 1000L factor. It is a rolling window for getRecentBlockedAds, not a calendar day.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Set once in the constructor. It supplies the Context for the device id, the profile, the
     * app_name string and the restart intent.
     */
    private OCEngineService service = null;

    public OCEngineAdapter(OCEngineService ocEngineService) {
        this.service = ocEngineService;
    }

    @Override
    public boolean isOCEngineStarted() throws RemoteException {
        return service.isOCEngineStarted();
    }

    @Override
    public String getDeviceId() throws RemoteException {
        return Utils.getEncodeDeviceID(service);
    }

    @Override
    public long getAdModeStartTime() throws RemoteException {
        return OCEngineSetting.getAdModeStartTime();
    }

    @Override
    public Intent installCA() throws RemoteException {
        // The intent is returned, not started; the caller decides how to launch it.
        return CACertInstaller.getInstance().getInstallIntent();
    }

    @Override
    public boolean getNewSafeBrowserFlag() throws RemoteException {
        return OCEngineSetting.getNewSafeBrowserEnabled();
    }

    @Override
    public void setNewSafeBrowserFlag(boolean flag) throws RemoteException {
        OCEngineSetting.setNewSafeBrowserSetting(flag);
    }

    /**
     * Stores the mode, with its start time, then hands it to the native engine.
     */
    @Override
    public void changeADBlockMode(int adMode) throws RemoteException {
        OCEngineSetting.setADMode(adMode);
        OCEngineSetting.changeADBlockMode(adMode);
    }

    @Override
    public int getADMode() throws RemoteException {
        return OCEngineSetting.getADMode();
    }

    @Override
    public List<String> getAdBlockedApps() throws RemoteException {
        // Arrays.asList gives a fixed-size view of the native array, so it is copied into an
        // ArrayList that the receiver can grow. The other list getters here work the same way.
        return new ArrayList<String>(Arrays.asList(OCEngine.getAdBlockedApps()));
    }

    @Override
    public List<String> getAdBlockForbiddenApps() throws RemoteException {
        return new ArrayList<String>(Arrays.asList(OCEngine.getAdBlockForbiddenApps()));
    }

    @Override
    public List<String> getAdBlockPreferredApps() throws RemoteException {
        return new ArrayList<String>(Arrays.asList(OCEngine.getAdBlockPreferredApps()));
    }

    @Override
    public int getAdBlockForbiddenReason(String packageName) throws RemoteException {
        return OCEngine.getAdBlockForbiddenReason(packageName);
    }

    @Override
    public void resetAdBlockApps(List<String> packageList) throws RemoteException {
        // toArray() gives the Object[] the native call takes; a null list throws
        // NullPointerException before anything reaches the engine.
        OCEngine.resetAdBlockApps(packageList.toArray());
    }

    @Override
    public int setAppAdBlocked(String packageName, boolean block) throws RemoteException {
        return OCEngine.setAppAdBlocked(packageName, block);
    }

    @Override
    public DomainSSLInfo[] getDomainSSLInfo() throws RemoteException {
        return OCEngine.getDomainSSLInfo();
    }

    @Override
    public void setDomainSSLInfo(String domain, int sslFlag) throws RemoteException {
        OCEngine.setDomainSSLInfo(domain, sslFlag);
    }

    @Override
    public Map getProfile() throws RemoteException {
        // getProfile is an instance method, so a throwaway OCEngineSetting is built on each call,
        // with the service as its Context.
        return new OCEngineSetting().getProfile(service);
    }

    @Override
    public Bundle getNetworkMetric() throws RemoteException {
        return TelephonyStateMonitor.getInstance().getNetworkMetric();
    }

    @Override
    public LocationConnectionResult getLocationConnectionResult() throws RemoteException {
        return TelephonyStateMonitor.getInstance().getLocationConnectionResult();
    }

    @Override
    public void connectLocationService() throws RemoteException {
        TelephonyStateMonitor.getInstance().connectLocationService();
    }

    @Override
    public List<BlockDataInfo> getBlockedDataInfoByNum(long maxRecordNum, int secondGap) throws RemoteException {
        // Both limits are passed through unchanged; the provider decides how records are cut and
        // grouped.
        return OptimizationReportProvider.getInstance().getBlockedDataInfo(maxRecordNum, secondGap);
    }

    @Override
    public void setOCRootCAStatus(boolean installed) throws RemoteException {
        OCEngineSetting.setOCRootCAStatus(installed);
    }

    @Override
    public List<EasyListInfo> getEasyListInfo() throws RemoteException {
        return EasyListManager.getInstance().getEasyListInfo();
    }

    @Override
    public void setEasyListActive(List<String> activeListName, List<String> deactiveListName) throws RemoteException {
        EasyListManager.getInstance().setEasyListActive(activeListName, deactiveListName);
    }

    @Override
    public void updateEasyListActive(List<EasyListInfo> easyListInfoList) throws RemoteException {
        EasyListManager.getInstance().updateEasyListActive(easyListInfoList);
    }

    @Override
    public void setSslIntercept(boolean enabled) throws RemoteException {
        OCEngineSetting.setSslIntercept(enabled);
    }

    @Override
    public boolean sslInterceptEnabled() throws RemoteException {
        return OCEngineSetting.sslInterceptEnabled();
    }

    @Override
    public void notifyAdditionalEasylistUpdate() throws RemoteException {
        OCEngine.notifyAdditionalEasylistUpdate();
    }

    @Override
    public List<AdditionalFilter> loadAdditionalFilters() throws RemoteException {
        return EasyListManager.getInstance().loadAdditionalFilters();
    }

    @Override
    public List<AdditionalFilter> loadWhiteListFilters() throws RemoteException {
        return EasyListManager.getInstance().loadWhiteListFilters();
    }

    @Override
    public void saveAdditionalFilters(List<AdditionalFilter> filters) throws RemoteException {
        EasyListManager.getInstance().saveAdditionalFilters(filters);
    }

    @Override
    public void saveWhiteListFilters(List<AdditionalFilter> filters) throws RemoteException {
        EasyListManager.getInstance().saveWhiteListFilters(filters);
    }

    @Override
    public void resetSslEnabledApps(List<String> packageList) throws RemoteException {
        OCEngine.resetSslInterceptApps(packageList.toArray());
    }

    @Override
    public int setSslEnabledApp(String packageName, boolean isSslEnabled) throws RemoteException {
        return OCEngine.setSslInterceptApp(packageName, isSslEnabled);
    }

    @Override
    public boolean isAdvancedProtectionRequired() throws RemoteException {
        return OCEngine.isAdvancedProtectionRequired();
    }

    @Override
    public List<String> getSslEnabledApps() throws RemoteException {
        return new ArrayList<String>(Arrays.asList(OCEngine.getSslInterceptApps()));
    }

    @Override
    public List<SSLAppInfo> getAllSslApps() throws RemoteException {
        return TableAppPackage.getInstance().getInstalledApps();
    }

    @Override
    public List<BlockDataCountInfo> getAppBlockDataCount(long fromTime, long toTime) throws RemoteException {
        // A null package list counts every app. The last argument is the row cap, which
        // getBlockedAdsTop sets to TOP_APPS; here it is 0.
        return OptimizationReportProvider.getInstance().getBlockedCountByApp(null, fromTime, toTime, 0);
    }

    @Override
    public long getTotalAdsBlocked() throws RemoteException {
        // The range 0 to Long.MAX_VALUE covers every stored record, and null counts all apps.
        return OptimizationReportProvider.getInstance().getBlockedCount(null, 0, Long.MAX_VALUE);
    }

    @Override
    public long getTotalAdsBlockedTime(long fromTime) throws RemoteException {
        // Only the lower bound moves; Long.MAX_VALUE leaves the upper end open.
        return OptimizationReportProvider.getInstance().getBlockedCount(null, fromTime, Long.MAX_VALUE);
    }

    @Override
    public long getTotalAdsBlockedPackage(String packageName, long fromTime) throws RemoteException {
        return OptimizationReportProvider.getInstance().getBlockedCount(packageName, fromTime, Long.MAX_VALUE);
    }

    /**
     * Items blocked since local midnight.
     */
    @Override
    public long getDailyAdsBlocked() throws RemoteException {
        // Calendar.getInstance uses the device's default time zone, so "midnight" is local. For
        // example, 14:35:12.500 becomes 00:00:00.000 of the same day once the four fields below
        // are zeroed.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return OptimizationReportProvider.getInstance().getBlockedCount(null, midnight.getTimeInMillis(), Long.MAX_VALUE);
    }

    @Override
    public boolean isCACertInstalled() throws RemoteException {
        return CACertInstaller.getInstance().isCACertInstalled();
    }

    @Override
    public boolean isCACertInvalid() throws RemoteException {
        return CACertInstaller.getInstance().isCACertInvalid();
    }

    @Override
    public int getOldVersionCode() throws RemoteException {
        // This is whatever OCEnginePrefs last stored, or 0 if nothing was ever stored.
        return OCEnginePrefs.getVersionCode();
    }

    @Override
    public String getSystemProp(String propName) throws RemoteException {
        return OCEngine.get_system_prop(propName);
    }

    /**
     * The UI names the app being uninstalled by its label: this app's own name is reported as
     * the engine's own uninstall, any other as a generic app's.
     */
    @Override
    public void reportAppUninstallPredicting(String appName) throws RemoteException {
        // getString returns the label in the current locale, so a label the UI sent in another
        // locale counts as generic. A null appName also falls to generic, because equals is called
        // on the resource string.
        OCEngine.reportAppUninstallPredicting(service.getString(R.string.app_name).equals(appName)
                ? OCEngine.APP_UNINSTALL_PREDICTING_OC : OCEngine.APP_UNINSTALL_PREDICTING_GENERIC);
    }

    @Override
    public void reloadAcceptedIssuers() throws RemoteException {
        CACertInstaller.getInstance().reloadAcceptedIssuers();
    }

    @Override
    public String startCAInstallerServer() throws RemoteException {
        return CACertInstaller.getInstance().startCAInstallerServer();
    }

    /**
     * Goes through the service's forced restart: the process is killed and started again a
     * second later.
     */
    @Override
    public void restartService() throws RemoteException {
        // An explicit intent to the running service. startService delivers it to onStartCommand,
        // which must read these two extra keys exactly as spelled here.
        Intent intent = new Intent(service, OCEngineService.class);
        intent.putExtra("START_BY_PROXY", true);
        intent.putExtra("FORCE_RESTART", true);
        service.startService(intent);
    }

    @Override
    public void forceDebugLog(boolean debugOrDefault) throws RemoteException {
        log.info("forceDebugLog " + debugOrDefault);
        // The level is static and process-wide: true selects LEVEL_DEBUG, false selects
        // LEVEL_INFO.
        Logger.setLogLevel(debugOrDefault ? Logger.LEVEL_DEBUG : Logger.LEVEL_INFO);
    }

    @Override
    public String getAppLabel(String packageName) throws RemoteException {
        return TableAppPackage.getInstance().getAppLabel(packageName);
    }

    @Override
    public void forceUploadDebugLog(boolean needCrcs, boolean needLogcat) throws RemoteException {
        // The two uploads are independent: both true triggers both in this order, and both false
        // does nothing.
        if (needCrcs) {
            OCEngine.forceUploadCrcs();
        }
        if (needLogcat) {
            OCEngine.triggerUploadLogcat();
        }
    }

    @Override
    public BlockDataCountInfo getAppTotalAdsBlocked(String packageName) throws RemoteException {
        // Counts the package's whole history (0 to Long.MAX_VALUE) and pairs the total with the
        // name it was asked for.
        return new BlockDataCountInfo(packageName, OptimizationReportProvider.getInstance().getBlockedCount(packageName, 0, Long.MAX_VALUE));
    }

    @Override
    public int getAppFeatureSupported(String packageName) throws RemoteException {
        return OCEngine.getAppFeatureSupported(packageName);
    }

    /**
     * Per-app counts over the period; the period itself is the time mode (1 today, 2 week,
     * 3 month, 4 all), so the counts need nothing else from it.
     */
    @Override
    public List<BlockDataCountInfo> getBlockedAdsReport(long fromTime, long toTime, int timeMode) throws RemoteException {
        return OptimizationReportProvider.getInstance().getBlockedCountByApp(null, fromTime, toTime, 0);
    }

    @Override
    public List<BlockDataCountInfo> getBlockedAdsReportForApps(List<String> packageList, long fromTime, long toTime, int timeMode) throws RemoteException {
        // Unlike getBlockedAdsReport, the list limits the counts to those packages.
        return OptimizationReportProvider.getInstance().getBlockedCountByApp(packageList, fromTime, toTime, 0);
    }

    @Override
    public List<BlockDataCountInfo> getBlockedAdsTop() throws RemoteException {
        // Counts over all time, capped at TOP_APPS rows.
        return OptimizationReportProvider.getInstance().getBlockedCountByApp(null, 0, Long.MAX_VALUE, TOP_APPS);
    }

    /**
     * Per-app counts of the last 24 hours.
     */
    @Override
    public List<BlockDataCountInfo> getRecentBlockedAds() throws RemoteException {
        // At time T the window runs from T minus 86,400,000 ms with no upper bound. It is not the
        // local-midnight start that getDailyAdsBlocked uses.
        return OptimizationReportProvider.getInstance().getBlockedCountByApp(null, System.currentTimeMillis() - ONE_DAY_MILLIS, Long.MAX_VALUE, 0);
    }

    @Override
    public String getAdNetworks(String packageName) throws RemoteException {
        return TableAppPackage.getInstance().getAdNetworks(packageName);
    }

    @Override
    public boolean getLegacyUser() throws RemoteException {
        return OCEnginePrefs.getLegacyUser();
    }

    @Override
    public boolean getShowNotificationEnable() throws RemoteException {
        return OCEnginePrefs.getShowNotificationEnable();
    }

    @Override
    public void setShowNotificationEnable(boolean enable) throws RemoteException {
        OCEnginePrefs.setShowNotificationEnable(enable);
    }
}
