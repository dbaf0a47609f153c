/*
 * Computes a SHA-1 digest and formats it as hex text.
 */
package com.sollario.utilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MiscUtils
{
    /**
     * @return the SHA-1 of the bytes as 40 lower-case hex digits
     */
    public static String toSHA1(byte[] bytes)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes))
                hex.append(String.format("%02x", b));
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-1, so this exception only wraps an unexpected
            // runtime.
            throw new IllegalStateException(e);
        }
    }
}
