/*
 * Serves fixed rows from a content provider registered under a chosen authority, so screens that
 * query device data such as contacts get known answers. install registers the provider with
 * Robolectric and then sets its one column name and the values it returns. query builds a fresh
 * one-column MatrixCursor with one row per value each time, ignoring the uri, projection,
 * selection, arguments and sort order. The write methods change nothing.
 */
package com.elnerix.askapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/** A content provider of the device (the host's part) that answers each query with one column. */
public class HostProvider extends ContentProvider {

	private String mColumn;
	private Object[] mValues;

	public static void install(String authority, String column, Object... values) {
		HostProvider provider = Robolectric.setupContentProvider(HostProvider.class, authority);
		provider.mColumn = column;
		provider.mValues = values;
	}

	/** The device's contacts, holding two email addresses. */
	public static void installContacts() {
		// Two emails under the Email DATA1 column; CreateNewPostActivityTest expects its recipient
		// field's adapter to hold exactly these 2.
		install(ContactsContract.AUTHORITY, ContactsContract.CommonDataKinds.Email.DATA1,
				"bob@example.com", "bea@example.com");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] {mColumn});
		// Rows follow the order the values were installed in.
		for (Object value : mValues) {
			cursor.addRow(new Object[] {value});
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes return null or zero rows, so callers see nothing inserted, deleted or updated.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
