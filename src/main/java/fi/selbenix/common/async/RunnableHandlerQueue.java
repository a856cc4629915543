package fi.selbenix.common.async;

import android.os.Handler;
import android.os.HandlerThread;

import fi.selbenix.common.interfaces.RunnableQueue;

/**
 * Makes RunnableQueues that each run their work in order on an own Handler thread.
 */
public class RunnableHandlerQueue {

    public RunnableQueue newQueue() {
        // Each call starts a new thread, so separate queues share no thread and run independently.
        HandlerThread thread = new HandlerThread("RunnableHandlerQueue");
        thread.start();
        final Handler handler = new Handler(thread.getLooper());
        return new RunnableQueue() {
            @Override
            public void post(Runnable runnable) {
                handler.post(runnable);
            }

            @Override
            public void postDelayed(long delayMillis, Runnable runnable) {
                // The arguments are swapped to Handler.postDelayed's order.
                handler.postDelayed(runnable, delayMillis);
            }
        };
    }
}
