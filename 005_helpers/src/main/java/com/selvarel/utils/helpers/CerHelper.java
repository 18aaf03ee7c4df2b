/*
 * Loads X.509 certificates from a file, a URL, the Windows personal certificate store or
 * PEM/Base64 text, in each case by passing bytes to a JDK X.509 CertificateFactory. It also
 * renders a Bouncy Castle X500Name as a comma-separated string with its RDNs in reverse order.
 * Attribute OIDs become short labels through a static table filled once at class load, and OIDs
 * missing from the table are written in dotted numeric form.
 */
package com.selvarel.utils.helpers;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class CerHelper {

    public static X509Certificate readCertFromFile(String filePath)
            throws FileNotFoundException, IOException, CertificateException, CRLException {

        // The whole file is read into memory first, and generateCertificate then parses one
        // certificate from those bytes, in DER or PEM form.
        InputStream inStream = new ByteArrayInputStream(XmlReader.fileToByteArray(filePath));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);

        return cert;

    }

    public static X509Certificate downloadCerFromWeb(String cerURL)
            throws MalformedURLException, IOException, CertificateException, CRLException {

        URL url = new URL(cerURL);
        // The finally block closes this stream whether parsing succeeds or throws.
        InputStream cerStream = url.openStream();

        try {
            // Parse the downloaded data as a single X.509 certificate
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cer = (X509Certificate) cf.generateCertificate(cerStream);
            return cer;
        } finally {
            cerStream.close();

        }
    }

    public static X509Certificate getCertificateFromStore(String containerName, String issuer, String serialNumber) {
        try {
            // This keystore type only exists on JVMs that provide the Windows CryptoAPI provider;
            // elsewhere getInstance throws, and the catch turns that into a null result.
            KeyStore ks = KeyStore.getInstance("Windows-My");
            ks.load(null, null);
            // The alias is looked up by the hex serial number, normalized through BigInteger
            BigInteger b = new BigInteger(serialNumber, 16);
            String serial = b.toString(16);
            X509Certificate cer = (X509Certificate) ks.getCertificate(serial);
            return cer;
        } catch (Exception e) {
            return null;
        }
    }

    public static X509Certificate getCertFromString(String cert) throws CertificateException {

        String begin = "-----BEGIN CERTIFICATE-----";
        String end = "-----END CERTIFICATE-----";

        // Removing CRLF and LF breaks joins a multi-line PEM block into one line, so the marker
        // checks can see both ends.
        cert = cert.replaceAll("(\r\n|\n)", "");

        // The markers are removed only when both sit at the ends; otherwise the whole string is
        // decoded as bare Base64.
        if (cert.startsWith(begin) && cert.endsWith(end)) {
            cert = cert.replace(begin, "");
            cert = cert.replace(end, "");
        }

        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        InputStream in = new ByteArrayInputStream(Base64Utils.base64Decode(cert));
        X509Certificate x509cert = (X509Certificate) certFactory.generateCertificate(in);
        return x509cert;
    }

    /**
     * Maps attribute OIDs to the labels written by appendTypeAndValue. It is filled only in the
     * static block below and only read afterwards.
     */
    private static final Hashtable<ASN1ObjectIdentifier, String> DefaultSymbols = new Hashtable<>();

    static {

        DefaultSymbols.put(BCStyle.C, "c");
        DefaultSymbols.put(BCStyle.O, "o");
        DefaultSymbols.put(BCStyle.T, "title");
        DefaultSymbols.put(BCStyle.OU, "ou");
        DefaultSymbols.put(BCStyle.CN, "cn");
        DefaultSymbols.put(BCStyle.L, "l");
        DefaultSymbols.put(BCStyle.ST, "st");
        DefaultSymbols.put(BCStyle.SN, "serialNumber");
        DefaultSymbols.put(BCStyle.EmailAddress, "e");
        DefaultSymbols.put(BCStyle.DC, "dc");
        DefaultSymbols.put(BCStyle.UID, "uid");
        DefaultSymbols.put(BCStyle.STREET, "street");
        DefaultSymbols.put(BCStyle.SURNAME, "sn");
        DefaultSymbols.put(BCStyle.GIVENNAME, "givenName");
        DefaultSymbols.put(BCStyle.INITIALS, "initials");
        DefaultSymbols.put(BCStyle.GENERATION, "generation");
        DefaultSymbols.put(BCStyle.UnstructuredAddress, "unstructuredAddress");
        DefaultSymbols.put(BCStyle.UnstructuredName, "unstructuredName");
        DefaultSymbols.put(BCStyle.UNIQUE_IDENTIFIER, "uniqueIdentifier");
        DefaultSymbols.put(BCStyle.DN_QUALIFIER, "dn");
        DefaultSymbols.put(BCStyle.PSEUDONYM, "pseudonym");
        DefaultSymbols.put(BCStyle.POSTAL_ADDRESS, "postalAddress");
        DefaultSymbols.put(BCStyle.NAME_AT_BIRTH, "nameAtBirth");
        DefaultSymbols.put(BCStyle.COUNTRY_OF_CITIZENSHIP, "countryOfCitizenship");
        DefaultSymbols.put(BCStyle.COUNTRY_OF_RESIDENCE, "countryOfResidence");
        DefaultSymbols.put(BCStyle.GENDER, "gender");
        DefaultSymbols.put(BCStyle.PLACE_OF_BIRTH, "placeOfBirth");
        DefaultSymbols.put(BCStyle.DATE_OF_BIRTH, "dateOfBirth");
        DefaultSymbols.put(BCStyle.POSTAL_CODE, "postalCode");
        DefaultSymbols.put(BCStyle.BUSINESS_CATEGORY, "businessCategory");
        DefaultSymbols.put(BCStyle.TELEPHONE_NUMBER, "telephoneNumber");
        DefaultSymbols.put(BCStyle.NAME, "name");

    }

    public static void appendTypeAndValue(
            StringBuilder buf,
            AttributeTypeAndValue typeAndValue,
            Hashtable<ASN1ObjectIdentifier, String> oidSymbols) {

        // When the OID has no entry, the dotted form is used, so an unknown type 1.2.3 prints as
        // "1.2.3=...".
        String sym = oidSymbols.get(typeAndValue.getType());

        if (sym != null) {
            buf.append(sym);
        } else {
            buf.append(typeAndValue.getType().getId());
        }

        buf.append('=');

        // valueToString escapes characters such as commas and plus signs, so the separators added
        // by toStringReversed stay unambiguous. For example, CN with value "Test" gives "cn=Test".
        buf.append(IETFUtils.valueToString(typeAndValue.getValue()));

    }

    // Renders the name with its RDNs in reverse order
    public static String toStringReversed(X500Name name) {
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        RDN[] rdns = name.getRDNs();
        // Walking from the last RDN to the first reverses the stored order. A name stored as C=US,
        // O=Org, CN=Test prints as "cn=Test,o=Org,c=US", and an empty name yields an empty string.
        for (int i = rdns.length - 1; i >= 0; i--) {
            // The flag puts a comma before every RDN except the first one written.
            if (first) {
                first = false;
            } else {
                buf.append(',');

            }

            // Pairs inside a multi-valued RDN are joined with '+' in their stored order, not
            // reversed. Only the RDN sequence itself is reversed.
            if (rdns[i].isMultiValued()) {

                AttributeTypeAndValue[] atv = rdns[i].getTypesAndValues();
                boolean firstAtv = true;
                for (int j = 0; j != atv.length; j++) {

                    if (firstAtv) {

                        firstAtv = false;

                    } else {

                        buf.append('+');

                    }

                    appendTypeAndValue(buf, atv[j], DefaultSymbols);

                }
            } else {
                appendTypeAndValue(buf, rdns[i].getFirst(), DefaultSymbols);

            }
        }

        return buf.toString();

    }

}
