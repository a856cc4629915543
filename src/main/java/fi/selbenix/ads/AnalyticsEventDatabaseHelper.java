/*
 * Creates and migrates the SQLite schema for stored analytics events: an events table with a token
 * table, a network events table and an ad inventory events table, each event table capped by an
 * insert trigger. onCreate builds every table at the current version, while onUpgrade adds only
 * the tables an older version lacks, so a fresh install and an upgraded one end with the same
 * schema. The file name is the app identifier joined to BASE_DATABASE_FILENAME by a dot;
 * deleteDatabase derives the same name through getDefaultFilenameProvider, so it removes the file
 * that a helper built with the default provider opens.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;

class AnalyticsEventDatabaseHelper extends SQLiteOpenHelper {
    static final String BASE_DATABASE_FILENAME = "richie-events.db";

    /**
     * Asked for the file name once, in the constructor, which hands it to SQLiteOpenHelper; it is
     * not asked again afterwards.
     */
    public interface FilenameProvider {
        String getFilename();
    }

    /**
     * Schema versions in order; CURRENT is what SQLiteOpenHelper compares with the stored version
     * to choose onCreate, onUpgrade or onDowngrade. A new table needs a new constant, CURRENT
     * pointing to it, and a matching step in onUpgrade.
     */
    public interface Versions {
        int LAUNCH = 1;
        int NETWORK_EVENTS = 2;
        int AD_INVENTORY = 3;
        int CURRENT = AD_INVENTORY;
    }

    public AnalyticsEventDatabaseHelper(Context context, FilenameProvider filenameProvider) {
        super(context, filenameProvider.getFilename(), null, Versions.CURRENT);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        createBaseTables(database);
        createNetworkEventsTable(database);
        createAdInventoryEventsTable(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A stored version above CURRENT makes opening the database fail with this exception
        // instead of running with an unknown schema.
        throw new IllegalStateException("Downgrades are not supported. Use AdManager.reset() if you need to downgrade.");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.debug("upgrading event database from: " + oldVersion + " to " + newVersion);

        // Each step tests the stored version on its own, so an upgrade from 1 creates both tables
        // and one from 2 creates only the ad inventory table; base tables exist since version 1
        // and are never recreated here.
        if (oldVersion < 3) {
            if (oldVersion < Versions.NETWORK_EVENTS) {
                createNetworkEventsTable(database);
            }

            if (oldVersion < Versions.AD_INVENTORY) {
                createAdInventoryEventsTable(database);
            }
        }
    }

    /**
     * @return Newly created, empty {@link SQLiteDatabase}. Passed {@link SQLiteDatabase} becomes closed.
     */
    public SQLiteDatabase recreateDatabase(SQLiteDatabase database) {
        // The handle is closed before its file is deleted; getWritableDatabase then finds no file
        // and runs onCreate, so the returned database has the current schema with empty tables.
        database.close();
        SQLiteDatabase.deleteDatabase(new File(database.getPath()));
        SQLiteDatabase newDatabase = getWritableDatabase();
        // Checks that a fresh handle came back rather than the closed one.
        Assertions.assertTrue(database != newDatabase);

        return newDatabase;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static boolean deleteDatabase(Context context, String richieAppIdentifier) {
        // Works without a helper instance, using the default name for the identifier; the result
        // is Context.deleteDatabase's, false when nothing was removed.
        String databaseFilename = getDefaultFilenameProvider(richieAppIdentifier).getFilename();
        return context.deleteDatabase(databaseFilename);
    }

    public static FilenameProvider getDefaultFilenameProvider(String richieAppIdentifier) {
        // Example: identifier abc gives abc followed by a dot and BASE_DATABASE_FILENAME.
        return () -> richieAppIdentifier + "." + AnalyticsEventDatabaseHelper.BASE_DATABASE_FILENAME;
    }

    private static void createBaseTables(SQLiteDatabase database) {
        // TOKEN is nullable so events can be stored before any user token exists; the store's
        // saveUserToken fills those rows once a token arrives.
        database.execSQL("CREATE TABLE " + Event.TABLE_NAME + " (" +
                Event._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Event.COLUMN_NAME + " TEXT NOT NULL," +
                Event.COLUMN_DATE + " TIMESTAMP NOT NULL," +
                Event.COLUMN_PARAMETERS + " TEXT," +
                Event.COLUMN_TOKEN + " TEXT" +
                ")");
        // The token is the primary key, so a value can appear only once; the store also empties
        // the table before inserting, keeping one row.
        database.execSQL("CREATE TABLE " + Token.TABLE_NAME + " (" +
                Token.COLUMN_TOKEN + " TEXT PRIMARY KEY NOT NULL)");
        createEventLimitTrigger(database, "events_limit", Event.TABLE_NAME, Event._ID);
    }

    private static void createNetworkEventsTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + NetworkEvent.TABLE_NAME + " (" +
                NetworkEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                NetworkEvent.COLUMN_NAME + " TEXT NOT NULL," +
                NetworkEvent.COLUMN_DATE + " TIMESTAMP NOT NULL," +
                NetworkEvent.COLUMN_PARAMETERS + " TEXT" + ")");
        createEventLimitTrigger(database, "network_events_limit",
                NetworkEvent.TABLE_NAME, NetworkEvent._ID);
    }

    private static void createAdInventoryEventsTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + AdInventoryEvent.TABLE_NAME + " (" +
                AdInventoryEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                AdInventoryEvent.COLUMN_EVENT_TYPE + " TEXT NOT NULL," +
                AdInventoryEvent.COLUMN_DATE + " TIMESTAMP NOT NULL," +
                AdInventoryEvent.COLUMN_PARAMETERS + " TEXT NOT NULL" + ")");
        createEventLimitTrigger(database, "ad_inventory_events_limit",
                AdInventoryEvent.TABLE_NAME, AdInventoryEvent._ID);
    }

    /**
     * The bound comes from the highest id, not the row count: inserting id 10500 deletes ids up to
     * 500, leaving 501 to 10500, and earlier deletions or gaps mean fewer rows may remain.
     */
    private static void createEventLimitTrigger(SQLiteDatabase database, String triggerName,
                                                String tableName, String idColumn) {
        // Delete all but the last 10 000 entries
        database.execSQL("create trigger " + triggerName + " after insert on " + tableName +
                " begin delete from " + tableName + " where " + idColumn + " <= " +
                "(select max(" + idColumn + ") from " + tableName + ") - 10000; end;");
    }

    /**
     * Column names for the events table; _ID from BaseColumns also serves as the eventNumber the
     * store sends and later deletes by.
     */
    public static class Event implements BaseColumns {
        static final String TABLE_NAME = "EVENTS";
        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_TOKEN = "TOKEN";
    }

    public static class Token implements BaseColumns {
        static final String TABLE_NAME = "TOKENSTORE";
        static final String COLUMN_TOKEN = "TOKEN";
    }

    public static class NetworkEvent implements BaseColumns {
        static final String TABLE_NAME = "NETWORKEVENT";
        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
        static final String COLUMN_DATE = "DATE";
    }

    public static class AdInventoryEvent implements BaseColumns {
        static final String TABLE_NAME = "ADINVENTORYEVENT";
        static final String COLUMN_EVENT_TYPE = "EVENTTYPE";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
    }
}
