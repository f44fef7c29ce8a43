/*
 * Static helpers that record app events for analytics, in two ways. Most log methods pack their
 * arguments into a Bundle under the key constants declared here, pass it to
 * ReportService.logToReportServiceUSA, and then send the same Bundle as an in-app USER_EVENT
 * broadcast through broadcastUserEvent. A few methods skip one of these routes: logExperiment only
 * reports, reportAppsForNougat only broadcasts, and the CRCS-style calls broadcast a plain string
 * content with no Bundle. Integer VPN-disable reasons and upload error codes are turned into
 * readable labels by two private switch lookups before they are sent. Every broadcast reads the
 * shared Z7Shared.context, so that context has to be set before any method that broadcasts is
 * called.
 */
package com.pelvitec.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.report.service.ReportService;

/**
 * Holds no instance state: every member is static, and each call builds a fresh Bundle or Intent,
 * so calls do not depend on one another apart from init and the shared context.
 */
public class AnalyticsLogger {

	/**
	 * Only forwards the application and user id to ReportService. Nothing in this class records
	 * whether init ran.
	 */
	public static void init(Application application, String userId) {
        ReportService.init(application, userId);
	}

	protected static Logger mLogger = Logger.getLogger(AnalyticsLogger.class);
	
	/**
	 * The strings below do two jobs. Some are Bundle keys (APP_PACKAGE, DURATION, BLOCK_STATE) and
	 * some are event names (CERTIFICATE_EVENT, BLOCK_SERVICE_RUN). A receiver of the broadcast
	 * matches on these exact strings, so renaming a value changes what downstream readers see.
	 */
	public static final String APP_PACKAGE = "APP_PACKAGE";
	private static final String AD_NETWORK_LIST = "AD_NETWORK_LIST";
	private static final String SSL_REQUIRED = "SSL_REQUIRED";
	private static final String BLOCK_SERVICE_RUN = "BLOCK_SERVICE_RUN";
	private static final String VPN_ENABLED = "VPN_ENABLED";
	private static final String ENABLE_BLOCKING = "ENABLE_BLOCKING";
	private static final String DURATION = "DURATION";
	public static final String CERTIFICATE_EVENT = "CERTIFICATE_EVENT";
	public static final String CERT_INSTALLED = "CERT_INSTALLED";
	public static final String USER_UPDATED_BLOCK_APP_EVENT = "USER_UPDATED_BLOCK_APP_EVENT";
	public static final String USER_UPDATED_BLOCK_ALL_APP_EVENT = "USER_UPDATED_BLOCK_ALL_APP_EVENT";
	public static final String BLOCK_STATE = "BLOCK_STATE";
	public static final String EXCEPTION = "Exception";
	public static final String EXCEPTION_FOUND = "EXCEPTION_FOUND";
	public static final String ANALYTICS_REPORT = "ANALYTICS_REPORT";
    public static final String MEMORY_USAGE_EVENT = "MEMORY_USAGE_EVENT";
    public static final String CLASSNAME = "CLASSNAME";
    public static final String MEMORY_LEVEL = "MEMORY_LEVEL";
    /**
     * Unlike the upper-case keys above, these keys contain spaces or mixed case, and they are sent
     * exactly as written.
     */
    public static final String VPN_STATUS = "VPN status";
    public static final String REASON = "Reason";
    public static final String IS_ENABLED = "Enabled";
    public static final String A_B_EXPERIMENT = "A_B_EXPERIMENT";
    public static final String EXPERIMENT_NAME = "EXPERIMENT_NAME";
    public static final String VARIANT_NAME = "VARIANT_NAME";
    public static final String EVENT_NAME_COMPLETED_TUTORIAL = "fb_mobile_tutorial_completion";
	
    private static final String USER_CONNECTION_TYPE = "USER_CONNECTION_TYPE";
    private static final String IPV4 = "IPV4";
    private static final String IPV6 = "IPV6";

