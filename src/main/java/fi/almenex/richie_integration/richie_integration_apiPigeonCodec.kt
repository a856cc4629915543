/*
 * Extends the standard message codec with six custom types. Each is written as a one-byte tag
 * followed by a standard-encoded payload, and is read back by that same tag. Data classes travel
 * as the list from toList and are rebuilt with fromList, while the enum travels as its integer raw
 * value. The tags in readValueOfType and writeValue must stay paired, and unknown tags or values
 * fall through to the base codec.
 */
package fi.almenex.richie_integration

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import io.flutter.plugin.common.StandardMessageCodec

internal open class richie_integration_apiPigeonCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      // Enums travel as their raw value.
      129.toByte() -> {
        // A null payload yields null; otherwise the number is narrowed to Int before ofRaw maps it
        // back.
        return (readValue(buffer) as Number?)?.let {
          AnalyticsEventMessageType.ofRaw(it.toInt())
        }
      }
      130.toByte() -> {
        // The safe cast makes a payload that is not a list yield null instead of throwing.
        return (readValue(buffer) as? List<Any?>)?.let {
          EditionItem.fromList(it)
        }
      }
      131.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          EditionProductItem.fromList(it)
        }
      }
      132.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          CoverImageMessage.fromList(it)
        }
      }
      133.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          ProgressEventMessage.fromList(it)
        }
      }
      134.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          AnalyticsEventMessage.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is AnalyticsEventMessageType -> {
        stream.write(129)
        writeValue(stream, value.raw)
      }
      is EditionItem -> {
        stream.write(130)
        writeValue(stream, value.toList())
      }
      is EditionProductItem -> {
        stream.write(131)
        writeValue(stream, value.toList())
      }
      is CoverImageMessage -> {
        stream.write(132)
        writeValue(stream, value.toList())
      }
      is ProgressEventMessage -> {
        stream.write(133)
        writeValue(stream, value.toList())
      }
      is AnalyticsEventMessage -> {
        stream.write(134)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
