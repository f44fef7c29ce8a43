package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * Stand-in for Firebase's RemoteMessage (Firebase is not served): a push message carried in the
 * extras of the intent that starts FirebaseMessagingService. It has a notification when the extras
 * hold a body under KEY_BODY.
 */
public class RemoteMessage {
    public static final String KEY_BODY = "gcm.notification.body";

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    public Notification getNotification() {
        return extras.containsKey(KEY_BODY) ? new Notification(extras.getString(KEY_BODY)) : null;
    }

    /**
     * Only the body is carried; Firebase's Notification also has a title, an icon and more.
     */
    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
