package fi.selbenix.common.interfaces;

/**
 * Runs posted work in order, now or after a delay.
 */
public interface RunnableQueue {
    void post(Runnable runnable);

    /**
     * The delay comes before the runnable, the reverse of Handler.postDelayed.
     */
    void postDelayed(long delayMillis, Runnable runnable);
}
