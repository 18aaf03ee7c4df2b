/*
 * Tests how AzTrustCryptoLib reads its XML settings. The default path lies beside the compiled
 * classes folder, and LoadConfig maps a certificate entry chosen by id onto a ConfigClass. Signing
 * methods given only an id take their container from that entry, and an unreadable file or unknown
 * id raises CryptoRuntimeException. Tests that change the static path reset it after each test.
 */
package com.selvarel.utils;

import static com.selvarel.testsupport.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selvarel.utils.helpers.ConfigClass;
import com.selvarel.utils.helpers.CryptoRuntimeException;

class SettingsTest {

    private static final String SAMPLE = AzTrustCryptoLib.CONFIG_XML_FILE_PATH;

    private final AzTrustCryptoLib lib = new AzTrustCryptoLib();

    @TempDir
    File dir;

    @AfterEach
    void restore() {
        AzTrustCryptoLib.CONFIG_XML_FILE_PATH = SAMPLE;
    }

    @Test
    void sampleSettingsAreReadFromBesideTheClassesFolder() {
        // The default path resolves, as an absolute path, to target/AzTrustCrypto.xml under the
        // working directory.
        assertEquals(new File("target/AzTrustCrypto.xml").getAbsolutePath(), SAMPLE);

        // "1" selects the certificate entry, and its text values become typed fields: the save
        // flag reads as boolean false and the detached setting as int 1.
        ConfigClass conf = lib.LoadConfig("1");

        assertEquals("127.0.0.1", conf.LdapServer);
        assertEquals("CN=Certificate users,CN=PKI,DC=EXAMPLE,DC=AZ", conf.LdapCertSearchDN);
        assertFalse(conf.SaveLdapSearchResult);
        assertEquals("JKS_FILE", conf.LdapSearchContainerName);
        assertEquals("408fc12d", conf.CerSerial);
        assertEquals("PFX_FILE", conf.ContainerName);
        assertEquals(1, conf.Detached);
    }

    @Test
    void certificateIdNamesTheContainerToSignWith() throws Exception {
        String pfx = signerStore("PKCS12", new File(dir, "signer.p12")).getPath();
        AzTrustCryptoLib.CONFIG_XML_FILE_PATH = settings(new File(dir, "AzTrustCrypto.xml"), "389", "0", "", "", "PFX_FILE", pfx).getPath();

        // Given only an id, both signing methods take issuer, serial, container type and path from
        // entry "1" of the written file.
        assertEquals("verified", lib.verifyData("text", lib.signData("text", "1"), pem(SIGNER)));
        assertEquals("verified", lib.verifyTransportData("text", lib.signTransportData("text", "1"), pem(SIGNER)));
    }

    @Test
    void settingsThatCannotBeReadAreAnErrorAndAnAbsentCacheFlagMeansNoCache() throws Exception {
        AzTrustCryptoLib.CONFIG_XML_FILE_PATH = new File(dir, "missing.xml").getPath();
        // A missing file raises an exception rather than returning an empty config.
        assertThrows(CryptoRuntimeException.class, () -> lib.LoadConfig(""));

        File file = settings(new File(dir, "AzTrustCrypto.xml"), "389", "0", "", "", "PFX_FILE", "signer.p12");
        AzTrustCryptoLib.CONFIG_XML_FILE_PATH = file.getPath();
        // The written file has no entry with id "2".
        assertThrows(CryptoRuntimeException.class, () -> lib.LoadConfig("2"));

        // Removing the save tag entirely still loads, and the flag then reads as false.
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("<saveLdapSearchResult>0</saveLdapSearchResult>", "").getBytes(StandardCharsets.UTF_8));
        ConfigClass conf = lib.LoadConfig("1");
        assertFalse(conf.SaveLdapSearchResult);
        assertEquals("PFX_FILE", conf.ContainerName);
    }
}
