/*
 * Checks the connection probe of the service API. It binds a one-connection server socket on
 * loopback at a port the system picks, probes that address while the socket listens, then probes
 * the same port again after the socket has closed. The returned JSON is expected to name the port
 * and list one connection entry whose connected flag is true while the socket listens, and false
 * with an error once it has closed.
 */
package com.pelvitec.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.app.ServiceAPIManager;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionDetectTest {

	@Test
	public void detectConnectionProbesAHostOnThisMachine() throws Exception {
		ServiceAPIManager api = AppHost.connect();
		// The port is saved inside the try block before the socket closes, so the second probe
		// targets a port known to have just stopped listening.
		int closedPort;
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			JSONObject open = new JSONObject(api.detectConnection("127.0.0.1:" + server.getLocalPort()));
			assertEquals(server.getLocalPort(), open.getInt("port"));
			JSONObject reached = open.getJSONArray("connections").getJSONObject(0);
			assertEquals("127.0.0.1", reached.getString("address"));
			assertTrue(reached.getBoolean("connected"));
			closedPort = server.getLocalPort();
		}
		JSONObject refused = new JSONObject(api.detectConnection("127.0.0.1:" + closedPort))
				.getJSONArray("connections").getJSONObject(0);
		assertFalse(refused.getBoolean("connected"));
		assertTrue(refused.has("error"));
	}
}
