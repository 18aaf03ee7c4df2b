/*
 * Base64 text for signatures, envelopes and certificates. base64Encode writes one line with no
 * breaks; base64Decode also takes text broken into lines, as PEM bodies are.
 */
package com.selvarel.utils.helpers;

import java.util.Base64;

public class Base64Utils {

    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] base64Decode(String data) {
        return Base64.getMimeDecoder().decode(data);
    }
}
