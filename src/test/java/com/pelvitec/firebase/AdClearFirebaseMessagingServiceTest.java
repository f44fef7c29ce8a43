/*
 * Checks under Robolectric that starting the app records a topic subscription of "1.0", and that a
 * Firebase messaging event with a body makes the messaging service post a notification. The test
 * builds the push as a messaging-event intent and runs the service through create and one start
 * command. It then reads notification 0 from the shadow notification manager, compares its text,
 * and resolves its content intent to the activity that handles the home action.
 */
package com.pelvitec.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvitec.vpnui.util.Z7Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdClearFirebaseMessagingServiceTest {

    @Test
    public void aStartSubscribesToTheTopicsAndAPushMessageShowsANotificationThatOpensTheHomeScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // the app's start subscribed to the topic of its version
        assertEquals("1.0", Z7Prefs.firebaseTopicSubscription(app));
        // The push is sent as the intent action that Firebase uses for incoming messages, so the
        // service handles it through its normal start command rather than through a direct method
        // call.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        push.putExtra(RemoteMessage.KEY_BODY, "New filter lists are out");
        Robolectric.buildService(AdClearFirebaseMessagingService.class, push).create().startCommand(0, 1);

        // Id 0 is the notification id the test expects the service to use; under any other id
        // getNotification returns null and the next line fails.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("New filter lists are out", shadowOf(n).getContentText());
        // getSavedIntent unwraps the pending intent to the intent it would fire, so its action and
        // resolved activity can be checked without sending it.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.pelvitec.asimov.adclear.START_HOME", open.getAction());
        assertEquals("com.pelvitec.vpnui.activity.MainActivity",
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }
}
