/*
 * Tests XML signing of a business message. SignXmlDocument signs the element named by its second
 * argument and puts a ds:Signature inside an Sgntr element appended to AppHdr. VerifyXmlDocument
 * checks that signature with the signer's certificate fetched from LDAP. Each test gets a fresh
 * LDAP server holding SIGNER, a fresh PKCS12 store and a settings file pointing at both. The last
 * test runs the AzTrustTest driver against a signed file.
 */
package com.selvarel.utils;

import static com.selvarel.testsupport.Fixtures.*;
import static com.selvarel.testsupport.LocalLdapServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selvarel.testsupport.LocalLdapServer;

import Test.AzTrustTest;

class XmlSignatureTest {

    private static final String SAMPLE = AzTrustCryptoLib.CONFIG_XML_FILE_PATH;
    /**
     * The message carries the AppHdr that receives the signature and the Document element that
     * gets signed.
     */
    static final String MESSAGE = "<BizMsg xmlns=\"urn:test\"><AppHdr><Fr>bank</Fr></AppHdr><Document><Amt>100</Amt></Document></BizMsg>";

    private final AzTrustCryptoLib lib = new AzTrustCryptoLib();
    private LocalLdapServer ldap;
    private String pfx;

    @TempDir
    File dir;

    @BeforeEach
    void setUp() throws Exception {
        ldap = new LocalLdapServer();
        ldap.addCertificate(SIGNER);
        pfx = signerStore("PKCS12", new File(dir, "signer.p12")).getPath();
        AzTrustCryptoLib.CONFIG_XML_FILE_PATH = settings(new File(dir, "AzTrustCrypto.xml"), ldap.port(), "0", "", "", "PFX_FILE", pfx).getPath();
    }

    @AfterEach
    void tearDown() {
        ldap.close();
        AzTrustCryptoLib.CONFIG_XML_FILE_PATH = SAMPLE;
    }

    @Test
    void signatureIsAppendedToAppHdrAndVerifiesWithTheCertificateFromLdap() throws Exception {
        String signed = lib.SignXmlDocument(MESSAGE, "Document", issuer(SIGNER), serial(SIGNER), SHA256, "PFX_FILE", PASSWORD, pfx);

        // (?s) lets .* span line breaks. Sgntr must directly follow Fr and close just before
        // AppHdr ends.
        assertTrue(signed.matches("(?s).*<AppHdr><Fr>bank</Fr><Sgntr><ds:Signature .*</ds:Signature></Sgntr></AppHdr>.*"), signed);
        assertEquals("verified", lib.VerifyXmlDocument(signed, "Document", "127.0.0.1", ldap.port(), SEARCH_DN, BIND_DN, BIND_PASSWORD));
        // Changing the amount from 100 to 900 inside Document must break the signature.
        assertEquals("not verified", lib.VerifyXmlDocument(signed.replace("<Amt>100</Amt>", "<Amt>900</Amt>"), "Document",
                "127.0.0.1", ldap.port(), SEARCH_DN, BIND_DN, BIND_PASSWORD));
    }

    @Test
    void certificateIdAndLdapSettingsComeFromTheSettingsFile() throws Exception {
        // With an id, signer details come from settings entry "1". Without connection arguments,
        // verification uses the LDAP settings from the same file.
        String signed = lib.SignXMLDocument(MESSAGE, "Document", "1");

        assertEquals("verified", lib.VerifyXmlDocument(signed, "Document"));
    }

    @Test
    void messageWithoutAppHdrIsRefused() {
        Exception refused = assertThrows(Exception.class, () -> lib.SignXmlDocument("<BizMsg><Document/></BizMsg>", "Document",
                issuer(SIGNER), serial(SIGNER), SHA256, "PFX_FILE", PASSWORD, pfx));
        // The exception message starts with "AppHdr", naming the element that is missing.
        assertTrue(refused.getMessage().startsWith("AppHdr"));
    }

    @Test
    void driverVerifiesTheMessageWhereItReadsIt() throws Exception {
        // The driver reads this fixed path, so the test writes the signed message there and
        // deletes it afterwards.
        File message = new File("D:\\XadesDocs\\211115ZYACAZ20ARTS0001003404.xml");
        Files.write(message.toPath(), lib.SignXMLDocument(MESSAGE, "Document", "1").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Captures the driver's console output. The finally block restores System.out and removes
        // the file even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            AzTrustTest.main(new String[0]);
        } finally {
            System.setOut(console);
            message.delete();
        }

        // The output must be a "Begin test" line, anything up to a dashes line, then "verified"
        // and an "End test" line. \R matches any line break.
        assertTrue(out.toString().matches("(?s)Begin test \\.+\\R.*-----\\Rverified\\REnd test \\.+\\R"), out.toString());
    }
}
