/*
 * Covers the public API of AzTrustCryptoLib in one class: CMS signing and verification with file
 * containers and LDAP, signature inspection, encryption, certificate and CRL retrieval, canonical
 * forms, and validity checks. The setup gives each test a local LDAP server holding SIGNER, fresh
 * PKCS12 and JKS stores, and a settings file whose signing entry names the JKS store. Teardown
 * closes the server and restores the static settings path, so tests share no state.
 */
package com.selvarel.utils;

import static com.selvarel.testsupport.Fixtures.*;
import static com.selvarel.testsupport.LocalLdapServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.cms.CMSSignedData;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selvarel.testsupport.LocalHttpServer;
import com.selvarel.testsupport.LocalLdapServer;

class AzTrustCryptoLibTest {

    /**
     * Captured when the class loads, before setUp changes the static path, so tearDown can restore
     * it.
     */
    private static final String SAMPLE = AzTrustCryptoLib.CONFIG_XML_FILE_PATH;

    private final AzTrustCryptoLib lib = new AzTrustCryptoLib();
    private LocalLdapServer ldap;
    private String pfx;
    private String jks;

    @TempDir
    File dir;

    @BeforeEach
    void setUp() throws Exception {
        ldap = new LocalLdapServer();
        ldap.addCertificate(SIGNER);
        pfx = signerStore("PKCS12", new File(dir, "signer.p12")).getPath();
        jks = signerStore("JKS", new File(dir, "signer.jks")).getPath();
        // The signing entry names JKS_FILE and the JKS path, so id-based signing below uses the
        // JKS store.
        AzTrustCryptoLib.CONFIG_XML_FILE_PATH = settings(new File(dir, "AzTrustCrypto.xml"), ldap.port(), "0", "", "", "JKS_FILE", jks).getPath();
    }

    @AfterEach
    void tearDown() {
        ldap.close();
        AzTrustCryptoLib.CONFIG_XML_FILE_PATH = SAMPLE;
    }

    private String sign(String text) throws Exception {
        // Uses the byte[] overload to sign detached with the PKCS12 store.
        return lib.signData(text.getBytes(), issuer(SIGNER), serial(SIGNER), SHA256, "PFX_FILE", PASSWORD, pfx, 1);
    }

    @Test
    void settingsFileIsReadFromBesideTheClassesFolder() {
        assertEquals(new File("target/AzTrustCrypto.xml").getAbsolutePath(), SAMPLE);
        assertTrue(new File(SAMPLE).isFile());
    }

    @Test
    void signaturesFromFileContainersVerifyWithTheSignerCertificate() throws Exception {
        String detached = sign("text");
        // Flag 0 embeds the content; this attached signature comes from the JKS store.
        String attached = lib.signData("text", issuer(SIGNER), serial(SIGNER), SHA256, "JKS_FILE", PASSWORD, jks, 0);

        assertEquals("verified", lib.verifyData("text".getBytes(), detached, pem(SIGNER)));
        assertEquals("not verified", lib.verifyData("other".getBytes(), detached, pem(SIGNER)));
        assertNull(new CMSSignedData(Base64.getDecoder().decode(detached)).getSignedContent());
        // The attached signature also verifies with a bare Base64 certificate without PEM headers.
        assertEquals("verified", lib.verifyData("text", attached, Base64.getEncoder().encodeToString(SIGNER.getEncoded())));
        assertArrayEquals("text".getBytes(), (byte[]) new CMSSignedData(Base64.getDecoder().decode(attached)).getSignedContent().getContent());
        // An unknown container type raises KeyStoreException instead of returning null.
        assertThrows(KeyStoreException.class, () -> lib.signData("text", issuer(SIGNER), serial(SIGNER), SHA256, "NO_SUCH", PASSWORD, pfx, 1));
    }

    @Test
    void certificateIdNamesTheContainerToSignWith() throws Exception {
        assertEquals("verified", lib.verifyData("text", lib.signData("text", "1"), pem(SIGNER)));
        // The String and byte[] id overloads both sign with the JKS entry of the settings file.
        assertEquals("verified", lib.verifyData("text", lib.signData("text".getBytes(), "1"), pem(SIGNER)));
    }

    @Test
    void signatureVerifiesWithTheSignerCertificateFromLdap() throws Exception {
        String signature = sign("text");

        assertEquals("verified", lib.verifyData("text", signature, "127.0.0.1", ldap.port(), SEARCH_DN, BIND_DN, BIND_PASSWORD));
        assertEquals("not verified", lib.verifyData("other".getBytes(), signature, "127.0.0.1", ldap.port(), SEARCH_DN, BIND_DN, BIND_PASSWORD));
        // Without connection arguments, host, port and DNs come from the settings file, which
        // names this test's server.
        assertEquals("verified", lib.verifyData("text", signature));
        assertEquals("not verified", lib.verifyData("other".getBytes(), signature));
    }

    @Test
    void signatureNamesItsSignerAndAlgorithm() throws Exception {
        String signature = sign("text");

        // The serial is read back as lower-case hex, and the algorithm is reported both as a name
        // and as its OID.
        assertEquals("408fc12d", lib.getCMSSerNum(signature));
        assertEquals("CN=test_ca, C=AZ", lib.getCMSIssuer(signature));
        assertEquals("SHA256WITHRSA", lib.getCMSAlgorithmName(signature));
        assertEquals("1.2.840.113549.1.1.11", lib.getCMSAlgorithmOID(signature));
    }

