/*
 * Runs a block on a fresh Editor and then saves it, either asynchronously with apply or
 * synchronously with commit.
 */
package fi.selbenix.common.extensions

import android.annotation.SuppressLint
import android.content.SharedPreferences

fun SharedPreferences.editAndApply(editBlock: SharedPreferences.Editor.() -> Unit) {
    with(edit()) {
        editBlock()
        apply()
    }
}

@SuppressLint("ApplySharedPref")
fun SharedPreferences.editAndCommit(editBlock: SharedPreferences.Editor.() -> Unit) {
    with(edit()) {
        editBlock()
        // commit blocks until the write finishes, and its Boolean result is discarded.
        commit()
    }
}
