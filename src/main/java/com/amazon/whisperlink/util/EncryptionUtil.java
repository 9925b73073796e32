/*
 * Helpers for base64 encoding and HMAC-SHA256 signing, plus one SecureRandom shared by all
 * callers.
 */
package com.amazon.whisperlink.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {
    private static final String HMAC_ALG = "HmacSHA256";

    public static final SecureRandom randomGenerator = new SecureRandom();

    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * HMAC-SHA256 under the key over the parts, each followed by a separator, and the nonce; the
     * result is base64.
     */
    public static String hmacEncrypt(String[] parts, long nonce, byte[] key)
            throws UnsupportedEncodingException {
        try {
            Mac mac = Mac.getInstance(HMAC_ALG);
            mac.init(new SecretKeySpec(key, HMAC_ALG));
            for (String part : parts) {
                // String.valueOf turns a null part into the text "null", so a null part and the
                // string "null" give the same MAC.
                mac.update(String.valueOf(part).getBytes("UTF-8"));
                // The zero byte after each part keeps part boundaries apart; for example,
                // {"ab","c"} and {"a","bc"} feed different bytes.
                mac.update((byte) 0);
            }
            // The nonce goes in as decimal text, for example 42 as the two bytes of "42", with no
            // separator after it.
            mac.update(Long.toString(nonce).getBytes("UTF-8"));
            return base64Encode(mac.doFinal());
        } catch (GeneralSecurityException e) {
            // A missing algorithm or a key the Mac rejects is rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
