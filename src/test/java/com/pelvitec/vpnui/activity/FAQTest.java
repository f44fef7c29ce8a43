/*
 * Checks that the FAQ list opens the answer for its first question, and that the intent fired by
 * the YouTube warning notification opens the YouTube answer and cancels that notification by the
 * id passed in the intent.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.pelvitec.adclear.R;
import com.pelvitec.testutil.Screens;
import com.pelvitec.vpnui.app.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FAQTest {

    @Test
    public void theFaqOpensAnAnswerAndTheYoutubeWarningOpensItsOwn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity faq = AppHost.start(new Intent(app, FAQ.class));
        ListView questions = (ListView) faq.findViewById(R.id.list);
        // A click at position 0 starts the answer activity; the next started intent is then
        // launched to inspect it.
        questions.performItemClick(null, 0, 0);
        Activity answer = AppHost.start(shadowOf(app).getNextStartedActivity());
        assertNotNull(Screens.find(answer.findViewById(R.id.faq_content), app.getString(R.string.faq_widget_a)));

        // what the YouTube warning notification starts when tapped
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted under id 1001 must be gone once the YouTube screen has handled the
        // intent carrying that id.
        notifications.notify(1001, new Notification());
        Activity youtube = AppHost.start(new Intent("com.pelvitec.asimov.adclear.START_YOUTUBE_FAQ").putExtra("youtube_notification_id", 1001));
        assertNotNull(Screens.find(youtube.findViewById(R.id.faq_content), app.getString(R.string.faq_youtube_a)));
        assertNull(shadowOf(notifications).getNotification(1001));
    }
}
