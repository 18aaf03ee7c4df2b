/*
 * Reads certificate revocation lists from a file, a web address or an LDAP directory. The LDAP
 * search binds as LdapReader does and looks below the search DN for certificateRevocationList
 * values, returning the CRL of the given issuer, or null when the directory holds none.
 */
package com.selvarel.utils.helpers;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.security.auth.x500.X500Principal;

/**
 * Static readers that turn a file, a URL stream or LDAP attribute values into X509CRL objects
 * through the shared readCRL step.
 */
public class CRLHelper {

    /**
     * The stream is closed in the finally block whether or not parsing succeeds; content that is
     * not a CRL surfaces as CRLException.
     */
    public static X509CRL readCRLFromFile(String filePath) throws IOException, CertificateException, CRLException {
        InputStream in = new FileInputStream(filePath);
        try {
            return readCRL(in);
        } finally {
            in.close();
        }
    }

    /** The CRL at crlURL; cert is the certificate that the caller checks against it. */
    public static X509CRL readCRLFromWeb(X509Certificate cert, String crlURL) throws IOException, CertificateException, CRLException {
        // Any scheme that java.net.URL can open is read here, such as http, https or file, and the
        // body is parsed as one CRL.
        InputStream in = new URL(crlURL).openStream();
        try {
            return readCRL(in);
        } finally {
            in.close();
        }
    }

    public static X509CRL downloadCRLFromLDAP(String ldapServer, String ldapPort, String ldapUser, String ldapPassword, String ldapSearchDN, String issuer)
            throws NamingException, CertificateException, CRLException {
        Hashtable authEnv = new Hashtable();
        authEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        authEnv.put(Context.PROVIDER_URL, "ldap://" + ldapServer + ":" + ldapPort);
        authEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
        authEnv.put(Context.SECURITY_PRINCIPAL, ldapUser);
        authEnv.put(Context.SECURITY_CREDENTIALS, ldapPassword);
        LdapContext ctx = new InitialLdapContext(authEnv, null);
        try {
            SearchControls sc = new SearchControls();
            sc.setReturningAttributes(new String[] {"certificateRevocationList"});
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // X500Principal.equals compares canonical forms, so "cn=test_ca,c=az" matches a CRL
            // issued by "CN=test_ca, C=AZ"; a malformed issuer throws IllegalArgumentException
            // before any search is made.
            X500Principal issuerName = new X500Principal(issuer);
            // The filter takes every entry in the subtree that has a CRL value, and the first CRL
            // whose issuer matches is returned.
            NamingEnumeration results = ctx.search(ldapSearchDN, "(certificateRevocationList=*)", sc);
            while (results.hasMore()) {
                Attribute attrCrl = ((SearchResult) results.next()).getAttributes().get("certificateRevocationList");
                for (int i = 0; attrCrl != null && i < attrCrl.size(); i++) {
                    // JNDI returns certificateRevocationList values as byte[] by default; a value
                    // that fails to parse ends the whole search with CRLException instead of being
                    // skipped.
                    X509CRL crl = readCRL(new ByteArrayInputStream((byte[]) attrCrl.get(i)));
                    if (crl.getIssuerX500Principal().equals(issuerName)) {
                        return crl;
                    }
                }
            }
            // Reached when the subtree holds no CRL from that issuer, including when the search
            // finds no entries at all.
            return null;
        } finally {
            // Closing the context in the finally block releases the LDAP connection on every path,
            // including a return from inside the loop and any exception.
            ctx.close();
        }
    }

    /**
     * Reads one CRL, DER or PEM, from the stream and leaves the stream open, because the caller
     * owns it.
     */
    private static X509CRL readCRL(InputStream in) throws CertificateException, CRLException {
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
    }
}
