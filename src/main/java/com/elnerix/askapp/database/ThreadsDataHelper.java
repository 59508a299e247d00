/*
 * Opens or creates forum.db, which holds a single threads table that ThreadsDataSource reads and
 * writes. On first open the table is created. When the file holds an older version, the table is
 * dropped and rebuilt, so every cached thread is lost.
 */
package com.elnerix.askapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ThreadsDataHelper extends SQLiteOpenHelper {

    public static final String TABLE_THREADS = "threads";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "displayname";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_SNIPPET = "snippet";
    public static final String COLUMN_CREATED_TIME = "createdtime";
    public static final String COLUMN_MODIFIED_TIME = "modifiedtime";
    public static final String COLUMN_HAS_ATTACHMENT = "has_attachment";
    public static final String COLUMN_SENDER_EMAIL = "sender_email";
    public static final String COLUMN_STATUS = "status";

    private static final String DATABASE_NAME="forum.db";
    /**
     * SQLiteOpenHelper compares this version with the one stored in the file to choose between
     * onCreate and onUpgrade.
     */
    private static final int DATABASE_VERSION=2;

    /**
     * status and modifiedtime are the only nullable columns, so every other value must be given on
     * insert or the insert fails. No key is declared, so _id values are not forced to be unique.
     */
    private static final String THREADS_TABLE_CREATE="create table " + TABLE_THREADS + "("+
            "_id"+" text not null, "+
            "displayname"+" text not null, "+
            "title"+" text not null, "+
            "snippet"+" text not null,"+
            "status"+" text,"+
            "sender_email"+" text not null,"+
            "has_attachment"+" text not null,"+
            "createdtime"+" text not null,"+
            "modifiedtime"+" text);";


    public ThreadsDataHelper(Context context) {
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(THREADS_TABLE_CREATE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(ForumDBHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // The table is dropped first because the create statement has no if-not-exists guard and
        // would fail on an existing table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_THREADS);
        onCreate(db);

    }
}
