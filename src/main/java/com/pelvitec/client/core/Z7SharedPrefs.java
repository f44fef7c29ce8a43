/*
 * Detects changes in the app's version name and the OS release between runs by comparing each with
 * a copy stored through Prefs, and keeps three boolean flags under fixed keys. Each check
 * overwrites the stored value as soon as it differs, so a given change is noticed only once. On a
 * first run (nothing stored) or on any OS release change, the profile-update flag is set, and it
 * stays set until a caller passes false to setProfileUpdateNeeded.
 */
package com.pelvitec.client.core;

import android.os.Build;

import com.pelvitec.util.Logger;
import com.pelvitec.util.StringUtils;

public class Z7SharedPrefs {

    public static final String KEY_BINARY_VERSION = "binary_version";
    public static final String KEY_OS_BUILD_VERSION = "os_build_version";
    public static final String KEY_PROFILE_UPDATE_NEEDED = "profile_update_needed";
    /**
     * The stored key string differs from the constant's name, so existing data lives under
     * "configuration_update_needed".
     */
    public static final String KEY_CONFIGURATION_FULL_RESINK_NEEDED = "configuration_update_needed";
    public static final String KEY_STOP_BY_EXTERNAL_CMD = "stop_by_external_cmd";

    private final static Logger m_logger = Logger.getLogger(Z7SharedPrefs.class);

    /**
     * Returns true only when a non-empty stored version differs from the current one: stored "A",
     * current "B" gives true; stored "" (first run) gives false and sets the profile flag instead.
     */
    public static boolean checkClientBinaryVersion() {
        boolean retval = false;
        String cversion = Z7Shared.getVersionName();
        String lversion = Prefs.getString(KEY_BINARY_VERSION, "");

        // check if version has changed
        if(!lversion.equals(cversion)){
            retval = true;
            // Saved before returning, so a second call with the same version sees equal strings
            // and returns false.
            Prefs.putString(KEY_BINARY_VERSION, cversion);

            // when it was not empty, it means it was changed
            if(!StringUtils.isEmpty(lversion)){
                if(Logger.isDebug()){
                    m_logger.debug("Client version change detected, new version " + cversion);
                }
            }
            else{
                // no stored version, so the profile needs an update
                retval = false;
                setProfileUpdateNeeded(true);
            }
        }

        return retval;
    }

    /**
     * Unlike the binary check, this sets the profile flag both on a first run and on a real
     * change, and reports neither to the caller.
     */
    public static void checkOsBuildVersion() {
        String cversion = Build.VERSION.RELEASE;
        String lversion = Prefs.getString(KEY_OS_BUILD_VERSION, "");

        // check if version has changed
        if(!lversion.equals(cversion)){
            Prefs.putString(KEY_OS_BUILD_VERSION, cversion);

            // when it was not empty, it means it was changed
            if(!StringUtils.isEmpty(lversion)){
                if(Logger.isDebug()){
                    m_logger.debug("OS version change detected, new version " + cversion);
                }
            }
            setProfileUpdateNeeded(true);
        }
    }
    
    public static void setProfileUpdateNeeded(boolean value) {
        Prefs.putBoolean(KEY_PROFILE_UPDATE_NEEDED, value);
    }

    /**
     * Reads false when the flag was never written.
     */
    public static boolean isUpdateProfileNeeded() {
        return Prefs.getBoolean(KEY_PROFILE_UPDATE_NEEDED, false);
    }

    public static void setConfigurationFullResinkNeeded(boolean value) {
        Prefs.putBoolean(KEY_CONFIGURATION_FULL_RESINK_NEEDED, value);
    }

    public static boolean isConfgurationFullResinkNeeded() {
        return Prefs.getBoolean(KEY_CONFIGURATION_FULL_RESINK_NEEDED, false);
    }

    public static void setStoppedByExternalCmd(boolean value) {
        Prefs.putBoolean(KEY_STOP_BY_EXTERNAL_CMD, value);
    }

    public static boolean isStoppedByExternalCmd() {
        return Prefs.getBoolean(KEY_STOP_BY_EXTERNAL_CMD, false);
    }

}
