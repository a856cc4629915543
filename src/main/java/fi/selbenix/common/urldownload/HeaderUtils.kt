package fi.selbenix.common.urldownload

object HeaderUtils {
    /**
     * One value per header name: the values of a repeated header joined with ", ".
     */
    @JvmStatic
    fun getFlattenedHeaderFields(headers: Map<String, List<String>>): Map<String, String> {
        val flattened = HashMap<String, String>()
        for ((name, values) in headers) {
            // Example: Accept-Language with values [fi, en] becomes "fi, en". An empty value list
            // gives an empty string.
            flattened[name] = values.joinToString(", ")
        }
        return flattened
    }

    /**
     * Cronet rejects header names and values outside printable ASCII; such characters become '?'.
     */
    @JvmStatic
    fun lossyConvertToAscii(value: String): String {
        val builder = StringBuilder(value.length)
        for (c in value) {
            // Space through tilde and tab are kept, so "é" becomes "?".
            builder.append(if (c in ' '..'~' || c == '\t') c else '?')
        }
        return builder.toString()
    }
}
