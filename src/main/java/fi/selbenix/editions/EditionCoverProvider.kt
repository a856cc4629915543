package fi.selbenix.editions

/**
 * Covers of editions as bitmaps or as encoded bytes.
 */
interface EditionCoverProvider : EditionCoverBitmapProvider, EditionCoverBytesProvider
