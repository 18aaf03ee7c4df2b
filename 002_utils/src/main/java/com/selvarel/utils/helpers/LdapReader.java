/*
 * Fetches an X.509 certificate from an LDAP directory by issuer and serial number. getCertificate
 * binds with login, then hands the context to search. search queries the subtree under the given
 * DN and returns the raw bytes of the first userCertificate value it finds, and getCertificate
 * parses them. search closes the context in its finally block, so each getCertificate call opens
 * and closes its own connection. A null from search means no matching entry carried a
 * userCertificate, and getCertificate then returns null.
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


    public static X509Certificate getCertificate(final String ldapServer, final String ldapPort, final String ldapUser, final String ldapPassword,final String ldapCertSearchDN,
                                                 final String serialNumber, final String Issuer) throws CertificateException, NamingException {

        X509Certificate cert = null;
        // From here on search owns the context and closes it whether it finds a match, finds none
        // or throws.
        final LdapContext ctx = login(ldapServer, ldapPort, ldapUser, ldapPassword);

        byte[] bytes = search(serialNumber,Issuer, ctx,ldapCertSearchDN);
        if (bytes == null) {
            return null;
        }

        // Bytes that do not decode as a certificate raise CertificateException instead of yielding
        // null.
        final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        final InputStream in = new ByteArrayInputStream(bytes);
        cert = (X509Certificate)certFactory.generateCertificate(in);

        return cert;
    }

    private static LdapContext login(final String ldapServer, final String ldapPort, final String ldapUser, final String ldapPassword) throws NamingException {
        final Hashtable authEnv = new Hashtable<>();
        final String ldapURL = "ldap://" + ldapServer + ":" + ldapPort;

        authEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        authEnv.put(Context.PROVIDER_URL, ldapURL);
        authEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
        authEnv.put(Context.SECURITY_PRINCIPAL, ldapUser);
        authEnv.put(Context.SECURITY_CREDENTIALS, ldapPassword);
        return new InitialLdapContext(authEnv, null);
    }

    private static byte[] search(final String serialNumber, final String Issuer, final LdapContext ctx, String dir) throws NamingException, CertificateException {
        final SearchControls sc = new SearchControls();
        // Only these two attributes come back: the filter matches on
        // attributeCertificateAttribute, but only userCertificate is read.
        String[] attributeFilter = { "attributeCertificateAttribute","userCertificate" };
        sc.setReturningAttributes(attributeFilter);
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // issuer and serial number are passed as filter arguments so that JNDI escapes them
        final String filter = "(&(attributeCertificateAttribute=Issuer={0})(attributeCertificateAttribute=serialNumber={1}))";
        NamingEnumeration results = null;
        try {
            results = ctx.search(dir,filter, new Object[] { Issuer, serialNumber }, sc);

            while (results.hasMore()) {
                final SearchResult sr = (SearchResult) results.next();
                final Attributes attrs = sr.getAttributes();
                // Entries without a userCertificate are skipped and the loop moves on to the next
                // result.
                final Attribute attrCer = attrs.get("userCertificate");

                if (attrCer != null) {
                    // Only the first value of the first matching entry is returned. Returning here
                    // still runs the finally block, so the context is closed.
                    return (byte[])attrCer.get(0);
                }
            }
        } finally {
            // an open enumeration keeps the connection open after ctx.close, so both are closed
            if (results != null) {
                results.close();
            }
            ctx.close();
        }
        return null;
    }
}
