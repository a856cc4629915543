package fi.selbenix.common

import android.content.Context
import android.os.Build
import fi.selbenix.common.utils.AndroidVersionUtils

/**
 * The User-Agent sent with SDK requests: the app's package and version, then the platform.
 */
object UserAgent {
    fun getUserAgent(context: Context): String {
        // If the package lookup fails, the version falls back to "unknown" instead of failing the
        // request.
        val versionName = try {
            AndroidVersionUtils.packageInfo(context).versionName
        } catch (e: Exception) {
            null
        }
        // For example: "com.example.app/1.2 (Linux; Android 14; <model>)".
        return "${context.packageName}/${versionName ?: "unknown"} " +
            "(Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }
}
