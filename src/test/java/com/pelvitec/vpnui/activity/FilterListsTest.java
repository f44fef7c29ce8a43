package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.easylist.EasyListSyncService;
import com.pelvitec.asimov.ocengine.EngineHost;
import com.pelvitec.asimov.ocengine.common.EasyListInfo;
import com.pelvitec.vpnui.util.Z7Prefs;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FilterListsTest extends EngineHost {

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
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * The started service of the given action, skipping the others.
     */
    private Intent startedService(String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError(action + " not started");
    }

    @Test
    public void filterListsAreToggledSavedAndReadBackAndRefreshSyncs() throws Exception {
        ActivityController<EasyListActivity> controller = Robolectric.buildActivity(EasyListActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.easylist_listview);
        assertEquals(2, list.getAdapter().getCount());
        SwitchCompat annoyances = (SwitchCompat) row(list, "Annoyances").findViewById(R.id.switch_button);
        assertFalse(annoyances.isChecked());
        annoyances.setPressed(true);
        annoyances.performClick();
        controller.pause().stop();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return active("annoyances");
            }
        });

        EasyListActivity again = Robolectric.buildActivity(EasyListActivity.class).setup().get();
        list = (ListView) again.findViewById(R.id.easylist_listview);
        assertTrue(((SwitchCompat) row(list, "Annoyances").findViewById(R.id.switch_button)).isChecked());
        assertFalse(((SwitchCompat) row(list, "Social Widgets").findViewById(R.id.switch_button)).isChecked());

        ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.sync_button, 0);
        startedService(EasyListSyncService.ACTION_RUN);
    }

    @Test
    public void theSyncIntervalIsStoredAndASyncRunsOnDemand() throws Exception {
        FilterSyncronizationSettings settings = Robolectric.buildActivity(FilterSyncronizationSettings.class).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.sync_day)).isChecked());
        settings.findViewById(R.id.sync_minute).performClick();
        assertEquals(60 * 1000, Z7Prefs.getSyncTime(app));
        assertEquals(60 * 1000, startedService(EasyListSyncService.ACTION_SET_INTERVAL).getLongExtra(EasyListSyncService.EXTRA_INTERVAL, 0));

        settings.SyncNow(null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent intent = shadowOf(app).peekNextStartedService();
                while (intent != null && !EasyListSyncService.ACTION_SYNC_TIMER.equals(intent.getAction())) {
                    shadowOf(app).getNextStartedService();
                    intent = shadowOf(app).peekNextStartedService();
                }
                return intent != null;
            }
        });
    }
}
