/*
 * Delegates initializePrebid to initSdk on the PrebidEventManager singleton and turns its boolean
 * outcome into a Result for the Flutter callback.
 */
package fi.almenex.prebid_integration

import android.content.Context

class PrebidApiImpl(private val context: Context) : PrebidApi {
  override fun initializePrebid(accountID: String, serverUrl: String, isDebug: Boolean, callback: (Result<Unit>) -> Unit) {
    PrebidEventManager
      .getInstance()
      .initSdk(
          context,
          accountID,
          serverUrl,
          isDebug
      ) { initSuccess ->
        if (initSuccess) {
          callback(Result.success(Unit))
        } else {
          // The failure carries only the code, with no message or details.
          callback(Result.failure(FlutterError("failedToInitialize")))
        }
      }
  }
}
