/*
 * Static helpers that turn certificates from a file, a URL, the Windows-My key store or a PEM or
 * base64 string into X509Certificate objects through the X.509 CertificateFactory, and that render
 * distinguished names as text. correctIssuerDN normalises a comma-separated DN string.
 * toStringReversed renders a Bouncy Castle X500Name in reverse RDN order, using lowercase
 * attribute symbols from the shared DefaultSymbols table. That table is filled once in the static
 * initialiser and read by appendTypeAndValue, and the methods keep no other state.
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
		
		// The whole file is buffered through XmlReader.fileToByteArray before parsing, and the
		// X.509 factory accepts either DER or PEM encoding.
		InputStream inStream = new ByteArrayInputStream(XmlReader.fileToByteArray(filePath));
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate cert = (X509Certificate)cf.generateCertificate(inStream);	
		
		return cert;
	}
	
	public static X509Certificate downloadCerFromWeb(String cerURL) 
    		throws MalformedURLException, IOException, CertificateException, CRLException {
	    URL url = new URL(cerURL);
	    // The stream is closed in the finally block whether parsing succeeds or throws.
	    InputStream cerStream = url.openStream();
	    try {
	    	CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cer = (X509Certificate)cf.generateCertificate(cerStream);
	      return cer;
	    } finally {
	    	cerStream.close();
	    }
	  } 

	
	public static X509Certificate getCertificateFromStore(String containerName,String issuer, String serialNumber) 
	{
		try {

		
		containerName =  "Windows-My";
		
		// A null stream and null password are what a platform-backed key store such as Windows-My
		// takes to load, since it reads no file.
		KeyStore ks = KeyStore.getInstance(containerName);
		ks.load(null, null);
			
		// The serial is parsed as hex and printed back, which lowercases it and drops leading
		// zeros, so "00408FC12D" becomes "408fc12d" before the alias lookup. A non-hex serial
		// throws NumberFormatException, which the catch below turns into a null result.
		BigInteger b = new BigInteger(serialNumber, 16);
	    String serial = b.toString(16);
		
        
		// getCertificate yields null when no entry has that alias, so a null result means either
		// not found or a failure anywhere in the try block.
		X509Certificate cer = (X509Certificate) ks.getCertificate(serial);
					
		return cer;
		
		
		} 
		catch (Exception e) {
			return null;
		}
		
	}
	
	public static X509Certificate getCertFromString(String cert) throws CertificateException {
		final String begin = "-----BEGIN CERTIFICATE-----";
		final String end = "-----END CERTIFICATE-----";
		
		// Line breaks are removed first so the header and footer become a plain prefix and suffix.
		// Text without them is decoded as bare base64.
		cert = cert.replaceAll("(\r\n|\n)", "");
		
		// Markers are stripped only when both are present. A string carrying just one of them goes
		// to the decoder with that marker still in it.
		if(cert.startsWith(begin) && cert.endsWith(end)) {
			cert = cert.replace(begin, "");
			cert = cert.replace(end, "");
		}
		
	    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
	    InputStream in = new ByteArrayInputStream(Base64Utils.base64Decode(cert));
	    X509Certificate x509cert = (X509Certificate)certFactory.generateCertificate(in);

	    return x509cert;
	}	
	
	
	/**
	 * Example: "cn=test_ca,c=AZ" splits into "cn=test_ca" and "c=AZ", has its lowercase keys
	 * raised, and is rejoined as "CN=test_ca, C=AZ". Other keys such as l=, st= or dc= keep their case,
	 * and parts are always separated by a comma plus a space.
	 */
	public static String correctIssuerDN(String issuerDN) {
		StringBuilder sb = new StringBuilder();
		String[] lst = issuerDN.split(",");
		
		for(int i=0;i<lst.length;i++) {
			String s = lst[i];
			
			s = s.trim();
			s = s.replace("cn=", "CN=");
			s = s.replace("ou=", "OU=");
			s = s.replaceAll("\\bo=", "O=");
			s = s.replaceAll("\\bc=", "C=");	

			if(i == lst.length-1)
				sb.append(s);
			else	
				sb.append(s + ", ");				
		}
		
		return sb.toString().trim();
	}
	
	
	

	

	/**
	 * Maps attribute-type OIDs to the lowercase names that appendTypeAndValue prints, and types
	 * missing here are printed as dotted OIDs. Hashtable rejects null keys and values, and every
	 * entry is set once in the static block below.
	 */
	private static final Hashtable<ASN1ObjectIdentifier, String> DefaultSymbols = new Hashtable<ASN1ObjectIdentifier, String>();

    static
    {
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
     * Writes one type=value pair such as cn=test_ca. The name comes from oidSymbols or else the
     * dotted OID, and the value from IETFUtils.valueToString, which escapes characters that are
     * special in DN text.
     */
    public static void appendTypeAndValue(
        StringBuilder                               buf,
        AttributeTypeAndValue       typeAndValue,
        Hashtable<ASN1ObjectIdentifier, String> oidSymbols)
    {
        String               sym = oidSymbols.get(typeAndValue.getType());

        if (sym != null)
        {
            buf.append(sym);
        }
        else
        {
            buf.append(typeAndValue.getType().getId());
        }

        buf.append('=');
        buf.append(IETFUtils.valueToString(typeAndValue.getValue()));
    }

    /**
     * RDNs are walked from last to first and joined with a bare comma, while a multi-valued RDN
     * joins its pairs with '+'. For RDNs ordered C=AZ then CN=test_ca the result is
     * "cn=test_ca,c=AZ", and a name with no RDNs gives an empty string.
     */
    public static String toStringReversed(X500Name name)
    {
        StringBuilder      buf = new StringBuilder();
        // first suppresses the comma before the first RDN written, and firstAtv does the same for
        // '+' inside one RDN.
        boolean         first = true;
        
        RDN[]           rdns = name.getRDNs();
        
        for (int i = rdns.length - 1; i >= 0; i--)
        {
            if (first)
            {
                first = false;
            }
            else
            {
            	buf.append(',');
            }

            if (rdns[i].isMultiValued())
            {
                AttributeTypeAndValue[] atv = rdns[i].getTypesAndValues();
                boolean                 firstAtv = true;

                for (int j = 0; j != atv.length; j++)
                {
                    if (firstAtv)
                    {
                        firstAtv = false;
                    }
                    else
                    {
                    	buf.append('+');
                    }

                    appendTypeAndValue(buf, atv[j], DefaultSymbols);
                }
            }
            else
            {
                appendTypeAndValue(buf, rdns[i].getFirst(), DefaultSymbols);
            }
        }

        return buf.toString();
    }
}
