/*
 * Hex MD5 helper. Each digest byte is masked to 0..255 and printed as two lowercase hex digits, so
 * the result is 32 characters.
 */
package com.quadalio.mall.Utils;

import java.security.MessageDigest;

public class MD5Util {

    /**
     * text 按 charset 编码后的 MD5，十六进制小写
     */
    public static String MD5Encode(String text, String charset) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(charset));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // An unsupported charset name is rethrown as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
