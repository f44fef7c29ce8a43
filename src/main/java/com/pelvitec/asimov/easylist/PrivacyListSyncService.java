package com.pelvitec.asimov.easylist;

import android.content.Context;
import android.content.Intent;

import com.pelvitec.asimov.install.Configuration;

/**
 * Keeps the privacy lists of privacylist.cfg in step with the list server, as EasyListSyncService
 * does for the filter lists, on the same check interval. Their config is privacylist/check.do on
 * the list server.
 */
public class PrivacyListSyncService extends EasyListSyncService {

	private static final String ACTION_PRIVACY_SYNC_TIMER = "com.pelvitec.asimov.easylist.PRIVACY_SYNC_TIMER";

	public PrivacyListSyncService() {
		super("PrivacyListSyncService");
	}

	/**
	 * Asks for a sync if the stored interval has passed since the last one; otherwise the check
	 * is set for when it has.
	 */
	public static void triggerSyncCheck(Context context) {
		context.startService(new Intent(ACTION_PRIVACY_SYNC_TIMER, null, context, PrivacyListSyncService.class));
	}

	@Override
	protected String getCheckAction() {
		return ACTION_PRIVACY_SYNC_TIMER;
	}

	@Override
	protected String getLastJobTimeKey() {
		return "last_privacylist_sync_time";
	}

	@Override
	protected String getPendingKey() {
		return "privacylist_sync_pending";
	}

	@Override
	protected String getServerConfigPath() {
		return "privacylist/check.do";
	}

	@Override
	protected String getLocalConfigPath() {
		return Configuration.getAdsPrivacylistConfigPath();
	}

	@Override
	protected int getListType() {
		return EasyListUtil.LIST_TYPE_PRIVACY_LIST;
	}
}
