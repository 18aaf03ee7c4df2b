/*
 * One entry of a loaded key store: the store itself, the entry's alias and its X.509
 * certificate. KeyStoreLoader fills it; the private key, where the entry has one, is read through
 * getStore().getKey(getAlias(), password).
 */
package com.selvarel.utils.helpers;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class KeyStoreHolder {

    KeyStore store;
    String alias;
    X509Certificate certificate;

    public KeyStore getStore() {
        return store;
    }

    public String getAlias() {
        return alias;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
