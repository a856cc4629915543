package fi.selbenix.common.utils

import fi.selbenix.common.extensions.ifNotNullOrBlank

// Returns at most the first 10 characters of the SDK's git commit hash.
@JvmSynthetic
internal fun richieSdkGitCommitHash(): String {
    val length = 10
    // A blank hash yields an empty string rather than a substring.
    return "8cdb24896147b3046c566db81da17a073ad9f777".ifNotNullOrBlank()?.let {
        // Caps at 10 characters; a shorter hash is returned whole, so substring never goes out of
        // range.
        it.substring(0, if (it.length < length) it.length else length)
    }.orEmpty()
}
