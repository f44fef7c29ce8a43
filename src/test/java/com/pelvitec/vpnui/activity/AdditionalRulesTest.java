/*
 * UI tests for the own-filter and white-list screens, run on EngineHost, which supplies the engine
 * api, the app, waitFor and file helpers. The helpers drive the screens as a user would: add taps
 * the toolbar's add item and answers the dialog, edit long-presses a laid-out row, and swipe drags
 * a row to show its menu and presses an item. Each test then pauses the activity, which is
 * expected to save, and polls the engine until the stored list matches. describe writes that list
 * as comma-separated rules, with a leading ! for a disabled one.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.EngineHost;
import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.asimov.ocengine.OCEngineServiceAPIManager;
import com.pelvitec.asimov.ocengine.ad.AdditionalFilter;
import com.pelvitec.testutil.Screens;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class AdditionalRulesTest extends EngineHost {

    /**
     * The adapter is only set once the lists have loaded, so this polls until it is present;
     * callers must use the list only after it returns.
     */
    private static ListView list(final Activity activity) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.additional_filters_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        return list;
    }

    /** Types the text into the open dialog and presses OK. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = Ui.find(dialog.getWindow().getDecorView(), EditText.class);
        edit.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by OK, so the list shows the change before the next step.
        ShadowLooper.idleMainLooper();
    }

    private static void add(Activity activity, String rule) {
        tapAdd(activity);
        answer(rule);
    }

    private static void tapAdd(Activity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
    }

    /**
     * A ListView creates no rows until it is measured, so it is forced to 1000 by 2000 pixels and
     * laid out. The child index then equals the position only while the first shown row is 0.
     */
    private static View layOut(ListView list, int position) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    private static void edit(ListView list, int position, String rule) {
        // The listener is called directly with the laid-out row, as a long press would call it;
        // the row is laid out again afterwards to check that the new text shows at the same
        // position.
        list.getOnItemLongClickListener().onItemLongClick(list, layOut(list, position), position, position);
        answer(rule);
        assertNotNull(Screens.find(layOut(list, position), rule));
    }

    /** Drags the row to the left until its menu shows, and presses the menu's item. */
    private static void swipe(ListView list, int position, int item) {
        // The gesture runs at the row's middle height from x 900 to 300 over 150 ms: down, two
        // moves, up. The row's second child must end translated to the left, which uncovers the
        // menu in the first child, whose item-th child is clicked.
        ViewGroup row = (ViewGroup) layOut(list, position);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 700, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 300, y, 0));
        assertTrue(row.getChildAt(1).getTranslationX() < 0);
        ((ViewGroup) row.getChildAt(0)).getChildAt(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds an enabled filter holding the rule, for seeding the engine directly.
     */
    private static AdditionalFilter filter(String rule) {
        AdditionalFilter filter = new AdditionalFilter();
        filter.setEnabled(true);
        filter.setContent(rule);
        return filter;
    }

    private static String describe(List<AdditionalFilter> filters) {
        StringBuilder s = new StringBuilder();
        for (AdditionalFilter f : filters) {
            // For example, an enabled a followed by a disabled b gives "a, !b".
            s.append(s.length() == 0 ? "" : ", ").append(f.isEnabled() ? "" : "!").append(f.getContent());
        }
        return s.toString();
    }

    @Test
    public void ownFiltersAreAddedEditedToggledDeletedAndSavedToTheEngine() throws Exception {
        ActivityController<AdBlockAdditionalFilters> controller = Robolectric.buildActivity(AdBlockAdditionalFilters.class).setup();
        ListView list = list(controller.get());
        add(controller.get(), "||ads.example.com^");
        add(controller.get(), "||track.example.net^");
        add(controller.get(), "||popup.example.org^");
        // Trace: the rows are ads, track and popup; row 0 becomes ads.example.org, item 0 on row 0
        // disables it, and item 1 on row 1 deletes track. That leaves "!||ads.example.org^,
        // ||popup.example.org^".
        edit(list, 0, "||ads.example.org^");
        swipe(list, 0, 0);
        swipe(list, 1, 1);
        controller.pause();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return describe(api.loadAdditionalFilters()).equals("!||ads.example.org^, ||popup.example.org^");
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The engine must also log that it updated the additional list, so the save is
                // checked to have taken effect and not only to have been stored.
                return read(home("crcs/oc_engine.log")).contains("additional easylist updated");
            }
        });
    }

    @Test
    public void whiteListRulesAreAddedEditedToggledDeletedAndSaved() throws Exception {
        ActivityController<AdBlockAdditionalWhiteList> controller = Robolectric.buildActivity(AdBlockAdditionalWhiteList.class).setup();
        // its about page opens by itself the first time
        assertEquals(FinestWebViewActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        ListView list = list(controller.get());
        add(controller.get(), "news.example.com");
        add(controller.get(), "shop.example.com");
        // Trace: the rows are news and shop; row 1 becomes store.example.com, item 0 on row 1
        // disables it, and item 1 on row 0 deletes news. That leaves "!store.example.com".
        edit(list, 1, "store.example.com");
        swipe(list, 1, 0);
        swipe(list, 0, 1);
        controller.pause();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return describe(api.loadWhiteListFilters()).equals("!store.example.com");
            }
        });
    }

    @Test
    public void listsNotLoadedYetTakeNoAddAndAreNotSavedOverTheStoredOnes() throws Exception {
        // The stored lists are seeded first, so the test can show that a failed load leaves them
        // untouched.
        api.saveAdditionalFilters(Arrays.asList(filter("||ads.example.com^")));
        api.saveWhiteListFilters(Arrays.asList(filter("news.example.com")));
        // A paused executor holds the AsyncTasks that load the lists, so both screens stay
        // unloaded until runAll.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ActivityController<AdBlockAdditionalFilters> filters = Robolectric.buildActivity(AdBlockAdditionalFilters.class).setup();
        ActivityController<AdBlockAdditionalWhiteList> whiteList = Robolectric.buildActivity(AdBlockAdditionalWhiteList.class).setup();
        // a tap on add before the lists have loaded does nothing
        tapAdd(filters.get());
        tapAdd(whiteList.get());

        // the engine's process restarts while the lists load, so they fail to load
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (connection.getClass().getName().startsWith(OCEngineServiceAPIManager.class.getName())) {
                connection.onServiceDisconnected(new ComponentName(app, OCEngineService.class));
            }
        }
        // Releasing the tasks runs the loads against the dropped connection; idling 6 seconds of
        // main-looper time runs posted work due within that time, and the api is then polled until
        // it reconnects.
        tasks.runAll();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return api.isConnected();
            }
        });
        // Pausing would save each screen's list; because neither loaded, the stored lists must
        // survive unchanged once the save tasks run.
        filters.pause();
        whiteList.pause();
        tasks.runAll();
        assertEquals("||ads.example.com^", describe(api.loadAdditionalFilters()));
        assertEquals("news.example.com", describe(api.loadWhiteListFilters()));
    }
}
