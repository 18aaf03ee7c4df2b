/*
 * Fetches an X.509 certificate from an LDAP directory. getCertificate binds through login and
 * hands the resulting context to search. search finds the first entry whose
 * attributeCertificateAttribute values match the given issuer and serial and returns that entry's
 * userCertificate bytes, which getCertificate then parses, or null when none matches. The context
 * created by login is used only by that one search, which closes it.
 */
package com.selvarel.utils.helpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class LdapReader {

	/**
	 * Parameters run server, port, user, password, search base, serial, issuer. search takes
	 * serial before issuer but places the issuer in filter slot {0} and the serial in {1}.
	 */
	public static X509Certificate getCertificate(String ldapServer, String ldapPort, String ldapUser, String ldapPassword
			, String ldapCertSearchDN, String serialNumber, String Issuer) 
			throws CertificateException, NamingException {
		X509Certificate cert = null;
		LdapContext ctx = login(ldapServer, ldapPort, ldapUser, ldapPassword);
		byte[] bytes = search(serialNumber,Issuer,ctx,ldapCertSearchDN);
		if (bytes == null)
			return null;
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		InputStream in = new ByteArrayInputStream(bytes);
		cert = (X509Certificate)certFactory.generateCertificate(in);
		return cert;
	}

	private static LdapContext login(String ldapServer, String ldapPort, String ldapUser, String ldapPassword) throws NamingException {
		Hashtable authEnv = new Hashtable();
		
		String ldapURL = "ldap://" + ldapServer + ":" + ldapPort;
		
		authEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		authEnv.put(Context.PROVIDER_URL, ldapURL);

		// Simple authentication binds with the user name and password exactly as given.
		authEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
		authEnv.put(Context.SECURITY_PRINCIPAL, ldapUser);
		authEnv.put(Context.SECURITY_CREDENTIALS, ldapPassword);

		// create initial context
		LdapContext ctx = new InitialLdapContext(authEnv, null);
		return ctx;
	}

	private static byte[] search(String serialNumber, String Issuer,LdapContext ctx, String dir) throws NamingException, CertificateException {
		SearchControls sc = new SearchControls();
		// Only these two attributes are returned for each entry, and the search covers the whole
		// subtree below dir.
		String[] attributeFilter = {"attributeCertificateAttribute","userCertificate"};
		sc.setReturningAttributes(attributeFilter);
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// issuer and serial are passed as filter arguments so JNDI escapes them
		String filter = "(&(attributeCertificateAttribute=Issuer={0})(attributeCertificateAttribute=serialNumber={1}))";
		NamingEnumeration results = null;
		try {
			results = ctx.search(dir, filter, new Object[] {Issuer, serialNumber}, sc);
			// The first entry carrying userCertificate wins and later entries are ignored. Its first
			// value is cast to a byte array holding the encoded certificate.
			while (results.hasMore()) {
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();
				Attribute attrCer = attrs.get("userCertificate");
				if (attrCer != null)
					return (byte[])attrCer.get(0);
			}
		} finally {
			// An open enumeration keeps the connection open after ctx.close, so both are closed.
			if (results != null)
				results.close();
			ctx.close();
		}
		// Null here means no entry under dir matched and carried a userCertificate value.
		return null;
	}
}
