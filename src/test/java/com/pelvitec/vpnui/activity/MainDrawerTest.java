/*
 * Drives the main screen's navigation drawer and checks where each item leads. Six items start a
 * fixed activity, and the feedback and chat items log invocations of the in-app reporting library.
 * The connection-issue item leads through a dialog to the advanced settings fragment, and seven
 * header taps reveal a hidden advanced item. Onboarding and terms are marked done before launch so
 * the main screen opens directly. The VPN intro dialog is answered before anything else, so later
 * dialogs are the latest ones.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.pelvitec.adclear.R;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.util.Z7Prefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {

    @Test
    public void everyDrawerItemOpensItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.connect();
        Z7Prefs.setOnboardingShown(app, true);
        Z7Prefs.setTermsAgreed(app);
        MainActivity main = (MainActivity) AppHost.launch();
        Ui.press(main, MainActivity.VPN_INTRO_DIALOG, DialogInterface.BUTTON_NEGATIVE);
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        Menu menu = drawer.getMenu();

        // Each row pairs a menu id with the activity class it must start. The loop casts the
        // Integer id at index 0 and the Class at index 1, so new rows must keep that order.
        Object[][] screens = { { R.id.faq, FAQ.class }, { R.id.add_lists, EasyListActivity.class },
                { R.id.add_filters, AdBlockAdditionalFilters.class }, { R.id.action_settings, SettingsActivity.class },
                { R.id.action_about, About.class }, { R.id.uninstall, UninstallActivity.class } };
        for (Object[] screen : screens) {
            menu.performIdentifierAction((Integer) screen[0], 0);
            // getNextStartedActivity takes the next recorded start off the list, so each item must
            // start exactly one activity. Otherwise later rows compare against the wrong intent.
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // Feedback first offers more detailed logs; Skip sends it as it is.
        menu.performIdentifierAction(R.id.feedback, 0);
        // The latest alert dialog is the feedback prompt just opened, and its negative button is
        // the Skip named above.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menu.performIdentifierAction(R.id.menu_item_chat, 0);
        // instabugInvocations reads every invoke logged so far. PROMPT_OPTION therefore comes from
        // the skipped feedback and CHATS_LIST from the chat item, in that order.
        assertEquals("[PROMPT_OPTION, CHATS_LIST]", instabugInvocations());
        // OK opens the advanced settings instead.
        menu.performIdentifierAction(R.id.report_conn_issue, 0);
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect is posted, so the looper is idled before the started settings intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        // The settings screen is told which fragment to open through
        // PreferenceActivity.EXTRA_SHOW_FRAGMENT.
        assertEquals(SettingsActivity.AdvancedPrefsFragment.class.getName(), settings.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));

        // Seven taps on the header unlock the advanced options.
        assertFalse(menu.findItem(R.id.advanced_options).isVisible());
        // The item is asserted hidden before the seven clicks and visible only after the main
        // looper is idled, so the menu change may arrive as a posted task.
        for (int i = 0; i < 7; i++) {
            drawer.getHeaderView(0).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.advanced_options).isVisible());
        menu.performIdentifierAction(R.id.advanced_options, 0);
        assertEquals(AdvancedProtection.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The modes Instabug was invoked with. */
    private static String instabugInvocations() {
        List<String> modes = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Instabug")) {
            if (item.msg.startsWith("invoke ")) {
                // A message such as "invoke CHATS_LIST" yields CHATS_LIST, the second
                // space-separated word; any words after the mode are dropped.
                modes.add(item.msg.split(" ")[1]);
            }
        }
        // List.toString gives the bracketed, comma-separated form the assertion compares, e.g.
        // "[PROMPT_OPTION, CHATS_LIST]".
        return modes.toString();
    }
}
