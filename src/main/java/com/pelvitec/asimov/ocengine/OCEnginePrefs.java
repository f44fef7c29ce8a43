/*
 * Typed static accessors over the TablePreference singleton, each pairing a fixed key with a
 * default that is returned while nothing is stored. Every read and write goes to the table
 * immediately, so no value is cached in this class. The key strings are the stored identity, so
 * changing one makes the old value unreachable and the getter falls back to its default.
 */
package com.pelvitec.asimov.ocengine;

/**
 * The engine's own settings, kept in the engine_preference table of EnginePreference.db. The
 * version code, the two YouTube flags and the notification flag ("set_list") are seeded there
 * from the older vpn_prefs when the database is created.
 */
public class OCEnginePrefs {
    private static final String VERSION_CODE = "VERSION_CODE";
    private static final String UPGRADE_TIME = "UPGRADE_TIME";
    private static final String LEGACY_USER = "LEGACY_USER";
    /**
     * The key is "set_list" rather than a name like the others, and it must stay that way to match
     * the seeded values.
     */
    private static final String SHOW_NOTIFICATION = "set_list";
    private static final String EVENT_CERT_REPORTED = "KEY_EVENT_CERT_REPORTED";
    private static final String EVENT_NO_CERT_REPORTED = "KEY_EVENT_NO_CERT_REPORTED";
    private static final String YOUTUBE_EXPLAINATION_SHOWN = "KEY_YOUTUBE_EXPLAINATION_SHOWN";
    private static final String YOUTUBE_REBOOT_EXPLAINATION_SHOWN = "KEY_YOUTUBE_REBOOT_EXPLAINATION_SHOWN";

    /**
     * A private constructor with no other constructors, so the class is only used through its
     * static methods.
     */
    private OCEnginePrefs() {
    }

    /**
     * The version code the engine last ran with; 0 before its first start.
     */
    public static int getVersionCode() {
        return TablePreference.getInstance().getIntPreference(VERSION_CODE, 0);
    }

    public static void setVersionCode(int versionCode) {
        TablePreference.getInstance().putIntPreference(VERSION_CODE, versionCode);
    }

    /**
     * When the app was last upgraded; 0 when it never was.
     */
    public static long getUpgradeTime() {
        return TablePreference.getInstance().getLongPreference(UPGRADE_TIME, 0L);
    }

    public static void setUpgradeTime(long time) {
        TablePreference.getInstance().putLongPreference(UPGRADE_TIME, time);
    }

    /**
     * True once the app has been upgraded over an older version.
     */
    public static boolean getLegacyUser() {
        return TablePreference.getInstance().getBooleanPreference(LEGACY_USER, false);
    }

    public static void setLegacyUser(boolean legacy) {
        TablePreference.getInstance().putBooleanPreference(LEGACY_USER, legacy);
    }

    public static boolean getShowNotificationEnable() {
        // This is the only flag that defaults to true: notifications stay on until something
        // stores false.
        return TablePreference.getInstance().getBooleanPreference(SHOW_NOTIFICATION, true);
    }

    public static void setShowNotificationEnable(boolean enable) {
        TablePreference.getInstance().putBooleanPreference(SHOW_NOTIFICATION, enable);
    }

    public static boolean isEventCertReported() {
        // Each boolean getter reads false until its setter has stored true. Setting false stores
        // the value rather than removing the key, and reads the same as never set.
        return TablePreference.getInstance().getBooleanPreference(EVENT_CERT_REPORTED, false);
    }

    public static void setEventCertReported(boolean reported) {
        TablePreference.getInstance().putBooleanPreference(EVENT_CERT_REPORTED, reported);
    }

    public static boolean isEventNoCertReported() {
        return TablePreference.getInstance().getBooleanPreference(EVENT_NO_CERT_REPORTED, false);
    }

    public static void setEventNoCertReported(boolean reported) {
        TablePreference.getInstance().putBooleanPreference(EVENT_NO_CERT_REPORTED, reported);
    }

    public static boolean isYoutubeExplainationShown() {
        // The same rule holds here: false until stored, and the stored value is returned from then
        // on.
        return TablePreference.getInstance().getBooleanPreference(YOUTUBE_EXPLAINATION_SHOWN, false);
    }

    public static void setYoutubeExplainationShown(boolean shown) {
        TablePreference.getInstance().putBooleanPreference(YOUTUBE_EXPLAINATION_SHOWN, shown);
    }

    public static boolean isYoutubeRebootExplainationShown() {
        return TablePreference.getInstance().getBooleanPreference(YOUTUBE_REBOOT_EXPLAINATION_SHOWN, false);
    }

    public static void setYoutubeRebootExplainationShown(boolean shown) {
        TablePreference.getInstance().putBooleanPreference(YOUTUBE_REBOOT_EXPLAINATION_SHOWN, shown);
    }
}
