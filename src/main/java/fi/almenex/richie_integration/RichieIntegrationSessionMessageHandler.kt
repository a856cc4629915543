/*
 * Implements RichieIntegrationSessionApi by forwarding each call to the RichieSessionManager from
 * getInstance and turning its answers into Result values or thrown FlutterError codes. initialize
 * must succeed first: most later calls check isInitialized and report ERROR_NOT_INITIALIZED, but
 * setMaxZoomFactor and deleteEditionsBefore just return, and setRichieToken forwards without
 * checking. Asynchronous calls answer through their callback, while the two synchronous ones,
 * isEditionDownloaded and cancelDownload, throw instead. Calls about one edition look it up by its
 * string id through getEdition and report a missing edition as ERROR_INVALID_UUID. Manager
 * editions reach the caller only after conversion through editionItemFor.
 */
package fi.almenex.richie_integration

import android.app.Application
import android.content.Context
import fi.selbenix.common.IntSize
import java.util.Date
import java.util.UUID

/**
 * Holds only the Context; its applicationContext is what initialize passes on, so the handler's
 * own Context lifetime does not reach the manager there.
 */
class RichieIntegrationSessionMessageHandler(
    private val context: Context
) : RichieIntegrationSessionApi {

    /**
     * The manager is fetched again on every use instead of being kept in a field, so each method
     * sees whatever instance getInstance returns at that moment.
     */
    internal fun manager(): RichieSessionManager = RichieSessionManager.getInstance()

    override fun initialize(
        richieId: String,
        maxZoomFactor: Double,
        callback: (Result<Unit>) -> Unit
    ) {
        // The application context is cast to Application because that is the type passed to
        // initializeEditions; the cast throws ClassCastException if it is not one.
        manager().initializeEditions(
            richieId,
            maxZoomFactor,
            context.applicationContext as Application,
        ) { success ->
            if (success) {
                callback(Result.success(Unit))
            } else {
                // A false result carries no cause, so the error has only the code, with null
                // message and details.
                callback(Result.failure(
                    FlutterError(
                        ERROR_FAILED_TO_INITIALIZE,
                        null,
                        null,
                    )
                ))
            }
        }
    }

    override fun setRichieToken(token: String) {
        manager().setRichieToken(context, token)
    }

    override fun setMaxZoomFactor(maxZoomFactor: Double) {
        // Before initialization the new factor is dropped without any error, since this call has
        // no way to report one.
        if (!manager().isInitialized()) return

        manager().setMaxZoomFactor(maxZoomFactor)
    }

    override fun getProducts(
        callback: (Result<List<EditionProductItem?>>) -> Unit
    ) {
        // Every callback method repeats this guard and answers once with ERROR_NOT_INITIALIZED,
        // never reaching the manager.
        if (!manager().isInitialized()) {
            callback(Result.failure(
                FlutterError(
                    ERROR_NOT_INITIALIZED,
                    null,
                    null,
                )
            ))
            return
        }

        manager().getProducts { products ->
            callback(Result.success(products.map {
                // Only displayName and tag are carried over to the Dart-side item.
                EditionProductItem(it.displayName, it.tag)
            }))
        }
    }

    override fun updateData(callback: (Result<Unit>) -> Unit) {
        if (!manager().isInitialized()) {
            callback(Result.failure(
                FlutterError(
                    ERROR_NOT_INITIALIZED,
                    null,
                    null,
                )
            ))
            return
        }
        manager().updateData { success ->
            if (success) {
                callback(Result.success(Unit))
            } else {
                callback(Result.failure(
                    FlutterError(
                        ERROR_FAILED_TO_UPDATE,
                        null,
                        null,
                    )
                ))
            }
        }
    }

    override fun getEditions(
        productTags: List<String>?,
        startTimestamp: Long?,
        endTimestamp: Long?,
        pageSize: Long?,
        callback: (Result<List<EditionItem?>>) -> Unit
    ) {
        if (!manager().isInitialized()) {
            callback(Result.failure(
                FlutterError(
                    ERROR_NOT_INITIALIZED,
                    null,
                    null,
                )
            ))
            return
        }
        // Timestamps are read as milliseconds since the epoch by Date(Long), and null stays null.
        // pageSize.toInt keeps only the low 32 bits, so 4294967306 becomes 10.
        manager().getEditions(
            productTags,
            startTimestamp?.let { Date(it) },
            endTimestamp?.let { Date(it) },
            pageSize?.toInt(),
        ) { editions ->
            callback(
                Result.success(
                    editions.map { manager().editionItemFor(it) }
                )
            )
        }
    }

    override fun getEditionsForIds(
        editionIds: List<String>,
        callback: (Result<List<EditionItem?>>) -> Unit
    ) {
        if (!manager().isInitialized()) {
            callback(Result.failure(
                FlutterError(
                    ERROR_NOT_INITIALIZED,
                    null,
                    null,
                )
            ))
            return
        }
        // Filtering happens here over the full list, so the result follows getAllEditions order,
        // unknown ids are dropped without error and repeated ids give one entry.
        manager().getAllEditions { result ->
            val exception = result.exceptionOrNull()
            if (exception != null) {
                // The manager's exception is passed on as is, not wrapped in a FlutterError code.
                callback(Result.failure(exception))
            } else {
                // Matching compares edition.id.toString() with the given strings exactly, so an id
                // in another text form does not match.
                val editions = result.getOrThrow().filter { edition ->
                    editionIds.contains(edition.id.toString())
                }
                callback(Result.success(
                    editions.map { manager().editionItemFor(it) }
                ))
            }
        }
    }

    override fun getAllEditions(
        callback: (Result<List<EditionItem?>>) -> Unit
    ) {
        if (!manager().isInitialized()) {
            callback(Result.failure(
                FlutterError(
                    ERROR_NOT_INITIALIZED,
                    null,
                    null,
                )
            ))
            return
        }
        manager().getAllEditions { result ->
            val exception = result.exceptionOrNull()
            if (exception != null) {
                callback(Result.failure(exception))
            } else {
                // Each edition is converted with editionItemFor, the same conversion as in
                // getEditions.
                callback(Result.success(
                    result.getOrThrow().map { manager().editionItemFor(it) }
                ))
            }
        }
    }

    override fun getDownloadedEditions(
        callback: (Result<List<EditionItem?>>) -> Unit
    ) {
        if (!manager().isInitialized()) {
            callback(Result.failure(
                FlutterError(
                    ERROR_NOT_INITIALIZED,
                    null,
                    null,
                )
            ))
            return
        }
        manager().getDownloadedEditions { result ->
            val exception = result.exceptionOrNull()
            if (exception != null) {
                callback(Result.failure(exception))
            } else {
                callback(Result.success(
                    result.getOrThrow().map { manager().editionItemFor(it) }
                ))
            }
        }
    }

    /**
     * Synchronous, so failures are thrown as FlutterError rather than delivered through a Result.
     */
    override fun isEditionDownloaded(editionId: String): Boolean {
        if (!manager().isInitialized()) {
            throw FlutterError(
                ERROR_NOT_INITIALIZED,
                null,
                null,
            )
        }

        // A malformed id is answered with ERROR_INVALID_UUID.
        return runCatching { UUID.fromString(editionId) }.getOrNull()?.let {
            // This return leaves the method directly with the manager's answer, so the throw after
            // the elvis runs only when UUID parsing failed.
            return manager().isEditionDownloaded(it)
        } ?: throw FlutterError(
            ERROR_INVALID_UUID,
            null,
            null,
        )
    }

    override fun downloadEdition(
        editionId: String,
        callback: (Result<Unit>) -> Unit
    ) {
        if (!manager().isInitialized()) {
            callback(Result.failure(
                FlutterError(
                    ERROR_NOT_INITIALIZED,
                    null,
                    null,
                )
            ))
            return
        }
        // The raw string goes to getEdition; any null answer, whether the id is malformed or
        // unknown, is reported as ERROR_INVALID_UUID.
        manager().getEdition(editionId) { edition ->
            if (edition != null) {
                // The callback is handed over unchanged, so every download outcome, success or
                // error, comes from the manager.
                manager().downloadEdition(edition, callback)
            } else {
                callback(Result.failure(
                    FlutterError(
                        ERROR_INVALID_UUID,
                        null,
                        null,
                    )
                ))
            }
        }
    }

    override fun cancelDownload(editionId: String): Boolean {
        if (!manager().isInitialized()) {
            throw FlutterError(
                ERROR_NOT_INITIALIZED,
                null,
                null,
            )
        }

        // As in isEditionDownloaded, a malformed id is answered with ERROR_INVALID_UUID.
        return runCatching { UUID.fromString(editionId) }.getOrNull()?.let {
            // The manager call's outcome is not examined; true means only that the id parsed.
            manager().cancelDownloading(it)
            return true
        } ?: throw FlutterError(
            ERROR_INVALID_UUID,
            null,
            null,
        )
    }

    override fun deleteEdition(
        editionId: String,
        callback: (Result<Unit>) -> Unit
    ) {
        if (!manager().isInitialized()) {
            callback(Result.failure(
                FlutterError(
                    ERROR_NOT_INITIALIZED,
                    null,
                    null,
                )
            ))
            return
        }
        manager().getEdition(editionId) { edition ->
            edition?.let {
                // The completion lambda reads no argument and always reports success once deletion
                // calls back.
                manager().deleteEdition(it) {
                    callback(Result.success(Unit))
                }
            } ?: callback(
                Result.failure(
                    FlutterError(
                        ERROR_INVALID_UUID,
                        null,
                        null,
                    )
                )
            )
        }
    }

    /**
     * Nothing is reported back: before initialization the call is dropped, and afterwards the raw
     * timestamp goes to the manager.
     */
    override fun deleteEditionsBefore(timestamp: Long) {
        if (!manager().isInitialized()) {
            return
        }
        manager().deleteEditionsBefore(timestamp)
    }

    override fun deleteAllEditions(callback: (Result<Boolean>) -> Unit) {
        if (!manager().isInitialized()) {
            callback(Result.failure(FlutterError(
                ERROR_NOT_INITIALIZED,
                null,
                null,
            )))
            return
        }
        // Completion always yields true; no failure path exists once the manager is reached.
        manager().deleteAllEditions {
            callback(Result.success(true))
        }
    }

    override fun openEdition(
        editionId: String,
        page: Long?,
        callback: (Result<Unit>) -> Unit
    ) {
        if (!manager().isInitialized()) {
            callback(Result.failure(FlutterError(
                ERROR_NOT_INITIALIZED,
                null,
                null,
            )))
            return
        }
        manager().getEdition(editionId) { edition ->
            if (edition != null) {
                manager().openEdition(
                    edition,
                    page?.toInt(),
                ) { success, error ->
                    if (success) {
                        callback(Result.success(Unit))
                    } else {
                        // The error's name becomes the message, with fixed text when the manager
                        // gives no error object.
                        val message =
                            error?.name ?: "An unknown error occurred."

                        callback(Result.failure(
                            FlutterError(
                                ERROR_FAILED_TO_OPEN,
                                message,
                                null
                            )
                        ))
                    }
                }
            } else {
                callback(Result.failure(
                    FlutterError(
                        ERROR_INVALID_UUID,
                        null,
                        null,
                    )
                ))
            }
        }
    }

    override fun getCoverImage(
        msg: CoverImageMessage,
        callback: (Result<ByteArray?>) -> Unit
    ) {
        if (!manager().isInitialized()) {
            callback(Result.failure(FlutterError(
                ERROR_NOT_INITIALIZED,
                null,
                null,
            )))
            return
        }
        manager().getEdition(msg.editionId) { edition ->
            edition?.let {
                // Width and height are truncated from Long to Int the same way as pageSize before
                // building the IntSize.
                manager().getCoverImage(
                    it, IntSize(msg.width.toInt(), msg.height.toInt())
                ) { bytes, error ->
                    if (error != null) {
                        callback(Result.failure(FlutterError(
                            ERROR_FAILED_TO_FETCH_IMAGE,
                            null,
                            null
                        )))
                    } else {
                        // Bytes may be null even on success, and the caller receives that null as
                        // a successful result.
                        callback(Result.success(bytes))
                    }
                }
            } ?: callback(Result.failure(
                FlutterError(
                    ERROR_INVALID_UUID,
                    null,
                    null,
                )
            ))
        }
    }

    /**
     * These strings are the codes placed in each FlutterError, so the Dart side matches on them
     * and changing one changes what it sees.
     */
    companion object {
        const val ERROR_INVALID_UUID = "invalidUUID"
        const val ERROR_NOT_INITIALIZED = "notInitialized"
        const val ERROR_FAILED_TO_INITIALIZE = "failedToInitialize"
        const val ERROR_FAILED_TO_UPDATE = "failedToUpdate"
        const val ERROR_FAILED_TO_OPEN = "failedToOpen"
        const val ERROR_FAILED_TO_DOWNLOAD = "failedToDownload"
        const val ERROR_FAILED_TO_FETCH_IMAGE = "failedToFetchImage"
        const val ERROR_ALREADY_DOWNLOADING = "alreadyDownloading"
    }
}
