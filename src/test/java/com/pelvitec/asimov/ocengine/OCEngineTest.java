package com.pelvitec.asimov.ocengine;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;
import com.pelvitec.client.core.Z7Shared;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the Java side rests on in the native engine, reached through OCEngine. The app's
 * start has loaded the library and given it a fresh OC home; set_oc_home on the same folder is
 * what a restarted engine process does.
 */
@RunWith(RobolectricTestRunner.class)
public class OCEngineTest {

    private static void install(String name, String text) throws Exception {
        Files.write(new File(Configuration.getOCHomePath(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static Set<String> set(String... names) {
        return new HashSet<String>(asList(names));
    }

    @Test
    public void blockedAppsHttpsAppsAndDomainsOutliveARestart() throws Exception {
        install("ssl_bypass_domain.cfg", "# installed\nbank.com\n");
        assertEquals(1, OCEngine.setAppAdBlocked("com.a", true));
        assertEquals(1, OCEngine.setAppAdBlocked("com.b", true));
        assertEquals(0, OCEngine.setAppAdBlocked("com.a", false));
        assertEquals(1, OCEngine.setSslInterceptApp("com.b", true));
        OCEngine.setDomainSSLInfo("shop.com", 1);
        OCEngine.setDomainSSLInfo("bank.com", 0);

        OCEngine.set_oc_home(Configuration.getOCHomePath());
        assertEquals(asList("com.b"), asList(OCEngine.getAdBlockedApps()));
        assertEquals(asList("com.b"), asList(OCEngine.getSslInterceptApps()));
        DomainSSLInfo[] domains = OCEngine.getDomainSSLInfo();
        assertEquals(2, domains.length);
        assertEquals("bank.com", domains[0].domain);
        assertEquals(0, domains[0].sslFlag);
        assertEquals("shop.com", domains[1].domain);
        assertEquals(1, domains[1].sslFlag);

        OCEngine.resetAdBlockApps(new Object[] { "com.c", "com.d" });
        OCEngine.resetSslInterceptApps(new Object[0]);
        assertEquals(set("com.c", "com.d"), set(OCEngine.getAdBlockedApps()));
        assertEquals(0, OCEngine.getSslInterceptApps().length);
    }

    @Test
    public void forbiddenPreferredAndHttpsAppsComeFromTheInstalledLists() throws Exception {
        assertEquals(0, OCEngine.getAdBlockForbiddenApps().length);
        install("ads_predefined_forbid_app.cfg", "# package[,reason]\n\ncom.pay,1\n com.any \ncom.care,2\n");
        install("ads_predefined_prefer_app.cfg", "com.tube\n");
        install("ssl_ap_recommend_app.cfg", "com.tube,3\ncom.news\ncom.store\n");
        install("ssl_exception_app.cfg", "com.store\n");
        assertEquals(asList("com.pay", "com.any", "com.care"), asList(OCEngine.getAdBlockForbiddenApps()));
        assertEquals(1, OCEngine.getAdBlockForbiddenReason("com.pay"));
        assertEquals(0, OCEngine.getAdBlockForbiddenReason("com.any"));
        assertEquals(2, OCEngine.getAdBlockForbiddenReason("com.care"));
        assertEquals(-1, OCEngine.getAdBlockForbiddenReason("com.tube"));
        assertEquals(asList("com.tube"), asList(OCEngine.getAdBlockPreferredApps()));
        assertEquals(3, OCEngine.getAppFeatureSupported("com.tube"));
        assertEquals(2, OCEngine.getAppFeatureSupported("com.news"));
        assertEquals(0, OCEngine.getAppFeatureSupported("com.store"));
        assertEquals(0, OCEngine.getAppFeatureSupported("com.other"));

        // advanced protection is wanted while an installed, blocked app that wants HTTPS
        // filtering goes without it
        OCEngine.setAppAdBlocked("com.tube", true);
        OCEngine.setAppAdBlocked("com.store", true);
        assertFalse(OCEngine.isAdvancedProtectionRequired());
        PackageInfo tube = new PackageInfo();
        tube.packageName = "com.tube";
        tube.applicationInfo = new ApplicationInfo();
        tube.applicationInfo.packageName = "com.tube";
        shadowOf(Z7Shared.context.getPackageManager()).installPackage(tube);
        OCEngine.initPackageManagerData();
        assertTrue(OCEngine.isAdvancedProtectionRequired());
        OCEngine.setSslInterceptApp("com.tube", true);
        assertFalse(OCEngine.isAdvancedProtectionRequired());
    }
}
