/*
 * Runs the uninstall screen against the app's real services through AppHost: it connects, turns
 * the VPN on, checks the FAQ link, then checks that uninstalling changes the VPN status, opens the
 * survey page and, after thirty seconds of main-thread time, asks Android to uninstall the
 * package.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvitec.adclear.R;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.app.ServiceAPIManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class UninstallActivityTest {

    @Test
    public void uninstallingTurnsTheVpnOffOffersTheSurveyThenAsksAndroidToUninstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceAPIManager api = AppHost.connect();
        // A null prepare result means VPN consent is already given, so enabling shows no
        // permission dialog.
        ShadowVpnService.setPrepareResult(null);
        api.enableOptimization();
        // The screen opens only after the status pair (1, 0) is broadcast, so uninstalling starts
        // from the state that enabling produced.
        AppHost.awaitVpnStatus(1, 0);
        UninstallActivity uninstall = (UninstallActivity) AppHost.start(new Intent(app, UninstallActivity.class));

        uninstall.findViewById(R.id.card_faq).findViewById(R.id.learn_more_btn).performClick();
        assertEquals(FAQ.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        uninstall.findViewById(R.id.uninstall_button).performClick();
        AppHost.awaitVpnStatus(2, 1);
        Intent survey = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, survey.getAction());
        // The query is cut off so that only the page address is compared.
        assertEquals("http://localhost/survey/uninstall", survey.getData().toString().replaceFirst("\\?.*", ""));
        // Advances main-thread time by thirty seconds so the delayed uninstall prompt gets
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, prompt.getAction());
        assertEquals("package:" + app.getPackageName(), prompt.getDataString());
    }
}
