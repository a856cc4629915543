package fi.selbenix.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * MainScope is backed by a SupervisorJob on the main dispatcher, so one failing child does not
 * cancel its siblings.
 */
object Scopes {
    val main: CoroutineScope = MainScope() // supervisor scope that doesn't get cancelled when exception in one of its children
}
