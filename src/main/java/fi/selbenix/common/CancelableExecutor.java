/*
 * Wraps an Executor so that, after the one-way cancel(), new submissions are dropped and tasks
 * already queued but not yet started are skipped. Tasks that are already running are not
 * interrupted.
 */
package fi.selbenix.common;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public class CancelableExecutor implements Executor {

    private final Executor mExecutor;
    private boolean mCanceled;

    public CancelableExecutor(@NonNull Executor executor) {
        mExecutor = executor;
    }

    @AnyThread
    public void cancel() {
        mCanceled = true;
    }

    @Override
    public void execute(@NonNull final Runnable command) {
        if (mCanceled) return;

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Second check: it skips tasks that were submitted before cancel() but start
                // running after it.
                if (mCanceled) return;

                command.run();
            }
        });
    }

}
