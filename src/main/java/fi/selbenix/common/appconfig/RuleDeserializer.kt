/*
 * Converts a JSON array of rule objects into a list of RemoteReporting.Rule for Gson. Each object
 * yields an action, a matcher and, recursively, its own nested filter_rules list.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

internal class RuleDeserializer : JsonDeserializer<List<RemoteReporting.Rule>?> {
    private fun action(item: JsonObject): RemoteReporting.Action {
        val actionRawValue = item.get("action").asString
        // The action text is compared case-insensitively, so "Enable" and "ENABLE" both give
        // Enable; any other text throws IllegalStateException through error.
        return when (actionRawValue.lowercase()) {
            "enable" -> RemoteReporting.Action.Enable
            "disable" -> RemoteReporting.Action.Disable
            else -> error("Unknown action: ${item.get("action")}")
        }
    }

    private fun filterRules(json: JsonElement): List<RemoteReporting.Rule> {
        // The input must be an array of JSON objects; asJsonArray or asJsonObject throw otherwise.
        val data = json.asJsonArray.map { it.asJsonObject }
        return data.map { item ->
            val action = action(item)
            val matcher = matcher(item)
            // Nested rules are read only when filter_rules exists and is an array; otherwise the
            // rule gets an empty list.
            val filterRules = if (item.has("filter_rules") && item.get("filter_rules").isJsonArray) filterRules(item.get("filter_rules")
                    .asJsonArray) else emptyList()

            RemoteReporting.Rule(action, matcher, filterRules)
        }
    }

    private fun matcher(item: JsonObject): RemoteReporting.Matcher {
        // The keys are checked in a fixed order: all set to true, then context_key (with
        // context_value when present), then message_has_prefix. An item with none of them gets
        // None, so {"context_key":"a","message_has_prefix":"x"} yields ContextKey("a").
        return if (item.has("all") && item.get("all").asBoolean) {
            RemoteReporting.Matcher.All
        } else if (item.has("context_key")) {
            val key = item.get("context_key").asString

            if (item.has("context_value")) {
                val value = item.get("context_value").asString
                RemoteReporting.Matcher.ContextKeyValue(key, value)
            } else {
                RemoteReporting.Matcher.ContextKey(key)
            }
        } else if (item.has("message_has_prefix")) {
            RemoteReporting.Matcher.MessagePrefix(item.get("message_has_prefix").asString)
        } else {
            RemoteReporting.Matcher.None
        }
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): List<RemoteReporting.Rule>? {
        return filterRules(json)
    }
}
