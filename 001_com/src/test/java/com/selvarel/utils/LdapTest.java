/*
 * Tests the LDAP-backed lookups of AzTrustCryptoLib against a local LDAP server that is started
 * for each test holding SIGNER's certificate. The lookups are: a certificate by issuer and serial,
 * signature verification with a certificate fetched from LDAP, caching that certificate in a JKS
 * file, and revocation against a CRL kept in LDAP. Several library methods read their LDAP
 * settings from the file named by the static CONFIG_XML_FILE_PATH. Tests point it at a file they
 * write, and teardown puts the original value back so other test classes are unaffected.
 */
package com.selvarel.utils;

import static com.selvarel.testsupport.Fixtures.*;
import static com.selvarel.testsupport.LocalLdapServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selvarel.testsupport.LocalLdapServer;
import com.selvarel.utils.helpers.LdapReader;

class LdapTest {

    /**
     * Captured when the class loads, before any test changes the static path, so teardown can
     * restore it.
     */
    private static final String SAMPLE = AzTrustCryptoLib.CONFIG_XML_FILE_PATH;

    private final AzTrustCryptoLib lib = new AzTrustCryptoLib();
    private LocalLdapServer ldap;

    @TempDir
    File dir;

    @BeforeEach
    void startLdap() throws Exception {
        ldap = new LocalLdapServer();
        ldap.addCertificate(SIGNER);
    }

    @AfterEach
    void stopLdap() {
        // This runs after every test, including failing ones, so no server or settings path
        // outlives the test.
        ldap.close();
        AzTrustCryptoLib.CONFIG_XML_FILE_PATH = SAMPLE;
    }

    private String sign(String text) throws Exception {
        // Writes a fresh PKCS12 store on each call and signs detached with it.
        String pfx = signerStore("PKCS12", new File(dir, "signer.p12")).getPath();
        return lib.signData(text, issuer(SIGNER), serial(SIGNER), SHA256, "PFX_FILE", PASSWORD, pfx, 1);
    }

    /**
     * Writes a settings file carrying this test's LDAP port, the given save flag and cache path,
     * JKS_FILE as the cache container and PFX_FILE as the signing container. It then points the
     * library at that file.
     */
    private void settings(String saveLdapSearchResult, String cachePath) throws Exception {
        AzTrustCryptoLib.CONFIG_XML_FILE_PATH = com.selvarel.testsupport.Fixtures.settings(new File(dir, "AzTrustCrypto.xml"),
                ldap.port(), saveLdapSearchResult, "JKS_FILE", cachePath, "PFX_FILE", "").getPath();
    }

    @Test
    void certificateComesFromLdapByIssuerAndSerial() throws Exception {
        String base64 = Base64.getEncoder().encodeToString(SIGNER.getEncoded());

        // For a serial the server does not hold, this overload returns an empty string, while
        // LdapReader.getCertificate below returns null.
        assertEquals(base64, lib.getCertificate("127.0.0.1", ldap.port(), SEARCH_DN, BIND_DN, BIND_PASSWORD, issuer(SIGNER), serial(SIGNER)));
        assertEquals("", lib.getCertificate("127.0.0.1", ldap.port(), SEARCH_DN, BIND_DN, BIND_PASSWORD, issuer(SIGNER), "0badc0de"));

        settings("0", "");
        // Once settings are loaded, the server details come from the file and "1" selects the
        // certificate entry. The two-argument form leaves out the issuer.
        assertEquals(base64, lib.getCertificate(issuer(SIGNER), serial(SIGNER), "1"));
        assertEquals(base64, lib.getCertificate(serial(SIGNER), "1"));
        assertNull(LdapReader.getCertificate("127.0.0.1", ldap.port(), BIND_DN, BIND_PASSWORD, SEARCH_DN, "0badc0de", issuer(SIGNER)));
        // Every connection opened by the lookups above must be closed by now, so a connection left
        // open on any path fails here.
        assertTrue(ldap.allConnectionsClosed());
    }

    @Test
    void signatureVerifiesWithTheSignerCertificateFromLdap() throws Exception {
        String signature = sign("text");

        assertEquals("verified", lib.verifyData("text", signature, "127.0.0.1", ldap.port(), SEARCH_DN, BIND_DN, BIND_PASSWORD));
        assertEquals("not verified", lib.verifyData("other", signature, "127.0.0.1", ldap.port(), SEARCH_DN, BIND_DN, BIND_PASSWORD));
        // verifyTransportData accepts the same CMS signature as verifyData and gives the same
        // answers.
        assertEquals("verified", lib.verifyTransportData("text", signature, "127.0.0.1", ldap.port(), SEARCH_DN, BIND_DN, BIND_PASSWORD));
        assertEquals("not verified", lib.verifyTransportData("other", signature, "127.0.0.1", ldap.port(), SEARCH_DN, BIND_DN, BIND_PASSWORD));
    }

    @Test
    void ldapSettingsComeFromTheSettingsFile() throws Exception {
        String signature = sign("text");
        settings("0", "");

        // No connection arguments are passed: host, port and DNs come from the settings file,
        // whose port is that of this test's server.
        assertEquals("verified", lib.verifyData("text", signature));
        assertEquals("verified", lib.verifyTransportData("text", signature));
        assertEquals("not verified", lib.verifyTransportData("other", signature));
    }

    @Test
    void certificateFromLdapIsCachedInTheJksContainer() throws Exception {
        String signature = sign("text");
        File cache = new File(dir, "cache.jks");
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        store.store(new FileOutputStream(cache), PASSWORD.toCharArray());
        // Save flag "1" together with the JKS cache path makes a certificate found in LDAP get
        // stored in cache.jks.
        settings("1", cache.getPath());

        assertEquals("verified", lib.verifyData("text", signature, "127.0.0.1", ldap.port(), SEARCH_DN, BIND_DN, BIND_PASSWORD));
        // Reloading the file shows the certificate was written under its hex serial as alias.
        store.load(new FileInputStream(cache), PASSWORD.toCharArray());
        assertEquals(SIGNER, store.getCertificate("408fc12d"));

        // With the server closed, this second verification succeeds without LDAP, using the
        // certificate cached in cache.jks.
        ldap.close();
        assertEquals("verified", lib.verifyData("text", signature, "127.0.0.1", ldap.port(), SEARCH_DN, BIND_DN, BIND_PASSWORD));
    }

    @Test
    void crlFromLdapRejectsOnlyRevokedCertificates() throws Exception {
        ldap.addCrl(crl(CA, CA_KEYS.getPrivate(), SIGNER.getSerialNumber()));
        // other is issued by the same CA with serial 7, which the CRL does not list.
        java.security.cert.X509Certificate other = certificate("CN=other, C=AZ", keyPair().getPublic(), "CN=test_ca, C=AZ", CA_KEYS.getPrivate(), BigInteger.valueOf(7), 0);

        // The CRL is searched under the PKI entry of BASE_DN, and the issuer selects which CRL
        // applies.
        assertFalse(lib.verifyCRLFromLDAP(pem(SIGNER), "127.0.0.1", ldap.port(), "CN=PKI," + BASE_DN, BIND_DN, BIND_PASSWORD, issuer(SIGNER)));
        assertTrue(lib.verifyCRLFromLDAP(pem(other), "127.0.0.1", ldap.port(), "CN=PKI," + BASE_DN, BIND_DN, BIND_PASSWORD, issuer(SIGNER)));
    }
}
