/*
 * A callback that hands over the cursor a database query produced.
 */
package com.elnerix.askapp.listeners;

import android.database.Cursor;

public interface FetchQueryListener {

	void onFetchComplete(Cursor cursor);
}
