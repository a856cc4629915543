/*
 * Static helpers that turn MRAID actions into Android intents: dialing a number, opening a URL in
 * an external browser or through the shared launcher, and playing a video in a viewing app.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.Log;

class MraidSystemEvents {
    private MraidSystemEvents() {}

    public static void openPhoneDialer(String telephone, Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(telephone));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public static void openUrl(String url, String target, Context context) {
        // Any target other than "browser", including null, takes the default opening path.
        if ("browser".equals(target)) {
            CommonIntentLauncher.openUrlInExternalBrowser(url, context);
        } else {
            CommonIntentLauncher.openUrl(url, context);
        }
    }

    public static void playVideo(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The new-task flag lets the launch work when the context is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse(url), "video/*");
        CommonIntentLauncher.launchIntent(intent, context);
    }
}
