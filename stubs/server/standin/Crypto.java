package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import javax.crypto.Cipher;

/**
 * The app's wrapping: requests to init are RSA/ECB/PKCS1Padding blocks (117 bytes of plain text
 * each) under the public key R.string.public_key, concatenated and Base64-encoded; answers and
 * later "data=" parameters are Base64(RC4(key = UTF-8 bytes of the session's rc4key, UTF-8 JSON)).
 */
public final class Crypto {
    private final RSAPrivateKey key;

    /** pkcs8Base64: the private key as Base64 of its PKCS#8 encoding (private_key.txt). */
    public Crypto(String pkcs8Base64) throws Exception {
        byte[] der = Base64.getMimeDecoder().decode(pkcs8Base64.trim());
        key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /** Base64 text of concatenated RSA blocks -> plain UTF-8 text. */
    public String rsaDecrypt(String base64) throws Exception {
        byte[] data = Base64.getMimeDecoder().decode(base64);
        int block = (key.getModulus().bitLength() + 7) / 8;
        if (data.length == 0 || data.length % block != 0) {
            throw new IllegalArgumentException("not whole RSA blocks: " + data.length + " bytes");
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += block) {
            out.write(cipher.doFinal(data, i, block));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** RC4 keystream XOR (the same call encrypts and decrypts). */
    public static byte[] rc4(String key, byte[] data) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) s[i] = i;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }

    /** JSON text -> Base64(RC4(json)). */
    public static String encrypt(String rc4key, String json) {
        return Base64.getEncoder().encodeToString(rc4(rc4key, json.getBytes(StandardCharsets.UTF_8)));
    }

    /** Base64(RC4(json)) -> JSON text. */
    public static String decrypt(String rc4key, String base64) {
        return new String(rc4(rc4key, Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }
}