    private static final String SERVICE_CONNECTION_UI = "SERVICE_CONNECTION_UI";
    private static final String AD_NETWORK_DETECTED = "AD_NETWORK_DETECTED";
    /**
     * Labels returned by describeVpnDisableReason, one per numeric reason code. "Need Prepare"
     * serves two codes and "unknown error" serves any code not listed.
     */
    public static final String VPN_REASON_NONE = "None";
    public static final String VPN_DISABLED_BY_USER = "Disabled By User";
    public static final String VPN_DISABLED_BY_NO_DATA_CNT = "No Data";
    public static final String VPN_DISABLED_BY_SILENCE_PERIOD = "Silence Period";
    public static final String VPN_DISABLED_NEED_PREPARE = "Need Prepare";
    public static final String VPN_DISABLED_BY_FAILOVER = "Failover";
    public static final String VPN_DISABLED_BY_IP_NOT_SUPPORT = "IP Not Supported";
    public static final String VPN_DISALBED_BY_POWER_SAVE_MODE = "Battery Save Mode";
    public static final String VPN_DISABLED_BY_OTHER = "Other";
    public static final String VPN_ENABLE_ERROR_ANDROID_5 = "Android 5 Enable Error";
    public static final String VPN_DISABLED_ESTABLISH_ILLEG_ARG = "illegal arguments to establish vpn tunnel";
    public static final String VPN_DISABLED_ESTABLISH_ILLEG_STATE = "illegal state to establish vpn tunnel";
    public static final String VPN_DISABLED_ESTABLISH_SEC = "establish vpn tunnel failed for security checking";
    public static final String VPN_DISABLED_ESTABLISH_ERROR = "establish vpn tunnel error";
    public static final String VPN_DISABLED_ESTABLISH_NEED_REBOOT = "over 3 times of failure to establish vpn tunnel";
    public static final String VPN_DISABLED_BY_HOTSPOT = "Disabled HotSpot";
    public static final String VPN_DISABLED_BY_DOZE = "Doze";
    public static final String VPN_DISABLED_BY_INVALID_STATE = "Invalid state";
    public static final String VPN_DISABLED_BY_OTHER_APP = "Disabled by third party";
    public static final String VPN_DISABLE_UNKNOWN = "unknown error";
    public static final String FCM_TOKEN = "FCM Token";
    public static final String FCM_MESSAGE = "FCM Message";
	
	/**
	 * Sends the detected ad network list as one string under AD_NETWORK_LIST, exactly as the
	 * caller formatted it. It is reported first and then broadcast with the same Bundle.
	 */
	public static void logAdNetworkDetected(String appPackage, String adNetworkList, boolean sslRequired) {
	    Bundle extraData = new Bundle();
	    extraData.putString(APP_PACKAGE, appPackage);
	    extraData.putString(AD_NETWORK_LIST, adNetworkList);
	    extraData.putBoolean(SSL_REQUIRED, sslRequired);
	    ReportService.logToReportServiceUSA(AD_NETWORK_DETECTED, extraData);
        broadcastUserEvent(AD_NETWORK_DETECTED, extraData);
	}
	
	/**
	 * Records which IP families the current connection has. Both flags are sent, so a dual-stack
	 * connection shows IPV4=true and IPV6=true.
	 */
	public static void logConnectionType(boolean hasIPV4, boolean hasIPV6) {
	    Bundle extraData = new Bundle();
	    extraData.putBoolean(IPV4, hasIPV4);
	    extraData.putBoolean(IPV6, hasIPV6);
	    ReportService.logToReportServiceUSA(USER_CONNECTION_TYPE, extraData);
        broadcastUserEvent(USER_CONNECTION_TYPE, extraData);
	}

	/**
	 * The duration is stored as a long exactly as passed in. This method neither measures nor
	 * converts any units.
	 */
	public static void logServiceConnectionUITime(long duration) {
		Bundle extraData = new Bundle();
		extraData.putLong(DURATION, duration);
	    ReportService.logToReportServiceUSA(SERVICE_CONNECTION_UI, extraData);
        broadcastUserEvent(SERVICE_CONNECTION_UI, extraData);
	}

	/**
	 * The package parameter is stored under APP_PACKAGE, the same key the per-app block event
	 * uses, so receivers can read it the same way for both events.
	 */
	public static void logBlockService(String rootPackage, boolean isVpnEnabled, boolean isBlockingEnabled) {
		Bundle extraData = new Bundle();
	    extraData.putString(APP_PACKAGE, rootPackage);
	    extraData.putBoolean(VPN_ENABLED, isVpnEnabled);
	    extraData.putBoolean(ENABLE_BLOCKING, isBlockingEnabled);
	    ReportService.logToReportServiceUSA(BLOCK_SERVICE_RUN, extraData);
        broadcastUserEvent(BLOCK_SERVICE_RUN, extraData);
	}

