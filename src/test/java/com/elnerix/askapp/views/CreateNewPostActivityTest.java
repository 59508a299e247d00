/*
 * Drives CreateNewPostActivity with pages the annotator would send and checks the results on the
 * Forum rule's server: new threads, replies in existing threads, uploaded picture bytes and the
 * broadcast that refreshes threads. compose writes each named page as a JPEG and opens the screen
 * with their paths in "filesList"; reply extras make it a reply. The tests then fill the fields,
 * press send, and, once the screen is finishing, query thread details back from the server. The
 * last two tests cover the input checks and the picture strip's tap, long-press and add actions.
 */
package com.elnerix.askapp.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;

import com.elnerix.askapp.HostProvider;
import com.elnerix.askapp.Forum;
import com.elnerix.askapp.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.lucasr.twowayview.TwoWayView;

@RunWith(RobolectricTestRunner.class)
public class CreateNewPostActivityTest {

	@Rule
	public Forum forum = new Forum();

	private CreateNewPostActivity compose(Intent intent, String... files) throws Exception {
		ArrayList<String> paths = new ArrayList<String>();
		for (String file : files) {
			// Each page is a 40 by 30 JPEG; the preview test later expects that width.
			paths.add(Forum.jpeg(file, 40, 30).getAbsolutePath());
		}
		return Robolectric.buildActivity(CreateNewPostActivity.class,
				intent.putStringArrayListExtra("filesList", paths)).setup().get();
	}

	private void type(CreateNewPostActivity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private JSONObject details(long thread) throws Exception {
		// Reads a thread's posts back through the server's fetchPostDetails action.
		return forum.call("fetchPostDetails.action", "param_thread_id", String.valueOf(thread));
	}

	@Test
	public void aNewQuestionUploadsItsPicturesAndStartsAThread() throws Exception {
		forum.signIn("me@example.com", "Me");
		CreateNewPostActivity screen = compose(new Intent(), "page1.jpg", "page2.jpg");
		type(screen, R.id.searchView, "bob@example.com");
		type(screen, R.id.editTitle, "Sums");
		type(screen, R.id.editMessage, "How?");
		screen.findViewById(R.id.action_send_now).performClick();
		// The screen finishes once the post is sent, so the server state is checked only after
		// that.
		Forum.await(screen::isFinishing);

		// The new thread is thread 1 on a fresh server, and its first post holds the message.
		JSONObject post = details(1).getJSONArray("postList").getJSONObject(0);
		assertEquals("How?", post.getString("postContent"));
		// Attachments are listed in page order, each under its file name.
		assertEquals("page1.jpg", post.getJSONArray("attachments").getJSONObject(0).getString("attachmentUrl"));
		assertEquals("page2.jpg", post.getJSONArray("attachments").getJSONObject(1).getString("attachmentUrl"));
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		// The server holds the same bytes for page2.jpg as the file of that name in the app's
		// cache directory.
		assertArrayEquals(Files.readAllBytes(new File(cache, "page2.jpg").toPath()), forum.server.picture("page2.jpg"));
		// The first broadcast after sending tells open screens to reload their threads.
		assertEquals("com.elnerix.forum.askapp.updatethreadaction",
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aReplyLandsInItsThreadWithTheRecipientLockedAndNoTitle() throws Exception {
		forum.signIn("me@example.com", "Me");
		long thread = forum.post("bob@example.com", "me@example.com", 0, "Sums", "How?", "")
				.getLong("threadID");
		// Email, thread id and title together make this a reply in that thread.
		CreateNewPostActivity screen = compose(new Intent().putExtra("email", "bob@example.com")
				.putExtra("thread_id", thread).putExtra("post_title", "Sums"), "reply.jpg");
		assertFalse(screen.findViewById(R.id.searchView).isEnabled());
		assertEquals(View.GONE, screen.findViewById(R.id.editTitle).getVisibility());
		type(screen, R.id.editMessage, "Like this");
		screen.findViewById(R.id.action_send_now).performClick();
		Forum.await(screen::isFinishing);

		// The reply is appended after the original post, at index 1.
		assertEquals(2, details(thread).getJSONArray("postList").length());
		assertEquals("Like this", details(thread).getJSONArray("postList").getJSONObject(1).getString("postContent"));
	}

	@Test
	public void eachCheckStopsWithItsToastAndPostsNothing() throws Exception {
		forum.signIn("me@example.com", "Me");
		CreateNewPostActivity screen = compose(new Intent(), "page.jpg");
		View send = screen.findViewById(R.id.action_send_now);
		// Checks run in order and the first failing one stops the send: no recipient, then "bob@"
		// in a bad format, then a valid recipient with no title.
		send.performClick();
		assertEquals(screen.getString(R.string.post_email_err_msg), ShadowToast.getTextOfLatestToast());
		type(screen, R.id.searchView, "bob@");
		send.performClick();
		assertEquals(screen.getString(R.string.post_email_invalid_format), ShadowToast.getTextOfLatestToast());
		type(screen, R.id.searchView, "bob@example.com");
		send.performClick();
		assertEquals(screen.getString(R.string.post_topic_err_msg), ShadowToast.getTextOfLatestToast());
		Forum.settle();
		// The only server call is the registerUser.action from sign-in, so nothing was posted and
		// no picture uploaded, and the screen stays open.
		assertEquals(Arrays.asList("registerUser.action"), forum.server.calls());
		assertTrue(forum.server.picture("page.jpg") == null && !screen.isFinishing());
	}

	@Test
	public void picturesShowAsPreviewsAndAreEditedRemovedOrAddedTo() throws Exception {
		// The device's contacts supply the recipient suggestions awaited below.
		HostProvider.installContacts();
		CreateNewPostActivity screen = compose(new Intent().putExtra("email", "bob@example.com")
				.putExtra("thread_id", 4L).putExtra("post_title", "Sums"), "a.jpg", "b.jpg", "c.jpg");
		final TwoWayView pictures = (TwoWayView) screen.findViewById(R.id.scroller_attached_images);
		// Previews load only once the third row is laid out with a width, so both are awaited.
		Forum.await(() -> pictures.getChildCount() == 3 && pictures.getChildAt(2)
				.findViewById(R.id.attachment_image).getWidth() > 0);
		ImageView preview = (ImageView) pictures.getChildAt(2).findViewById(R.id.attachment_image);
		// The preview's bitmap keeps the page's 40-pixel width.
		Forum.await(() -> preview.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 40);
		AutoCompleteTextView recipient = (AutoCompleteTextView) screen.findViewById(R.id.searchView);
		// The adapter is attached asynchronously with the two installed contact emails.
		Forum.await(() -> recipient.getAdapter() != null && recipient.getAdapter().getCount() == 2);

		// Tapping picture 1 opens the annotator on that position, with the thread passed on.
		pictures.performItemClick(pictures.getChildAt(1), 1, 1);
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(AnnotateActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(1, edit.getIntExtra("edit_position", -1));
		assertEquals(4L, edit.getLongExtra("thread_id", 0));

		pictures.getOnItemLongClickListener().onItemLongClick(pictures, pictures.getChildAt(0), 0, 0);
		// A long press on picture 0 offers no dialog.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		pictures.getOnItemLongClickListener().onItemLongClick(pictures, pictures.getChildAt(2), 2, 2);
		// On picture 2 it does, and dialog item 1 removes that picture, leaving 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Forum.await(() -> pictures.getChildCount() == 2);

		screen.findViewById(R.id.add_more_layout).performClick();
		// Adding more opens the annotator at position 2, the current count, so the new page is
		// appended.
		assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("edit_position", -1));
	}
}
