package fi.selbenix.common.rx

import fi.selbenix.common.ExecutorPool
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.schedulers.Schedulers

object UiScheduler {

    /**
     * Work scheduled here runs on ExecutorPool.uiExecutor, for code that must touch views.
     */
    val scheduler: Scheduler = Schedulers.from(ExecutorPool.uiExecutor)
}
