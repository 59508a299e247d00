/*
 * Runs content-provider queries off the main thread and hands the resulting cursor to a listener
 * set beforehand. Only results tagged with the contacts request token are forwarded; results with
 * any other token are dropped.
 */
package com.elnerix.askapp.async;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import com.elnerix.askapp.listeners.FetchQueryListener;
import com.elnerix.askapp.views.CreateNewPostActivity;

public class ContactsAsyncHandler extends AsyncQueryHandler {

	/**
	 * Must be set before a contacts query completes, because onQueryComplete calls it without a
	 * null check.
	 */
	private FetchQueryListener fetchContactListener;

	public ContactsAsyncHandler(ContentResolver cr) {
		super(cr);
	}

	public void setFetchContactsListener(FetchQueryListener fetchContactListener) {
		this.fetchContactListener = fetchContactListener;
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		switch (token) {

			// token used when querying the contacts
			case CreateNewPostActivity.REQUEST_CONTACTS:
				// The cursor goes to the listener as is, and this handler never closes it.
				fetchContactListener.onFetchComplete(cursor);
				break;

			default:
				break;
		}
	}

}
