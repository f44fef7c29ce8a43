/*
 * Holds one logged event: type, action, timestamp, name, content and optional parameters as a JSON
 * string. It builds its JSON form once, in each constructor. Java serialization never writes the
 * fields directly. writeReplace substitutes a SerializationProxy that carries the JSON string, and
 * the proxy's readResolve rebuilds the event through the private string constructor. equals and
 * hashCode compare the fields, not the JSON.
 */
package com.pelvitec.asimov.ocengine.userevent;

import android.os.Bundle;

import com.pelvitec.crcs.ServiceMessageFieldTypes;
import com.pelvitec.util.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

class UserEvent implements Serializable {
	private ServiceMessageFieldTypes.Type type;

	private ServiceMessageFieldTypes.Action action;

	private long timestamp;

	private String eventName;

	private String eventContent;
	
	private String eventParameters;

	/**
	 * Used only for serialization; it is fixed at construction, since no setters exist.
	 */
	private final JSONObject json;

	public UserEvent(long timestamp, ServiceMessageFieldTypes.Type type,
			ServiceMessageFieldTypes.Action action, String eventName,
			String eventContent, Bundle parameters)
			throws JSONException {
		super();
		this.timestamp = timestamp;
		this.type = type;
		this.action = action;
		this.eventName = eventName;
		this.eventContent = eventContent;
		// A null or empty bundle leaves eventParameters null, so toJson omits "_event_parameters".
		if(parameters != null && parameters.size() > 0) {
			this.eventParameters = Utils.bundleToJson(parameters);
		}
		// type and action must be non-null here, because toJson calls getNumber on both.
		json = toJson(timestamp, type, action, eventName, eventContent, eventParameters); 
	}



	// Serialization

	private UserEvent(String s) throws JSONException {
		json = new JSONObject(s);

		// The opt getters return defaults for missing keys: 0 for numbers and "" for strings. A
		// missing name or content therefore becomes an empty string, not null.
		timestamp = json.optLong("_log_time");

		// The stored number is used as a position in values(). Example: 1 selects the second
		// constant, while a value outside 0..length-1 leaves type null.
		int t = json.optInt("_type");
		if (t >= 0 && t < ServiceMessageFieldTypes.Type.values().length) {
			type = ServiceMessageFieldTypes.Type.values()[t];
		}

		t = json.optInt("_action");
		if (t >= 0 && t < ServiceMessageFieldTypes.Action.values().length) {
			action = ServiceMessageFieldTypes.Action.values()[t];
		}

		eventName = json.optString("_event_name");
		eventContent = json.optString("_event_content");
        // After a round trip, absent parameters come back as "". reportEvent treats that like
        // null, because it also checks the length.
        eventParameters = json.optString("_event_parameters");
	}


	public ServiceMessageFieldTypes.Type getType() {
		return type;
	}

	public ServiceMessageFieldTypes.Action getAction() {
		return action;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getEventName() {
		return eventName;
	}

	public String getEventContent() {
		return eventContent;
	}

    public String getEventParameters() {
        return eventParameters;
    }

	private static JSONObject toJson(long timestamp,
			ServiceMessageFieldTypes.Type type,
			ServiceMessageFieldTypes.Action action, String eventName,
			String eventContent, String eventParameters) throws JSONException {
		JSONObject json = new JSONObject();

		json.put("_log_time", timestamp);

		json.put("_type", type.getNumber());

		json.put("_action", action.getNumber());

		// With org.json, putting a null value removes the key, so a null name is simply absent
		// from the JSON.
		json.put("_event_name", eventName);

		if (eventContent != null) {
			json.put("_event_content", eventContent);
		}

        if (eventParameters != null) {
            json.put("_event_parameters", eventParameters);
        }

		return json;
	}

	/**
	 * Serialization hook: the stream holds only the proxy with the JSON string, never this
	 * object's fields.
	 */
	private Object writeReplace() {
		return new SerializationProxy(json.toString());
	}

	@Override
	public String toString() {
		return "UserEvent [type=" + type + ", action=" + action + ", timestamp="
				+ timestamp + ", eventName=" + eventName + ", eventContent="
				+ eventContent + ", parameters=" + eventParameters + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UserEvent userEvent = (UserEvent) o;

		if (timestamp != userEvent.timestamp) return false;
		if (type != userEvent.type) return false;
		if (action != userEvent.action) return false;
		if (eventName != null ? !eventName.equals(userEvent.eventName) : userEvent.eventName != null) return false;
		if (eventContent != null ? !eventContent.equals(userEvent.eventContent) : userEvent.eventContent != null)
			return false;
		return eventParameters != null ? eventParameters.equals(userEvent.eventParameters) : userEvent.eventParameters == null;

	}

	@Override
	public int hashCode() {
		int result = type != null ? type.hashCode() : 0;
		result = 31 * result + (action != null ? action.hashCode() : 0);
		// The long timestamp is folded to an int by XORing its high and low 32 bits.
		result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
		result = 31 * result + (eventName != null ? eventName.hashCode() : 0);
		result = 31 * result + (eventContent != null ? eventContent.hashCode() : 0);
		result = 31 * result + (eventParameters != null ? eventParameters.hashCode() : 0);
		return result;
	}

	// Serialization Proxy	

	static class SerializationProxy implements Serializable {
		private final static long serialVersionUID = 20170224001L;

		private final String serializedJson;

		/**
		 * Private constructor, so only writeReplace creates a proxy.
		 */
		private SerializationProxy(String json) {
			this.serializedJson = json;
		}

		/**
		 * Called during deserialization; a malformed JSON string throws JSONException there.
		 */
		private Object readResolve() throws JSONException {
			return new UserEvent(serializedJson);
		}
	}
}
