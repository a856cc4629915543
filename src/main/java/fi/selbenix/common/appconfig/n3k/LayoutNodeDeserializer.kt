/*
 * Turns a JSON object into a LayoutNode by checking for type keys in a fixed order and handing the
 * value under the first match to Gson for the matching node class. An object with several keys
 * takes the earliest one checked, so one holding both text and image becomes a Text node.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class LayoutNodeDeserializer : JsonDeserializer<LayoutNode> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): LayoutNode {
        // The context deserializes each nested node body through Gson's registered adapters.
        if (context == null) throw JsonParseException("Context required")

        // Also rejects arrays, primitives, JSON null and a null json.
        if (json !is JsonObject) throw JsonParseException("Expected a JSON object for LayoutNode, got $json")
        // The first key present decides the node type
        json.get("styling")?.let {
            return LayoutNode.StylingContent(context.deserialize<StylingContentNode>(it, StylingContentNode::class.java))
        }
        json.get("container")?.let {
            return LayoutNode.ContainerContent(context.deserialize<ContainerContentNode>(it, ContainerContentNode::class.java))
        }
        json.get("text")?.let {
            return LayoutNode.Text(context.deserialize<TextNode>(it, TextNode::class.java))
        }
        json.get("foreach")?.let {
            return LayoutNode.ForEach(context.deserialize<ForEachNode>(it, ForEachNode::class.java))
        }
        json.get("fragment")?.let {
            return LayoutNode.Fragment(context.deserialize<FragmentNode>(it, FragmentNode::class.java))
        }
        json.get("image")?.let {
            return LayoutNode.Image(context.deserialize<ImageNode>(it, ImageNode::class.java))
        }
        json.get("rectangle")?.let {
            return LayoutNode.Rectangle(context.deserialize<RectangleNode>(it, RectangleNode::class.java))
        }
        // Only the key's presence counts, so {"spacer": true} and {"spacer": {}} both give Spacer.
        if (json.get("spacer") != null) return LayoutNode.Spacer

        // Reached when none of the eight keys is present, including for an empty object.
        throw JsonParseException("Unrecognized LayoutNode type $json")
    }
}
