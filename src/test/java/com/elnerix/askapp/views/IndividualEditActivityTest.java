/*
 * Robolectric tests of IndividualEditActivity opened on two generated 300x200 JPEGs, with native
 * graphics so that strokes are really drawn and saved. The "edit" action redraws the picture at
 * the given position, and the "new" action appends a blank sheet. result() sends the work and
 * reads back the file list from the RESULT_OK intent.
 */
package com.elnerix.askapp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.elnerix.askapp.Forum;
import com.elnerix.askapp.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndividualEditActivityTest {

	private ArrayList<String> files() throws Exception {
		ArrayList<String> files = new ArrayList<String>();
		files.add(Forum.jpeg("one.jpg", 300, 200).getAbsolutePath());
		files.add(Forum.jpeg("two.jpg", 300, 200).getAbsolutePath());
		return files;
	}

	/**
	 * settle() after setup lets the work started during setup, such as loading the pictures,
	 * finish before any view is touched.
	 */
	private IndividualEditActivity edit(String action, int position) throws Exception {
		IndividualEditActivity activity = Robolectric.buildActivity(IndividualEditActivity.class,
				new Intent().putExtra("action", action).putExtra("filesList", files())
						.putExtra("position", position)).setup().get();
		Forum.settle();
		return activity;
	}

	private ArrayList<String> result(IndividualEditActivity activity) {
		activity.findViewById(R.id.action_send_now).performClick();
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		return shadow.getResultIntent().getStringArrayListExtra("data");
	}

	@Test
	public void editingAPictureReplacesItInPlaceWithUndoAndColour() throws Exception {
		IndividualEditActivity activity = edit("edit", 1);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.zoom_options).getVisibility());
		activity.findViewById(R.id.edit_options).performClick();
		ZoomAnnotateView canvas = (ZoomAnnotateView) activity.findViewById(R.id.blankView);
		// Drags go to the canvas's parent, so they reach the canvas through the zoom container, as
		// a finger on the screen would.
		View zoom = (View) canvas.getParent();
		Touch.drag(zoom, 10, 10, 60, 10);
		Touch.drag(zoom, 10, 30, 60, 30);
		// Two strokes and one undo leave one path, so the stroke drawn after picking swatch 4 sits
		// at index 1 and takes #FDD835.
		activity.findViewById(R.id.undoButton).performClick();
		assertEquals(1, canvas.paths.size());
		Touch.pickColour(activity, 4);
		Touch.drag(zoom, 10, 50, 60, 50);
		assertEquals(Color.parseColor("#FDD835"), canvas.colors.get(1).getColor());

		ArrayList<String> files = result(activity);
		assertEquals(2, files.size());
		assertTrue(files.get(0).endsWith("one.jpg"));
		// The untouched picture at position 0 comes back as it was, while the edited one at
		// position 1 is written under a new name.
		assertFalse(files.get(1).endsWith("two.jpg"));
	}

	@Test
	public void aNewSheetIsAppended() throws Exception {
		IndividualEditActivity activity = edit("new", 0);
		activity.findViewById(R.id.edit_options).performClick();
		// A page that can't be written stays, and says so.
		File block = Forum.blockPictures();
		activity.findViewById(R.id.action_send_now).performClick();
		// Sending while the pictures folder is blocked keeps the screen open and shows
		// file_save_error. Once unblocked, the sheet is appended after both pictures, which gives
		// three files.
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.file_save_error), ShadowToast.getTextOfLatestToast());
		block.delete();
		ArrayList<String> files = result(activity);
		assertEquals(3, files.size());
		assertTrue(files.get(1).endsWith("two.jpg"));
	}
}
