package fi.selbenix.common.urldownload

import org.chromium.net.CronetException

/**
 * The server answered 416 to a resumed (Range) request.
 */
class UnsatisfiableRangeException : CronetException("The requested range is not satisfiable", null)
