/*
 * Reads and writes the app's saved settings and one-time flags, all kept in one private
 * SharedPreferences file named by PREFS_FILE_NAME. Each static method opens that file from the
 * given Context and then either reads one key with a fixed default or writes one key through an
 * Editor and commit(). Values therefore last across restarts, and the class holds no in-memory
 * state of its own. Most keys come as a getter and setter pair. A few methods do more: the install
 * time is written once and turned into a remaining-hours count, a retry gate compares a stored
 * timestamp against a 24 hour window, and the show_toast key is shared by two separate flag pairs.
 */
package com.pelvitec.vpnui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Calendar;

/**
 * Holds only static members. A Context is needed just to reach the preferences file, and
 * getSharedPreferences resolves a name per app, not per component, so any Context of the app opens
 * the same file.
 */
public class Z7Prefs {
    /**
     * Each string names one entry in the single preferences file. Changing a string's value would
     * leave any data already saved under the old text unread, because readers and writers look
     * entries up by this exact text.
     */
    public static final String FIREBASE_TOPIC_SUBSCRIPTION = "firebase_topic_subscription";
    /**
     * Every accessor below passes this name with MODE_PRIVATE, so they all share one store that
     * only this app can read.
     */
    public static final String PREFS_FILE_NAME = "vpn_prefs";
    public static final String KEY_PRIVACY_BLOCKING_ENABLED = "privacy_blocking_enabled";
    public static final String KEY_NOTIFICATION_ENABLED = "notification_enabled";
    public static final String KEY_TRACKER_BLOCKING_ENABLED = "privacy_tracker_enabled";
    public static final String KEY_CERT_INSTALLED = "cert_installed";
    public static final String KEY_TERMS_AGREED = "vpn_terms_agreed";
    public static final String KEY_SHOW_TOAST = "show_toast";
    public static final String KEY_SSL_ALERT_SEEN = "ssl_alert_seen";
    public static final String KEY_CONGRATS_TOAST_SEEN = "seen_congrats_toast";
    public static final String KEY_VPN_DISALBED_FROM_ADCLEAR_OR_NOTIFICATION_BAR_WARNING_SHOW = "vpn_disalbed_from_adclear_or_notification_bar_warning_show";
    public static final String KEY_VPN_REENABLE_PROMPT_ENABLED = "vpn_reenable_prompt_enabled";
    public static final String KEY_VPN_AUTORESTART_ENABLED = "vpn_autorestart_enabled";
    public static final String KEY_VPN_PERMISSION_DIALOG_HANDLED = "vpn_permission_dialog_handled";
    public static final String KEY_SETUP_COMPLETE = "oc_setup_complete";
    public static final String KEY_VIEW_LOG_ENABLED = "view_log_enabled";
    public static final String KEY_USER_WANT_CERT = "user_want_cert";
    public static final String KEY_REBOOT_VPN_CONNECT = "reboot_vpn_connect";
    public static final String KEY_ADDITIONAL_FILTERS_ENABLED = "additional_filters_enabled";
    public static final String KEY_PRIVACY_HELP_COMPLETE = "privacy_help_complete";
    public static final String KEY_DATA_HELP_COMPLETE = "data_help_complete";
    public static final String KEY_QOE_HELP_COMPLETE = "qoe_help_complete";
    public static final String KEY_PROTECT_HELP_COMPLETE = "protect_help_complete";
    public static final String KEY_SAVINGS_HELP_COMPLETE = "savings_help_complete";
    public static final String KEY_ENABLE_MORE_SETTINGS = "more_settings";
    public static final String KEY_DATAPLAN_SETUP_COMPLETE = "data_plan_setup_complete";
    public static final String KEY_DAILY_AD_COUNT = "daily_ad_count";
    public static final String KEY_SYNC_TIME = "set_sync_time";
    public static final String KEY_LAST_RECORDED_DAY = "last_recorded_day";
    public static final String KEY_DEFAULT_SMS_APP = "default_sms_app";
    public static final String GOOGLE_LOCATION_CONNECT_RETRY_TIME = "location_connect_retry_time";
    public static final String KEY_ENABLE_DATA_RESTRICT_DETECT = "enable_data_restrict_detect";
    public static final String KEY_ALLOW_ENABLE_VPN_AT_STARTUP = "allow_enable_vpn_at_startup";
    public static final String WIDGET_ENABLED = "widget_enabled";
    /**
     * Equals 60 minutes × 60 seconds × 1000 ms = 3,600,000. The elapsed-hour math divides by it
     * and truncates, so 7,199,999 ms counts as one hour.
     */
    public static final long ONE_HOUR_IN_MSECS = 60 * 60 * 1000L;
    public static final String KEY_LAST_UPGRADE_ALERT_TIME = "last_upgrade_alert_time";
    public static final String KEY_BLOCK_ALL_DIALOG_SHOWN = "block_all_dialog_shown";
    public static final String KEY_ONBOARDING_SHOWN = "onboarding_shown";
    public static final String KEY_EASYLIST_DIALOG_SHOWN = "easylist_dialog_shown";
    public static final String KEY_MANAGE_APPS_DIALOG_SHOWN = "manageAppsDialogShown";
    public static final String KEY_BYPASSED_APPS_DIALOG_SHOWN = "bypassedAppsDialogShown";
    public static final String KEY_SKIP_TUTORIAL = "skipTutorial";
    public static final String LOWER_THRESHOLD = "lower_threshold";
    public static final String UPPER_THRESHOLD = "upper_threshold";
    public static final String SW_INSTALL_TIME = "sw_install_time";