	public static void logCertificateEvent(boolean installed){
		Bundle extraData = new Bundle();
		extraData.putBoolean(CERT_INSTALLED, installed);
	    ReportService.logToReportServiceUSA(CERTIFICATE_EVENT, extraData);
        broadcastUserEvent(CERTIFICATE_EVENT, extraData);
    }

	/**
	 * Reports a per-app block toggle. The state boolean is the new block state for that one
	 * package.
	 */
	public static void logUserUpdatedBlockedApp(String appPackage, boolean state) {
		Bundle extraData = new Bundle();
	    extraData.putString(APP_PACKAGE, appPackage);
	    extraData.putBoolean(BLOCK_STATE, state);
	    ReportService.logToReportServiceUSA(USER_UPDATED_BLOCK_APP_EVENT, extraData);
        broadcastUserEvent(USER_UPDATED_BLOCK_APP_EVENT, extraData);
	}

	/**
	 * Same shape as the per-app event but with no package key. Its own event name is what tells
	 * the two apart.
	 */
	public static void logUserBlockAllApps(boolean state){
		Bundle extraData = new Bundle();
		extraData.putBoolean(BLOCK_STATE, state);
		ReportService.logToReportServiceUSA(USER_UPDATED_BLOCK_ALL_APP_EVENT, extraData);
        broadcastUserEvent(USER_UPDATED_BLOCK_ALL_APP_EVENT, extraData);
	}

	/**
	 * e must not be null, because getClass is called before anything is logged. getCanonicalName
	 * can return null for anonymous or local classes, and then the broadcast carries a null
	 * content.
	 */
	public static void logCrashlyticsException(Exception e){
		String canonicalName = e.getClass().getCanonicalName();
		Crashlytics.logException(e);
	    
	    // The exception goes to Crashlytics, but only its class name goes into the broadcast. The
	    // message and stack trace stay out of the user event.
	    reportUserEventCRCS(EXCEPTION_FOUND, canonicalName);
	}

	/**
	 * The report uses a fixed event name with type and id in the Bundle. The broadcast works
	 * differently: type becomes the event name and id the content, with no Bundle attached.
	 */
	public static void logContentView(String name, String type, String id) {
        Bundle extraData = new Bundle();
        extraData.putString("fb_content_type", type);
        extraData.putString("fb_content_id", id);
        ReportService.logToReportServiceUSA("fb_mobile_content_view", extraData);
        reportUserEventCRCS(type, id);
	}

    /**
     * The level int is sent unchanged under MEMORY_LEVEL, and no range is checked here.
     */
    public static void logMemoryUsageEvent(String className, int level) {
        Bundle extraData = new Bundle();
        extraData.putString(CLASSNAME, className);
        extraData.putInt(MEMORY_LEVEL, level);
        ReportService.logToReportServiceUSA(MEMORY_USAGE_EVENT, extraData);
        broadcastUserEvent(MEMORY_USAGE_EVENT, extraData);
    }

	public static final String VPN_DISENGAGED = "VPN_Disengaged";
	/**
	 * Both ints are mapped to strings before sending. For example, reason 14 becomes "Need
	 * Prepare" and reason 20 becomes "unknown error". The status text comes from
	 * Constants.getVpnStatusString.
	 */
	public static void logVPNDisengage(int status, int reason) {
        String vpnStatus = Constants.getVpnStatusString(status);
        String reasonDescription = describeVpnDisableReason(reason);
        Bundle extraData = new Bundle();
        extraData.putString(REASON, reasonDescription);
        extraData.putString(VPN_STATUS, vpnStatus);
        ReportService.logToReportServiceUSA(VPN_DISENGAGED, extraData);
        broadcastUserEvent(VPN_DISENGAGED, extraData);
	}

    /**
     * Broadcast only, with the token as the string content. It is not sent to ReportService.
     */
    public static void logFCMToken(String token) {
        reportUserEventCRCS(FCM_TOKEN, token);
    }

    /**
     * FCM_MESSAGE is used both as the event name and as the Bundle key that holds the message
     * text.
     */
    public static void logFCMMessageReceived(String msg) {
        Bundle extraData = new Bundle();
        extraData.putString(FCM_MESSAGE, msg);
        ReportService.logToReportServiceUSA(FCM_MESSAGE, extraData);
        broadcastUserEvent(FCM_MESSAGE, extraData);
    }

