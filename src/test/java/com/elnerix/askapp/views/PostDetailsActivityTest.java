/*
 * Robolectric tests of PostDetailsActivity for one thread, with posts from the rule's ForumServer
 * and pictures from the S3 client of AwsInstance. A local ThreadsDataSource row, written by
 * storeRow, lets the tests check how the screen updates it. The tests walk through showing posts
 * and pictures, handing a picture to AnnotateActivity, reloading on restart, refresh and the
 * update broadcast. They also cover confirmed deletes and the GCMHelperService clean-up after the
 * last post goes.
 */
package com.elnerix.askapp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnerix.askapp.Forum;
import com.elnerix.askapp.GCMHelperService;
import com.elnerix.askapp.R;
import com.elnerix.askapp.database.ThreadsDataSource;
import com.elnerix.askapp.model.ThreadDetailsModel;
import com.elnerix.askapp.utils.AwsInstance;


import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.lucasr.twowayview.TwoWayView;

@RunWith(RobolectricTestRunner.class)
public class PostDetailsActivityTest {

	@Rule
	public Forum forum = new Forum();

	/**
	 * Opens the thread's screen titled Sums with the given status, taken through create, start and
	 * resume.
	 */
	private ActivityController<PostDetailsActivity> open(long threadId, int status) {
		return Robolectric.buildActivity(PostDetailsActivity.class, new Intent()
				.putExtra("threadid", threadId).putExtra("post_title", "Sums")
				.putExtra("status", status)).setup();
	}

	/**
	 * Returns the local thread store, already opened, which the screen also updates.
	 */
	private ThreadsDataSource threads() {
		ThreadsDataSource source = new ThreadsDataSource(RuntimeEnvironment.getApplication());
		source.open();
		return source;
	}

	/**
	 * Stores a local row for the thread with status "0" and the given sender name, so the test can
	 * check how the screen rewrites it.
	 */
	private void storeRow(long threadId, String name) {
		ThreadDetailsModel row = new ThreadDetailsModel();
		row.setThreadID(threadId);
		row.setSenderName(name);
		row.setSenderEmail("me@example.com");
		row.setPostTitle("Sums");
		row.setPostSnippet("How?");
		row.setLastPostTime("1700000000");
		row.setStatus("0");
		ThreadsDataSource source = threads();
		source.createThread(row);
		source.close();
	}

