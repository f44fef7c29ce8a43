/*
 * Supplies read-only update settings taken from packaged resources, for use as the default layer.
 * Integer resources that act as flags count as true when non-zero, and SMS push is always off.
 * edit() throws, and listeners are never stored, so this object never reports a change.
 */
package com.pelvitec.asimov.update.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.pelvitec.asimov.update.R;

/** Provides default configuration from resources. */
class BrandedUpdateConfiguration implements UpdateConfiguration {
  private Resources resources;
  
  BrandedUpdateConfiguration(Context context) {
    this.resources = context.getResources();
  }
  
  @Override
  public long getPollingInterval() {
    // The integer resource is returned as a long with no unit conversion.
    return resources.getInteger(R.integer.installer_upgrade_interval_min);
  }

  
  @Override
  public String getPolledUpdateURI() {
    return resources.getString(R.string.installer_upgrade_url);
  }

  
  @Override
  public boolean isSmsPushEnabled() {
    return false;
  }

  @Override
  public long getDataActivityTimeout() {
    return resources.getInteger(R.integer.installer_data_activity_timeout_min);
  }
  
  @Override
  public boolean isPollingEnabled() {
    // Any non-zero value enables polling: 1 gives true, 0 gives false.
    return resources.getInteger(R.integer.installer_is_polling_enabled) != 0;
  };
  
  @Override
  public UpdateConfiguration.Editor edit() {
    throw new UnsupportedOperationException("Branded configuration not editable");
  }
  
  /**
   * Nothing is registered, so these values are treated as fixed for the object's lifetime.
   */
  @Override
  public void addOnChangeListener(UpdateConfiguration.OnChangeListener listener) {
  }

  @Override
  public void removeOnChangeListener(UpdateConfiguration.OnChangeListener listener) {
  }


	@Override
	public boolean isUpgradeInRoaming() {
		return resources.getInteger(R.integer.installer_upgrade_in_roaming) != 0;
	}
}
