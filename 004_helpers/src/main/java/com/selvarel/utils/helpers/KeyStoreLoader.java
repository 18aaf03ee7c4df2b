/*
 * Opens the key stores that the containers name: the Windows user store ("Windows-My"), a PKCS#12
 * file, a JKS file and a PKCS#11 token through the JDK's SunPKCS11 provider, configured from a
 * PKCS#11 config file. Every alias that holds an X.509 certificate becomes one KeyStoreHolder, key
 * entries and certificate-only entries alike.
 */
package com.selvarel.utils.helpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

public class KeyStoreLoader {

    public static ArrayList<KeyStoreHolder> loadStoreFromWindows() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance("Windows-My");
        ks.load(null, null);
        return holders(ks);
    }

    public static ArrayList<KeyStoreHolder> loadStoreFromPKCS12(String password, String filePath) throws GeneralSecurityException, IOException {
        return loadStoreFromFile("PKCS12", password, filePath);
    }

    public static ArrayList<KeyStoreHolder> loadStoreFromJKS(String password, String filePath) throws GeneralSecurityException, IOException {
        return loadStoreFromFile("JKS", password, filePath);
    }

    public static ArrayList<KeyStoreHolder> loadStoreFromPKCS11(String password, String configPath) throws GeneralSecurityException, IOException {
        Provider provider = Security.getProvider("SunPKCS11").configure(configPath);
        // one provider per token stays installed, so that ciphers chosen later find the one its keys belong to
        if (Security.addProvider(provider) == -1) {
            provider = Security.getProvider(provider.getName());
        }
        KeyStore ks = KeyStore.getInstance("PKCS11", provider);
        ks.load(null, password.toCharArray());
        return holders(ks);
    }

    private static ArrayList<KeyStoreHolder> loadStoreFromFile(String type, String password, String filePath) throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(type);
        FileInputStream in = new FileInputStream(filePath);
        try {
            ks.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        return holders(ks);
    }

    private static ArrayList<KeyStoreHolder> holders(KeyStore ks) throws GeneralSecurityException {
        ArrayList<KeyStoreHolder> list = new ArrayList<KeyStoreHolder>();
        for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            Certificate cert = ks.getCertificate(alias);
            if (cert instanceof X509Certificate) {
                KeyStoreHolder holder = new KeyStoreHolder();
                holder.store = ks;
                holder.alias = alias;
                holder.certificate = (X509Certificate) cert;
                list.add(holder);
            }
        }
        return list;
    }
}
