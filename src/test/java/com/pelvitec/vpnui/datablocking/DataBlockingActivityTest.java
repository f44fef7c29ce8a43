/*
 * Reports three blocked items for one app to the engine, opens the advanced log once its adapter
 * is set, and checks that everything is grouped into a single row for that app.
 */
package com.pelvitec.vpnui.datablocking;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.EngineHost;
import com.pelvitec.asimov.ocengine.OCEngine;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DataBlockingActivityTest extends EngineHost {

    @Test
    public void theAdvancedLogListsTheItemsTheEngineBlocked() throws Exception {
        OCEngine.notifydataBlocked(10101, "com.example.news", "ads.example.com", 0x20);
        OCEngine.notifydataBlocked(10101, "com.example.news", "track.example.net", 0x40000000);
        // This repeats the first block, yet ads.example.com appears only once in the row, so
        // repeats collapse.
        OCEngine.notifydataBlocked(10101, "com.example.news", "ads.example.com", 0x20);

        DataBlockingActivity activity = Robolectric.buildActivity(DataBlockingActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listViewBlockedItems);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("com.example.news", ((TextView) row.findViewById(R.id.textViewAppName)).getText().toString());
        // Content types and domains are joined with CRLF, in the order they were first reported.
        assertEquals("Ads\r\nTracker", ((TextView) row.findViewById(R.id.textViewContentTypeLeft)).getText().toString());
        assertEquals("ads.example.com\r\ntrack.example.net", ((TextView) row.findViewById(R.id.textViewContentTypeRight)).getText().toString());
    }
}
