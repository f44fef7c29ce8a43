/*
 * Drives the manifest receiver for package broadcasts. Installing an app and delivering
 * PACKAGE_ADDED must add the app to the engine's app list with its label, and must ask for a
 * SHOW_NOTIFICATION start that names it. Removing the app and delivering PACKAGE_REMOVED must drop
 * it from the list and queue a start of OCEngineService carrying the package action; once that
 * start runs, the blocked total returns to 0. A second test checks that a label given as a
 * SpannableString comes back as plain text after PACKAGE_REPLACED.
 */
package com.pelvitec.asimov.ocengine.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.SpannableString;

import com.pelvitec.asimov.ocengine.EngineHost;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.OCEngineService;
import com.pelvitec.asimov.ocengine.common.SSLAppInfo;
import com.pelvitec.vpnui.app.AppHost;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class Z7BroadcastReceiverTest extends EngineHost {
    private static final String PACKAGE = "com.example.newapp";

    @Test
    public void anInstalledAppJoinsTheAppListAndARemovedOneLeavesItWithItsStats() throws Exception {
        AppHost.install(PACKAGE, "New App");
        // The data is package:<name>, the form these broadcasts carry, and deliver resolves the
        // receiver from it.
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE)));

        assertEquals("New App", labelInAppList());
        assertEquals("New App", api.getAppLabel(PACKAGE));
        Intent prompt = nextStartedService("com.pelvitec.asimov.adclear.SHOW_NOTIFICATION");
        assertEquals(PACKAGE, prompt.getStringExtra("packageName"));
        assertEquals("New App", prompt.getStringExtra("appName"));

        // The one block recorded for the app gives it a count, so the final wait shows that the
        // removal took that count away.
        OCEngine.notifydataBlocked(10200, PACKAGE, "ads.example.com", 0x20);
        shadowOf(app.getPackageManager()).deletePackage(PACKAGE);
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PACKAGE)));
        assertEquals(null, labelInAppList());
        // The receiver only asks for the start; handing that intent to the engine's controller
        // runs the command, and the work finishes on the engine's threads, hence the waitFor.
        engine.withIntent(nextStartedService(null)).startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return api.getTotalAdsBlocked() == 0;
            }
        });
    }

    @Test
    public void anUpdatedAppWithAStyledLabelKeepsItsLabel() throws Exception {
        AppHost.install(PACKAGE, new SpannableString("New App"));
        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + PACKAGE)));
        assertEquals("New App", api.getAppLabel(PACKAGE));
    }

    /**
     * The system's part: the receivers the manifest declares for the broadcast get it. (The
     * receivers Robolectric registers from the manifest match actions only, not data.)
     */
    private void deliver(Intent intent) throws Exception {
        // Resolving by the full intent matches the data as well, so exactly one receiver must
        // accept it; it is then created by class name and called directly.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
    }

    private String labelInAppList() throws Exception {
        for (SSLAppInfo app : api.getAllSslApps()) {
            // appName holds the package name, so entries are matched on it and their label is
            // returned; null means the app is absent.
            if (app.appName.equals(PACKAGE)) {
                return app.appLabel;
            }
        }
        return null;
    }

    /**
     * The next start the app asked for: of the given action, or of the engine service when null.
     */
    private Intent nextStartedService(String action) {
        Intent intent;
        // Each call takes one queued start off the queue, so starts that do not match are dropped
        // and later calls only see what came after.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // With a null action, the match is a start of OCEngineService by component that
            // carries the pkg_action_payload extra; otherwise only the action is compared.
            if (action == null ? intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(OCEngineService.class.getName())
                    && intent.hasExtra("pkg_action_payload") : action.equals(intent.getAction())) {
                return intent;
            }
        }
        // Always fails once the queue is empty, with a message naming the action; the return after
        // it is not reached.
        assertFalse("no start of " + action, true);
        return null;
    }
}
