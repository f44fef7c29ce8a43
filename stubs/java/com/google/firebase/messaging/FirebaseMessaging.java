package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Cloud Messaging (Firebase is not served): there is no server to tell
 * about topics, so subscribing does nothing.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
    }

    public void unsubscribeFromTopic(String topic) {
    }
}
