/*
 * Lets the user choose how often the EasyList filter syncs: every minute, hour or day. The choice
 * is stored in Z7Prefs and applied to an EasyListSyncService instance. onCreate checks the radio
 * button that matches the stored interval. SyncNow runs SyncronizeList, which sets a one-second
 * check interval and waits, then triggers a sync check. On completion it restores the stored
 * interval.
 */
package com.pelvitec.vpnui.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.easylist.EasyListSyncService;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.util.Z7Prefs;

public class FilterSyncronizationSettings extends BaseActivity {

	private EasyListSyncService syncr;
	private long syncTime;
	
	private static Logger mLogger;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_syncronization_settings);
        
        mLogger = Logger.getLogger(getClass());
        
        getToolbar("Filter Synchronization Time", true);
        
        syncr = new EasyListSyncService();
        syncTime = Z7Prefs.getSyncTime(getApplicationContext());
        
        // Stored intervals are in milliseconds: 86,400,000 selects Day and 3,600,000 selects Hour.
        // Any other value, including 60,000, selects Minute.
        if(syncTime == 24 * 3600 * 1000 ){
        	RadioButton radioButtonDay = (RadioButton) findViewById(R.id.sync_day);        	
	        radioButtonDay.setChecked(true);
	       }
	    else if(syncTime == 3600 * 1000){
	    	RadioButton radioButtonHour = (RadioButton) findViewById(R.id.sync_hour);
	    	radioButtonHour.setChecked(true);
	    	}
	    else
	    {
	    	RadioButton radioButtonMinute = (RadioButton) findViewById(R.id.sync_minute);
	    	radioButtonMinute.setChecked(true);
	    }
	    
    }

	public void SyncNow(View v){
		long syncTime = Z7Prefs.getSyncTime(getApplicationContext());
		new SyncronizeList().execute(syncTime);
	}
	
	 public void onRadioButtonSyncClicked(View v) {
	        // Each case acts only when the clicked button ends up checked. It then both applies
	        // the interval to the service and saves it, so onCreate reselects it later.
	        boolean checked = ((RadioButton) v).isChecked();
	        switch(v.getId()) {
	            case R.id.sync_minute:
	                if (checked) {
	                	syncr.setCheckInterval(60 * 1000);
	                	Z7Prefs.setSyncTime(getApplicationContext(), 60 * 1000);
	                	showMessage("Minute", Toast.LENGTH_SHORT);
	                }
	                break;
	            case R.id.sync_hour:
	                if (checked) {
	                	syncr.setCheckInterval(1 * 3600 * 1000);
	                	Z7Prefs.setSyncTime(getApplicationContext(), 1 * 3600 * 1000);
	                	showMessage("Hour", Toast.LENGTH_SHORT);
	                }
	                break;
	            case R.id.sync_day:
	                if (checked) {
	                	syncr.setCheckInterval(24 * 3600 * 1000);
	                	Z7Prefs.setSyncTime(getApplicationContext(), 24 * 3600 * 1000);
	                	showMessage("Day", Toast.LENGTH_SHORT);
	                }
	                break;
	        }
	    }
	 
	 
	private class SyncronizeList extends AsyncTask<Long, Void, Long> {
			
			@Override
			protected Long doInBackground(Long... params) {
				// A one-second interval and a 3 s wait come before the explicit trigger;
				// onPostExecute later puts the stored interval back.
				syncr.setCheckInterval(1000);
				try {
					Thread.sleep(3000);
					EasyListSyncService.triggerSyncCheck(Z7Shared.context);
		        	} catch (InterruptedException e) {
	        	    // If the wait is interrupted, the sync trigger is skipped, but the task still
	        	    // returns normally and onPostExecute still shows "Synchronized!".
	        	    Thread.interrupted();}
						
				return 1000l;
			}
	
			protected void onProgressUpdate() {
			}
		
			@Override
			protected void onPostExecute(Long result) {		
				// Reads the interval from preferences again rather than reusing a saved copy, so
				// it restores whatever the radio buttons last stored.
				long syncTime = Z7Prefs.getSyncTime(getApplicationContext());
				syncr.setCheckInterval(syncTime);
				showMessage("Synchronized!", Toast.LENGTH_SHORT);
			}
	
			@Override
			protected void onPreExecute() {
				showMessage("Synchronizing!", Toast.LENGTH_SHORT);
			}
		}    
	
	 
    
}
