/*
 * Stores bookmarks in one SQLite table, Bookmarks, with an autoincrement _id, name, url and a date
 * column that holds milliseconds from Calendar. The nested helper creates the table the first time
 * the named database file is opened. The outer class opens a writable handle in its constructor
 * and keeps it until closeDatabase. Inserts, duplicate refreshes and deletes all go through that
 * handle. Reads return a cursor ordered newest date first, and getLastBookmark relies on that
 * order to pick the most recent URL.
 */
package com.TalraDor.securebrowserlibv2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

public class BookmarksDatabase
{

    //--------------------------------------------------------------------------------------
    public class BookmarkDataBaseHelper extends SQLiteOpenHelper
    {

        private static final String DATABASE_CREATE =
                "create table Bookmarks( " +
                        "_id integer primary key autoincrement," +
                        "name text," +
                        "url text, " +
                        "date integer);";

        /**
         * Passed to SQLiteOpenHelper; onUpgrade runs only when this number is raised above the
         * version stored in an existing file.
         */
        private static final int DATABASE_VERSION = 1;


        public BookmarkDataBaseHelper(Context context, String dbName)
        {
            super(context, dbName, null, DATABASE_VERSION);
        }


        @Override
        public void onCreate(SQLiteDatabase database)
        {
            try
            {
                database.execSQL(DATABASE_CREATE);
            }
            catch (Exception e)
            {

            }
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }

    } // class BookmarkDataBaseHelper

    //--------------------------------------------------------------------------------------

    private BookmarkDataBaseHelper dbHelper;
    private SQLiteDatabase database;


    public BookmarksDatabase(Context context, String dbName)
    {
        dbHelper = new BookmarkDataBaseHelper(context, dbName);
        // Opening writable here runs the helper's onCreate on a new file, so the table exists
        // before any other method uses the handle.
        database = dbHelper.getWritableDatabase();

    }

    public void closeDatabase()
    {
        database.close();
    }


    public void deleteAllRecords()
    {
        database.delete("Bookmarks", null, null);
    }


    public void deleteRecord(int id)
    {
        // The int id is joined straight into the where clause; an id that matches no row deletes
        // nothing.
        database.delete("Bookmarks", "_id = " + id, null);
    }


    /**
     * With allowDuplicates false and a row matching both name and url, only the first match's date
     * is set to now, and the return value is the count of updated rows (1), not a row id. In every
     * other case a new row is inserted and the insert result is returned; with allowDuplicates
     * true, for example, a row is always inserted.
     */
    public long createRecord(String name, String url, boolean allowDuplicates)
    {
        boolean nameUrlDuplicate = false;

        String columns[] = new String[]{"_id", "name", "url", "date"};
        String selectionArgs[] = new String[]{name, url};

        // Name and url go in as bound args, so quotes in titles don't break the query. The cursor
        // is closed on both branches.
        Cursor cursor = database.query("Bookmarks", columns, "name = ? AND url = ?", selectionArgs, null, null, null);

        if ((cursor.getCount() > 0) && !allowDuplicates)
        {
            nameUrlDuplicate = true;
        }

        if (nameUrlDuplicate)
        {
            cursor.moveToFirst();

            long now = Calendar.getInstance().getTimeInMillis();

            ContentValues values = new ContentValues();
            values.put("date", now);

            String whereClause = "_id=" + cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.close();
            return database.update("Bookmarks", values, whereClause, null);
        }
        else
        {
            cursor.close();
            return this.createRecord(name, url);
        }
    }

    public long createRecord(String name, String url)
    {
        long now = Calendar.getInstance().getTimeInMillis();

        ContentValues values = new ContentValues();

        values.put("name", name);
        values.put("url", url);
        values.put("date", now);

        return database.insert("Bookmarks", null, values);
    }


    /**
     * Rows are sorted by date descending, so the newest or most recently refreshed bookmark comes
     * first; if the query throws, null is returned.
     */
    public Cursor selectRecords()
    {
        String[] iCols = {"_id", "name", "url", "date"};

        Cursor cursor = null;

        try
        {
            cursor = database.query(false,
                    "Bookmarks",
                    iCols,
                    null,
                    null,
                    null,
                    null,
                    "date DESC",
                    null);
        }
        catch (Exception e)
        {

        }

        return cursor;
    }

    public String getLastBookmark()
    {
        Cursor cursor = selectRecords();
        try
        {
            // Only the first row is read, which is the newest; an empty table gives null.
            if (cursor.moveToNext())
            {
                String urlString = cursor.getString(cursor.getColumnIndex("url"));
                if (urlString != null)
                {
                    return urlString;
                }
            }
            return null;
        }
        finally
        {
            cursor.close();
        }
    }


} // class BookmarksDatabase
