package fi.selbenix.common.ui

import android.app.Activity
import android.content.Intent

object LaunchUtils {

    /**
     * Returns true if this activity is trying to launch a new MainActivity.
     */
    fun isTryingToLaunchNewMainActivity(activity: Activity): Boolean =
            !activity.isTaskRoot &&
                activity.intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                activity.intent.action != null &&
                activity.intent.action == Intent.ACTION_MAIN
}
