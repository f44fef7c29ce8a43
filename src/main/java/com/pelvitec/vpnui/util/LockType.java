/*
 * Classifies the device's current screen lock as one of the int constants below. getCurrent first
 * builds the internal LockPatternUtils by reflection and asks whether a password or pattern is
 * enabled. Only when that fails or reports neither does it read the stored password quality from
 * secure settings, and for the biometric-weak quality it checks key files in the data directory.
 * Every unmatched case ends in SOMETHING_ELSE.
 */
package com.pelvitec.vpnui.util;

import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.pelvitec.client.core.Z7Shared;

import java.io.File;
import java.lang.reflect.Method;

public class LockType {
	
	public static final int SOMETHING_ELSE = 0;
	public static final int NONE_OR_SLIDER = 1;
	public static final int FACE_WITH_PATTERN = 3;
	public static final int FACE_WITH_PIN = 4;
	public static final int PATTERN = 10;
	public static final int PIN = 11;
	public static final int PASSWORD_ALPHABETIC = 12;
	public static final int PASSWORD_ALPHANUMERIC = 13;
	public static final int PASS_CODE = 14;
	public static final int FACE_WITH_SOMETHING_ELSE = 9;
	
	/**
	 * resolver serves only the settings fallback; the reflective probe constructs LockPatternUtils
	 * with Z7Shared.context instead.
	 */
	public static int getCurrent(ContentResolver resolver){
		
		/*
		 * First ask LockPatternUtils through reflection, then fall back to the secure settings values
		 */
		try{
			
			Class lockPatternUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
			
			// Failures of the reflective calls, or a result that is null or not a Boolean, land in
			// the inner handler; the outer handler catches only Class.forName failing. Both paths
			// continue to the settings lookup.
			try{
				Method isLockPasswordEnabledMethod = lockPatternUtilsClass.getDeclaredMethod("isLockPasswordEnabled");
				Method isLockPatternEnabledMethod = lockPatternUtilsClass.getDeclaredMethod("isLockPatternEnabled");
				Object lockPatternUtilsObject = lockPatternUtilsClass.getConstructor(Context.class).newInstance(Z7Shared.context);
				isLockPasswordEnabledMethod.setAccessible(true);
				isLockPatternEnabledMethod.setAccessible(true);
				
				Object isLockPasswordEnabledVal = isLockPasswordEnabledMethod.invoke(lockPatternUtilsObject);
				Object isLockPatternEnabledVal = isLockPatternEnabledMethod.invoke(lockPatternUtilsObject);
				
				// Password wins over pattern; if both are false, control falls through to the
				// settings path instead of returning.
				if((Boolean)isLockPasswordEnabledVal){
					return LockType.PASS_CODE;
				}else if((Boolean)isLockPatternEnabledVal){
					return LockType.PATTERN;
				}
			}catch (Exception e){
				Log.wtf("LockType", "Error " + e);
			}
		}catch (Exception e){
			Log.wtf("LockType", "Error " + e);
		}
		
		String passwordType = "lockscreen.password_type";
		// A missing key yields the default PASSWORD_QUALITY_SOMETHING, so it takes the same branch as a
		// stored PASSWORD_QUALITY_SOMETHING.
		long mode = Settings.Secure.getLong(resolver, passwordType, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
        if (mode == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
       	 	try{
       	 		int lockPatternEnabledVal = Settings.Secure.getInt(resolver, "lock_pattern_autolock", 0);  //might throw SecurityException
		 		// Only exactly 1 means pattern; 0, which is also the default for a missing key,
		 		// gives NONE_OR_SLIDER.
		 		return lockPatternEnabledVal == 1 ? LockType.PATTERN : LockType.NONE_OR_SLIDER;
       	 	}catch(SecurityException e){
       	 		// After a SecurityException the method leaves this branch and returns
       	 		// SOMETHING_ELSE.
       	 		Log.wtf("LockType", "Error " + e);
       	 	}
        } 
        else if (mode == DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK) { 
   	     String dataDir = Environment.getDataDirectory().getAbsolutePath();
   	     
   	     // The pattern file is tested first, so if both files are non-empty the result is
   	     // FACE_WITH_PATTERN.
   	     if (nonEmptyFileExists(dataDir + "/system/gesture.key"))
   	    	 
   	    	 return LockType.FACE_WITH_PATTERN;
   	    	 
  	     else if (nonEmptyFileExists(dataDir + "/system/password.key"))
   	     
   	    	 return LockType.FACE_WITH_PIN;
   	     else 
   		 
   	    	 return LockType.FACE_WITH_SOMETHING_ELSE;
   	 	}
   	 	else if (mode == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
   	 		
   	 		return LockType.PASSWORD_ALPHANUMERIC;
   	 	}
   	 	else if (mode == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
   	 		
   	 		return LockType.PASSWORD_ALPHABETIC;
   	 	}
   	 	else if (mode == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
   	 		
   	 		return LockType.PIN;
   	 	}
   	    
        return LockType.SOMETHING_ELSE;
	}
	
	/**
	 * A zero-length file counts as absent; for example, an empty password.key does not select
	 * FACE_WITH_PIN.
	 */
	private static boolean nonEmptyFileExists(String path){
		
		File file = new File(path);
		return file.exists() && file.length() > 0;
	}

}
