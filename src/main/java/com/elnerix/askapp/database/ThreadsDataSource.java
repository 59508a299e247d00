/*
 * Reads and writes rows of the threads table in forum.db through ThreadsDataHelper, turning
 * ThreadDetailsModel objects into rows. open must be called before any other method because it
 * sets the database handle, and close releases it. getAllThreads lists threads newest first by
 * createdtime. updateThread rewrites createdtime with the latest post time, so an updated thread
 * moves toward the top of that list.
 */
package com.elnerix.askapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elnerix.askapp.model.ThreadDetailsModel;

public class ThreadsDataSource {
    private SQLiteDatabase database;
    private ThreadsDataHelper dbHelper;

    /**
     * This order fixes the index constants below, which callers use to read columns from
     * getAllThreads results.
     */
    private String threadsColumns[]={"_id","displayname","sender_email","title","snippet","has_attachment","createdtime","modifiedtime","status"};


    public static int COLUMN_ID_INDEX=0,COLUMN_NAME_INDEX=1,COLUMN_SENDER_EMAIL_INDEX=2,COLUMN_TITLE_INDEX=3,COLUMN_SNIPPET_INDEX=4,
            COLUMN_HAS_ATTACHMENT_INDEX=5,COLUMN_CREATED_TIME_INDEX=6,COLUMN_MODIFIED_TIME_INDEX=7,COLUMN_STATUS_INDEX=8;

    public ThreadsDataSource(Context context) {
        dbHelper=new ThreadsDataHelper(context);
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
     * Only createdtime changes, set to the thread's last post time. The value returned is the
     * number of rows matched, not a row id, so 0 means no thread has that _id.
     */
    public long updateThread(ThreadDetailsModel thread){

        ContentValues values = new ContentValues();
        values.put(ThreadsDataHelper.COLUMN_CREATED_TIME, thread.getLastPostTime());
        long _id = database.update(ThreadsDataHelper.TABLE_THREADS, values, ThreadsDataHelper.COLUMN_ID + " = ?", new String[]{String.valueOf(thread.getThreadID())});
        Log.w("SYNC", "Update Id " + _id);
        return _id;

    }

    /**
     * modifiedtime is not set here and so stays null. insert returns the new rowid, or -1 if a
     * not-null column such as title is given null.
     */
    public long createThread(ThreadDetailsModel thread){

        ContentValues values = new ContentValues();
        values.put(ThreadsDataHelper.COLUMN_ID, thread.getThreadID());
        values.put(ThreadsDataHelper.COLUMN_SENDER_EMAIL, thread.getSenderEmail());
        values.put(ThreadsDataHelper.COLUMN_CREATED_TIME, thread.getLastPostTime());
        values.put(ThreadsDataHelper.COLUMN_NAME, thread.getSenderName());
        values.put(ThreadsDataHelper.COLUMN_TITLE, thread.getPostTitle());
        values.put(ThreadsDataHelper.COLUMN_SNIPPET, thread.getPostSnippet());
        values.put(ThreadsDataHelper.COLUMN_HAS_ATTACHMENT, thread.getHasAttachment());
        values.put(ThreadsDataHelper.COLUMN_STATUS, thread.getStatus());
        return database.insert(ThreadsDataHelper.TABLE_THREADS, null,values);

    }

    public int deleteThread(long id){
        // The id is written straight into the where clause rather than bound as an argument;
        // because it is a long, only digits and a sign can appear there.
        return database.delete(ThreadsDataHelper.TABLE_THREADS,ThreadsDataHelper.COLUMN_ID+"="+id,null);
    }

    public long updateDisplayName(long thread_id,String displayName){
        ContentValues values = new ContentValues();
        values.put(ThreadsDataHelper.COLUMN_NAME, displayName);
        // The same update also sets status to 1, which the text column stores as the string "1".
        values.put(ThreadsDataHelper.COLUMN_STATUS, 1);
        long _id = database.update(ThreadsDataHelper.TABLE_THREADS, values, ThreadsDataHelper.COLUMN_ID + " = ?", new String[]{String.valueOf(thread_id)});
        Log.w("SYNC", "Update Id " + _id);
        return _id;
    }


    public Cursor getAllThreads(){

        // Ordering compares createdtime as text, so newest first holds only if times are written
        // in a format whose text order matches time order.
        Cursor cursor = database.query(ThreadsDataHelper.TABLE_THREADS,threadsColumns,null,null,null,null,ThreadsDataHelper.COLUMN_CREATED_TIME+" desc");
        return cursor;
    }

    private void dumpCursor(Cursor c) {
        c.moveToFirst();
        for(int i=0; i<c.getCount(); i++){
            for(int j=0; j<c.getColumnCount(); j++){
                Log.w("DUMP" , " "+c.getColumnName(j));
                Log.w("DUMP", " " + c.getString(j));
            }
            c.moveToNext();
        }
    }

    public void truncateTable(){
        // Removes every thread row but keeps the table, so later inserts need no schema work.
        database.execSQL("DELETE FROM "+ThreadsDataHelper.TABLE_THREADS);

    }

}
