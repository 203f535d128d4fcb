/*
 * Encrypts and decrypts with the RC4 stream cipher from javax.crypto, keyed by the UTF-8 bytes of
 * a string. The string overloads wrap the byte overloads: encryptData(String) encrypts and then
 * Base64-encodes through Base64Utils, and decryptData(String) decodes, decrypts and builds a UTF-8
 * string, so the two round-trip under the same key. Null input returns null, and the checked
 * crypto exceptions are logged through LogHelper and also end in null.
 */
package com.netease.gameforums.util;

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
 * RC4加密 相关的帮助类
 *
 */
public class RC4Utils {
    private static final String TAG = "RC4Utils";
    /**
     * Used both as the Cipher.getInstance transformation and as the algorithm of each
     * SecretKeySpec.
     */
    public static final String ALGORITHM = "RC4";

    /**
     * 使用RC4加密数据，并返回加密后的BASE64字符串
     * 
     * @param original      要加密的明文
     * @param key           使用RC4加密的密钥
     * @return              加密后的BASE64字符串
     */
    public static String encryptData(String original, String key) {
    	// Both text and key must be non-null, otherwise null is returned; the byte overload checks
    	// only the data, so the key check lives here.
    	String base64 = null;
        
        if (original != null && key != null) {
            // 加密明文
            byte[] encryptData = encryptData(original.getBytes(), key);
            // 转换为BASE64字符串
            base64 = Base64Utils.encode(encryptData);
        }
        
        return base64;
    }

    /**
     * 使用RC4解密BASE64字符串，并返回对应的明文
     * 
     * @param encoded       BASE64字符串
     * @param key           使用RC4加密的密钥
     * @return              解密后的明文
     */
    public static String decryptData(String encoded, String key) {
    	String original = null;
        
        if (encoded != null && key != null) {
            // 解码BASE64字符串
            byte[] decode = Base64Utils.decode(encoded);
            // 解密
            byte[] data = decryptData(decode, key);
            // 转换为字符串
            try {
                // If decryption failed and returned null, this constructor throws and the catch
                // leaves the result null.
                original = new String(data, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return original;
    }

    /**
     * 使用RC4加密数据
     * @param original  要加密的数据
     * @param key       使用RC4加密时使用的密钥
     * @return          加密后的数据
     */
    @SuppressLint("TrulyRandom")
    public static byte[] encryptData(byte[] original, String key) {
        // Returns null for null data or a caught exception. RC4 is a stream cipher, so the output
        // has the same length as the input, with no padding. A null key, or an empty one that
        // SecretKeySpec rejects with IllegalArgumentException, throws an exception none of these
        // catches handle, so it reaches the caller.
        byte[] ret = null;
        
        if (original != null) {
            try {
                // STEP1  初始化cipher，获得加密对象
                Cipher cipher = Cipher.getInstance(ALGORITHM);
    
                // STEP2  构建密码的SecretKeySpec对象生成密钥
                SecretKeySpec k = new SecretKeySpec(key.getBytes("UTF-8"), ALGORITHM);
    
                // STEP3  用密钥初始化Cipher对象
                cipher.init(Cipher.ENCRYPT_MODE, k);
    
                // STEP4  执行加密操作
                ret = cipher.doFinal(original);
            } catch (NoSuchAlgorithmException e) {
                // Each checked exception is only logged; the caller sees a null result.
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
        
        return ret;
    }

    /**
     * 使用RC4解密数据
     * @param encrypted 要解密的数据
     * @param key       使用RC4解密时使用的密钥
     * @return          解密后的数据
     */
    public static byte[] decryptData(byte[] encrypted, String key) {
        // The same key gives back the original bytes, because RC4 combines the data with a
        // keystream derived from the key alone; null data returns null.
        byte[] ret = null;

        if (encrypted != null) {
            try {
                // STEP1  初始化cipher，获得加密对象
                Cipher cipaer = Cipher.getInstance(ALGORITHM);
    
                // STEP2  构建密码的SecretKeySpec对象生成密钥
                SecretKeySpec k = new SecretKeySpec(key.getBytes("UTF-8"), ALGORITHM);
    
                // STEP3  用密钥初始化Cipher对象
                cipaer.init(Cipher.DECRYPT_MODE, k);
    
                // STEP4  执行解密操作
                ret = cipaer.doFinal(encrypted);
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
        
        return ret;
    }
}
