package fi.selbenix.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where downloaded data is kept: the app's internal files or a removable SD card.
 */
public enum StorageOption {
    INTERNAL,
    EXTERNAL;

    /**
     * The app's files directory on removable storage, or null when no removable storage is present.
     */
    public static File sdCardFilesDir(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        // Entries of the array can also be null for storage that is not available, so each one is
        // checked below.
        if (dirs == null) {
            return null;
        }
        for (File dir : dirs) {
            // Only removable, mounted volumes count, and the first such volume in the array wins.
            if (dir != null && Environment.isExternalStorageRemovable(dir)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                return dir;
            }
        }
        return null;
    }
}
