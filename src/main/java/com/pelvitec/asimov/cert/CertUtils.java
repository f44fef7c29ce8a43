package com.pelvitec.asimov.cert;

import android.content.Context;

import com.pelvitec.asimov.install.CACertInstaller;
import com.pelvitec.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

/**
 * Certificates for HTTPS filtering: the app's root CA and the stand-in server certificates the
 * engine shows apps in place of the real ones. Certificates are X.509 v3, RSA 2048 with
 * SHA-256, DER encoded here.
 */
public class CertUtils {
    private static final Logger logger = Logger.getLogger(CertUtils.class);

    private static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
    private static final String BASIC_CONSTRAINTS = "2.5.29.19";
    private static final String SUBJECT_ALT_NAME = "2.5.29.17";

    private static final SecureRandom random = new SecureRandom();
    private static KeyPair leafKeys;
    private static KeyPair untrustedIssuerKeys;
    private static X509Certificate untrustedIssuer;

    /**
     * Called back by the native engine with a server's certificate (DER). Returns a certificate
     * with the same subject, alternative DNS names and validity, and the issuer that signed it,
     * as {leaf DER, issuer DER, leaf private key PKCS#8 DER}. When the real certificate's signer
     * is trusted the app's root CA signs it; otherwise an untrusted issuer does, so the app sees a
     * certificate as untrusted as the real one. Null when it cannot be made.
     */
    public static synchronized Object[] generateFakeCertChain(Context context, boolean isSignerTrusted, byte[] certData) {
        try {
            X509Certificate original = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certData));
            X509Certificate issuer;
            PrivateKey issuerKey;
            if (isSignerTrusted) {
                CACertInstaller installer = CACertInstaller.getInstance();
                issuer = installer.getCACert();
                issuerKey = installer.getCAKey();
                if (issuer == null) {
                    logger.error("No root CA to sign with");
                    return null;
                }
            } else {
                if (untrustedIssuer == null) {
                    untrustedIssuerKeys = newKeyPair();
                    X500Principal name = new X500Principal("CN=Untrusted Issuer");
                    untrustedIssuer = createCertificate(name, untrustedIssuerKeys.getPublic(), name,
                            untrustedIssuerKeys.getPrivate(), new Date(), 3650, true, null);
                }
                issuer = untrustedIssuer;
                issuerKey = untrustedIssuerKeys.getPrivate();
            }
            if (leafKeys == null) {
                leafKeys = newKeyPair();
            }
            List<String> dnsNames = new ArrayList<String>();
            Collection<List<?>> altNames = original.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> altName : altNames) {
                    if (Integer.valueOf(2).equals(altName.get(0))) {
                        dnsNames.add((String) altName.get(1));
                    }
                }
            }
            long days = (original.getNotAfter().getTime() - original.getNotBefore().getTime()) / 86400000L;
            X509Certificate leaf = createCertificate(original.getSubjectX500Principal(), leafKeys.getPublic(),
                    issuer.getSubjectX500Principal(), issuerKey, original.getNotBefore(), (int) days, false, dnsNames);
            return new Object[] { leaf.getEncoded(), issuer.getEncoded(), leafKeys.getPrivate().getEncoded() };
        } catch (Exception e) {
            logger.error("Failed to make a certificate", e);
            return null;
        }
    }

    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        return generator.generateKeyPair();
    }

    /**
     * Signs a certificate for subject's key with the issuer's key, valid from notBefore for the
     * given number of days. A CA certificate carries the basic constraint cA; dnsNames, when
     * given, become its subject alternative names.
     */
    public static X509Certificate createCertificate(X500Principal subject, PublicKey key, X500Principal issuer,
            PrivateKey issuerKey, Date notBefore, int days, boolean ca, List<String> dnsNames) throws Exception {
        Calendar notAfter = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        notAfter.setTime(notBefore);
        notAfter.add(Calendar.DAY_OF_YEAR, days);
        byte[] algorithm = der(0x30, oid(SHA256_WITH_RSA), new byte[] { 0x05, 0x00 });
        List<byte[]> extensions = new ArrayList<byte[]>();
        if (ca) {
            extensions.add(der(0x30, oid(BASIC_CONSTRAINTS), new byte[] { 0x01, 0x01, (byte) 0xff },
                    der(0x04, der(0x30, new byte[] { 0x01, 0x01, (byte) 0xff }))));
        }
        if (dnsNames != null && !dnsNames.isEmpty()) {
            List<byte[]> names = new ArrayList<byte[]>();
            for (String dnsName : dnsNames) {
                names.add(der(0x82, dnsName.getBytes("US-ASCII")));
            }
            extensions.add(der(0x30, oid(SUBJECT_ALT_NAME), der(0x04, der(0x30, names.toArray(new byte[0][])))));
        }
        byte[] tbs = der(0x30,
                der(0xa0, der(0x02, new byte[] { 2 })),
                der(0x02, new BigInteger(63, random).add(BigInteger.ONE).toByteArray()),
                algorithm,
                issuer.getEncoded(),
                der(0x30, time(notBefore), time(notAfter.getTime())),
                subject.getEncoded(),
                key.getEncoded(),
                extensions.isEmpty() ? new byte[0] : der(0xa3, der(0x30, extensions.toArray(new byte[0][]))));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(issuerKey);
        signature.update(tbs);
        byte[] signed = signature.sign();
        byte[] bits = new byte[signed.length + 1];
        System.arraycopy(signed, 0, bits, 1, signed.length);
        byte[] cert = der(0x30, tbs, algorithm, der(0x03, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    /**
     * A DER element: tag, definite length, then the parts one after the other.
     */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >> (8 * i));
            }
        }
        byte[] body = content.toByteArray();
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private static byte[] oid(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            long arc = Long.parseLong(arcs[i]);
            int shift = 0;
            while ((arc >> (shift + 7)) != 0) {
                shift += 7;
            }
            for (; shift > 0; shift -= 7) {
                out.write((int) (0x80 | ((arc >> shift) & 0x7f)));
            }
            out.write((int) (arc & 0x7f));
        }
        return der(0x06, out.toByteArray());
    }

    /**
     * UTCTime up to 2049, GeneralizedTime after, as RFC 5280 asks.
     */
    private static byte[] time(Date date) throws Exception {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        boolean utc = calendar.get(Calendar.YEAR) < 2050;
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(utc ? 0x17 : 0x18, format.format(date).getBytes("US-ASCII"));
    }
}
