package com.selvarel.utils;

import com.selvarel.utils.helpers.AlgorithmIDf;
import com.selvarel.utils.helpers.Base64Utils;
import com.selvarel.utils.helpers.CRLHelper;
import com.selvarel.utils.helpers.CerHelper;
import com.selvarel.utils.helpers.ConfigClass;
import com.selvarel.utils.helpers.CryptoRuntimeException;
import com.selvarel.utils.helpers.KeyStoreHolder;
import com.selvarel.utils.helpers.KeyStoreLoader;
import com.selvarel.utils.helpers.LdapReader;
import com.selvarel.utils.helpers.NoUriDereferencer;
import com.selvarel.utils.helpers.XmlReader;
import com.sun.crypto.provider.SunJCE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.NamingException;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.dom4j.Element;
import org.dom4j.tree.AbstractText;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AzTrustCryptoLib {

    /**
     * Container names are compared case-sensitively with equals in getKeyStoreHolder,
     * installCertificateToStore and getProvider, so configuration files must use these exact
     * spellings; any other value makes getKeyStoreHolder throw KeyStoreException.
     */
    public static final String WINDOWS_CONTAINER_NAME = "WINDOWS";
    public static final String PKCS11_CONTAINER_NAME = "PKCS11";
    /**
     * PFX_FILE selects the PKCS12 loader in getKeyStoreHolder and the PKCS12 KeyStore type in
     * getProvider.
     */
    public static final String PKCS12_CONTAINER_NAME = "PFX_FILE";
    /**
     * JKS_FILE is, besides WINDOWS, the only container that installCertificateToStore can write a
     * certificate into.
     */
    public static final String JKS_CONTAINER_NAME = "JKS_FILE";

    /**
     * Set once by the static initializer, and read from disk again on every call by LoadConfig,
     * decrypteData and getProvider. Because it is public and non-final, a caller may reassign it
     * before those calls to point at another file.
     */
    public static String CONFIG_XML_FILE_PATH = "";

    static {
        // The path is derived from the directory that holds this class's jar or class folder.
        // Example: a location path of /opt/app/lib/crypto.jar gives opt/app/lib/ from getXmlPath,
        // so a non-Windows system uses /opt/app/lib/AzTrustCrypto.xml. A Windows path such as
        // /C:/app/lib/crypto.jar gives C:/app/lib/AzTrustCrypto.xml.
        URL location = AzTrustCryptoLib.class.getProtectionDomain().getCodeSource().getLocation();
        String os = System.getProperty("os.name").toLowerCase();

        // getXmlPath drops the leading slash along with the empty first segment. Non-Windows
        // systems need it restored to get an absolute path, while a Windows drive-letter path must
        // not begin with one.
        if (!os.startsWith("windows")) {
            CONFIG_XML_FILE_PATH = ("/" + getXmlPath(location.getPath())) + "AzTrustCrypto.xml";
        } else {
            CONFIG_XML_FILE_PATH = getXmlPath(location.getPath()) + "AzTrustCrypto.xml";
        }
    }

    //CMS methods
    public String signData(byte[] inputdata, String cer_issuer, String cer_serial, String hash_oid, String containerName, String containerPassword, String containerFilePath, int detached)
            throws KeyStoreException, GeneralSecurityException, IOException, SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, OperatorCreationException, CMSException {

        // When the container loads but no entry matches the issuer and serial, the result is null
        // rather than an exception. An unknown containerName throws KeyStoreException from
        // getKeyStoreHolder.
        KeyStoreHolder storeHolder = getKeyStoreHolder(cer_issuer, cer_serial, containerName, containerPassword, containerFilePath);
        if (storeHolder != null) {
            // An absent or empty password reaches getKey as a null array rather than an empty one.
            char[] passw = null;
            if (containerPassword != null && !containerPassword.isEmpty() && !containerPassword.equals("")) {
                passw = containerPassword.toCharArray();
            }
            // The key is fetched under the alias that doFilter matched, so the key and the
            // certificate in the holder come from the same container entry.
            PrivateKey pk = (PrivateKey) storeHolder.getStore().getKey(storeHolder.getAlias(), passw);
            // sign returns DER-encoded CMS SignedData. A detached value of 1 leaves the content
            // out of it; any other value embeds the content.
            return Base64Utils.base64Encode(sign(inputdata, hash_oid, pk, storeHolder, detached));
        } else {
            return null;
        }
    }

    /**
     * Converts the string and delegates to the byte-array overload with the same parameters.
     */
    public String signData(String inputdata, String cer_issuer, String cer_serial, String hash_oid, String containerName, String containerPassword, String containerFilePath, int detached) throws KeyStoreException, GeneralSecurityException, IOException, SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, OperatorCreationException, CMSException {
        // getBytes uses the platform default charset, so the signed bytes depend on the JVM's
        // default encoding. Verifying the same string later needs the same default.
        byte[] inputDataBytes = inputdata.getBytes();
        return signData(inputDataBytes, cer_issuer, cer_serial, hash_oid, containerName, containerPassword, containerFilePath, detached);
    }

    /**
     * Converts with the platform default charset and delegates to the cer_id overload.
     */
    public String signData(String inputdata, String cer_id) throws KeyStoreException, GeneralSecurityException, IOException, SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, OperatorCreationException, CMSException, ParserConfigurationException, SAXException {
        byte[] inputDataBytes = inputdata.getBytes();
        return signData(inputDataBytes, cer_id);
    }

    public String signData(byte[] inputdata, String cer_id) throws KeyStoreException, GeneralSecurityException, IOException, SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, OperatorCreationException, CMSException, ParserConfigurationException, SAXException {

        // LoadConfig reads the entry named cer_id from the config file. Issuer, serial, hash OID,
        // container settings and the detached flag all come from that entry.
        ConfigClass conf = LoadConfig(cer_id);
        return signData(inputdata, conf.CerIssuer, conf.CerSerial, conf.HashOid, conf.ContainerName, conf.ContainerPassword, conf.ContainerFilePath, conf.Detached);
    }

    /**
     * Encodes the data with the platform default charset and delegates to the byte-array LDAP
     * overload.
     */
    public String verifyData(String inputdata, String CMSSignature,
            String ldapServer, String ldapPort, String ldapCertSearchDN, String ldp_usr, String ldp_pass) throws CMSException, OperatorCreationException, CertificateException, NamingException, ParserConfigurationException, SAXException, IOException {
        byte[] inputDataBytes = inputdata.getBytes();
        return verifyData(inputDataBytes, CMSSignature, ldapServer, ldapPort, ldapCertSearchDN, ldp_usr, ldp_pass);
    }

    public String verifyData(byte[] inputdata, String CMSSignature,
            String ldapServer, String ldapPort, String ldapCertSearchDN, String ldp_usr, String ldp_pass) throws CMSException, OperatorCreationException, CertificateException, NamingException, ParserConfigurationException, SAXException, IOException {
        // Registers Bouncy Castle, which verify selects by the name BC. Adding it again when a
        // provider of that name is already registered has no effect.
        Security.addProvider(new BouncyCastleProvider());
        byte[] signature = Base64Utils.base64Decode(CMSSignature);

        // The caller's bytes are attached as the signed content, which makes detached signatures
        // verifiable. The message digest in the signer info is checked against these bytes.
        CMSTypedData typedData = new CMSProcessableByteArray(inputdata);

        CMSSignedData s = new CMSSignedData(typedData, signature);

        SignerInformationStore signers = s.getSignerInfos();
        Iterator<SignerInformation> iter = signers.getSigners().iterator();
        // Only the first signer is examined. A SignedData without signers makes next throw
        // NoSuchElementException.
        SignerInformation signer = iter.next();

        SignerId signerId = signer.getSID();
        // The issuer is rendered by CerHelper.toStringReversed and then passed through
        // CorrectIssuerDN, so it has the same form that getCertificateX509 uses for the LDAP and
        // container lookups.
        String Issuer = CerHelper.toStringReversed(X500Name.getInstance(signerId.getIssuer().getEncoded()));

        Issuer = CorrectIssuerDN(Issuer);
        // Builds a lowercase hex serial, left-padded with zeros to twice the length of its
        // two's-complement byte encoding. Example: serial 128 gives hex 80, but toByteArray is 00
        // 80 (two bytes), so the loop pads it to 0080. Serial 10 gives a, one byte, padded to 0a.
        String hexString = signerId.getSerialNumber().toString(16);
        StringBuilder sb = new StringBuilder();
        while (sb.length() + hexString.length() < 2 * signerId.getSerialNumber().toByteArray().length) {
            sb.append("0");
        }
        sb.append(hexString);
        String serialNumber = sb.toString();
        // getCertificateX509 catches every exception, so this is null whenever the certificate is
        // missing or the lookup fails.
        X509Certificate cert = getCertificateX509(ldapServer, ldapPort, ldapCertSearchDN, ldp_usr, ldp_pass, Issuer, serialNumber);
        // Only the signature value and the message digest are checked here. This method does not
        // consult the certificate's validity period, chain or revocation status.
        boolean verified = verify(signer, cert);
        // Callers must compare against these exact strings. Failures other than a digest mismatch
        // or a bad signature value surface as exceptions instead.
        if (verified) {
            return "verified";
        } else {
            return "not verified";
        }
    }

    /**
     * The signer's certificate is supplied by the caller as PEM or bare Base64 instead of being
     * looked up. The signer identifier in the signature is not compared with that certificate
     * here.
     */
    public String verifyData(byte[] inputdata, String CMSSignature, String signercer)
            throws CMSException, OperatorCreationException, CertificateException, KeyStoreException {
        Security.addProvider(new BouncyCastleProvider());
        byte[] signature = Base64Utils.base64Decode(CMSSignature);
        CMSTypedData typedData = new CMSProcessableByteArray(inputdata);
        CMSSignedData s = new CMSSignedData(typedData, signature);

        SignerInformationStore signers = s.getSignerInfos();
        Iterator<SignerInformation> iter = signers.getSigners().iterator();
        SignerInformation signer = iter.next();

        X509Certificate cert = getCertFromString(signercer);
        Security.addProvider(new BouncyCastleProvider());
        boolean verified = verify(signer, cert);
        if (verified) {
            return "verified";
        } else {
            return "not verified";
        }
    }

    /**
     * Encodes the data with the platform default charset and delegates to the certificate-string
     * overload.
     */
    public String verifyData(String inputdata, String CMSSignature, String signercer) throws CMSException, OperatorCreationException, CertificateException, KeyStoreException {
        byte[] inputDataBytes = inputdata.getBytes();
        return verifyData(inputDataBytes, CMSSignature, signercer);
    }

    /**
     * Works like the LDAP overload, but the LDAP connection settings come from the global section
     * of the config file.
     */
    public String verifyData(byte[] inputdata, String CMSSignature) throws CMSException, OperatorCreationException, CertificateException, NamingException, ParserConfigurationException, SAXException, IOException {

        // LoadConfig with an empty id reads only the global LDAP and cache settings. The issuer
        // and serial come from the signature itself.
        ConfigClass conf = LoadConfig("");
        Security.addProvider(new BouncyCastleProvider());
        byte[] signature = Base64Utils.base64Decode(CMSSignature);
        CMSTypedData typedData = new CMSProcessableByteArray(inputdata);
        CMSSignedData s = new CMSSignedData(typedData, signature);
        SignerInformationStore signers = s.getSignerInfos();
        Iterator<SignerInformation> iter = signers.getSigners().iterator();
        SignerInformation signer = iter.next();

        SignerId signerId = signer.getSID();
        String Issuer = CerHelper.toStringReversed(X500Name.getInstance(signerId.getIssuer().getEncoded()));
        Issuer = CorrectIssuerDN(Issuer);
        String hexString = signerId.getSerialNumber().toString(16);
        StringBuilder sb = new StringBuilder();
        while (sb.length() + hexString.length() < 2 * signerId.getSerialNumber().toByteArray().length) {
            sb.append("0");
        }
        sb.append(hexString);
        String serialNumber = sb.toString();

        X509Certificate cert = getCertificateX509(conf.LdapServer, conf.LdapPort, conf.LdapCertSearchDN, conf.LdapUser, conf.LdapPassword, Issuer, serialNumber);
        Security.addProvider(new BouncyCastleProvider());
        boolean verified = verify(signer, cert);
        if (verified) {
            return "verified";
        } else {
            return "not verified";
        }
    }

    /**
     * Encodes the data with the platform default charset and delegates to the config-driven
     * overload.
     */
    public String verifyData(String inputdata, String CMSSignature) throws CMSException, OperatorCreationException, CertificateException, NamingException, ParserConfigurationException, SAXException, IOException {
        byte[] inputDataBytes = inputdata.getBytes();
        return verifyData(inputDataBytes, CMSSignature);
    }

    /**
     * Produces the compact text form that canonicalize builds for a dom4j element tree. It is
     * returned as UTF-16LE bytes, which have no byte-order mark.
     */
    public byte[] normalize(Element elem) throws UnsupportedEncodingException {
        StringBuilder strb = new StringBuilder();
        canonicalize(elem, strb);

        return strb.toString().getBytes("UTF-16LE");
    }

    /**
     * The content is read with the platform default charset here, while decrypteData decodes the
     * result as UTF-8. Non-ASCII text therefore round-trips unchanged only when the default
     * charset is UTF-8.
     */
    public String encryptData(String inputdata, String recipientCert) throws IOException, CertificateException, KeyStoreException {
        byte[] inputd = inputdata.getBytes();
        X509Certificate recipientCer = getCertFromString(recipientCert);
        CMSEnvelopedDataGenerator edGen = new CMSEnvelopedDataGenerator();
        Security.addProvider(new BouncyCastleProvider());
        CMSEnvelopedData ed;
        try {
            // SunJCE is put at the front of the provider list, a change that affects the whole
            // JVM. If a provider of that name is already installed, insertProviderAt leaves the
            // order as it is.
            Security.insertProviderAt(new SunJCE(), 1);
            // Bouncy Castle wraps the content-encryption key for the recipient certificate's
            // public key, and the content is encrypted with triple DES in CBC mode.
            edGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipientCer).setProvider("BC"));
            ed = edGen.generate(new CMSProcessableByteArray(inputd),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider("BC").build());
        } catch (Exception e) {throw new IOException(e.getMessage());}
        // The result is the Base64 of the DER-encoded EnvelopedData, which is the format decrypt
        // expects.
        return Base64Utils.base64Encode(ed.getEncoded());
    }

    public String decrypteData(String inputdata, String cer_issuer, String cer_serial, String hash_oid, String containerName, String containerPassword, String containerFilePath)
            throws KeyStoreException, GeneralSecurityException, IOException, SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, OperatorCreationException, CMSException {

        // Finds the private key the same way signData does and returns null when no container
        // entry matches. The recovered bytes are decoded as UTF-8.
        KeyStoreHolder storeHolder = getKeyStoreHolder(cer_issuer, cer_serial, containerName, containerPassword, containerFilePath);
        if (storeHolder != null) {
            char[] passw = null;
            if (containerPassword != null && !containerPassword.isEmpty() && !containerPassword.equals("")) {
                passw = containerPassword.toCharArray();
            }
            PrivateKey pk = (PrivateKey) storeHolder.getStore().getKey(storeHolder.getAlias(), passw);
            return new String(decrypt(inputdata, pk, storeHolder), "UTF-8");
        } else {
            return null;
        }
    }

    /**
     * Parses the SignedData without its content, which is enough to read the signer info of both
     * attached and detached signatures. Returns the first signer's serial in the padded lowercase
     * hex form of getSerial(BigInteger).
     */
    public String getCMSSerNum(String cmsSignature) throws CMSException, NoSuchAlgorithmException, NoSuchProviderException {
        byte[] signature = Base64Utils.base64Decode(cmsSignature);
        CMSSignedData signedData = new CMSSignedData(signature);

        SignerInformationStore signers = signedData.getSignerInfos();
        Iterator<SignerInformation> iter = signers.getSigners().iterator();
        SignerInformation signer = iter.next();
        return getSerial(signer.getSID().getSerialNumber());
    }

    public String getCMSAlgorithmName(String cmsSignature) throws CMSException, NoSuchAlgorithmException, NoSuchProviderException {
        byte[] signature = Base64Utils.base64Decode(cmsSignature);
        CMSSignedData signedData = new CMSSignedData(signature);

        SignerInformationStore signers = signedData.getSignerInfos();
        Iterator<SignerInformation> iter = signers.getSigners().iterator();
        SignerInformation signer = iter.next();
        // AlgorithmIDf combines the digest algorithm and signature-encryption algorithm
        // identifiers of the first signer into one signature algorithm name.
        return AlgorithmIDf.getSignatureAlgorithmName(signer.toASN1Structure().getDigestAlgorithm(), signer.toASN1Structure().getDigestEncryptionAlgorithm());
    }

    public String getCMSAlgorithmOID(String cmsSignature) throws CMSException, NoSuchAlgorithmException, NoSuchProviderException {
        // Maps that name back to its OID through Bouncy Castle's name table. A name the table does
        // not know makes find throw IllegalArgumentException.
        AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find(getCMSAlgorithmName(cmsSignature));
        return sigAlg.getAlgorithm().getId();
    }

    public String getCMSIssuer(String cmsSignature) throws CMSException, NoSuchAlgorithmException, NoSuchProviderException, IOException {
        byte[] signature = Base64Utils.base64Decode(cmsSignature);
        CMSSignedData signedData = new CMSSignedData(signature);

        SignerInformationStore signers = signedData.getSignerInfos();

        Iterator<SignerInformation> iter = signers.getSigners().iterator();
        SignerInformation signer = iter.next();
        // Normalized the same way as in the verify methods, so the returned issuer can be passed
        // straight to getCertificate with a serial.
        String Issuer = CerHelper.toStringReversed(X500Name.getInstance(signer.getSID().getIssuer().getEncoded()));
        Issuer = CorrectIssuerDN(Issuer);
        return Issuer;

    }

    public String getCertificate(String ldapServer, String ldapPort, String ldapCertSearchDN, String ldp_usr, String ldp_pass, String cer_issuer, String cer_serial) throws CertificateException, NamingException {
        X509Certificate cer = getCertificateX509(ldapServer, ldapPort, ldapCertSearchDN, ldp_usr, ldp_pass, cer_issuer, cer_serial);
        // A missing certificate yields an empty string rather than null. Because
        // getCertificateX509 returns null on lookup errors too, those errors also end up as the
        // empty string.
        if (cer == null) {return "";}
        else {return Base64Utils.base64Encode(cer.getEncoded());}
    }

    public String getCertificate(String cer_issuer, String cer_serial, String cer_id) throws CertificateEncodingException, CertificateException, NamingException, ParserConfigurationException, SAXException, IOException {

        // cer_id must name an entry in the config file, or LoadConfig throws
        // CryptoRuntimeException. Only the global LDAP settings are used here, together with the
        // issuer and serial the caller passes in.
        ConfigClass conf = LoadConfig(cer_id);
        return getCertificate(conf.LdapServer, conf.LdapPort, conf.LdapCertSearchDN, conf.LdapUser, conf.LdapPassword, cer_issuer, cer_serial);

    }

    public String getCertificate(String cer_url) throws FileNotFoundException, CertificateException, CRLException, IOException {

        X509Certificate c509= null;
        String x509= null;
        String beginCert = "-----BEGIN CERTIFICATE-----";
        String endCert = "-----END CERTIFICATE-----";

        // Only the http, https and ftp prefixes trigger a download; any other string is read as a
        // local file path.
        if (cer_url.startsWith("http://") || cer_url.startsWith("https://") || cer_url.startsWith("ftp://")){ c509 = CerHelper.downloadCerFromWeb(cer_url);}
        else{ c509 = CerHelper.readCertFromFile(cer_url);}

        // Joins the PEM markers and the Base64 body without adding line breaks. getCertFromString
        // accepts this form because it strips the markers after removing line breaks.
        x509 = beginCert + Base64Utils.base64Encode(c509.getEncoded()) + endCert;
        return  x509;
    }

    public String getCertificate(String cer_serial, String cer_id) throws CertificateEncodingException, CertificateException, NamingException, ParserConfigurationException, SAXException, IOException {

        ConfigClass conf = LoadConfig(cer_id);
        // The issuer is the cer_issuer of config entry cer_id, and the LDAP settings come from the
        // global section.
        return getCertificate(conf.LdapServer, conf.LdapPort, conf.LdapCertSearchDN, conf.LdapUser, conf.LdapPassword, conf.CerIssuer, cer_serial);
    }

    //REF methods
    public String ConvBlock4(String block4) throws Exception {
        // Normalizes CRLF to LF, encodes the text as UTF-16LE, and reinterprets each byte as one
        // ISO-8859-1 character, giving a string that carries those bytes unchanged. Example: A
        // followed by CRLF becomes A and LF, whose bytes 41 00 0A 00 give a four-character string.
        String stringToSign = block4.replaceAll("\r\n", "\n");
        return new String(stringToSign.getBytes("UTF-16LE"), "ISO-8859-1");
    }

    public byte[] ConvBlock4(byte[] block4) throws Exception {
        // The bytes are first decoded with the platform default charset, so non-ASCII input
        // depends on it. The result is the UTF-16LE bytes, with no byte-order mark.
        String stringToSign = new String(block4);
        stringToSign = stringToSign.replaceAll("\r\n", "\n");
        return stringToSign.getBytes("UTF-16LE");
    }

    //CRL methods
    public boolean checkCerValidity(String certificate, Date val_date) throws CertificateException{
        // Compares only the validity period with val_date. An expired or not-yet-valid certificate
        // gives false, while a malformed certificate string throws CertificateException.
        X509Certificate x509 = getCertFromString(certificate);
        try{x509.checkValidity(val_date);return true;}catch (CertificateExpiredException ex){ return false;}catch (CertificateNotYetValidException ex){ return false;}
    }

    public boolean checkCerAuthority(String endcer,String authcer) throws CertificateException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException{
        X509Certificate x509endcer = getCertFromString(endcer);
        X509Certificate x509authcer = getCertFromString(authcer);

        // Checks only that authcer's public key verifies endcer's signature; names, validity and
        // key usage are not compared. A wrong signature gives false, but an unsuitable key or an
        // unknown algorithm propagates as an exception.
        try{x509endcer.verify(x509authcer.getPublicKey());return true;}catch( SignatureException ex){return false;}
    }

    public boolean verifyCRLFromLDAP(String certificate, String ldapServer, String ldapPort, String ldapCertSearchDN, String ldp_usr, String ldp_pass, String cer_issuer) throws CertificateException, CRLException, NamingException {

        X509Certificate cert = getCertFromString(certificate);
        // CRLHelper fetches the CRL by issuer DN. The result is true when the certificate is not
        // on the list; this method itself checks neither the CRL's signature nor its update times.
        X509CRL crl = CRLHelper.downloadCRLFromLDAP(ldapServer, ldapPort, ldp_usr, ldp_pass, ldapCertSearchDN, cer_issuer);

        if (!crl.isRevoked(cert)){
            return true;
        }else{
            return false;
        }
    }

    public boolean verifyCRLFromWeb(String certificate, String URL) throws MalformedURLException, CertificateException, CRLException, IOException {
        X509Certificate cert = getCertFromString(certificate);
        // CRLHelper.readCRLFromWeb receives both the certificate and the URL. The revocation
        // decision is made here by isRevoked alone.
        X509CRL crl = CRLHelper.readCRLFromWeb(cert, URL);
        if (!crl.isRevoked(cert)){
            return true;
        }else{
            return false;
        }
    }

    public boolean verifyCRLFromFile(String certificate, String pathToFile) throws FileNotFoundException, CertificateException, CRLException, IOException {
        X509Certificate cert = getCertFromString(certificate);
        // The CRL comes from a local file. As with the other CRL checks, true means the serial is
        // not listed.
        X509CRL crl = CRLHelper.readCRLFromFile(pathToFile);
        if (!crl.isRevoked(cert)){
            return true;
        }else{
            return false;
        }
    }

    //XML methods
    public String SignXmlDocument(String xmlDoc, String nodeToSign, String cerIssuer, String cerSerial, String hashOID, String containerName, String containerPassword, String containerFilePath) throws Exception {

        // Builds an XML signature inside AppHdr with a XAdES SignedProperties block. It has three
        // references: one to the KeyInfo, one to the SignedProperties, and one with no URI that
        // covers the serialized nodeToSign element. All use exclusive canonicalization and the
        // digest chosen by hashOID.
        final String xadesNS = "http://uri.etsi.org/01903/v1.3.2#";
        final String signedpropsIdSuffix = "-signedprops";

        // The jsr105Provider system property can override the XML signature provider class. The
        // class is loaded and instantiated reflectively, so a wrong name fails with
        // ClassNotFoundException or a cast error.
        String providerName = System.getProperty("jsr105Provider", "org.jcp.xml.dsig.internal.dom.XMLDSigRI");
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", (Provider) Class.forName(providerName).newInstance());
        Document doc = String2XmlDocument(xmlDoc);

        KeyStoreHolder storeHolder = getKeyStoreHolder(cerIssuer, cerSerial, containerName, containerPassword, containerFilePath);

        // pk stays null when no container entry matches the issuer and serial.
        PrivateKey pk = null;
        if (storeHolder != null) {
            char[] passw = null;
            if (containerPassword != null && !containerPassword.isEmpty() && !containerPassword.equals("")) {
                passw = containerPassword.toCharArray();
            }
            pk = (PrivateKey) storeHolder.getStore().getKey(storeHolder.getAlias(), passw);
        }

        KeyInfoFactory kif = fac.getKeyInfoFactory();
        // KeyInfo identifies the signer only by issuer and serial rather than embedding the
        // certificate, so a verifier must obtain the certificate elsewhere, as VerifyXmlDocument
        // does through LDAP.
        X509IssuerSerial x509is = kif.newX509IssuerSerial(storeHolder.getCertificate().getIssuerX500Principal().toString(), storeHolder.getCertificate().getSerialNumber());
        X509Data x509data = kif.newX509Data(Collections.singletonList(x509is));
        // The leading underscore makes the value a legal XML ID. An XML ID must not start with a
        // digit, and a UUID can.
        String keyInfoId = "_" + UUID.randomUUID().toString();

        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(x509data), keyInfoId);

        List<Reference> refs = new ArrayList<>();

        // References the KeyInfo by its Id, so the signer identification is itself covered by the
        // signature.
        Reference ref1 = fac.newReference("#" + keyInfoId,
                fac.newDigestMethod(AlgorithmIDf.getDigestMethodNameByHashOID(hashOID), null),
                Collections.singletonList(fac.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#", (XMLStructure) null)), null, null);
        refs.add(ref1);
        String signedpropsId = "_" + UUID.randomUUID().toString() + signedpropsIdSuffix;

        // The XAdES SignedProperties type URI on this reference marks it as the reference to the
        // qualifying properties.
        Reference ref2 = fac.newReference("#" + signedpropsId,
                fac.newDigestMethod(AlgorithmIDf.getDigestMethodNameByHashOID(hashOID), null),
                Collections.singletonList(fac.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#", (XMLStructure) null)),
                "http://uri.etsi.org/01903/v1.3.2#SignedProperties", null);
        refs.add(ref2);

        // A reference with a null URI is resolved by the URI dereferencer installed on the sign
        // context. Here that is NoUriDereferencer, built from the serialized nodeToSign bytes.
        Reference ref3 = fac.newReference(null,
                fac.newDigestMethod(AlgorithmIDf.getDigestMethodNameByHashOID(hashOID), null),
                Collections.singletonList(fac.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#", (XMLStructure) null)),
                null, null);
        refs.add(ref3);

        // Both the digest method and the signature method follow hashOID through AlgorithmIDf, so
        // a single OID fixes both.
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#", (XMLStructure) null),
                fac.newSignatureMethod(AlgorithmIDf.getSignatureMethodNameByHashOID(hashOID), null),
                refs);

        Node appHdr = null;
        // Only the first AppHdr element anywhere in the document is used. The tag name is matched
        // literally, including any prefix.
        NodeList sgntrList = doc.getElementsByTagName("AppHdr");
        if (sgntrList.getLength() != 0) {
            appHdr = sgntrList.item(0);
        }

        if (appHdr == null) {
            // Signing stops with a plain Exception when the document has no AppHdr.
            throw new Exception("AppHdr tag-i tap\u0414\u00b1lmad\u0414\u00b1");
        }

        // A Sgntr element in AppHdr's namespace becomes AppHdr's last child, and the signature is
        // written inside it.
        Node sgntr = appHdr.appendChild(doc.createElementNS(appHdr.getNamespaceURI(), "Sgntr"));
        DOMSignContext dsc = new DOMSignContext(pk, sgntr);

        System.out.println("certDetails.getPrivateKey()" + (pk != null ? pk.getAlgorithm() : null));
        // Forces the ds prefix on the signature elements. VerifyXmlDocument later looks up
        // ds:X509SerialNumber and ds:X509IssuerName by these prefixed names.
        dsc.putNamespacePrefix(XMLSignature.XMLNS, "ds");

        org.w3c.dom.Element QPElement = doc.createElementNS(xadesNS, "xades:QualifyingProperties");

        org.w3c.dom.Element SPElement = doc.createElementNS(xadesNS, "xades:SignedProperties");
        // createElementNS sets only the element's namespace and prefix, so the xmlns:xades
        // declaration is added explicitly as an attribute in the DOM.
        SPElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", xadesNS);
        SPElement.setAttributeNS(null, "Id", signedpropsId);
        // The Id is registered both with the sign context and as a DOM ID attribute, so the
        // #signedpropsId reference can be resolved while signing.
        dsc.setIdAttributeNS(SPElement, null, "Id");
        SPElement.setIdAttributeNS(null, "Id", true);
        QPElement.appendChild(SPElement);

        org.w3c.dom.Element SSPElement = doc.createElementNS(xadesNS, "xades:SignedSignatureProperties");
        SPElement.appendChild(SSPElement);

        // The signing time is local JVM time in whole seconds, with no time-zone offset.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String signingTime = df.format(new Date());
        org.w3c.dom.Element STElement = doc.createElementNS(xadesNS, "xades:SigningTime");
        STElement.appendChild(doc.createTextNode(signingTime));
        SSPElement.appendChild(STElement);

        DOMStructure qualifPropStruct = new DOMStructure(QPElement);
        List<DOMStructure> xmlObj = new ArrayList<>();
        xmlObj.add(qualifPropStruct);
        // The QualifyingProperties tree is wrapped in an Object element inside the signature,
        // which is where the SignedProperties Id is resolved.
        XMLObject object = fac.newXMLObject(xmlObj, null, null, null);
        List<XMLObject> objects = Collections.singletonList(object);

        // Only the first element named nodeToSign is taken. It is serialized without an XML
        // declaration, after Sgntr has been appended but before sign inserts the signature.
        NodeList docNodes = doc.getElementsByTagName(nodeToSign);
        Node docNode = docNodes.item(0);
        ByteArrayOutputStream refOutputStream = new ByteArrayOutputStream();
        Transformer xform = TransformerFactory.newInstance().newTransformer();
        xform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        xform.transform(new DOMSource(docNode), new StreamResult(refOutputStream));
        InputStream refInputStream = new ByteArrayInputStream(refOutputStream.toByteArray());

        // NoUriDereferencer receives the serialized bytes and is installed as the context's
        // dereferencer before signing.
        dsc.setURIDereferencer(new NoUriDereferencer(refInputStream));
        XMLSignature signature = fac.newXMLSignature(si, ki, objects, null, null);
        // sign computes all three reference digests, signs the SignedInfo with pk, and inserts the
        // signature element under Sgntr.
        signature.sign(dsc);
        // Returns the whole document, serialized with default Transformer settings.
        return Xml2String(doc);
    }

    public String SignXMLDocument(String xmlDoc, String nodeToSign, String cerId) throws Exception {
        // Takes every signing parameter from config entry cerId and delegates to SignXmlDocument.
        ConfigClass conf = LoadConfig(cerId);
        return SignXmlDocument(xmlDoc, nodeToSign, conf.CerIssuer, conf.CerSerial, conf.HashOid, conf.ContainerName, conf.ContainerPassword, conf.ContainerFilePath);
    }

    /**
     * Checks a signature of the form SignXmlDocument produces. The certificate is fetched from
     * LDAP by the issuer name and serial in KeyInfo, and the content of the reference with no URI
     * is rebuilt by serializing signedNode.
     */
    public String VerifyXmlDocument(String signedXmlDoc, String signedNode, String ldapServer, String ldapPort, String ldapCertSearchDN, String ldapUser, String ldapPassword) throws Exception {

        Document doc = null;
        try {
            doc = String2XmlDocument(signedXmlDoc);
        } catch (Exception e) {
            // Any parse failure is replaced by a generic Exception with a fixed message, and the
            // cause is dropped.
            throw new Exception("signedXmlDoc format\u0414\u00b1 d\u0413\u0458zg\u0413\u0458n deyil");
        }

        XPath xpath = XPathFactory.newInstance().newXPath();
        // local-name() matches Signature elements with any namespace or prefix; the first one in
        // document order is validated.
        String xpathExpression = "//*[local-name()='Signature']";
        NodeList nodes = (NodeList) xpath.evaluate(xpathExpression, doc.getDocumentElement(), XPathConstants.NODESET);

        Node nodeSignature = null;
        if (nodes == null || nodes.getLength() == 0) {
            throw new Exception("S\u0419\u2122n\u0419\u2122dd\u0419\u2122 imza tap\u0414\u00b1lmad\u0414\u00b1");
        } else {
            nodeSignature = nodes.item(0);
            String serialNumber = null;
            // The serial comes from the first element whose qualified name is ds:X509SerialNumber.
            // Its text is a decimal integer that getSerial(String) turns into padded hex; for
            // example, 255 becomes 00ff.
            NodeList nlSerialNumber = doc.getElementsByTagName("ds:X509SerialNumber");
            if (nlSerialNumber == null || nlSerialNumber.getLength() == 0) {
                throw new Exception("X509SerialNumber tag-i tap\u0414\u00b1lmad\u0414\u00b1");
            } else {
                String serialNumberStr = nlSerialNumber.item(0).getTextContent();
                serialNumber = getSerial(serialNumberStr);
            }

            String issuer = null;
            NodeList nlIssuer = doc.getElementsByTagName("ds:X509IssuerName");
            if (nlIssuer == null || nlIssuer.getLength() == 0) {
                throw new Exception("X509IssuerName tag-i tap\u0414\u00b1lmad\u0414\u00b1");
            } else {
                // The issuer text is passed on unchanged; getCertificateX509 normalizes it with
                // CorrectIssuerDN.
                issuer = nlIssuer.item(0).getTextContent();
            }

            final X509Certificate cert = getCertificateX509(ldapServer, ldapPort, ldapCertSearchDN, ldapUser, ldapPassword, issuer, serialNumber);
            if (cert == null) {
                throw new Exception("Sertifikat LDAP direktoriyas\u0414\u00b1nda tap\u0414\u00b1lmad\u0414\u00b1");
            }

            // The selector ignores the KeyInfo and every other argument and always returns the
            // public key of the certificate found in LDAP.
            KeySelector keySelector = new KeySelector() {
                @Override
                public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
                    return new KeySelectorResult() {
                        @Override
                        public Key getKey() {
                            return cert.getPublicKey();
                        }
                    };
                }
            };

            // Uses the default DOM mechanism rather than the jsr105Provider class that the signing
            // method loads.
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

            DOMValidateContext valContext = new DOMValidateContext(keySelector, nodeSignature);
            NodeList docNodes = doc.getElementsByTagName(signedNode);
            Node docNode = docNodes.item(0);
            ByteArrayOutputStream refOutputStream = new ByteArrayOutputStream();
            Transformer xform = TransformerFactory.newInstance().newTransformer();
            xform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // Serializes signedNode the same way the signer did, including whatever it now
            // contains. The dereferencer supplies these bytes for the reference with no URI.
            xform.transform(new DOMSource(docNode), new StreamResult(refOutputStream));

            InputStream refInputStream = new ByteArrayInputStream(refOutputStream.toByteArray());
            valContext.setURIDereferencer(new NoUriDereferencer(refInputStream));

            // SignedProperties is found by XAdES namespace and local name, and its Id is
            // registered so that its reference resolves. Without it, verification stops with an
            // exception.
            NodeList nl = doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
            if (nl.getLength() == 0) {
                throw new Exception("S\u0419\u2122n\u0419\u2122dd\u0419\u2122 imza tap\u0414\u00b1lmad\u0414\u00b1");
            } else {
                org.w3c.dom.Element elemSignedProps = (org.w3c.dom.Element) nl.item(0);
                valContext.setIdAttributeNS(elemSignedProps, null, "Id");
            }

            // Unmarshalling errors propagate to the caller, while any error raised during validate
            // is swallowed and reported as not verified.
            XMLSignature signature = fac.unmarshalXMLSignature(valContext);
            boolean signatureIsValid = false;
            try {
                signatureIsValid = signature.validate(valContext);
            } catch (Exception e) {
            }

            if (signatureIsValid) {
                return "verified";
            } else {
                return "not verified";
            }
        }

    }

    public String VerifyXmlDocument(String signedXmlDoc, String signedNode) throws Exception {
        // The LDAP settings come from the global section of the config file.
        ConfigClass conf = LoadConfig("");
        return VerifyXmlDocument(signedXmlDoc, signedNode, conf.LdapServer, conf.LdapPort, conf.LdapCertSearchDN, conf.LdapUser, conf.LdapPassword);
    }

    //Transport methods
    public String signTransportData(byte[] inputData, String cerIssuer, String cerSerial, String hashOID, String containerName, String containerPassword, String containerFilePath, int detached)
            throws KeyStoreException, GeneralSecurityException, IOException, SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, OperatorCreationException, CMSException {
        // Follows the same steps as signData: container lookup, key retrieval and sign, returning
        // null when no entry matches.
        KeyStoreHolder storeHolder = getKeyStoreHolder(cerIssuer, cerSerial, containerName, containerPassword, containerFilePath);
        if (storeHolder != null) {
            char[] passw = null;
            if (containerPassword != null && !containerPassword.isEmpty() && !containerPassword.equals("")) {
                passw = containerPassword.toCharArray();
            }
            PrivateKey pk = (PrivateKey) storeHolder.getStore().getKey(storeHolder.getAlias(), passw);

            return Base64Utils.base64Encode(sign(inputData, hashOID, pk, storeHolder, detached));
        } else {
            return null;
        }
    }

    /**
     * Encodes the data with the platform default charset and delegates to the byte-array overload.
     */
    public String signTransportData(String inputData, String cerIssuer, String cerSerial, String hashOID, String containerName, String containerPassword, String containerFilePath, int detached) throws KeyStoreException, GeneralSecurityException, IOException, SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, OperatorCreationException, CMSException {
        byte[] inputDataBytes = inputData.getBytes();
        return signTransportData(inputDataBytes, cerIssuer, cerSerial, hashOID, containerName, containerPassword, containerFilePath, detached);
    }

    public String signTransportData(String inputData, String cerId) throws KeyStoreException, GeneralSecurityException, IOException, SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, OperatorCreationException, CMSException, ParserConfigurationException, SAXException {
        // Encodes the data with the platform default charset before delegating to the cer_id
        // overload.
        return signTransportData(inputData.getBytes(), cerId);
    }

    public String signTransportData(byte[] inputData, String cerId) throws KeyStoreException, GeneralSecurityException, IOException, SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, OperatorCreationException, CMSException, ParserConfigurationException, SAXException {

        ConfigClass conf = LoadConfig(cerId);
        // Every signing parameter, including the detached flag, comes from config entry cerId.
        return signTransportData(inputData, conf.CerIssuer, conf.CerSerial, conf.HashOid, conf.ContainerName, conf.ContainerPassword, conf.ContainerFilePath, conf.Detached);
    }

    public String verifyTransportData(String inputData, String cmsSignature,
            String ldapServer, String ldapPort, String ldapCertSearchDN, String ldapUser, String ldapPassword) throws CMSException, OperatorCreationException, CertificateException, NamingException, ParserConfigurationException, SAXException, IOException {
        byte[] inputDataBytes = inputData.getBytes();
        // Encodes the data with the platform default charset and delegates to the byte-array LDAP
        // overload.
        return verifyTransportData(inputDataBytes, cmsSignature, ldapServer, ldapPort, ldapCertSearchDN, ldapUser, ldapPassword);
    }

    /**
     * Verifies the first signer against a certificate fetched from the given LDAP server, using
     * the same issuer normalization and padded hex serial as verifyData.
     */
    public String verifyTransportData(byte[] inputData, String cmsSignature,
            String ldapServer, String ldapPort, String ldapCertSearchDN, String ldapUser, String ldapPassword) throws CMSException, OperatorCreationException, CertificateException, NamingException, ParserConfigurationException, SAXException, IOException {
        Security.addProvider(new BouncyCastleProvider());
        byte[] signature = Base64Utils.base64Decode(cmsSignature);

        CMSTypedData typedData = new CMSProcessableByteArray(inputData);
        CMSSignedData s = new CMSSignedData(typedData, signature);

        SignerInformationStore signers = s.getSignerInfos();
        Iterator<SignerInformation> iter = signers.getSigners().iterator();
        // A SignedData without signers makes next throw NoSuchElementException; only this first
        // signer is checked.
        SignerInformation signer = iter.next();

        SignerId signerId = signer.getSID();
        String Issuer = CerHelper.toStringReversed(X500Name.getInstance(signerId.getIssuer().getEncoded()));
        Issuer = CorrectIssuerDN(Issuer);
        // Pads the hex serial with zeros to twice the byte length of its two's-complement
        // encoding; for example, 65535 has bytes 00 ff ff and becomes 00ffff.
        String hexString = signerId.getSerialNumber().toString(16);
        StringBuilder sb = new StringBuilder();
        while (sb.length() + hexString.length() < 2 * signerId.getSerialNumber().toByteArray().length) {
            sb.append("0");
        }
        sb.append(hexString);
        String serialNumber = sb.toString();

        X509Certificate cert = getCertificateX509(ldapServer, ldapPort, ldapCertSearchDN, ldapUser, ldapPassword, Issuer, serialNumber);
        boolean verified = verify(signer, cert);
        if (verified) {
            return "verified";
        } else {
            return "not verified";
        }
    }

    /**
     * The caller supplies the signer's certificate as PEM or bare Base64. The signer identifier in
     * the signature is not compared with it.
     */
    public String verifyTransportData(byte[] inputData, String cmsSignature, String signerCer) throws CMSException, OperatorCreationException, CertificateException, KeyStoreException {
        Security.addProvider(new BouncyCastleProvider());
        byte[] signature = Base64Utils.base64Decode(cmsSignature);

        CMSTypedData typedData = new CMSProcessableByteArray(inputData);
        CMSSignedData s = new CMSSignedData(typedData, signature);

        SignerInformationStore signers = s.getSignerInfos();
        Iterator<SignerInformation> iter = signers.getSigners().iterator();
        SignerInformation signer = iter.next();

        X509Certificate cert = getCertFromString(signerCer);
        Security.addProvider(new BouncyCastleProvider());
        boolean verified = verify(signer, cert);
        if (verified) {
            return "verified";
        } else {
            return "not verified";
        }
    }

    /**
     * Encodes the data with the platform default charset and delegates to the certificate-string
     * overload.
     */
    public String verifyTransportData(String inputData, String cmsSignature, String signerCer) throws CMSException, OperatorCreationException, CertificateException, KeyStoreException {
        byte[] inputDataBytes = inputData.getBytes();
        return verifyTransportData(inputDataBytes, cmsSignature, signerCer);
    }

    public String verifyTransportData(String inputData, String cmsSignature) throws CMSException, OperatorCreationException, CertificateException, NamingException, ParserConfigurationException, SAXException, IOException {
        // Encodes the data with the platform default charset and delegates to the config-driven
        // overload.
        byte[] inputDataBytes = inputData.getBytes();
        return verifyTransportData(inputDataBytes, cmsSignature);
    }

    public String verifyTransportData(byte[] inputData, String cmsSignature) throws CMSException, OperatorCreationException, CertificateException, NamingException, ParserConfigurationException, SAXException, IOException {

        // An empty id makes LoadConfig read only the global LDAP and cache settings.
        ConfigClass conf = LoadConfig("");
        Security.addProvider(new BouncyCastleProvider());
        byte[] signature = Base64Utils.base64Decode(cmsSignature);
        CMSTypedData typedData = new CMSProcessableByteArray(inputData);
        CMSSignedData s = new CMSSignedData(typedData, signature);
        SignerInformationStore signers = s.getSignerInfos();
        Iterator<SignerInformation> iter = signers.getSigners().iterator();
        SignerInformation signer = iter.next();

        SignerId signerId = signer.getSID();
        String Issuer = CerHelper.toStringReversed(X500Name.getInstance(signerId.getIssuer().getEncoded()));
        Issuer = CorrectIssuerDN(Issuer);
        String hexString = signerId.getSerialNumber().toString(16);
        StringBuilder sb = new StringBuilder();
        while (sb.length() + hexString.length() < 2 * signerId.getSerialNumber().toByteArray().length) {
            sb.append("0");
        }
        sb.append(hexString);
        String serialNumber = sb.toString();

        X509Certificate cert = getCertificateX509(conf.LdapServer, conf.LdapPort, conf.LdapCertSearchDN, conf.LdapUser, conf.LdapPassword, Issuer, serialNumber);
        Security.addProvider(new BouncyCastleProvider());
        boolean verified = verify(signer, cert);
        if (verified) {
            return "verified";
        } else {
            return "not verified";
        }
    }

    //System
    public ConfigClass LoadConfig(String cerId) {

        // Reads the whole config file on every call, with no caching. Top-level keys give the LDAP
        // and cache settings. When cerId is non-empty, the value under that key must be a nested
        // map of signing settings.
        ConfigClass res = new ConfigClass();
        try {
            Map xmlMap = XmlReader.readXmlFile(CONFIG_XML_FILE_PATH);

            res.LdapServer = (String) xmlMap.get("ldapServer");
            res.LdapPort = (String) xmlMap.get("ldapPort");
            res.LdapUser = (String) xmlMap.get("ldapUser");
            res.LdapPassword = (String) xmlMap.get("ldapPassword");
            res.LdapCertSearchDN = (String) xmlMap.get("ldapCertSearchDN");
            // Caching of LDAP results is on only when the value is exactly the string 1; a missing
            // key or any other text turns it off.
            res.SaveLdapSearchResult = "1".equals(xmlMap.get("saveLdapSearchResult"));
            res.LdapSearchContainerName = (String) xmlMap.get("ldapSearchContainerName");
            res.LdapSearchContainerFilePath = (String) xmlMap.get("ldapSearchContainerFilePath");
            res.LdapSearchContainerPassword = (String) xmlMap.get("ldapSearchContainerPassword");
            // With an empty cerId, the signing fields keep their ConfigClass defaults. A cerId
            // absent from the file yields a null map and a NullPointerException. That exception,
            // like a non-numeric detached value or a null cerId, ends up wrapped in
            // CryptoRuntimeException.
            if (!cerId.isEmpty()) {
                Map xmlCertMap = (Map) xmlMap.get(cerId);
                res.CerIssuer = (String) xmlCertMap.get("cer_issuer");
                res.CerSerial = (String) xmlCertMap.get("cer_serial");
                res.HashOid = (String) xmlCertMap.get("hash_oid");
                res.ContainerName = (String) xmlCertMap.get("containerName");
                res.ContainerPassword = (String) xmlCertMap.get("containerPassword");
                res.ContainerFilePath = (String) xmlCertMap.get("containerFilePath");
                res.Detached = Integer.parseInt((String) xmlCertMap.get("detached"));
            }

        } catch (Exception ex) {throw new CryptoRuntimeException(ex);}
        return res;
    }

    /**
     * Finds a certificate by issuer and hex serial. When saveLdapSearchResult is not 1, it goes
     * straight to LDAP; otherwise it first searches a local cache container and fills it from LDAP
     * on a miss. The LDAP parameters come from the caller, but the cache container settings always
     * come from the config. Every exception is printed and turned into null.
     */
    private X509Certificate getCertificateX509(String ldapServer, String ldapPort, String ldapCertSearchDN, String ldp_usr, String ldp_pass, String cer_issuer, String cer_serial) throws CertificateException, NamingException {

        ConfigClass conf = LoadConfig("");
        String correctedIssuer = CorrectIssuerDN(cer_issuer);
        boolean searchInContainer = conf.SaveLdapSearchResult;

        try {
            if (searchInContainer == false) { //LDAP sertifikatını containerə yüklemir
                X509Certificate cerInLdap = LdapReader.getCertificate(ldapServer, ldapPort, ldp_usr, ldp_pass, ldapCertSearchDN, cer_serial, correctedIssuer);
                return cerInLdap;
            } else { //LDAP sertifikatını containerə yükləyir
                // doFilter matches the serial as a hex number and the issuer by exact string
                // comparison with the stored certificate's issuer name.
                KeyStoreHolder storeHolder = getKeyStoreHolder(correctedIssuer, cer_serial, conf.LdapSearchContainerName, conf.LdapSearchContainerPassword, conf.LdapSearchContainerFilePath);
                if (storeHolder != null) { //Container açıldı
                    X509Certificate cerInLocal = storeHolder.getCertificate();
                    if (cerInLocal != null) { //Container sertifikatı var
                        return cerInLocal;
                    }
                }
                //Container sertifikatı yoxdur
                X509Certificate cerInLdap = LdapReader.getCertificate(ldapServer, ldapPort, ldp_usr, ldp_pass, ldapCertSearchDN, cer_serial, correctedIssuer); //LDAP-dan götür
                if (cerInLdap == null) {
                    return null;
                } else {
                    // The certificate returned comes from reopening the container, not cerInLdap
                    // itself. installCertificateToStore writes only to WINDOWS and JKS_FILE
                    // containers and swallows its errors, so when the certificate was not stored
                    // this path returns null.
                    installCertificateToStore(conf.LdapSearchContainerName, conf.LdapSearchContainerFilePath, conf.LdapSearchContainerPassword, cerInLdap); //ldap-dan gəlinən sertifikatı containerə yüklə
                    KeyStoreHolder storeHolderNewInstalled = getKeyStoreHolder(correctedIssuer, cer_serial, conf.LdapSearchContainerName, conf.LdapSearchContainerPassword, conf.LdapSearchContainerFilePath); // yenidən containeri ac
                    if (storeHolderNewInstalled == null) {
                        return null;
                    } else {
                        X509Certificate cerInLocalNewInstalled = storeHolderNewInstalled.getCertificate();
                        if (cerInLocalNewInstalled == null) {
                            return null;
                        } else {
                            return cerInLocalNewInstalled;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            return null;
        }
    }

    /**
     * Decrypts Base64 CMS EnvelopedData using only the first recipient info, without matching it
     * to the key's certificate. A key that does not fit that recipient fails in getContent.
     */
    private byte[] decrypt(String base64Cms, PrivateKey key, KeyStoreHolder storeHolder) throws CMSException, IOException, NoSuchProviderException, KeyStoreException {
        byte[] encodedCms = Base64Utils.base64Decode(base64Cms);

        Security.addProvider(new SunJCE());
        CMSEnvelopedData enveloped = new CMSEnvelopedData(encodedCms);
        RecipientInformationStore recipients = enveloped.getRecipientInfos();
        Collection recipientInfos = recipients.getRecipients();
        RecipientInformation recipientInfo = (RecipientInformation) recipientInfos.iterator().next();
        // Before getContent runs, the provider of the store that holds the key and Bouncy Castle
        // are registered alongside SunJCE.
        Security.addProvider(storeHolder.getStore().getProvider());
        Security.addProvider(new BouncyCastleProvider());
        byte[] content = null;

        Recipient recipient = new JceKeyTransEnvelopedRecipient(key);
        content = recipientInfo.getContent(recipient);
        return content;
    }

    /**
     * Appends a compact text form of elem. Example: A containing child B with text x and an empty
     * child C gives A<B<=x=>C<>>. A leaf prints its text between <= and =>, or <> when it has no
     * non-empty text. A non-leaf prints its children between < and > and drops its own text.
     * Attributes are never written.
     */
    private void canonicalize(Element elem, StringBuilder strb) {

        strb.append(elem.getName());

        // An element with no child elements is a leaf. All of its text nodes are concatenated,
        // whitespace-only text counts as non-empty, and CRLF becomes LF.
        if (elem.elements().isEmpty()) {
            boolean isEmpty = true;
            for (Iterator iter = elem.content().iterator(); iter.hasNext();) {
                Object o = iter.next();

                // Only nodes of type AbstractText contribute; other content, such as comments, is
                // skipped.
                if (o instanceof AbstractText) {
                    String text = ((AbstractText) o).getText();
                    if (!text.isEmpty()) {
                        if (isEmpty) {
                            isEmpty = false;
                            strb.append("<=");
                        }

                        strb.append(text.replaceAll("\r\n", "\n"));

                    }
                }

            }
            if (isEmpty) {
                strb.append("<>");
            } else {
                strb.append("=>");
            }

            return;
        }
        strb.append("<");

        for (Object o : elem.elements()) {
            canonicalize((Element) o, strb);
        }

        strb.append(">");
    }

    // a message-digest mismatch is reported by an exception, a bad signature value by false
    private boolean verify(SignerInformation signer, X509Certificate cert) throws CMSException, OperatorCreationException {
        try {
            // The verifier is built from the certificate's public key with provider BC. Every
            // caller registers Bouncy Castle before reaching here.
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert));
        } catch (CMSSignerDigestMismatchException ex) {
            return false;
        }
    }

    /**
     * Builds CMS SignedData with one signer taken from storeHolder. The signature algorithm name
     * is looked up in AlgorithmIDf.getOids by the hash OID. No certificates are added to the
     * generator, so the output carries only the signer's issuer and serial, which is why the
     * verify methods obtain the certificate separately.
     */
    private byte[] sign(byte[] data, String algorithmID, PrivateKey privateKey, KeyStoreHolder storeHolder, int detached)
            throws OperatorCreationException, CertificateEncodingException, NoSuchAlgorithmException, NoSuchProviderException, CMSException, IOException {
        CMSTypedData typedData = new CMSProcessableByteArray(data);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        Security.addProvider(new BouncyCastleProvider());

        ContentSigner signer = null;
        // The content signer's provider depends on the store that holds the key. A store whose
        // provider is SUN signs through Bouncy Castle, a SunJSSE store through SunRsaSign, and any
        // other store, such as PKCS11 or Windows, through its own provider.
        if (storeHolder.getStore().getProvider().getName().equals("SUN")) {
            signer = new JcaContentSignerBuilder((String) AlgorithmIDf.getOids().get(algorithmID)).setProvider("BC").build(privateKey);
        } else if (storeHolder.getStore().getProvider().getName().equals("SunJSSE")) {
            signer = new JcaContentSignerBuilder((String) AlgorithmIDf.getOids().get(algorithmID)).setProvider("SunRsaSign").build(privateKey);
        } else {
            signer = new JcaContentSignerBuilder((String) AlgorithmIDf.getOids().get(algorithmID)).setProvider(storeHolder.getStore().getProvider()).build(privateKey);
        }

        // Bouncy Castle computes the content and attribute digests, whichever provider produces
        // the signature.
        JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()
        );

        gen.addSignerInfoGenerator(builder.build(signer, storeHolder.getCertificate()));

        boolean isdetached = false;
        if (detached == 1) {
            isdetached = true;
        }
        // The second argument is encapsulate, so the content is embedded unless detached is 1.
        CMSSignedData signed = gen.generate(typedData, !isdetached);
        // The structure is parsed back from its encoding, and that re-parsed object supplies the
        // returned bytes.
        signed = new CMSSignedData(signed.getEncoded());
        byte[] der = signed.getEncoded();

        return der;
    }

    /**
     * Creates an EC key pair on the prime192v1 curve through Bouncy Castle, which must already be
     * registered. Any failure is printed and null is returned.
     */
    private static KeyPair generateECDSAKeyPair() {
        try {
            KeyPairGenerator kpGen = KeyPairGenerator.getInstance("ECDSA", "BC");
            ECGenParameterSpec ecSpec = new ECGenParameterSpec("prime192v1");
            kpGen.initialize(ecSpec, new SecureRandom());

            return kpGen.genKeyPair();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first holder whose certificate serial equals serialNum read as hex and whose
     * issuer name equals issuer, or null. Spaces are removed first, so 0a 1b and 0A1B both parse
     * to 2587 and leading zeros do not matter. A non-hex serial throws NumberFormatException.
     */
    private KeyStoreHolder doFilter(List list, String serialNum, String issuer) {
        String serial = serialNum.replaceAll(" ", "");
        for (int i = 0; i < list.size(); i++) {
            KeyStoreHolder model = (KeyStoreHolder) list.get(i);
            // The issuer check is a case-sensitive string match against getIssuerDN().getName(),
            // so the caller's string must use the same formatting and attribute order.
            String iss = model.getCertificate().getIssuerDN().getName();
            BigInteger ser = new BigInteger(serial, 16);
            if (ser.equals(model.getCertificate().getSerialNumber()) && iss.equals(issuer)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Accepts PEM with or without line breaks, or bare Base64 DER. Line breaks are removed first,
     * and the markers are stripped only when the string both starts and ends with them.
     */
    private X509Certificate getCertFromString(String cert) throws CertificateException {
        String begin = "-----BEGIN CERTIFICATE-----";
        String end = "-----END CERTIFICATE-----";

        cert = cert.replaceAll("(\r\n|\n)", "");

        if ((cert.startsWith(begin)) && (cert.endsWith(end))) {
            cert = cert.replace(begin, "");
            cert = cert.replace(end, "");
        }
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        InputStream in = new ByteArrayInputStream(Base64Utils.base64Decode(cert));
        X509Certificate x509cert = (X509Certificate) certFactory.generateCertificate(in);
        return x509cert;
    }

    /**
     * Returns the directory part of a slash-separated path, without its leading slash and with a
     * trailing slash, turning %20 into spaces; other percent escapes stay encoded. Example:
     * /opt/my%20app/classes/ splits into an empty piece, opt, my%20app and classes, since split
     * drops the trailing empty piece. Dropping the last piece then gives opt/my app/.
     */
    private static String getXmlPath(String line) {
        String newLine = "";
        String[] parts = line.split("/");
        for (int i = 1; i < parts.length - 1; i++) {newLine = newLine + parts[i] + "/";}
        newLine = newLine.replaceAll("%20", " ");
        return newLine;
    }

    /**
     * Lowercase hex, zero-padded to the even length of the byte encoding. A serial whose top bit
     * is set gains an extra 00 byte; for example, 128 becomes 0080.
     */
    private static String getSerial(BigInteger SerialNumber) {
        String hexString = SerialNumber.toString(16);
        StringBuilder sb = new StringBuilder();
        while (sb.length() + hexString.length() < 2 * SerialNumber.toByteArray().length) {
            sb.append("0");
        }
        sb.append(hexString);
        return sb.toString();
    }

    /**
     * Takes a decimal string, as found in ds:X509SerialNumber, and returns the same padded hex
     * form. Non-decimal input throws NumberFormatException.
     */
    private static String getSerial(String serialNumber) {
        BigInteger bi = new BigInteger(serialNumber);
        String hexString = bi.toString(16);
        StringBuilder sb = new StringBuilder();
        while (sb.length() + hexString.length() < 2 * bi.toByteArray().length) {
            sb.append("0");
        }
        sb.append(hexString);
        return sb.toString();
    }

    /**
     * Serializes with a default Transformer, which writes an XML declaration unless told
     * otherwise.
     */
    private String Xml2String(Document document) throws TransformerException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(document);
        StringWriter strWriter = new StringWriter();
        StreamResult result = new StreamResult(strWriter);
        transformer.transform(source, result);
        return strWriter.getBuffer().toString();
    }

    private Document String2XmlDocument(String str) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS and the XML signature
        // processing done on the parsed tree.
        docBuilderFactory.setNamespaceAware(true);
        // Do not resolve external entities or DTDs from the input
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document document = docBuilder.parse(new InputSource(new StringReader(str)));
        return document;
    }

    /**
     * Loads the container named by containerName and selects the entry by issuer and hex serial
     * through doFilter. The Windows store is loaded without the password or path. Returns null
     * when nothing matches; an unrecognized name throws KeyStoreException.
     */
    private KeyStoreHolder getKeyStoreHolder(String cer_issuer, String cer_serial, String containerName, String containerPassword, String containerFilePath) throws KeyStoreException, GeneralSecurityException, IOException, NoSuchMethodException, ClassNotFoundException, InvocationTargetException, InstantiationException, IllegalAccessException, IllegalArgumentException {

        KeyStoreHolder storeHolder = null;
        if (containerName.equals(WINDOWS_CONTAINER_NAME)) {
            storeHolder = doFilter(KeyStoreLoader.loadStoreFromWindows(), cer_serial, cer_issuer);
        } else if (containerName.equals(PKCS11_CONTAINER_NAME)) {
            storeHolder = doFilter(KeyStoreLoader.loadStoreFromPKCS11(containerPassword, containerFilePath), cer_serial, cer_issuer);
        } else if (containerName.equals(PKCS12_CONTAINER_NAME)) {
            storeHolder = doFilter(KeyStoreLoader.loadStoreFromPKCS12(containerPassword, containerFilePath), cer_serial, cer_issuer);
        } else if (containerName.equals(JKS_CONTAINER_NAME)) {
            storeHolder = doFilter(KeyStoreLoader.loadStoreFromJKS(containerPassword, containerFilePath), cer_serial, cer_issuer);
        } else {throw new KeyStoreException("Container has not been declared");}
        return storeHolder;
    }

    /**
     * Adds certificate as a trusted entry whose alias is its serial in unpadded lowercase hex; an
     * existing trusted entry with that alias is replaced. Only WINDOWS and JKS_FILE are handled,
     * and other names do nothing. Every exception is printed and swallowed, so callers cannot tell
     * whether the certificate was stored.
     */
    public static void installCertificateToStore(String containerName, String containerFilePath, String containerPassword, X509Certificate certificate) {
        try {
            if (containerName.equals(WINDOWS_CONTAINER_NAME)) {
                KeyStore ks = KeyStore.getInstance("Windows-My");
                ks.load(null, null);
                ks.setCertificateEntry(certificate.getSerialNumber().toString(16), certificate);
            } else if (containerName.equals(JKS_CONTAINER_NAME)) {
                // The JKS file is loaded, and then loaded again from a fresh stream into the same
                // KeyStore before the entry is added; the second load replaces the contents of the
                // first.
                FileInputStream is = new FileInputStream(containerFilePath);
                KeyStore keystore = KeyStore.getInstance("JKS");
                keystore.load(is, containerPassword.toCharArray());
                is.close();
                String alias = certificate.getSerialNumber().toString(16);
                char[] password = containerPassword.toCharArray();
                Certificate certs = certificate;
                File keystoreFile = new File(containerFilePath);
                FileInputStream in = new FileInputStream(keystoreFile);
                keystore.load(in, password);
                in.close();
                keystore.setCertificateEntry(alias, certs);
                // The updated store is written back over the same file under the same password.
                FileOutputStream out = new FileOutputStream(keystoreFile);
                keystore.store(out, password);
                out.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Splits the DN on commas and trims each part. It upper-cases CN and OU in any mix of case,
     * and o and c at word boundaries, then rejoins the parts with a comma and space. Example:
     * cn=Root CA,o=Org , c=AZ gives CN=Root CA, O=Org, C=AZ. Replacements apply anywhere in a
     * part, not only at its start.
     */
    private String CorrectIssuerDN(String issuerDN) {
        StringBuilder sb = new StringBuilder();
        String[] lst = issuerDN.split(",");
        for (int i = 0; i < lst.length; i++) {
            String s = lst[i];
            s = s.trim();
            s = s.replace("cn=", "CN=");
            s = s.replace("cN=", "CN=");
            s = s.replace("Cn=", "CN=");
            s = s.replace("ou=", "OU=");
            s = s.replace("oU=", "OU=");
            s = s.replace("Ou=", "OU=");
            s = s.replaceAll("\\bo=", "O=");
            s = s.replaceAll("\\bc=", "C=");
            if (i == (lst.length - 1)) {
                sb.append(s);
            } else {
                sb.append(s + ", ");
            }

        }
        return sb.toString().trim();
    }

    /**
     * Reads issuer, serial and container settings from top-level keys of the config file rather
     * than from a per-certificate entry. It repeats the container dispatch of getKeyStoreHolder
     * inline and returns the decrypted content Base64-encoded instead of as text.
     */
    private String decrypteData(String inputdata) throws KeyStoreException, GeneralSecurityException, IOException, SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, OperatorCreationException, CMSException, ParserConfigurationException, SAXException {

        Map xmlMap = XmlReader.readXmlFile(CONFIG_XML_FILE_PATH);
        String cer_issuer = (String) xmlMap.get("cer_issuer");
        String cer_serial = (String) xmlMap.get("cer_serial");
        String hash_oid = (String) xmlMap.get("hash_oid");
        String containerName = (String) xmlMap.get("containerName");
        String containerPassword = (String) xmlMap.get("containerPassword");
        String containerFilePath = (String) xmlMap.get("containerFilePath");

        // The branch below always replaces this initial holder, either with doFilter's result
        // (possibly null) or by throwing.
        KeyStoreHolder storeHolder = new KeyStoreHolder();
        if (containerName.equals(WINDOWS_CONTAINER_NAME)) {
            storeHolder = doFilter(KeyStoreLoader.loadStoreFromWindows(), cer_serial, cer_issuer);
        } else if (containerName.equals(PKCS11_CONTAINER_NAME)) {
            storeHolder = doFilter(KeyStoreLoader.loadStoreFromPKCS11(containerPassword, containerFilePath), cer_serial, cer_issuer);
        } else if (containerName.equals(PKCS12_CONTAINER_NAME)) {
            storeHolder = doFilter(KeyStoreLoader.loadStoreFromPKCS12(containerPassword, containerFilePath), cer_serial, cer_issuer);
        } else if (containerName.equals(JKS_CONTAINER_NAME)) {
            storeHolder = doFilter(KeyStoreLoader.loadStoreFromJKS(containerPassword, containerFilePath), cer_serial, cer_issuer);
        } else {throw new KeyStoreException("Container has not been declared");}

        if (storeHolder != null) {
            char[] passw = null;
            if (containerPassword != null && !containerPassword.isEmpty() && !containerPassword.equals("")) {
                passw = containerPassword.toCharArray();
            }
            PrivateKey pk = (PrivateKey) storeHolder.getStore().getKey(storeHolder.getAlias(), passw);
            return Base64Utils.base64Encode(decrypt(inputdata, pk, storeHolder));
        } else {
            return null;
        }
    }

    /**
     * Reads the file's bytes through XmlReader.fileToByteArray and parses them with the X.509
     * CertificateFactory, which accepts DER or PEM input.
     */
    private X509Certificate getCertFromCerFile(String file_path) throws CertificateException, IOException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        InputStream in = new ByteArrayInputStream(XmlReader.fileToByteArray(file_path));
        X509Certificate x509cert = (X509Certificate) certFactory.generateCertificate(in);
        return x509cert;
    }

    /**
     * Loads a certificate from a fixed file path into the Windows-My store. Unlike
     * installCertificateToStore, it uses the serial in decimal as the alias.
     */
    public void InstallCert() throws Exception{
        X509Certificate cert = getCertFromCerFile("D:\\\\jsmith.cer");
        KeyStore ks = KeyStore.getInstance("Windows-My");
        ks.load(null, null);
        ks.setCertificateEntry(cert.getSerialNumber().toString(), cert);
    }
    /**
     * Returns the provider behind the KeyStore type for a container name, taking the name from the
     * top-level containerName config key when name is null. Only WINDOWS, PKCS11 and PFX_FILE are
     * mapped to a KeyStore type.
     */
    private Provider getProvider(String name) throws ParserConfigurationException, SAXException, IOException, KeyStoreException {
        String containerName = "";
        KeyStore ks =null;
        if (name == null) {
            Map xmlMap = XmlReader.readXmlFile(CONFIG_XML_FILE_PATH);
            containerName = (String) xmlMap.get("containerName");
        } else {
            containerName = name;
        }

        if (containerName.equals(WINDOWS_CONTAINER_NAME)) {
            ks = KeyStore.getInstance("Windows-My");
        } else if (containerName.equals(PKCS11_CONTAINER_NAME)) {
            ks = KeyStore.getInstance("PKCS11");
        } else if (containerName.equals(PKCS12_CONTAINER_NAME)) {
            ks = KeyStore.getInstance("PKCS12");
        }
        return ks.getProvider();
    }
    /**
     * Produces the same padded lowercase hex as getSerial(BigInteger), applied to the
     * certificate's serial; for example, serial 10 gives 0a.
     */
    private String getSerial(X509Certificate cert) {
        String hexString = cert.getSerialNumber().toString(16);
        StringBuilder sb = new StringBuilder();
        while (sb.length() + hexString.length() < 2 * cert.getSerialNumber().toByteArray().length) {
            sb.append("0");
        }
        sb.append(hexString);
        return sb.toString();
    }

}
