package com.nornera.android.core.data.local.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps one SQLiteDatabase. Until a database has been obtained, most operations do nothing or
 * return null or -1.
 */
public class SQLiteDatabaseWrapper extends SQLiteOpenHelper
{

    private SQLiteDatabase database;
    private SQLiteDatabaseListener listener;

    /**
     * Create a helper object to create, open, and/or manage a database.
     * The database is not actually created or opened until one of
     * {@link #getWritableDatabase} or {@link #getReadableDatabase} is called.
     *
     * @param context      to use to open or create the database
     * @param name         of the database file, or null for an in-memory database
     * @param factory      to use for creating cursor objects, or null for the default
     * @param version      number of the database (starting at 1); if the database is older,
     *                     {@link #onUpgrade} will be used to upgrade the database; if the database is
     *                     newer, {@link #onDowngrade} will be used to downgrade the database
     */
    SQLiteDatabaseWrapper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    Cursor rawQueryArgs(String sql, String[] selectionArgs)
    {
        return database != null ? database.rawQuery(sql, selectionArgs) : null;
    }

    /**
     * Must be set before the first open, or the create and version callbacks reach no listener.
     */
    void setListener(SQLiteDatabaseListener listener)
    {
        this.listener = listener;
    }

    public void beginTransaction()
    {
        if (database != null)
        {
            database.beginTransaction();
        }
    }

    /**
     * The field keeps the closed instance; isOpen then reports false, and the next openDatabase
     * replaces it.
     */
    public void closeDatabase()
    {
        if (database != null)
        {
            database.close();
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs)
    {
        // -1 stands for "no database yet", distinct from a count of 0 rows deleted.
        return database != null ? database.delete(table, whereClause, whereArgs) : -1;
    }

    /**
     * A null where clause makes SQLite delete every row.
     */
    public int deleteAll(String table)
    {
        return delete(table, null, null);
    }

    public void endTransaction()
    {
        if (database != null)
        {
            database.endTransaction();
        }
    }

    public void execSQL(String sql)
    {
        if (database != null)
        {
            database.execSQL(sql);
        }
    }

    public SQLiteDatabase getDatabase()
    {
        return database;
    }

    public long insert(String table, ContentValues contentValues)
    {
        // SQLiteDatabase.insert also returns -1 when the insert fails.
        return database != null ? database.insert(table, null, contentValues) : -1;
    }

    public boolean isOpen()
    {
        return database != null && database.isOpen();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        // Set before the listener runs, because getWritableDatabase has not returned yet.
        // Otherwise the listener's execSQL would find no database and do nothing.
        this.database = sqLiteDatabase;
        if (listener != null)
        {
            listener.onCreate(this);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
        this.database = sqLiteDatabase;
        if (listener != null)
        {
            listener.onDowngrade(this, oldVersion, newVersion);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldDbVersion, int newDbVersion)
    {
        this.database = sqLiteDatabase;
        if (listener != null)
        {
            listener.onUpgrade(this, oldDbVersion, newDbVersion);
        }
    }

    public SQLiteDatabaseWrapper openDatabase()
    {
        // Can call onCreate, onUpgrade or onDowngrade before returning, and may throw if the file
        // cannot be opened.
        database = getWritableDatabase();
        return this;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy)
    {
        return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit)
    {
        return database != null ? database.query(table, columns, selection, selectionArgs, groupBy,
                having, orderBy, limit) : null;
    }

    public Cursor queryAll(String table)
    {
        return query(table, null, null, null, null, null, null, null);
    }

    /**
     * The field is passed on unchecked, so openDatabase must have succeeded first.
     */
    public long queryNumEntries(String table)
    {
        return DatabaseUtils.queryNumEntries(database, table);
    }

    public Cursor rawQuery(String sql)
    {
        return rawQueryArgs(sql, null);
    }


    public void setTransactionSuccessful()
    {
        if (database != null)
        {
            database.setTransactionSuccessful();
        }
    }

    public int update(String table, ContentValues contentValues, String whereClause,
                      String[] whereArgs)
    {
        return database != null ? database.update(table, contentValues, whereClause, whereArgs) : -1;
    }
}
