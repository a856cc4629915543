/*
 * The constructor registers with the application, so callbacks arrive for every activity in the
 * app. Only the destroy callback is filtered down to the activity passed in and forwarded to the
 * abstract hook; all other lifecycle callbacks are ignored. Nothing here unregisters on
 * destruction, so the object stays registered until the stop method is called.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Calls onActivityDestroyed() when the given activity is destroyed, until
 * stopListeningForActivityLifecycleCallbacks() is called.
 */
abstract class ActivityLifecycleNotifier implements Application.ActivityLifecycleCallbacks {
    private final Activity mActivity;

    public ActivityLifecycleNotifier(Activity activity) {
        mActivity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public abstract void onActivityDestroyed();

    public void stopListeningForActivityLifecycleCallbacks() {
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // This is a reference comparison, so another instance of the same activity class does not
        // trigger the hook.
        if (activity == mActivity) {
            onActivityDestroyed();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(@NonNull Activity activity) {}

    @Override
    public void onActivityResumed(@NonNull Activity activity) {}

    @Override
    public void onActivityPaused(@NonNull Activity activity) {}

    @Override
    public void onActivityStopped(@NonNull Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
}
