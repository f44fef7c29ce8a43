/*
 * Toggles a filter list on the EasyList screen and checks that the change reaches the engine and
 * that a new screen reads it back. active() asks the engine for its list info and reports the
 * named list's state. row() builds each row's view from the adapter to find a list by its shown
 * name.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.EngineHost;
import com.pelvitec.asimov.ocengine.common.EasyListInfo;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FilterListsTest extends EngineHost {

    /**
     * Active means a value of exactly 1. An unknown id throws, so a missing list fails the test
     * instead of reading as inactive.
     */
    private boolean active(String id) throws Exception {
        for (EasyListInfo info : api.getEasyListInfo()) {
            if (info.id.equals(id)) {
                return info.active == 1;
            }
        }
        throw new AssertionError(id);
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null for the recycled view makes the adapter build a new row each time,
            // which is enough to read its state.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void filterListsAreToggledSavedAndReadBack() throws Exception {
        ActivityController<EasyListActivity> controller = Robolectric.buildActivity(EasyListActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.easylist_listview);
        // Two filter lists are offered, and Annoyances starts off.
        assertEquals(2, list.getAdapter().getCount());
        SwitchCompat annoyances = (SwitchCompat) row(list, "Annoyances").findViewById(R.id.switch_button);
        assertFalse(annoyances.isChecked());
        annoyances.setPressed(true);
        annoyances.performClick();
        // The activity is paused and stopped after the click, and the engine's state is then
        // polled until Annoyances turns active.
        controller.pause().stop();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return active("annoyances");
            }
        });

        // A new activity reads the saved state: Annoyances is on and Social Widgets is still off.
        EasyListActivity again = Robolectric.buildActivity(EasyListActivity.class).setup().get();
        list = (ListView) again.findViewById(R.id.easylist_listview);
        assertTrue(((SwitchCompat) row(list, "Annoyances").findViewById(R.id.switch_button)).isChecked());
        assertFalse(((SwitchCompat) row(list, "Social Widgets").findViewById(R.id.switch_button)).isChecked());
    }
}
