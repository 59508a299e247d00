/*
 * Receives push callbacks and turns them into local broadcasts, notifications and, for thread
 * deletion, a background service call. Registration and unregistration are forwarded to GCMUtils.
 * onMessage dispatches on the "type" extra: "0" is a new question, and "1" is a post update or a
 * delete command. The shared action strings let list screens refresh when they receive the
 * broadcasts. Deleting a thread is handed to GCMHelperService, which sends its own broadcast once
 * the row is gone.
 */
package com.elnerix.askapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.elnerix.askapp.utils.GCMUtils;
import com.elnerix.askapp.views.MainActivity;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	/**
	 * Receivers must register for these exact action strings to be told about changes.
	 */
	public static final String ACTION_UPDATE_NEW_THREAD = "com.elnerix.forum.askapp.updatethreadaction";
	public static final String ACTION_DELETE_THREAD = "com.elnerix.forum.askapp.deletthreadaction";
	public static final String ACTION_UPDATE_NEW_POSTS = "com.elnerix.forum.askapp.updatepostaction";

	static final int THREADS_TYPE = 1;
	static final int POSTS_TYPE = 2;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		GCMUtils.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		// The server is only told to drop the id when this device is recorded as registered there.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			GCMUtils.unregister(context, registrationId);
		} else {
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message" + intent);
		Log.i("RECEIVER", "Received message" + intent);
		getString(R.string.gcm_message);
		// One intent is built per message; each branch sets its action, and it is broadcast at the
		// end.
		Intent newIntent = new Intent();
		/** Handle Notification */
		if (intent.hasExtra("type")) {
			String intent_type = intent.getStringExtra("type");
			if (intent_type.equals("1")) {
				// With an "action" extra the message is a delete command; without one it is a post
				// update.
				if (intent.hasExtra("action")) { //Delete Command
					String action = intent.getStringExtra("action");
					String entity = intent.getStringExtra("entity");
					
					// Deleting a post needs no local work, so only the posts-update broadcast at
					// the end is sent.
					if (action.equals("delete") && entity.equals("post")) {
						newIntent.setAction(ACTION_UPDATE_NEW_POSTS);
					} else if (action.equals("delete")
							&& entity.equals("threads")) {
						// setClass makes the intent target the helper service directly. The return
						// skips the final broadcast, because the service sends it after the row is
						// deleted.
						newIntent.setClass(context, GCMHelperService.class);
						newIntent.putExtra("thread_id",
								Long.parseLong(intent
										.getStringExtra("thread_id")));
						context.startService(newIntent);
						return;
					}
				}  else {
					newIntent.setAction(ACTION_UPDATE_NEW_POSTS);
					String name = intent.getStringExtra("name");
					String thread_id = intent.getStringExtra("thread_id");
					String post_title = intent.getStringExtra("post_title");
					// This second broadcast refreshes the thread list as well, since the final one
					// only carries the posts action.
					Intent intent_threads = new Intent();
					intent_threads.setAction(ACTION_UPDATE_NEW_THREAD);
					context.sendBroadcast(intent_threads);

					// thread_id must be a decimal string; Long.parseLong throws
					// NumberFormatException otherwise, and the message is then not handled.
					generateNotification(context, name + " has updated the question!",
							Long.parseLong(thread_id), post_title);

				}

				//intent_type = 0 for New Threads
			} else if (intent_type.equals("0")) {
				newIntent.setAction(ACTION_UPDATE_NEW_THREAD);
				String name = intent.getStringExtra("name");
				String thread_id = intent.getStringExtra("thread_id");
				String post_title = intent.getStringExtra("post_title");
				generateNotification(context, name + " has asked you a question!",
						Long.parseLong(thread_id), post_title);
			}
		}
		
		context.sendBroadcast(newIntent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		getString(R.string.gcm_deleted, total);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		// The base class decides whether registration is retried.
		return super.onRecoverableError(context, errorId);
	}

	/** Create a notification to inform the user that server has sent a message */
	private static void generateNotification(Context context, String message,
			long thread_id, String post_title) {
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		String title = context.getString(R.string.app_name);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.putExtra("thread_id", thread_id);
		notificationIntent.putExtra("post_title", post_title);
		// set intent so it does not start a new activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap opens the thread from the newest notification.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(message)
				.setWhen(when).setContentTitle(title).setContentText(message).setContentIntent(intent).build();
		// The notification is dismissed once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The id is always 0, so each new notification replaces the previous one rather than
		// stacking.
		notificationManager.notify(0, notification);

	}

}
