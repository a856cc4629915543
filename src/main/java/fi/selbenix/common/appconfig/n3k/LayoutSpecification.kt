/*
 * Holds one complete layout configuration: article, fragment, title and banner layouts, colors,
 * fonts, text styles, date formats, screen layouts, bindings, modifiers and templates.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * Of all the fields, only ignoreArticles may be null; every list and map must be present.
 */
data class LayoutSpecification(
    val enable: Boolean,
    val articleLayouts: List<ItemLayout>,
    val fragmentLayouts: List<FragmentLayout>,
    val ignoreArticles: ExpressionTreeNode?,
    val titleLayouts: List<ItemLayout>,
    val bannerLayouts: List<ItemLayout>,
    val colors: List<LayoutColor>,
    val fonts: List<FontFamily>,
    val textStyles: Map<String, TextStyle>,
    val dateFormats: Map<String, List<ConditionalDateFormat>>,
    val screenLayouts: List<ScreenLayout>,
    val bindings: List<ConditionalBindings>,
    val layoutModifiers: LayoutModifiers,
    val templates: List<Map<String, Template>>,
)
