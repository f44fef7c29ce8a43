/*
 * Records two blocked requests in the engine, opens the filter log, and checks that the newest
 * entry is listed first with its app, type and host. It then steps through the tutorial that opens
 * on first view and checks that the tutorial is dismissed.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.EngineHost;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.vpnui.util.Z7Prefs;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class FilterLogTest extends EngineHost {

    @Test
    public void theLogListsWhatTheEngineBlockedAndWalksThroughItsTutorial() throws Exception {
        // Two blocks from different uids and apps; the one recorded last is expected at position
        // 0.
        OCEngine.notifydataBlocked(10101, "com.example.news", "ads.example.com", 0x20);
        OCEngine.notifydataBlocked(10102, "com.example.game", "track.example.net", 0x40000000);

        final FilterLog log = Robolectric.buildActivity(FilterLog.class).setup().get();
        final ListView list = (ListView) log.findViewById(R.id.listViewBlockedItems);
        // The adapter is attached asynchronously, so the test waits for it before reading rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("com.example.game", ((TextView) newest.findViewById(R.id.textViewAppName)).getText().toString());
        assertEquals("Tracker", ((TextView) newest.findViewById(R.id.textViewContentTypeLeft)).getText().toString());
        assertEquals("track.example.net", ((TextView) newest.findViewById(R.id.textViewContentTypeRight)).getText().toString());

        // the tutorial opens by itself the first time, and its button steps through it
        assertTrue(Z7Prefs.getFilterLogTutorialShown(app));
        ShowcaseView tutorial = Ui.find(log.getWindow().getDecorView(), ShowcaseView.class);
        assertNotNull(tutorial);
        // Gives the list exact 1000x2000 bounds before the tutorial's button is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        Button next = Ui.find(tutorial, Button.class);
        assertEquals(app.getString(R.string.showcase_next), next.getText().toString());
        // Two clicks on the button reach the last step, where its label becomes the close string;
        // the third click ends the tutorial.
        next.performClick();
        next.performClick();
        assertEquals(app.getString(R.string.close), next.getText().toString());
        next.performClick();
        ShadowLooper.idleMainLooper();
        // Either outcome counts as dismissed: the tutorial view is hidden, or it has been removed
        // from its parent.
        assertTrue(tutorial.getVisibility() != View.VISIBLE || tutorial.getParent() == null);
    }
}
