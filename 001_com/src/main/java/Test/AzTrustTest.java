/*
 * Manual driver for AzTrustCryptoLib. main loads an XML file from disk as UTF-8 text, passes it to
 * VerifyXmlDocument with the name "Document", and prints the returned string between begin and end
 * banners. The private Test methods exercise three other calls: LDAP certificate lookup with
 * timing, loading the Windows key store through KeyStoreLoader, and data signing. Each method
 * builds its own AzTrustCryptoLib and shares no state with the others.
 */
package Test;

import com.selvarel.utils.AzTrustCryptoLib;
import com.selvarel.utils.helpers.KeyStoreHolder;
import com.selvarel.utils.helpers.KeyStoreLoader;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;

public class AzTrustTest {
	
	/**
	 * Reads the whole file into memory at once and decodes it with the given charset. Bytes that
	 * are invalid in that charset become replacement characters rather than raising an error.
	 */
	static String readFile(String path, Charset encoding) 
			  throws IOException 
			{
			  byte[] encoded = Files.readAllBytes(Paths.get(path));
			  return new String(encoded, encoding);
			}

	
	public static void main(String[] args) {
		
		System.out.println("Begin test ..............................");
		
		AzTrustCryptoLib lib = new AzTrustCryptoLib();	
		try {
			String file = "D:\\XadesDocs\\211115ZYACAZ20ARTS0001003404.xml";
	
			String content = readFile(file, StandardCharsets.UTF_8);
			
			String res = lib.VerifyXmlDocument(content, "Document");
			System.out.println("-----");
			System.out.println(res);
		}

		catch (Exception ex) {
			// Only the exception message is printed, so the End banner still appears after a
			// failure.
			System.err.println(ex.getMessage());
		}
		
		
		System.out.println("End test ..............................");
		
	}
	
	private static void TestLdap() {
		
		// Timestamps bracket the lookup, and the printed difference is the elapsed milliseconds,
		// for example 1500 for a lookup that took one and a half seconds.
		Date d1 = new Date(System.currentTimeMillis());
		
		String ldapServer = "ldap.example";
		String ldapPort = "389";
		String ldapCertSearchDN = "CN=Certificate users,CN=PKI,DC=EXAMPLE,DC=AZ";
		String ldp_usr = "";
		String ldp_pass = "";	
		
		String cer_issuer = "CN = test_ca, C = AZ";
		String cer_serial = "408fc12d";
		
		AzTrustCryptoLib lib = new AzTrustCryptoLib();	
		try {
		String res = 	lib.getCertificate(ldapServer, ldapPort, ldapCertSearchDN, ldp_usr, ldp_pass, cer_issuer, cer_serial);			
			System.out.println(res);
		}
		catch(Exception ex) {
			System.err.println(ex.getMessage());
		}
				
		Date d2 = new Date(System.currentTimeMillis());	
		long diffInMillies = Math.abs(d2.getTime() - d1.getTime());		
		System.out.println(diffInMillies);	
	
	}
	
	private static void TestLoadWindowsKeyStore() {
		try {
			// Prints how many KeyStoreHolder entries the loader returns.
			ArrayList<KeyStoreHolder> store = KeyStoreLoader.loadStoreFromWindows();
			System.out.println(store.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void TestSignData() {
		AzTrustCryptoLib lib = new AzTrustCryptoLib();		

		String inputdata = "123";
		
		String cer_issuer = "CN = test_ca, C = AZ";
		String cer_serial = "408fc12d";

		String hash_oid = "1.2.840.113549.1.1.11";

		String containerName = AzTrustCryptoLib.PKCS11_CONTAINER_NAME;
		String containerPassword = "<container-password>";
		String containerFilePath = "";

		int detached =1;

		String res = "";

		try {		
			res = lib.signData(inputdata, cer_issuer, cer_serial, hash_oid, containerName, containerPassword
					, containerFilePath,detached);
		}
		
		
		catch (Exception ex) {		
			System.err.println(ex.getMessage());
		}
		
		System.out.println(res);		
	}

	

}
