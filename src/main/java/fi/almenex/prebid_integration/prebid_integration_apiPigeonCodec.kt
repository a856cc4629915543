/*
 * Extends the standard message codec so SizeEvent and PrebidAdData can cross the channel. Each is
 * written as a tag byte followed by its toList() list, and read back by matching the tag and
 * passing the list to fromList. All other values use the standard handling.
 */
package fi.almenex.prebid_integration

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import io.flutter.plugin.common.StandardMessageCodec

internal open class prebid_integration_apiPigeonCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      129.toByte() -> {
        // A payload that is not a list yields null instead of an object.
        return (readValue(buffer) as? List<Any?>)?.let {
          SizeEvent.fromList(it)
        }
      }
      130.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          PrebidAdData.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is SizeEvent -> {
        stream.write(129)
        writeValue(stream, value.toList())
      }
      is PrebidAdData -> {
        stream.write(130)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
