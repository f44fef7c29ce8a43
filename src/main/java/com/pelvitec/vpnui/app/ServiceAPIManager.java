package com.pelvitec.vpnui.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvitec.asimov.ocengine.OCEngineServiceAPIManager;
import com.pelvitec.asimov.ocengine.ad.AdCfg;
import com.pelvitec.asimov.ocengine.ad.AdState;
import com.pelvitec.asimov.ocengine.ad.AdditionalFilter;
import com.pelvitec.asimov.ocengine.common.BlockDataCountInfo;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.asimov.ocengine.common.EasyListInfo;
import com.pelvitec.asimov.ocengine.common.LocationConnectionResult;
import com.pelvitec.asimov.ocengine.common.SSLAppInfo;
import com.pelvitec.proxy.VPNProxyServiceAPIManager;
import com.pelvitec.util.AdNetworkAnalyzer;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.OCServiceConnectionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Singleton for managing low level AsimovService and other OCEngine service apis
 * used in application UI
 *
 */
public class ServiceAPIManager {
	/**
	 * Guards only the first construction of the instance.
	 */
	private static Object instanceLock = new Object();
	
	/**
	 * Assigned once under instanceLock and never cleared. Volatile, so the unlocked fast path
	 * sees it only fully built.
	 */
	private static volatile ServiceAPIManager instance;

	private OCEngineServiceAPIManager engineManager;
	
	private VPNProxyServiceAPIManager vpnProxyManager;
	
	private ServiceAPIManager(Context appCtx) {
		// Both managers are obtained from their own getInstance calls with the same context. The
		// proxy manager is obtained first.
		vpnProxyManager = VPNProxyServiceAPIManager.getInstance(appCtx);
		engineManager = OCEngineServiceAPIManager.getInstance(appCtx);
	}

	/**
	 * The fast path reads the instance without the lock. The lock and the second null check make
	 * sure only one instance is built when first calls race. Only the first caller's context is
	 * used, and later contexts are ignored.
	 */
	public static ServiceAPIManager getInstance(Context appCtx) {
		if (instance != null)
			return instance;

		synchronized (instanceLock) {
			if (instance == null) {
				instance = new ServiceAPIManager(appCtx);
			}
		}

		return instance;
	}
	
	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	public static ServiceAPIManager getInstance() {
		return instance;
	}
	
	public static void logCrashlyticsException(Exception exception) {
		// A null exception is dropped. So is one whose message or localized message is exactly the
		// "Service not connected" text. Everything else is reported. Both messages are compared
		// because getLocalizedMessage can be overridden to differ from getMessage.
		if (exception!=null && !"Service not connected. Please retry in a few seconds.".equals(exception.getMessage()) && 
                !"Service not connected. Please retry in a few seconds.".equals(exception.getLocalizedMessage()))
			AnalyticsLogger.logCrashlyticsException(exception);
	}

	/**
	 * Starts the proxy service before the engine service. If the proxy start throws, the engine is
	 * not started.
	 */
	public void startService(Context context) {
		vpnProxyManager.startService(context);
		engineManager.startService(context);
	}

	/**
	 * Both services are checked with the same delay.
	 */
	public void checkConnectionAsync(long delay) {
		vpnProxyManager.checkConnectionAsync(delay);
		engineManager.checkConnectionAsync(delay);
	}

	public boolean isConnected() {
		// Reports connected only when both services are connected. One connected service on its
		// own yields false.
		return vpnProxyManager.isConnected() && engineManager.isConnected();
	}

	public int getLatestVPNStatus() throws Exception {
		// VPN status and the disabled reason come from the proxy service alone.
		return vpnProxyManager.getLatestVPNStatus();
	}
	
	public int getVPNDisabledReason() throws Exception {
		return vpnProxyManager.getVPNDisabledReason();
	}

	public int enableOptimization() throws Exception {
		// The outcome of the proxy call is not passed on. This method always returns 0 unless it
		// throws.
		vpnProxyManager.enableOptimization();
		return 0;
	}

	public void disableOptimization() throws Exception {
		vpnProxyManager.disableOptimization();
	}
	