    public static final String FCM_TOPIC = "FCM_subscription";
    /**
     * Broadcast only, with the topic as content and no Bundle.
     */
    public static void logFCMSubscription(String topic) {
        reportUserEventCRCS(FCM_TOPIC, topic);
    }

    /**
     * Sent only to ReportService. Unlike its neighbours, this method does not call
     * broadcastUserEvent, so in-app receivers never see experiment assignments.
     */
    public static void logExperiment(String experimentName, String variantName) {
        Bundle bundle = new Bundle();
        bundle.putString(EXPERIMENT_NAME, experimentName);
        bundle.putString(VARIANT_NAME, variantName);
        ReportService.logToReportServiceUSA(A_B_EXPERIMENT, bundle);
    }
    
    public static final String UPGRADE_INSTALL = "Install";
    public static final String INSTALL_STATUS = "Install Status";
    /**
     * Maps the flag to the label "Upgrade" or "New", for example true gives
     * INSTALL_STATUS="Upgrade". The event name is UPGRADE_INSTALL.
     */
    public static void logClientUpgrade(boolean isUpgrade) {
        String upgradeStatus = isUpgrade ? "Upgrade" : "New";
        Bundle extraData = new Bundle();
        extraData.putString(INSTALL_STATUS, upgradeStatus);
        ReportService.logToReportServiceUSA(UPGRADE_INSTALL, extraData);
        broadcastUserEvent(UPGRADE_INSTALL, extraData);
    }
    
    public static final String LIST_TOGGLED = "List Toggled";
    public static final String LIST_NAME = "List Name";
    /**
     * The enabled flag is sent as the strings "True" or "False" under IS_ENABLED ("Enabled"), not
     * as a Bundle boolean.
     */
    public static void logListAddition(String listName, boolean enabled) {
        String enabledStatus = enabled ? "True" : "False";
        Bundle extraData = new Bundle();
        extraData.putString(LIST_NAME, listName);
        extraData.putString(IS_ENABLED, enabledStatus);
        ReportService.logToReportServiceUSA(LIST_TOGGLED, extraData);
        broadcastUserEvent(LIST_TOGGLED, extraData);
    }

    public static final String CLOSING = "Closing Activity";
    public static final String VIEWING = "Viewing Activity";

    public static final String CRCS_UPLOADED = "CRCS Uploaded";
    public static final String PHASE = "Phase";
    public static final String ERROR_CODE = "Error Code";
    /**
     * Sends three strings. The phase is passed through, the error code goes through
     * describeErrorCode (for example -8 becomes "-8: Time Out"), and the VPN status goes through
     * Constants. The event name used is CRCS_UPLOAD, declared below; that works because static
     * final String constants are compile-time constants.
     */
    public static void logCRCSUpload(String phase, int errorCode, int vpnStatus) {
        String errorCodeDescription = describeErrorCode(errorCode);
        String vpnStatusString = Constants.getVpnStatusString(vpnStatus);
        Bundle extraData = new Bundle();
        extraData.putString(PHASE, phase);
        extraData.putString(ERROR_CODE, errorCodeDescription);
        extraData.putString(VPN_STATUS, vpnStatusString);
        ReportService.logToReportServiceUSA(CRCS_UPLOAD, extraData);
        broadcastUserEvent(CRCS_UPLOAD, extraData);
    }

    public static final String CRCS_UPLOAD = "CRCS_Upload";
    public static final String CRCS_UPLOAD_INIT = "CRCS Upload Init";
    public static final String CRCS_ERROR = "CRCS Error";
    public static final String SMS_APP = "SMS App";

    /**
     * The count is turned into decimal text, for example 42 becomes "42", and broadcast as string
     * content under a fixed event name.
     */
    public static void logAdCount(long adCount) {
        reportUserEventCRCS("Viewing_Ads_Blocked", String.valueOf(adCount));
    }

    /**
     * The Bundle has two possible shapes. A null NetworkInfo gives a single "activeNetwork"="NULL"
     * entry, while a real one gives the four keys typeName, available, isConnected and
     * isConnectedOrConnecting. Receivers must check which shape they got.
     */
    public static void logActiveNetworkInfo(NetworkInfo ni){
        Bundle data = new Bundle();
        if(ni == null){
            data.putString("activeNetwork", "NULL");
        }else{
            data.putString("typeName", ni.getTypeName());
            data.putBoolean("available", ni.isAvailable());
            data.putBoolean("isConnected", ni.isConnected());
            data.putBoolean("isConnectedOrConnecting", ni.isConnectedOrConnecting());
        }
        ReportService.logToReportServiceUSA("ACTIVE_NETWORK_INFO", data);
        broadcastUserEvent("ACTIVE_NETWORK_INFO", data);
    }

