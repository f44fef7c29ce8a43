package com.pelvitec.asimov.ocengine.userevent;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.pelvitec.crcs.ServiceMessageFieldTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserEventTest {

	@Test
	public void aPersistedEventReadsBackWithItsTypeAndAction() throws Exception {
		Bundle params = new Bundle();
		params.putString("screen", "Settings");
		UserEvent event = new UserEvent(1234L, ServiceMessageFieldTypes.Type.USER,
				ServiceMessageFieldTypes.Action.ACTIVITY, "content_view", "opened", params);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(event);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals(event, in.readObject());
		}
	}
}
