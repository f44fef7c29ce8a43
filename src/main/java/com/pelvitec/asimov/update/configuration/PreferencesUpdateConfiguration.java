/*
 * Layers user-editable update settings, kept in the private "oc.config.updater" SharedPreferences,
 * over a defaults configuration. Each getter reads its key and falls back to the matching default
 * getter when the key is absent. Writes go through an editor whose commit persists the changes and
 * then notifies listeners. Change events from the defaults are forwarded the same way, so
 * listeners hear about changes in either layer.
 */
package com.pelvitec.asimov.update.configuration;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * UpdateConfiguration SharedPreferences based implementation.
 */

class PreferencesUpdateConfiguration extends ListenableConfiguration implements UpdateConfiguration.OnChangeListener {
  private Context context;
  private UpdateConfiguration defaults;
  
  public PreferencesUpdateConfiguration(Context context, UpdateConfiguration defaults) {
    this.context = context;
    this.defaults = defaults;
    // Registering here lets onChange re-broadcast changes from the defaults to this object's own
    // listeners.
    defaults.addOnChangeListener(this);
  }
  
  /**
   * The preferences are fetched on every read rather than cached, so getters always see the latest
   * committed values.
   */
  private SharedPreferences getPreferences() {
    return context.getSharedPreferences("oc.config.updater", Context.MODE_PRIVATE);
  }
  
  private class PreferencesEditor implements Editor {
    /**
     * Each edit() call creates a new editor, and its changes stay invisible to getters until
     * commit.
     */
    SharedPreferences.Editor editor = getPreferences().edit();
    
    public PreferencesEditor() {
    }
    
    @Override
    public void commit() {
      // The write completes before listeners are notified, so a listener that reads back gets the
      // new values.
      editor.commit();
      notifyOnChangeListeners();
    }

    
    @Override
    public Editor setPollingInterval(long interval) {
      editor.putLong("polling_interval", interval);
      return this;
    }

    @Override
    public Editor setUpdateUri(String uri) {
      editor.putString("polling_uri", uri);
      return this;
    }

    @Override
    public Editor setSmsPushEnabled(boolean isEnabled) {
      editor.putBoolean("is_sms_push_enabled", isEnabled);
      return this;
    }

    @Override
    public Editor setDataActivityTimeout(long timeout) {
      editor.putLong("data_activity_timeout", timeout);
      return this;
    }
    
    /**
     * This writes the same "is_polling_enabled" key that isPollingEnabled reads.
     */
    @Override
    public Editor setPullingEnabled(boolean isEnabled) {
      editor.putBoolean("is_polling_enabled", isEnabled);
      return this;
    }
    
    @Override
    public Editor setUpgradeInRoaming(boolean isEnabled) {
    	editor.putBoolean("is_upgrade_in_roaming", isEnabled);
        return this;
      }
  }
  
  
  @Override
  public Editor edit() {
    return new PreferencesEditor();
  }

  
  @Override
  public long getPollingInterval() {
    // When nothing is stored, the default is returned; after
    // edit().setPollingInterval(30).commit(), this returns 30 whatever the default is.
    return getPreferences().getLong("polling_interval", defaults.getPollingInterval());
  }

  
  @Override
  public String getPolledUpdateURI() {
    return getPreferences().getString("polling_uri", defaults.getPolledUpdateURI());
  }

  
  @Override
  public boolean isSmsPushEnabled() {
    return getPreferences().getBoolean("is_sms_push_enabled", defaults.isSmsPushEnabled());
  }
  
  @Override
  public void onChange() {
    notifyOnChangeListeners();
  }

  @Override
  public long getDataActivityTimeout() {
    return getPreferences().getLong("data_activity_timeout", defaults.getDataActivityTimeout());
  }
  
  @Override
  public boolean isPollingEnabled() {
    return getPreferences().getBoolean("is_polling_enabled", defaults.isPollingEnabled());
  };
  
  @Override
	public boolean isUpgradeInRoaming() {
	  return getPreferences().getBoolean("is_upgrade_in_roaming", defaults.isUpgradeInRoaming());
	}
  
}
