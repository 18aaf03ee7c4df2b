/*
 * Static helpers that turn certificate sources into X509Certificate objects and format
 * distinguished names. Certificates come from a local file (read through
 * XmlReader.fileToByteArray), a URL, the Windows personal certificate store, or a Base64/PEM
 * string, and every path hands its bytes to an X.509 CertificateFactory. The name helpers stand
 * apart from these. correctIssuerDN normalises a comma-separated DN string. toStringReversed
 * prints an X500Name from its last RDN to its first, using the shared DefaultSymbols table through
 * appendTypeAndValue.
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

    /**
     * Reads the whole file into memory first, then parses it; the X.509 factory accepts either DER
     * bytes or PEM text and returns the first certificate found.
     */
    public static X509Certificate readCertFromFile(String filePath) throws FileNotFoundException, IOException, CertificateException, CRLException {

        InputStream inStream = new ByteArrayInputStream(XmlReader.fileToByteArray(filePath));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
        return cert;
    }


    /**
     * The parameter may be any URL the JDK can open; the certificate is parsed straight from the
     * response stream.
     */
    public static X509Certificate downloadCerFromWeb(String cerURL) throws MalformedURLException, IOException, CertificateException, CRLException {

        URL url = new URL(cerURL);
        InputStream cerStream = url.openStream();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cer = (X509Certificate) cf.generateCertificate(cerStream);
            return cer;
        } finally {
            cerStream.close();
        }

    }

    /**
     * Looks up a certificate by alias in the current user's Windows "My" store through the
     * SunMSCAPI keystore; any failure, including a non-hex serial or a platform without that
     * keystore type, yields null rather than an exception.
     */
    public static  X509Certificate getCertificateFromStore(String containerName, String issuer, String serialNumber) {

        try {

            KeyStore ks = KeyStore.getInstance("Windows-My");
            // The MSCAPI store reads from the operating system, so no stream or password is
            // passed.
            ks.load(null, null);

            // The round trip through BigInteger normalises the hex serial: leading zeros are
            // dropped and letters become lowercase, so "00AB12" becomes "ab12", which is then used
            // as the alias.
            BigInteger b = new BigInteger(serialNumber, 16);
            String serial = b.toString(16);

            X509Certificate cer = (X509Certificate) ks.getCertificate(serial);
            return cer;
        }

        catch (Exception e) {
            return null;
        }
    }

    /** получить сертификат из строки
     * получить сертификат из строки
     * @param cert - строковое представление сертификата в кодировке Base64
     * @return сертификат
     * @throws CertificateException
     */
    public static X509Certificate getCertFromString(String cert) throws CertificateException {
        String begin = "-----BEGIN CERTIFICATE-----";
        String end = "-----END CERTIFICATE-----";
        // Line breaks are removed first so that the check below finds the markers at the very
        // start and end of one continuous string.
        cert = cert.replaceAll("(\r\n|\n)", ""); //заменить символы \r\n и \n на пустые строки
        // The markers are stripped only when both are present; a bare Base64 body passes through
        // unchanged.
        if (cert.startsWith(begin) && cert.endsWith(end)) {
            cert = cert.replace(begin, ""); //если сертификат начинается на -----BEGIN CERTIFICATE-----, убрать эту строку
            cert = cert.replace(end, "");   //если сертификат заканчивается на -----END CERTIFICATE-----, убрать эту строку
        }
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        InputStream in = new ByteArrayInputStream(Base64Utils.base64Decode(cert));
        X509Certificate x509cert = (X509Certificate)certFactory.generateCertificate(in);
        return x509cert;
    }

    /** Метод для получения правильного образца IssuerDN
     * Метод для получения правильного образца IssuerDN
     * @param issuerDN исходный IssuerDN
     * @return IssuerDN с атрибутами CN, OU, O, C в верхнем регистре, разделёнными ", "
     */
    public static String correctIssuerDN(String issuerDN){
        StringBuilder sb = new StringBuilder();
        // Example: "cn=Test CA,o=Org, c=RU" splits into three parts, each trimmed and given an
        // upper-case attribute name, and is rejoined as "CN=Test CA, O=Org, C=RU"; an empty input
        // returns an empty string.
        String[] lst = issuerDN.split(",");
        for (int i = 0; i < lst.length; i++){
            String s = lst[i];
            s = s.trim();
            s = s.replace("cn=", "CN=");
            s = s.replace("ou=", "OU=");
            s = s.replaceAll("\\bo=", "O=");
            s = s.replaceAll("\\bc=", "C=");
            // The separator goes only between parts, so the result has no trailing comma.
            if (i == lst.length - 1)
                sb.append(s);
            else
                sb.append(s + ", ");
        }
        return sb.toString().trim();
    }

    /**
     * Maps attribute OIDs to the lowercase short names that toStringReversed prints; any OID not
     * listed here is printed in its dotted numeric form instead.
     */
    private final static Hashtable<ASN1ObjectIdentifier, String> DefaultSymbols = new Hashtable<ASN1ObjectIdentifier, String>();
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

    /**
     * Writes one attribute into buf as name=value. The name is the symbol from oidSymbols when
     * present, otherwise the OID's dotted id. The value is rendered and escaped by
     * IETFUtils.valueToString.
     */
    public static void appendTypeAndValue(
            StringBuilder                           buf,
            AttributeTypeAndValue                     typeAndValue,
            Hashtable<ASN1ObjectIdentifier, String> oidSymbols)   {
        String  sym = oidSymbols.get(typeAndValue.getType());
        if (sym != null) {
            buf.append(sym);
        } else {
            buf.append(typeAndValue.getType().getId());
        }
        buf.append('=');
        buf.append(IETFUtils.valueToString(typeAndValue.getValue()));
    }

    // строковое представление имени с RDN в обратном порядке
    public static String toStringReversed(X500Name name) {
        // Example: a name whose RDNs are stored as C=RU, O=Org, CN=Test prints as
        // "cn=Test,o=Org,c=RU", with commas and no spaces between RDNs; an empty name gives an
        // empty string.
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        RDN[] rdns = name.getRDNs();
        for (int i = rdns.length - 1; i >= 0; i--)  {
            if (first)    {
                first = false;
            } else {
                buf.append(',');
            }
            // A multi-valued RDN keeps its attributes in stored order, joined with '+', for
            // example "cn=A+uid=b".
            if (rdns[i].isMultiValued()) {
                AttributeTypeAndValue[] atv = rdns[i].getTypesAndValues();
                boolean firstAtv = true;
                for (int j = 0; j != atv.length; j++)  {
                    if (firstAtv)  {
                        firstAtv = false;
                    }  else {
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
