/*
 * Direction a word runs; picks which neighbours and flags apply.
 */
package fi.selbenix.maggio.reader.crosswords

enum class CrosswordsOrientation {

    VERTICAL,
    HORIZONTAL

}
