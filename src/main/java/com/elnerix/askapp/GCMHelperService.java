/*
 * Deletes one locally stored thread on a background worker thread, then tells the rest of the app
 * about it. The thread id comes from the intent, the row is removed through ThreadsDataSource, and
 * a thread-list update broadcast carrying that id follows.
 */
package com.elnerix.askapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.elnerix.askapp.database.ThreadsDataSource;

public class GCMHelperService extends IntentService {

	public GCMHelperService() {
		super("GCMHelperService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra falls back to 0, so the delete is still attempted with id 0.
		long thread_id = intent.getLongExtra("thread_id", 0);

		Context context = getApplicationContext();
		ThreadsDataSource threadsSource = new ThreadsDataSource(
				getApplicationContext());
		threadsSource.open();

		threadsSource.deleteThread(thread_id);

		threadsSource.close();

		// The broadcast goes out only after close(), so receivers that reload the list no longer
		// see the deleted thread.
		Intent newIntent = new Intent();
		newIntent.setAction(GCMIntentService.ACTION_UPDATE_NEW_THREAD);
		newIntent.putExtra("thread_id", thread_id);
		context.sendBroadcast(newIntent); // update the threads list

	}

}
