package fi.almenex.native_webview

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Generated class from Pigeon that represents Flutter messages that can be called from Kotlin:
 * the web views' player status and content height, sent from native code to Dart.
 */
class NativeWebViewFlutterApi(
    private val binaryMessenger: BinaryMessenger,
    private val messageChannelSuffix: String = ""
) {
    companion object {
        /** The codec used by NativeWebViewFlutterApi. */
        val codec: MessageCodec<Any?> by lazy {
            // Lazy and held in the companion, so all instances share one codec.
            native_webview_apiPigeonCodec()
        }
    }

    fun webviewEvent(eventArg: WebviewEvent, callback: (Result<Unit>) -> Unit) {
        send("webviewEvent", eventArg, callback)
    }

    fun contentHeightChanged(eventArg: HeightEvent, callback: (Result<Unit>) -> Unit) {
        send("contentHeightChanged", eventArg, callback)
    }

    private fun send(method: String, eventArg: Any, callback: (Result<Unit>) -> Unit) {
        // Example: method "webviewEvent" with suffix "a" gives
        // "dev.flutter.pigeon.native_webview.NativeWebViewFlutterApi.webviewEvent.a"; an empty
        // suffix adds nothing. The name must match the Dart side.
        val channelName = "dev.flutter.pigeon.native_webview.NativeWebViewFlutterApi.$method${if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""}"
        val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
        // The argument goes as a one-element list, the argument list the Dart handler reads.
        channel.send(listOf(eventArg)) {
            // Pigeon replies with a one-element list on success and with [code, message, details]
            // on error; any non-list reply means the Dart side had no handler.
            if (it is List<*>) {
                if (it.size > 1) {
                    // Code and message are strings; details may be null.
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