    /**
     * The ConnectivityManager lookup is used directly, so a null system service would throw here.
     */
    public static void logConnectivityChangeInfo(Context context, Intent intent, boolean previousConnectStatus, String previousInterface, boolean isInDozeMode,
                                                 boolean isSpectialSamsungDevice) {
        String action = intent.getAction();
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // If the intent carries no network type extra, TYPE_DUMMY is the fallback, so extra_type
        // still always has a value.
        int actionType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_DUMMY);
        // The active network snapshot is logged first as its own ACTIVE_NETWORK_INFO event, so one
        // connectivity change produces two reports and two broadcasts.
        logActiveNetworkInfo(activeNetwork);
        Bundle data = new Bundle();
        data.putString("action", intent.getAction());
        data.putInt("extra_type", actionType);
        data.putBoolean("previous_connectStatus",previousConnectStatus);
        data.putString("previous_interface",previousInterface);
        data.putBoolean("doze", isInDozeMode);
        data.putBoolean("special_samsung", isSpectialSamsungDevice);
        ReportService.logToReportServiceUSA("NETWORK_CHANGE_INFO", data);
        broadcastUserEvent("NETWORK_CHANGE_INFO", data);
    }

    /**
     * Public entry point for string-content events. It broadcasts only and is never sent to
     * ReportService.
     */
    public static void reportUserEventCRCS(String eventName, String eventContents){
    	broadcastUserEvent(eventName, eventContents, null);
    }

    /**
     * With a null PackageInfo, only trust_user_cert and app_name are sent, and app_name comes from
     * the packageName argument. With a PackageInfo present, uid, version and target SDK are added,
     * and info.packageName replaces the argument. This event is broadcast only.
     */
    public static void reportAppsForNougat(String packageName, PackageInfo info, boolean isTrustedCert){ // Nougat Event
    	Bundle data = new Bundle();
    
        if(info != null){
            // Assumes applicationInfo is set whenever info is non-null, because it is dereferenced
            // without a check.
            int uid = info.applicationInfo.uid;
            data.putInt("app_uid", uid);// app_uid
            String version = info.versionName;
            data.putString("app_version", version);// app_version
            int targetSdkVersion = info.applicationInfo.targetSdkVersion;
            data.putInt("target_sdk", targetSdkVersion);// target_sdk
        }
        data.putBoolean("trust_user_cert", isTrustedCert);// trust_user_cert
        data.putString("app_name", info != null ? info.packageName : packageName);
        broadcastUserEvent("Apps_For_Nougat", data);
    }
    
    /**
     * Bundle-only variant, so the event content extra is null.
     */
    private static void broadcastUserEvent(String eventName, Bundle extraData) {
    	broadcastUserEvent(eventName, null, extraData);
    }
    
    // This has a String for the content portion of the event
    private static void broadcastUserEvent(String eventName, String eventContent, Bundle extraData) {
        // Every event shares one action, and receivers tell events apart by KEY_EVENT_NAME.
        // Exactly one of content or parameters is normally non-null, depending on which overload
        // was used.
        Intent i = new Intent("com.pelvitec.asimov.ocengine.userevent.USER_EVENT");
        // Setting the package limits delivery to receivers inside this app's own package.
        // Z7Shared.context must be non-null at this point or the call throws.
        i.setPackage(Z7Shared.context.getPackageName());
        i.putExtra("KEY_EVENT_NAME", eventName);
        i.putExtra("KEY_EVENT_CONTENT", eventContent);         
        i.putExtra("KEY_EVENT_PARAMETERS", extraData);
        // The timestamp is wall-clock milliseconds taken at broadcast time, not the time the event
        // happened.
        i.putExtra("KEY_EVENT_TIMESTAMP", System.currentTimeMillis());        
        Z7Shared.context.sendBroadcast(i);
    }
    
    /**
     * Each label keeps the numeric code as a prefix, so an unknown code still says which value it
     * was. For example -15 is not listed and becomes "-15: Unlisted", while -81001 becomes
     * "-81001: DDU Unauthorized".
     */
    private static final String describeErrorCode(int errorCode) {
        String result;
        switch (errorCode) {
            case 0:
                result = errorCode + ": None";
                break;
            case -1:
                result = errorCode + ": General";
                break;
            case -2:
                result = errorCode + ": Bad Parameter";
                break;
            case -3:
                result = errorCode + ": No Memory";
                break;
            case -4:
                result = errorCode + ": Input/Output";
                break;
            case -5:
                result = errorCode + ": Access Denied";
                break;
            case -6:
                result = errorCode + ": Limit";
                break;
            case -7:
                result = errorCode + ": No Support";
                break;
            case -8:
                result = errorCode + ": Time Out";
                break;
            case -9:
                result = errorCode + ": Connection";
                break;
            case -10:
                result = errorCode + ": Parse";
                break;
            case -11:
                result = errorCode + ": Invalid Operation";
                break;
            case -12:
                result = errorCode + ": Already Initialized";
                break;
            case -13:
                result = errorCode + ": Not Initialized";
                break;
            case -14:
                result = errorCode + ": Resource Not Found";
                break;
            case -17:
                result = errorCode + ": Already Exists";
                break;
            case -18:
                result = errorCode + ": Not Implemented";
                break;
            case -19:
                result = errorCode + ": Bad State";
                break;
            case -20:
                result = errorCode + ": Locked";
                break;
            case -21:
                result = errorCode + ": No Change";
                break;
            case -22:
                result = errorCode + ": Bad Data";
                break;
            case -23:
                result = errorCode + ": Not Enough Space";
                break;
            case -24:
                result = errorCode + ": Connecection Refused";
                break;
            case -25:
                result = errorCode + ": Socket In Use";
                break;
            case -81000:
                result = errorCode + ": File Validation";
                break;
            case -81001:
                result = errorCode + ": DDU Unauthorized";
                break;
            case -81002:
                result = errorCode + ": Autho Token Empty";
                break;
            case -81003:
                result = errorCode + ": DDU Connect Select";
                break;
            case -81004:
                result = errorCode + ": DDU Request Build";
                break;
            case -81005:
                result = errorCode + ": DDU Response Parse";
                break;
            case -81006:
                result = errorCode + ": DDU Response Read";
                break;
            case -81007:
                result = errorCode + ": DDU UPLOAD REJECTED";
                break;
            default:
                result = errorCode + ": Unlisted";
                break;
        }
        return result;
    }
    
    /**
     * Returns one of the label constants above. Codes 4 and 14 share the "Need Prepare" label, and
     * any other unlisted value, such as -1 or 20, falls past the switch to VPN_DISABLE_UNKNOWN.
     */
    private static String describeVpnDisableReason(int disableReason) {

        switch (disableReason) {
            case 0:
                return VPN_REASON_NONE;
            case 1:
                return VPN_DISABLED_BY_USER;
            case 2:
                return VPN_DISABLED_BY_NO_DATA_CNT;
            case 3:
                return VPN_DISABLED_BY_SILENCE_PERIOD;
            case 4:
            case 14:
                return VPN_DISABLED_NEED_PREPARE;
            case 5:
                return VPN_DISABLED_BY_FAILOVER;
            case 6:
                return VPN_DISABLED_BY_IP_NOT_SUPPORT;
            case 7:
                return VPN_DISALBED_BY_POWER_SAVE_MODE;
            case 8:
                return VPN_DISABLED_BY_OTHER;
            case 9:
                return VPN_ENABLE_ERROR_ANDROID_5;
            case 10:
                return VPN_DISABLED_ESTABLISH_ILLEG_ARG;
            case 11:
                return VPN_DISABLED_ESTABLISH_ILLEG_STATE;
            case 12:
                return VPN_DISABLED_ESTABLISH_SEC;
            case 13:
                return VPN_DISABLED_ESTABLISH_ERROR;
            case 15:
                return VPN_DISABLED_ESTABLISH_NEED_REBOOT;
            case 16:
                return VPN_DISABLED_BY_HOTSPOT;
            case 17:
                return VPN_DISABLED_BY_DOZE;
            case 18:
                return VPN_DISABLED_BY_INVALID_STATE;
            case 19:
    	        return VPN_DISABLED_BY_OTHER_APP;
        }
        
        // Reached only when no case returned, because every listed case returns directly and there
        // is no default branch.
        return VPN_DISABLE_UNKNOWN;
    }

}
