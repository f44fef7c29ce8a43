package com.pelvitec.asimov.easylist;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.pelvitec.asimov.R;
import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.client.core.Prefs;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.IOUtils;
import com.pelvitec.util.JobCheckService;
import com.pelvitec.util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the filter lists of easylist.cfg in step with the list server. A sync fetches the
 * server's list config, downloads each list whose local copy lacks the server's MD5 into its temp
 * file, keeps the ones EasyListUtil.checkFile accepts, swaps them in and saves the config under
 * the write lock (the user's active flags kept), then tells the engine. A check syncs when the
 * stored interval has passed since the last sync; a forced sync runs at once.
 * <p>
 * The server is the setting R.string.easylist_server_url, or the address stored under
 * KEY_SERVER_URL; Configuration.ADS_EASYLIST_CONFIG_URL gives only the config's path on it.
 */
public class EasyListSyncService extends JobCheckService {
	private static final Logger log = Logger.getLogger(EasyListSyncService.class);

	private static final String ACTION_SYNC_TIMER = "com.pelvitec.asimov.easylist.SYNC_TIMER";
	private static final String ACTION_SET_INTERVAL = "com.pelvitec.asimov.easylist.SET_INTERVAL";
	private static final String EXTRA_INTERVAL = "interval";
	/** Prefs key of the list server's base address; the string resource when unset. */
	public static final String KEY_SERVER_URL = "easylist_server_url";
	private static final String KEY_CHECK_INTERVAL = "easylist_check_interval";
	private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

	public EasyListSyncService() {
		super("EasyListSyncService");
	}

	protected EasyListSyncService(String name) {
		super(name);
	}

	/**
	 * Asks for a sync if the stored interval has passed since the last one; otherwise the check
	 * is set for when it has.
	 */
	public static void triggerSyncCheck(Context context) {
		context.startService(new Intent(ACTION_SYNC_TIMER, null, context, EasyListSyncService.class));
	}

	/**
	 * Asks for a sync now, whatever the interval.
	 */
	public static void triggerForceSync(Context context) {
		context.startService(new Intent(ACTION_RUN, null, context, EasyListSyncService.class));
	}

	/**
	 * Sets how long after a sync the next one is due. Called on an instance that is not running,
	 * often in another process, so the request goes to the service, which stores it in its own
	 * process in the order of the checks asked for around it.
	 */
	public void setCheckInterval(long interval) {
		Context context = Z7Shared.context;
		context.startService(new Intent(ACTION_SET_INTERVAL, null, context, EasyListSyncService.class).putExtra(EXTRA_INTERVAL, interval));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && ACTION_SET_INTERVAL.equals(intent.getAction())) {
			Prefs.putLong(KEY_CHECK_INTERVAL, intent.getLongExtra(EXTRA_INTERVAL, ONE_DAY_MILLIS));
		} else {
			super.onHandleIntent(intent);
		}
	}

	@Override
	protected String getCheckAction() {
		return ACTION_SYNC_TIMER;
	}

	@Override
	protected String getLastJobTimeKey() {
		return "last_easylist_sync_time";
	}

	@Override
	protected String getPendingKey() {
		return "easylist_sync_pending";
	}

	@Override
	protected long getNextRunTime(long lastJobTime) {
		return lastJobTime + Prefs.getLong(KEY_CHECK_INTERVAL, ONE_DAY_MILLIS);
	}

	@Override
	protected long getMinimalJobInterval() {
		return 0;
	}

	/** Path of the list config on the server, relative to its base address. */
	protected String getServerConfigPath() throws IOException {
		return new URL(Configuration.ADS_EASYLIST_CONFIG_URL).getPath().substring(1);
	}

	protected String getLocalConfigPath() {
		return Configuration.getAdsEasylistConfigPath();
	}

	protected int getListType() {
		return EasyListUtil.LIST_TYPE_EASY_LIST;
	}

	@Override
	protected void runJob() {
		try {
			if (sync() && OCEngine.isOCEngineStarted()) {
				OCEngine.notifyEasylistUpdate(getListType());
			}
		} catch (Exception e) {
			if (Logger.isError()) {
				log.error("List sync failed", e);
			}
		}
		// Sent whether or not the sync succeeded: the next one is due an interval later.
		startService(new Intent(ACTION_FINISHED, null, this, getClass()));
	}

	/**
	 * Returns whether the lists or their config changed. A list that fails its MD5 check is
	 * refused: its old copy and config entry stay, or it is left out when there was none.
	 */
	private boolean sync() throws IOException {
		Gson gson = new Gson();
		URL server = new URL(Prefs.getString(KEY_SERVER_URL, getString(R.string.easylist_server_url)));
		EasyListConfig serverConfig = gson.fromJson(new String(IOUtils.download(new URL(server, getServerConfigPath()), null), "UTF-8"), EasyListConfig.class);
		List<EasyListItem> lists = serverConfig.getEasylists();

		Set<String> fetched = new HashSet<String>();
		Set<String> refused = new HashSet<String>();
		for (EasyListItem item : lists) {
			String file = Configuration.getAdsEasylistFile(item.getFileName());
			String tmpFile = Configuration.getAdsEasylistTempFile(item.getFileName());
			if (EasyListUtil.checkFile(file, tmpFile, item.getMd5(), false)) {
				continue;
			}
			IOUtils.download(new URL(server, item.getUrl()), new File(tmpFile));
			if (EasyListUtil.checkFile(file, tmpFile, item.getMd5(), false)) {
				fetched.add(item.getId());
			} else {
				if (Logger.isWarn()) {
					log.warn("Refused list " + item.getId() + ": MD5 is not " + item.getMd5());
				}
				new File(tmpFile).delete();
				refused.add(item.getId());
			}
		}

		EasyListUtil.lockEasyList(EasyListUtil.LOCK_TYPE_WRITE);
		try {
			EasyListConfig localConfig = EasyListUtil.getLocalEasyListConfig(getLocalConfigPath());
			String localText = gson.toJson(localConfig);
			for (int i = lists.size() - 1; i >= 0; i--) {
				EasyListItem item = lists.get(i);
				EasyListItem local = findList(localConfig, item.getId());
				if (refused.contains(item.getId())) {
					if (local != null) {
						lists.set(i, local);
					} else {
						lists.remove(i);
					}
					continue;
				}
				item.setActive(local != null ? local.isActive() : item.isDefault());
				File tmpFile = new File(Configuration.getAdsEasylistTempFile(item.getFileName()));
				if (tmpFile.exists() && !tmpFile.renameTo(new File(Configuration.getAdsEasylistFile(item.getFileName())))) {
					throw new IOException("Can't replace list " + item.getId());
				}
			}
			boolean changed = !fetched.isEmpty() || !gson.toJson(serverConfig).equals(localText);
			if (changed) {
				EasyListUtil.saveEasyListConfig(serverConfig, getLocalConfigPath());
			}
			if (Logger.isInfo()) {
				log.info("Synced " + lists.size() + " lists, fetched " + fetched + ", refused " + refused);
			}
			return changed;
		} finally {
			EasyListUtil.unLockEasyList(EasyListUtil.LOCK_TYPE_WRITE);
		}
	}

	private static EasyListItem findList(EasyListConfig config, String id) {
		if (config != null) {
			for (EasyListItem item : config.getEasylists()) {
				if (item.getId().equals(id)) {
					return item;
				}
			}
		}
		return null;
	}
}
