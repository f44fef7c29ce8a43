/*
 * Shows a list of blocked-data records fetched from the service, with a guided tutorial over it.
 * onCreate starts LoadBlockedDataTask, which fetches records and strips repeated objects inside
 * each one on a worker thread. Back on the UI thread it either binds a DataBlockingAdapter or
 * reveals the no-data text. After loading, the tutorial opens automatically once, tracked in
 * Z7Prefs, and the help menu item can reopen it. dataLoaded, set by the load, decides whether the
 * tutorial has a single page or walks through the first list row.
 */
package com.pelvitec.vpnui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.BlockObjectInfo;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.datablocking.DataBlockingAdapter;
import com.pelvitec.vpnui.util.Z7Prefs;

import java.util.List;

public class FilterLog extends SettingsBaseActivity implements View.OnClickListener, OnShowcaseEventListener {
	private static final Logger logger = Logger.getLogger(FilterLog.class);
	/**
	 * Passed with objectsPerItem as the two arguments of getBlockedDataInfoByNum.
	 */
	private final int itemLimit = 1000;
	private final int objectsPerItem = 5;
	private ListView listView;
	private TextView noDataView;
	ShowcaseView showcaseView;
	/**
	 * Index of the tutorial page the next click acts on: 0 and 1 retarget the showcase, 2 hides
	 * it; showTutorial resets it to 0.
	 */
	int tutorialStep = 0;
	/**
	 * Set only when a non-empty list was bound; it stays false if loading failed or returned
	 * nothing, and then the tutorial never points at a row.
	 */
	boolean dataLoaded = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filtering_log_activity);
		getToolbar(getString(R.string.menu_item_advanced_log), true);
		noDataView = (TextView) findViewById(R.id.textViewNoData);
		listView = (ListView) findViewById(R.id.listViewBlockedItems);
		// The single argument is a null Object, which loadBlockedData receives but does not use.
		new LoadBlockedDataTask().execute((Object) null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Removes, in place within each record's blocked-object list, every later entry equal (by
	 * equals) to an earlier one, keeping first occurrences. The inner loop walks j downward from
	 * the end, so a removal only shifts entries already checked. For [A,B,A,A], i=0 drops index 3
	 * then index 2, giving [A,B], and i=1 finds nothing. It mutates the lists returned by
	 * getBlockedObjList and runs on the worker thread.
	 */
	private void removeDuplicateObjects(List<BlockDataInfo> data){
		int i,j;
		BlockObjectInfo objInfo1,objInfo2;
		List<BlockObjectInfo> blockedObjList;
		for(BlockDataInfo info : data){
			blockedObjList = info.getBlockedObjList();
			for(i=0;i<blockedObjList.size();i++){
				objInfo1 = blockedObjList.get(i);
				for(j=blockedObjList.size()-1;j>i;j--){
					objInfo2 = blockedObjList.get(j);
					if(objInfo1.equals(objInfo2))
						blockedObjList.remove(j);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the adapter from the list as the activity is torn down.
		listView.setAdapter(null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	        	break;
	        case R.id.help:
	        	showTutorial();
	        	// falls through to the default handling
	        default:
	        	ret = super.onOptionsItemSelected(item);
		}
	    return ret;
	}

	/**
	 * Builds a showcase with no target showing the general text, restarts the step count and
	 * records in Z7Prefs that the tutorial was shown, so showBlockedData will not open it again.
	 */
	private void showTutorial() {
		// With no data there are no rows to point at and the tutorial has a single page, so the
		// ending-style button is used from the start. The button is a layout with a Button root.
		int endButtonLayout = (!dataLoaded) ? R.layout.custom_showcase_button_end : R.layout.custom_showcase_button;

		showcaseView = new ShowcaseView.Builder(this)
		.withNewStyleShowcase()
		.setTarget(Target.NONE)
		.setStyle(R.style.CustomShowcaseTheme)
		.setContentTitle(getString(R.string.menu_item_advanced_log))
		.setContentText(getString(R.string.filter_log_tutorial_main_content))
		.setShowcaseEventListener(this)
		.replaceEndButton(endButtonLayout)
		.setOnClickListener(this)
		.build();
		tutorialStep = 0;
		Z7Prefs.setFilterLogTutorialShown(this, true);
	}

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {

	}

	@Override
	public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {

	}

	@Override
	public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

	}

	@Override
	public void onClick(View v) {
		// Without data the single page closes on the first click.
		if (!dataLoaded) {
			showcaseView.hide();
			return;
		}
		switch (tutorialStep) {
			case 0:
				// Points at the app-name view inside the first visible row of the list.
				showcaseView.setTarget(new ViewTarget(listView.getChildAt(0).findViewById(R.id.textViewAppName)));
				showcaseView.setContentTitle(getString(R.string.filter_log_tutorial_app_info));
				showcaseView.setContentText(getString(R.string.filter_log_tutorial_app_info_content));
				break;

			case 1:
				showcaseView.setTarget(new ViewTarget(listView.getChildAt(0).findViewById(R.id.textViewContentTypeRight)));
				showcaseView.setContentTitle(getString(R.string.filter_log_tutorial_ads));
				showcaseView.setContentText(getString(R.string.filter_log_tutorial_ads_content));
				// This is the last page before closing, so the button is relabelled.
				showcaseView.setButtonText(getString(R.string.close));
				break;
			case 2:
				showcaseView.hide();
				break;
		}
		tutorialStep++;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_help_option, menu);
		return true;
	}

	class LoadBlockedDataTask extends AsyncTask<Object,Boolean,List<BlockDataInfo>> {
		@Override
		protected List<BlockDataInfo> doInBackground(Object... params) {
			return loadBlockedData(params);
		}

		@Override
		protected void onPostExecute(List<BlockDataInfo> data) {
			showBlockedData(data);
		}

		@Override
		protected void onPreExecute() {
			// Hides the no-data text while loading; showBlockedData shows it again only if the
			// result is null or empty.
			noDataView.setVisibility(View.GONE);
		}

		/**
		 * Runs on the worker thread. Any exception from the service call or from the duplicate
		 * pass, including a null list reaching the for-each loop, is logged and turned into a null
		 * result.
		 */
		protected List<BlockDataInfo> loadBlockedData(Object... params){
			List<BlockDataInfo> allData = null;
			try{
				allData = ServiceAPIManager.getInstance().getBlockedDataInfoByNum(itemLimit, objectsPerItem);
				removeDuplicateObjects(allData);
				logger.info("getBlockedDataInfoByNum return size:" + allData.size());
			}
			catch(Exception e){
				logger.warn("Failed to getBlockedDataInfoByNum",e);
				allData = null;
			}
			return allData;
		}

		protected void showBlockedData(List<BlockDataInfo> data){
			// Null and empty results both show the no-data text and leave dataLoaded false.
			if(data == null || data.isEmpty()){
				noDataView.setVisibility(View.VISIBLE);
			} else {
				DataBlockingAdapter adapter = new DataBlockingAdapter(FilterLog.this, data);
				listView.setAdapter(adapter);
				dataLoaded = true;
			}
			// Runs whether or not data arrived, so the first visit always gets the tutorial, one
			// page long when there is nothing to show.
			if(!Z7Prefs.getFilterLogTutorialShown(Z7Shared.context)) {
				showTutorial();
			}
		}
	}

}
