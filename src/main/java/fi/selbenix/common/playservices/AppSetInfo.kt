/*
 * Holds an App Set ID and its scope, and empty() sets both to null.
 */
package fi.selbenix.common.playservices

data class AppSetInfo(
    val identifier: String?,
    val scope: Int?,
) {
    companion object {
        fun empty(): AppSetInfo {
            return AppSetInfo(null, null)
        }
    }
}
