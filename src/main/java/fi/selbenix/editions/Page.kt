/*
 * One fetched batch of editions, flagging whether another batch follows.
 */
package fi.selbenix.editions

data class Page(
    val hasNext: Boolean,
    val editions: List<Edition>
)
