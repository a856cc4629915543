/*
 * Persists etag strings in SharedPreferences: one global value under a fixed key, plus one value
 * per feed stored under that key with the feed id appended. Assigning or saving null removes the
 * key instead of storing it. clear() removes the global value first, then every key containing the
 * base key, in one committed edit.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences
import fi.selbenix.common.extensions.editAndCommit

private const val KEY_ISSUES_ETAG = "fi.selbenix.maggio.library.UserProfile.KEY_ISSUES_ETAG"

class IssuesEtagStore(private val sharedPreferences: SharedPreferences) {
    var etag: String?
    set(value) {
        if(value == null) {
            sharedPreferences.edit().remove(KEY_ISSUES_ETAG).apply()
        } else {
            sharedPreferences.edit().putString(KEY_ISSUES_ETAG, value).apply()
        }
    }
    get() {
        return sharedPreferences.getString(KEY_ISSUES_ETAG, null)
    }

    fun etagForFeedId(id: String) : String? {
        return sharedPreferences.getString(KEY_ISSUES_ETAG + id, null)
    }

    fun saveEtagForFeedId(id: String, etag: String?) {
        if(etag == null) {
            sharedPreferences.edit().remove(KEY_ISSUES_ETAG + id).apply()
        } else {
            sharedPreferences.edit().putString(KEY_ISSUES_ETAG + id, etag).apply()
        }
    }

    fun clear() {
        etag = null
        // Matching with contains catches both the global key and every per-feed key.
        val keysToRemove = sharedPreferences.all.keys.filter { it.contains(KEY_ISSUES_ETAG)}
        sharedPreferences.editAndCommit {
            keysToRemove.forEach {
                remove(it)
            }
        }
    }
}
