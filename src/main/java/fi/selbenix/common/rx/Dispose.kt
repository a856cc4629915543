package fi.selbenix.common.rx

import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableContainer

/**
 * Adds this disposable to the container so it is disposed together with it.
 */
fun Disposable.disposeIn(cd: DisposableContainer): Unit {
    cd.add(this)
}

// Marks a disposable as intentionally not kept.
fun Disposable.ignoreDisposable(): Unit {}