    /**
     * Private so that callers use the class only through its static members.
     */
    private Z7Prefs() {

    }


    /**
     * Writing default SMS app package to prefs
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean setDefaultSMS(Context context, String packageName) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
        ed.putString(Z7Prefs.KEY_DEFAULT_SMS_APP, packageName);
        // commit() writes on the calling thread and returns whether the write reached storage, and
        // that result is returned here. A null packageName removes the key, so getDefaultSMS then
        // falls back to its sentinel.
        return ed.commit();
    }

    /**
     * If default SMS app is set, return the package name of that SMS app
     * else returns None
     *
     * @param context
     * @return
     */
    public static String getDefaultSMS(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // The fallback is the literal text "None", not null, so callers must compare against that
        // string to learn that no app is stored.
        return prefs.getString(Z7Prefs.KEY_DEFAULT_SMS_APP, "None");
    }

    public static boolean userEnablePrivacy(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so privacy blocking reads as on until false is stored under this key.
        return prefs.getBoolean(Z7Prefs.KEY_PRIVACY_BLOCKING_ENABLED, true);
    }

    public static boolean userEnableTrackers(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, like privacy blocking, until false is stored under this key.
        return prefs.getBoolean(Z7Prefs.KEY_TRACKER_BLOCKING_ENABLED, true);
    }

    public static boolean isNotificationViewable(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so notifications read as viewable until setNotificationViewable stores
        // false.
        return prefs.getBoolean(Z7Prefs.KEY_NOTIFICATION_ENABLED, true);
    }

    public static boolean setNotificationViewable(Context context, boolean flag){
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Returns commit()'s result. The same key is read by isNotificationViewable.
        return prefs.edit().putBoolean(Z7Prefs.KEY_NOTIFICATION_ENABLED, flag).commit();
    }
    
