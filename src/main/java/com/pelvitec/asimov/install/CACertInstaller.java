package com.pelvitec.asimov.install;

import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;

import com.pelvitec.asimov.R;
import com.pelvitec.asimov.cert.CertUtils;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.IOUtils;
import com.pelvitec.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * The app's root CA for HTTPS filtering. Its certificate (DER) and private key (PKCS#8 DER) are
 * kept in the OC home and made once; the user installs the certificate among the trusted
 * credentials. It counts as installed while the device trusts it, and as invalid when it has
 * expired or the device trusts another certificate of the same name (one made before a
 * reinstall of the app).
 */
public class CACertInstaller {
    private static final Logger logger = Logger.getLogger(CACertInstaller.class);
    private static final String CA_CERT_FILE = "oc_ca.crt";
    private static final String CA_KEY_FILE = "oc_ca.key";
    private static final X500Principal CA_NAME = new X500Principal("CN=AdClear Root CA, O=Pelvitec");

    private static CACertInstaller instance;

    private X509Certificate caCert;
    private PrivateKey caKey;
    private Set<X509Certificate> acceptedIssuers;

    private CACertInstaller() {
        try {
            load();
        } catch (Exception e) {
            logger.info("No root CA yet");
        }
    }

    public static synchronized CACertInstaller getInstance() {
        if (instance == null) {
            instance = new CACertInstaller();
        }
        return instance;
    }

    /**
     * Makes sure the root CA exists: loads it from the OC home, or makes and stores a new one,
     * valid for 20 years. False when neither works.
     */
    public synchronized boolean install(Context context) {
        if (caCert != null) {
            return true;
        }
        try {
            KeyPair keys = CertUtils.newKeyPair();
            X509Certificate cert = CertUtils.createCertificate(CA_NAME, keys.getPublic(), CA_NAME, keys.getPrivate(),
                    new Date(System.currentTimeMillis() - 86400000L), 7305, true, null);
            write(CA_KEY_FILE, keys.getPrivate().getEncoded());
            write(CA_CERT_FILE, cert.getEncoded());
            caCert = cert;
            caKey = keys.getPrivate();
            logger.info("Root CA created");
            return true;
        } catch (Exception e) {
            logger.error("Failed to create the root CA", e);
            return false;
        }
    }

    public synchronized X509Certificate getCACert() {
        return caCert;
    }

    public synchronized PrivateKey getCAKey() {
        return caKey;
    }

    public boolean isCACertInstalled() {
        X509Certificate cert = getCACert();
        return cert != null && getAcceptedIssuers().contains(cert);
    }

    public boolean isCACertInvalid() {
        X509Certificate cert = getCACert();
        if (cert == null) {
            return false;
        }
        try {
            cert.checkValidity();
        } catch (Exception e) {
            return true;
        }
        for (X509Certificate issuer : getAcceptedIssuers()) {
            if (issuer.getSubjectX500Principal().equals(cert.getSubjectX500Principal()) && !issuer.equals(cert)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The system's intent to install the root CA certificate among the trusted credentials; null
     * when there is none yet.
     */
    public Intent getInstallIntent() {
        X509Certificate cert = getCACert();
        if (cert == null) {
            return null;
        }
        try {
            Intent intent = KeyChain.createInstallIntent();
            intent.putExtra(KeyChain.EXTRA_CERTIFICATE, cert.getEncoded());
            intent.putExtra(KeyChain.EXTRA_NAME, Z7Shared.context.getString(R.string.app_name));
            return intent;
        } catch (Exception e) {
            logger.error("Failed to build the install intent", e);
            return null;
        }
    }

    /**
     * Reads again which CAs the device trusts, after the user installed or removed one.
     */
    public synchronized void reloadAcceptedIssuers() {
        Set<X509Certificate> issuers = new HashSet<X509Certificate>();
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    issuers.addAll(Arrays.asList(((X509TrustManager) tm).getAcceptedIssuers()));
                }
            }
        } catch (Exception e) {
            logger.error("Failed to read the trusted CAs", e);
        }
        acceptedIssuers = issuers;
    }

    private synchronized Set<X509Certificate> getAcceptedIssuers() {
        if (acceptedIssuers == null) {
            reloadAcceptedIssuers();
        }
        return acceptedIssuers;
    }

    /**
     * Serves the root CA certificate once, over HTTP on 127.0.0.1, to the first request made
     * within a minute, so that a browser can download and install it. Returns the port, or null
     * when there is no certificate or no port.
     */
    public String startCAInstallerServer() {
        final X509Certificate cert = getCACert();
        if (cert == null) {
            return null;
        }
        try {
            final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            server.setSoTimeout(60000);
            new Thread("CAInstallerServer") {
                @Override
                public void run() {
                    try (Socket socket = server.accept()) {
                        byte[] body = cert.getEncoded();
                        socket.getInputStream().read(new byte[4096]);
                        OutputStream out = socket.getOutputStream();
                        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/x-x509-ca-cert\r\nContent-Length: "
                                + body.length + "\r\n\r\n").getBytes("US-ASCII"));
                        out.write(body);
                    } catch (Exception e) {
                        logger.warn("CA installer server: " + e);
                    } finally {
                        IOUtils.safeClose(server);
                    }
                }
            }.start();
            return String.valueOf(server.getLocalPort());
        } catch (Exception e) {
            logger.error("Failed to start the CA installer server", e);
            return null;
        }
    }

    private void load() throws Exception {
        byte[] key = read(CA_KEY_FILE);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(read(CA_CERT_FILE)));
        caKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
        caCert = cert;
    }

    private static byte[] read(String name) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(new File(Configuration.getOCHomePath(), name));
        try {
            IOUtils.transfer(in, data, new byte[4096]);
        } finally {
            IOUtils.safeClose(in);
        }
        return data.toByteArray();
    }

    private static void write(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(Configuration.getOCHomePath(), name));
        try {
            out.write(data);
        } finally {
            IOUtils.safeClose(out);
        }
    }
}
