/*
 * Wraps the shared UI executor as an RxJava Scheduler for observeOn calls.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.ExecutorPool
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

object UiScheduler {

    val scheduler: Scheduler = Schedulers.from(ExecutorPool.uiExecutor)
}
