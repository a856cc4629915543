package fi.selbenix.maggio.reader.crosswords

interface PuzzleViewListener {
    /**
     * The id is nullable, though PuzzleView always passes a box id.
     */
    fun boxTapped(boxId: String?)
    /**
     * newChar is the field's whole text after trimming, which may be empty.
     */
    fun charChanged(boxId: String, newChar: String)
    fun goBack()
    fun switchOrientation()
}
