/*
 * Covers the bridges between RxJava Singles and coroutines, plus two Singles helpers.
 * coroutineSingle runs a block in the given scope and emits its result, and disposing the
 * subscription cancels the coroutine. valueOrThrow and valueResult await a Single from inside a
 * coroutine. zipToTuple combines four Singles into a Tuple4, and fromClosure runs its closure only
 * once however many times the Single is subscribed.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.utils.Tuple4
import io.reactivex.Single
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.IOException

class RxHelpersTest {
    @Test
    fun coroutineSingleEmitsTheBlocksResultAndDisposingCancelsIt() {
        val scope = CoroutineScope(Dispatchers.Default)
        assertEquals(42, coroutineSingle(scope) { 6 * 7 }.blockingGet())

        val cancelled = CompletableDeferred<Unit>()
        val started = CompletableDeferred<Unit>()
        // started proves the coroutine is running before dispose, and cancelled completes from the
        // finally block only once cancellation reaches it.
        val disposable = coroutineSingle(scope) {
            try {
                started.complete(Unit)
                awaitCancellation()
            } finally {
                cancelled.complete(Unit)
            }
        }.subscribe({}, {})
        // Each wait has a five-second timeout, so a broken bridge fails the test instead of
        // hanging it.
        runBlocking { withTimeout(5_000) { started.await() } }
        disposable.dispose()
        runBlocking { withTimeout(5_000) { cancelled.await() } }
    }

    @Test
    fun singlesAreAwaitedFromCoroutines() = runBlocking {
        assertEquals("v", Single.just("v").valueOrThrow())
        val failure = IOException("down")
        // valueResult returns the error as a failed Result instead of throwing, and equality holds
        // because both sides share the same exception instance.
        assertEquals(Result.failure<String>(failure), Single.error<String>(failure).valueResult())
        val thrown = runCatching { Single.error<String>(failure).valueOrThrow() }.exceptionOrNull()
        assertEquals("down", thrown!!.message)
    }

    @Test
    fun singlesZipToTuplesAndClosuresRunOnce() {
        assertEquals(
            Tuple4(1, "a", true, 2.0),
            Singles.zipToTuple(Single.just(1), Single.just("a"), Single.just(true), Single.just(2.0)).blockingGet()
        )
        var runs = 0
        val single = Singles.fromClosure<Int> { success, _ -> success(++runs) }
        // The second blockingGet still gives 1, so the closure ran once and runs was incremented
        // only once.
        assertEquals(1, single.blockingGet())
        assertEquals(1, single.blockingGet())
    }
}
