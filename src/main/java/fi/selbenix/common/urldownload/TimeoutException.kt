package fi.selbenix.common.urldownload

import org.chromium.net.CronetException

/**
 * A request that ran past its connect, read or call timeout.
 */
class TimeoutException : CronetException("The request timed out", null)