	public boolean isDisabledByUser() throws Exception {
		return vpnProxyManager.isDisabledByUser();
	}
	
	public void setVPNReactivePromptEnabled(boolean enableOrDisable) throws Exception {
		vpnProxyManager.setVPNReactivePromptEnabled(enableOrDisable);
	}
	
	public void setDisabledFromAdclearOrNotificationBarWarningShow(boolean enableOrDisable) throws Exception {
		vpnProxyManager.setDisabledFromAdclearOrNotificationBarWarningShow(enableOrDisable);
	}
	
	/**
	 * Only legacy users are reconciled. When the two services disagree, the proxy service's value
	 * wins and is written to both. For other users a mismatch is left as it is.
	 */
	private void syncShowNotificationEnable() throws Exception {
		boolean isLegacy = getLegacyUser();
		if (isLegacy) {
			boolean vpnShowNotif = vpnProxyManager.getShowNotificationEnable();
			boolean engineShowNotif = engineManager.getShowNotificationEnable();

			if (vpnShowNotif != engineShowNotif)
				setShowNotificationEnable(vpnProxyManager.getShowNotificationEnable());
		}
	}
	
	/**
	 * This getter runs the legacy sync first, so it can write the notification setting on both
	 * services before reading it. The result is true only when both the proxy service and the
	 * engine report true.
	 */
	public boolean getShowNotificationEnable() throws Exception {
		syncShowNotificationEnable();
		
		return vpnProxyManager.getShowNotificationEnable() && 
				engineManager.getShowNotificationEnable();
	}

	/**
	 * The proxy service is written before the engine. If the engine call throws, the proxy keeps
	 * the new value and the two services disagree until a later legacy sync.
	 */
	public void setShowNotificationEnable(boolean showNotificationEnable) throws Exception {
		vpnProxyManager.setShowNotificationEnable(showNotificationEnable);
		engineManager.setShowNotificationEnable(showNotificationEnable);
	}
	
	/**
	 * Test connectivity to a host.  
	 * @param host host address
	 * @return JSON formatted result (asimov format)
	 */
	public String detectConnection(String host) throws Exception {
		// Routed to the proxy service, not the engine.
		return vpnProxyManager.detectConnection(host);
	}

	/**
	 * Get the device identifier for server reporting.
	 * @return String suitable to identify a device.
	 * @throws Exception error occurred
	 */
	public String getDeviceId() throws Exception {
		return engineManager.getDeviceId();
	}

	/**
	 * Get the epoch time when advanced ad protection is started
	 * @return 0 means ad protection is not actvite.
	 */
	public long getAdModeStartTime() throws Exception {
		return engineManager.getAdModeStartTime();
	}
	
	public Intent getInstallCAIntent() throws Exception {
		// The Intent comes from the engine's installCA call. This method only returns it and does
		// not start it.
		return engineManager.installCA();
	}
	
	/**
	 * Get the flag that indicates if need UI to show new feature "Connected & Protected"
	 */
	public boolean isNewSafeBrowserEnable() throws Exception {
		return engineManager.getNewSafeBrowserFlag();
	}
	
	/**
	 * Set the flag to indicate need UI to show new feature "Connected & Protected"
	 */
	public void setNewSafeBrowserOn(boolean on) throws Exception {
		engineManager.setNewSafeBrowserFlag(on);
	}
	
	/**
	 * Changes application ad block mode (regular or advanced).
	 * @param adAdvancedMode ad block mode 
	 * @throws Exception error occurred
	 */
	public void changeADBlockMode(int adAdvancedMode) throws Exception {
		engineManager.changeADBlockMode(adAdvancedMode);
	}
	
	/**
	 * Get current ad block mode.
	 * @return Operating mode
	 * @throws Exception error occurred
	 */
	public int getADMode() throws Exception {
		return engineManager.getADMode();
	}
	
