/*
 * Displays one FAQ answer inside the shared FAQ screen. onCreate inflates the answer layout chosen
 * by the launching intent into the faq_content container. When the intent also carries a
 * notification id, it cancels that notification, so the warning goes away once its answer has been
 * opened.
 */
package com.pelvitec.vpnui.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.pelvitec.adclear.R;
import com.pelvitec.vpnui.util.Utils;

/**
 * Shows one FAQ answer: the layout given in the int extra RESOURCE_ID. Opened by the YouTube
 * warning (action START_YOUTUBE_FAQ) it shows the YouTube answer, and it removes the notification
 * whose id comes in the extra youtube_notification_id.
 */
public class FAQItem extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_item);
        getToolbar(getString(R.string.faq_title), true);

        // An intent without the extra falls back to the faq_youtube layout.
        int layout = getIntent().getIntExtra(Utils.FAQ_RESOURCE_ID, R.layout.faq_youtube);
        getLayoutInflater().inflate(layout, (ViewGroup) findViewById(R.id.faq_content), true);

        int notificationId = getIntent().getIntExtra("youtube_notification_id", -1);
        // -1 marks an intent without the extra, and then no notification is cancelled.
        if (notificationId != -1) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back key and returns to the previous screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
