package fi.selbenix.maggio.reader.loading;

import java.util.Arrays;

/**
 * Turns a byte stream one chunk at a time. Call process for each chunk in order, then processFinal
 * once.
 */
public abstract class DataProcessor {
  /**
   * Processes data block and returns pointer to buffer which holds processed data.
   *
   * @param data input data
   * @param offset input data offset
   * @param length input data length
   * @param outProcessedOffsetAndLength 2 item wide int[] array with offset and processed length info
   * @return buffer which holds processed data
   */
  public abstract byte[] process(byte[] data, int offset, int length, int[] outProcessedOffsetAndLength);

  public abstract byte[] processFinal();

  /**
   * Handles a whole input held in memory. It returns null if either step fails, so a failure is
   * never silently cut short.
   */
  public byte[] processOnlyChunk(byte[] data) {
    final int[] offsetAndLength = new int[2];
    byte[] processed = process(data, 0, data.length, offsetAndLength);
    if (processed == null) {
      return null;
    }

    final int off = offsetAndLength[0];
    final int len = offsetAndLength[1];
    // Copies only when the valid range is not the whole buffer, because implementations may return
    // a shared, larger buffer.
    if (off != 0 || len != processed.length) {
      processed = Arrays.copyOfRange(processed, off, off + len);
    }

    final byte[] finalChunk = processFinal();
    if (finalChunk == null) {
      return null;
    }

    // An empty final chunk adds nothing, so the concatenation is skipped.
    if (finalChunk.length > 0) {
      final byte[] procConcat = new byte[processed.length + finalChunk.length];
      System.arraycopy(processed, 0, procConcat, 0, processed.length);
      System.arraycopy(finalChunk, 0, procConcat, processed.length, finalChunk.length);

      processed = procConcat;
    }

    return processed;
  }
}
