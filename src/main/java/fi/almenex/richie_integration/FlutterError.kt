/*
 * A Throwable carrying an error code, an optional message and any details.
 */
package fi.almenex.richie_integration

class FlutterError (
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()
