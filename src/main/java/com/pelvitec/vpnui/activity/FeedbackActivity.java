/*
 * Static helpers, not a screen, that add context to a user report before it is sent. One asks the
 * engine service to upload its debug logs, and the other records the certificate and
 * HTTPS-filtering state as an Instabug user event. They share only the logger and can be called in
 * either order.
 */
package com.pelvitec.vpnui.activity;

import com.instabug.library.Instabug;
import com.instabug.library.user.UserEventParam;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Utils;

/**
 * Helpers that prepare a feedback or connection-issue report before Instabug is invoked. Neither
 * throws: a failure is only logged, so the report still goes out.
 */
public class FeedbackActivity {
    private static final Logger LOG = Logger.getLogger(FeedbackActivity.class);

    /**
     * Asks the engine to upload its debug logs, with the CRCS report and the logcat, so they
     * match the report being sent.
     */
    public static void forceUploadDebugLogs() {
        try {
            // Any exception from the service call is caught below, so the caller's report flow
            // carries on.
            ServiceAPIManager.getInstance().forceUploadDebugLog(true, true);
        } catch (Exception e) {
            LOG.error("Could not upload debug logs", e);
        }
    }

    /**
     * Adds the HTTPS filtering state (certificate installed, HTTPS filtering on) to the report.
     */
    public static void addAdvanceProtectionInfo() {
        try {
            // Both values are sent as the strings "true" or "false", under the event name and keys
            // that appear in the report.
            Instabug.logUserEvent("ADVANCED_PROTECTION_INFO",
                    new UserEventParam().setKey(AnalyticsLogger.CERT_INSTALLED).setValue(String.valueOf(Utils.isCertInstalled())),
                    new UserEventParam().setKey("SSL_INTERCEPT").setValue(String.valueOf(Utils.isSSLEnabled())));
        } catch (Exception e) {
            LOG.error("Could not add advanced protection info", e);
        }
    }
}