	/**
	 * Get a list of applications whose ads are blocked, as ad block settings.
	 * @deprecated
	 * @return {@link List} of {@link AdCfg} in blocked state, one per ad blocked application.
	 * @throws Exception error occurred
	 */
	@Deprecated
	public List<AdCfg> getAds() throws Exception {
		// Every entry is created in AdState.Block, so apps whose ads are not blocked never appear.
		// An empty blocked list gives an empty result.
		List<AdCfg> adCfgList = new ArrayList<AdCfg>();
		List<String> blockApps = getAdBlockedApps();
		for (String appName : blockApps) {
			AdCfg adCfg = new AdCfg();
			adCfg.setName(appName);
			adCfg.setState(AdState.Block);
			adCfgList.add(adCfg);
		}

		return adCfgList;
	}

	/**
	 * Set ad blocking for an application.
	 * @param app {@link AdCfg} object.
	 * @throws Exception error occurred
	 * @deprecated
	 */
	@Deprecated
	public void setAd(AdCfg app) throws Exception {
		// Any state other than AdState.Block, including null, is passed as false.
		setAppAdBlocked(app.getName(), (AdState.Block == app.getState()));
	}

	/**
	 * Get a list of application names whose ads will be blocked
	 * @return {@link List} of applications for ad blocking
	 * @throws Exception error occurred
	 */
	public List<String> getAdBlockedApps() throws Exception {
		return engineManager.getAdBlockedApps();
	}

	/**
	 * Get all disallowed applications (packageName) for proxy.
	 * @return {@link List} of disallowed application names for ad blocking (or proxy)
	 * @throws Exception error occurred
	 */
	public List<String> getAdBlockForbiddenApps() throws Exception {
		return engineManager.getAdBlockForbiddenApps();
	}

	/**
	 * Get all prefer applications (packageName) for proxy.
	 * @return {@link List} of prefered application names for ad blocking (or proxy)
	 * @throws Exception error occurred
	 */
	public List<String> getAdBlockPreferredApps() throws Exception {
		return engineManager.getAdBlockPreferredApps();
	}
	
	/**
	 * Get reason code for disallowing ad block for the given application (packageName).
	 * @return Reason code
	 * @throws Exception error occurred
	 */
	public int getAdBlockForbiddenReason(String packageName) throws Exception {
		return engineManager.getAdBlockForbiddenReason(packageName);
	}
	
	/**
	 * Reset all ad blocked apps with given app name list
	 * @throws Exception error occurred
	 */
	public void resetAdBlockApps(List<String> appNames) throws Exception {
		engineManager.resetAdBlockApps(appNames);
	}

	/**
	 * Set Ad Blocking Status For an application.
	 * @param packageName Package identifier
	 * @param allowOrForbid ad block allowance flag - true: allow block, false: forbiddent to bloc
	 * @return new AdState
	 * @see AdState
	 * @throws Exception error occurred
	 */
	public int setAppAdBlocked(String packageName, boolean allowOrForbid) throws Exception {
		return engineManager.setAppAdBlocked(packageName, allowOrForbid);
	}

	/**
	 * Get list of domain ssl info.
	 * @return Array of {@link DomainSSLInfo} objects
	 * @throws Exception error occurred
	 */
	public DomainSSLInfo[] getDomainSSLInfo() throws Exception {
		return engineManager.getDomainSSLInfo();
	}
	
	 /*
	 * Add Domain Info with active status
	 */
	public void setDomainSSLInfo(String domain, int activeStatus) throws Exception {
		engineManager.setDomainSSLInfo(domain, activeStatus);
	}

	/**
	 * Get user profile information.
	 * @return {@link Map} containing profile data.
	 * @throws Exception error occurred
	 */
	public Map getProfile() throws Exception {
		return engineManager.getProfile();
	}

	/**
	 * @return {@link Bundle} with network metrics.
	 * @throws Exception error occurred
	 */
	public Bundle getNetworkMetric() throws Exception {
		return engineManager.getNetworkMetric();
	}

	/**
	 * Get connectivity and location state.
	 * @return LoctionConnectionResultSet which contains information about server citied 
	 * near by user's current location.
	 * @throws Exception error occurred
	 * @see LocationConnectionResult
	 */
	public LocationConnectionResult getLocationConnectionResult() throws Exception {
		return engineManager.getLocationConnectionResult();
	}
	
