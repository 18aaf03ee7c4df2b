/*
 * Signature service of the Windows-My stand-in (see WindowsMyProvider): the signing of the keys
 * in that store, handed on to the JDK's SunRsaSign implementation of the same algorithm.
 */
package com.selvarel.stubs;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class RsaSignature extends SignatureSpi {

    private final Signature signature;

    public RsaSignature(String algorithm) {
        try {
            // Signing runs in software through SunRsaSign, whereas the JDK's own Windows-My
            // provider, SunMSCAPI, signs through the Windows cryptography API.
            signature = Signature.getInstance(algorithm, "SunRsaSign");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        signature.initSign(privateKey);
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        signature.initVerify(publicKey);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        signature.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        signature.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        return signature.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        return signature.verify(sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException("no parameters");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new InvalidParameterException("no parameters");
    }
}
