/*
 * Encrypts a UTF-8 string with DES in CBC mode and PKCS5 padding, then returns the result as
 * single-line Base64. Each call builds its own key and Cipher, so no state is shared between
 * calls.
 */
package cn.com.garrolix.corelib.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 加密工具类。密码和租户编码都以DES加密后的Base64文本传给服务器。
 * 服务器一端（此处为 stubs/backend 中的后台替身）必须使用同样的 DES_KEY 和 DES_MODE
 * （密钥同时用作CBC的向量，Base64为不换行的标准字母表）才能解密，两处要一起修改。
 */
public final class CryptographyUtils {

    /**
     * DES密钥，8个ASCII字符；同时作为CBC的初始向量。与后台替身保持一致。
     */
    private static final String DES_KEY = "gXc8Kp2m";

    /**
     * DES算法/模式/填充。与后台替身保持一致。
     */
    private static final String DES_MODE = "DES/CBC/PKCS5Padding";

    /**
     * DES加密，返回Base64文本（NO_WRAP，不含换行）
     *
     * @param text 明文，按UTF-8编码
     */
    public static String encryptDES(String text) throws Exception {
        // DESKeySpec reads the first 8 bytes of this array; the key's 8 ASCII characters give
        // exactly 8 UTF-8 bytes.
        byte[] key = DES_KEY.getBytes(StandardCharsets.UTF_8);
        // A Cipher object holds state while it works, so a fresh one per call lets several threads
        // encrypt at the same time.
        Cipher cipher = Cipher.getInstance(DES_MODE);
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
                new IvParameterSpec(key));
        // Padding rounds the length up to the next multiple of 8 bytes. For example, 5 bytes
        // become 8, and 8 bytes become 16.
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // For example, 16 encrypted bytes become 24 Base64 characters.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
