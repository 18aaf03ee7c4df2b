/*
 * Names for the RSA signature algorithms that the library signs with. Callers name a hash either
 * by its own OID ("2.16.840.1.101.3.4.2.1") or by the OID of its RSA signature
 * ("1.2.840.113549.1.1.11"); each is mapped to the JCA signature name, the XML-DSig DigestMethod
 * and SignatureMethod URIs, and, from a CMS signer's algorithm identifiers, to the name that
 * DefaultSignatureAlgorithmIdentifierFinder knows.
 */
package com.selvarel.utils.helpers;

import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmIDf {

    // hash OID, RSA signature OID, JCA signature name, DigestMethod URI, SignatureMethod URI
    private static final String[][] ALGORITHMS = {
        {"1.3.14.3.2.26", "1.2.840.113549.1.1.5", "SHA1withRSA", DigestMethod.SHA1, SignatureMethod.RSA_SHA1},
        {"2.16.840.1.101.3.4.2.1", "1.2.840.113549.1.1.11", "SHA256withRSA", DigestMethod.SHA256, SignatureMethod.RSA_SHA256},
        {"2.16.840.1.101.3.4.2.2", "1.2.840.113549.1.1.12", "SHA384withRSA", DigestMethod.SHA384, SignatureMethod.RSA_SHA384},
        {"2.16.840.1.101.3.4.2.3", "1.2.840.113549.1.1.13", "SHA512withRSA", DigestMethod.SHA512, SignatureMethod.RSA_SHA512}
    };

    private static final Map<String, String[]> BY_OID = new HashMap<String, String[]>();
    private static final Map<String, String> OIDS = new HashMap<String, String>();

    static {
        for (String[] algorithm : ALGORITHMS) {
            BY_OID.put(algorithm[0], algorithm);
            BY_OID.put(algorithm[1], algorithm);
            OIDS.put(algorithm[0], algorithm[2]);
            OIDS.put(algorithm[1], algorithm[2]);
        }
    }

    /** Hash or signature OID to the JCA signature name, e.g. "SHA256withRSA". */
    public static Map getOids() {
        return OIDS;
    }

    /**
     * The signer's encryption algorithm names the whole signature when it is a sha*WithRSA OID;
     * for plain rsaEncryption the digest algorithm picks it.
     */
    public static String getSignatureAlgorithmName(AlgorithmIdentifier digestAlgorithm, AlgorithmIdentifier encryptionAlgorithm) {
        String[] algorithm = BY_OID.get(encryptionAlgorithm.getAlgorithm().getId());
        if (algorithm == null) {
            algorithm = BY_OID.get(digestAlgorithm.getAlgorithm().getId());
        }
        return algorithm[2].toUpperCase();
    }

    public static String getDigestMethodNameByHashOID(String hashOID) {
        return BY_OID.get(hashOID)[3];
    }

    public static String getSignatureMethodNameByHashOID(String hashOID) {
        return BY_OID.get(hashOID)[4];
    }
}
