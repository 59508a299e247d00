/*
 * Opens or creates the SQLite file inbox.db and defines the schema for two tables: a forum post
 * table named inbox and an attachment table. It also holds the column names that ForumPostSource
 * uses in its queries. SQLiteOpenHelper calls onCreate the first time the file is opened and
 * onUpgrade when the stored version is below DATABASE_VERSION. An upgrade throws away both tables
 * and rebuilds them empty.
 */
package com.elnerix.askapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database helper class to store forum information
 *
 */

public class ForumDBHelper extends SQLiteOpenHelper {


    public static final String TABLE_FORUM = "inbox";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "displayname";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_POST_MSG = "posttext";
    public static final String COLUMN_CREATED_TIME = "createdtime";
    public static final String COLUMN_MODIFIED_TIME = "modifiedtime";
    public static final String COLUMN_HAS_ATTACHMENT = "has_attachment";
    public static final String COLUMN_ATTACHMENT_ID = "attachment_id";
    public static final String COLUMN_ATTACHMENT_TYPE_ID = "attachment_type_id";
    public static final String COLUMN_ATTACHMENT_URL = "attachment_url";
    public static final String COLUMN_ATTACHMENT_MIME_TYPE = "attachment_mime_type";
    public static final String COLUMN_SENDER_EMAIL = "sender_email";
    public static final String COLUMN_TAGS = "tags";
    public static final String COLUMN_POST_PARENT_ID = "parent_id";
    public static final String TABLE_ATTACHMENT ="attachment";
    public static final String COLUMN_ATTACHMENT_TYPE ="attachment_type";
    public static final String COLUMN_ATTACHED_TO_ID ="attachment_to_id";
    /**
     * Kept as a string because it is spliced directly into the "offset,count" limit clause in
     * ForumPostSource.getAllPost.
     */
    public static final String QUERY_LIMIT ="15";

    // Its own file: ThreadsDataHelper keeps forum.db at version 2, which this helper can't open.
    private static final String DATABASE_NAME="inbox.db";
    private static final int DATABASE_VERSION=1;
    /**
     * Every column is text and not null, and no primary key is declared, so an insert must supply
     * all six values and the same _id may appear in more than one row.
     */
    private static final String ATTACHMENT_TABLE="create table " + TABLE_ATTACHMENT + "("+
            "_id"+" text not null, "+
            "attachment_type"+" text not null, "+
            "attachment_to_id"+" text not null, "+
            "attachment_url"+" text not null, "+
            "createdtime"+" text not null, "+
            "modifiedtime"+" text not null);";
    /**
     * All twelve columns are text not null, flags and ids included, so values such as
     * has_attachment are stored as strings. parent_id must hold "0" for a post to appear in
     * ForumPostSource.getAllPost.
     */
    private static final String DATABASE_CREATE="create table " + TABLE_FORUM + "("+
            "_id"+" text not null, "+
            "displayname"+" text not null, "+
            "createdtime"+" text not null, "+
            "title"+" text not null, "+
            "posttext"+" text not null,"+
            "has_attachment"+" text not null,"+
            "attachment_id"+" text not null,"+
            "attachment_url"+" text not null,"+
            "sender_email"+" text not null,"+
            "attachment_mime_type"+" text not null,"+
            "parent_id"+" text not null,"+
            "attachment_type_id"+" text not null);";

    public ForumDBHelper(Context context) {
        super(context,DATABASE_NAME,null,DATABASE_VERSION);


    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Both tables are built together so a fresh file always has the pair; their order does not
        // matter because neither refers to the other.
        sqLiteDatabase.execSQL(DATABASE_CREATE);
        sqLiteDatabase.execSQL(ATTACHMENT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.w(ForumDBHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // At version 1 this only runs after DATABASE_VERSION is raised. The tables are dropped
        // before onCreate because its create statements have no if-not-exists guard and would fail
        // on tables that already exist.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_FORUM);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_ATTACHMENT);
        onCreate(sqLiteDatabase);
    }
}
