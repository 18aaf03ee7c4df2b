/*
 * Stand-in for the "Windows-My" key store of the Windows certificate store (see
 * WindowsMyProvider). Like the real store it loads with load(null, null), ignores key passwords
 * and keeps its entries between instances: they live in a PKCS#12 file named by the system
 * property WindowsMyProvider.FILE_PROPERTY, and every change is written to it at once.
 */
package com.selvarel.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Delegates every KeyStore call to an inner in-memory PKCS#12 store. engineLoad must run first: it
 * creates that store, reading the file if it exists or starting empty otherwise. Each key,
 * certificate or delete change then rewrites the whole file with the fixed FILE_PASSWORD. The read
 * methods pass through call, which rethrows the inner store's KeyStoreException as
 * IllegalStateException.
 */
public class WindowsMyKeyStore extends KeyStoreSpi {

    private static final char[] FILE_PASSWORD = "windows-my".toCharArray();

    private KeyStore store;

    private File file() {
        return new File(System.getProperty(WindowsMyProvider.FILE_PROPERTY));
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            store = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
        if (file().exists()) {
            try (InputStream in = new FileInputStream(file())) {
                store.load(in, FILE_PASSWORD);
            }
        } else {
            store.load(null, null);
        }
    }

    private void save() throws KeyStoreException {
        try (OutputStream out = new FileOutputStream(file())) {
            store.store(out, FILE_PASSWORD);
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return store.getKey(alias, FILE_PASSWORD);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        store.setKeyEntry(alias, key, FILE_PASSWORD, chain);
        save();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("protected keys are not supported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        store.setCertificateEntry(alias, cert);
        save();
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        store.deleteEntry(alias);
        save();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        // entries are written when they are set
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return call(() -> store.getCertificateChain(alias));
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return call(() -> store.getCertificate(alias));
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return call(() -> store.getCreationDate(alias));
    }

    @Override
    public Enumeration<String> engineAliases() {
        return call(() -> store.aliases());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return call(() -> store.containsAlias(alias));
    }

    @Override
    public int engineSize() {
        return call(() -> store.size());
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return call(() -> store.isKeyEntry(alias));
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return call(() -> store.isCertificateEntry(alias));
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return call(() -> store.getCertificateAlias(cert));
    }

    private interface StoreCall<T> {
        T run() throws KeyStoreException;
    }

    private static <T> T call(StoreCall<T> storeCall) {
        try {
            return storeCall.run();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
