/*
 * Stores an issues hash string per feed id in SharedPreferences, under the base key with the id
 * appended. For example, id "42" is stored under the base key followed by "42". Lookups return
 * null when nothing is stored, and clear() removes every matching key in one committed edit.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences
import fi.selbenix.common.extensions.editAndCommit

private const val KEY_ISSUES_HASH = "fi.selbenix.maggio.library.UserProfile.KEY_ISSUES_HASH"

class IssuesHashStore(private val sharedPreferences: SharedPreferences) {
    fun issuesHashForFeedId(id: String) : String? {
        return sharedPreferences.getString("${KEY_ISSUES_HASH}$id", null)
    }

    /**
     * A null hash deletes the entry rather than storing null.
     */
    fun saveIssuesHashForFeedId(id: String, hash: String?) {
        if(hash == null) {
            sharedPreferences.edit().remove("${KEY_ISSUES_HASH}$id").apply()
        } else {
            sharedPreferences.edit().putString("${KEY_ISSUES_HASH}$id", hash).apply()
        }
    }

    fun clear() {
        // The substring match also removes any other key that merely contains the base key.
        val keysToRemove = sharedPreferences.all.keys.filter { it.contains(KEY_ISSUES_HASH)}
        sharedPreferences.editAndCommit {
            keysToRemove.forEach {
                remove(it)
            }
        }
    }
}
