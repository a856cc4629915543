/*
 * Part of the backend stand-in (see BackendServer): hashing and the AES/CBC encryption that the
 * edition packages are sent with, the inverse of what the SDK's CryptorDataProcessor and
 * IssueDownloader do when they decrypt.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    private Crypto() {}

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 16 bytes derived from the parts, e.g. a per-edition key or IV that stays the same across restarts. */
    static byte[] derive16(String... parts) {
        return Arrays.copyOf(sha256(String.join("|", parts).getBytes(StandardCharsets.UTF_8)), 16);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    /** AES/CBC without padding; the input must already be a whole number of 16-byte blocks. */
    static byte[] encrypt(byte[] plain, byte[] key, byte[] iv) {
        if (plain.length % 16 != 0) throw new IllegalArgumentException("not block aligned: " + plain.length);
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(plain);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pads with the given byte up to the next 16-byte boundary. */
    static byte[] pad(byte[] data, byte filler) {
        int len = (data.length + 15) / 16 * 16;
        byte[] out = Arrays.copyOf(data, len);
        Arrays.fill(out, data.length, len, filler);
        return out;
    }
}