    @Test
    void encryptedTextComesBackWithTheKeyOfEitherFileContainer() throws Exception {
        String encrypted = lib.encryptData("secret text", pem(SIGNER));

        assertEquals("secret text", lib.decrypteData(encrypted, issuer(SIGNER), serial(SIGNER), SHA256, "PFX_FILE", PASSWORD, pfx));
        assertEquals("secret text", lib.decrypteData(encrypted, issuer(SIGNER), serial(SIGNER), SHA256, "JKS_FILE", PASSWORD, jks));
        // Decryption raises KeyStoreException for an unknown container type, just as signing does.
        assertThrows(KeyStoreException.class, () -> lib.decrypteData(encrypted, issuer(SIGNER), serial(SIGNER), SHA256, "NO_SUCH", PASSWORD, pfx));
    }

    @Test
    void certificateComesFromLdapFileOrWebAddress() throws Exception {
        String base64 = Base64.getEncoder().encodeToString(SIGNER.getEncoded());
        String asPem = "-----BEGIN CERTIFICATE-----" + base64 + "-----END CERTIFICATE-----";
        File file = new File(dir, "signer.pem");
        Files.write(file.toPath(), pem(SIGNER).getBytes(StandardCharsets.US_ASCII));

        // LDAP lookups return bare Base64, while the file and web forms return the single-line
        // PEM.
        assertEquals(base64, lib.getCertificate("127.0.0.1", ldap.port(), SEARCH_DN, BIND_DN, BIND_PASSWORD, issuer(SIGNER), serial(SIGNER)));
        assertEquals(base64, lib.getCertificate(issuer(SIGNER), serial(SIGNER), "1"));
        assertEquals(base64, lib.getCertificate(serial(SIGNER), "1"));
        assertEquals(asPem, lib.getCertificate(file.getPath()));
        try (LocalHttpServer web = new LocalHttpServer()) {
            assertEquals(asPem, lib.getCertificate(web.serve("/signer.cer", SIGNER.getEncoded())));
        }
    }

    @Test
    void block4AndElementsTakeTheirCanonicalUtf16Form() throws Exception {
        Element block = DocumentHelper.createElement("Block");
        block.addElement("Ref").addText("a\r\nb");
        block.addElement("Empty");

        // CRLF becomes LF and the text comes back UTF-16LE encoded. The element form writes name
        // '<' content '>' with text as '=' text '='.
        assertEquals(new String("a\nb".getBytes("UTF-16LE")), lib.ConvBlock4("a\r\nb"));
        assertArrayEquals("\u00fc\n".getBytes("UTF-16LE"), lib.ConvBlock4("\u00fc\r\n").getBytes("ISO-8859-1"));
        assertArrayEquals("a\nb".getBytes("UTF-16LE"), lib.ConvBlock4("a\r\nb".getBytes()));
        assertArrayEquals("Block<Ref<=a\nb=>Empty<>>".getBytes("UTF-16LE"), lib.normalize(block));
    }

    @Test
    void validityAndAuthorityChecks() throws Exception {
        KeyPair otherKeys = keyPair();
        X509Certificate otherCa = certificate("CN=other_ca, C=AZ", otherKeys.getPublic(), "CN=other_ca, C=AZ", otherKeys.getPrivate(), BigInteger.TEN, 0);

        // Dates one DAY outside either end of the period fail, while the current time passes.
        assertTrue(lib.checkCerValidity(pem(SIGNER), new Date()));
        assertFalse(lib.checkCerValidity(pem(SIGNER), new Date(SIGNER.getNotBefore().getTime() - DAY)));
        assertFalse(lib.checkCerValidity(pem(SIGNER), new Date(SIGNER.getNotAfter().getTime() + DAY)));
        // Only the CA whose key signed SIGNER passes the authority check; the self-signed other CA
        // fails.
        assertTrue(lib.checkCerAuthority(pem(SIGNER), pem(CA)));
        assertFalse(lib.checkCerAuthority(pem(SIGNER), pem(otherCa)));
    }

    @Test
    void crlFromFileWebOrLdapRejectsOnlyRevokedCertificates() throws Exception {
        // One CRL, listing only SIGNER's serial, is used in its file, web and LDAP forms.
        byte[] crl = crl(CA, CA_KEYS.getPrivate(), SIGNER.getSerialNumber()).getEncoded();
        File file = new File(dir, "ca.crl");
        Files.write(file.toPath(), crl);
        ldap.addCrl(crl(CA, CA_KEYS.getPrivate(), SIGNER.getSerialNumber()));
        // other is issued by the same CA with serial 7, which the CRL does not list, so only
        // SIGNER is rejected.
        X509Certificate other = certificate("CN=other, C=AZ", keyPair().getPublic(), "CN=test_ca, C=AZ", CA_KEYS.getPrivate(), BigInteger.valueOf(7), 0);

        assertFalse(lib.verifyCRLFromFile(pem(SIGNER), file.getPath()));
        assertTrue(lib.verifyCRLFromFile(pem(other), file.getPath()));
        try (LocalHttpServer web = new LocalHttpServer()) {
            assertFalse(lib.verifyCRLFromWeb(pem(SIGNER), web.serve("/ca.crl", crl)));
            // Served under a second path, so both checks fetch the same CRL bytes from the one
            // server.
            assertTrue(lib.verifyCRLFromWeb(pem(other), web.serve("/ca2.crl", crl)));
        }
        // The CRL is searched under the PKI entry of BASE_DN and chosen by the issuer.
        assertFalse(lib.verifyCRLFromLDAP(pem(SIGNER), "127.0.0.1", ldap.port(), "CN=PKI," + BASE_DN, BIND_DN, BIND_PASSWORD, issuer(SIGNER)));
        assertTrue(lib.verifyCRLFromLDAP(pem(other), "127.0.0.1", ldap.port(), "CN=PKI," + BASE_DN, BIND_DN, BIND_PASSWORD, issuer(SIGNER)));
    }
}
