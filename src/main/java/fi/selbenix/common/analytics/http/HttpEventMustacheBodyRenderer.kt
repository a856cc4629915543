package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Escapers
import com.samskivert.mustache.Mustache

/**
 * Renders the mustache templates of the analytics configuration (url, headers, body) against an
 * event's context. Values are inserted as they are, or escaped for a JSON string when the template
 * is a JSON body; a variable missing from the context renders as empty.
 */
object HttpEventMustacheBodyRenderer {
    /**
     * The backslash pair must come first, or the backslashes added by later pairs would be doubled
     * again. For example, a"b renders as a\"b.
     */
    private val jsonStringEscaper = Escapers.simple(
        arrayOf("\\", "\\\\"),
        arrayOf("\"", "\\\""),
        arrayOf("\n", "\\n"),
        arrayOf("\r", "\\r"),
        arrayOf("\t", "\\t"),
        arrayOf("\b", "\\b"),
        arrayOf("\u000c", "\\f"),
    )
    /**
     * defaultValue("") renders both missing and null variables as empty instead of throwing.
     */
    private val plainCompiler = Mustache.compiler().withEscaper(Escapers.NONE).defaultValue("")
    private val jsonCompiler = Mustache.compiler().withEscaper(jsonStringEscaper).defaultValue("")

    /**
     * Null for a null template; a null context renders every variable as empty.
     */
    fun renderTemplate(template: String?, context: Map<String, Any?>?, jsonEscape: Boolean): String? {
        template ?: return null
        val compiler = if (jsonEscape) jsonCompiler else plainCompiler
        // The template is compiled again on every call.
        return compiler.compile(template).execute(context ?: emptyMap<String, Any?>())
    }
}
