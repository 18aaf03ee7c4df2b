/*
 * Fetches one X.509 certificate from an LDAP directory in three steps that getCertificate runs in
 * order. login binds with the given user and password. search then looks below a base DN for an
 * entry whose attributeCertificateAttribute values match the issuer and serial. The
 * userCertificate bytes it returns are parsed by an X.509 CertificateFactory (no match gives null),
 * and the context opened by login is handed to search, which closes it.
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

    public static X509Certificate getCertificate(String ldapServer , String ldapPort, String ldapUser, String ldapPassword, String ldapCertSearchDN, String serialNumber, String Issuer) throws CertificateException, NamingException {

        X509Certificate cert = null;

        LdapContext ctx = login(ldapServer , ldapPort, ldapUser, ldapPassword);

        byte[] bytes = search(serialNumber, Issuer, ctx, ldapCertSearchDN);
        if (bytes == null) {
            return null;
        }

        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        InputStream in = new ByteArrayInputStream(bytes);
        cert = (X509Certificate) certFactory.generateCertificate(in);

        return cert;

    }

    private static LdapContext login(String ldapServer, String ldapPort, String ldapUser, String ldapPassword) throws NamingException {

        Hashtable authEnv = new Hashtable();
        String ldapURL = "ldap://" + ldapServer + ":" + ldapPort;

        authEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        authEnv.put(Context.PROVIDER_URL, ldapURL);
        authEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
        authEnv.put(Context.SECURITY_PRINCIPAL, ldapUser);
        authEnv.put(Context.SECURITY_CREDENTIALS, ldapPassword);

        // Constructing InitialLdapContext performs the simple bind, so wrong credentials or an
        // unreachable server throw NamingException from login.
        return new InitialLdapContext(authEnv, null);

    }

    private static byte[] search(String serialNumber, String Issuer, LdapContext ctx, String dir) throws NamingException, CertificateException {

        SearchControls sc = new SearchControls();

        // Only these two attributes are fetched, and the subtree scope searches the base DN and
        // everything beneath it.
        String[] attributeFilter = {"attributeCertificateAttribute", "userCertificate"};
        sc.setReturningAttributes(attributeFilter);
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // значения подставляются через аргументы фильтра, чтобы они экранировались
        String filter = "(&(attributeCertificateAttribute=Issuer={0})" + "(attributeCertificateAttribute=serialNumber={1}))";
        // String.valueOf turns a null issuer or serial into the text "null" instead of throwing.
        Object[] filterArgs = {String.valueOf(Issuer), String.valueOf(serialNumber)};

        NamingEnumeration results = null;
        try {
            results = ctx.search(dir, filter, filterArgs, sc);

            // Entries are scanned in result order and the first one carrying userCertificate wins; its
            // first value is taken as the binary DER certificate.
            while (results.hasMore()) {

                SearchResult sr = (SearchResult) results.next();

                Attributes attrs = sr.getAttributes();
                Attribute attrCer = attrs.get("userCertificate");
                if (attrCer != null) {
                    // вернуть сертификат в двоичном виде
                    return (byte[]) attrCer.get(0);
                }
            }
        } finally {
            // An open enumeration keeps the connection open after ctx.close, so both are closed.
            if (results != null) {
                results.close();
            }
            ctx.close();
        }

        // Reached only when no entry had userCertificate, in which case null is returned.
        return null;

    }

}
