package fi.selbenix.common.appconfig.n3k

/**
 * Describes content for text node. The source can be
 *
 *  - [Concatenate]: text where each substring has its own TextNode style.
 *  - [Join]: text built from the elements of a source, joined with a separator.
 *  - [Source]: text given by an expression.
 */
sealed class TextNodeContent {
    /**
     * Nested nodes may themselves hold any content variant, so the text forms a tree of arbitrary
     * depth.
     */
    data class Concatenate(val concatenate: List<TextNode>) : TextNodeContent()
    /**
     * Wrapping keeps each variant a distinct type, so a `when` over TextNodeContent must handle
     * all three.
     */
    data class Join(val join: TextNodeJoin) : TextNodeContent()
    data class Source(val source: ExpressionTreeNode) : TextNodeContent()
}
