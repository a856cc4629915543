package fi.selbenix.common.rx

import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.internal.disposables.DisposableContainer

/**
 * Adds this disposable to the container so it is disposed together with it.
 */
fun Disposable.disposeIn(cd: DisposableContainer): Unit {
    cd.add(this)
}

// Marks a disposable as intentionally not kept.
fun Disposable.ignoreDisposable(): Unit {}