	@Test
	public void showsThePostsWithTheirPicturesRefreshesAndNamesTheOtherPerson() throws Exception {
		forum.signIn("me@example.com", "Me");
		forum.register("bob@example.com", "Bob");
		// The picture goes into the picture bucket under the key sum.jpg, and the post's
		// attachment field lists that key followed by ';'.
		AwsInstance.getInstance().getAmazonS3Client().putObject(AwsInstance.getPictureBucket(),
				"sum.jpg", Forum.jpeg("sum.jpg", 60, 40));
		long thread = forum.post("me@example.com", "bob@example.com", 0, "Sums", "How?", "sum.jpg;")
				.getLong("threadID");
		storeRow(thread, "Me");

		ActivityController<PostDetailsActivity> controller = open(thread, 0);
		PostDetailsActivity screen = controller.get();
		final ListView posts = (ListView) screen.findViewById(R.id.postDetailsList);
		// Waiting for the laid-out child as well as the adapter count makes sure the row's views
		// exist before they are read.
		Forum.await(() -> posts.getCount() == 1 && posts.getChildCount() == 1);
		View row = posts.getChildAt(0);
		assertEquals("Me", ((TextView) row.findViewById(R.id.txt_sender_name)).getText().toString());
		assertEquals("How?", ((TextView) row.findViewById(R.id.txt_post_message)).getText().toString());
		assertFalse(((TextView) row.findViewById(R.id.txt_post_time)).getText().toString().isEmpty());
		final ImageView picture = (ImageView) row.findViewById(R.id.attachment_image);
		// A bitmap 60 px wide shows that the 60x40 JPEG put in the bucket is the picture
		// displayed.
		Forum.await(() -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 60);

		TwoWayView scroller = (TwoWayView) row.findViewById(R.id.list);
		// With the pictures folder blocked, the picture can't be saved for annotating, so no
		// activity starts and file_save_error is shown.
		File block = Forum.blockPictures();
		scroller.performItemClick(scroller.getChildAt(0), 0, 0);
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(screen.getString(R.string.file_save_error), ShadowToast.getTextOfLatestToast());
		block.delete();
		scroller.performItemClick(scroller.getChildAt(0), 0, 0);
		// Once unblocked, the tap saves the picture and starts AnnotateActivity with its path, the
		// other person's email and the thread id.
		Intent annotate = shadowOf(screen).getNextStartedActivity();
		assertEquals(AnnotateActivity.class.getName(), annotate.getComponent().getClassName());
		assertTrue(new File(annotate.getStringExtra("data")).exists());
		assertEquals("bob@example.com", annotate.getStringExtra("email"));
		assertEquals(thread, annotate.getLongExtra("thread_id", 0));
		// Back from that reply, the screen lists it.
		forum.post("me@example.com", "bob@example.com", thread, "Sums", "Circled", "");
		// Cycling the controller through stop and restart makes the screen load the thread again
		// and show the reply.
		controller.pause().stop().restart().start().resume();
		Forum.await(() -> posts.getCount() == 2);

		// After the reply, the stored row names Bob, the other person, and carries status "1".
		Cursor stored = threads().getAllThreads();
		stored.moveToFirst();
		assertEquals("Bob", stored.getString(ThreadsDataSource.COLUMN_NAME_INDEX));
		assertEquals("1", stored.getString(ThreadsDataSource.COLUMN_STATUS_INDEX));

		forum.post("bob@example.com", "me@example.com", thread, "Sums", "Like this", "");
		screen.findViewById(R.id.refreshButton).performClick();
		Forum.await(() -> posts.getCount() == 3);

		// A broadcast for this thread's update ends with the screen finishing.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(
				"com.elnerix.forum.askapp.updatepostaction").putExtra("thread_id", thread));
		Forum.await(screen::isFinishing);
	}

	@Test
	public void deletingAPostReloadsAndDeletingTheLastOneRemovesTheThread() throws Exception {
		forum.signIn("me@example.com", "Me");
		long thread = forum.post("bob@example.com", "me@example.com", 0, "Sums", "How?", "")
				.getLong("threadID");
		forum.post("me@example.com", "bob@example.com", thread, "Sums", "Like this", "");
		storeRow(thread, "Bob");
		PostDetailsActivity screen = open(thread, 1).get();
		final ListView posts = (ListView) screen.findViewById(R.id.postDetailsList);
		Forum.await(() -> posts.getCount() == 2 && posts.getChildCount() == 2);

		// Cancelling the confirmation on the reply's delete button must send no deletePost.action
		// call.
		posts.getChildAt(1).findViewById(R.id.img_delete_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Forum.settle();
		assertFalse(forum.server.calls().contains("deletePost.action"));

		// Confirming deletes the reply and reloads the list, which leaves only Bob's question.
		posts.getChildAt(1).findViewById(R.id.img_delete_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Forum.await(() -> posts.getCount() == 1 && posts.getChildCount() == 1);
		assertEquals("How?", ((TextView) posts.getChildAt(0).findViewById(R.id.txt_post_message)).getText().toString());

		// Deleting the last post finishes the screen and starts GCMHelperService. Running that
		// service removes the local thread, and the server then answers 404 for it.
		posts.getChildAt(0).findViewById(R.id.img_delete_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Forum.await(screen::isFinishing);
		Intent helper = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMHelperService.class.getName(), helper.getComponent().getClassName());
		Robolectric.buildIntentService(GCMHelperService.class, helper).create().handleIntent();
		assertEquals(0, threads().getAllThreads().getCount());
		assertEquals(404, forum.call("fetchPostDetails.action", "param_thread_id", String.valueOf(thread)).getInt("status"));
	}
}
