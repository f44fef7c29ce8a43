/*
 * Reports events to the engine through OCEngine.reportZ7ServiceLog. All list work runs as tasks on
 * one single-thread executor, in submission order. Before onOCEngineReady, events are cached in
 * userEventList, and a cache of more than 100 events is flushed to disk through UserEventStore.
 * The first onOCEngineReady call loads the persisted events and reports them with the cached ones,
 * then empties the list; later calls only log. After that, each event is reported as it is
 * enqueued.
 */
package com.pelvitec.asimov.ocengine.userevent;

import android.os.Bundle;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.crcs.ServiceMessageFieldTypes.Action;
import com.pelvitec.crcs.ServiceMessageFieldTypes.Type;
import com.pelvitec.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;

public class UserEventManager {
	private static final Logger LOG = Logger.getLogger(UserEventManager.class);
	
	private static final UserEventManager INSTANCE = new UserEventManager();

	/**
	 * One worker thread, so tasks that read or replace userEventList never overlap one another.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	private volatile List<UserEvent> userEventList = new ArrayList<UserEvent>();
	
	private volatile boolean engineStarted;

	private UserEventManager() {
	}

	public static UserEventManager getInstance() {
		return INSTANCE;
	}

	/**
	 * When called from enqueueEvent, this runs after the current task, because it is queued on the
	 * same executor. The returned future completes once the events are on disk.
	 */
	public Future<?> persistToDisk() {
		// UserEventStore.persistEvents merges with what is already on disk, so repeated flushes
		// accumulate.
		return EXECUTOR.submit(new Runnable() {
			@Override
			public void run() {
				if (Logger.isInfo()) {
					LOG.info("persistToDisk, count " + userEventList.size());
				}

				UserEventStore.persistEvents(userEventList);
				// Replacing the list drops the cached events from memory once they are written.
				userEventList = new ArrayList<UserEvent>();
			}
		});

	}
	
	public void onOCEngineReady() {
		if(engineStarted){
			if (Logger.isDebug()) {
				LOG.debug("Engine has started");
			}
			return ;
			
		}
		
		// Set before the load task is queued, so enqueue tasks that run after it report their
		// events directly.
		engineStarted = true;
		
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// Engine is started, report the previous persisted events
				List<UserEvent> persistedEvents = UserEventStore.readAndClearStore();

				// Persisted events go after those already cached in memory, and all are then
				// reported in list order.
				userEventList.addAll(persistedEvents);
				if (Logger.isInfo()) {
					LOG.info("Engine started, report the persisted events, count: "
							+ persistedEvents.size()
							+ ", userEventList size:"
							+ userEventList.size());
				}
				for (UserEvent userEvent : userEventList) {
					reportEvent(userEvent);
				}

				userEventList = new ArrayList<UserEvent>();
			}
		});
	}
	
	public void addSystemEvent(long timestamp, Type systemType,
			Action systemAction) {
		// System events without a name, content or parameters pass null for those fields.
		enqueueEvent(timestamp, systemType, systemAction, null, null, null);
	}

	public void addSystemEvent(long timestamp, Type systemType,
			Action systemAction, String eventName) {
		enqueueEvent(timestamp, systemType, systemAction, eventName, null, null);
	}

	public void addSystemEvent(long timestamp, Type systemType,
			Action systemAction, String eventName, String eventContent) {
		enqueueEvent(timestamp, systemType, systemAction, eventName, eventContent, null);
	}

	public void addUserEvent(long timestamp, String eventName, String eventContent, Bundle parameters) {
		enqueueEvent(timestamp, Type.USER, Action.ACTIVITY, eventName, eventContent, parameters);
	}

	private void enqueueEvent(final long timestamp, final Type systemType,
			final Action systemAction, final String eventName,
			final String eventContent, final Bundle parameters) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					UserEvent event = new UserEvent(timestamp, systemType,
							systemAction, eventName, eventContent, parameters);
					userEventList.add(event);
					
					// Engine is not ready, cache the event
					if(!engineStarted){
						if (Logger.isTrace()) {
							LOG.trace("Engine is not read, cache current event. userEventList size "
									+ userEventList.size());
						}

						// Example: the 101st cached event makes the size 101 and queues a flush,
						// which runs after this task.
						if (userEventList.size() > 100) {
							persistToDisk();
						}
						return;
					}
					
					reportEvent(event);
					// Removed after reporting, so the list is normally empty once the engine runs;
					// more than one entry is logged as a warning.
					userEventList.remove(event);
					if (userEventList.size() > 1 && Logger.isWarn()) {
						LOG.warn("userEventList size " + userEventList.size());
					}
				} catch (JSONException e) {
					if (Logger.isError()) {
						LOG.error("Failed to create new event", e);
					}
				}
			}
		});
	}
	
	private void reportEvent(UserEvent event) {
		String eventContent = event.getEventContent();
        // Non-empty parameters JSON replaces the content in the report; null or "" keeps the
        // content.
        if (event.getEventParameters() != null && event.getEventParameters().length() > 0) {
            eventContent = event.getEventParameters();
        }

        OCEngine.reportZ7ServiceLog(
			event.getTimestamp(),
			event.getType().getNumber(),
			event.getAction().getNumber(),
			event.getEventName(),
			eventContent
		);
	}

}
