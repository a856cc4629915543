/*
 * Keeps an object strongly referenced for as long as a subscription lives. The wrapping observer
 * hands downstream a composite of the upstream disposable and a KeepAliveDisposable, so one
 * dispose call cancels upstream and drops the reference together.
 */
package fi.selbenix.common.rx

import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

internal data class KeepAliveDisposable(private var keepAlive: Any?) : Disposable {
    override fun dispose() {
        keepAlive = null
    }
    
    /**
     * Counts as disposed once the reference is cleared, or from the start if built with null.
     */
    override fun isDisposed(): Boolean = keepAlive == null
    
    data class WrappingObserver<T : Any>(
        val wrapped: Observer<T>,
        val keepAlive: Any,
    ) : Observer<T> {
        override fun onSubscribe(upstream: Disposable) {
            wrapped.onSubscribe(CompositeDisposable().also {
                it.add(upstream)
                it.add(KeepAliveDisposable(keepAlive))
            })
        }
        
        override fun onNext(value: T) {
            wrapped.onNext(value)
        }
        
        override fun onError(throwable: Throwable) {
            wrapped.onError(throwable)
        }
        
        override fun onComplete() {
            wrapped.onComplete()
        }
    }
}
