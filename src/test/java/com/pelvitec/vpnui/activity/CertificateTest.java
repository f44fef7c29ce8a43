/*
 * Tests of the CA certificate flow: installing and removing it through ManageCertificate, noticing
 * a key-store change made outside the app, the HTTPS filtering settings leading to the list of
 * apps that need the certificate, and the older install screen. trust() plays the device's trust
 * store by pointing the JVM's default trust store properties at a temporary PKCS12 file holding
 * the certificate. untrust() runs after each test and also inside the first test: it clears those
 * properties and makes CACertInstaller reload its accepted issuers, so the next check sees no
 * trust.
 */
package com.pelvitec.vpnui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.security.KeyChain;
import android.widget.Button;
import android.widget.ListView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.install.CACertInstaller;
import com.pelvitec.asimov.ocengine.EngineHost;
import com.pelvitec.vpnui.app.AppHost;
import com.pelvitec.vpnui.util.Z7Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class CertificateTest extends EngineHost {

    /**
     * The host's part when the user installs the certificate: the device (here the JVM) trusts
     * it from then on.
     */
    public static void trust(X509Certificate cert) throws Exception {
        // load(null, null) creates an empty store; setCertificateEntry throws a KeyStoreException
        // on a store that has not been loaded.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("adclear", cert);
        File file = File.createTempFile("trusted", ".p12");
        FileOutputStream out = new FileOutputStream(file);
        // The store is written with a password, and that same password is given to the trust-store
        // properties below.
        store.store(out, "trusted".toCharArray());
        out.close();
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trusted");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @After
    public void untrust() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
        // Without this reload, issuers read while the certificate was trusted could still be used
        // by the next test.
        CACertInstaller.getInstance().reloadAcceptedIssuers();
    }

    @Test
    public void theCertificateIsInstalledAndRemoved() throws Exception {
        X509Certificate ca = CACertInstaller.getInstance().getCACert();
        ActivityController<ManageCertificate> installing = Robolectric.buildActivity(ManageCertificate.class).setup();
        ManageCertificate install = installing.get();
        Button button = (Button) install.findViewById(R.id.modifyCertButton);
        assertEquals(app.getString(R.string.install_trusted_certificate), button.getText().toString());
        button.performClick();
        // no screen lock yet: the user agrees to set one while installing
        Ui.press(install, "screenLockDialog", AlertDialog.BUTTON_POSITIVE);
        Intent installer = shadowOf(install).getNextStartedActivity();
        // The installer intent must carry exactly the DER encoding of the engine's CA certificate.
        assertArrayEquals(ca.getEncoded(), installer.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));

        // the installer covers the screen, adds the certificate and answers; the screen resumes
        installing.pause();
        trust(ca);
        app.sendBroadcast(new Intent(KeyChain.ACTION_STORAGE_CHANGED));
        ShadowLooper.idleMainLooper();
        shadowOf(install).receiveResult(installer, Activity.RESULT_OK, null);
        installing.resume();
        assertTrue(api.isCACertInstalled());
        assertTrue(Z7Prefs.isCertInstalled(app));
        // filtering restarts with the new certificate (asked once), then the home screen opens
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown += dialog.isShowing() ? 1 : 0;
        }
        assertEquals(1, shown);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final ManageCertificate installed = install;
        // Finishing follows the confirmation asynchronously, so the test polls for it before
        // checking that MainActivity was started.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return installed.isFinishing();
            }
        });
        assertEquals(MainActivity.class.getName(), shadowOf(install).getNextStartedActivity().getComponent().getClassName());

        // A fresh screen now offers removal, which opens the system security settings. After the
        // trust is cleared and announced, a pause and resume rechecks it and sends the user home.
        ActivityController<ManageCertificate> controller = Robolectric.buildActivity(ManageCertificate.class).setup();
        ManageCertificate remove = controller.get();
        button = (Button) remove.findViewById(R.id.modifyCertButton);
        assertEquals(app.getString(R.string.remove_trusted_certificate), button.getText().toString());
        button.performClick();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(remove).getNextStartedActivity().getAction());
        untrust();
        app.sendBroadcast(new Intent(KeyChain.ACTION_STORAGE_CHANGED));
        ShadowLooper.idleMainLooper();
        controller.pause().resume();
        assertFalse(api.isCACertInstalled());
        assertFalse(Z7Prefs.isCertInstalled(app));
        assertEquals(MainActivity.class.getName(), shadowOf(remove).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aKeyStoreChangeIsSeenAsTheDeviceTrustsNow() throws Exception {
        assertFalse(api.isCACertInstalled());
        // the user installs the certificate outside the app, and Android says the key store changed
        trust(CACertInstaller.getInstance().getCACert());
        app.sendBroadcast(new Intent(KeyChain.ACTION_STORAGE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertTrue(api.isCACertInstalled());
    }

    @Override
    protected void beforeEngine() {
        // Only YouTube is expected in the list of apps that need the certificate; Notes is there
        // to be left out of it.
        AppHost.install("com.google.android.youtube", "YouTube");
        AppHost.install("com.example.notes", "Notes");
    }

    @Test
    public void httpsFilteringLeadsToTheAppsThatNeedTheCertificateAndToItsInstall() throws Exception {
        HTTPSFiltering https = Robolectric.buildActivity(HTTPSFiltering.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) https.getFragmentManager().findFragmentById(R.id.preference_content);
        // no Firefox here, so no Firefox entry
        assertNull(fragment.findPreference("pref_firefox_cert"));
        Preference cert = fragment.findPreference("pref_install_cert");
        assertEquals(app.getString(R.string.pref_install_cert), cert.getTitle().toString());
        // Calls the fragment's click handler directly, as a tap on the preference would.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), cert);
        Intent list = shadowOf(https).getNextStartedActivity();
        assertEquals(SSLRequiredAppList.class.getName(), list.getComponent().getClassName());

        SSLRequiredAppList apps = Robolectric.buildActivity(SSLRequiredAppList.class, list).setup().get();
        final ListView listed = (ListView) apps.findViewById(R.id.ssl_app_list);
        // The list's adapter is attached asynchronously, so the test waits for it before counting
        // entries.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return listed.getAdapter() != null;
            }
        });
        assertEquals(1, listed.getAdapter().getCount());
        assertEquals("YouTube", listed.getAdapter().getItem(0));
        apps.findViewById(R.id.modifyCertButton).performClick();
        assertEquals(ManageCertificate.class.getName(), shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOlderInstallScreenInstallsTheCertificate() throws Exception {
        X509Certificate ca = CACertInstaller.getInstance().getCACert();
        AdBlockInstallCertificate install = Robolectric.buildActivity(AdBlockInstallCertificate.class).setup().get();
        install.findViewById(R.id.installCertButton).performClick();
        Ui.press(install, "screenLockDialog", AlertDialog.BUTTON_POSITIVE);
        Intent installer = shadowOf(install).getNextStartedActivity();
        assertArrayEquals(ca.getEncoded(), installer.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));
        // This older screen needs no pause or broadcast: trust is in place before the installer's
        // result arrives, and the screen then records the certificate and finishes.
        trust(ca);
        shadowOf(install).receiveResult(installer, Activity.RESULT_OK, null);
        assertTrue(Z7Prefs.isCertInstalled(app));
        assertTrue(install.isFinishing());
    }
}
