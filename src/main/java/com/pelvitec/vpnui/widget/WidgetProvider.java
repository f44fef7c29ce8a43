/*
 * Keeps a home-screen widget's button image in step with whether the VPN is on, and opens
 * WidgetActivity when the button is tapped. onEnabled registers a shared VPNStatusReceiver whose
 * callbacks redraw the widget, and onDeleted unregisters it once no widget is left. onReceive lets
 * the base class handle standard widget broadcasts, then handles the custom click and refresh
 * actions. The widget is drawn two ways: per id from the system's update list, or all at once by
 * component from a status change.
 */
package com.pelvitec.vpnui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.pelvitec.adclear.R;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.activity.VPNStatusReceiver;
import com.pelvitec.vpnui.activity.WidgetActivity;
import com.pelvitec.vpnui.util.Utils;
import com.pelvitec.vpnui.util.Z7Prefs;

public class WidgetProvider extends AppWidgetProvider implements VPNStatusReceiver.Callback {

	private static Logger logger = Logger.getLogger(WidgetProvider.class);

	/**
	 * The click action is what every button PendingIntent carries, so a tap comes back through
	 * onReceive rather than opening the activity directly.
	 */
	public static String ACTION_WIDGET_CLICK_EVENT = "android.appwidget.action.ACTION_WIDGET_CLICK_EVENT";
	public static String WIDGET_VPN_UPDATE = "android.appwidget.action.WIDGET_VPN_UPDATE";

	/**
	 * Static, as the system makes a new provider for each broadcast: onDeleted finds the receiver
	 * that onEnabled registered.
	 */
	private static VPNStatusReceiver statusReceiver;
	
	/**
	 * Runs when the first widget instance is placed, so the status receiver and preference are set
	 * up once for all instances.
	 */
	public void onEnabled(Context context) {
		logger.debug("OnEnabled calling");
		super.onEnabled(context);
		// enable VPN status update
		statusReceiver = new VPNStatusReceiver(this);
		// The application context is used because a broadcast receiver's own context may not
		// register receivers, and the registration must outlast this provider instance.
		statusReceiver.register(context.getApplicationContext());

		
		// update widget preferences
		Z7Prefs.setWidgetEnabled(context, true);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                                                              WidgetProvider.class));
        // Draws all instances already placed at once, without waiting for the first periodic
        // onUpdate.
        updateWidgets(context, AppWidgetManager.getInstance(Z7Shared.context), appWidgetIds);
	}
	
    @Override
	public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
		logger.debug("onDeleted");
		// The deleted ids are no longer placed. While another widget is, nothing is disabled.
		if(AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider.class)).length > 0) {
			return;
		}
		// When the last widget is removed, teardown happens here after the remaining-id check
		// above.
		super.onDisabled(context);
		// disable VPN status update
		if(statusReceiver != null) {
			statusReceiver.unregister(context.getApplicationContext());
		} 

		// update widget preferences
		if(appWidgetIds.length == 1){
			Z7Prefs.setWidgetEnabled(context, false);
		}
	}

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		logger.debug("OnUpdate calling");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		updateWidgets(context, appWidgetManager, appWidgetIds);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    // The base class turns standard widget broadcasts into calls to onUpdate, onDeleted,
	    // onEnabled and the rest, so those hooks run before the custom actions below are checked.
	    super.onReceive(context, intent);
	    logger.debug("OnRecieve Method");
	    String intentAction = intent.getAction();
	    logger.debug("Intent Action: "+ intentAction);
	    
		if (intentAction.equals(ACTION_WIDGET_CLICK_EVENT)) {
		      Intent i = new Intent(context, WidgetActivity.class);
		      // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK
		      // with it starts the activity in a fresh task.
		      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		          | Intent.FLAG_ACTIVITY_SINGLE_TOP 
		          | Intent.FLAG_ACTIVITY_CLEAR_TOP
		          | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		      context.startActivity(i);
	    } else if( intentAction.equals(WIDGET_VPN_UPDATE) ) {
	    	// A refresh request carries no state, so the current VPN state is read again here.
	    	updateWidget(Utils.isVPNEnabled()); 
	    }
	}

	
	@Override
	public void onVPNEnabled() {
		logger.debug("onVPNEnabled");
		updateWidget(true);
	}
	
	@Override
	public void onVPNDisabled(int status) {
		logger.debug("onVPNDisabled");
		updateWidget(false);	
	}	

	/**
	 * Redraws every instance at once through the component name, using the shared application
	 * context so the status callbacks need no Context argument.
	 */
	public void updateWidget(Boolean vpn_enabled) {
        // Clicking on widget sends the click broadcast
		RemoteViews remoteViews = new RemoteViews(Z7Shared.context.getPackageName(), R.layout.widgetlayout);

		if(vpn_enabled){
			remoteViews.setImageViewResource(R.id.button, R.drawable.widget_on);
		} else {
			remoteViews.setImageViewResource(R.id.button, R.drawable.widget_off);
		}
		remoteViews.setBoolean(R.id.button, "setEnabled", true);

		Intent intent = new Intent(ACTION_WIDGET_CLICK_EVENT);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the click action
		// each time instead of creating new ones.
		remoteViews.setOnClickPendingIntent(R.id.button, 
				PendingIntent.getBroadcast(Z7Shared.context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT));
		ComponentName componentName = new ComponentName(Z7Shared.context, WidgetProvider.class);
		AppWidgetManager.getInstance(Z7Shared.context).updateAppWidget(componentName, remoteViews);
	}

    /**
     * Redraws only the given ids; an empty array does nothing.
     */
    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		int N = appWidgetIds.length;
		
		// Iterating through all Widgets associated
		for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            logger.debug("updateWidget of " + N + " widgets");
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widgetlayout);
            
            // Clicking on widget sends the click broadcast
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_WIDGET_CLICK_EVENT),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The VPN state is read again for each id, so instances drawn in one pass may differ
            // if the state changes partway through.
            if (Utils.isVPNEnabled() == true) {
            	remoteViews.setImageViewResource(R.id.button,R.drawable.widget_on);
            } else {
            	remoteViews.setImageViewResource(R.id.button,R.drawable.widget_off);
            }
            
            remoteViews.setOnClickPendingIntent(R.id.button,
                    pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
	}

}