	/**
	 * Attempts to acquire user location and matching server city.
	 * Calling this operation will start location services to obtain user location.
	 * Location will be cached and this API will not start
	 * location services again.
	 * See {@link #getLocationConnectionResult()} for information.
	 * @throws Exception error occurred
	 */
	public void connectLocationService() throws Exception {
		engineManager.connectLocationService();
	}
	
	/**
	 * Get information about blocked ads
	 * @param maxRecordNum Maximum number of records
	 * @param secondGap Gap in seconds
	 * @return {@link List} of {@link BlockDataInfo}s
	 * @throws Exception error occurred
	 */
	public List<BlockDataInfo> getBlockedDataInfoByNum(long maxRecordNum, int secondGap) throws Exception {
		return engineManager.getBlockedDataInfoByNum(maxRecordNum, secondGap);
	}

	public void setOCRootCAStatus(boolean installed) throws Exception {
		engineManager.setOCRootCAStatus(installed);
	}

	/**
	 * Get EasyList info
	 * @return {@link List} of {@link EasyListInfo}s associated with the current application.
	 * If this operation succeeded doesn't mean this returns non-null result. It could be empty list or null list
	 * @throws Exception error occurred
	 */
	public List<EasyListInfo> getEasyListInfo() throws Exception {
		return engineManager.getEasyListInfo();
	}
	
	/**
	 * Reset current easy list status
	 * @param activeList easy list id of active one
	 * @param deActiveList easy list id of de active one
	 * @throws Exception error occurred
	 */
	public void setEasyListActive(List<String> activeList, List<String> deActiveList) throws Exception {
		engineManager.setEasyListActive(activeList, deActiveList);
	}
	
	/**
	 * Reset current easy list status
	 * @param infoList easy list info list
	 * @throws Exception error occurred
	 */
	public void updateEasyListActive(List<EasyListInfo> infoList) throws Exception {
		engineManager.updateEasyListActive(infoList);
	}

	public void setSslIntercept(boolean enableOrDisable) throws Exception {
		engineManager.setSslIntercept(enableOrDisable);
	}
	
	public boolean sslInterceptEnabled() throws Exception {
		return engineManager.sslInterceptEnabled();
	}

	/**
	 * Notify service to reload regex easylist
	 * @throws Exception error occurred
	 */
	public void notifyAdditionalEasylistUpdate() throws Exception {
		engineManager.notifyAdditionalEasylistUpdate();
	}
	
	/**
	 * Load disabled easylist and updated easylists
	 * @return List of additional filters
	 * @throws Exception error occurred
	 */
	public List<AdditionalFilter> loadAdditionalFilters() throws Exception {
		return engineManager.loadAdditionalFilters();
	}
	
	/**
	 * Load white listed easylists
	 * @return List of additional filters
	 * @throws Exception error occurred
	 */
	public List<AdditionalFilter> loadWhiteListFilters() throws Exception {
		return engineManager.loadWhiteListFilters();
	}
	
	/**
	 * Save easylist status
	 * @param additionalFilterInfo List of additional filters
	 * @throws Exception error occurred
	 */
	public void saveAdditionalFilters(List<AdditionalFilter> additionalFilterInfo) throws Exception {
		engineManager.saveAdditionalFilters(additionalFilterInfo);
	}
	
	/**
	 * Save white listed easylist status
	 * @param additionalFilterInfo List of additional filters
	 * @throws Exception error occurred
	 */
	public void saveWhiteListFilters(List<AdditionalFilter> additionalFilterInfo) throws Exception {
		engineManager.saveWhiteListFilters(additionalFilterInfo);
	}
	
	/**
	 * Enable or disable SSL for an application
	 * @param appName package name
	 * @param enableOrDisable enable/disable
	 * @throws Exception error occurred
	 */
	public int setSslEnabledApp(String appName, boolean enableOrDisable) throws Exception {
		return engineManager.setSslEnabledApp(appName, enableOrDisable);
	}
	
	/**
	 * Check whether the user requires additional ssl protection
	 * @return require or not
	 * @throws Exception error occurred
	 */
	public boolean isAdvancedProtectionRequired() throws Exception {
		return engineManager.isAdvancedProtectionRequired();
	}
		
