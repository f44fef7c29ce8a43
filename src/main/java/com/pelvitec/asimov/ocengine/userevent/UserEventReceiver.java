/*
 * Turns a USER_EVENT broadcast into a user event on UserEventManager, reading name, content,
 * parameter bundle and timestamp extras; other actions are ignored.
 */
package com.pelvitec.asimov.ocengine.userevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class UserEventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.pelvitec.asimov.ocengine.userevent.USER_EVENT".equals(action)) {

			String eventName = intent
					.getStringExtra("KEY_EVENT_NAME");
			String eventContent = intent
					.getStringExtra("KEY_EVENT_CONTENT");
			Bundle params = intent
					.getBundleExtra("KEY_EVENT_PARAMETERS");
			// A missing timestamp extra defaults to the time of receipt.
			long timestamp = intent.getLongExtra(
					"KEY_EVENT_TIMESTAMP",
					System.currentTimeMillis());

			UserEventManager.getInstance().addUserEvent(timestamp, eventName,
					eventContent, params);
		}
	}
}
