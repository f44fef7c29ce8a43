/*
 * Shows a log of blocked data. On creation it sets up the toolbar and starts a background task
 * that fetches up to MaxNum blocked-data records from the service and removes duplicate blocked
 * objects inside each record. It then either binds the result to the list view or shows the
 * no-data label. The label is hidden before the fetch and revealed only when the fetch fails or
 * returns nothing.
 */
package com.pelvitec.vpnui.datablocking;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.BlockObjectInfo;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;

import java.util.List;

public class DataBlockingActivity extends AppCompatActivity {

	private TextView textViewNoData ;
	private ListView listViewBlockedItems;
	private final int MaxNum = 1000;
	private final int Gap = 5;
     
	private static final Logger LOG = Logger
			.getLogger(DataBlockingActivity.class);
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}


	class InitTask extends AsyncTask<Object, Void, List<BlockDataInfo>> {

		

		@Override
		protected void onPreExecute() {

			// Hidden up front so the label stays out of view while the fetch runs.
			textViewNoData.setVisibility(View.GONE);
			

		}

		@Override
		protected List<BlockDataInfo> doInBackground(Object... params) {
			
			
			List<BlockDataInfo> blockDataList = null;
			
			try {
				blockDataList = ServiceAPIManager.getInstance()
						.getBlockedDataInfoByNum(MaxNum, Gap);
				// Merge same resource
				combineSameResource(blockDataList);
			} catch (Exception e) {

				LOG.warn("Failed to getBlockedDataInfoByNum", e);
				// A null result is turned into the no-data label in onPostExecute.
				return null;
			}
			
			LOG.info("getBlockedDataInfoByNum return size:" + blockDataList.size());

			return blockDataList;
		}
		
		
		
		@Override
		protected void onPostExecute(List<BlockDataInfo> result) {		
			
			if(result == null ||result.isEmpty()) {
				
				textViewNoData.setVisibility(View.VISIBLE);
				return;
				
			}
			
			
			DataBlockingAdapter dbAdapter = new DataBlockingAdapter(DataBlockingActivity.this, result);
			
			listViewBlockedItems.setAdapter(dbAdapter);
			

		}

	}

     /**
      * Deduplicates each record's blocked-object list in place using equals, keeping the first
      * occurrence. The inner loop walks from the end, so removals never shift an index still to be
      * checked. Example: [A,B,A,C,B] loses index 2 on i=0, giving [A,B,C,B], then loses the last B
      * on i=1, giving [A,B,C].
      */
     private void combineSameResource(List<BlockDataInfo> blockDataList){
    	 
    	 for(BlockDataInfo info: blockDataList){
    		 List<BlockObjectInfo> blockList=info.getBlockedObjList();
    		 
    		
    		 for(int i=0;i<blockList.size();i++){
    			 BlockObjectInfo curInfo=blockList.get(i);
    			
    			 for(int j=blockList.size()-1;j>i;j--){
    				 if(curInfo.equals(blockList.get(j))){
    					 
    					 blockList.remove(j);
    				 }
    			 }
    		 }
    	     		 
    	 }
     }
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		listViewBlockedItems.setAdapter(null);

	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_blocking_activity);
			
	      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
  		setSupportActionBar(toolbar);

  		ActionBar actionbar = getSupportActionBar();
         actionbar.setDisplayHomeAsUpEnabled(true);
		 actionbar.setTitle("Advanced Log");
		 
		 textViewNoData = (TextView) findViewById(R.id.textViewNoData);
		 listViewBlockedItems = (ListView) findViewById(R.id.listViewBlockedItems);
		 
		
		 // The task never reads its params; null is passed only to satisfy execute.
		 new InitTask().execute((Object) null);
		
	

	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
      
            // The toolbar's up arrow simply closes this screen instead of navigating to a parent
            // activity.
            case android.R.id.home:
            
              finish();

               handled = true;
                break;
            default:
               handled = super.onOptionsItemSelected(item);
                break;
        }

       return handled;
	}
	
	
	
}
