package fi.selbenix.ads.interfaces;

import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.Event;

/**
 * Persistent store of analytics events.
 */
public interface EventStore {
    /**
     * Work to run against the event database on the store's background executor.
     */
    interface AsyncDatabaseRunnable {
        void run(SQLiteDatabase database);
    }

    void addEvent(Event event);

    void execute(AsyncDatabaseRunnable runnable);
}
