/*
 * Buffers value maps in memory, grouped by event id, and writes them into an SQLite "events" table
 * once the buffer holds flushThreshold distinct ids. dump flushes the buffer, reads every row
 * back, groups the rows by event_id, deserializes the event_values blob, and then empties the
 * table. trim caps the table at maxRecords rows by deleting the oldest rows by timestamp. As the
 * database listener, the class creates the table, and it drops and recreates it on any version
 * change. Every database access is wrapped in openDatabase/closeDatabase on the helper, and errors
 * are forwarded to onUnexpectedError rather than thrown.
 */
package com.nornera.android.core.data.local.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseArray;

import com.nornera.android.core.communication.util.BinaryUtils;
import com.nornera.android.core.data.local.Storage;
import com.nornera.android.core.data.local.StorageEntry;
import com.nornera.android.core.log.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class DatabaseStorage implements Storage, SQLiteDatabaseListener
{
    private static final String TAG = Logger.makeTag(DatabaseStorage.class);
    //region Members
    private LazyCloseSQLiteOpenHelper openHelper;
    private int maxRecords;
    private int flushThreshold;

    // This map is called entries and not events because each StorageEntry holds a list with all entries of one event
    SparseArray<StorageEntry> entries;
    //endregion

    //region Constructor
    public DatabaseStorage(LazyCloseSQLiteOpenHelper openHelper, int maxRecords, int flushThreshold)
    {
        this.openHelper = openHelper;
        // Must run before the first openDatabase, because the schema callbacks fire from the
        // helper's first open and need this listener in place.
        this.openHelper.setDatabaseListener(this);
        this.entries = new SparseArray<StorageEntry>();

        this.maxRecords = maxRecords;
        this.flushThreshold = flushThreshold;
    }
    //endregion

    @Override
    public synchronized boolean insert(int id, Map<String, Serializable> values)
    {
        StorageEntry storageEntry = entries.get(id);
        if (storageEntry == null)
        {
            storageEntry = new StorageEntry();
            entries.put(id, storageEntry);
        }
        // The timestamp is taken at insert time and is later written to the timestamp column,
        // which trim orders by.
        storageEntry.add(System.currentTimeMillis(), values);

        // The buffer is flushed inside the same synchronized call, so the insert that reaches the
        // threshold pays for writing the whole buffer.
        if (isFull())
        {
            flush();
        }

        // The result is true even when writes fail; insertRecord reports those failures through
        // the error handler instead.
        return true;
    }

    @Override
    public synchronized SparseArray<StorageEntry> dump()
    {
        SparseArray<StorageEntry> dumpEntries = new SparseArray<StorageEntry>();
        Cursor cursor = null;
        Map<String, Serializable> eventValues;

        try
        {
            // Flushing first makes buffered values that are not yet in the table part of the dump.
            flush();
            cursor = queryEvents();

            // A null cursor means the database could not be opened, and the result is then an
            // empty array.
            if (cursor != null)
            {
                int eventIdColumnIndex = cursor.getColumnIndex("event_id");
                int timestampColumnIndex = cursor.getColumnIndex("timestamp");
                int eventValuesColumnIndex = cursor.getColumnIndex("event_values");

                while (cursor.moveToNext())
                {
                    int eventId = cursor.getInt(eventIdColumnIndex);
                    long timestamp = cursor.getLong(timestampColumnIndex);
                    byte[] eventValuesBytes = cursor.getBlob(eventValuesColumnIndex);

                    StorageEntry storageEntry = dumpEntries.get(eventId);

                    if (storageEntry == null)
                    {
                        storageEntry = new StorageEntry();
                        dumpEntries.put(eventId, storageEntry);
                    }

                    // The blob is the serialized map written by toContentValues through
                    // BinaryUtils.toByteArray.
                    eventValues = (Map<String, Serializable>) BinaryUtils.fromByteArray(eventValuesBytes);
                    storageEntry.add(timestamp, eventValues);
                }
            }

            // Rows are deleted only after every row was read; if anything above throws, the catch
            // skips this delete and the rows stay stored.
            deleteAllEvents();
        }
        catch (Throwable t)
        {
            openHelper.onUnexpectedError(t);
            // Returning null lets callers tell a failure apart from an empty dump.
            dumpEntries = null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return dumpEntries;
    }

    @Override
    public synchronized void clean()
    {
        try
        {
            deleteAllEvents();
            clearEntries();
        }
        catch (Throwable t)
        {
            openHelper.onUnexpectedError(t);
        }
    }

    @Override
    public synchronized void trim()
    {
        try
        {
            SQLiteDatabaseWrapper wrapper = openHelper.openDatabase();
            if (wrapper != null)
            {
                long numEvents = wrapper.queryNumEntries("events");
                // For example, with maxRecords 100 and 130 rows, 30 of the oldest rows are
                // deleted.
                if (numEvents > maxRecords)
                {
                    wrapper.execSQL(buildTrimQuery(numEvents - maxRecords));
                }
            }
            // This close matches the earlier openDatabase call whether or not that call returned a
            // wrapper.
            openHelper.closeDatabase();
        }
        catch (Throwable t)
        {
            openHelper.onUnexpectedError(t);
        }
    }

    @Override
    public synchronized void onCreate(SQLiteDatabaseWrapper wrapper)
    {
        try
        {
            // The autoincrement _id is the key that buildTrimQuery's subquery selects.
            wrapper.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, event_id INTEGER NOT NULL, event_values BLOB); ");
        }
        catch (Throwable t)
        {
            openHelper.onUnexpectedError(t);
        }
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabaseWrapper wrapper, int oldVersion, int newVersion)
    {
        // Any upgrade discards every stored row by recreating the table.
        recreateTable(wrapper);
    }

    @Override
    public synchronized void onDowngrade(SQLiteDatabaseWrapper wrapper, int oldVersion, int newVersion)
    {
        recreateTable(wrapper);
    }

    //region Helpers
    private void recreateTable(SQLiteDatabaseWrapper wrapper)
    {
        try
        {
            wrapper.execSQL("DROP TABLE IF EXISTS events");
            onCreate(wrapper);
        }
        catch (Throwable t)
        {
            openHelper.onUnexpectedError(t);
        }
    }

    /**
     * Whether the in-memory entries reached the threshold at which they are flushed to the database.
     */
    private boolean isFull()
    {
        // The check counts distinct event ids, not records. With flushThreshold 3, three inserts
        // for one id do not flush, but one insert each for three ids does.
        return entries.size() >= flushThreshold;
    }

    /**
     * Builds the trim query for this {@code Storage}, deleting the oldest {@code diff} records.
     */
    String buildTrimQuery(long diff)
    {
        // With diff 30, the query becomes DELETE FROM events WHERE _id IN (SELECT _id FROM events
        // ORDER BY timestamp ASC LIMIT 30);
        String idQuery = "SELECT " + "_id" + " FROM " + "events"
                + " ORDER BY " + "timestamp" + " ASC" + " LIMIT " + diff;

        String deleteQuery = String.format("DELETE FROM %s WHERE %s IN ("
                + idQuery
                + ");", "events", "_id");

        return deleteQuery;
    }

    private Cursor queryEvents()
    {
        Cursor cursor = null;
        SQLiteDatabaseWrapper wrapper = openHelper.openDatabase();

        if (wrapper != null)
        {
            cursor = wrapper.queryAll("events");
        }
        openHelper.closeDatabase();

        return cursor;
    }

    private void flush()
    {
        StorageEntry storageEntry = null;
        int eventId = 0;

        // The loop walks a copy of the buffer, and clearEntries afterwards empties the live map.
        SparseArray<StorageEntry> flushEntries = entries.clone();

        for (int i = 0; i < flushEntries.size(); i++)
        {
            eventId = flushEntries.keyAt(i);
            storageEntry = flushEntries.get(eventId);

            saveEntry(eventId, storageEntry);
        }

        clearEntries();
    }

    private void saveEntry(int eventId, StorageEntry storageEntry)
    {
        for (Map<String, Serializable> eventValues : storageEntry.getValuesList())
        {
            // Each buffered map becomes its own row, keeping the timestamp it was recorded with.
            insertRecord(eventId, eventValues, storageEntry.getTimestampFromValues(eventValues));
        }
    }

    private void insertRecord(int eventId, Map<String, Serializable> eventValues, long timestamp)
    {
        try
        {
            // Each record gets its own open/close pair, so a failure on one record is reported and
            // the loop goes on to the next.
            SQLiteDatabaseWrapper wrapper = openHelper.openDatabase();
            if (wrapper != null)
            {
                wrapper.insert("events",
                        toContentValues(eventId, eventValues, timestamp));
            }
            openHelper.closeDatabase();
        }
        catch (Throwable t)
        {
            openHelper.onUnexpectedError(t);
        }
    }

    private ContentValues toContentValues(int eventId, Map<String, Serializable> eventValues, long timestamp) throws IOException
    {
        ContentValues values = new ContentValues();

        values.put("event_id", eventId);
        values.put("timestamp", timestamp);
        // A serialization IOException propagates to insertRecord's catch, and that record is not
        // inserted.
        values.put("event_values", BinaryUtils.toByteArray(eventValues));

        return values;
    }

    private void clearEntries()
    {
        entries.clear();
    }

    private void deleteAllEvents()
    {
        SQLiteDatabaseWrapper wrapper = openHelper.openDatabase();

        if (wrapper != null)
        {
            // deleteAll passes no where clause, which removes every row of the table.
            wrapper.deleteAll("events");
        }

        openHelper.closeDatabase();
    }
    //endregion
}
