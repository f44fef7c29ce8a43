package com.pelvitec.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Stand-in for the device's VPN tun interface, which Robolectric can't establish: a Robolectric
 * shadow of VpnService.Builder whose establish() answers with the read end of a pipe, a real
 * descriptor that the service keeps and closes as it would the tun. Listed in
 * robolectric.properties.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }
}
