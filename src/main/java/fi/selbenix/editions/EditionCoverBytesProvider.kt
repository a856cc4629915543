/*
 * Byte-array counterpart of the cover bitmap provider, sized to a target and cancelable through
 * the returned handle.
 */
package fi.selbenix.editions

import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable

interface EditionCoverBytesProvider {
    fun coverBytesForEdition(
        edition: Edition,
        targetSize: IntSize,
        completion: (ByteArray?, CoverError?) -> Unit
    ): Cancelable
}
