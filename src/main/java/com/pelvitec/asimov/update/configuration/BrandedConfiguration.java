/*
 * Supplies update settings from the app's bundled resources, so the values are fixed for each
 * build. Every getter reads Resources on each call, and flags stored as integers count as true
 * when non-zero. This configuration cannot be edited, and listener registration is accepted but
 * ignored because nothing here ever signals a change.
 */
package com.pelvitec.asimov.update.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.pelvitec.asimov.update.R;

class BrandedConfiguration implements UpdateConfiguration {

	private Resources mResources;

	BrandedConfiguration(Context ctx) {
		mResources = ctx.getResources();
	}

	@Override
	public long getPollingInterval() {
		return mResources.getInteger(R.integer.installer_upgrade_interval_min);
	}

	@Override
	public String getPolledUpdateURI() {
		return mResources.getString(R.string.installer_upgrade_url);
	}

	@Override
	public boolean isSmsPushEnabled() {
		// SMS push is always off in this configuration, whatever the resources hold.
		return false;
	}

	@Override
	public long getDataActivityTimeout() {
		return mResources.getInteger(R.integer.installer_data_activity_timeout_min);
	}

	@Override
	public boolean isPollingEnabled() {
		return mResources.getInteger(R.integer.installer_is_polling_enabled) != 0;
	}

	@Override
	public Editor edit() {
		throw new UnsupportedOperationException("Branded configuration not editable");
	}

	@Override
	public void addOnChangeListener(OnChangeListener l) {
		// nop
	}

	@Override
	public void removeOnChangeListener(OnChangeListener l) {
		// nop
	}

	@Override
	public boolean isUpgradeInRoaming() {
		return mResources.getInteger(R.integer.installer_upgrade_in_roaming) != 0;
	}

}
