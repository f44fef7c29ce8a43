/*
 * Installs the root CA through CACertInstaller, then asks CertUtils.generateFakeCertChain for a
 * chain built from a server certificate that names "Public CA" as its issuer. With the trusted
 * flag set, the leaf must verify against the installed CA's key, be paired with the CA's own
 * encoding, and keep the server's subject, alternative names and expiry day. With the flag clear,
 * the issuer must be some other certificate, and the leaf still verifies against it. The install
 * alone does not make the CA installed: isCACertInstalled stays false, and the install intent
 * carries the CA's DER bytes under KeyChain.EXTRA_CERTIFICATE.
 */
package com.pelvitec.asimov.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.security.KeyChain;

import com.pelvitec.asimov.install.CACertInstaller;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertUtilsTest {

    @Test
    public void aServerCertificateIsReissuedUnderTheRootCaOnlyWhenItsSignerIsTrusted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CACertInstaller installer = CACertInstaller.getInstance();
        assertTrue(installer.install(app));
        X509Certificate ca = installer.getCACert();
        assertFalse(installer.isCACertInstalled());
        assertArrayEquals(ca.getEncoded(), installer.getInstallIntent().getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));

        KeyPair serverKeys = CertUtils.newKeyPair();
        // Subject key and signing key come from one pair, so the server certificate signs itself
        // while naming a different issuer.
        X509Certificate server = CertUtils.createCertificate(new X500Principal("CN=www.example.com"), serverKeys.getPublic(),
                new X500Principal("CN=Public CA"), serverKeys.getPrivate(), new Date(), 90, false,
                Arrays.asList("www.example.com", "example.com"));

        // The returned array holds DER bytes: index 0 is the issued leaf and index 1 is its
        // issuer.
        Object[] trusted = CertUtils.generateFakeCertChain(app, true, server.getEncoded());
        X509Certificate leaf = parse((byte[]) trusted[0]);
        leaf.verify(ca.getPublicKey());
        assertArrayEquals(ca.getEncoded(), (byte[]) trusted[1]);
        assertEquals(server.getSubjectX500Principal(), leaf.getSubjectX500Principal());
        assertEquals(server.getSubjectAlternativeNames().toString(), leaf.getSubjectAlternativeNames().toString());
        // Dividing epoch milliseconds by 86400000 gives the whole UTC day, so an expiry at 00:01
        // and one at 23:59 on the same day both compare equal; the reissued leaf only has to end
        // on the server's day.
        assertEquals(server.getNotAfter().getTime() / 86400000L, leaf.getNotAfter().getTime() / 86400000L);

        Object[] untrusted = CertUtils.generateFakeCertChain(app, false, server.getEncoded());
        X509Certificate issuer = parse((byte[]) untrusted[1]);
        // Certificate equality compares encodings, so the untrusted issuer must be a certificate
        // other than the root CA.
        assertNotEquals(ca, issuer);
        parse((byte[]) untrusted[0]).verify(issuer.getPublicKey());
    }

    private static X509Certificate parse(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
