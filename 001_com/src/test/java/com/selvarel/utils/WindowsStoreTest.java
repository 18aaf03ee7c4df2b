/*
 * Tests the "WINDOWS" container type on any system. A stub provider is registered that serves the
 * "Windows-My" keystore type from a PKCS12 file in the test's temporary folder. The tests sign
 * with a key from that store, install a certificate into it and find it by issuer and serial, and
 * cache a certificate fetched from LDAP there.
 */
package com.selvarel.utils;

import static com.selvarel.testsupport.Fixtures.*;
import static com.selvarel.testsupport.LocalLdapServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selvarel.stubs.WindowsMyProvider;
import com.selvarel.testsupport.LocalLdapServer;
import com.selvarel.utils.helpers.CerHelper;
import com.selvarel.utils.helpers.KeyStoreHolder;
import com.selvarel.utils.helpers.KeyStoreLoader;

class WindowsStoreTest {

    private static final String SAMPLE = AzTrustCryptoLib.CONFIG_XML_FILE_PATH;

    private final AzTrustCryptoLib lib = new AzTrustCryptoLib();

    @TempDir
    File dir;

    @BeforeEach
    void emptyStore() {
        // The backing file lies in this test's own folder, so each test starts with an empty
        // store.
        System.setProperty(WindowsMyProvider.FILE_PROPERTY, new File(dir, "windows-my.p12").getPath());
        // Security.addProvider returns -1 and changes nothing when a provider of the same name is
        // already installed, so from the second test on the first instance stays registered.
        Security.addProvider(new WindowsMyProvider());
    }

    @AfterAll
    static void removeStore() {
        // Removes the stub by name once all tests have run and restores the settings path.
        Security.removeProvider("WindowsMyStub");
        AzTrustCryptoLib.CONFIG_XML_FILE_PATH = SAMPLE;
    }

    @Test
    void keyInTheWindowsStoreSigns() throws Exception {
        KeyStore store = KeyStore.getInstance("Windows-My");
        store.load(null, null);
        store.setKeyEntry("signer", SIGNER_KEYS.getPrivate(), null, new Certificate[] {SIGNER, CA});

        // The "WINDOWS" container takes an empty password and path.
        String signature = lib.signData("text", issuer(SIGNER), serial(SIGNER), SHA256, "WINDOWS", "", "", 1);

        assertEquals("verified", lib.verifyData("text", signature, pem(SIGNER)));
    }

    @Test
    void installedCertificateIsFoundInTheStore() throws Exception {
        // The leading zero byte does not change the value, so the serial is 0xab12.
        X509Certificate other = certificate("CN=other, C=AZ", keyPair().getPublic(), "CN=test_ca, C=AZ", CA_KEYS.getPrivate(), new BigInteger("00ab12", 16), 0);

        AzTrustCryptoLib.installCertificateToStore("WINDOWS", "", "", other);

        // A lookup with the upper-case, zero-padded "00AB12" still finds the entry. The alias
        // written is "ab12", the lower-case hex of the numeric value.
        assertEquals(other, CerHelper.getCertificateFromStore("WINDOWS", issuer(other), "00AB12"));
        KeyStoreHolder holder = KeyStoreLoader.loadStoreFromWindows().get(0);
        assertEquals("ab12", holder.getAlias());
        assertEquals(other, holder.getCertificate());
    }

    @Test
    void certificateFromLdapIsCachedInTheWindowsStore() throws Exception {
        String pfx = signerStore("PKCS12", new File(dir, "signer.p12")).getPath();
        String signature = lib.signData("text", issuer(SIGNER), serial(SIGNER), SHA256, "PFX_FILE", PASSWORD, pfx, 1);
        // The LDAP server lives only inside this block. Save flag "1" with "WINDOWS" as cache
        // container sends the fetched certificate to the stub store.
        try (LocalLdapServer ldap = new LocalLdapServer()) {
            ldap.addCertificate(SIGNER);
            AzTrustCryptoLib.CONFIG_XML_FILE_PATH = settings(new File(dir, "AzTrustCrypto.xml"), ldap.port(), "1", "WINDOWS", "", "PFX_FILE", pfx).getPath();

            assertEquals("verified", lib.verifyData("text", signature));
        }

        // The server is closed by now, yet the certificate is found in the store, and verification
        // from the same settings still succeeds.
        assertEquals(SIGNER, CerHelper.getCertificateFromStore("WINDOWS", issuer(SIGNER), serial(SIGNER)));
        assertEquals("verified", lib.verifyData("text", signature));
    }
}
