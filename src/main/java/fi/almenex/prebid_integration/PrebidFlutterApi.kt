package fi.almenex.prebid_integration

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Generated class from Pigeon that represents Flutter messages that can be called from Kotlin.
 * This class is responsible for sending messages from the native Android code to the Flutter side.
 *
 * @property binaryMessenger The binary messenger used for channel communication.
 * @property messageChannelSuffix Optional suffix appended to channel names for isolation.
 */
class PrebidFlutterApi(
    private val binaryMessenger: BinaryMessenger,
    private val messageChannelSuffix: String = ""
) {
    companion object {
        /**
         * The codec used for communication between Flutter and native.
         */
        val codec: MessageCodec<Any?> by lazy {
            prebid_integration_apiPigeonCodec()
        }
    }

    /**
     * Sends a [SizeEvent] to the Flutter side.
     * This method is invoked whenever the size of a loaded Prebid banner ad changes.
     *
     * @param eventArg The size event to send, containing ad dimensions.
     * @param callback Callback invoked with success or failure to deliver the message.
     */
    fun sizeChanged(eventArg: SizeEvent, callback: (Result<Unit>) -> Unit) {
        // The suffix keeps channels from different plugin instances apart; an empty suffix adds
        // nothing to the name.
        val channelName = "dev.flutter.pigeon.prebid_integration.PrebidFlutterApi.sizeChanged${if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""}"
        val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
        channel.send(listOf(eventArg)) {
            // Pigeon replies with a one-element list on success and with [code, message, details]
            // on error; any non-list reply means the Dart side had no handler.
            if (it is List<*>) {
                if (it.size > 1) {
                    callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
                } else {
                    callback(Result.success(Unit))
                }
            } else {
                callback(Result.failure(createConnectionError(channelName)))
            }
        }
    }
}
