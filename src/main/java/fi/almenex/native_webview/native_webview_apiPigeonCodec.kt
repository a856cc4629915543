/*
 * Extends Flutter's standard codec with the plugin's enums and data classes. Each is written as a
 * tag byte followed by a standard value, and read back by switching on that tag.
 */
package fi.almenex.native_webview

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import io.flutter.plugin.common.StandardMessageCodec

internal open class native_webview_apiPigeonCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      // Enums travel as their raw value.
      129.toByte() -> {
        return (readValue(buffer) as Number?)?.let {
          ContentType.ofRaw(it.toInt())
        }
      }
      130.toByte() -> {
        // Example: raw 1 reads back as PLAYING, while raw 7 matches no Status and reads back as
        // null.
        return (readValue(buffer) as Number?)?.let {
          Status.ofRaw(it.toInt())
        }
      }
      131.toByte() -> {
        // Data classes travel as their toList() field list; a payload that is not a list reads
        // back as null instead of failing.
        return (readValue(buffer) as? List<Any?>)?.let {
          FlowplayerContent.fromList(it)
        }
      }
      132.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          HtmlContent.fromList(it)
        }
      }
      133.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          HeightEvent.fromList(it)
        }
      }
      134.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          WebviewEvent.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  /**
   * Every tag written here must match its case in readValueOfType, or the value is decoded as the
   * wrong type.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is ContentType -> {
        stream.write(129)
        writeValue(stream, value.raw)
      }
      is Status -> {
        stream.write(130)
        writeValue(stream, value.raw)
      }
      is FlowplayerContent -> {
        stream.write(131)
        writeValue(stream, value.toList())
      }
      is HtmlContent -> {
        stream.write(132)
        writeValue(stream, value.toList())
      }
      is HeightEvent -> {
        stream.write(133)
        writeValue(stream, value.toList())
      }
      is WebviewEvent -> {
        stream.write(134)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
