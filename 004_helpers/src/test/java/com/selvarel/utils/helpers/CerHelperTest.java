/*
 * Checks that CerHelper parses SIGNER from PEM text and from bare one-line Base64, writes X500
 * names in reverse RDN order, and rewrites issuer DNs into the spaced, upper-case form.
 */
package com.selvarel.utils.helpers;

import static com.selvarel.testsupport.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;

class CerHelperTest {

    @Test
    void certificateComesFromPemOrBareBase64() throws Exception {
        assertEquals(SIGNER, CerHelper.getCertFromString(pem(SIGNER)));
        assertEquals(SIGNER, CerHelper.getCertFromString(Base64.getEncoder().encodeToString(SIGNER.getEncoded())));
    }

    @Test
    void namesAreWrittenInReverseOrderAndCorrected() {
        assertEquals("cn=test_ca,c=AZ", CerHelper.toStringReversed(X500Name.getInstance(SIGNER.getIssuerX500Principal().getEncoded())));
        // A multi-valued RDN moves as one unit when the order is reversed, so "CN=A+UID=b" stays
        // joined as "cn=A+uid=b", with types lower-cased and values as given.
        assertEquals("c=AZ,cn=A+uid=b", CerHelper.toStringReversed(new X500Name("CN=A+UID=b,C=AZ")));
        assertEquals("CN=test_ca, OU=unit, O=org, C=AZ", CerHelper.correctIssuerDN("cn=test_ca,ou=unit, o=org,c=AZ"));
        // The dc type keeps its lower case here, while cn and c become CN and C.
        assertEquals("CN=test_ca, dc=example, C=AZ", CerHelper.correctIssuerDN("cn=test_ca,dc=example,c=AZ"));
    }
}
