/*
 * Computes an HMAC-MD5 of a password and returns it as lowercase hex. The String-key overload
 * returns null for a null key or password; otherwise it encodes the key with the platform default
 * charset and delegates to the byte-array overload. That overload runs the Mac and hex-encodes the
 * result, and any exception it hits is logged and yields null.
 */
package com.obmetra.crypto;

import android.util.Log;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtils {
    public static final String TAG = HmacUtils.class.getSimpleName();

    public static String generateHmacMd5ForPassword(byte[] privateKey, String password)
    {
        String output = null;

        try{
            SecretKeySpec sk = new SecretKeySpec(privateKey,"MD5");
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(sk);
            byte[] result = mac.doFinal(password.getBytes());

            output = byteArrayToHex(result);
        }
        catch (Exception e)
        {
            Log.e(TAG, "hmac md5 exception", e);
        }

        return output;
    }

    public static String generateHmacMd5ForPassword(String sharedKey, String password)
    {
        String output = null;
        if (sharedKey != null && password != null) {
            byte[] privateKey = sharedKey.getBytes();
            output = generateHmacMd5ForPassword(privateKey, password);
        }
        return output;
    }

    public static String byteArrayToHex(byte[] bytes) {
        String hexDigitChars = "0123456789abcdef";
        final StringBuffer buf = new StringBuffer(bytes.length * 2);

        for (int cx = 0; cx < bytes.length; ++cx) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so the high nibble is
            // 255/16 = 15 ('f') and not a negative index.
            final int hn = ((int) bytes[cx] & 0xff) / 16;
            final int ln = ((int) bytes[cx] & 0xf);
            buf.append(hexDigitChars.charAt(hn));
            buf.append(hexDigitChars.charAt(ln));
        }

        return buf.toString();
    }
}
