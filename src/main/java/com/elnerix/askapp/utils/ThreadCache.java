/*
 * Holds one process-wide set of thread ids. init must run before getInstance, which returns null
 * until then.
 */
package com.elnerix.askapp.utils;

import android.content.Context;
import android.database.Cursor;

import com.elnerix.askapp.database.ThreadsDataSource;

import java.util.HashSet;
import java.util.Set;

/**
 * The ids of the threads already in the local table, so a thread from the server is updated
 * rather than inserted twice.
 */
public class ThreadCache {

	private static ThreadCache sInstance;

	public Set<Long> mCache = new HashSet<Long>();

	private ThreadCache() {
	}

	public static synchronized void init(Context context) {
		if (sInstance == null) {
			sInstance = new ThreadCache();
		}
	}

	public static ThreadCache getInstance() {
		return sInstance;
	}

	public void fill(Cursor cursor) {
		// Reads each row's id from ThreadsDataSource's id column. The cursor is left on its last
		// row, and ids already in the set are ignored.
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			mCache.add(cursor.getLong(ThreadsDataSource.COLUMN_ID_INDEX));
		}
	}
}
