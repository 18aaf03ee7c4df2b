/*
 * Exercises the certificate utilities of AzTrustCryptoLib against the shared SIGNER and CA
 * fixtures. The tests cover loading a certificate from a DER file, a PEM file or over HTTP, and
 * checking its validity period and issuing CA. They also check revocation against CRLs read from
 * files or served over HTTP, convert text and XML elements to a UTF-16LE canonical form, and
 * install a certificate into a JKS file. Every input is written under the JUnit temporary folder,
 * so the tests share no files.
 */
package com.selvarel.utils;

import static com.selvarel.testsupport.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selvarel.testsupport.LocalHttpServer;

class CertificateTest {

    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * library object.
     */
    private final AzTrustCryptoLib lib = new AzTrustCryptoLib();

    @TempDir
    File dir;

    /**
     * The PEM form that getCertificate must return is the header, the single-line Base64 of the
     * DER bytes and the footer, joined with no line breaks. A wrapped or newline-separated PEM
     * from the library would fail every comparison below.
     */
    private String expectedPem() throws Exception {
        return "-----BEGIN CERTIFICATE-----" + Base64.getEncoder().encodeToString(SIGNER.getEncoded()) + "-----END CERTIFICATE-----";
    }

    @Test
    void certificateFromDerFilePemFileOrWebAddressComesAsPem() throws Exception {
        File der = new File(dir, "signer.cer");
        Files.write(der.toPath(), SIGNER.getEncoded());
        File pemFile = new File(dir, "signer.pem");
        Files.write(pemFile.toPath(), pem(SIGNER).getBytes(StandardCharsets.US_ASCII));

        // The raw DER file and the PEM file must yield the identical string, so the loader has to
        // recognise both encodings from the same kind of path argument.
        assertEquals(expectedPem(), lib.getCertificate(der.getPath()));
        assertEquals(expectedPem(), lib.getCertificate(pemFile.getPath()));
        // try-with-resources stops the local HTTP server even when the assertion inside fails.
        try (LocalHttpServer web = new LocalHttpServer()) {
            assertEquals(expectedPem(), lib.getCertificate(web.serve("/signer.cer", SIGNER.getEncoded())));
        }
    }

    @Test
    void validityHoldsOnlyInsideThePeriod() throws Exception {
        assertTrue(lib.checkCerValidity(pem(SIGNER), new Date()));
        // One DAY before notBefore and one DAY after notAfter both fall outside the period, while
        // the current time lies inside it.
        assertFalse(lib.checkCerValidity(pem(SIGNER), new Date(SIGNER.getNotBefore().getTime() - DAY)));
        assertFalse(lib.checkCerValidity(pem(SIGNER), new Date(SIGNER.getNotAfter().getTime() + DAY)));
    }

    @Test
    void authorityIsTheCaThatIssuedTheCertificate() throws Exception {
        java.security.KeyPair otherKeys = keyPair();
        // The other CA is self-signed with fresh keys, so it cannot have signed SIGNER and the
        // authority check must fail for it.
        X509Certificate otherCa = certificate("CN=other_ca, C=AZ", otherKeys.getPublic(), "CN=other_ca, C=AZ", otherKeys.getPrivate(), BigInteger.TEN, 0);

        assertTrue(lib.checkCerAuthority(pem(SIGNER), pem(CA)));
        assertFalse(lib.checkCerAuthority(pem(SIGNER), pem(otherCa)));
    }

    @Test
    void crlFromFileOrWebRejectsOnlyRevokedCertificates() throws Exception {
        File crl = new File(dir, "ca.crl");
        Files.write(crl.toPath(), crl(CA, CA_KEYS.getPrivate(), SIGNER.getSerialNumber()).getEncoded());
        File emptyCrl = new File(dir, "empty.crl");
        Files.write(emptyCrl.toPath(), crl(CA, CA_KEYS.getPrivate()).getEncoded());

        // Both CRLs are signed by the same CA key, and only the first lists SIGNER's serial. The
        // false result therefore comes from the listed serial, not from the CRL as such.
        assertFalse(lib.verifyCRLFromFile(pem(SIGNER), crl.getPath()));
        assertTrue(lib.verifyCRLFromFile(pem(SIGNER), emptyCrl.getPath()));
        try (LocalHttpServer web = new LocalHttpServer()) {
            assertFalse(lib.verifyCRLFromWeb(pem(SIGNER), web.serve("/ca.crl", Files.readAllBytes(crl.toPath()))));
            assertTrue(lib.verifyCRLFromWeb(pem(SIGNER), web.serve("/empty.crl", Files.readAllBytes(emptyCrl.toPath()))));
        }
    }

    @Test
    void block4AndElementsTakeTheirCanonicalUtf16Form() throws Exception {
        Element block = DocumentHelper.createElement("Block");
        block.addElement("Ref").addText("a\r\nb");
        block.addElement("Empty");

        // The String overload turns CRLF into LF before encoding. For "a\r\nb" the expected value
        // is the 8 UTF-16LE bytes of "a\nb", turned back into a String with the default charset.
        assertEquals(new String("a\nb".getBytes("UTF-16LE")), lib.ConvBlock4("a\r\nb"));
        // Reading the result back through ISO-8859-1, which maps each char to one byte, shows that
        // each returned char carries one byte of the UTF-16LE encoding, here for a non-ASCII
        // letter.
        assertArrayEquals("\u00fc\n".getBytes("UTF-16LE"), lib.ConvBlock4("\u00fc\r\n").getBytes("ISO-8859-1"));
        // The byte[] overload returns the UTF-16LE bytes directly, with the same CRLF-to-LF rule.
        assertArrayEquals("a\nb".getBytes("UTF-16LE"), lib.ConvBlock4("a\r\nb".getBytes()));
        // Each element becomes its name, then '<', its content and '>'. Text becomes '=' text '=',
        // with CRLF again reduced to LF. An element without content gives "Empty<>", so the tree
        // here gives "Block<Ref<=a\nb=>Empty<>>" in UTF-16LE.
        assertArrayEquals("Block<Ref<=a\nb=>Empty<>>".getBytes("UTF-16LE"), lib.normalize(block));
    }

    @Test
    void certificateInstalledInJksFileStandsUnderItsHexSerial() throws Exception {
        File jks = new File(dir, "store.jks");
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        // The store file is created empty and saved with PASSWORD before the install call, which
        // is then given the same path and password.
        store.store(new java.io.FileOutputStream(jks), PASSWORD.toCharArray());

        AzTrustCryptoLib.installCertificateToStore("JKS_FILE", jks.getPath(), PASSWORD, SIGNER);

        // Reloading from disk shows the install wrote the file. The entry's alias is the
        // lower-case hex serial, the same string the CMS tests read back from signatures.
        store.load(new FileInputStream(jks), PASSWORD.toCharArray());
        assertEquals(SIGNER, store.getCertificate("408fc12d"));
    }
}
