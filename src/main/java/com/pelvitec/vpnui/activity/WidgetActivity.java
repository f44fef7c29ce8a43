/*
 * A short-lived activity that toggles the VPN and redraws the home-screen widget to match.
 * onCreate shows the in-progress image, then either stops the VPN or asks for VPN consent through
 * VpnService.prepare. The answer comes back in onActivityResult: request code 0 is the system
 * consent dialog, and code 2 is a direct call used when consent is already held. On RESULT_OK,
 * startVpnEngine marks setup complete, enables optimization and redraws the widget. Every widget
 * image goes to all instances of WidgetProvider through AppWidgetManager, and onActivityResult
 * ends by finishing the activity.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Utils;
import com.pelvitec.vpnui.util.Z7Prefs;
import com.pelvitec.vpnui.widget.WidgetProvider;

public class WidgetActivity extends Activity {
	private static Logger logger = Logger.getLogger(WidgetActivity.class);
	/**
	 * Static and set in onCreate, so every instance shares it; it is the screen name passed to the
	 * analytics calls in onActivityResult.
	 */
	private static String activityName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activityName = this.getClass().getSimpleName();
		AnalyticsLogger.logContentView(activityName, activityName, "OnCreate");

		changeVpn();
	}

	/**
	 * Start/stop VPN.
	 */
	private void changeVpn() {
        logger.debug("Enter changeVPN");
        // The in-progress image is pushed first, so the widget changes before the consent dialog
        // or the service call returns.
        showInProgressWidget();
        if (!Utils.isVPNEnabled()) {
            // prepare returns an Intent for the system consent dialog when this app has not been
            // approved, and null when it already has.
            Intent i = VpnService.prepare(WidgetActivity.this);
            // When prepare returns null, the else branch calls onActivityResult itself with
            // request code 2 and RESULT_OK, which starts the engine and finishes without showing a
            // dialog.
            if (i != null) {
                // Request code 0 selects the consent-dialog case in onActivityResult.
                startActivityForResult(i, 0);
            } else {
                //Simulate result
                onActivityResult(2, Activity.RESULT_OK ,null);
            }
        } else {
        	disableVPN();
        }
        logger.debug("Leave changeVPN");
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		switch (request) {
			case 0:
                logger.debug("Permission " +result +", intent " + data
						+ ", action " + (data != null ? data.getAction() : "")
						+ ", data " + (data != null ? data.getExtras() : "")
						+ ", this " + this);
				Log.d("Widget Activity", "VPN Permission Requested");
				AnalyticsLogger.logContentView(activityName, "VPN", "Widget VPN Permission Requested");
				// Only RESULT_OK and RESULT_CANCELED are handled; any other result code just logs
				// and reaches finish.
				if (result == Activity.RESULT_OK) {
					logger.info("VPN permission granted");
					AnalyticsLogger.logContentView(activityName, "VPN", "Widget VPN Permission Accepted");					
					startVpnEngine();
				} else if (result == Activity.RESULT_CANCELED) {
					logger.info("VPN permission rejected");
					AnalyticsLogger.logContentView(activityName, "VPN", " Widget VPN Permission Rejected");
					// On rejection, optimization is also switched off and the off image drawn; the
					// exception is swallowed so the image update and finish still run.
					try {
						ServiceAPIManager.getInstance().disableOptimization();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					showOffWidget();
				}
				break;
		case 1:
			logger.debug("result is " + result + " data is " + data);
			break;
		case 2:
			if(result == Activity.RESULT_OK){
				logger.info("Have VPN Permissions");
				AnalyticsLogger.logContentView(activityName, "VPN", "Widget Already Have Permissions");
				startVpnEngine();
			}
			break;
		default:
			logger.error("Should not reach case: " + result);
			break;
		}
		// Runs after every case, including the direct call from changeVpn, so the activity closes
		// once a result has been handled.
		finish();
	}
	
	/**
	 * On success it switches optimization off, draws the off image and finishes; if
	 * disableOptimization throws, neither of the last two happens and the widget keeps the
	 * in-progress image.
	 */
	public void disableVPN(){
		try{
			logger.debug("Calling disableOptimization");
			ServiceAPIManager.getInstance().disableOptimization();				
			showOffWidget();
			finish();
		}
		catch(Exception e){
			ServiceAPIManager.logCrashlyticsException(e);
			logger.error("Failed to stop vpn.");
		}
	}

	/**
	 * Mark setup as complete and start the engine.
	 */
	private void startVpnEngine() {
        //Set the key that determines if setup is complete
        try {
        	// The setup-complete flag is written before the engine call, so it stays set even when
        	// enableOptimization throws.
        	Z7Prefs.setSetupComplete(getApplicationContext());
            ServiceAPIManager.getInstance().enableOptimization();
        }
        catch (Exception e) {
        	ServiceAPIManager.logCrashlyticsException(e);
        	logger.error("Failed to start engine intent.");
        	// The VPN stays off, so the widget shows it off.
        	showOffWidget();
        	return;
        }
        // The widget is redrawn once the start is asked for.
        updateWidgetState();
	}
	
	/**
	 * Builds a fresh RemoteViews each time; updateAppWidget with the provider's ComponentName
	 * replaces the views of every placed instance of the widget.
	 */
	private void showInProgressWidget(){
		RemoteViews updateViews;
		updateViews = new RemoteViews(getPackageName(), R.layout.widgetlayout);
		updateViews.setImageViewResource(R.id.button, R.drawable.widget_inprogress);
        updateViews.setBoolean(R.id.button, "setEnabled", true); // always keep the widget button enabled
        ComponentName thisWidget = new ComponentName(getApplicationContext(), WidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
		manager.updateAppWidget(thisWidget, updateViews);
	}
	
	private void showOffWidget(){
		RemoteViews updateViews;
		updateViews = new RemoteViews(getPackageName(), R.layout.widgetlayout);
		updateViews.setImageViewResource(R.id.button, R.drawable.widget_off);
        updateViews.setBoolean(R.id.button, "setEnabled", true); // always keep the widget button enabled
        ComponentName thisWidget = new ComponentName(getApplicationContext(), WidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
		manager.updateAppWidget(thisWidget, updateViews);
	}

	private void updateWidgetState() {
		// enabling is true while Utils.isVPNEnabled still reports false, which selects the on
		// image; a true report selects the off image.
		boolean enabling = !Utils.isVPNEnabled();
		
		RemoteViews updateViews;
        updateViews = new RemoteViews(getPackageName(), R.layout.widgetlayout);
        logger.debug("enabling: " + enabling);
        if(enabling) {
        	logger.debug("Setting widget to enabled state");
        	updateViews.setImageViewResource(R.id.button, R.drawable.widget_on);
        } else {
        	logger.debug("Setting widget to disabled state");
        	updateViews.setImageViewResource(R.id.button, R.drawable.widget_off);
        }
        updateViews.setBoolean(R.id.button, "setEnabled", true); // always keep the widget button enabled

        // Tell the AppWidgetManager to perform an update on the current app widget
        ComponentName thisWidget = new ComponentName(getApplicationContext(), WidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
		manager.updateAppWidget(thisWidget, updateViews);
	}
}