	/**
	 * Get application packae names that use SSL
	 * @return {@link List} containing package name of applications using SSL.
	 * @throws Exception error occurred
	 */
	public List<String> getSslEnabledApps() throws Exception {
		return engineManager.getSslEnabledApps();
	}
	
	/**
	 * Reset all apps that use SSL with given app name list
	 * @throws Exception error occurred
	 */
	public void setSslEnabledApps(List<String> byPassApps) throws Exception {
		// Maps to the engine's resetSslEnabledApps call, not to a set call of the same name.
		engineManager.resetSslEnabledApps(byPassApps);
	}
	
	/**
	 * Get all available applications (packageName) that use SSL
	 * @return {@link List} of {@link SSLAppInfo} List of SSLAppInfo
	 * @throws Exception error occurred
	 */
	public List<SSLAppInfo> getAllSslApps() throws Exception {
		return engineManager.getAllSslApps();
	}
	
	/**
	 * Get blocked ads count for applications
	 * @param startTime Start time
	 * @param endTime End time
	 * @return {@link List} of applications and their ad block counts
	 * @throws Exception error occurred
	 */
	public List<BlockDataCountInfo> getAppBlockDataCount(long startTime, long endTime) throws Exception {
		return engineManager.getAppBlockDataCount(startTime, endTime);
	}
    
    /**
     * @return Total no. of ads blocked
     * @throws Exception error occurred
     */
	public Long getTotalAdsBlocked() throws Exception {
		return engineManager.getTotalAdsBlocked();
	}
	
	public Long getTotalAdsBlocked(long startTime) throws Exception {
		// Maps to the engine's getTotalAdsBlockedTime. startTime is passed unchanged.
		return engineManager.getTotalAdsBlockedTime(startTime);
	}
	
	public Long getTotalAdsBlocked(String packageName, long startTime) throws Exception {
		// Maps to the engine's per-package count, getTotalAdsBlockedPackage.
		return engineManager.getTotalAdsBlockedPackage(packageName, startTime);
	}
    
    /**
     * Get daily ads blocked count
     * @return daily blocked ad count
     * @throws Exception error occurred
     */
	public Long getDailyAdsBlocked() throws Exception {
		return engineManager.getDailyAdsBlocked();
	}
	
	/**
	 * To check if CA is installed properly and still valid.
	 * @return True indicates CA is still valid
	 * @throws Exception error occurred
	 */
	public boolean isCACertInstalled() throws Exception {
		return engineManager.isCACertInstalled();
	}
	
	/**
	 * To check if CA is still valid after installing, currently only against emulator
	 * @return True indicates CA is still valid
	 * @throws Exception error occurred
	 */
	public boolean isCACertInvalid() throws Exception {
		return engineManager.isCACertInvalid();
	}
	
	/**
	 * Return legacy app version code
	 * @return old version code if exists
	 * @throws Exception error occurred
	 */
	public int getOldVersionCode() throws Exception {
		return engineManager.getOldVersionCode();
	}
	
	/**
	 * Query whether the user is a legacy user
	 * @return true if legacy user
	 * @throws Exception error occurred
	 */
	public boolean getLegacyUser() throws Exception {
		return engineManager.getLegacyUser();
	}
	
	/**
	 * Get a system property
	 * @param key String key name
	 * @return String System property
	 * @throws Exception error occurred
	 */
	public String getSystemProp (String key) throws Exception {
		return engineManager.getSystemProp(key);
	}
	
	/**
	 * Report a predicted uninstall of an application
	 * @param appname Application name
	 * @throws Exception error occurred
	 */
	public void reportAppUninstallPredicting(String appname) throws Exception {
		engineManager.reportAppUninstallPredicting(appname);
	}
	
	/**
	 * Reload accepted issuer to take the newly installed CA cert into effect
	 * @throws Exception error occurred
	 */
	public void reloadAcceptedIssuers() throws Exception {
		engineManager.reloadAcceptedIssuers();
	}
	
