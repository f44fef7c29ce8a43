/*
 * Layers user-editable settings, kept in a private SharedPreferences file, over another
 * UpdateConfiguration. Each getter reads its stored key and falls back to the backing
 * configuration's value when that key was never written. The backing defaults therefore show
 * through until an Editor commit overrides them. Changes reported by the backing configuration are
 * forwarded to this object's own listeners, and so are commits made through edit().
 */
package com.pelvitec.asimov.update.configuration;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPrefsBackedConfiguration extends ListenableConfiguration implements UpdateConfiguration.OnChangeListener {
    private static final String SHARED_PREFS_NAME="oc.config.updater";

    private static final String POLLING_INTERVAL =   "polling_interval";

    private static final String POLLING_URI =  "polling_uri";
    
    private static final String IS_SMS_PUSH_ENABLED = "is_sms_push_enabled";

    private static final String DATA_ACTIVITY_TIMEOUT = "data_activity_timeout";

    private static final String IS_POLLING_ENABED = "is_polling_enabled";

    private static final String IS_UPGRADE_IN_ROAMING = "is_upgrade_in_roaming";

    private Context mContext;

    private UpdateConfiguration mBackingConfiguration;

    /**
     * Construct a new configuration store originally backed by the input.
     *
     * @param ctx
     * @param backingconfiguration
     */
    public SharedPrefsBackedConfiguration(Context ctx, UpdateConfiguration backingconfiguration) {
        mContext=ctx;
        mBackingConfiguration= backingconfiguration;
        // Registering here routes the backing configuration's change events into onChange(), which
        // re-notifies this object's listeners.
        mBackingConfiguration.addOnChangeListener(this);
    }

    private SharedPreferences getSharedPrefs() {
        // Fetched on every call rather than cached, and all the keys above share this one private
        // file.
        return mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public Editor edit() {
        // Each call starts a new editor, and nothing is written until its commit().
        return new SysPrefsBackedEditor();
    }

    @Override
    public long getPollingInterval() {
        // The backing getter is evaluated on every call, even when the key exists, because Java
        // evaluates arguments first. getLong throws ClassCastException if the key holds a value of
        // another type.
        return getSharedPrefs().getLong(POLLING_INTERVAL, mBackingConfiguration.getPollingInterval());
    }

    @Override
    public String getPolledUpdateURI() {
        return getSharedPrefs().getString(POLLING_URI, mBackingConfiguration.getPolledUpdateURI());
    }

    @Override
    public boolean isSmsPushEnabled() {
        return getSharedPrefs().getBoolean(IS_SMS_PUSH_ENABLED,mBackingConfiguration.isSmsPushEnabled());
    }

    @Override
    public void onChange() {
        notifyOnChangeListeners();
    }
    
    private class SysPrefsBackedEditor implements Editor {

        SharedPreferences.Editor mEditor;
        
        public SysPrefsBackedEditor() {
            mEditor= getSharedPrefs().edit();
        }
        
        @Override
        public void commit() {
            // Writes synchronously before listeners are notified, so a listener that reads back
            // through the getters sees the new values.
            mEditor.commit();
            notifyOnChangeListeners();
        }

        @Override
        public Editor setPollingInterval(long interval) {
            // Setters only stage values and return this for chaining, e.g.
            // edit().setPollingInterval(5).setUpdateUri(u).commit().
            mEditor.putLong(POLLING_INTERVAL, interval);
            return this;
        }

        @Override
        public Editor setUpdateUri(String uri) {
            mEditor.putString(POLLING_URI,uri);
            return this;
        }

        @Override
        public Editor setSmsPushEnabled(boolean isEnabled) {
            mEditor.putBoolean(IS_SMS_PUSH_ENABLED,isEnabled);
            return this;
        }

        @Override
        public Editor setDataActivityTimeout(long timeout) {
            mEditor.putLong(DATA_ACTIVITY_TIMEOUT,timeout);
            return this;
        }

        /**
         * Despite its name, this stores the flag that isPollingEnabled() reads.
         */
        @Override
        public Editor setPullingEnabled(boolean isEnabled) {
            mEditor.putBoolean(IS_POLLING_ENABED,isEnabled);
            return this;
        }


        @Override
        public Editor setUpgradeInRoaming(boolean isEnabled) {
            mEditor.putBoolean(IS_UPGRADE_IN_ROAMING,isEnabled);
            return this;
        }
    }

    @Override
    public long  getDataActivityTimeout() {
        return getSharedPrefs().getLong(DATA_ACTIVITY_TIMEOUT,mBackingConfiguration.getDataActivityTimeout());
    }

    @Override
    public boolean isPollingEnabled() {
        return getSharedPrefs().getBoolean(IS_POLLING_ENABED, mBackingConfiguration.isPollingEnabled());
    }

    @Override
    public boolean isUpgradeInRoaming() {
        return getSharedPrefs().getBoolean(IS_UPGRADE_IN_ROAMING, mBackingConfiguration.isUpgradeInRoaming());
    }
}
