/*
 * Whenever the Firebase instance ID token is refreshed, the new token is read, recorded through
 * the analytics logger and handed to sendRegistrationToServer.
 */
package com.pelvitec.vpnui.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.pelvitec.util.AnalyticsLogger;

public class AdClearFirebaseInstanceIDService extends FirebaseInstanceIdService {
	@Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AnalyticsLogger.logFCMToken(refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
    }   
}
