/*
 * Keeps the slot ad selector's script, ETag and state as strings in three files. Writes run on the
 * background executor, and loaded values are delivered on the main executor. The ETag is read only
 * when the script file exists, so a leftover ETag without a script is reported as null.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * The slot ad manager's files: the ad selector script, its ETag and the selector's saved state.
 * Reads and writes run in order on the background executor; load results arrive on the main
 * executor.
 */
class SlotAdFiles {
    interface LoadListener {
        void onLoaded(String adSelectorJavascript, String etag, String state);
    }

    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private final File mJavascriptFile;
    private final File mEtagFile;
    private final File mStateFile;

    public SlotAdFiles(Executor mainExecutor, Executor backgroundExecutor,
                       File javascriptFile, File etagFile, File stateFile) {
        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mJavascriptFile = javascriptFile;
        mEtagFile = etagFile;
        mStateFile = stateFile;
    }

    /**
     * The listener fires once per call, on the main executor, with null for each missing file, so
     * all three values may be null.
     */
    public void load(LoadListener listener) {
        mBackgroundExecutor.execute(() -> {
            String javascript = readIfExists(mJavascriptFile);
            String etag = javascript != null ? readIfExists(mEtagFile) : null;
            String state = readIfExists(mStateFile);
            mMainExecutor.execute(() -> listener.onLoaded(javascript, etag, state));
        });
    }

    public void saveAdSelector(String javascript, String etag) {
        mBackgroundExecutor.execute(() -> {
            Helpers.saveStringToDisk(mJavascriptFile, javascript);
            if (etag != null) {
                Helpers.saveStringToDisk(mEtagFile, etag);
            } else {
                // A null ETag deletes the file, so a tag saved for an earlier script cannot be
                // loaded together with this one.
                mEtagFile.delete();
            }
        });
    }

    public void saveState(String state) {
        mBackgroundExecutor.execute(() -> Helpers.saveStringToDisk(mStateFile, state));
    }

    private static String readIfExists(File file) {
        return file.exists() ? Helpers.loadStringFromDisk(file) : null;
    }
}
