/*
 * Adds custom deserializers for configuration types to a caller-supplied Gson builder, so that
 * Gson uses them instead of reflection for those types, including when they appear as fields
 * inside plain data classes such as ForEachNode. The function only changes the builder it is given
 * and returns nothing. It has to run before the builder's create() call, because a Gson instance
 * built earlier does not pick up these adapters.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.GsonBuilder
import fi.selbenix.common.analytics.http.BoundParameter
import fi.selbenix.common.analytics.http.BoundParameterParser
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.ColorGroupDeserializer

/**
 * Each adapter is tied to exactly the class passed with it, because registerTypeAdapter does not
 * cover subclasses.
 */
fun registerTypeAdapters(gsonBuilder: GsonBuilder) {
    gsonBuilder.registerTypeAdapter(ColorVariantsOrReference::class.java, ColorVariantsOrReferenceDeserializer())
    gsonBuilder.registerTypeAdapter(ElementPadding::class.java, ElementPaddingDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionTreeAtom::class.java, ExpressionTreeAtomDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionTreeNode::class.java, ExpressionTreeNodeDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionOperator::class.java, ExpressionOperatorDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionTreeReferenceSpecifier::class.java, ExpressionTreeReferenceSpecifierDeserializer())
    gsonBuilder.registerTypeAdapter(LayoutNode::class.java, LayoutNodeDeserializer())
    gsonBuilder.registerTypeAdapter(LayoutSpecification::class.java, LayoutSpecificationDeserializer())
    gsonBuilder.registerTypeAdapter(ParsedPadding::class.java, ParsedPaddingDeserializer())
    gsonBuilder.registerTypeAdapter(TemplateBody::class.java, TemplateBodyDeserializer())
    gsonBuilder.registerTypeAdapter(TextStyle::class.java, TextStyleDeserializer())
    // These adapters do not all come from this package: BoundParameter uses a parser from the
    // analytics http package, and ColorGroup is handled by a deserializer from the parent
    // appconfig package.
    gsonBuilder.registerTypeAdapter(BoundParameter::class.java, BoundParameterParser())
    gsonBuilder.registerTypeAdapter(ChildLayout::class.java, ChildLayoutDeserializer())
    gsonBuilder.registerTypeAdapter(FlowAlignment::class.java, FlowAlignmentDeserializer())
    gsonBuilder.registerTypeAdapter(ColorGroup::class.java, ColorGroupDeserializer())
}
