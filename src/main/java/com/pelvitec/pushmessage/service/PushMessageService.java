/*
 * Static Firebase helpers: one subscribes the app to messaging topics, the other reads an A/B-test
 * value from Remote Config. Topic subscription always joins a fixed topic, plus one named after
 * the app version. The version topic is saved in preferences and swapped only when the saved name
 * differs from the current version. abTesting reports a value at once from defaults, then may
 * report again after a fetch succeeds.
 */
package com.pelvitec.pushmessage.service;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.util.Z7Prefs;

public class PushMessageService {

    private static final Logger logger = Logger.getLogger(PushMessageService.class);

    /**
     * Callers must accept up to two calls per abTesting request: one immediate and one after a
     * successful fetch.
     */
    public interface ABTestOnCompleteListener{
        public void onComplete(String experiment);
    }

    public static void subscribeToTopic(){
        //subscribe to topic adclear
        FirebaseMessaging.getInstance().subscribeToTopic("adclear");

        //firebase topic subscription for updates
        if(!Z7Prefs.firebaseTopicSubscription(Z7Shared.context.getApplicationContext()).equals(Z7Shared.getVersionName())){
            // The previously saved version topic is left before the current version's topic is
            // joined, so only one version topic stays subscribed.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(Z7Prefs.firebaseTopicSubscription(Z7Shared.context.getApplicationContext()));
            FirebaseMessaging.getInstance().subscribeToTopic(Z7Shared.getVersionName());

            logger.debug("FCM topic: " + Z7Shared.getVersionName());

            //update shared prefs
            Z7Prefs.setTopicSubscription(Z7Shared.context.getApplicationContext(),Z7Shared.getVersionName());

            //FCM topic subscription analytics
            AnalyticsLogger.logFCMSubscription(Z7Shared.getVersionName());
        }
    }

    /**
     * resource is the defaults resource id. A null listener makes the call do nothing, not even a
     * fetch.
     */
    public static void abTesting(int resource, ABTestOnCompleteListener listener){
        if(listener != null){
            final FirebaseRemoteConfig remoteConfig  = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
            remoteConfig.setConfigSettings(configSettings);
            remoteConfig.setDefaults(resource);
            // This first callback runs before any network fetch, so it reflects the defaults or
            // values activated earlier.
            listener.onComplete(remoteConfig.getString("advanced_protection_warning"));

            // 43200 seconds is 12 hours; a fetch within that window may be answered from the
            // cache.
            long cacheExpiration = 43200; // 12 hours
            remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // On a failed fetch the listener is not called again, so the immediate value
                    // is the only one delivered.
                    if (task.isSuccessful()) {
                        // Fetched values become visible to getString only after they are
                        // activated.
                        remoteConfig.activateFetched();
                        String strMsg = remoteConfig.getString("advanced_protection");
                        AnalyticsLogger.logExperiment("advanced_protection",strMsg);
                        listener.onComplete(strMsg);
                    }
                }
            });
        }
    }
}
