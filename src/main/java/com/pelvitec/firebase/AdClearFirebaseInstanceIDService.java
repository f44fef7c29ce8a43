/*
 * On each token refresh, fetches the current Firebase instance ID token, logs it at debug level,
 * reports it to analytics and hands it to storeToken.
 */
package com.pelvitec.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;

public class AdClearFirebaseInstanceIDService extends FirebaseInstanceIdService {
    protected static Logger LOG;

    @Override
    public void onTokenRefresh() {
        // LOG is static and assigned only here, so it stays null until the first refresh.
        LOG = Logger.getLogger(this.getClass());
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        LOG.debug("Firebase ID: " + refreshedToken);
        AnalyticsLogger.logFCMToken(refreshedToken);
        storeToken(refreshedToken);
    }

    private void storeToken(String token) {
    }
}
