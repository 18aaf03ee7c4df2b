/*
 * Tests CMS signing, verification, inspection and encryption in AzTrustCryptoLib, using keys held
 * in PKCS12 ("PFX_FILE") and JKS ("JKS_FILE") files built in a temporary folder. A signature is
 * made by naming the signer by issuer and hex serial, together with a digest name, a container
 * type, its password, its path and a detached flag. Verification reports the strings "verified" or
 * "not verified" instead of a boolean.
 */
package com.selvarel.utils;

import static com.selvarel.testsupport.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selvarel.utils.helpers.CerHelper;

class CmsTest {

    private final AzTrustCryptoLib lib = new AzTrustCryptoLib();

    @TempDir
    File dir;

    /**
     * Each call writes signer.p12 holding SIGNER's key again, so calling it twice in one test just
     * overwrites the same file.
     */
    private String pfx() throws Exception {
        return signerStore("PKCS12", new File(dir, "signer.p12")).getPath();
    }

    private String jks() throws Exception {
        return signerStore("JKS", new File(dir, "signer.jks")).getPath();
    }

    @Test
    void signatureFromPfxFileVerifiesWithTheSignerCertificate() throws Exception {
        // The last argument 1 asks for a detached signature, so verifyData must be given the
        // original text separately.
        String signature = lib.signData("text", issuer(SIGNER), serial(SIGNER), SHA256, "PFX_FILE", PASSWORD, pfx(), 1);

        assertEquals("verified", lib.verifyData("text", signature, pem(SIGNER)));
        assertEquals("not verified", lib.verifyData("other text", signature, pem(SIGNER)));
    }

    @Test
    void detachedOneLeavesTheContentOutAndZeroCarriesIt() throws Exception {
        String detached = lib.signData("text", issuer(SIGNER), serial(SIGNER), SHA256, "PFX_FILE", PASSWORD, pfx(), 1);
        String attached = lib.signData("text", issuer(SIGNER), serial(SIGNER), SHA256, "PFX_FILE", PASSWORD, pfx(), 0);

        // A detached signature carries no encapsulated content. With flag 0 the original bytes are
        // embedded, and the byte[] overload of verifyData accepts that attached form.
        assertNull(new CMSSignedData(Base64.getDecoder().decode(detached)).getSignedContent());
        assertArrayEquals("text".getBytes(), (byte[]) new CMSSignedData(Base64.getDecoder().decode(attached)).getSignedContent().getContent());
        assertEquals("verified", lib.verifyData("text".getBytes(), attached, pem(SIGNER)));
    }

    @Test
    void transportSignatureFromJksFileVerifiesWithABareBase64Certificate() throws Exception {
        // This is bare Base64 without PEM header lines; verifyTransportData accepts this form of
        // certificate.
        String bare = Base64.getEncoder().encodeToString(SIGNER.getEncoded());

        String signature = lib.signTransportData("text".getBytes(), issuer(SIGNER), serial(SIGNER), SHA256, "JKS_FILE", PASSWORD, jks(), 1);

        assertEquals("verified", lib.verifyTransportData("text", signature, bare));
        assertEquals("not verified", lib.verifyTransportData("other", signature, bare));
    }

    @Test
    void unknownSignerSignsNothingAndAnUnknownContainerIsAnError() throws Exception {
        // A serial that matches no entry yields null rather than an exception, while an unknown
        // container type raises KeyStoreException.
        assertNull(lib.signData("text", issuer(SIGNER), "01", SHA256, "PFX_FILE", PASSWORD, pfx(), 1));
        assertThrows(KeyStoreException.class, () -> lib.signData("text", issuer(SIGNER), serial(SIGNER), SHA256, "NO_SUCH", PASSWORD, pfx(), 1));
    }

    @Test
    void signatureNamesItsSignerAndAlgorithm() throws Exception {
        String signature = lib.signData("text", issuer(SIGNER), serial(SIGNER), SHA256, "PFX_FILE", PASSWORD, pfx(), 1);

        // The serial is returned as lower-case hex, the same form the stores use as an alias. The
        // algorithm is reported both as a name and as its OID.
        assertEquals("408fc12d", lib.getCMSSerNum(signature));
        assertEquals("CN=test_ca, C=AZ", lib.getCMSIssuer(signature));
        assertEquals("SHA256WITHRSA", lib.getCMSAlgorithmName(signature));
        assertEquals("1.2.840.113549.1.1.11", lib.getCMSAlgorithmOID(signature));
    }

    @Test
    void issuerNamesRaiseOnlyTheirCnOuOAndCKeys() throws Exception {
        // The issuer carries a DC component, and the serial is BigInteger.TEN. That is why "0a" is
        // passed as the serial below.
        X509Certificate signer = certificate("CN=signer", SIGNER_KEYS.getPublic(), "CN=test_ca, DC=example, C=AZ", CA_KEYS.getPrivate(), BigInteger.TEN, 0);
        File file = signerStore("PKCS12", new File(dir, "dc.p12"), signer);

        String signature = lib.signData("text", issuer(signer), "0a", SHA256, "PFX_FILE", PASSWORD, file.getPath(), 1);

        // CN and C come back upper-cased while dc stays lower-case. correctIssuerDN also inserts
        // ", " between components, turning "cn=test_ca,dc=example,c=AZ" into "CN=test_ca,
        // dc=example, C=AZ".
        assertEquals("CN=test_ca, dc=example, C=AZ", lib.getCMSIssuer(signature));
        assertEquals("CN=test_ca, dc=example, C=AZ", CerHelper.correctIssuerDN("cn=test_ca,dc=example,c=AZ"));
    }

    @Test
    void encryptedTextComesBackWithTheKeyOfEitherFileContainer() throws Exception {
        // The text is encrypted to SIGNER's public key from PEM. Both stores hold the matching
        // private key, so either one decrypts it.
        String encrypted = lib.encryptData("secret text", pem(SIGNER));

        assertEquals("secret text", lib.decrypteData(encrypted, issuer(SIGNER), serial(SIGNER), SHA256, "PFX_FILE", PASSWORD, pfx()));
        assertEquals("secret text", lib.decrypteData(encrypted, issuer(SIGNER), serial(SIGNER), SHA256, "JKS_FILE", PASSWORD, jks()));
    }
}