	/**
	 * Start a cainstaller server and wait ocproxy to post request
	 * @return the proxy port
	 * @throws Exception error occurred
	 */
	public String startCAInstallerServer() throws Exception {
		return engineManager.startCAInstallerServer();
	}
	
	/**
	 * Restart engineservice
	 * @param listener Service connection listener
	 * @throws Exception error occurred
	 */
	public void restartEngineService(OCServiceConnectionListener listener) throws Exception {
		engineManager.restartService(listener);
	}
	
	/**
	 * Set force debug loging flag
	 * @param forceDebugLog if force debug logging
	 * @throws Exception error occurred
	 */
	public void forceDebugLog(boolean forceDebugLog) throws Exception {
		engineManager.forceDebugLog(forceDebugLog);
	}
	
	/**
	 * Retrieves application label if available
	 * @param packageName Package identifier of the application
	 * @return label associated with the package
	 * @throws Exception error occurred
	 */
	public String getAppLabel(String packageName) throws Exception {
		return engineManager.getAppLabel(packageName);
	}
	
	/**
	 * Query ad networks for app
	 * @param packageName package name of the app
	 * @throws Exception error occurred
	 */
	public List<AdNetworkAnalyzer.AdNetwork> getAdNetworks(String packageName) throws Exception {
		// The engine's raw answer is turned into AdNetwork entries by AdNetworkAnalyzer.
		return AdNetworkAnalyzer.retrieveAdNetworkList(engineManager.getAdNetworks(packageName));
	}
	
	/**
	 * Check whether the app supports SSL
	 * @param packageName package name of the app
	 * @return supported or not
	 * @throws Exception error occurred
	 */
	public boolean checkAppSSL(String packageName) throws Exception {
		// Each call queries the engine again through getAdNetworks. Nothing is cached here.
		return AdNetworkAnalyzer.sslRequiredAdNetworks(getAdNetworks(packageName));
	}
	
	/**
	 * Query app's blocked items count
	 * @param packageName package name of the app
	 * @return packageName and total ads blocked in {@code BlockDataCountInfo}
	 * @throws Exception error occurred
	 */
	public BlockDataCountInfo getAppTotalAdsBlocked(String packageName) throws Exception {
		return engineManager.getAppsTotalAdsBlocked(packageName);
	}
	
	/**
	 * Get AsimovService rule supported features for the given app name
	 * @param appName package name of the app
	 * @return supported feature flags
	 */
	public int getAppFeatureSupported(String appName) throws Exception {
		return engineManager.getAppFeatureSupported(appName);
	}

	/**
	 * Traffic blocking is handled by the proxy service, whereas ad blocking is handled by the
	 * engine.
	 */
	public void resetTrafficBlockedApps(List<String> appNames, int status) throws Exception {
		vpnProxyManager.resetTrafficBlockedApps(appNames, status);
	}

	public void setTrafficBlockedApp(String appName, int type, boolean isBlocked) throws Exception {
		vpnProxyManager.setTrafficBlockedApp(appName, type, isBlocked);
	}

	public List<String> getTrafficBlockedApps(int type) throws Exception {
		return vpnProxyManager.getTrafficBlockedApps(type);
	}
	
	public List<BlockDataCountInfo> getBlockedAdsReport(long startTime, long endTime, int typeMask) throws Exception {
		return engineManager.getBlockedAdsReport(startTime, endTime, typeMask);
	}
	
	public List<BlockDataCountInfo> getBlockedAdsReportForApps(List<String> packages, long startTime, long endTime, int dataType) throws Exception {
		return engineManager.getBlockedAdsReportForApps(packages, startTime, endTime, dataType);
	}

	public List<BlockDataCountInfo> getBlockedAdsTop() throws Exception {
		return engineManager.getBlockedAdsTop();
	}
	
	public List<BlockDataCountInfo> getRecentBlockedAds() throws Exception {
		return engineManager.getRecentBlockedAds();
	}

	public void forceUploadDebugLog(boolean triggerCrcs, boolean triggerLogcat) throws Exception {
		engineManager.forceUploadDebugLog(triggerCrcs, triggerLogcat);
	}
	
}
