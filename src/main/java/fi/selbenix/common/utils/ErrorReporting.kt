package fi.selbenix.common.utils

/**
 * An error reporting service: breadcrumbs, and reports of throwables or messages with an optional
 * titled context.
 */
interface ErrorReporting {
    fun addBreadcrumb(message: String)

    fun sendErrorReport(throwable: Throwable)

    /**
     * contextTitle and context are nullable, so a report can be sent without any context.
     */
    fun sendErrorReport(throwable: Throwable, contextTitle: String?, context: Any?)

    fun sendErrorReport(message: String)

    fun sendErrorReport(message: String, contextTitle: String?, context: Any?)
}
