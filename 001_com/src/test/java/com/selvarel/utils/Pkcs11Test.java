/*
 * Runs signing and decryption through a SoftHSM2 token reached by the SunPKCS11 provider. A
 * one-time setup clears old tokens and writes a SoftHSM config and a provider config. It then
 * initialises a token with softhsm2-util and imports SIGNER's private key with its chain. Both
 * tests then pass the "PKCS11" container type, with the PIN as password and the provider config
 * path in place of a store path.
 */
package com.selvarel.utils;

import static com.selvarel.testsupport.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A SoftHSM2 token in the folder of SOFTHSM2_CONF (target/softhsm, set by the pom), holding SIGNER's key. */
class Pkcs11Test {

    private static final String PIN = "1234";
    /**
     * Set by the setup and read by both tests as the container path.
     */
    private static String configPath;

    private final AzTrustCryptoLib lib = new AzTrustCryptoLib();

    @BeforeAll
    static void tokenWithTheSignerKey() throws Exception {
        File conf = new File(System.getenv("SOFTHSM2_CONF"));
        File tokens = new File(conf.getParentFile(), "tokens");
        tokens.mkdirs();
        // Deletes one level down, each entry's files and then the entry itself, so token
        // initialisation starts from an empty folder.
        for (File old : tokens.listFiles()) {
            for (File file : old.listFiles()) {
                file.delete();
            }
            old.delete();
        }
        Files.write(conf.toPath(), ("directories.tokendir = " + tokens.getAbsolutePath() + "\nobjectstore.backend = file\n").getBytes(StandardCharsets.UTF_8));
        // inheritIO sends the tool's output to the test log, and a non-zero exit code stops the
        // setup at the assertion below.
        Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test", "--pin", PIN, "--so-pin", "5678")
                .inheritIO().start();
        assertEquals(0, init.waitFor());

        String library = null;
        // The first existing path wins. If none exists, library stays null and the config line
        // reads "null", so the provider cannot be configured.
        for (String candidate : new String[] {"/usr/lib/softhsm/libsofthsm2.so", "/usr/lib/x86_64-linux-gnu/softhsm/libsofthsm2.so",
                "/usr/lib/aarch64-linux-gnu/softhsm/libsofthsm2.so"}) {
            if (library == null && new File(candidate).exists()) {
                library = candidate;
            }
        }
        File config = new File(conf.getParentFile(), "pkcs11.cfg");
        Files.write(config.toPath(), ("name = SoftHSM\nlibrary = " + library + "\nslotListIndex = 0\n").getBytes(StandardCharsets.UTF_8));
        configPath = config.getPath();

        // configure returns a provider bound to this config file, and loading the keystore with
        // the PIN logs in to the token.
        Provider provider = Security.getProvider("SunPKCS11").configure(configPath);
        KeyStore token = KeyStore.getInstance("PKCS11", provider);
        token.load(null, PIN.toCharArray());
        // The key entry takes no separate password because the token session is already logged in.
        // The chain is SIGNER followed by CA.
        token.setKeyEntry("signer", SIGNER_KEYS.getPrivate(), null, new Certificate[] {SIGNER, CA});
    }

    @Test
    void tokenKeySigns() throws Exception {
        String signature = lib.signData("text", issuer(SIGNER), serial(SIGNER), SHA256, "PKCS11", PIN, configPath, 1);

        assertEquals("verified", lib.verifyData("text", signature, pem(SIGNER)));
    }

    @Test
    void tokenKeyDecrypts() throws Exception {
        String encrypted = lib.encryptData("secret text", pem(SIGNER));

        assertEquals("secret text", lib.decrypteData(encrypted, issuer(SIGNER), serial(SIGNER), SHA256, "PKCS11", PIN, configPath));
    }
}
