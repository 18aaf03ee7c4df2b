package com.selvarel.utils;

import static com.selvarel.testsupport.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Base64;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CmsTest {

    private final AzTrustCryptoLib lib = new AzTrustCryptoLib();

    @TempDir
    File dir;

    @Test
    void signatureFromPfxFileVerifiesWithTheSignerCertificate() throws Exception {
        String path = signerStore("PKCS12", new File(dir, "signer.p12")).getPath();

        String signature = lib.signData("text", issuer(SIGNER), serial(SIGNER), SHA256, "PFX_FILE", PASSWORD, path, 1);

        assertEquals("verified", lib.verifyData("text", signature, pem(SIGNER)));
        assertEquals("not verified", lib.verifyData("other text", signature, pem(SIGNER)));
    }
}
