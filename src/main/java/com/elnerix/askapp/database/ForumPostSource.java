/*
 * Reads forum posts from the inbox table that ForumDBHelper manages. A caller must call open
 * before any query, since the database handle is only set there, and close when done. getAllPost
 * returns one page of top-level posts and logs every value in it.
 */
package com.elnerix.askapp.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Main gateway to access forum DB
 *
 */

public class ForumPostSource {

    /**
     * The order of names here fixes the numeric index constants below, so moving a name means
     * updating its matching index.
     */
    private String postColumns[]={"_id","displayname","title","has_attachment","attachment_id","attachment_type_id","attachment_url","posttext","attachment_mime_type","sender_email","createdtime"};

    public static int COLUMN_ID_INDEX=0,COLUMN_NAME_INDEX=1,COLUMN_TITLE_INDEX=2,COLUMN_HAS_ATTACHMENT_INDEX=3,COLUMN_ATTACHMENT_ID_INDEX=4,COLUMN_ATTACHMENT_TYPE_ID_INDEX=5,COLUMN_ATTACHMENT_URL_INDEX=6,COLUMN_POST_MSG_INDEX=7,COLUMN_ATTACHMENT_MIME_TYPE_INDEX=8,COLUMN_SENDER_EMAIL_INDEX=9,COLUMN_CREATED_TIME_INDEX=10;
    private SQLiteDatabase database;
    private ForumDBHelper dbHelper;

    public ForumPostSource(Context context) {
        dbHelper=new ForumDBHelper(context);
    }

    public void open() throws SQLException {
        database=dbHelper.getWritableDatabase();
    }

    public void close(){
        dbHelper.close();
    }

    public boolean isOpened(){
        return database.isOpen();
    }


    /**
     * Example: startIndex 30 builds the limit clause "30,15", which skips 30 rows and returns at
     * most the next 15.
     */
    public Cursor getAllPost(int startIndex){

        // Only top-level posts, whose parent_id is the text "0", newest first by text order of
        // createdtime, a page of QUERY_LIMIT from startIndex on.
        Cursor cursor = database.query(ForumDBHelper.TABLE_FORUM,postColumns,ForumDBHelper.COLUMN_POST_PARENT_ID+"=?",new String[]{"0"},null,null,ForumDBHelper.COLUMN_CREATED_TIME+" desc",startIndex+","+ForumDBHelper.QUERY_LIMIT);
        // Walks every row for logging, so the returned cursor sits past the last row and the
        // caller must reposition it, for example with moveToFirst, before reading.
        dumpCursor(cursor);
        return cursor;
    }

    private void dumpCursor(Cursor c) {
        c.moveToFirst();
        for(int i=0; i<c.getCount(); i++){
            for(int j=0; j<c.getColumnCount(); j++){
                Log.w("DUMP" , " "+c.getColumnName(j));
                Log.w("DUMP" , " "+c.getString(j));
            }
            c.moveToNext();
        }
    }

    /**
     * Deletes every row of the post table but keeps the table itself; the attachment table is left
     * untouched.
     */
    public void dropTable(){
        database.execSQL("DELETE FROM "+ForumDBHelper.TABLE_FORUM);

    }
}
