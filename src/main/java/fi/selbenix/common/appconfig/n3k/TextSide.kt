/*
 * Three fixed placement choices for text, LEFT, RIGHT and CENTER, with no data or behaviour
 * attached.
 */
package fi.selbenix.common.appconfig.n3k

public enum class TextSide {
    LEFT,
    RIGHT,
    CENTER,
}
