/*
 * Streams data through an AES/CBC javax.crypto Cipher as a DataProcessor. The constructor decodes
 * the hex key and IV and initialises the cipher once, and the three factories choose the mode and
 * padding. Callers call process once per chunk, which runs Cipher.update into a reused buffer,
 * then call processFinal once to run doFinal. If cipher setup throws, the cipher stays null and
 * both methods return null.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.SystemClock;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.util.StringUtils;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("WeakerAccess")
public class CryptorDataProcessor extends DataProcessor {

  /**
   * Debug statistics: the bytes decrypted and the milliseconds spent since the last speed log
   * line. Both are reset after each report.
   */
  private long mDecryptedBytes;
  private long mDecryptionTime;
  private Cipher mCipher;
  /**
   * process returns this same array, and the next call overwrites it, so callers must consume the
   * result first.
   */
  private byte[] mOutBuffer;

  private CryptorDataProcessor(int cipherMode, String iv, String cryptoKey, String cipherAlgorithm, String transformation) {
    final byte[] secretBytes = StringUtils.hexStringToByteArray(cryptoKey);
    final byte[] ivBytes = StringUtils.hexStringToByteArray(iv);

    try {
      final SecretKeySpec skeySpec = new SecretKeySpec(secretBytes, cipherAlgorithm);

      mCipher = Cipher.getInstance(transformation);
      mCipher.init(cipherMode, skeySpec, new IvParameterSpec(ivBytes));
      // Sized to hold an 8192-byte input plus one block the cipher may carry over from an earlier
      // update. For AES that is 16 + 8192 = 8208 bytes.
      mOutBuffer = new byte[mCipher.getBlockSize() + 8192];
    } catch (Exception e) {
      Log.error("Crypto failed: " + e.getMessage());
      Log.error(e);

      mCipher = null;
    }
  }

  public static DataProcessor newAESNoPaddingDecryptor(String iv, String cryptoKey) {
    return new CryptorDataProcessor(Cipher.DECRYPT_MODE, iv, cryptoKey, "AES", "AES/CBC/NoPadding");
  }

  public static DataProcessor newAESPKCS5PaddingDecryptor(String iv, String cryptoKey) {
    return new CryptorDataProcessor(Cipher.DECRYPT_MODE, iv, cryptoKey, "AES", "AES/CBC/PKCS5Padding");
  }

  public static DataProcessor newAESPKCS5PaddingEncryptor(String iv, String cryptoKey) {
    return new CryptorDataProcessor(Cipher.ENCRYPT_MODE, iv, cryptoKey, "AES", "AES/CBC/PKCS5Padding");
  }

  @Override
  public byte[] process(byte[] data, int offset, int length, int[] outProcessedOffsetAndLength) {
    if (mCipher == null) {
      return null;
    }

    if (outProcessedOffsetAndLength == null || outProcessedOffsetAndLength.length != 2) {
      throw new IllegalArgumentException("outProcessedOffsetAndLength must be int[] array with length of 2.");
    }

    final long startTime = SystemClock.elapsedRealtime();
    // getOutputSize counts bytes buffered from earlier calls as well as this input. The buffer
    // only grows, so a 20000-byte chunk enlarges it and it keeps that size for later calls.
    if (mCipher.getOutputSize(length) > mOutBuffer.length) {
      mOutBuffer = new byte[mCipher.getOutputSize(length)];
    }

    int processed;

    try {
      processed = mCipher.update(data, offset, length, mOutBuffer);
      outProcessedOffsetAndLength[0] = 0;
      outProcessedOffsetAndLength[1] = processed;
    } catch (ShortBufferException e) {
      Log.error(e);
      return null;
    }

    // Timing is gathered only at debug log level, so at lower levels this block adds no work.
    if (Log.level >= 5) {
      final long stopTime = SystemClock.elapsedRealtime();

      mDecryptedBytes += processed;
      mDecryptionTime += (stopTime - startTime);

      if (mDecryptionTime > 0 && mDecryptedBytes > 0 && mDecryptedBytes >= 1024 * 1024) {
        // Time is in milliseconds and is divided by 1000 to get a rate per second. For example,
        // 1048576 bytes in 500 ms gives 2097152 bytes/s, logged as 2048.00 KB/sec.
        final double speedBytesMsec = mDecryptedBytes / (mDecryptionTime / 1000.0);
        Log.debug(String.format(Locale.US, "Decryption speed: %.2f KB/sec", speedBytesMsec / 1024));

        mDecryptedBytes = 0;
        mDecryptionTime = 0;
      }
    }

    return mOutBuffer;
  }

  @Override
  public byte[] processFinal() {
    if (mCipher == null) {
      return null;
    }

    try {
      // Returns the bytes the cipher still holds; PKCS5 decryption strips the padding here. With
      // NoPadding, input whose total length is not a multiple of 16 throws
      // IllegalBlockSizeException, which is caught below and yields null.
      return mCipher.doFinal();
    } catch (GeneralSecurityException e) {
      Log.error(e);
      return null;
    }
  }
}
