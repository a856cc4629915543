/*
 * Top-level JSON shape of a page: its list of crosswords.
 */
package fi.selbenix.maggio.reader.crosswords

import com.google.gson.annotations.SerializedName

class CrosswordsPageModel(@SerializedName("crosswords") val crosswords: ArrayList<CrosswordsModel>)
