/*
 * Checks that CerHelper reads the same SIGNER certificate from a DER file, a PEM file, a web
 * address, and PEM or bare Base64 text. It also checks that X500 names are written with their RDNs
 * reversed and their types lower-cased.
 */
package com.selvarel.utils.helpers;

import static com.selvarel.testsupport.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selvarel.testsupport.LocalHttpServer;

class CerHelperTest {

    /**
     * JUnit makes a fresh temporary directory for each test and removes it afterwards, so the
     * certificate files need no cleanup.
     */
    @TempDir
    File dir;

    @Test
    void certificateComesFromFileWebAddressOrText() throws Exception {
        File der = new File(dir, "signer.cer");
        Files.write(der.toPath(), SIGNER.getEncoded());
        File pemFile = new File(dir, "signer.pem");
        Files.write(pemFile.toPath(), pem(SIGNER).getBytes(StandardCharsets.US_ASCII));

        assertEquals(SIGNER, CerHelper.readCertFromFile(der.getPath()));
        assertEquals(SIGNER, CerHelper.readCertFromFile(pemFile.getPath()));
        try (LocalHttpServer web = new LocalHttpServer()) {
            // The local server answers with raw DER bytes, and try-with-resources stops it before
            // the text checks run.
            assertEquals(SIGNER, CerHelper.downloadCerFromWeb(web.serve("/signer.cer", SIGNER.getEncoded())));
        }
        assertEquals(SIGNER, CerHelper.getCertFromString(pem(SIGNER)));
        assertEquals(SIGNER, CerHelper.getCertFromString(Base64.getEncoder().encodeToString(SIGNER.getEncoded())));
    }

    @Test
    void namesAreWrittenInReverseOrder() {
        assertEquals("cn=test_ca,c=AZ", CerHelper.toStringReversed(X500Name.getInstance(SIGNER.getIssuerX500Principal().getEncoded())));
        assertEquals("c=AZ,cn=A+uid=b", CerHelper.toStringReversed(new X500Name("CN=A+UID=b,C=AZ")));
    }
}
