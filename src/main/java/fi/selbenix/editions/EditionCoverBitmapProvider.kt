/*
 * Supplies an edition's cover as a bitmap fitted to a bounding box, asynchronously, with a
 * nullable bitmap and nullable CoverError.
 */
package fi.selbenix.editions

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable

interface EditionCoverBitmapProvider {
    fun coverBitmapForEdition(
        edition: Edition,
        boundingBoxSize: IntSize,
        completion: (Bitmap?, CoverError?) -> Unit
    ): Cancelable
}
