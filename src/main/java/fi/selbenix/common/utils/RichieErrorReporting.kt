package fi.selbenix.common.utils

import fi.selbenix.common.Log

/**
 * This is the error reporting utility for the SDK.
 */
public object RichieErrorReporting : ErrorReporting {
    /**
     * Null until configure() is called; every report and breadcrumb made before then is dropped
     * after logging.
     */
    private var errorReporter: ErrorReporting? = null

    /**
     * Adds a breadcrumb message by passing it to the configured error reporting service.
     *
     * @param message String containing the breadcrumb message.
     */
    public override fun addBreadcrumb(message: String) {
        // Logged locally first, so the breadcrumb is visible in the log even when no reporter is
        // configured.
        Log.debug { message }

        // Copied to a local so the null check smart-casts; the mutable property itself cannot be
        // smart-cast.
        val errorReporter = errorReporter
        if (errorReporter == null) {
            Log.info { "Error reporter not set." }
            return
        }
        errorReporter.addBreadcrumb(message)
    }

    /**
     * Configures the error reporter.
     */
    public fun configure(errorReporter: ErrorReporting) {
        // First configuration wins: later calls are ignored and only logged, so the reporter
        // cannot be replaced.
        if (this.errorReporter != null) {
            Log.info { "Error reporter has been set." }
            return
        }

        this.errorReporter = errorReporter
    }

    /**
     * Sends an error report by passing a [Throwable] to the configured error reporting service.
     */
    public override fun sendErrorReport(throwable: Throwable) {
        sendErrorReport(throwable, contextTitle = null, context = null)
    }

    /**
     * Sends an error report by passing a [Throwable] to the configured error reporting service.
     */
    public override fun sendErrorReport(throwable: Throwable, contextTitle: String?, context: Any?) {
        val errorReporter = errorReporter
        if (errorReporter == null) {
            Log.info { "Error reporter not set." }
            return
        }
        // A null title is replaced with "Context", so the configured reporter always receives a
        // non-null title.
        errorReporter.sendErrorReport(throwable, contextTitle ?: "Context", context)
    }

    /**
     * Sends an error report by passing a Message to the configured error reporting service.
     */
    public override fun sendErrorReport(message: String) {
        sendErrorReport(message, contextTitle = null, context = null)
    }

    /**
     * Sends an error report by passing a Message to the configured error reporting service.
     */
    public override fun sendErrorReport(message: String, contextTitle: String?, context: Any?) {
        val errorReporter = errorReporter
        if (errorReporter == null) {
            Log.info { "Error reporter not set." }
            return
        }
        // Same defaulting as the Throwable overload: a null title becomes "Context".
        errorReporter.sendErrorReport(message, contextTitle ?: "Context", context)
    }

    /**
     * Sends an error report with a title, a summary as the context title and user info as the
     * context.
     */
    public fun sendErrorReport(title: String, summary: String?, userInfo: Map<String, Any?>?) {
        sendErrorReport(message = title, contextTitle = summary, context = userInfo)
    }
}
