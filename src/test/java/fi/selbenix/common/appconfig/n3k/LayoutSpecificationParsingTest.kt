/*
 * Parses a hand-written layout specification JSON with a Gson set up by registerTypeAdapters and
 * walks the resulting node tree. The num helper and the styling and spec templates build that
 * JSON, and spec(enable) changes only the top-level flag. The first test checks that short keys
 * and codes map to typed values. Operators become ExpressionOperator, "l" becomes FloatSide.LEFT
 * and "fh" becomes FLOW_HORIZONTAL, unit objects carry a SizeUnit, and colors are name lists. Text
 * styles and templates come back in their value or expression forms. The second test checks that a
 * false enable flag, or a single unknown operator, makes the whole result null rather than a
 * partial tree.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutSpecificationParsingTest {
    /**
     * All parsing below goes through the adapters that registerTypeAdapters adds to this builder.
     */
    private val gson: Gson = GsonBuilder().also { registerTypeAdapters(it) }.create()

    /**
     * Wraps a number as an expression atom, so num(2) gives {"atom":{"number":2}}, the form used
     * wherever the spec expects an expression.
     */
    private fun num(n: Number) = """{"atom":{"number":$n}}"""

    /**
     * One styling node with padding in both forms, a fixed value vertically and an expression
     * horizontally, plus three children in the order text, rectangle, foreach; the destructuring
     * in the first test depends on that order.
     */
    private val styling = """{
        "columnSpan": ${num(2)}, "bindings": [], "squeezeOrder": [], "float": "l",
        "padding": {"directional": {"v": {"value": {"v": 8, "u": "pt"}}, "h": {"expression": ${num(4)}}}},
        "content": {"content": [
          {"text": {"source": {"atom": {"ref": {"name": "article", "specifier": {"name": ["title", true]}}}},
                    "textStyle": {"atom": {"string": "headline"}}}},
          {"rectangle": {"height": {"atom": {"n_u": {"n": 1, "u": "px"}}},
                         "gradient": {"kind": "linear", "startPoint": {"x": 0, "y": 0}, "endPoint": {"x": 0, "y": 1},
                                      "colors": [{"position": 0.5, "color": ["accent"]}]}}},
          {"foreach": {"source": {"atom": {"ref": {"name": "items"}}}, "childLayout": {"fh": {}}, "flowAlignment": {"c": 1},
                       "content": {"content": [{"spacer": {}}]}}}
        ]}
    }"""

    /**
     * The article layout's condition reads width >= 2 * 160; the test checks the parsed tree only
     * and never evaluates it.
     */
    private fun spec(enable: Boolean) = """{
        "enable": $enable,
        "articleLayouts": [{"conditional": {"operation": {"operator": ">=",
            "operands": [{"atom": {"ref": {"name": "width"}}}, {"operation": {"operator": "*", "operands": [${num(2)}, ${num(160)}]}}]}},
            "content": $styling}],
        "fragmentLayouts": [], "titleLayouts": [], "bannerLayouts": [],
        "colors": [{"name": ["accent"], "variants": {"light": {"r": 1, "g": 0, "b": 0, "a": 1}, "dark": {"r": 0, "g": 0, "b": 1, "a": 1}}}],
        "fonts": [{"familyName": "Serif", "sources": [{"file": "serif.ttf", "style": "italic", "weight": 400}]}],
        "textStyles": {
          "headline": {"value": {"alignment": "center", "color": {"ref": ["accent"]}, "family": "Serif",
                                 "size": ${num(20)}, "style": "normal", "weight": 700}},
          "dynamic": {"expr": {"atom": {"string": "headline"}}}
        },
        "conditionalDateFormats": {"short": [{"conditional": ${num(1)}, "dateFormat": {"pattern": "d.M.", "localize": false}}]},
        "screenLayouts": [], "bindings": [],
        "layoutModifiers": {"forceUniformHeight": [], "reorderSmallGroupItems": {"rules": [{"condition": ${num(1)}, "rule": "flowTwoColumns"}]}},
        "templates": [{"bold": {"parameters": ["size"], "body": {"textStyle": {"weight": ${num(700)}}}}}]
    }"""

    @Test
    fun parsesALayoutSpecificationIntoItsNodes() {
        val spec = gson.fromJson(spec(enable = true), LayoutSpecification::class.java)

        val layout = spec.articleLayouts.single()
        // A binary operation exposes its first operand as left and its second as right.
        val condition = layout.conditional.asOperation!!
        assertEquals(ExpressionOperator.GTE, condition.op)
        assertEquals("width", condition.left.asAtom!!.atom.getAsReference()!!.reference.name)
        assertEquals(ExpressionOperator.MULTIPLICATION, condition.right.asOperation!!.op)

        val styling = layout.content
        assertEquals(FloatSide.LEFT, styling.float)
        val padding = styling.padding!!.getAsDirectional()!!
        assertEquals(ParsedPadding.Value(8.0, SizeUnit.PT), padding.vertical)
        // The horizontal padding is an expression whose atom is the number 4, read back as a
        // Double.
        assertEquals(4.0, padding.horizontal.asExpression!!.expr.asAtom!!.atom.getAsNumber()!!.number, 0.0)

        // Destructuring takes the first three children, and each cast below fails the test if a
        // node type or the order differs.
        val (text, rectangle, forEach) = styling.content.content
        val source = (text as LayoutNode.Text).node.source!!.asAtom!!.atom.getAsReference()!!.reference
        // The JSON ["title", true] becomes a Name specifier marked optional, with null in its
        // second field.
        assertEquals(ExpressionTreeReferenceSpecifier.Name("title", null, optional = true), source.specifier)
        val rect = (rectangle as LayoutNode.Rectangle).node
        assertEquals(ExpressionTreeAtom.NumberAndUnit(1.0, SizeUnit.PX), rect.height.asAtom!!.atom)
        assertEquals(
            ParsedGradient(GradientKind.LINEAR, GradientPoint(0.0, 0.0), GradientPoint(0.0, 1.0), listOf(GradientColor(0.5, listOf("accent")))),
            rect.gradient
        )
        val each = (forEach as LayoutNode.ForEach).node
        assertEquals(ChildLayout.FLOW_HORIZONTAL, each.childLayout)
        assertEquals(FlowAlignment.CENTER, each.flowAlignment)
        assertEquals(LayoutNode.Spacer, each.content.content.single())

        // A text style is either a plain value or an expression; "headline" is the value form and
        // "dynamic" the expression form.
        val headline = spec.textStyles.getValue("headline").asValue!!.value
        assertEquals(TextAlignment.CENTER, headline.alignment)
        assertEquals(listOf("accent"), headline.color.asRef!!.reference)
        assertEquals(700, headline.weight)
        assertEquals("headline", spec.textStyles.getValue("dynamic").asExpression!!.expr.asAtom!!.atom.getAsString()!!.string)

        // The dark variant is r=0, g=0, b=1, a=1; packed with alpha in the top byte, that is
        // 0xFF0000FF.
        assertEquals(0xFF0000FF.toInt(), spec.colors.single().variants.dark.getAsColorInt())
        assertEquals(FontStyle.ITALIC, spec.fonts.single().sources.single().style)
        // The JSON key conditionalDateFormats is read into dateFormats.
        assertEquals("d.M.", spec.dateFormats.getValue("short").single().dateFormat.pattern)
        assertEquals(
            LayoutModifiers.SmallGroupItemReordering.Rule.FLOW_TWO_COLUMNS,
            spec.layoutModifiers.reorderSmallGroupItems!!.rules.single().rule
        )
        val bold = spec.templates.single().getValue("bold")
        assertEquals(listOf("size"), bold.parameters)
        // Inside a template the weight is an expression, unlike the plain Int 700 in the headline
        // style, so it is read back as a Double.
        assertEquals(700.0, bold.body.asTextStyle!!.textStyleTemplate.weight!!.asAtom!!.atom.getAsNumber()!!.number, 0.0)
    }

    @Test
    fun aDisabledOrBrokenSpecificationIsNull() {
        // A disabled specification parses to null, not to an object whose enable flag is false.
        assertNull(gson.fromJson(spec(enable = false), LayoutSpecification::class.java))
        // An unknown operator anywhere discards the whole specification.
        assertNull(gson.fromJson(spec(enable = true).replace("\">=\"", "\"=>\""), LayoutSpecification::class.java))
    }
}
