/*
 * Sends analytics events to both Firebase Analytics and the Facebook app-events logger. init must
 * run first, because it creates the two static loggers that the log method uses.
 * logToReportServiceUSA makes one copy of the caller's bundle per backend. It renames keys and
 * rewrites values through per-backend sanitizers, which replace over-long or disallowed names with
 * fixed marker strings. Firebase names allow only letters, digits and underscores and may not
 * start with "firebase_". Facebook names also allow spaces and hyphens, and Facebook values
 * receive booleans as strings.
 */
package com.pelvitec.report.service;

import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.Logger;
import com.pelvitec.util.R;

public class ReportService {

    private static final Logger logger = Logger.getLogger(ReportService.class);

    /**
     * Both loggers are set by init and stay null until it runs.
     */
    private static AppEventsLogger facebookLogger = null;
    private static FirebaseAnalytics firebaseAnalytics = null;

    public static void init(Application app, String userId){
        //Initialize FaceBook SDK
        logger.finetrace("init userID: " + userId);
        FacebookSdk.sdkInitialize(Z7Shared.context.getApplicationContext());
        //Instantiate Firebase Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(Z7Shared.context);
        //Instantiate Facebook Logger
        facebookLogger = AppEventsLogger.newLogger(Z7Shared.context, Z7Shared.context.getString(R.string.facebook_app_id));
        //Enable Auto Event Tracking
        AppEventsLogger.activateApp(app);
        //initialize Firebase app
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, FirebaseOptions.fromResource(app));
        }

        //Set User ID
        firebaseAnalytics.setUserId(userId);
    }

    public static void logToReportServiceUSA(String event, Bundle parameters){
        //Firebase
        logger.finetrace("Event: " + event + ", parameters: " + parameters.toString());

        String firebaseEvent = sanitizeFirebaseEvent(event);
        Bundle firebaseParameters = new Bundle();
        // The copy starts with every entry; only keys and values that need changes are then moved
        // or rewritten.
        firebaseParameters.putAll(parameters);

        //sanitize parameters
        for(String key : parameters.keySet()){
            String firebaseKey = sanitizeFirebaseKey(key);
            // A renamed key carries only Boolean or String values. Any other value is removed and
            // only logged. If two keys sanitize to the same marker, such as VALUE_INVALID, the
            // later one overwrites the earlier.
            if (!key.equals(firebaseKey)) {
                firebaseParameters.remove(key);
                if (parameters.get(key) instanceof Boolean) {
                    firebaseParameters.putBoolean(firebaseKey,(Boolean)parameters.get(key));
                } else if (parameters.get(key) instanceof String){
                    firebaseParameters.putString(firebaseKey, (String) parameters.get(key));
                } else {
                    logger.error("Key set instance not compatible type: " + parameters.get(key).getClass());
                }
            }
            // The value is looked up under the possibly renamed key. Only an over-long String
            // comes back as a different object, so this reference check finds it: a 150-character
            // value becomes "VALUE_TRUNCATED".
            Object firebaseValue = truncateFirebaseValue(firebaseParameters.get(firebaseKey));
            if (firebaseParameters.get(firebaseKey) != firebaseValue) {
                if (parameters.get(key) instanceof String) {
                    firebaseParameters.putString(firebaseKey, (String) firebaseValue);
                } else {
                    logger.error("Parameter set instance not compatible type: " + parameters.get(key).getClass());
                }
            }
        }

        logger.finetrace("Firebase event: " + firebaseEvent + ", parameters: " + firebaseParameters.toString());
        //log event
        firebaseAnalytics.logEvent(firebaseEvent, firebaseParameters);


        //Facebook
        String facebookEvent = sanitizeFacebookEvent(event);
        Bundle facebookParameters = new Bundle();
        facebookParameters.putAll(parameters);

        //sanitize parameters
        for(String key : parameters.keySet()){
            String facebookKey = sanitizeFacebookKey(key);
            if (!key.equals(facebookKey)) {
                facebookParameters.remove(key);
                if (parameters.get(key) instanceof Boolean) {
                    facebookParameters.putBoolean(facebookKey,(Boolean)parameters.get(key));
                } else if (parameters.get(key) instanceof String){
                    facebookParameters.putString(facebookKey, (String) parameters.get(key));
                } else {
                    logger.error("Key set instance not compatible type: " + parameters.get(key).getClass());
                }
            }
            // Works from the original value. A Boolean always comes back as a new String, e.g.
            // true becomes "true", so the entry is rewritten as a String.
            Object facebookValue = sanitizeFacebookValue(parameters.get(key));
            if (facebookValue != parameters.get(key)) {
                // Removing the entry first drops the Boolean, so the key holds only the String
                // form put below.
                facebookParameters.remove(facebookKey);
                if (parameters.get(key) instanceof String) {
                    facebookParameters.putString(facebookKey, (String) facebookValue);
                } else if (parameters.get(key) instanceof Boolean){
                    facebookParameters.putString(facebookKey, (String)facebookValue);
                } else {
                    logger.error("Parameter set instance not compatible type: " + parameters.get(key).getClass());
                }
            }
        }

        logger.finetrace("Facebook event: " + facebookEvent + ", parameters: " + facebookParameters.toString());
        //log event
        facebookLogger.logEvent(facebookEvent, facebookParameters);
    }

    /**
     * Only Strings longer than 100 characters are replaced; every other value is returned as the
     * same object.
     */
    private static Object truncateFirebaseValue(@NonNull Object value){
        if(value instanceof String && ((String)value).length() > 100){
            logger.finetrace("Value too long for firebase: " + value);
            value = "VALUE_TRUNCATED";
        }

        return value;
    }

    /**
     * Checks run in order and later ones can override earlier ones. A 41-character key becomes
     * VALUE_TRUNCATED, which passes the rest; "my key" becomes "my_key"; "1abc" becomes
     * VALUE_INVALID. Keys must be non-empty, because the first character is read.
     */
    private static String sanitizeFirebaseKey(String key){
        if (key.length() > 40){
            logger.finetrace("Key is too long for firebase: " + key);
            key = "VALUE_TRUNCATED";
        }
        if(key.contains(" ")){
            logger.finetrace("Key contains spaces in firebase: " + key);
            key = key.replaceAll(" ", "_");
        }
        if (!Character.isLetter(key.charAt(0))){
            logger.finetrace("Key does not start with a letter for firebase: " + key);
            key = "VALUE_INVALID";
        }
        if(!isAlphanumeric(key)){
            logger.finetrace("Key is not alphanumeric for firebase: " + key);
            key = "VALUE_INVALID";
        }
        if(key.startsWith("firebase_")){
            logger.finetrace("Key for firebase starts with firebase_: " + key);
            key = "VALUE_INVALID";
        }

        return key;
    }

    private static String sanitizeFacebookKey(@NonNull String key){
        if (key.length() > 40){
            logger.finetrace("Key is too long for facebook: " + key);
            key = "VALUE_TRUNCATED";
        }
        // Runs on the key after any truncation, so a long key stays VALUE_TRUNCATED, since that
        // marker passes the character check.
        if(!isFacebookSafe(key)){
            logger.finetrace("Key is not alphanumeric for facebook: " + key);
            key = "VALUE_INVALID";
        }

        return key;
    }

    private static Object sanitizeFacebookValue(@NonNull Object value){
        if (value instanceof Boolean){
            value = String.valueOf(value);
            logger.finetrace("Value can not be boolean for facebook: " + value);
        }
        if(value instanceof String && ((String)value).length() > 100) {
            logger.finetrace("Value too long for facebook: " + value);
            value = "VALUE_TRUNCATED";
        }

        return value;
    }

    /**
     * Letters and digits follow Character.isLetterOrDigit, which accepts non-ASCII letters too;
     * underscore is also allowed. Null gives false and an empty sequence gives true.
     */
    private static boolean isAlphanumeric(CharSequence cs) {
        if (cs == null) {
            return false;
        }
        final int sz = cs.length();
        for (int i = 0; i < sz; i++) {
            if (!Character.isLetterOrDigit(cs.charAt(i)) && cs.charAt(i) != '_') {
                logger.info("char invalid: " + cs.charAt(i));

                return false;
            }
        }

        return true;
    }

    /**
     * Same rule as isAlphanumeric, but spaces and hyphens are also accepted.
     */
    private static boolean isFacebookSafe(CharSequence cs){
        if (cs == null) {
            return false;
        }
        final int sz = cs.length();
        for (int i = 0; i < sz; i++) {
            if (!Character.isLetterOrDigit(cs.charAt(i))
                    && cs.charAt(i) != '_'
                    && cs.charAt(i) != ' '
                    && cs.charAt(i) != '-') {
                logger.info("char invalid: " + cs.charAt(i));

                return false;
            }
        }

        return true;
    }

    /**
     * Both checks use the original name and the character check wins. A valid 45-character name
     * gives VALUE_TRUNCATED, while a 45-character name containing '!' gives VALUE_INVALID.
     */
    private static String sanitizeFacebookEvent(String event){
        String sanitized = event;
        if (event.length() > 40){
            sanitized = "VALUE_TRUNCATED";
        }
        // the character check applies to the original event name
        if(!isFacebookSafe(event)){
            sanitized = "VALUE_INVALID";
        }

        return sanitized;
    }

    private static String sanitizeFirebaseEvent(String event){
        // Spaces are replaced before the checks, so "app open" passes as "app_open".
        if(event.contains(" ")){
            logger.finetrace("Event name contains spaces in firebase: " + event);
            event = event.replaceAll(" ", "_");
        }
        String sanitized = event;
        if(event.length() > 40){
            logger.finetrace("Event name is too long and will be truncated: " + event);
            sanitized = "VALUE_TRUNCATED";
        }
        // Checks the space-replaced name, not the marker, so an over-long name with a disallowed
        // character ends as VALUE_INVALID.
        if(!isAlphanumeric(event)){
            logger.finetrace("Event name is not alphanumeric: " + sanitized);
            sanitized = "VALUE_INVALID";
        }

        return sanitized;
    }
}
