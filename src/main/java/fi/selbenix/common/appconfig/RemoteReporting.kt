/*
 * Decides whether a remote reporting event is enabled or disabled by walking nested filter rules
 * read from JSON. Rules are consulted only when the event's service is listed or the services
 * include "*". The first non-null rule result in list order wins, and null means no rule decided.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.safeUncheckedCast

data class RemoteReporting(
    @SerializedName("services")
    val services: Collection<String>,
    @JsonAdapter(RuleDeserializer::class)
    @SerializedName("filter_rules")
    val filterRules: List<Rule>,
) {

    sealed class Action {
        object Enable : Action()
        object Disable : Action()
    }

    sealed class Matcher {
        object None : Matcher()
        object All : Matcher()

        data class ContextKey(
            val key: String
        ) : Matcher()

        data class ContextKeyValue(
            val key: String,
            val value: String
        ) : Matcher()

        data class MessagePrefix(
            val messagePrefix: String
        ) : Matcher()

        fun matches(event: RemoteReportingEvent): Boolean = when (this) {
            is None -> false
            is All -> true
            is ContextKey -> event.context?.safeUncheckedCast<Map<String, Any>>()?.containsKey(key) ?: false
            is ContextKeyValue -> event.context?.safeUncheckedCast<Map<String, String>>()?.let { it.containsKey(key) && it[key] == value } ?: false
            is MessagePrefix -> event.message.startsWith(messagePrefix)
        }
    }

    data class Rule(
        val action: Action,
        val matcher: Matcher,
        val filterRules: List<Rule> = emptyList()
    ) {
        // The first child rule that yields an action takes precedence over this rule's own action.
        fun action(event: RemoteReportingEvent): Action? {
            // A rule that does not match returns null even if its children would match, so
            // children can only refine their parent.
            if (!matcher.matches(event)) {
                return null
            }
            // Example: a Disable rule matching All, with one Enable child matching
            // MessagePrefix("net"), gives Enable for the message "net down" and Disable for "disk
            // full".
            val actionFromChildren: Action? = filterRules.firstNotNullOfOrNull { it.action(event) }
            return actionFromChildren ?: action
        }
    }

    fun action(event: RemoteReportingEvent): Action? {
        if ("*" in services || event.service in services) {
            return filterRules.firstNotNullOfOrNull { it.action(event) }
        }
        return null
    }
}
