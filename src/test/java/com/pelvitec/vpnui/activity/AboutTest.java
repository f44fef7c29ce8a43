/*
 * Walks the About screen: its build, package and release-notes labels, the version dialog from its
 * menu, and the terms link. It then opens the legal-information screen with its patents and
 * licences entries, checks the licences list, and finally the Up action. Each link is checked
 * through page, which consumes the next recorded activity start, so every click must be followed
 * by exactly one page call.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.vpnui.app.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsTheBuildAndLeadsToTheLegalPagesAndLicences() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        About about = (About) AppHost.start(new Intent(app, About.class));
        assertEquals("Version 1.0", text(about.findViewById(R.id.txtBuildNum)));
        assertEquals("Package: com.pelvitec.adclear", text(about.findViewById(R.id.txtPackage)));
        assertTrue(text(about.findViewById(R.id.txtReleaseNotes)).startsWith("What's new"));
        shadowOf(about).clickMenuItem(R.id.version_info);
        assertEquals("Version 1.0", text(ShadowDialog.getLatestDialog().findViewById(R.id.version)));
        about.findViewById(R.id.lblTerms).performClick();
        assertEquals(about.getString(R.string.url_terms), page(app));

        shadowOf(about).clickMenuItem(R.id.legal_information);
        LegalInformation legal = (LegalInformation) AppHost.start(shadowOf(app).getNextStartedActivity());
        ListView prefs = (ListView) legal.findViewById(android.R.id.list);
        // Position 1 in the preference list is expected to open the patents page; position 0 then
        // opens the licences screen.
        prefs.performItemClick(null, 1, 1);
        assertEquals(legal.getString(R.string.url_patents), page(app));
        prefs.performItemClick(null, 0, 0);
        Licenses licenses = (Licenses) AppHost.start(shadowOf(app).getNextStartedActivity());

        ListView list = (ListView) licenses.findViewById(R.id.list);
        // Item 4 pins the order of the licences list; item 6 is the entry whose licence link is
        // checked next.
        assertEquals("Gson", list.getAdapter().getItem(4));
        list.performItemClick(null, 6, 6);
        assertEquals("https://github.com/facebook/facebook-android-sdk/blob/master/LICENSE.txt", page(app));

        // Up is handled and leads to the main screen, whose drawer opened About (Robolectric
        // records no start for navigateUpTo).
        assertTrue(shadowOf(about).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), about.getSupportParentActivityIntent().getComponent().getClassName());
    }

    private static String text(Object view) {
        // Takes Object so the result of findViewById can be passed as it is; a view that is not a
        // TextView throws ClassCastException.
        return ((TextView) view).getText().toString();
    }

    /** The address of the page the app opened last in its web view. */
    private static String page(Application app) {
        // Idling first lets the click's queued work start the web-view activity; the read then
        // consumes that recorded start.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity().getStringExtra("finestwebview.url");
    }
}
