/*
 * Encrypts and decrypts with the RC4 stream cipher through javax.crypto, using the UTF-8 bytes of
 * a string key. The String methods wrap the byte methods. Encryption turns the ciphertext into
 * Base64 text via Base64Utils, and decryption reverses that before decoding the plaintext as
 * UTF-8. Checked crypto errors are logged and reported as a null result rather than thrown.
 */
package com.netease.gameservice.util;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4加解密工具
 */
public class RC4Utils {
    /**
     * The same name goes to Cipher.getInstance and to SecretKeySpec, so cipher and key agree.
     */
    public final static String ALGORITHM = "RC4";
    private final static String TAG = "RC4Utils";

    public static String encryptData(String data, String key) {
        String result = null;
        // data.getBytes() uses the platform default charset while decryptData decodes with UTF-8.
        // Text therefore round-trips where the default is UTF-8, as it is on Android.
        if (data != null && key != null) {
            byte[] encryptedResult = encryptData(data.getBytes(), key);
            result = Base64Utils.encode(encryptedResult);
        }
        return result;
    }

    public static String decryptData(String data, String key) {
        String result = null;
        if (data != null && key != null) {
            // If decryption fails, rawData is null and the String constructor throws; the catch
            // below turns that into a null result.
            byte[] decodeData = Base64Utils.decode(data);
            byte[] rawData = decryptData(decodeData, key);
            try {
                result = new String(rawData, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @SuppressLint("TrulyRandom")
    public static byte[] encryptData(byte[] data, String key) {
        byte[] encryptedRs = null;

        if (data != null) {
            try {
                // A fresh cipher is initialised with the key on every call, so each call starts
                // the RC4 keystream from the beginning. The same data and key always give the same
                // ciphertext.
                Cipher cipher = Cipher.getInstance(ALGORITHM);

                // key must be non-null. A null key throws a NullPointerException, which none of
                // the catches below handle.
                SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"),
                        ALGORITHM);
                cipher.init(Cipher.ENCRYPT_MODE, secret);

                // RC4 is a stream cipher with no padding, so the output is exactly as long as the
                // input.
                encryptedRs = cipher.doFinal(data);
            } catch (NoSuchAlgorithmException e) {
                LogHelper.e(TAG, e.toString());
            } catch (NoSuchPaddingException e) {
                LogHelper.e(TAG, e.toString());
            } catch (UnsupportedEncodingException e) {
                LogHelper.e(TAG, e.toString());
            } catch (InvalidKeyException e) {
                LogHelper.e(TAG, e.toString());
            } catch (IllegalBlockSizeException e) {
                LogHelper.e(TAG, e.toString());
            } catch (BadPaddingException e) {
                LogHelper.e(TAG, e.toString());
            }
        }
        return encryptedRs;
    }


    public static byte[] decryptData(byte[] encryptedData, String key) {
        byte[] decryptedRs = null;

        if (encryptedData != null) {
            try {
                Cipher cipher = Cipher.getInstance(ALGORITHM);

                SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"),
                        ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, secret);

                // Decryption applies the same keystream as encryption, so the original bytes come
                // back only when the key matches the one used to encrypt.
                decryptedRs = cipher.doFinal(encryptedData);
            } catch (NoSuchAlgorithmException e) {
                LogHelper.e(TAG, e.toString());
            } catch (NoSuchPaddingException e) {
                LogHelper.e(TAG, e.toString());
            } catch (UnsupportedEncodingException e) {
                LogHelper.e(TAG, e.toString());
            } catch (InvalidKeyException e) {
                LogHelper.e(TAG, e.toString());
            } catch (IllegalBlockSizeException e) {
                LogHelper.e(TAG, e.toString());
            } catch (BadPaddingException e) {
                LogHelper.e(TAG, e.toString());
            }
        }
        return decryptedRs;
    }
}
