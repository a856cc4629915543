package fi.selbenix.maggio.reader.crosswords

interface PuzzleViewListener {
    /**
     * PuzzleView always passes the id of the tapped box.
     */
    fun boxTapped(boxId: String)
    /**
     * newChar is the field's whole text after trimming, which may be empty.
     */
    fun charChanged(boxId: String, newChar: String)
    fun goBack()
    fun switchOrientation()
}
