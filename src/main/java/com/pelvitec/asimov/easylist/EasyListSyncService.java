package com.pelvitec.asimov.easylist;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the filter lists of easylist.cfg up to date. Only its start is written so far: the
 * check itself (download, MD5 check, swap, engine notification) is still to come.
 */
public class EasyListSyncService extends IntentService {

	public EasyListSyncService() {
		super("EasyListSyncService");
	}

	/**
	 * Asks the service to check whether its lists need a sync.
	 */
	public static void triggerSyncCheck(Context context) {
		context.startService(new Intent(context, EasyListSyncService.class));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
