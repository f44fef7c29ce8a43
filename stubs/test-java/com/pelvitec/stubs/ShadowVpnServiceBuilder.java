/*
 * Lets VPN setup run under Robolectric. Here establish always returns a pipe and never null,
 * however the service was prepared.
 */
package com.pelvitec.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the device's VPN tun interface, which Robolectric can't establish: a Robolectric
 * shadow of VpnService.Builder whose establish() answers with the read end of a pipe, a real
 * descriptor that the service keeps and closes as it would the tun. The builder's text-address
 * calls parse with Android's InetAddress.parseNumericAddress, which the JVM lacks; here they parse
 * numeric addresses on the JVM and go on to the builder's own InetAddress calls; an allowed or
 * disallowed app is looked up in the app's PackageManager, where the builder asks the system's.
 * Listed in robolectric.properties.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // The write end is closed at once, so reads from the returned descriptor reach end of
        // stream instead of yielding packets as a tun would.
        pipe[1].close();
        return pipe[0];
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    /** A numeric IPv4 or IPv6 address; anything else is rejected, as Android does, without a lookup. */
    private static InetAddress numeric(String address) {
        if (!address.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !address.matches("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