    public static long getSyncTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);

        // defaults to one day
        return prefs.getLong(Z7Prefs.KEY_SYNC_TIME, 86400000L);
    }
    
    public static boolean setSyncTime(Context ctx, long timeInMillis) {
        SharedPreferences prefs = ctx.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Stores any long with no range check. Zero or negative values are kept and returned by
        // getSyncTime as given.
        return prefs.edit().putLong(Z7Prefs.KEY_SYNC_TIME, timeInMillis).commit();
    }

    // firebase topic subscription
    public static String firebaseTopicSubscription(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Returns the last string stored by setTopicSubscription, or "0" when nothing has been
        // stored under this key.
        return prefs.getString(FIREBASE_TOPIC_SUBSCRIPTION, "0");
    }


    public static Boolean setTopicSubscription(Context context, String versionNumber) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // The result is a boxed Boolean built from commit()'s outcome. Callers that assign it to a
        // boolean unbox it.
        return prefs.edit().putString(FIREBASE_TOPIC_SUBSCRIPTION, versionNumber).commit();
    }


    public static boolean isVPNAutoStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to true, so auto-restart reads as enabled until setVPNAutoStart stores false.
        return prefs.getBoolean(KEY_VPN_AUTORESTART_ENABLED, true);
    }

    public static boolean setVPNAutoStart(Context context, boolean returnVal) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // returnVal is the flag value stored, and the method returns commit()'s result.
        return prefs.edit().putBoolean(KEY_VPN_AUTORESTART_ENABLED, returnVal).commit();
    }

    /**
     * Checks if a VPN re-enable prompt should be shown.
     *
     * @param context an instance of Context
     * @return boolean TRUE if the re-enable prompt is to be shown; defaults to TRUE.
     */
    public static boolean isVPNReactivePromptEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_VPN_REENABLE_PROMPT_ENABLED, true);
    }


    public static boolean setVPNReactivePromptEnabled(Context context, boolean showPrompt) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Stores showPrompt as given. isVPNReactivePromptEnabled reads it back with a default of
        // true.
        return prefs.edit().putBoolean(KEY_VPN_REENABLE_PROMPT_ENABLED, showPrompt).commit();
    }


    public static boolean isDisabledFromAdclearOrNotificationBarWarningShow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so this warning flag reads as set until the paired setter stores
        // false.
        return prefs.getBoolean(KEY_VPN_DISALBED_FROM_ADCLEAR_OR_NOTIFICATION_BAR_WARNING_SHOW, true);
    }

    public static boolean setDisabledFromAdclearOrNotificationBarWarningShow(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.edit().putBoolean(KEY_VPN_DISALBED_FROM_ADCLEAR_OR_NOTIFICATION_BAR_WARNING_SHOW, flag).commit();
    }

    public static boolean showToast(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Reads the same show_toast key as isVPNFirstInstall but with default false. Before any
        // write, showToast returns false while isVPNFirstInstall returns true.
        return prefs.getBoolean(KEY_SHOW_TOAST, false);
    }

    public static boolean setShowToast(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Writing true here also makes isVPNFirstInstall return true, because both getters read
        // show_toast.
        return prefs.edit().putBoolean(KEY_SHOW_TOAST, true).commit();
    }

    // Shares the show_toast key; true until setVPNFirstInstall is called
    public static boolean isVPNFirstInstall(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_SHOW_TOAST, true);
    }

    public static boolean setVPNFirstInstall(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Writing false here also makes showToast return false. Whichever of setShowToast and
        // setVPNFirstInstall ran last decides both getters.
        return prefs.edit().putBoolean(KEY_SHOW_TOAST, false).commit();
    }

    public static boolean seenCongratsToast(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to false until setCongratsToast runs.
        return prefs.getBoolean(KEY_CONGRATS_TOAST_SEEN, false);
    }

    public static boolean setCongratsToast(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Only true is written here, and no method in this class writes false to this key, so once
        // set the flag stays set.
        return prefs.edit().putBoolean(KEY_CONGRATS_TOAST_SEEN, true).commit();
    }


    public static boolean seenSSLAlert(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to false, meaning the SSL alert counts as unseen.
        return prefs.getBoolean(KEY_SSL_ALERT_SEEN, false);
    }

    public static boolean setSeenSSLAlert(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // One-way flag: no method in this class stores false under KEY_SSL_ALERT_SEEN.
        return prefs.edit().putBoolean(KEY_SSL_ALERT_SEEN, true).commit();
    }

    public static boolean isCertInstalled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to false. Unlike the one-way flags, setCertInstalled takes an explicit status,
        // so the value can be cleared again.
        return prefs.getBoolean(KEY_CERT_INSTALLED, false);
    }

    public static boolean setCertInstalled(Context ctx, boolean installStatus) {
        SharedPreferences prefs = ctx.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Stores installStatus as given and returns commit()'s result.
        return prefs.edit().putBoolean(KEY_CERT_INSTALLED, installStatus).commit();
    }


    public static boolean isShowRebootVPNConnectedKeyExisting(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // contains() tells a key that was never written apart from one written as true. The getter
        // below cannot do this, because its default is also true.
        return prefs.contains(KEY_REBOOT_VPN_CONNECT);
    }

    public static boolean isShowRebootVPNConnectDialog(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // A missing key reads as true. Use isShowRebootVPNConnectedKeyExisting to learn whether a
        // value was ever stored.
        return prefs.getBoolean(KEY_REBOOT_VPN_CONNECT, true);
    }

    public static boolean setShowRebootVPNConnectDialog(Context ctx, boolean enabled) {
        SharedPreferences prefs = ctx.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Storing false here makes both the existence check and the getter report a written value.
        return prefs.edit().putBoolean(KEY_REBOOT_VPN_CONNECT, enabled).commit();
    }


    public static boolean isTermsAgreed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to false until setTermsAgreed runs.
        return prefs.getBoolean(KEY_TERMS_AGREED, false);
    }

    public static boolean setTermsAgreed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // One-way: only true is written, and nothing in this class resets KEY_TERMS_AGREED.
        return prefs.edit().putBoolean(KEY_TERMS_AGREED, true).commit();
    }


    public static boolean isSetupComplete(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Reads the key whose stored text is "oc_setup_complete", with default false.
        return prefs.getBoolean(KEY_SETUP_COMPLETE, false);
    }

    public static boolean setSetupComplete(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // One-way flag: only true is ever written here.
        return prefs.edit().putBoolean(KEY_SETUP_COMPLETE, true).commit();
    }


    public static boolean isViewLogEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to false until EanbledViewLog runs.
        return prefs.getBoolean(KEY_VIEW_LOG_ENABLED, false);
    }

    public static boolean EanbledViewLog(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // EanbledViewLog only stores true. No method here turns the log view back off.
        return prefs.edit().putBoolean(KEY_VIEW_LOG_ENABLED, true).commit();
    }

    public static boolean isAdditionalFiltersEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so additional filters read as off until enabledAdditionalFilters
        // stores true.
        return prefs.getBoolean(KEY_ADDITIONAL_FILTERS_ENABLED, false);
    }

    public static boolean enabledAdditionalFilters(Context context, boolean isEnable) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Stores isEnable as given, so this setter can both switch the filters on and switch them
        // off.
        return prefs.edit().putBoolean(KEY_ADDITIONAL_FILTERS_ENABLED, isEnable).commit();
    }


    /**
     * Data plan complete information is set.
     **/
    public static boolean isDataPlanSet(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to false until DataPlanSet runs.
        return prefs.getBoolean(KEY_DATAPLAN_SETUP_COMPLETE, false);
    }

    public static boolean DataPlanSet(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // DataPlanSet writes only true, so isDataPlanSet stays true from then on.
        return prefs.edit().putBoolean(KEY_DATAPLAN_SETUP_COMPLETE, true).commit();
    }


    public static boolean doUserWantCert(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to true, so the certificate counts as wanted until setUserWantCert stores
        // false.
        return prefs.getBoolean(KEY_USER_WANT_CERT, true);
    }

    public static boolean setUserWantCert(Context ctx, boolean wantCert) {
        SharedPreferences prefs = ctx.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);

        return prefs.edit().putBoolean(KEY_USER_WANT_CERT, wantCert).commit();
    }


    public static boolean isMoreSettingsEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to false until enableMoreSettings runs.
        return prefs.getBoolean(KEY_ENABLE_MORE_SETTINGS, false);
    }

    public static boolean enableMoreSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // One-way: only true is stored under KEY_ENABLE_MORE_SETTINGS.
        return prefs.edit().putBoolean(KEY_ENABLE_MORE_SETTINGS, true).commit();
    }

    public static boolean setSWInstalltime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // The getLong default of 0 marks the case where no install time has been recorded yet.
        long swInstallTime = prefs.getLong(SW_INSTALL_TIME, 0);
        // The current time is written only while the stored value is 0, so repeated calls keep the
        // first timestamp rather than moving it forward.
        if (swInstallTime == 0) {
            // Opens the file again through context instead of reusing prefs, and both refer to the
            // same file. getTimeInMillis() gives milliseconds since the epoch, so the stored value
            // does not depend on the time zone.
            return context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE).edit().putLong(SW_INSTALL_TIME, Calendar.getInstance().getTimeInMillis()).commit();
        }
        // A time is already recorded: reports success without writing anything.
        return true;
    }

    /** The install time kept under SW_INSTALL_TIME; 0 when none is recorded yet. */
    public static long getInstallTime(Context context) {
        return context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE).getLong(SW_INSTALL_TIME, 0);
    }

    public static boolean setInstallTime(Context context, long time) {
        // Overwrites without the zero check that setSWInstalltime uses. Storing 0 here makes the
        // next setSWInstalltime call record the current time again.
        return context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE).edit().putLong(SW_INSTALL_TIME, time).commit();
    }

    /**
     * Counts down a 24 hour window from the recorded install time. Example: an install 90 minutes
     * ago gives 5,400,000 ms, which is 1 whole hour, so the result is 23. An install 30 hours ago
     * gives 24 − 30 = −6, so the value goes negative once the window has passed.
     */
    public static int hoursremaining(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // With no install time stored, the default 0 is used. The elapsed time is then measured
        // from the epoch, and the result is a large negative number.
        long swInstallTime = prefs.getLong(SW_INSTALL_TIME, 0);
        Calendar currentTime = Calendar.getInstance();
        long diffInMsec = currentTime.getTimeInMillis() - swInstallTime;
        // Integer division truncates toward zero, so partial hours do not count. A clock set
        // before the install time makes diffInMsec negative and the result 24 or more.
        int hoursElapsed = (int) (diffInMsec / ONE_HOUR_IN_MSECS);
        return 24 - hoursElapsed;
    }

    public static boolean resetGoogleLocationConnectRetryTime(Context context) {
        // Stores the current time as the start of the wait. canGoogleLocationConnectRetry returns
        // false for the next 24 hours.
        return context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE).edit().putLong(GOOGLE_LOCATION_CONNECT_RETRY_TIME, Calendar.getInstance().getTimeInMillis()).commit();
    }

    public static boolean canGoogleLocationConnectRetry(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // With no reset stored, the default 0 places the start at the epoch, so a retry is allowed
        // at once.
        long googleLocationRetryTime = prefs.getLong(GOOGLE_LOCATION_CONNECT_RETRY_TIME, 0);
        Calendar currentTime = Calendar.getInstance();
        long diffInMsec = currentTime.getTimeInMillis() - googleLocationRetryTime;
        // retry is after 24 hours
        int hoursElapsed = (int) (diffInMsec / ONE_HOUR_IN_MSECS);
        // Example: a reset 23 h 59 m ago truncates to 23 and gives false, while exactly 24 h gives
        // 24 and true. A clock moved back before the stored time makes the difference negative and
        // keeps the result false.
        return hoursElapsed >= 24;

    }

    public static boolean isOCDataRestrictDetectEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so detection of data restriction reads as on until false is stored.
        return prefs.getBoolean(KEY_ENABLE_DATA_RESTRICT_DETECT, true);
    }

    public static boolean enableOCDataRestrictDetect(Context context, boolean isEnable) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Stores isEnable as given and returns commit()'s result.
        return prefs.edit().putBoolean(KEY_ENABLE_DATA_RESTRICT_DETECT, isEnable).commit();
    }

    public static boolean isVPNPermissionDialogHandled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so the permission dialog counts as handled until false is stored.
        return prefs.getBoolean(KEY_VPN_PERMISSION_DIALOG_HANDLED, true);
    }

    public static boolean enableVPNPermissionDialogHandled(Context context, boolean isHandled) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Despite the method name, the flag is stored as given, and passing false clears it.
        return prefs.edit().putBoolean(KEY_VPN_PERMISSION_DIALOG_HANDLED, isHandled).commit();
    }

    public static boolean setWidgetEnabled(Context context, boolean isEnable) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Stores isEnable and returns commit()'s result. getWidgetEnabled reads it back.
        return prefs.edit().putBoolean(WIDGET_ENABLED, isEnable).commit();
    }

    public static boolean getWidgetEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so the widget reads as enabled before any write.
        return prefs.getBoolean(WIDGET_ENABLED, true);
    }

    public static void setLastUpgradeAlertTime(Context context, long noalerttime) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Stores any long as given. Because the method returns void, commit()'s result is dropped
        // and a failed write is not reported.
        prefs.edit().putLong(KEY_LAST_UPGRADE_ALERT_TIME, noalerttime).commit();
    }

    public static long getLastUpgradeAlertTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Returns 0L when no alert time has been stored, so callers can treat 0 as "never".
        return prefs.getLong(KEY_LAST_UPGRADE_ALERT_TIME, 0L);
    }

    public static void setBlockAllDialogShown(Context context, boolean isShown) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Void setter: the flag is stored but commit()'s result is discarded.
        prefs.edit().putBoolean(KEY_BLOCK_ALL_DIALOG_SHOWN, isShown).commit();
    }

    public static boolean getBlockAllDialogShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so the block-all dialog counts as not yet shown.
        return prefs.getBoolean(KEY_BLOCK_ALL_DIALOG_SHOWN, false);
    }

    public static void setOnboardingShown(Context context, boolean isShown) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Stores isShown as given. The write result is not returned.
        prefs.edit().putBoolean(KEY_ONBOARDING_SHOWN, isShown).commit();
    }

    public static boolean getOnboardingShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to false until setOnboardingShown stores true.
        return prefs.getBoolean(KEY_ONBOARDING_SHOWN, false);
    }


    public static void setEasyListDialogShown(Context context, boolean isShown) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Stores isShown under KEY_EASYLIST_DIALOG_SHOWN. The write result is not returned.
        prefs.edit().putBoolean(KEY_EASYLIST_DIALOG_SHOWN, isShown).commit();
    }

    public static boolean getEasyListDialogShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so the dialog counts as not yet shown.
        return prefs.getBoolean(KEY_EASYLIST_DIALOG_SHOWN, false);
    }

    public static void setManageAppsDialogShown(Context context, boolean isShown) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // The stored key text is camelCase ("manageAppsDialogShown"), unlike most keys here, and
        // readers must use the same constant.
        prefs.edit().putBoolean(KEY_MANAGE_APPS_DIALOG_SHOWN, isShown).commit();
    }

    public static boolean getManageAppsDialogShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to false until setManageAppsDialogShown stores true.
        return prefs.getBoolean(KEY_MANAGE_APPS_DIALOG_SHOWN, false);
    }

    public static void setBypassedAppsDialogShown(Context context, boolean isShown) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Stores isShown under the camelCase key "bypassedAppsDialogShown".
        prefs.edit().putBoolean(KEY_BYPASSED_APPS_DIALOG_SHOWN, isShown).commit();
    }

    public static boolean getBypassedAppsDialogShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so the dialog counts as not yet shown.
        return prefs.getBoolean(KEY_BYPASSED_APPS_DIALOG_SHOWN, false);
    }

    public static void setSkippedTutorial(Context context, boolean isSkipped) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Stores isSkipped under the key text "skipTutorial".
        prefs.edit().putBoolean(KEY_SKIP_TUTORIAL, isSkipped).commit();
    }

    public static boolean getSkippedTutorial(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to false, so the tutorial counts as not skipped before any write.
        return prefs.getBoolean(KEY_SKIP_TUTORIAL, false);
    }

    public static boolean getVPNIntroComplete(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // The key is an inline literal rather than a constant, so this getter and
        // setVPNIntroComplete must keep the identical text "keyVPNIntro".
        return prefs.getBoolean("keyVPNIntro", false);
    }

    public static void setVPNIntroComplete(Context context, boolean isIntroComplete) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Writes to the same "keyVPNIntro" literal that getVPNIntroComplete reads.
        prefs.edit().putBoolean("keyVPNIntro", isIntroComplete).commit();
    }

    public static void setShowIPV6Dialog(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // The inline key "KEY_IPV6_NOTIFY" must match the text used in showIPV6Dialog exactly.
        prefs.edit().putBoolean("KEY_IPV6_NOTIFY", value).commit();
    }

    public static boolean showIPV6Dialog(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to true, so the IPv6 dialog is due until setShowIPV6Dialog stores false.
        return prefs.getBoolean("KEY_IPV6_NOTIFY", true);
    }

    public static void setFirefoxCertificateDialogShown(Context context, boolean isShown) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Inline key "firefoxCertificateDialogShown", which is shared with the getter below.
        prefs.edit().putBoolean("firefoxCertificateDialogShown", isShown).commit();
    }

    public static boolean getFirefoxCertificateDialogShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to false, so the dialog counts as not yet shown.
        return prefs.getBoolean("firefoxCertificateDialogShown", false);
    }

    public static boolean getAppsAnalyzed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to false, so apps count as not analyzed until setAppsAnalyzed stores true.
        return prefs.getBoolean("KEY_APP_ANALYZED", false);
    }

    public static void setAppsAnalyzed(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Writes the same "KEY_APP_ANALYZED" literal that getAppsAnalyzed reads.
        prefs.edit().putBoolean("KEY_APP_ANALYZED", flag).commit();
    }

    public static boolean getFilterLogTutorialShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to false until setFilterLogTutorialShown stores true.
        return prefs.getBoolean("filterLogTutorialShown", false);
    }

    public static void setFilterLogTutorialShown(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Writes the same "filterLogTutorialShown" literal that getFilterLogTutorialShown reads.
        prefs.edit().putBoolean("filterLogTutorialShown", flag).commit();
    }

    public static boolean getDomainWhitelistDialogShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to false, so the whitelist dialog counts as not yet shown.
        return prefs.getBoolean("domainWhitelistDialogShown", false);
    }

    public static void setDomainWhitelistDialogShown(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Writes the same "domainWhitelistDialogShown" literal that the getter reads.
        prefs.edit().putBoolean("domainWhitelistDialogShown", flag).commit();
    }


    public static boolean getShowAppManageLikelyDesc(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to true, so this description shows until setShowAppManageLikelyDesc stores
        // false. The unlikely and bypassed descriptions work the same way with their own keys.
        return prefs.getBoolean("appManagementLikelyDesc", true);
    }

    public static void setShowAppManageLikelyDesc(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Stores flag under "appManagementLikelyDesc". The write result is not returned.
        prefs.edit().putBoolean("appManagementLikelyDesc", flag).commit();
    }

    public static boolean getShowAppManageUnlikelyDesc(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to true, like the likely description, but is kept under its own key.
        return prefs.getBoolean("appManagementUnlikelyDesc", true);
    }

    public static void setShowAppManageUnlikelyDesc(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Stores flag under "appManagementUnlikelyDesc".
        prefs.edit().putBoolean("appManagementUnlikelyDesc", flag).commit();
    }

    public static boolean getShowAppManageBypassedDesc(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to true until setShowAppManageBypassedDesc stores false.
        return prefs.getBoolean("appManagementBypassedDesc", true);
    }

    public static void setShowAppManageBypassedDesc(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Stores flag under "appManagementBypassedDesc".
        prefs.edit().putBoolean("appManagementBypassedDesc", flag).commit();
    }

    public static boolean getInstallSurveyDialogShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to false, so the install survey counts as not yet shown.
        return prefs.getBoolean("installSurveyDialogShown", false);
    }

    public static void setInstallSurveyDialogShown(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Stores flag under "installSurveyDialogShown". The write result is not returned.
        prefs.edit().putBoolean("installSurveyDialogShown", flag).commit();
    }

    public static boolean getDaySurveyDialogShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to false, kept apart from the install survey flag.
        return prefs.getBoolean("daySurveyDialogShown", false);
    }

    public static void setDaySurveyDialogShown(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Stores flag under "daySurveyDialogShown".
        prefs.edit().putBoolean("daySurveyDialogShown", flag).commit();
    }

    public static void setShowSurveys(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Stores the surveys choice under "showSurveysSelected". getShowSurveys reads it back.
        prefs.edit().putBoolean("showSurveysSelected", flag).commit();
    }

    public static boolean getShowSurveys(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Z7Prefs.PREFS_FILE_NAME,
                Context.MODE_PRIVATE);
        // Defaults to true, so surveys count as wanted until setShowSurveys stores false.
        return prefs.getBoolean("showSurveysSelected", true);
    }

}
