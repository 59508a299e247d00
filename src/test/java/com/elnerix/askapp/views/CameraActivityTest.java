/*
 * Checks CameraActivity's path from the camera request to the annotator: it starts an
 * image-capture request, receives the camera's answer, saves the photo, passes a reply's thread
 * details on, and closes. shoot launches the screen, answers its capture request with a small
 * bitmap and the chosen result code, and waits until the screen is finishing, so tests only read
 * the activity it started afterwards.
 */
package com.elnerix.askapp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import com.elnerix.askapp.Forum;
import com.elnerix.askapp.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	@Rule
	public Forum forum = new Forum();

	/** Starts the camera screen and answers its camera request as the device's camera would. */
	private CameraActivity shoot(Intent intent, int result) {
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		// The screen's first started activity must be the image-capture request.
		Intent request = shadowOf(camera).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
		// The answer carries a 64 by 48 bitmap under "data", the shape of the camera's thumbnail
		// result.
		shadowOf(camera).receiveResult(request, result, new Intent()
				.putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		// The screen finishes after either result, so the test proceeds only once it is finishing.
		Forum.await(camera::isFinishing);
		return camera;
	}

	@Test
	public void homesNewTakesAPhotoSavesItAndOpensTheAnnotator() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent().putExtra("email", "me@example.com")).setup().get();
		// Home's new button opens the camera screen.
		home.findViewById(R.id.newButton).performClick();
		Intent newPost = shadowOf(home).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), newPost.getComponent().getClassName());

		Intent annotate = shadowOf(shoot(newPost, Activity.RESULT_OK)).getNextStartedActivity();
		assertEquals(AnnotateActivity.class.getName(), annotate.getComponent().getClassName());
		// The photo is saved under the public DCIM directory's AskApp/images folder, and the
		// annotator gets its path as "data".
		File saved = new File(annotate.getStringExtra("data"));
		assertTrue(saved.exists());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				"AskApp/images"), saved.getParentFile());
		// A new question has no recipient yet, so no email reaches the annotator even though Home
		// was opened with one.
		assertFalse(annotate.hasExtra("email"));
	}

	@Test
	public void aReplyWithAPhotoCarriesTheThreadToTheAnnotator() {
		Intent reply = new Intent().putExtra("add_to_thread", true).putExtra("email", "bob@example.com")
				.putExtra("thread_id", 4L).putExtra("post_title", "Sums");
		// Email, thread id and title from a reply's intent are copied onto the annotator's intent
		// unchanged.
		Intent annotate = shadowOf(shoot(reply, Activity.RESULT_OK)).getNextStartedActivity();
		assertEquals("bob@example.com", annotate.getStringExtra("email"));
		assertEquals(4L, annotate.getLongExtra("thread_id", 0));
		assertEquals("Sums", annotate.getStringExtra("post_title"));
	}

	@Test
	public void aCancelledCameraClosesTheScreen() {
		// A cancelled capture closes the screen without opening the annotator.
		assertEquals(null, shadowOf(shoot(new Intent(), Activity.RESULT_CANCELED)).getNextStartedActivity());
	}
}
