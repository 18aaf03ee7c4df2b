/*
 * Tests two helpers directly. XmlReader reads a settings file into a Map in which plain tags map
 * to their text and each certificate entry becomes a nested Map under its id; it also returns a
 * file's raw bytes. LdapReader looks a certificate up in a local LDAP server by serial and issuer.
 */
package com.selvarel.utils.helpers;

import static com.selvarel.testsupport.Fixtures.*;
import static com.selvarel.testsupport.LocalLdapServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selvarel.testsupport.LocalLdapServer;

class HelpersTest {

    @TempDir
    File dir;

    @Test
    void settingsFileGivesPlainTagsAndOneMapPerCertificate() throws Exception {
        File file = settings(new File(dir, "AzTrustCrypto.xml"), "10389", "1", "JKS_FILE", "cache.jks", "PFX_FILE", "signer.p12");

        // The Map is raw, so nested entries are cast before use.
        Map settings = XmlReader.readXmlFile(file.getPath());

        assertEquals("10389", settings.get("ldapPort"));
        assertEquals("1", settings.get("saveLdapSearchResult"));
        assertEquals("PFX_FILE", ((Map) settings.get("1")).get("containerName"));
        assertEquals("408fc12d", ((Map) settings.get("1")).get("cer_serial"));
        // fileToByteArray must return the file's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(file.toPath()), XmlReader.fileToByteArray(file.getPath()));
    }

    @Test
    void certificateComesFromLdapByIssuerAndSerialOrNullAndTheConnectionCloses() throws Exception {
        try (LocalLdapServer ldap = new LocalLdapServer()) {
            ldap.addCertificate(SIGNER);

            // The argument order here is bind DN and password before the search DN, and serial
            // before issuer. An unknown serial gives null, and every connection is closed after
            // both lookups.
            assertEquals(SIGNER, LdapReader.getCertificate("127.0.0.1", ldap.port(), BIND_DN, BIND_PASSWORD, SEARCH_DN, serial(SIGNER), issuer(SIGNER)));
            assertNull(LdapReader.getCertificate("127.0.0.1", ldap.port(), BIND_DN, BIND_PASSWORD, SEARCH_DN, "0badc0de", issuer(SIGNER)));
            assertTrue(ldap.allConnectionsClosed());
        }
    }
}
