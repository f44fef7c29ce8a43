/*
 * Walks the VPN card's switch through its life on the main screen. Intro dialogs must be completed
 * before the VPN starts; the status text then reflects the running VPN; turning it off needs
 * confirmation; and turning it on again needs no intros. ShadowVpnService.setPrepareResult(null)
 * makes system consent count as already given, so enabling never waits on a consent activity.
 * Status changes arrive asynchronously, so each toggle waits on AppHost.awaitVpnStatus and then
 * polls the switch through awaitSwitch rather than asserting at once.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.util.Z7Prefs;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainVpnCardTest {

    @Test
    public void theVpnCardsSwitchTurnsAdBlockingOnAndOffAfterConfirming() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.connect();
        ShadowVpnService.setPrepareResult(null);
        Z7Prefs.setOnboardingShown(app, true);
        Z7Prefs.setTermsAgreed(app);
        // a later start: straight to the main screen
        MainActivity main = (MainActivity) AppHost.launch();

        // The first visit introduces the VPN; Cancel on either intro leaves the card off, and the
        // switch shows the intro again. Completing it turns the VPN on.
        final SwitchCompat vpnSwitch = (SwitchCompat) main.findViewById(R.id.card_switch);
        // The VPN intro comes up at launch without a click, so the first negative answer needs no
        // switch click before it.
        Ui.press(main, MainActivity.VPN_INTRO_DIALOG, DialogInterface.BUTTON_NEGATIVE);
        vpnSwitch.performClick();
        Ui.press(main, MainActivity.VPN_INTRO_DIALOG, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(vpnSwitch.isChecked());
        vpnSwitch.performClick();
        Ui.press(main, MainActivity.VPN_INTRO_DIALOG, DialogInterface.BUTTON_POSITIVE);
        // Getting past the VPN intro is not enough: a negative answer to the battery intro that
        // follows still leaves the switch unchecked.
        Ui.press(main, MainActivity.BATTERY_INTRO_DIALOG, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(vpnSwitch.isChecked());
        vpnSwitch.performClick();
        Ui.press(main, MainActivity.VPN_INTRO_DIALOG, DialogInterface.BUTTON_POSITIVE);
        Ui.press(main, MainActivity.BATTERY_INTRO_DIALOG, DialogInterface.BUTTON_POSITIVE);
        // The same pair (1, 0) is awaited again after the final re-enable, while (2, 1) is awaited
        // after disabling.
        AppHost.awaitVpnStatus(1, 0);
        awaitSwitch(vpnSwitch, true);
        Ui.press(main, MainActivity.INSTALL_SURVEY_DIALOG, DialogInterface.BUTTON_NEGATIVE);
        // Without the certificate, HTTPS ads get through; Learn more says why.
        assertEquals(main.getString(R.string.adclear_partial_block_status), text(main, R.id.card_description));
        main.findViewById(R.id.learn_more_btn).performClick();
        // The expanded text uses the card library's own layout id, hence the fully qualified R.
        assertEquals(main.getString(R.string.vpn_card_learn_more), text(main, it.gmariotti.cardslib.library.R.id.card_content_expand_layout));

        // Turning it off asks first, and Back doesn't answer; No leaves it on.
        vpnSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the switch's click commit the dialog fragment. The Dialog itself is
        // needed to send Back.
        Dialog confirm = ((DialogFragment) main.getFragmentManager().findFragmentByTag(MainActivity.CONFIRM_DISABLE_DIALOG)).getDialog();
        confirm.onBackPressed();
        // Back must leave the confirmation showing, so the answer can only come from one of its
        // buttons.
        assertTrue(confirm.isShowing());
        Ui.press(main, MainActivity.CONFIRM_DISABLE_DIALOG, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(vpnSwitch.isChecked());
        vpnSwitch.performClick();
        Ui.press(main, MainActivity.CONFIRM_DISABLE_DIALOG, DialogInterface.BUTTON_POSITIVE);
        AppHost.awaitVpnStatus(2, 1);
        awaitSwitch(vpnSwitch, false);
        assertEquals(main.getString(R.string.adclear_disabled_status_title), text(main, R.id.card_title));

        // This third enable goes straight to the status wait with no intro dialogs.
        vpnSwitch.performClick();
        AppHost.awaitVpnStatus(1, 0);
        awaitSwitch(vpnSwitch, true);
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Returns null when the view isn't shown, so an assertion against a hidden view fails
        // rather than matching its leftover text.
        return view.isShown() ? view.getText().toString() : null;
    }

    private static void awaitSwitch(final SwitchCompat vpnSwitch, final boolean on) throws Exception {
        // The description names the expected state for AppHost.await, and the Callable is
        // re-evaluated until the switch matches on.
        AppHost.await("the VPN card's switch " + (on ? "on" : "off"), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return vpnSwitch.isChecked() == on;
            }
        });
    }
}
