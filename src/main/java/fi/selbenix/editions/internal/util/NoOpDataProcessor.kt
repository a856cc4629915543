package fi.selbenix.editions.internal.util

import fi.selbenix.maggio.reader.loading.DataProcessor

/**
 * Passes data through unchanged (used for content that is not encrypted).
 */
object NoOpDataProcessor : DataProcessor() {
    /**
     * Returns the input array itself with the same offset and length; nothing is buffered.
     */
    override fun process(data: ByteArray, offset: Int, length: Int, outProcessedOffsetAndLength: IntArray): ByteArray {
        outProcessedOffsetAndLength[0] = offset
        outProcessedOffsetAndLength[1] = length
        return data
    }

    override fun processFinal(): ByteArray = ByteArray(0)
}
