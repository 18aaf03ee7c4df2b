package com.selvarel.utils;

import com.selvarel.utils.helpers.AlgorithmIDf;
import com.selvarel.utils.helpers.Base64Utils;
import com.selvarel.utils.helpers.CRLHelper;
import com.selvarel.utils.helpers.CerHelper;
import com.selvarel.utils.helpers.KeyStoreHolder;
import com.selvarel.utils.helpers.KeyStoreLoader;
import com.selvarel.utils.helpers.LdapReader;
import com.selvarel.utils.helpers.XmlReader;
import com.sun.crypto.provider.SunJCE;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.dom4j.Element;
import org.dom4j.tree.AbstractText;
import org.xml.sax.SAXException;

/**
 * AzTrust Java Cryptography Library for sign, verify, encrypt, decrypt to X509
 * certificates stored in MS Store, PKCS#11 tocken, JKS and PFX files. Also have
 * features to get needed info from certificates provides certificate validation
 * and check revocation list (CRL).
 */
public class AzTrustCryptoLib {
	public static final String WINDOWS_CONTAINER_NAME = "WINDOWS";
	public static final String PKCS11_CONTAINER_NAME = "PKCS11";
	public static final String PKCS12_CONTAINER_NAME = "PFX_FILE";
	public static final String JKS_CONTAINER_NAME = "JKS_FILE";

	/* The config file is expected in the directory the library is loaded from. */
	public static String CONFIG_XML_FILE_PATH = "";
	static {
		URL url = AzTrustCryptoLib.class.getProtectionDomain().getCodeSource().getLocation();
		String os = System.getProperty("os.name").toLowerCase();
		if (!os.startsWith("windows")) {
			CONFIG_XML_FILE_PATH = "/" + getXmlPath(url.getPath()) + "AzTrustCrypto.xml";
		} else {
			CONFIG_XML_FILE_PATH = getXmlPath(url.getPath()) + "AzTrustCrypto.xml";
		}
	}

