/*
 * The test brings the pager to a slide by clicks on next, then has again() release and rebuild
 * that slide's view. Only after the rebuild does it let the data arrive, first by connecting the
 * engine and later by turning blocking back on for the app. After the awaited card appears, a
 * fixed sleep gives any load the first view started time to land. A duplicate would then already
 * be in the adapter when the cards are counted.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvitec.adclear.R;
import com.pelvitec.testutil.Screens;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.app.ServiceAPIManager;

import java.util.concurrent.Callable;

import it.gmariotti.cardslib.library.internal.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Onboarding's slides whose view the pager makes again (swiped two slides away and back) while
 * the first view's load still waits. A class of its own, as it starts the app in another way than
 * OnboardingTest (before the engine answers), and each class is one process start.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingSlidesMadeAgainTest {

    @Test
    public void aSlideMadeAgainWhileItsFirstLoadStillWaitsListsEachItemOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.install("com.google.android.youtube", "YouTube");
        // the filter lists slide is made before the engine answers, and made again
        Onboarding intro = (Onboarding) AppHost.start(new Intent(app, Onboarding.class));
        // Three nexts from the first slide reach the fourth slide, leaving two slides behind it
        // for again() to jump back over.
        for (int i = 0; i < 3; i++) {
            next(intro);
        }
        again(intro);
        // Connecting only after the rebuild means both the first and the rebuilt view are still
        // waiting for the engine's answer.
        ServiceAPIManager api = AppHost.connect();
        await(intro, "Annoyances");
        // The sleep lets a late load from the released view land; without it, a duplicate card
        // could arrive after the count.
        Thread.sleep(1500);
        assertEquals(1, cards(intro, "Annoyances"));

        // the HTTPS apps slide is made while no blocked app needs HTTPS filtering, and made again
        api.setAppAdBlocked("com.google.android.youtube", false);
        for (int i = 0; i < 4; i++) {
            next(intro);
        }
        again(intro);
        api.setAppAdBlocked("com.google.android.youtube", true);
        await(intro, "YouTube");
        Thread.sleep(2500);
        // A null title counts every card, so the slide must list exactly one card in total.
        assertEquals(1, cards(intro, null));
    }

    private static Fragment slide(Onboarding intro) {
        return intro.getSlides().get(intro.getPager().getCurrentItem());
    }

    private static void next(Onboarding intro) {
        intro.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Goes two slides back, so the pager lets the current slide's view go, and forth again. */
    private static void again(Onboarding intro) {
        int current = intro.getPager().getCurrentItem();
        // Passing false skips the smooth scroll, so a single idle settles each jump.
        intro.getPager().setCurrentItem(current - 2, false);
        shadowOf(Looper.getMainLooper()).idle();
        intro.getPager().setCurrentItem(current, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(final Onboarding intro, final String text) throws Exception {
        AppHost.await("a card of " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The slide's view is fetched on every poll because the rebuilt view replaces the
                // earlier one.
                return Screens.find(slide(intro).getView().findViewById(R.id.cardList), text) != null;
            }
        });
    }

    /** How many cards the current slide lists with the title (all of them for null). */
    private static int cards(Onboarding intro, String title) {
        ListAdapter cards = ((ListView) slide(intro).getView().findViewById(R.id.cardList)).getAdapter();
        int count = 0;
        for (int i = 0; i < cards.getCount(); i++) {
            // The title is compared with equals. A null title counts every card; any other title
            // counts only exact matches.
            count += title == null || title.equals(((Card) cards.getItem(i)).getTitle()) ? 1 : 0;
        }
        return count;
    }
}
