/*
 * Throwable carrying an error code, optional message and optional details for failures.
 */
package fi.almenex.prebid_integration

class FlutterError (
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()
