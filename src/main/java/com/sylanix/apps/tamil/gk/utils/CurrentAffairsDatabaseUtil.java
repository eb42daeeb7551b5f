/*
 * Stores current-affairs items in a single SQLite table in the news database. The constructor only
 * makes the helper. open must run before insert, update or the queries, because they use the
 * database handle it sets, and close shuts that handle through the helper. The table is created on
 * first open, and at version 1 an upgrade changes nothing.
 */
package com.sylanix.apps.tamil.gk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CurrentAffairsDatabaseUtil {
    private static final String KEY_ROW_ID = "_id";
    private static final String KEY_NEWS_TITLE = "newsTitle";
    private static final String KEY_NEWS_TEXT = "newsText";
    private static final String KEY_NEWS_IMAGE_URL = "newsImageURL";
    private static final String KEY_IS_NEWS_SEEN = "isNewsSeen";
    private static final String KEY_NEWS_ID = "newsId";
    private static final String KEY_NEWS_TIME = "newsTime";
    private static final String DATABASE_NAME = "news";
    private static final String DATABASE_TABLE = "currentaffairs";
    private static final int DATABASE_VERSION = 1;
    /**
     * Column order here fixes the cursor indexes the list adapter reads: _id 0, newsTitle 1,
     * newsText 2, isNewsSeen 3, newsImageURL 4, newsId 5, newsTime 6.
     */
    private static final String DATABASE_CREATE =
            "create table currentaffairs (_id integer primary key autoincrement,"
                    + "newsTitle text not null,newsText text not null,isNewsSeen boolean not null,newsImageURL text not null,newsId text not null,newsTime text not null);";


    private final Context context;

    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public CurrentAffairsDatabaseUtil(Context ctx)
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            //Nothing to do...
        }
    }
    //---opens the database---
    public CurrentAffairsDatabaseUtil open() throws SQLException
    {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---
    public void close()
    {
        DBHelper.close();
    }

    //---insert a title into the database---
    public long insert(String newsTitle, String newsText, String newsImageURL, String newsId, boolean isNewsSeen, String newsTime)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NEWS_TITLE, newsTitle);
        initialValues.put(KEY_NEWS_TEXT, newsText);
        // The boolean is stored as an integer 1 or 0, which the list adapter reads with getInt.
        initialValues.put(KEY_IS_NEWS_SEEN, isNewsSeen);
        initialValues.put(KEY_NEWS_IMAGE_URL, newsImageURL);
        initialValues.put(KEY_NEWS_ID, newsId);
        initialValues.put(KEY_NEWS_TIME, newsTime);
        // Returns the new row id, or -1 if the insert fails.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    //---updates a title---
    public boolean update(long rowId, String newsTitle, String newsText, boolean isNewsSeen, String newsImageURL, String newsId, String newsTime)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_NEWS_TITLE, newsTitle);
        args.put(KEY_NEWS_TEXT, newsText);
        args.put(KEY_IS_NEWS_SEEN, isNewsSeen);
        args.put(KEY_NEWS_IMAGE_URL, newsImageURL);
        args.put(KEY_NEWS_ID, newsId);
        args.put(KEY_NEWS_TIME, newsTime);
        // Matches on the row id alone and returns true when at least one row was changed, or false
        // for an unknown id.
        return db.update(DATABASE_TABLE, args,
                KEY_ROW_ID + "=" + rowId, null) > 0;
    }

    //---retrieves all the titles---
    public Cursor getAllTitles()
    {
        // Newest first: the 20 rows with the highest _id, so with ids 1 to 25 stored, ids 25 down
        // to 6 come back.
        return db.rawQuery("select * from " + DATABASE_TABLE + " order by "+ KEY_ROW_ID+" DESC LIMIT 20;",null);
    }
    public Cursor getLastNotificationId()
    {
        // Returns the whole newest row, not only an id; the cursor is empty when the table has no
        // rows.
        return db.rawQuery("select * from " + DATABASE_TABLE + " order by "+ KEY_ROW_ID+" DESC LIMIT 1;",null);
    }
}
