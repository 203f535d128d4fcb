package com.netease.gameforums.util;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 加密（RSA/ECB/PKCS1Padding）
 *
 * Keys are BASE64 strings: X.509 for a public key, PKCS#8 for a private key. Data longer than one
 * block (key size / 8 - 11 bytes) is encrypted block by block and the cipher blocks are
 * concatenated. Any failure gives null.
 */
public class RSAUtils {
    private static final String TAG = "RSAUtils";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static byte[] encryptByPublicKey(byte[] data, String base64Key) {
        try {
            byte[] keyBytes = Base64Utils.decode(base64Key);
            Key key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            return encrypt(data, key);
        } catch (Exception e) {
            LogHelper.e(TAG, e.toString());
            return null;
        }
    }

    public static byte[] encryptByPrivateKey(byte[] data, String base64Key) {
        try {
            byte[] keyBytes = Base64Utils.decode(base64Key);
            Key key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
            return encrypt(data, key);
        } catch (Exception e) {
            LogHelper.e(TAG, e.toString());
            return null;
        }
    }

    private static byte[] encrypt(byte[] data, Key key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        int blockSize = ((RSAKey) key).getModulus().bitLength() / 8 - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }
}
