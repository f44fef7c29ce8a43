/*
 * Keeps pending events in one private app file as a Java-serialized list. readAndClearStore reads
 * the list and deletes the file whatever the result. It returns an empty list if nothing could be
 * read. persistEvents reads the file, appends the new events and rewrites it. Both are
 * synchronized on the class, so a read and a merge-write never interleave.
 */
package com.pelvitec.asimov.ocengine.userevent;

import android.content.Context;

import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.Logger;
import com.pelvitec.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

public class UserEventStore {
	private static final Logger LOG = Logger.getLogger(UserEventManager.class);

	private static class EventInputStream extends ObjectInputStream {

		public EventInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected ObjectStreamClass readClassDescriptor() throws IOException,
				ClassNotFoundException {
			ObjectStreamClass cl;

			cl = super.readClassDescriptor();
			// A descriptor naming UserEvent$SerializationProxyV1 is read with the current
			// SerializationProxy descriptor, so its readResolve builds the event.
			if (cl.getName().equals(
					"com.pelvitec.asimov.ocengine.userevent.UserEvent$SerializationProxyV1")) {
				cl = ObjectStreamClass
						.lookup(UserEvent.SerializationProxy.class);
			}
			return cl;
		}
	}

	public synchronized static void persistEvents(List<UserEvent> events) {
		List<UserEvent> persistedEvents = readAndClearStore();
		persistedEvents.addAll(events);
		writeEventsToStore(persistedEvents);
	}
	
	public synchronized static List<UserEvent> readAndClearStore() {
		InputStream is = null;
		List<UserEvent> list = null;
		
		Context context = Z7Shared.context.getApplicationContext();
		try {
			is = new EventInputStream(new BufferedInputStream(
					context.openFileInput("UserEventStore.persisted_events")));
			// Unchecked cast; the file is expected to hold only the list that writeEventsToStore
			// wrote.
			list = (List<UserEvent>) ((EventInputStream) is).readObject();
		} catch (FileNotFoundException e) {
			/* No file found, this can happen if persistToDisk was never executed */
		} catch (Exception ex) {
			LOG.warn("Got unexpected exception while reading events: ", ex);
		} finally {
			Utils.close(is);
			// Deleted in finally, so the file is removed after every read attempt, including
			// unreadable data.
			try {
				context.getFileStreamPath("UserEventStore.persisted_events")
						.delete();
			} catch (Exception e) {
				LOG.warn("Got unexpected exception when removing events file: ",
						e);
			}
		}
		
		if(list == null){
			list = new ArrayList<UserEvent>();
		}
		
		return list;
	}
	
	/**
	 * Called only from persistEvents, which holds the class lock. MODE_PRIVATE replaces the whole
	 * file, and a failure is only logged as a warning.
	 */
	private static void writeEventsToStore(List<UserEvent> events) {
		ObjectOutputStream out = null;

		try {
			Context context = Z7Shared.context.getApplicationContext();

			out = new ObjectOutputStream(new BufferedOutputStream(
					context.openFileOutput("UserEventStore.persisted_events",
							Context.MODE_PRIVATE)));

			out.writeObject(events);

		} catch (Exception e) {
			LOG.warn("Can't persist events: ", e);
		} finally {
			Utils.close(out);
		}
	}

}
