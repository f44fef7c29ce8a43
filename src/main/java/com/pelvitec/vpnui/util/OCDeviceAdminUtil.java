/*
 * Manages this app's device administrator component through DevicePolicyManager, tied to the
 * Activity given at construction. Most actions first check that the admin is active; if it is not,
 * they log and return false or do nothing. The nested receiver logs admin events and reports to
 * the service API when admin is disabled. A separate method reads the screen lock kind by
 * reflection on a hidden platform class and returns flags matching OCScreenLockType.
 */
package com.pelvitec.vpnui.util;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.pelvitec.adclear.R;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OCDeviceAdminUtil {
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private Activity activity;
    private static final Logger logger = Logger.getLogger(OCDeviceAdminUtil.class);

    public OCDeviceAdminUtil(Activity context) {
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The component names the nested receiver, so it is what the system activates and what
        // every policy call below is made against.
        adminComponent = new ComponentName(context, OCDeviceAdminReceiver.class);
        activity = context;
    }

    /**
     * @return true if device admin app is currently active
     */
    public boolean isActiveAdmin() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean isUninstallBlocked() {
        boolean isBlocked = false;
        if (isActiveAdmin()) {
            isBlocked = devicePolicyManager.isUninstallBlocked(adminComponent, Z7Shared.getPackageName());
        }
        return isBlocked;
    }

    /**
     * @return intent that can be used to allow user to enable device administration (brings native android popup)
     */
    public Intent getDeviceAdminAccessIntent() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        // The explanation text is read from the activity's resources and shown on the system
        // consent screen.
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.oc_device_activate_admin_description));
        return intent;
    }

    /**
     * resets lock screen on device
     *
     * @return true if lock reset successfully done
     */
    public boolean resetLockScreen() {
        boolean success = false;
        if (isActiveAdmin()) {
            // An empty password clears the lock. RESET_PASSWORD_REQUIRE_ENTRY stops other admins
            // from changing the password again until the user has entered it.
            success = devicePolicyManager.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
            logger.info("reset screen lock: " + success);
        } else {
            logger.error("resetLockScreen not done due to not active admin");
        }
        return success;
    }

    public void uninstallSelf() {
        logger.debug("Uninstalling device admin");
        if (!isActiveAdmin()){
            logger.debug("Device admin not installed");
            return;
        }

        // Removal errors are only logged, and the method returns normally in both cases.
        try {
            devicePolicyManager.removeActiveAdmin(adminComponent);
        } catch (Exception e) {
            logger.error("Error removing device admin", e);
        }

        logger.debug("Device admin uninstall successful");
    }

    /**
     * Sets lock on device screen
     *
     * @param pinCode lock pin code
     * @return true if lock done
     */
    public boolean setLockPin(String pinCode) {
        boolean success = false;
        // On API 24 (N) and later, this branch only logs and returns false without calling
        // resetPassword.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            logger.error("Can not set lock screen blank for this version: " + Build.VERSION.SDK_INT);
        } else {
            // The current lock is cleared first, the new pin is only set if that succeeded
            if(!resetLockScreen()) {
                logger.error("Could not safely set empty screen lock");
            } else if (isActiveAdmin()) {
                // With pinCode 1234 on an older device, the lock is first cleared, then set to
                // 1234 with the same require-entry flag. A false from either call makes the method
                // return false.
                success = devicePolicyManager.resetPassword(pinCode, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                logger.info("setLockPin: " + success);
            } else {
                logger.error("setLockPin not done due to not active admin ");
            }
        }
        return success;
    }

    /**
     * Registered as the admin component by the constructor; each callback logs, and only
     * onDisabled does anything further.
     */
    public static class OCDeviceAdminReceiver extends DeviceAdminReceiver {
        private static final Logger logger = Logger.getLogger(OCDeviceAdminReceiver.class);

        @Override
        public void onEnabled(Context context, Intent intent) {
            logger.info("====== OCDeviceAdminReceiver::onEnabled ");
        }

        @Override
        public void onDisabled(Context context, Intent intent) {
            logger.info("====== OCDeviceAdminReceiver::onDisabled ");
            try {
                // When admin is disabled, a predicted uninstall is reported with the app name from
                // resources. Any failure is logged and ignored, so the callback still returns
                // normally.
                ServiceAPIManager.getInstance().reportAppUninstallPredicting(context.getResources().getString(com.pelvitec.util.R.string.app_name));
            } catch (Exception e) {
                if (Logger.isError()) logger.error("Can't reportAppUninstallPredicting", e);
            }
        }

        @Override
        public void onPasswordChanged(Context context, Intent intent) {
            logger.info("====== OCDeviceAdminReceiver::onPasswordChanged ");
        }
    }

    /**
     * Returns the current screen lock type. Use flags to decide if it is a lock pattern or lock password.
     * use {@link OCScreenLockType} to find results
     * @return {@link OCScreenLockType}
     */
    public int getCurrentScreenLockType() {
        // Uses reflection on the hidden LockPatternUtils class
        int flags;
        try {
            // A missing class, method or constructor, or a failing invocation, yields
            // DETETION_FAILURE instead of an exception.
            Class<?> lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");

            try {
                Method methodpassword = lockPatternUtilsClass.getDeclaredMethod("isLockPasswordEnabled");
                Method methodpattern = lockPatternUtilsClass.getDeclaredMethod("isLockPatternEnabled");

                Constructor<?> ctor = lockPatternUtilsClass.getConstructor(Context.class);
                Object lockPatternUtils = ctor.newInstance(activity.getApplicationContext());

                // setAccessible lets the invocations proceed even when the methods are not public.
                methodpassword.setAccessible(true);
                methodpattern.setAccessible(true);

                // Both methods take no arguments, so a null argument array is passed.
                Object resultpassword = methodpassword.invoke(lockPatternUtils, (Object[]) null);
                Object resultpattern = methodpattern.invoke(lockPatternUtils, (Object[]) null);

                // The password flag sets bit 0 and the pattern flag sets bit 1. Password on with
                // pattern off gives 1 (PASS_CODE), pattern only gives 2 (PATTERN), neither gives 0
                // (NONE), and both give 3.
                flags = (((boolean) resultpassword) ? 0x01 : 0x00) | (((boolean) resultpattern) ? 0x02 : 0x00); // convert to int
                logger.info("======= Lockdetection return =" + flags);
            } catch (NoSuchMethodException e) {
                logger.error("======= NoSuchMethodException =", e);
                flags = OCScreenLockType.DETETION_FAILURE;
            } catch (IllegalArgumentException e) {
                logger.error("======= IllegalArgumentException =", e);
                flags = OCScreenLockType.DETETION_FAILURE;
            } catch (IllegalAccessException e) {
                logger.error("======= IllegalAccessException =", e);
                flags = OCScreenLockType.DETETION_FAILURE;
            } catch (InvocationTargetException e) {
                logger.error("======= InvocationTargetException =", e);
                flags = OCScreenLockType.DETETION_FAILURE;
            } catch (InstantiationException e) {
                logger.error("======= InstantiationException =", e);
                flags = OCScreenLockType.DETETION_FAILURE;
            }
        } catch (ClassNotFoundException e) {
            logger.error("======= ClassNotFoundException =", e);
            flags = OCScreenLockType.DETETION_FAILURE;
        }
        return flags;
    }

    /**
     * Values returned by getCurrentScreenLockType. 255 lies outside the combined flag range of 0
     * to 3, so it cannot collide with a real result.
     */
    public static class OCScreenLockType {
        public static final int NONE = 0;
        public static final int PASS_CODE = 1;
        public static final int PATTERN = 2;

        public static final int DETETION_FAILURE = 255;
    }
}
