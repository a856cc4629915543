/*
 * Converts between byte arrays and lowercase hex text. It also decrypts a byte array with AES in
 * CBC mode without padding, taking the key and the IV as hex strings.
 */
package fi.selbenix.maggio.reader.util;

import fi.selbenix.common.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils
{
    private StringUtils()
    {
    }

    public static String byteArrayToHexString(byte[] bytes)
    {
        char[] hex = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++)
        {
            // Masking with 0xF0 after the byte widens to int drops the sign bits, so byte -1
            // (0xFF) yields nibbles 15 and 15, giving "ff".
            hex[2 * i] = nibbleToHex((bytes[i] & 0xF0) >> 4);
            hex[2 * i + 1] = nibbleToHex(bytes[i] & 0x0F);
        }

        return new String(hex);
    }

    public static byte[] decryptBytes(byte[] src,
        String k,
        String iv)
    {
        try
        {
            byte[] key = hexStringToByteArray(k);
            byte[] ivBytes = hexStringToByteArray(iv);

            SecretKeySpec aes = new SecretKeySpec(key, "AES");
            // NoPadding needs an input length that is a multiple of the 16-byte block, and a key
            // of 16, 24 or 32 bytes. Otherwise the exception is logged and null is returned.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, aes, new IvParameterSpec(ivBytes));
            // The output buffer starts one block longer than the input and grows if getOutputSize
            // needs more. For example, 32 input bytes get 48; if update writes 32 and doFinal
            // returns none, a 32-byte copy is returned.
            byte[] dest = new byte[src.length + cipher.getBlockSize()];

            while (cipher.getOutputSize(src.length) > dest.length)
            {
                dest = new byte[cipher.getOutputSize(src.length)];
            }

            int ptLength = cipher.update(src, 0, src.length, dest);
            byte[] finalBytes = cipher.doFinal();

            // return the buffer itself only if the decrypted bytes fill it exactly,
            // otherwise copy them into an array of the right length
            if (dest.length == ptLength + finalBytes.length)
            {
                return dest;
            }
            else
            {
                byte[] unpadded = new byte[ptLength + finalBytes.length];
                System.arraycopy(dest, 0, unpadded, 0, ptLength);
                System.arraycopy(finalBytes, 0, unpadded, ptLength, finalBytes.length);

                return unpadded;
            }
        }
        catch (Exception exception)
        {
            Log.error("Crypto failed: " + exception.getMessage());
            return null;
        }
    }

    public static byte[] hexStringToByteArray(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];

        // Expects an even-length string, where each pair of characters gives one byte, high digit
        // first. An odd length makes charAt(i + 1) throw.
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }

        return data;
    }

    public static char nibbleToHex(int nibbleValue)
    {
        if ((nibbleValue < 0) || (nibbleValue > 0xFF))
        {
            throw new IllegalArgumentException("Invalid value '" + nibbleValue + "'");
        }
        // Values 0 to 9 map to '0' to '9', and 10 to 15 map to 'a' to 'f'; for example, 11 gives
        // 'a' - 10 + 11 = 'b'.
        return (char) (nibbleValue < 10 ? '0' + nibbleValue : 'a' - 10 + nibbleValue);
    }
}
