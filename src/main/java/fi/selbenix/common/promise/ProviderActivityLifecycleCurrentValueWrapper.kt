package fi.selbenix.common.promise

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.annotation.MainThread
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

/**
 * A wrapper around a current value for a component activity (see [ProviderCurrentValueWrapper]) that
 * checks whether the Activity is still active. The value is hidden while the wrapped
 * [ComponentActivity] is stopped, and it is discarded and observers are completed (due to how the
 * underlying implementation of [CurrentValueObservable] works updating observers happens
 * automatically if the value is updated) whenever the activity is destroyed.
 */
class ProviderActivityLifecycleCurrentValueWrapper<T : Any> : CurrentValueWrapper<T> {
    private var subject: BehaviorSubject<T> = BehaviorSubject.create()
    private var activity: Activity? = null

    private var isActivityStopped: Boolean = false

    private var lifecycleObserver: LifecycleObserver? = null

    /**
     * Reads as null while the activity is stopped, even though the subject still holds the value.
     */
    override val value: T?
        get() = super.value.takeIf { !isActivityStopped }

    private fun observer(): DefaultLifecycleObserver {
        return object : DefaultLifecycleObserver {

            private val self
                get() = this@ProviderActivityLifecycleCurrentValueWrapper

            /**
             * The observer removes itself here because the destroyed lifecycle no longer needs it.
             */
            override fun onDestroy(owner: LifecycleOwner) {
                owner.lifecycle.removeObserver(this)

                // Only the current activity's destruction clears state; an older activity replaced
                // by update is ignored.
                if (owner == self.activity) {
                    reset()
                }
            }

            override fun onStart(owner: LifecycleOwner) {
                if (owner == self.activity) {
                    self.isActivityStopped = false
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                if (owner == self.activity) {
                    self.isActivityStopped = true
                }
            }
        }
    }

    /**
     * Completing the old subject ends existing observers; a fresh subject then takes later values.
     */
    @MainThread
    private fun reset() {
        subject.onComplete()
        subject = BehaviorSubject.create()
        isActivityStopped = false
        activity = null
    }

    override val observable: CurrentValueObservable<T>
        get() = CurrentValueObservable(subject)

    override val single: Single<T>
        get() = super.single.map {
            // A value emitted while the activity is stopped fails the Single with an error
            // instead.
            if (isActivityStopped) {
                throw Exception("Activity is not available")
            }

            it
        }

    /**
     * Must run on the main thread because lifecycle observers are added and removed here.
     */
    @MainThread
    fun update(activity: ComponentActivity, value: T) {
        this.activity = activity
        subject.onNext(value)

        // The observer of the previous activity is removed so that only one observer is active at
        // a time.
        lifecycleObserver?.let {
            activity.lifecycle.removeObserver(it)
        }

        val observer = observer()
        activity.lifecycle.addObserver(observer)
        lifecycleObserver = observer
    }
}
