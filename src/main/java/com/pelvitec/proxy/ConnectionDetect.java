/*
 * Each instance probes one target. detect parses the target, times the name lookup, then connects
 * to each address in turn, and always returns a JSON string. A failure to parse or resolve goes
 * into a top-level "error" field. A failed connection is recorded in that address's own entry, and
 * the remaining addresses are still tried.
 */
package com.pelvitec.proxy;

import android.net.VpnService;

import com.pelvitec.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Active connectivity probe for the diagnostics report: resolves the target ("host" or
 * "host:port", port 80 by default) and opens a TCP connection to each of its addresses. The
 * sockets are protected through the VPN service, so the probe goes around the tunnel. The result
 * is a JSON object with the addresses, the time each step took, and an error where one failed.
 */
public class ConnectionDetect {

    private static final Logger log = Logger.getLogger(ConnectionDetect.class);
    /**
     * Used when the target does not contain exactly one colon.
     */
    private static final int DEFAULT_PORT = 80;
    /**
     * This timeout applies per address, so three unreachable addresses can take about 15 seconds
     * plus the lookup.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final VpnService service;
    private final String target;

    public ConnectionDetect(VpnService service, String target) {
        this.service = service;
        this.target = target;
    }

    public String detect() {
        JSONObject result = new JSONObject();
        try {
            String host = target;
            int port = DEFAULT_PORT;
            // A single colon separates the port; an IPv6 literal has several and keeps them.
            int colon = target.lastIndexOf(':');
            // Examples: "example.com:443" gives port 443; "::1" has two colons and keeps port 80;
            // ":80" has its colon at 0, so the whole string becomes the host. A non-numeric port
            // throws before host and port are written.
            if (colon > 0 && target.indexOf(':') == colon) {
                host = target.substring(0, colon);
                port = Integer.parseInt(target.substring(colon + 1));
            }
            result.put("host", host);
            // Written before the lookup, so they still appear when resolving fails.
            result.put("port", port);

            long start = System.currentTimeMillis();
            // An unresolvable host throws and is caught below, leaving only host, port and error
            // in the result.
            InetAddress[] addresses = InetAddress.getAllByName(host);
            result.put("resolve_ms", System.currentTimeMillis() - start);

            JSONArray connections = new JSONArray();
            for (InetAddress address : addresses) {
                // One entry per address, in the order the resolver returned them.
                connections.put(connect(address, port));
            }
            result.put("connections", connections);
        } catch (Exception e) {
            log.error("detect " + target + " failed", e);
            try {
                // put declares JSONException, so it must be caught even though a string value is
                // being stored.
                result.put("error", e.toString());
            } catch (JSONException ignored) {
            }
        }
        return result.toString();
    }

    private JSONObject connect(InetAddress address, int port) throws JSONException {
        JSONObject connection = new JSONObject();
        connection.put("address", address.getHostAddress());
        Socket socket = new Socket();
        try {
            // The result of protect is recorded, and the connect goes ahead even when protect
            // returns false.
            connection.put("protected", service.protect(socket));
            long start = System.currentTimeMillis();
            // connect_ms covers only the TCP handshake; no data is sent over the socket.
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
            connection.put("connected", true);
            connection.put("connect_ms", System.currentTimeMillis() - start);
        } catch (IOException e) {
            connection.put("connected", false);
            connection.put("error", e.toString());
        } finally {
            try {
                // The socket is closed whether or not the connect succeeded.
                socket.close();
            } catch (IOException e) {
                log.error("failed to close probe socket", e);
            }
        }
        return connection;
    }
}
