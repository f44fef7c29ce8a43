/*
 * Follows a first start from the launcher through every onboarding slide and checks through
 * ServiceAPIManager what each choice changes in the engine. The choices cover the terms, the
 * filter lists, the apps to block and the HTTPS step; the walk ends on MainActivity with
 * onboarding marked shown. Before that, a splash built and abandoned during its delay must start
 * nothing. Slides load their cards asynchronously, so the card helper polls the current slide
 * until the wanted card is shown before anything on it is clicked.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.EasyListInfo;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Z7Prefs;
import com.pelvitec.vpnui.views.onboarding.FiltersSelectOnboarding;
import com.pelvitec.vpnui.views.onboarding.HttpsSelectOnboarding;
import com.pelvitec.vpnui.views.onboarding.ProtectionSelectOnboarding;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void aFirstStartWalksTheSlidesWhichSetTheChosenListsAndApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.install("com.example.news", "News");
        AppHost.install("com.google.android.youtube", "YouTube");
        ServiceAPIManager api = AppHost.connect();

        // a splash left during its delay opens nothing
        ActivityController<OCLauncherActivity> left = Robolectric.buildActivity(OCLauncherActivity.class).setup();
        AppHost.await("the splash's delay", new Callable<Boolean>() {
            public Boolean call() {
                return Z7Prefs.getAppsAnalyzed(app);
            }
        });
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // Four seconds of looper time run any launch the abandoned splash had posted, and none may
        // have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(app).getNextStartedActivity());

        Activity splash = AppHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        assertTrue(splash.findViewById(R.id.splash_title).isShown());
        // The activity AppHost.run returns after the splash must be Onboarding, or the cast fails.
        Onboarding intro = (Onboarding) AppHost.run(splash);

        // The terms slide can't be swiped away; leaving it agrees to the terms and frees swiping.
        assertFalse(intro.getPager().isPagingEnabled());
        // Leaving the terms slide with the first next is what records the agreement and enables
        // paging.
        next(intro);
        assertTrue(Z7Prefs.isTermsAgreed(app));
        assertTrue(intro.getPager().isPagingEnabled());
        // Two more nexts reach the filter lists slide, whose notice dialog comes up before its
        // cards are used.
        next(intro);
        next(intro);
        Ui.press(intro, FiltersSelectOnboarding.NOTIFY_FILTERS_DIALOG_TAG, DialogInterface.BUTTON_POSITIVE);
        card(intro, "Annoyances").findViewById(R.id.enable_switch).performClick();
        // Toggling Annoyances reaches the engine at once: its list is active while social stays
        // off, before the slides are finished.
        assertEquals(1, list(api, "annoyances").active);
        assertEquals(0, list(api, "social").active);

        next(intro);
        next(intro);
        Ui.press(intro, ProtectionSelectOnboarding.NOTIFY_PROTECTION_DIALOG_TAG, DialogInterface.BUTTON_POSITIVE);
        // the engine's preferred YouTube is shown on, and is blocked, before any choice
        assertTrue(((SwitchCompat) card(intro, "YouTube").findViewById(R.id.enable_switch)).isChecked());
        assertEquals(Arrays.asList("com.google.android.youtube"), api.getAdBlockedApps());
        // Waiting for News proves the app list has loaded before enable-all is used.
        card(intro, "News");
        slide(intro).getView().findViewById(R.id.enable_all_switch).performClick();
        Ui.press(intro, ProtectionSelectOnboarding.ENABLE_ALL_DIALOG_TAG, DialogInterface.BUTTON_POSITIVE);
        card(intro, "News").findViewById(R.id.enable_switch).performClick();
        // After enable-all is confirmed and News is toggled on its own, only the engine-preferred
        // package is left blocked.
        assertEquals(Arrays.asList("com.google.android.youtube"), api.getAdBlockedApps());

        next(intro);
        next(intro);
        Ui.press(intro, HttpsSelectOnboarding.NOTIFY_HTTPS_DIALOG_TAG, DialogInterface.BUTTON_POSITIVE);
        // The HTTPS slide must list the blocked app before done is pressed.
        card(intro, "YouTube");
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        // The activity that follows done must be the main screen, and onboarding must then be
        // recorded as shown.
        assertTrue(AppHost.run(intro) instanceof MainActivity);
        assertTrue(Z7Prefs.getOnboardingShown(app));
        assertFalse(Z7Prefs.getBlockAllDialogShown(app)); // the block-all warning is still to come
    }

    private static Fragment slide(Onboarding intro) {
        return intro.getSlides().get(intro.getPager().getCurrentItem());
    }

    private static void next(Onboarding intro) {
        intro.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the current slide lists a card showing the text, and returns the card's view. */
    private static View card(final Onboarding intro, final String text) throws Exception {
        final ViewGroup list = (ViewGroup) slide(intro).getView().findViewById(R.id.cardList);
        // A one-element array carries the found view out of the anonymous Callable, which can only
        // capture final locals.
        final View[] found = new View[1];
        AppHost.await("a card of " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // found[0] is overwritten on every poll, so it holds the last result when the wait
                // ends.
                found[0] = Ui.showing(list, text);
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static EasyListInfo list(ServiceAPIManager api, String id) throws Exception {
        // Finds a filter list by id among the engine's lists. An unknown id fails the test with an
        // AssertionError instead of returning null.
        for (EasyListInfo info : api.getEasyListInfo()) {
            if (id.equals(info.id)) {
                return info;
            }
        }
        throw new AssertionError("no list " + id);
    }
}
