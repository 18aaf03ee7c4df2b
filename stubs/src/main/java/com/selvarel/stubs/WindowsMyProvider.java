/*
 * Stand-in for the Windows certificate store, which the JDK reaches on Windows through its
 * SunMSCAPI provider. It offers the key store type "Windows-My", kept in the one file that the
 * system property "stubs.windowsMy.file" names, and the RSA signature services that the library
 * asks of the store's own provider, handed on to the JDK's SunRsaSign provider. Tests register it
 * with Security.addProvider; it is not the real store and holds nothing of the operating system.
 */
package com.selvarel.stubs;

import java.security.Provider;

public class WindowsMyProvider extends Provider {

    public static final String FILE_PROPERTY = "stubs.windowsMy.file";

    public WindowsMyProvider() {
        super("WindowsMyStub", "1.0", "Stand-in for the Windows-My certificate store");
        put("KeyStore.Windows-My", WindowsMyKeyStore.class.getName());
        for (final String algorithm : new String[] {"SHA1withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA"}) {
            putService(new Service(this, "Signature", algorithm, RsaSignature.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) {
                    return new RsaSignature(algorithm);
                }
            });
        }
    }
}
