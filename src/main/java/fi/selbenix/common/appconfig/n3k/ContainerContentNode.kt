/*
 * Wraps an ordered list of child LayoutNode entries.
 */
package fi.selbenix.common.appconfig.n3k

data class ContainerContentNode(
    val content: List<LayoutNode>,
)
