/*
 * Turns the JSON body of a download-info response into a DownloadInfo, or into a failure kind that
 * the caller maps to its own errors. Malformed JSON, an unparsable URL or any other exception
 * becomes ParsingFailed. Well-formed data that lacks required values becomes InvalidEntitlement.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.nonEmptyString
import java.net.URL
import org.json.JSONObject

internal object DownloadInfoParser {
    fun parse(json: String): Result {
        try {
            val jsonObject = JSONObject(json)
            val archiveUrl = jsonObject.nonEmptyString("archive_url")
            val metadataUrl = jsonObject.nonEmptyString("metadata_url")
            val variantName = jsonObject.nonEmptyString("variant_name")
            // optInt yields 0 when the key is missing or not numeric, so the version checks below
            // reject both cases.
            val metadataVersion = jsonObject.optInt("metadata_version")
            val archiveVersion = jsonObject.optInt("package_version")
            val iv = jsonObject.nonEmptyString("iv")
            val decryptKey = jsonObject.nonEmptyString("key")
            val dataIv = jsonObject.nonEmptyString("source_iv")
            // Because && binds tighter than ||, only one of iv or dataIv is required; for example,
            // a null iv with a present source_iv passes.
            if (archiveUrl == null ||
                metadataUrl == null ||
                iv == null && dataIv == null ||
                decryptKey == null ||
                metadataVersion < 1 ||
                archiveVersion < 1
            ) {
                return Result.InvalidEntitlement
            }
            return Result.Ok(
                DownloadInfo(
                    URL(archiveUrl),
                    URL(metadataUrl),
                    variantName,
                    metadataVersion,
                    archiveVersion,
                    iv,
                    checkNotNull(decryptKey) { "Check failed." },
                    dataIv
                )
            )
        } catch (e: Exception) {
            Log.error(e)
            return Result.ParsingFailed
        }
    }

    sealed class Result {
        data class Ok(val downloadInfo: DownloadInfo) : Result()
        object ParsingFailed : Result()
        object InvalidEntitlement : Result()
    }
}
