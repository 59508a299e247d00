package com.elnerix.askapp.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.elnerix.askapp.Forum;
import com.elnerix.askapp.R;
import com.elnerix.askapp.database.ThreadsDataSource;

import forumserver.ForumServer;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Rule
	public Forum forum = new Forum();

	/**
	 * setup() takes the activity through create, start and resume, so its first request is already
	 * under way when this returns; the email extra must match the user signed in on the rule.
	 */
	private HomeActivity launch() {
		return Robolectric.buildActivity(HomeActivity.class,
				new Intent().putExtra("email", "me@example.com")).setup().get();
	}

	@Test
	public void firstPageThenOlderPagesUntilAnEmptyOneThenNewThreads() throws Exception {
		forum.signIn("me@example.com", "Me");
		forum.register("bob@example.com", "Bob");
		// Sixteen threads fill one page of 15 with one left over, and the counts of 15 and then 16
		// below rely on that.
		for (int i = 1; i <= 16; i++) {
			forum.post("bob@example.com", "me@example.com", 0, "Question " + i, "Text " + i, "");
		}
		HomeActivity home;
		// A new-thread push while the server holds the first page leaves that page's place kept.
		synchronized (forum.server) {
			home = launch();
			// The broadcast is sent only once isLoading is set, so it meets a first-page request
			// that is still unanswered rather than an idle screen.
			Forum.await(() -> home.isLoading);
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent("com.elnerix.forum.askapp.updatethreadaction"));
			Forum.settle();
		}
		final ListView list = (ListView) home.findViewById(R.id.listPostList);
		Forum.await(() -> list.getCount() == 15);
		Cursor first = (Cursor) list.getItemAtPosition(0);
		assertEquals("Question 16", first.getString(ThreadsDataSource.COLUMN_TITLE_INDEX));
		assertEquals("Bob", first.getString(ThreadsDataSource.COLUMN_NAME_INDEX));

		// Selecting the last row of the first page (index 14) asks for the older page; selecting
		// row 15 then asks once more and gets an empty page.
		list.setSelection(14);
		Forum.await(() -> list.getCount() == 16);
		list.setSelection(15);
		Forum.settle();
		int pages = Collections.frequency(forum.server.calls(), "listPost.action");
		// The first page, the older one and the empty one, each asked for once.
		assertEquals(3, pages);
		// After the empty page, scrolling to the top and back to the end must send no further
		// listPost.action call.
		list.setSelection(0);
		Forum.settle();
		list.setSelection(15);
		Forum.settle();
		assertEquals(pages, Collections.frequency(forum.server.calls(), "listPost.action"));

		// The refresh button and the update broadcast each fetch threads newer than the shown ones
		// and add the new thread at the top.
		forum.post("bob@example.com", "me@example.com", 0, "Question 17", "Text", "");
		home.findViewById(R.id.refreshButton).performClick();
		Forum.await(() -> list.getCount() == 17);
		forum.post("bob@example.com", "me@example.com", 0, "Question 18", "Text", "");
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.elnerix.forum.askapp.updatethreadaction"));
		Forum.await(() -> list.getCount() == 18);
		assertEquals("Question 18", ((Cursor) list.getItemAtPosition(0))
				.getString(ThreadsDataSource.COLUMN_TITLE_INDEX));
	}

	@Test
	public void openedAgainWithStoredThreadsShowsTheNewerOneAtOnce() throws Exception {
		forum.signIn("me@example.com", "Me");
		forum.register("bob@example.com", "Bob");
		forum.post("bob@example.com", "me@example.com", 0, "Old", "Text", "");
		// The first launch stores the Old thread locally; the second launch must still fetch and
		// put the New one first.
		ListView stored = (ListView) launch().findViewById(R.id.listPostList);
		Forum.await(() -> stored.getCount() == 1);
		forum.post("bob@example.com", "me@example.com", 0, "New", "Text", "");
		ListView list = (ListView) launch().findViewById(R.id.listPostList);
		Forum.await(() -> list.getCount() == 2);
		assertEquals("New", ((Cursor) list.getItemAtPosition(0))
				.getString(ThreadsDataSource.COLUMN_TITLE_INDEX));
	}

	@Test
	public void afterAFailedRequestRefreshBringsAThreadThatATapOpens() throws Exception {
		// With the server stopped, the first request fails with a Connection error toast; a new
		// server is then started and set on the rule before the refresh.
		forum.server.stop();
		HomeActivity home = launch();
		Forum.awaitTasks();
		assertEquals("Connection error", ShadowToast.getTextOfLatestToast());
		forum.server = ForumServer.start();
		forum.signIn("me@example.com", "Me");
		forum.post("me@example.com", "bob@example.com", 0, "Sums", "How?", "");
		home.findViewById(R.id.refreshButton).performClick();
		ListView list = (ListView) home.findViewById(R.id.listPostList);
		Forum.await(() -> list.getCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(PostDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Sums", opened.getStringExtra("post_title"));
		assertEquals(0, opened.getIntExtra("status", -1));
	}
}
