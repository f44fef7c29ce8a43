/*
 * Checks the connection-issue report from the drawer. Choosing to send the logs as they are must
 * invoke NEW_BUG with two archives, and the test then opens those archives to check their entries
 * and the connection-state text. Beforehand, the first network is given null link properties, so
 * the state is recorded while a listed network lacks them.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.pelvitec.adclear.R;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.util.Z7Prefs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Returns the zip's entry names in enumeration order. The assertions compare whole lists, so
     * any extra entry fails them.
     */
    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<String>();
        ZipFile file = new ZipFile(zip);
        for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements();) {
            names.add(e.nextElement().getName());
        }
        file.close();
        return names;
    }

    @Test
    public void aConnectionIssueReportCarriesTheEnginesRecordsAndTheConnectionState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.connect();
        // a network that has just disconnected: it is still listed, with no link properties
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first listed network stays in getAllNetworks but now has no link properties.
        shadowOf(cm).setLinkProperties(cm.getAllNetworks()[0], null);
        Z7Prefs.setOnboardingShown(app, true);
        Z7Prefs.setTermsAgreed(app);
        MainActivity main = (MainActivity) AppHost.launch();
        Ui.press(main, MainActivity.VPN_INTRO_DIALOG, DialogInterface.BUTTON_NEGATIVE);

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.report_conn_issue, 0);
        // sent with the logs as they are
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The archives are built asynchronously. The wait ends only when a logged NEW_BUG
        // invocation names both archives, crcs.zip first.
        AppHost.await("the report opens with both archives", new Callable<Boolean>() {
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Instabug")) {
                    if (item.msg.equals("invoke NEW_BUG with attachments [crcs.zip, dumpsys.zip]")) {
                        return true;
                    }
                }
                return false;
            }
        });
        // what the engine has recorded for its reports
        assertEquals(Arrays.asList("oc_engine.log"), entries(new File(app.getFilesDir(), "crcs.zip")));
        assertEquals(Arrays.asList("conn_issue.txt"), entries(new File(app.getFilesDir(), "dumpsys.zip")));
        // The state text also sits unarchived under files/dumpsys, and must hold the basic info
        // section and the localhost test host.
        String state = new String(Files.readAllBytes(new File(app.getFilesDir(), "dumpsys/conn_issue.txt").toPath()), "UTF-8");
        assertTrue(state.contains("[Basic info]"));
        assertTrue(state.contains("Test host: localhost"));
    }
}
