/*
 * Keys, certificates, CRLs, key store files and settings files for the tests of every module.
 * CA and SIGNER are made once per test run: a CA "CN=test_ca, C=AZ" and a signer it issued with
 * serial 408fc12d, valid from yesterday for a year.
 */
package com.selvarel.testsupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class Fixtures {

    public static final String PASSWORD = "changeit";
    public static final String SHA256 = "2.16.840.1.101.3.4.2.1";
    public static final long DAY = 24L * 60 * 60 * 1000;

    public static final KeyPair CA_KEYS = keyPair();
    public static final X509Certificate CA = certificate("CN=test_ca, C=AZ", CA_KEYS.getPublic(), "CN=test_ca, C=AZ", CA_KEYS.getPrivate(), BigInteger.ONE, 0);
    public static final KeyPair SIGNER_KEYS = keyPair();
    public static final X509Certificate SIGNER = certificate("CN=signer, C=AZ", SIGNER_KEYS.getPublic(), "CN=test_ca, C=AZ", CA_KEYS.getPrivate(), new BigInteger("408fc12d", 16), 0);

    private Fixtures() {
    }

    public static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A certificate valid from one day before now + shiftDays to one year after that. */
    public static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey, BigInteger serial, int shiftDays) {
        try {
            Date from = new Date(System.currentTimeMillis() + (shiftDays - 1) * DAY);
            byte[] der = new JcaX509v3CertificateBuilder(new X500Principal(issuer), serial, from, new Date(from.getTime() + 365 * DAY), new X500Principal(subject), key)
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)).getEncoded();
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static X509CRL crl(X509Certificate ca, PrivateKey caKey, BigInteger... revoked) throws Exception {
        Date now = new Date();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), now);
        builder.setNextUpdate(new Date(now.getTime() + DAY));
        for (BigInteger serial : revoked) {
            builder.addCRLEntry(serial, now, 1);
        }
        byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded();
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
    }

    /** A "PKCS12" or "JKS" file holding SIGNER's key under the alias "signer", with PASSWORD. */
    public static File signerStore(String type, File file) throws Exception {
        return signerStore(type, file, SIGNER, CA);
    }

    /** The same file with SIGNER's key under the given certificate chain. */
    public static File signerStore(String type, File file, Certificate... chain) throws Exception {
        KeyStore store = KeyStore.getInstance(type);
        store.load(null, null);
        store.setKeyEntry("signer", SIGNER_KEYS.getPrivate(), PASSWORD.toCharArray(), chain);
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD.toCharArray());
        }
        return file;
    }

    public static String pem(Certificate cert) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    /** The serial in hex with a leading zero where the encoding has one, as the library writes it. */
    public static String serial(X509Certificate cert) {
        StringBuilder hex = new StringBuilder(cert.getSerialNumber().toString(16));
        while (hex.length() < 2 * cert.getSerialNumber().toByteArray().length) {
            hex.insert(0, '0');
        }
        return hex.toString();
    }

    /** The issuer as the library compares it, e.g. "CN=test_ca, C=AZ". */
    public static String issuer(X509Certificate cert) {
        return cert.getIssuerDN().getName();
    }

    /**
     * An AzTrustCrypto.xml with the in-memory LDAP server's settings and one certificate, ID "1",
     * for SIGNER in the given container, signing with SHA-256, detached.
     */
    public static File settings(File file, String ldapPort, String saveLdapSearchResult, String cacheName, String cachePath,
            String containerName, String containerPath) throws Exception {
        String xml = "<!-- settings of the tests -->\n<AzTrustCrypto>\n"
                + tag("ldapServer", "127.0.0.1") + tag("ldapPort", ldapPort)
                + tag("ldapUser", LocalLdapServer.BIND_DN) + tag("ldapPassword", LocalLdapServer.BIND_PASSWORD)
                + tag("ldapCertSearchDN", LocalLdapServer.SEARCH_DN) + tag("saveLdapSearchResult", saveLdapSearchResult)
                + tag("ldapSearchContainerName", cacheName) + tag("ldapSearchContainerFilePath", cachePath)
                + tag("ldapSearchContainerPassword", PASSWORD)
                + "<Certificates><Certificate ID=\"1\">"
                + tag("cer_issuer", issuer(SIGNER)) + tag("cer_serial", serial(SIGNER)) + tag("hash_oid", SHA256)
                + tag("containerName", containerName) + tag("containerPassword", PASSWORD)
                + tag("containerFilePath", containerPath) + tag("detached", "1")
                + "</Certificate></Certificates>\n</AzTrustCrypto>\n";
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">\n";
    }
}
