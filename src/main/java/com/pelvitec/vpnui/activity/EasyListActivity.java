/*
 * Shows the filter lists reported by the service, sorted by name and minus three built-in ones,
 * with a message when none are available. A swipe or the sync menu item forces a sync and reloads
 * the list five seconds later on the UI thread. When the screen stops, any changes the adapter
 * marks as needing a save are written in the background. A one-time warning dialog, shown only
 * after a skipped tutorial, can lead to a full-screen explanation.
 */
package com.pelvitec.vpnui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.easylist.EasyListSyncService;
import com.pelvitec.asimov.ocengine.common.EasyListInfo;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.vpnui.adapters.EasyListAdapter;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Z7Prefs;
import com.pelvitec.vpnui.views.dialogs.FullScreenDialog;
import com.pelvitec.vpnui.views.dialogs.GeneralDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EasyListActivity extends SettingsBaseActivity implements SwipeRefreshLayout.OnRefreshListener, FullScreenDialog.OnDialogFragmentClickListener, GeneralDialogFragment.OnDialogFragmentClickListener {
	private ListView listView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private EasyListAdapter adapter;
	private List<EasyListInfo> easyListInfos = new ArrayList<>();
	private TextView emptyText;

	@Override
	public void onRefresh() {
		LOG.debug("onRefresh");
		AnalyticsLogger.logContentView(mClassname, mClassname, "EasyList refresh");
		// The sync is only triggered here; the reload is timed by a fixed five-second sleep on a
		// pool thread, not by the sync finishing.
		EasyListSyncService.triggerForceSync(this);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				try {
					Thread.sleep(TimeUnit.SECONDS.toMillis(5));
				} catch (InterruptedException e) {
					AnalyticsLogger.logCrashlyticsException(e);
					LOG.error("interrruped exception");
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				LOG.debug("onPostExecute()");
				// Runs on the UI thread. A fresh adapter is built on each successful load, and the
				// spinner is stopped in both outcomes.
				if (!loadEasyLists()) {
					emptyText.setVisibility(View.VISIBLE);
				} else {
					emptyText.setVisibility(View.GONE);
					adapter = new EasyListAdapter(mContext, easyListInfos);

					listView.setAdapter(adapter);
					listView.setDivider(null);
					adapter.notifyDataSetChanged();
				}

				swipeRefreshLayout.setRefreshing(false);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_additional_lists, menu);

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_easy_list);
		getToolbar(getString(R.string.pref_header_general), true);
		setSupportActionBar(toolbar);
		emptyText = (TextView) findViewById(R.id.txtNoList);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

		listView = (ListView) findViewById(R.id.easylist_listview);

		// With nothing loaded, the empty text is shown and a forced sync with a delayed reload
		// starts at once.
		if (!loadEasyLists()) {
			emptyText.setVisibility(View.VISIBLE);
			onRefresh();
		} else {
			adapter = new EasyListAdapter(this, easyListInfos);
			listView.setAdapter(adapter);
			listView.setDivider(null);
		}
	}

	// Loads and sorts the filter lists, dropping the built-in ones; false if none could be loaded.
	private boolean loadEasyLists() {
		boolean loaded = false;
		try {
			// Replaces the field with the service's list; if the call throws, the field keeps its
			// old contents and false is returned.
			easyListInfos = ServiceAPIManager.getInstance().getEasyListInfo();
		} catch (Exception e) {
			LOG.error("Failed to set the list", e);
			return loaded;
		}

		if (easyListInfos.size() >= 1) {
			sortEasyLists(easyListInfos);
			int count = 0;
			Iterator<EasyListInfo> iterator = easyListInfos.iterator();

			while (iterator.hasNext()) {
				EasyListInfo easylist = iterator.next();

				// Example: six sorted lists that include all three built-ins leave three entries,
				// and the loop stops right after the third removal. Any non-empty result from the
				// service returns true, even if the removals leave the list empty.
				if (easylist.name.equals("English List") || easylist.name.equals("Filter List") || easylist.name.equals("Mobile Ads Filter")) {
					iterator.remove();
					count++;

					if (count == 3) {
						loaded = true;
						break;
					}
				}
			}

			loaded = true;
		}

		return loaded;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shown once: the flag is stored right after showing, and only users who skipped the
		// tutorial see it.
		if (!Z7Prefs.getEasyListDialogShown(this)
				&& Z7Prefs.getSkippedTutorial(this)) {
			showWarningDialog();
			Z7Prefs.setEasyListDialogShown(this, true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saving runs off the main thread, and only when the adapter exists and reports unsaved
		// changes.
		if (adapter != null && adapter.needSave()) {
			new SaveEasyListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.sync_button:
				// SwipeRefreshLayout shows its spinner by itself only for a user swipe, so the
				// menu path turns it on before calling onRefresh.
				swipeRefreshLayout.setRefreshing(true);
				onRefresh();
				break;
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	private void sortEasyLists(List<EasyListInfo> toSort) {
		Collections.sort(toSort, new Comparator<EasyListInfo>() {
			@Override
			public int compare(final EasyListInfo object1, final EasyListInfo object2) {
				return compareByName(object1, object2);
			}

			public int compareByName(EasyListInfo s1, EasyListInfo s2) {
				// Case-insensitive, so for example "adblock" sorts before "Easy".
				return s1.name.compareToIgnoreCase(s2.name);
			}
		});
	}

	public void showWarningDialog() {
		GeneralDialogFragment dialog = GeneralDialogFragment.newInstance("", getString(R.string.onboarding_filters_dialog_content),
				getString(R.string.got_it_button), getString(R.string.learn_more));
		// Skipped when the activity is finishing; the tag is what the click callbacks below switch
		// on.
		if (!isFinishing()) {
			dialog.showAllowingStateLoss(getFragmentManager(), "filtersWarningDialog");
		}
	}

	public void showFullScreenWarningDialog() {
		FullScreenDialog.newInstance(getString(R.string.onboarding_filter_select_appbar),
				getString(R.string.onboarding_filters_more_dialog_content)).showFullScreenAllowingStateLoss(getFragmentManager(), "filtersFullScreenWarningDialog");
	}

	@Override
	public void onPosBtnClicked(GeneralDialogFragment dialog) {
		switch (dialog.getTag()) {
			case "filtersWarningDialog":
				dialog.dismissAllowingStateLoss();
				break;
		}
	}

	@Override
	public void onNegBtnClicked(GeneralDialogFragment dialog) {
		// Only the warning dialog is handled here: its negative button opens the full-screen
		// explanation, while the positive one above just dismisses it.
		switch (dialog.getTag()) {
			case "filtersWarningDialog":
				showFullScreenWarningDialog();
				break;
		}
	}

	@Override
	public void onCloseClick(FullScreenDialog fullScreenDialog) {
		fullScreenDialog.dismissAllowingStateLoss();
	}

	private class SaveEasyListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(final Void... params) {
			// Reads the adapter field at the time it runs, on a pool thread.
			adapter.saveEasyList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
