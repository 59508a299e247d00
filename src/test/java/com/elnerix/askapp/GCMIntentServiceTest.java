/*
 * Drives GCMIntentService with the intents the push service would deliver, then checks what each
 * one causes: the notification text and the screen its tap opens, the refresh broadcasts, a
 * follow-up GCMHelperService run, and the calls the Forum rule's server receives. Each test builds
 * an intent and runs the service's handleIntent through Robolectric, then reads the shadowed
 * NotificationManager, the application's broadcasts and started services, or the server's call
 * log. Tests that need a signed-in user or an existing thread call forum.signIn and forum.post
 * first, so the service and the screens it refreshes see that state.
 */
package com.elnerix.askapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.elnerix.askapp.database.ThreadsDataSource;
import com.elnerix.askapp.views.HomeActivity;
import com.elnerix.askapp.views.MainActivity;
import com.elnerix.askapp.views.PostDetailsActivity;
import com.google.android.gcm.GCMRegistrar;

import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	/**
	 * The rule provides the server whose calls() log the delete and unregistration tests count,
	 * plus the sign-in and posting helpers.
	 */
	@Rule
	public Forum forum = new Forum();

	/**
	 * All helpers read this one application's shadow, which records posted notifications, sent
	 * broadcasts and started services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Delivers a push as the GCM service would. */
	private void push(String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras are read as key, value pairs, so push("type", "0") sets one extra, type=0; an odd
		// count fails on the last key's missing value.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// Calling create then handleIntent runs the service on the test thread, so its
		// notification, broadcasts and started services are already recorded when push returns.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	private List<Notification> notifications() {
		// Returns every notification posted so far; the tests read index 0.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	private List<String> broadcasts() {
		// Keeps only each broadcast's action, in sending order, so a test can compare the exact
		// sequence with a list.
		return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
				.collect(java.util.stream.Collectors.toList());
	}

	@Test
	public void aNewThreadNotifiesRefreshesHomeAndItsNotificationOpensTheThread() throws Exception {
		forum.signIn("me@example.com", "Me");
		// Home is set up and settled before the thread exists, so the list's later count of 1 can
		// only come from the refresh the push triggers.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final ListView list = (ListView) home.findViewById(R.id.listPostList);
		Forum.settle();
		long thread = forum.post("bob@example.com", "me@example.com", 0, "Sums", "How?", "")
				.getLong("threadID");

		// Type 0 marks a new thread; name and post_title supply the notification text and
		// thread_id its target.
		push("type", "0", "name", "Bob", "thread_id", String.valueOf(thread), "post_title", "Sums");
		Forum.await(() -> list.getCount() == 1);
		Notification notification = notifications().get(0);
		assertEquals("Bob has asked you a question!", notification.extras.getString(Notification.EXTRA_TEXT));

		// getSavedIntent is the intent the notification's pending intent would send; launching
		// MainActivity with it must forward to PostDetailsActivity with the same thread under
		// "threadid".
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(PostDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(thread, opened.getLongExtra("threadid", 0));
	}

	@Test
	public void anUpdateNotifiesAndRefreshesThreadsAndPosts() {
		// Type 1 is an update, which notifies and then sends the new-thread and new-posts
		// broadcasts in that order.
		push("type", "1", "name", "Bob", "thread_id", "3", "post_title", "Sums");
		assertEquals("Bob has updated the question!",
				notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(java.util.Arrays.asList(GCMIntentService.ACTION_UPDATE_NEW_THREAD,
				GCMIntentService.ACTION_UPDATE_NEW_POSTS), broadcasts());

		// The latest notification opens the thread it names.
		push("type", "1", "name", "Carmen", "thread_id", "5", "post_title", "Maps");
		// After the second push, notification 0 carries Carmen's thread, read back as the long 5
		// from "thread_id".
		assertEquals(5L, shadowOf(notifications().get(0).contentIntent).getSavedIntent()
				.getLongExtra("thread_id", 0));
	}

	@Test
	public void aDeletedPostReloadsTheOpenThreadScreen() throws Exception {
		forum.signIn("me@example.com", "Me");
		long thread = forum.post("bob@example.com", "me@example.com", 0, "Sums", "How?", "")
				.getLong("threadID");
		Robolectric.buildActivity(PostDetailsActivity.class, new Intent().putExtra("threadid", thread))
				.setup();
		// The first fetch must be seen first, so that a second fetchPostDetails.action can only be
		// the reload the push causes.
		Forum.await(() -> forum.server.calls().contains("fetchPostDetails.action"));

		// A delete of a post carries no name or title; the open thread screen fetches again and no
		// notification is posted.
		push("type", "1", "action", "delete", "entity", "post");
		Forum.await(() -> Collections.frequency(forum.server.calls(), "fetchPostDetails.action") == 2);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void aDeletedThreadLeavesTheLocalTableThenRefreshesHome() throws Exception {
		forum.signIn("me@example.com", "Me");
		forum.post("bob@example.com", "me@example.com", 0, "Sums", "How?", "");
		final ListView list = (ListView) Robolectric.buildActivity(HomeActivity.class).setup().get()
				.findViewById(R.id.listPostList);
		Forum.await(() -> list.getCount() == 1);

		push("type", "1", "action", "delete", "entity", "threads", "thread_id", "1");
		// The service hands a thread delete to GCMHelperService; Robolectric only records started
		// services, so the test runs it itself with the recorded intent.
		Intent helper = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(GCMHelperService.class, helper).create().handleIntent();
		ThreadsDataSource threads = new ThreadsDataSource(app);
		threads.open();
		assertEquals(0, threads.getAllThreads().getCount());
		// Only the new-thread broadcast is sent, and the local threads table is already empty by
		// then.
		assertEquals(Collections.singletonList(GCMIntentService.ACTION_UPDATE_NEW_THREAD), broadcasts());
	}

	@Test
	public void deletedMessagesAndErrorsAreOnlyLogged() {
		// A deleted-messages push and a registration error are both handled without any broadcast
		// or notification.
		push("message_type", "deleted_messages", "total_deleted", "4");
		Intent error = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE");
		Robolectric.buildIntentService(GCMIntentService.class, error).create().handleIntent();
		assertTrue(broadcasts().isEmpty() && notifications().isEmpty());
	}

	@Test
	public void unregistrationTellsTheServerOnlyWhenRegisteredThere() throws Exception {
		Intent unregistered = new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("unregistered", "reg-me@example.com");
		Robolectric.buildIntentService(GCMIntentService.class, unregistered).create().handleIntent();
		// Before sign-in the unregistration is not passed to the server.
		assertFalse(forum.server.calls().contains("unregisterUser.action"));

		forum.signIn("me@example.com", "Me");
		Robolectric.buildIntentService(GCMIntentService.class, unregistered).create().handleIntent();
		assertTrue(forum.server.calls().contains("unregisterUser.action"));
		// After sign-in the server receives unregisterUser.action and GCMRegistrar no longer
		// reports the device as registered on the server.
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}
}
