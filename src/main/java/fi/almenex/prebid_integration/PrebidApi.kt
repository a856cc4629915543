/*
 * Declares the prebid initialization call that Flutter can make and binds it to a message channel.
 * setUp registers a handler that unpacks the message's argument list and calls initializePrebid.
 * It then replies through the callback with either a wrapped error or a wrapped null result.
 */
package fi.almenex.prebid_integration

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface PrebidApi {
  fun initializePrebid(accountID: String, serverUrl: String, isDebug: Boolean, callback: (Result<Unit>) -> Unit)

  companion object {
    /** The codec used by PrebidApi. */
    val codec: MessageCodec<Any?> by lazy {
      prebid_integration_apiPigeonCodec()
    }
    /** Sets up an instance of `PrebidApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    @Suppress("UNCHECKED_CAST")
    fun setUp(binaryMessenger: BinaryMessenger, api: PrebidApi?, messageChannelSuffix: String = "") {
      // For example, suffix "ads" gives a channel name ending in "initializePrebid.ads"; an empty
      // suffix adds nothing.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.prebid_integration.PrebidApi.initializePrebid$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Arguments arrive by position: index 0 is the account ID, 1 the server URL and 2 the
            // debug flag.
            val accountIDArg = args[0] as String
            val serverUrlArg = args[1] as String
            val isDebugArg = args[2] as Boolean
            api.initializePrebid(accountIDArg, serverUrlArg, isDebugArg) { result: Result<Unit> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(wrapError(error))
              } else {
                reply.reply(wrapResult(null))
              }
            }
          }
        } else {
          // A null api removes any handler already registered on this channel name.
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
