/*
 * Declares the calls Dart makes into the native session and wires each one to its own message
 * channel. setUp decodes the positional argument list, calls the implementation and replies.
 * Asynchronous methods reply when their callback runs; synchronous ones reply at once with their
 * return value or thrown error. When it detaches, the plugin calls setUp again with null, which
 * clears every channel.
 */
package fi.almenex.richie_integration

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface RichieIntegrationSessionApi {
  /**
   * Methods taking a callback may answer later; the others answer as soon as they return.
   */
  fun initialize(richieId: String, maxZoomFactor: Double, callback: (Result<Unit>) -> Unit)
  fun setRichieToken(token: String)
  fun setMaxZoomFactor(maxZoomFactor: Double)
  fun getProducts(callback: (Result<List<EditionProductItem?>>) -> Unit)
  fun updateData(callback: (Result<Unit>) -> Unit)
  fun getEditions(productTags: List<String>?, startTimestamp: Long?, endTimestamp: Long?, pageSize: Long?, callback: (Result<List<EditionItem?>>) -> Unit)
  fun getEditionsForIds(editionIds: List<String>, callback: (Result<List<EditionItem?>>) -> Unit)
  fun getAllEditions(callback: (Result<List<EditionItem?>>) -> Unit)
  fun getDownloadedEditions(callback: (Result<List<EditionItem?>>) -> Unit)
  fun isEditionDownloaded(editionId: String): Boolean
  fun downloadEdition(editionId: String, callback: (Result<Unit>) -> Unit)
  fun cancelDownload(editionId: String): Boolean
  fun deleteEdition(editionId: String, callback: (Result<Unit>) -> Unit)
  fun deleteEditionsBefore(timestamp: Long)
  fun deleteAllEditions(callback: (Result<Boolean>) -> Unit)
  fun openEdition(editionId: String, page: Long?, callback: (Result<Unit>) -> Unit)
  fun getCoverImage(msg: CoverImageMessage, callback: (Result<ByteArray?>) -> Unit)

  companion object {
    /** The codec used by RichieIntegrationSessionApi. */
    val codec: MessageCodec<Any?> by lazy {
      // Uses the same codec class as RichieIntegrationEventApi, so both directions read and write
      // the same custom types.
      richie_integration_apiPigeonCodec()
    }

    /**
     * Sets up an instance of `RichieIntegrationSessionApi` to handle messages through the
     * `binaryMessenger`; a null api removes the handlers.
     */
    @JvmOverloads
    @Suppress("UNCHECKED_CAST")
    fun setUp(binaryMessenger: BinaryMessenger, api: RichieIntegrationSessionApi?, messageChannelSuffix: String = "") {
      // Example: suffix x turns the initialize channel into the base name followed by
      // .initialize.x; an empty suffix leaves the base name as is.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      // One channel per method; the message is the argument list (null for a method without
      // arguments).
      fun handle(method: String, handler: (args: List<Any?>, reply: BasicMessageChannel.Reply<Any?>) -> Unit) {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.richie_integration.RichieIntegrationSessionApi.$method$separatedMessageChannelSuffix", codec)
        // A null message, as sent for a method without arguments, becomes an empty argument list.
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            handler(message as List<Any?>? ?: listOf(), reply)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      // Asynchronous methods answer once their callback runs; failures are wrapped so Flutter
      // receives a platform error instead of a hanging call.
      fun <T> answer(reply: BasicMessageChannel.Reply<Any?>): (Result<T>) -> Unit = { result ->
        val error = result.exceptionOrNull()
        if (error != null) {
          reply.reply(wrapError(error))
        } else {
          // A Unit result goes back as null, like a method without a return value.
          val value = result.getOrNull()
          reply.reply(wrapResult(if (value is Unit) null else value))
        }
      }
      // Synchronous methods answer at once; what they throw goes back as the error.
      fun answerNow(reply: BasicMessageChannel.Reply<Any?>, call: () -> Any?) {
        // The argument casts run inside call, so a wrong argument type also comes back as an error
        // reply.
        val wrapped: List<Any?> = try {
          wrapResult(call())
        } catch (exception: Throwable) {
          wrapError(exception)
        }
        reply.reply(wrapped)
      }
      // This list must name every method of the interface, or that method's channel keeps its old
      // handler after detaching; the empty lambdas are never called, because handle ignores them
      // when api is null.
      if (api == null) {
        listOf("initialize", "setRichieToken", "setMaxZoomFactor", "getProducts", "updateData", "getEditions",
          "getEditionsForIds", "getAllEditions", "getDownloadedEditions", "isEditionDownloaded", "downloadEdition",
          "cancelDownload", "deleteEdition", "deleteEditionsBefore", "deleteAllEditions", "openEdition", "getCoverImage"
        ).forEach { handle(it) { _, _ -> } }
        // After this return, api is smart-cast to non-null for the handlers below.
        return
      }
      // Arguments arrive in declaration order: richieId at index 0, maxZoomFactor at index 1.
      handle("initialize") { args, reply ->
        api.initialize(args[0] as String, args[1] as Double, answer(reply))
      }
      // The lambda returns null, so the reply carries no value, as for the other methods returning
      // nothing.
      handle("setRichieToken") { args, reply ->
        answerNow(reply) { api.setRichieToken(args[0] as String); null }
      }
      handle("setMaxZoomFactor") { args, reply ->
        answerNow(reply) { api.setMaxZoomFactor(args[0] as Double); null }
      }
      handle("getProducts") { _, reply ->
        api.getProducts(answer(reply))
      }
      handle("updateData") { _, reply ->
        api.updateData(answer(reply))
      }
      // Any of the four filters may arrive as null and is passed on as is.
      handle("getEditions") { args, reply ->
        api.getEditions(args[0] as List<String>?, args[1] as Long?, args[2] as Long?, args[3] as Long?, answer(reply))
      }
      handle("getEditionsForIds") { args, reply ->
        api.getEditionsForIds(args[0] as List<String>, answer(reply))
      }
      handle("getAllEditions") { _, reply ->
        api.getAllEditions(answer(reply))
      }
      handle("getDownloadedEditions") { _, reply ->
        api.getDownloadedEditions(answer(reply))
      }
      // The Boolean return value is the reply, wrapped as a one-element list.
      handle("isEditionDownloaded") { args, reply ->
        answerNow(reply) { api.isEditionDownloaded(args[0] as String) }
      }
      handle("downloadEdition") { args, reply ->
        api.downloadEdition(args[0] as String, answer(reply))
      }
      handle("cancelDownload") { args, reply ->
        answerNow(reply) { api.cancelDownload(args[0] as String) }
      }
      handle("deleteEdition") { args, reply ->
        api.deleteEdition(args[0] as String, answer(reply))
      }
      // Returns nothing, so it replies null once the deletion call returns.
      handle("deleteEditionsBefore") { args, reply ->
        answerNow(reply) { api.deleteEditionsBefore(args[0] as Long); null }
      }
      handle("deleteAllEditions") { _, reply ->
        api.deleteAllEditions(answer(reply))
      }
      handle("openEdition") { args, reply ->
        api.openEdition(args[0] as String, args[1] as Long?, answer(reply))
      }
      // The codec must have read the argument as a CoverImageMessage, or this cast throws.
      handle("getCoverImage") { args, reply ->
        api.getCoverImage(args[0] as CoverImageMessage, answer(reply))
      }
    }
  }
}
