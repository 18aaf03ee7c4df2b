package com.selvarel.utils;

import static com.selvarel.testsupport.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selvarel.utils.helpers.ConfigClass;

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
        assertEquals(new File("target/AzTrustCrypto.xml").getAbsolutePath(), SAMPLE);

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

        assertEquals("verified", lib.verifyData("text", lib.signData("text", "1"), pem(SIGNER)));
        assertEquals("verified", lib.verifyTransportData("text", lib.signTransportData("text", "1"), pem(SIGNER)));
    }
}