	/***************************************************************************/
	/**
	 * Sign user input data where user inputs all data needed. Where user inputs all
	 * data needed. For generating CMS Signature PKCS#7 using given input.
	 * 
	 * @param inputdata      Data Buffer in byte[].
	 * @param cer_issuer     Certificate issuer name, This is also used to filter
	 *                       certificate on containers.
	 * @param cer_serial     Certificate serail number, This is also used to filter
	 *                       certificate on containers.
	 * @param hash_oid       Hash OIDFor example SHA-1 oid is "1.3.14.3.2.26".
	 * @param containerName  For exzample for ms windows store container name is
	 *                       "WINDOWS".
	 * @param containerPass  For PFX file or token password.
	 * @param containerPath  PFX file path or something else.
	 * @param detached       If signature will be detached then value is 1 else
	 *                       signature will be included data.
	 * @return               CMS signature base64 format PCs#7 message.
	 * @throws               GeneralSecurityException If signing fails.
	 */
	public String signData(byte[] inputdata, String cer_issuer, String cer_serial, String hash_oid, String containerName,
			String containerPass, String containerPath, int detached)
			throws KeyStoreException, GeneralSecurityException, IOException, SecurityException,
			IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException, OperatorCreationException, CMSException {
		KeyStoreHolder filteredModel = new KeyStoreHolder();
		if (containerName.equals(WINDOWS_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromWindows(), cer_serial, cer_issuer);
		} else if (containerName.equals(PKCS11_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromPKCS11(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else if (containerName.equals(PKCS12_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromPKCS12(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else if (containerName.equals(JKS_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromJKS(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else {
			throw new KeyStoreException("Container has not been declared");
		}

		if (filteredModel != null) {
			char[] passw = null;
			if (containerPass != null && !containerPass.equals("")) {
				passw = containerPass.toCharArray();
			}

			PrivateKey pk = (PrivateKey) filteredModel.getStore().getKey(filteredModel.getAlias(), passw);
			byte[] cmsByte = sign(inputdata, hash_oid, pk, filteredModel, detached);
			String signeddata = Base64Utils.base64Encode(cmsByte);

			return signeddata;
		}
		return null;
	}

	/***************************************************************************/
	/**
	 * Sign user input data where user inputs all data needed. For generating CMS
	 * Signature PKCS#7 using given input.
	 * 
	 * @param inputdata      Data Buffer in String.
	 * @param cer_issuer     Certificate issuer name, This is also used to filter
	 *                       certificate on containers.
	 * @param cer_serial     Certificate serail number, This is also used to filter
	 *                       certificate on containers.
	 * @param hash_oid       Hash OIDFor example SHA-1 oid is "1.3.14.3.2.26".
	 * @param containerName  For exzample for ms windows store container name is
	 *                       "WINDOWS".
	 * @param containerPass  For PFX file or token password.
	 * @param containerPath  PFX file path or something else.
	 * @param detached       If signature will be detached then value is 1 else
	 *                       signature will be included data.
	 * @return               CMS signature base64 format PCs#7 message.
	 * @throws               GeneralSecurityException If signing fails.
	 */
	public String signData(String inputdata, String cer_issuer, String cer_serial, String hash_oid,
			String containerName, String containerPass, String containerPath, int detached)
			throws KeyStoreException, GeneralSecurityException, IOException, SecurityException,
			IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException, OperatorCreationException, CMSException {
		KeyStoreHolder filteredModel = new KeyStoreHolder();
		if (containerName.equals(WINDOWS_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromWindows(), cer_serial, cer_issuer);
		} else if (containerName.equals(PKCS11_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromPKCS11(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else if (containerName.equals(PKCS12_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromPKCS12(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else if (containerName.equals(JKS_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromJKS(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else {
			throw new KeyStoreException("Container has not been declared");
		}

		if (filteredModel != null) {
			char[] passw = null;
			if (containerPass != null && !containerPass.equals("")) {
				passw = containerPass.toCharArray();
			}

			PrivateKey pk = (PrivateKey) filteredModel.getStore().getKey(filteredModel.getAlias(), passw);
			byte[] cmsByte = sign(inputdata.getBytes(), hash_oid, pk, filteredModel, detached);
			String signeddata = Base64Utils.base64Encode(cmsByte);

			return signeddata;
		}
		return null;
	}

	/***************************************************************************/
	/**
	 * Sign user input data where user inputs only user inputdata and id of
	 * certificate which was writen in xml file AzTrustCrypto.xml. For generating
	 * CMS Signature PKCS#7 using given input parameters and predefined parameters
	 * described in xml config.
	 * 
	 * @param inputdata Data Buffer in String.
	 * @param cer_id    ID which was configured in xml file.
	 * @return          CMS signature base64 format PCs#7 message.
	 * @throws          GeneralSecurityException If signing fails.
	 */
	public String signData(String inputdata, String cer_id) throws KeyStoreException, GeneralSecurityException,
			IOException, SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException,
			InstantiationException, IllegalAccessException, InvocationTargetException, OperatorCreationException,
			CMSException, ParserConfigurationException, SAXException {
		Map xmlMap = XmlReader.readXmlFile(CONFIG_XML_FILE_PATH);
		Map xmlCertMap = (Map) xmlMap.get(cer_id);
		String cer_issuer = (String) xmlCertMap.get("cer_issuer");
		String cer_serial = (String) xmlCertMap.get("cer_serial");
		String hash_oid = (String) xmlCertMap.get("hash_oid");
		String containerName = (String) xmlCertMap.get("containerName");
		String containerPass = (String) xmlCertMap.get("containerPassword");
		String containerPath = (String) xmlCertMap.get("containerFilePath");
		int detached = Integer.parseInt((String) xmlCertMap.get("detached"));

		KeyStoreHolder filteredModel = new KeyStoreHolder();
		if (containerName.equals(WINDOWS_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromWindows(), cer_serial, cer_issuer);
		} else if (containerName.equals(PKCS11_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromPKCS11(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else if (containerName.equals(PKCS12_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromPKCS12(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else if (containerName.equals(JKS_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromJKS(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else {
			throw new KeyStoreException("Container has not been declared");
		}

		if (filteredModel != null) {
			char[] passw = null;
			if (containerPass != null && !containerPass.equals("")) {
				passw = containerPass.toCharArray();
			}

			PrivateKey pk = (PrivateKey) filteredModel.getStore().getKey(filteredModel.getAlias(), passw);
			byte[] cmsByte = sign(inputdata.getBytes(), hash_oid, pk, filteredModel, detached);
			String signeddata = Base64Utils.base64Encode(cmsByte);

			return signeddata;
		}
		return null;
	}

	/***************************************************************************/
	/**
	 * Sign user input data where user inputs only user inputdata and id of
	 * certificate which was writen in xml file AzTrustCrypto.xml. For generating
	 * CMS Signature PKCS#7 using given input parameters and predefined parameters
	 * described in xml config.
	 * 
	 * @param inputdata Data Buffer in byte[].
	 * @param cer_id    ID which was configured in xml file.
	 * @return          CMS signature base64 format PCs#7 message.
	 * @throws          GeneralSecurityException If signing fails.
	 */
	public String signData(byte[] inputdata, String cer_id)
			throws KeyStoreException, GeneralSecurityException, IOException, SecurityException,
			IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException, OperatorCreationException, CMSException,
			ParserConfigurationException, SAXException {
		Map xmlMap = XmlReader.readXmlFile(CONFIG_XML_FILE_PATH);
		Map xmlCertMap = (Map) xmlMap.get(cer_id);
		String cer_issuer = (String) xmlCertMap.get("cer_issuer");
		String cer_serial = (String) xmlCertMap.get("cer_serial");
		String hash_oid = (String) xmlCertMap.get("hash_oid");
		String containerName = (String) xmlCertMap.get("containerName");
		String containerPass = (String) xmlCertMap.get("containerPassword");
		String containerPath = (String) xmlCertMap.get("containerFilePath");
		int detached = Integer.parseInt((String) xmlCertMap.get("detached"));

		KeyStoreHolder filteredModel = new KeyStoreHolder();
		if (containerName.equals(WINDOWS_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromWindows(), cer_serial, cer_issuer);
		} else if (containerName.equals(PKCS11_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromPKCS11(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else if (containerName.equals(PKCS12_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromPKCS12(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else if (containerName.equals(JKS_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromJKS(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else {
			throw new KeyStoreException("Container has not been declared");
		}

		if (filteredModel != null) {
			char[] passw = null;
			if (containerPass != null && !containerPass.equals("")) {
				passw = containerPass.toCharArray();
			}

			PrivateKey pk = (PrivateKey) filteredModel.getStore().getKey(filteredModel.getAlias(), passw);
			byte[] cmsByte = sign(inputdata, hash_oid, pk, filteredModel, detached);
			String signeddata = Base64Utils.base64Encode(cmsByte);

			return signeddata;
		}
		return null;
	}

	/***************************************************************************/

	/**
	 * Verify signed data. For verifying signature will be dowloaded certificate
	 * from given ldap parameters.
	 * 
	 * @param inputdata       Data Buffer in String.
	 * @param CMSSignature    Signature
	 * @param ldapServer      ldap server name
	 * @param ldapPort        ldap server port
	 * @param ldapCertSearchDN ldap search path to find certificate
	 * @param ldp_usr         user for reading selected ldap
	 * @param ldp_pass        password for reading from selected ldap
	 * 
	 * @return                "verified" or "not verified".
	 * @throws                CMSException, OperatorCreationException,
	 *                        CertificateException, NamingException,
	 *                        ParserConfigurationException, SAXException, IOException
	 */
	public String verifyData(String inputdata, String CMSSignature, String ldapServer, String ldapPort,
			String ldapCertSearchDN, String ldp_usr, String ldp_pass) throws CMSException, OperatorCreationException,
			CertificateException, NamingException, ParserConfigurationException, SAXException, IOException {
		Security.addProvider(new BouncyCastleProvider());
		byte[] signature = Base64Utils.base64Decode(CMSSignature);
		CMSTypedData typedData = new CMSProcessableByteArray(inputdata.getBytes());
		CMSSignedData s = new CMSSignedData(typedData, signature);

		SignerInformationStore signers = s.getSignerInfos();
		Collection c = signers.getSigners();
		Iterator iter = c.iterator();
		SignerInformation signer;
		X509Certificate cert;

		signer = (SignerInformation) iter.next();
		SignerId signerId = signer.getSID();

		String Issuer = signerId.getIssuerAsString();
		Issuer = Issuer.replaceAll(",", ", ");

		String hexString = signerId.getSerialNumber().toString(16);
		StringBuilder sb = new StringBuilder();
		while (sb.length() + hexString.length() < 2 * signerId.getSerialNumber().toByteArray().length) {
			sb.append("0");
		}
		sb.append(hexString);
		String serialNumber = sb.toString();

		cert = LdapReader.getCertificate(ldapServer, ldapPort, ldp_usr, ldp_pass, ldapCertSearchDN, serialNumber,
				Issuer);

		boolean verified = verify(signer, cert);

		if (verified)
			return "verified";
		else
			return "not verified";
	}

	/***************************************************************************/

	/**
	 * Verify signed data. For verifying signature will be dowloaded certificate
	 * from given ldap parameters.
	 * 
	 * @param inputdata       Data Buffer in byte[].
	 * @param CMSSignature    Signature
	 * @param ldapServer      ldap server name
	 * @param ldapPort        ldap server port
	 * @param ldapCertSearchDN ldap search path to find certificate
	 * @param ldp_usr         user for reading selected ldap
	 * @param ldp_pass        password for reading from selected ldap
	 * 
	 * @return                "verified" or "not verified".
	 * @throws                CMSException, OperatorCreationException,
	 *                        CertificateException, NamingException,
	 *                        ParserConfigurationException, SAXException, IOException
	 */
	public String verifyData(byte[] inputdata, String CMSSignature, String ldapServer, String ldapPort,
			String ldapCertSearchDN, String ldp_usr, String ldp_pass) throws CMSException, OperatorCreationException,
			CertificateException, NamingException, ParserConfigurationException, SAXException, IOException {
		Security.addProvider(new BouncyCastleProvider());
		byte[] signature = Base64Utils.base64Decode(CMSSignature);
		CMSTypedData typedData = new CMSProcessableByteArray(inputdata);
		CMSSignedData s = new CMSSignedData(typedData, signature);

		SignerInformationStore signers = s.getSignerInfos();
		Collection c = signers.getSigners();
		Iterator iter = c.iterator();
		SignerInformation signer;
		X509Certificate cert;

		signer = (SignerInformation) iter.next();
		SignerId signerId = signer.getSID();

		String Issuer = signerId.getIssuerAsString();
		Issuer = Issuer.replaceAll(",", ", ");

		String hexString = signerId.getSerialNumber().toString(16);
		StringBuilder sb = new StringBuilder();
		while (sb.length() + hexString.length() < 2 * signerId.getSerialNumber().toByteArray().length) {
			sb.append("0");
		}
		sb.append(hexString);
		String serialNumber = sb.toString();

		cert = LdapReader.getCertificate(ldapServer, ldapPort, ldp_usr, ldp_pass, ldapCertSearchDN, serialNumber,
				Issuer);

		boolean verified = verify(signer, cert);

		if (verified)
			return "verified";
		else
			return "not verified";
	}

	/***************************************************************************/
	/**
	 * Verify signed data.
	 * 
	 * @param inputdata    Data Buffer in byte[].
	 * @param CMSSignature signature
	 * @param signercer    certificate given in string see example.
	 * @return             "verified" or "not verified".
	 * @throws             CMSException, OperatorCreationException,
	 *                     CertificateException
	 */
	public String verifyData(byte[] inputdata, String CMSSignature, String signercer)
			throws CMSException, OperatorCreationException, CertificateException, KeyStoreException {
		Security.addProvider(new BouncyCastleProvider());
		byte[] signature = Base64Utils.base64Decode(CMSSignature);
		CMSTypedData typedData = new CMSProcessableByteArray(inputdata);
		CMSSignedData s = new CMSSignedData(typedData, signature);

		SignerInformationStore signers = s.getSignerInfos();
		Collection c = signers.getSigners();
		Iterator iter = c.iterator();
		SignerInformation signer;
		X509Certificate cert;

		signer = (SignerInformation) iter.next();

		cert = getCertFromString(signercer);
		Security.addProvider(new BouncyCastleProvider());
		boolean verified = verify(signer, cert);

		if (verified)
			return "verified";
		else
			return "not verified";
	}

	/***************************************************************************/
	/**
	 * Normalize element to sign or verify signature for SOAP body
	 * 
	 * @param elem element which is to be normalized
	 * @return     canonical form of the element in UTF-16LE bytes.
	 * @throws     UnsupportedEncodingException
	 */
	public byte[] normalize(Element elem) throws UnsupportedEncodingException {
		StringBuilder strb = new StringBuilder();
		canonicalize(elem, strb);
		return strb.toString().getBytes("UTF-16LE");
	}

	/**
	 * Normalize element to sign or verify signature for SOAP body
	 * 
	 * @param elem element which is to be canonicalized
	 * @param strb builder to accumulate string to be normalized
	 */
	private void canonicalize(final Element elem, StringBuilder strb) {
		strb.append(elem.getName());
		if (elem.elements().isEmpty()) {
			boolean isEmpty = true;
			for (Object o : elem.content()) {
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
		} else {
			strb.append("<");
			for (Object o : elem.elements()) {
				canonicalize((Element) o, strb);
			}
			strb.append(">");
		}
	}

	/***************************************************************************/
	/**
	 * Verify signed data.
	 * 
	 * @param inputdata    Data Buffer in String.
	 * @param CMSSignature signature
	 * @param signercer    certificate given in string see example.
	 * @return             "verified" or "not verified".
	 * @throws             CMSException, OperatorCreationException,
	 *                     CertificateException
	 */
	public String verifyData(String inputdata, String CMSSignature, String signercer)
			throws CMSException, OperatorCreationException, CertificateException, KeyStoreException {
		Security.addProvider(new BouncyCastleProvider());
		byte[] signature = Base64Utils.base64Decode(CMSSignature);
		CMSTypedData typedData = new CMSProcessableByteArray(inputdata.getBytes());
		CMSSignedData s = new CMSSignedData(typedData, signature);

		SignerInformationStore signers = s.getSignerInfos();
		Collection c = signers.getSigners();
		Iterator iter = c.iterator();
		SignerInformation signer;
		X509Certificate cert;

		signer = (SignerInformation) iter.next();

		cert = getCertFromString(signercer);
		Security.addProvider(new BouncyCastleProvider());
		boolean verified = verify(signer, cert);

		if (verified)
			return "verified";
		else
			return "not verified";
	}

	/***************************************************************************/
	/**
	 * Verify signed data. Which was based on given xml description
	 * AzTrustCrypto.xml. Where all configuration valuses described as xml
	 * contaning information. For verifying signature will be dowloaded certificate
	 * from ldap parameters described in xml file configuration.
	 * 
	 * @param inputdata    Data Buffer in String.
	 * @param CMSSignature signature
	 * @return             "verified" or "not verified".
	 * @throws             CMSException, OperatorCreationException,
	 *                     CertificateException, NamingException,
	 *                     ParserConfigurationException, SAXException, IOException
	 */
	public String verifyData(String inputdata, String CMSSignature) throws CMSException, OperatorCreationException,
			CertificateException, NamingException, ParserConfigurationException, SAXException, IOException {
		Security.addProvider(new BouncyCastleProvider());
		byte[] signature = Base64Utils.base64Decode(CMSSignature);
		CMSTypedData typedData = new CMSProcessableByteArray(inputdata.getBytes());
		CMSSignedData s = new CMSSignedData(typedData, signature);

		SignerInformationStore signers = s.getSignerInfos();
		Collection c = signers.getSigners();
		Iterator iter = c.iterator();
		SignerInformation signer;
		X509Certificate cert;

		signer = (SignerInformation) iter.next();
		SignerId signerId = signer.getSID();

		Map xmlMap = XmlReader.readXmlFile(CONFIG_XML_FILE_PATH);
		String ldapServer = (String) xmlMap.get("ldapServer");
		String ldapPort = (String) xmlMap.get("ldapPort");
		String ldapUser = (String) xmlMap.get("ldapUser");
		String ldapPassword = (String) xmlMap.get("ldapPassword");
		String ldapCertSearchDN = (String) xmlMap.get("ldapCertSearchDN");

		String Issuer = signerId.getIssuerAsString();
		Issuer = Issuer.replaceAll(",", ", ");

		String hexString = signerId.getSerialNumber().toString(16);
		StringBuilder sb = new StringBuilder();
		while (sb.length() + hexString.length() < 2 * signerId.getSerialNumber().toByteArray().length) {
			sb.append("0");
		}
		sb.append(hexString);
		String serialNumber = sb.toString();

		cert = LdapReader.getCertificate(ldapServer, ldapPort, ldapUser, ldapPassword, ldapCertSearchDN, serialNumber,
				Issuer);
		Security.addProvider(new BouncyCastleProvider());
		boolean verified = verify(signer, cert);

		if (verified)
			return "verified";
		else
			return "not verified";
	}

	/***************************************************************************/
	/**
	 * Verify signed data. Which was based on given xml description
	 * AzTrustCrypto.xml. Where all configuration valuses described as xml
	 * contaning information. For verifying signature will be dowloaded certificate
	 * from ldap parameters described in xml file configuration.
	 * 
	 * @param inputdata    Data Buffer in byte[].
	 * @param CMSSignature signature
	 * @return             "verified" or "not verified".
	 * @throws             CMSException, OperatorCreationException,
	 *                     CertificateException, NamingException,
	 *                     ParserConfigurationException, SAXException, IOException
	 */
	public String verifyData(byte[] inputdata, String CMSSignature) throws CMSException, OperatorCreationException,
			CertificateException, NamingException, ParserConfigurationException, SAXException, IOException {
		Security.addProvider(new BouncyCastleProvider());
		byte[] signature = Base64Utils.base64Decode(CMSSignature);
		CMSTypedData typedData = new CMSProcessableByteArray(inputdata);
		CMSSignedData s = new CMSSignedData(typedData, signature);

		SignerInformationStore signers = s.getSignerInfos();
		Collection c = signers.getSigners();
		Iterator iter = c.iterator();
		SignerInformation signer;
		X509Certificate cert;

		signer = (SignerInformation) iter.next();
		SignerId signerId = signer.getSID();

		Map xmlMap = XmlReader.readXmlFile(CONFIG_XML_FILE_PATH);
		String ldapServer = (String) xmlMap.get("ldapServer");
		String ldapPort = (String) xmlMap.get("ldapPort");
		String ldapUser = (String) xmlMap.get("ldapUser");
		String ldapPassword = (String) xmlMap.get("ldapPassword");
		String ldapCertSearchDN = (String) xmlMap.get("ldapCertSearchDN");

		String Issuer = signerId.getIssuerAsString();
		Issuer = Issuer.replaceAll(",", ", ");

		String hexString = signerId.getSerialNumber().toString(16);
		StringBuilder sb = new StringBuilder();
		while (sb.length() + hexString.length() < 2 * signerId.getSerialNumber().toByteArray().length) {
			sb.append("0");
		}
		sb.append(hexString);
		String serialNumber = sb.toString();

		cert = LdapReader.getCertificate(ldapServer, ldapPort, ldapUser, ldapPassword, ldapCertSearchDN, serialNumber,
				Issuer);
		Security.addProvider(new BouncyCastleProvider());
		boolean verified = verify(signer, cert);

		if (verified)
			return "verified";
		else
			return "not verified";
	}

	/***************************************************************************/
	/**
	 * Encrypt data.
	 * 
	 * @param inputdata     Data Buffer in String.
	 * @param recipientCert certificate given in string see example.
	 * @return              encrypted data.
	 */

	public String encryptData(String inputdata, String recipientCert) throws IOException, CertificateException, KeyStoreException {
		byte[] inputd = inputdata.getBytes();
		X509Certificate recipientCer = getCertFromString(recipientCert);
		CMSEnvelopedDataGenerator edGen = new CMSEnvelopedDataGenerator();
		CMSEnvelopedData ed;
		Security.addProvider(new BouncyCastleProvider());
		try {
			Security.insertProviderAt(new SunJCE(), 1);

			edGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipientCer).setProvider("BC"));

			ed = edGen.generate(new CMSProcessableByteArray(inputd),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider("BC").build());
		} catch (Exception ex) {
			throw new IOException(ex.getMessage());
		}
		return Base64Utils.base64Encode(ed.getEncoded());
	}

	/**************************************************************************/

	/**
	 * Exemplar method for demonstrate use of decrypting. Uses certificate and
	 * keystore described in AzTrustCrypto.xml.
	 *
	 * @param inputdata Data Buffer in String.
	 * @return String decrypted content in base64 format.
	 * @throws GeneralSecurityException
	 * @throws KeyStoreException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws CMSException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	private String decrypteData(String inputdata)
			throws KeyStoreException, GeneralSecurityException, IOException, SecurityException,
			IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException, OperatorCreationException, CMSException,
			ParserConfigurationException, SAXException {
		Map xmlMap = XmlReader.readXmlFile(CONFIG_XML_FILE_PATH);
		String cer_issuer = (String) xmlMap.get("cer_issuer");
		String cer_serial = (String) xmlMap.get("cer_serial");
		String hash_oid = (String) xmlMap.get("hash_oid");
		String containerName = (String) xmlMap.get("containerName");
		String containerPass = (String) xmlMap.get("containerPassword");
		String containerPath = (String) xmlMap.get("containerFilePath");

		KeyStoreHolder filteredModel = new KeyStoreHolder();
		if (containerName.equals(WINDOWS_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromWindows(), cer_serial, cer_issuer);
		} else if (containerName.equals(PKCS11_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromPKCS11(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else if (containerName.equals(PKCS12_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromPKCS12(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else if (containerName.equals(JKS_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromJKS(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else {
			throw new KeyStoreException("Container has not been declared");
		}

		if (filteredModel != null) {

			char[] passw = null;

			if (containerPass != null && !containerPass.equals(""))
				passw = containerPass.toCharArray();

			PrivateKey pk = (PrivateKey) filteredModel.getStore().getKey(filteredModel.getAlias(), passw);

			byte[] decodedRez = decrypt(inputdata, pk, filteredModel);
			String decoded = Base64Utils.base64Encode(decodedRez);

			return decoded;
		}
		return null;
	}

	/**************************************************************************/
	/**
	 * Decrypt data using the certificate and keystore given by the parameters.
	 *
	 * @param inputdata encripted data to decrypt.
	 * @return String
	 * @throws KeyStoreException
	 * @throws GeneralSecurityException
	 * @throws IOException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws OperatorCreationException
	 * @throws CMSException
	 */
	public String decrypteData(String inputdata, String cer_issuer, String cer_serial, String hash_oid,
			String containerName, String containerPass, String containerPath)
			throws KeyStoreException, GeneralSecurityException, IOException, SecurityException,
			IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException, OperatorCreationException, CMSException {
		KeyStoreHolder filteredModel = new KeyStoreHolder();
		if (containerName.equals(WINDOWS_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromWindows(), cer_serial, cer_issuer);
		} else if (containerName.equals(PKCS11_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromPKCS11(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else if (containerName.equals(PKCS12_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromPKCS12(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else if (containerName.equals(JKS_CONTAINER_NAME)) {
			filteredModel = doFilter(KeyStoreLoader.loadStoreFromJKS(containerPass, containerPath), cer_serial,
					cer_issuer);
		} else {
			throw new KeyStoreException("Container has not been declared");
		}

		if (filteredModel != null) {

			char[] passw = null;

			if (containerPass != null && !containerPass.equals("")) {
				passw = containerPass.toCharArray();
			}
			PrivateKey pk = (PrivateKey) filteredModel.getStore().getKey(filteredModel.getAlias(), passw);
			byte[] decodedRez = decrypt(inputdata, pk, filteredModel);

			return new String(decodedRez, "UTF-8");
		}
		return null;
	}

	/**************************************************************************/
	/**
	 * Decrypt CMS encrypted message using provided key store.
	 *
	 * @param base64Cms   CMS encrypted message in base64 format.
	 * @param key         Privet key for decryption
	 * @param storeHolder Certificate keystore to use for decryption.
	 * @return byte []
	 * @throws CMSException
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws KeyStoreException
	 */
	private byte[] decrypt(String base64Cms, PrivateKey key, KeyStoreHolder storeHolder)
			throws CMSException, IOException, NoSuchProviderException, KeyStoreException {

		byte[] encodedCms = Base64Utils.base64Decode(base64Cms);
		Security.addProvider(new SunJCE());
		new CMSEnvelopedDataParser(new ByteArrayInputStream(encodedCms));
		CMSEnvelopedData enveloped = new CMSEnvelopedData(encodedCms);

		RecipientInformationStore recipients = enveloped.getRecipientInfos();

		@SuppressWarnings("unchecked")
		Collection<RecipientInformation> recipientInfos = recipients.getRecipients();
		RecipientInformation recipientInfo = recipientInfos.iterator().next();

		Security.addProvider(storeHolder.getStore().getProvider());
		Security.addProvider(new BouncyCastleProvider());

		byte[] content = null;

		if (storeHolder.getStore().getProvider().getName().startsWith("SunPKCS11")
				|| storeHolder.getStore().getProvider().getName().startsWith("SunMSCAPI")) {
			content = recipientInfo.getContent(key, storeHolder.getStore().getProvider());
		} else {
			content = recipientInfo.getContent(key, "BC");
		}

		return content;
	}

	/**************************************************************************/
	/**
	 * Get CMS signature serial number.
	 *
	 * @param cmsSignature source cms signature
	 * @return String serial number.
	 * @throws CMSException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public String getCMSSerNum(String cmsSignature)
			throws CMSException, NoSuchAlgorithmException, NoSuchProviderException {
		byte[] signature = Base64Utils.base64Decode(cmsSignature);
		CMSSignedData signedData = new CMSSignedData(signature);
		SignerInformationStore signers = signedData.getSignerInfos();
		Collection<SignerInformation> c = signers.getSigners();
		Iterator<SignerInformation> iter = c.iterator();
		SignerInformation signer = iter.next();
		BigInteger ss = signer.getSID().getSerialNumber();

		String serial = getSerial(ss);
		return serial;
	}

	/**************************************************************************/
	/**
	 * Get CMS signature Algorithm name.
	 *
	 * @param cmsSignature source cms signature
	 * @return String Algorithm name.
	 * @throws CMSException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public String getCMSAlgorithmName(String cmsSignature)
			throws CMSException, NoSuchAlgorithmException, NoSuchProviderException {
		byte[] signature = Base64Utils.base64Decode(cmsSignature);
		CMSSignedData signedData = new CMSSignedData(signature);
		SignerInformationStore signers = signedData.getSignerInfos();

		Collection<SignerInformation> c = signers.getSigners();
		Iterator<SignerInformation> iter = c.iterator();
		SignerInformation signer = iter.next();
		return AlgorithmIDf.getSignatureAlgorithmName(signer.toASN1Structure().getDigestAlgorithm(),
				signer.toASN1Structure().getDigestEncryptionAlgorithm());
	}

	/**************************************************************************/
	/**
	 * Get CMS signature Algorithm oid.
	 *
	 * @param cmsSignature source cms signature
	 * @return String Algorithm oid.
	 * @throws CMSException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public String getCMSAlgorithmOID(String cmsSignature)
			throws CMSException, NoSuchAlgorithmException, NoSuchProviderException {
		byte[] signature = Base64Utils.base64Decode(cmsSignature);
		CMSSignedData signedData = new CMSSignedData(signature);
		SignerInformationStore signers = signedData.getSignerInfos();

		Collection<SignerInformation> c = signers.getSigners();
		Iterator<SignerInformation> iter = c.iterator();
		SignerInformation signer = iter.next();
		DefaultSignatureAlgorithmIdentifierFinder sigAlgFinder = new DefaultSignatureAlgorithmIdentifierFinder();
		AlgorithmIdentifier sigAlg = sigAlgFinder.find(getCMSAlgorithmName(cmsSignature));

		return sigAlg.getAlgorithm().getId();
	}

	/**************************************************************************/
	/**
	 * Get CMS signature certificate issuer.
	 *
	 * @param cmsSignature source cms signature
	 * @return String issuer.
	 * @throws CMSException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public String getCMSIssuer(String cmsSignature)
			throws CMSException, NoSuchAlgorithmException, NoSuchProviderException {
		byte[] signature = Base64Utils.base64Decode(cmsSignature);
		CMSSignedData signedData = new CMSSignedData(signature);
		SignerInformationStore signers = signedData.getSignerInfos();
		Collection<SignerInformation> c = signers.getSigners();
		Iterator<SignerInformation> iter = c.iterator();
		SignerInformation signer = iter.next();

		String Issuer = signer.getSID().getIssuerAsString();
		Issuer = Issuer.replaceAll(",", ", ");

		return Issuer;
	}

	/**************************************************************************/
	/**
	 * Get certificate from LDAP using predefined ldap serach path and provided
	 * parameters.
	 *
	 * @param String ldapServer,
	 * 
	 * @param String ldapPort,
	 * 
	 * @param String ldapCertSearchDN,
	 * 
	 * @param String ldp_usr,
	 * 
	 * @param String ldp_pass,
	 * 
	 * @param String cer_issuer,
	 * 
	 * @param String cer_serial,
	 * 
	 * @return String certificate in base64 format.
	 * 
	 * @throws NamingException
	 * @throws CertificateException
	 */

	public String getCertificate(String ldapServer, String ldapPort, String ldapCertSearchDN, String ldp_usr,
			String ldp_pass, String cer_issuer, String cer_serial) throws CertificateException, NamingException {
		X509Certificate cert;

		cert = LdapReader.getCertificate(ldapServer, ldapPort, ldp_usr, ldp_pass, ldapCertSearchDN, cer_serial,
				cer_issuer);
		return Base64Utils.base64Encode(cert.getEncoded());
	}

	/**************************************************************************/
	/**
	 * Get certificate from LDAP using predefined ldap serach path and provided
	 * parameters which was described in AzTrustCrypto.xml file.
	 *
	 * @param String cer_issuer,
	 * 
	 * @param String cer_serial,
	 * 
	 * @param String cer_id
	 * 
	 * @return String certificate in base64 format.
	 * 
	 * @throws NamingException
	 * @throws CertificateException
	 * @throws CertificateEncodingException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public String getCertificate(String cer_issuer, String cer_serial, String cer_id)
			throws CertificateEncodingException, CertificateException, NamingException, ParserConfigurationException,
			SAXException, IOException {
		X509Certificate cert;

		Map xmlMap = XmlReader.readXmlFile(CONFIG_XML_FILE_PATH);
		String ldapServer = (String) xmlMap.get("ldapServer");
		String ldapPort = (String) xmlMap.get("ldapPort");
		String ldp_usr = (String) xmlMap.get("ldapUser");
		String ldp_pass = (String) xmlMap.get("ldapPassword");
		String ldapCertSearchDN = (String) xmlMap.get("ldapCertSearchDN");

		cert = LdapReader.getCertificate(ldapServer, ldapPort, ldp_usr, ldp_pass, ldapCertSearchDN, cer_serial,
				cer_issuer);
		return Base64Utils.base64Encode(cert.getEncoded());
	}

	/**************************************************************************/
	/**
	 * Get certificate from URL (.cer or .crt) file which was put in File, Http or
	 * Ftp. For exemple "c:/certificates/cert.cer" or
	 * "http://cert.cer" or "ftp://cert.cer"
	 *
	 * @param String cer_url,
	 * 
	 * @return String certificate in PEM format.
	 * 
	 * @throws CertificateException
	 * @throws CRLException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public String getCertificate(String cer_url) throws FileNotFoundException, CertificateException, CRLException, IOException {
		X509Certificate c509 = null;
		String x509 = null;
		String beginCert = "-----BEGIN CERTIFICATE-----";
		String endCert = "-----END CERTIFICATE-----";

		if (cer_url.startsWith("http://") || cer_url.startsWith("https://") || cer_url.startsWith("ftp://")) {
			c509 = CerHelper.downloadCerFromWeb(cer_url);
		} else {
			c509 = CerHelper.readCertFromFile(cer_url);
		}

		x509 = beginCert + Base64Utils.base64Encode(c509.getEncoded()) + endCert;

		return x509;
	}
	

	/**************************************************************************/
	/**
	 * Get certificate from LDAP using predefined ldap serach path and provided
	 * parameters which was described in AzTrustCrypto.xml file.
	 * 
	 * @param String cer_serial,
	 * 
	 * @param String cer_id
	 * 
	 * @return String certificate in base64 format.
	 * 
	 * @throws NamingException
	 * @throws CertificateException
	 * @throws CertificateEncodingException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public String getCertificate(String cer_serial, String cer_id) throws CertificateEncodingException,
			CertificateException, NamingException, ParserConfigurationException, SAXException, IOException {
		X509Certificate cert;

		Map xmlMap = XmlReader.readXmlFile(CONFIG_XML_FILE_PATH);
		String ldapServer = (String) xmlMap.get("ldapServer");
		String ldapPort = (String) xmlMap.get("ldapPort");
		String ldp_usr = (String) xmlMap.get("ldapUser");
		String ldp_pass = (String) xmlMap.get("ldapPassword");
		String ldapCertSearchDN = (String) xmlMap.get("ldapCertSearchDN");

		Map xmlCertMap = (Map) xmlMap.get(cer_id);
		String cer_issuer = (String) xmlCertMap.get("cer_issuer");

		cert = LdapReader.getCertificate(ldapServer, ldapPort, ldp_usr, ldp_pass, ldapCertSearchDN, cer_serial,
				cer_issuer);
		return Base64Utils.base64Encode(cert.getEncoded());
	}

	/**************************************************************************/
	/**
	 * Convert string to sign or verify signature
	 * 
	 * @param block4    Data Buffer in String.
	 * @return          block4 converted in to bytes and converted as string, one character per byte.
	 * @throws          Exception
	 */
	public String ConvBlock4(String block4) throws Exception {
		String stringToSign = block4.replaceAll("\r\n", "\n");
		return new String(stringToSign.getBytes("UTF-16LE"), "ISO-8859-1");
	}

	/**************************************************************************/
	/**
	 * Conver string to sign or verify signature
	 * 
	 * @param block4 Data Buffer in byte[].
	 * @return       block4 with normalized line endings in UTF-16LE bytes.
	 * @throws       Exception
	 */
	public byte[] ConvBlock4(byte[] block4) throws Exception {
		String stringToSign = new String(block4).replaceAll("\r\n", "\n");
		return stringToSign.getBytes("UTF-16LE");
	}


	/**************************************************************************/
	/**
	 * Check if certificate is valid by date.
	 * 
	 * @param String certificate
	 * 
	 * @param Date   val_date
	 * 
	 * @return       boolean
	 * @throws       CertificateException
	 */

	public boolean checkCerValidity(String certificate, Date val_date) throws CertificateException {
		X509Certificate x509 = getCertFromString(certificate);
		try {
			x509.checkValidity(val_date);
		} catch (CertificateExpiredException ex) {
			return false;
		} catch (CertificateNotYetValidException ex) {
			return false;
		}
		return true;
	}

	/**************************************************************************/
	/**
	 * Check if certificate was singned by selected authority.
	 * 
	 * @param String endcer,
	 * 
	 * @param String authcer
	 * 
	 * @return       boolean
	 * 
	 * @throws       CertificateException
	 */
	public boolean checkCerAuthority(String endcer, String authcer)
			throws CertificateException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
		X509Certificate x509endcer = getCertFromString(endcer);
		X509Certificate x509authcer = getCertFromString(authcer);
		try {
			x509endcer.verify(x509authcer.getPublicKey());
		} catch (SignatureException ex) {
			return false;
		}

		return true;
	}

	/**************************************************************************/
	/**
	 * Verify if certificate is not revoked. Check it by ldap certificate
	 * revocation list(CRL). Getting certificate from given ldap serach path and
	 * provided parameters.
	 * 
	 * @param String certificate,
	 * 
	 * @param String ldapServer,
	 * 
	 * @param String ldapPort,
	 * 
	 * @param String ldapCertSearchDN,
	 * 
	 * @param String ldp_usr,
	 * 
	 * @param String ldp_pass,
	 * 
	 * @param String cer_issuer
	 * 
	 * @return       boolean
	 * @throws       CertificateException
	 * @throws       CRLException
	 */
	public boolean verifyCRLFromLDAP(String certificate, String ldapServer, String ldapPort, String ldapCertSearchDN,
			String ldp_usr, String ldp_pass, String cer_issuer)
			throws CertificateException, CRLException, NamingException {

		X509Certificate cert = getCertFromString(certificate);
		X509CRL crl = CRLHelper.downloadCRLFromLDAP(ldapServer, ldapPort, ldp_usr, ldp_pass, ldapCertSearchDN,
				cer_issuer);

		if (crl.isRevoked(cert))
			return false;

		return true;
	}

	/**************************************************************************/
	/**
	 * Verify if certificate is not revoked. Check it by web certificate revocation
	 * list(CRL).
	 * 
	 * @param String certificate,
	 * 
	 * @param String URL
	 * 
	 * @return       boolean
	 * @throws       MalformedURLException
	 * @throws       CertificateException
	 * @throws       CRLException
	 * @throws       IOException
	 */
	public boolean verifyCRLFromWeb(String certificate, String URL)
			throws MalformedURLException, CertificateException, CRLException, IOException {

		X509Certificate cert = getCertFromString(certificate);
		X509CRL crl = CRLHelper.readCRLFromWeb(cert, URL);

		if (crl.isRevoked(cert))
			return false;

		return true;
	}

	/**************************************************************************/
	/**
	 * Verify if certificate is not revoked. Check it by local certificate
	 * revocation list (CRL).
	 * 
	 * @param String certificate,
	 * 
	 * @param String pathToFile
	 * 
	 * @return       boolean
	 * @throws       FileNotFoundException
	 * @throws       CertificateException
	 * @throws       CRLException
	 * @throws       IOException
	 */
	public boolean verifyCRLFromFile(String certificate, String pathToFile)
			throws FileNotFoundException, CertificateException, CRLException, IOException {

		X509Certificate cert = getCertFromString(certificate);
		X509CRL crl = CRLHelper.readCRLFromFile(pathToFile);

		if (crl.isRevoked(cert))
			return false;

		return true;
	}

	/**************************************************************************
	 *                           PRIVATE METHODS
	 **************************************************************************/

	// a message-digest mismatch is reported by an exception, a bad signature value by false
	private boolean verify(SignerInformation signer, X509Certificate cert) throws CMSException, OperatorCreationException {
		try {
			return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert));
		} catch (CMSSignerDigestMismatchException ex) {
			return false;
		}
	}

	/**
	 * Creat CMS Signature using given private key data and certificate.
	 *
	 * @param byte[]
	 *            data containt data to sign.
	 * @param String
	 *            algorithmID. hash algorithm to use
	 * @param PvtKey
	 *            privateKey to use for signature
	 * @param KeyStoreHolder
	 *            storeHolder which holding certificate and provider
	 * @param int
	 *            detached or not
	 * @return byte[] return CMS Signature.
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateEncodingException
	 * @throws OperatorCreationException
	 * @throws IOException
	 * @throws CMSException
	 * 
	 */
	private byte[] sign(byte[] data, String algorithmID, PrivateKey privateKey, KeyStoreHolder storeHolder, int detached)
			throws OperatorCreationException, CertificateEncodingException, NoSuchAlgorithmException,
			NoSuchProviderException, CMSException, IOException {
		CMSTypedData typedData = new CMSProcessableByteArray(data);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		ContentSigner signer = null;

		Security.addProvider(new BouncyCastleProvider());

		if (storeHolder.getStore().getProvider().getName().equals("SUN")) {
			signer = new JcaContentSignerBuilder((String) AlgorithmIDf.getOids().get(algorithmID)).setProvider("BC")
					.build(privateKey);
		} else
			if (storeHolder.getStore().getProvider().getName().equals("SunJSSE")) {
				signer = new JcaContentSignerBuilder((String) AlgorithmIDf.getOids().get(algorithmID)).setProvider("SunRsaSign")
						.build(privateKey);
		} else {
			signer = new JcaContentSignerBuilder((String) AlgorithmIDf.getOids().get(algorithmID))
					.setProvider(storeHolder.getStore().getProvider()).build(privateKey);
		}

		JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
		gen.addSignerInfoGenerator(builder.build(signer, storeHolder.getCertificate()));

		boolean isdetached = false;

		if (detached == 1) {
			isdetached = true;
		}

		CMSSignedData signed = gen.generate(typedData, !isdetached, "BC");
		signed = new CMSSignedData(signed.getEncoded());
		byte[] der = signed.getEncoded();

		return der;
	}

	/**
	 * Finds the holder whose certificate matches the given hex serial number and
	 * issuer name.
	 */
	private KeyStoreHolder doFilter(List list, String serialNum, String issuer) {
		String serial = serialNum.replaceAll(" ", "");

		for (int i = 0; i < list.size(); i++) {

			KeyStoreHolder model = (KeyStoreHolder) list.get(i);

			String iss = model.getCertificate().getIssuerDN().getName();
			BigInteger ser = new BigInteger(serial, 16);

			if (ser.equals(model.getCertificate().getSerialNumber()) && iss.equals(issuer)) {
				return model;
			}
		}

		return null;
	}

	private X509Certificate getCertFromString(String cert) throws CertificateException {
		String begin = "-----BEGIN CERTIFICATE-----";
		String end = "-----END CERTIFICATE-----";
		cert = cert.replaceAll("(\r\n|\n)", "");
		if (cert.startsWith(begin) && cert.endsWith(end)) {
			cert = cert.replace(begin, "");
			cert = cert.replace(end, "");
		}

		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		InputStream in = new ByteArrayInputStream(Base64Utils.base64Decode(cert));
		X509Certificate x509cert = (X509Certificate) certFactory.generateCertificate(in);
		return x509cert;
	}

	private X509Certificate getCertFromCerFile(String file_path) throws CertificateException, IOException {

		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		InputStream in = new ByteArrayInputStream(XmlReader.fileToByteArray(file_path));
		X509Certificate x509cert = (X509Certificate) certFactory.generateCertificate(in);
		return x509cert;
	}
	
	private static String getXmlPath(String line) {
		String newLine = "";
		String[] parts = line.split("/");

		for (int i = 1; i < parts.length - 1; i++) {
			newLine = newLine + parts[i] + "/";
		}
		newLine = newLine.replaceAll("%20", " ");
		return newLine;
	}	


	private Provider getProvider(String name)
			throws ParserConfigurationException, SAXException, IOException, KeyStoreException {
		String containerName = "";
		KeyStore ks = null;

		if(name == null){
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
	 * Getting serial number of certificate.
	 */
	private static String getSerial(BigInteger SerialNumber) {
		StringBuilder sb = new StringBuilder();
		String hexString = SerialNumber.toString(16);
		while (sb.length() + hexString.length() < 2 * SerialNumber.toByteArray().length) {
			sb.append("0");
		}
		sb.append(hexString);
		String serialNumber = sb.toString();

		return serialNumber;
	}

	/**
	 * Getting serial number of certificate.
	 */
	private String getSerial(X509Certificate cert) {
		StringBuilder sb = new StringBuilder();
		String hexString = cert.getSerialNumber().toString(16);
		while (sb.length() + hexString.length() < 2 * cert.getSerialNumber().toByteArray().length) {
			sb.append("0");
		}
		sb.append(hexString);
		String serialNumber = sb.toString();

		return serialNumber;
	}
}
