/*
 * Drives AnnotateActivity with simulated touches and clicks, then decodes the pages it saves to
 * check what was drawn. Each test opens the activity with a photo, a sheets-only reply or a
 * compose page to edit, lets queued work settle, acts through the Touch helpers, the edit dialog,
 * the page drawer and the pager, and finally presses send. Send starts CreateNewPostActivity with
 * the saved page paths in "filesList" and any thread extras passed through, so assertions read
 * that started intent and decode its files.
 */
package com.elnerix.askapp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.elnerix.askapp.Forum;
import com.elnerix.askapp.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode rasterises the drawing, so saved pages hold real pixels the tests can
 * sample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotateActivityTest {

	private AnnotateActivity annotate(Intent intent) {
		AnnotateActivity activity = Robolectric.buildActivity(AnnotateActivity.class, intent).setup().get();
		// Settling after setup lets the work posted during start-up finish before the test reads
		// views or touches them.
		Forum.settle();
		return activity;
	}

	private Intent photo() throws Exception {
		// A 300 by 200 JPEG path under "data", the extra the annotator reads as its photo.
		return new Intent().putExtra("data", Forum.jpeg("photo.jpg", 300, 200).getAbsolutePath());
	}

	/** Edit shows the tools and the image-or-sheet dialog, which is answered with the button. */
	private void edit(AnnotateActivity activity, int answer) {
		// The answer button's id picks whether drawing goes onto the image or onto a sheet.
		activity.findViewById(R.id.edit_options).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(answer).performClick();
		Forum.settle();
	}

	private Bitmap saved(Intent compose, int page) {
		// Decodes the saved file at the given page index of the compose intent's list.
		return BitmapFactory.decodeFile(compose.getStringArrayListExtra("filesList").get(page));
	}

	@Test
	public void zoomThenDrawUndoAndColourAndSendSavesWhatWasDrawn() throws Exception {
		AnnotateActivity activity = annotate(photo());
		ZoomAnnotateView canvas = activity.imagesheet.mBlankCanvasView;
		View zoom = (View) canvas.getParent();
		// In zoom mode a spread gesture scales the canvas above 1 and records no stroke.
		activity.findViewById(R.id.zoom_options).performClick();
		Touch.spread(zoom);
		assertTrue(canvas.getScaleX() > 1);
		assertTrue(canvas.paths.isEmpty());

		edit(activity, R.id.dialog_img_button);
		float cy = zoom.getHeight() / 2f;
		// Two strokes followed by undo leave one path.
		Touch.drag(zoom, 30, 10, 80, 10);
		Touch.drag(zoom, 30, 30, 80, 30);
		activity.findViewById(R.id.undoButton).performClick();
		assertEquals(1, canvas.paths.size());

		// The next stroke takes colour 2 and is stored as colors index 1, after the path kept from
		// before.
		Touch.pickColour(activity, 2);
		// The stroke runs along the vertical middle from x=40 to the right edge, so it crosses the
		// centre pixel sampled after saving.
		Touch.drag(zoom, 40, cy, zoom.getWidth(), cy);
		assertEquals(Color.parseColor("#E53935"), canvas.colors.get(1).getColor());

		activity.findViewById(R.id.action_send_now).performClick();
		Intent compose = shadowOf(activity).getNextStartedActivity();
		assertEquals(CreateNewPostActivity.class.getName(), compose.getComponent().getClassName());
		Bitmap page = saved(compose, 0);
		int centre = page.getPixel(page.getWidth() / 2, page.getHeight() / 2);
		// The saved centre pixel is high in red and low in green, matching the chosen colour, so
		// the stroke was written into the file.
		assertTrue(Color.red(centre) > 180 && Color.green(centre) < 100);
	}

	@Test
	public void sheetsComeFromTheDialogTheButtonAndTheDrawerUpToFive() throws Exception {
		AnnotateActivity activity = annotate(photo());
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// The drawer lists one entry more than there are pages: 2 for the photo alone, 7 for six
		// pages.
		assertEquals(2, drawer.getCount());
		// The sheet answer adds a page, so the photo and one sheet make 2.
		edit(activity, R.id.dialog_sheet_button);
		assertEquals(2, activity.mListFragment.size());
		// Drawer item 0 also adds a sheet; with three newsheet clicks the count goes 2, 3, 6.
		drawer.performItemClick(null, 0, 0);
		for (int i = 0; i < 3; i++) {
			activity.findViewById(R.id.newsheet).performClick();
		}
		Forum.settle();
		assertEquals(6, activity.mListFragment.size());
		assertEquals(7, drawer.getCount());
		activity.findViewById(R.id.newsheet).performClick();
		// Five sheets on top of the photo is the limit, so another click only toasts and the count
		// stays 6.
		assertEquals("Max only 5 sheets can be added", ShadowToast.getTextOfLatestToast());
		assertEquals(6, activity.mListFragment.size());

		// Drawer item 3 moves the pager to page 2, one less because item 0 is the add entry.
		drawer.performItemClick(null, 3, 3);
		// The pager slides to the page over the frames that a screen draws.
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			activity.mPager.computeScroll();
		}
		assertEquals(2, activity.mPager.getCurrentItem());
		ZoomAnnotateView sheet = ((AnnotationBaseFragment) activity.mListFragment.get(2)).mBlankCanvasView;
		float cy = sheet.getHeight() / 2f;
		// A stroke starting at x=40 draws on the sheet and does not turn the page.
		Touch.drag(sheet, 40, cy, sheet.getWidth(), cy);
		assertEquals(2, activity.mPager.getCurrentItem());
		// A swipe from the screen's left edge opens the page list over the sheet.
		DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// Starting at x=2, at the screen's left edge, the same horizontal move opens the drawer
		// instead of drawing.
		Touch.drag(sheet, 2, cy, 230, cy);
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawerLayout.computeScroll();
		}
		assertTrue(drawerLayout.isDrawerOpen(drawer));

		activity.findViewById(R.id.action_send_now).performClick();
		Intent compose = shadowOf(activity).getNextStartedActivity();
		// All six pages are saved and sent.
		assertEquals(6, compose.getStringArrayListExtra("filesList").size());
		Bitmap page = saved(compose, 2);
		// Page 2's centre, where the stroke ran, is low in red, while the untouched corner at (5,
		// 5) is high.
		assertTrue(Color.red(page.getPixel(page.getWidth() / 2, page.getHeight() / 2)) < 60);
		assertTrue(Color.red(page.getPixel(5, 5)) > 200);
	}

	@Test
	public void aSheetsOnlyReplyGoesToTheComposeScreenAsAReply() throws Exception {
		AnnotateActivity activity = annotate(new Intent().putExtra("sheetsonly", true)
				.putExtra("add_to_thread", true).putExtra("email", "bob@example.com")
				.putExtra("thread_id", 4L).putExtra("post_title", "Sums"));
		// With "sheetsonly" the first page is a blank sheet, not an image.
		assertTrue(activity.mListFragment.get(0) instanceof SheetFragment);
		// While the returned file exists, saving fails: send shows file_save_error and starts
		// nothing, and deleting the file lets the next send succeed.
		File block = Forum.blockPictures();
		activity.findViewById(R.id.action_send_now).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.file_save_error), ShadowToast.getTextOfLatestToast());
		block.delete();
		activity.findViewById(R.id.action_send_now).performClick();
		Intent compose = shadowOf(activity).getNextStartedActivity();
		// The reply's thread id is passed on to the compose screen.
		assertEquals(4L, compose.getLongExtra("thread_id", 0));
		assertEquals(1, compose.getStringArrayListExtra("filesList").size());
		// Back from there, a second send carries the page once.
		activity.findViewById(R.id.action_send_now).performClick();
		// The second send still carries one file, so pages saved by earlier sends are not added
		// again.
		assertEquals(1, shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("filesList").size());

		// Opened with that intent, the compose screen treats it as a reply: the recipient can't be
		// changed and the title is hidden.
		CreateNewPostActivity screen = Robolectric.buildActivity(CreateNewPostActivity.class, compose).setup().get();
		assertFalse(screen.findViewById(R.id.searchView).isEnabled());
		assertEquals(View.GONE, screen.findViewById(R.id.editTitle).getVisibility());
	}

	@Test
	public void composePagesAreEditedInPlaceOrAppendedAsSheets() throws Exception {
		ArrayList<String> files = new ArrayList<String>();
		files.add(Forum.jpeg("one.jpg", 300, 200).getAbsolutePath());
		files.add(Forum.jpeg("two.jpg", 300, 200).getAbsolutePath());
		Intent edit = new Intent().putExtra("individual_edit", true)
				.putExtra("email", "bob@example.com").putExtra("thread_id", 4L);

		// An edit position inside the list (1 of 2 files) opens that picture as an image page.
		AnnotateActivity editing = annotate(new Intent(edit).putExtra("edit_position", 1)
				.putExtra("fileList", new ArrayList<String>(files)));
		assertTrue(editing.mListFragment.get(0) instanceof ImageFragment);
		editing.findViewById(R.id.action_send_now).performClick();
		Intent compose = shadowOf(editing).getNextStartedActivity();
		ArrayList<String> edited = compose.getStringArrayListExtra("filesList");
		assertTrue(edited.get(0).endsWith("one.jpg"));
		// Send keeps page 0's file and puts a newly saved file in place of page 1, so the list
		// stays at 2.
		assertFalse(edited.get(1).endsWith("two.jpg"));
		assertEquals(2, edited.size());
		assertEquals(4L, compose.getLongExtra("thread_id", 0));

		// Position 2 equals the list's size, so a new sheet is opened and the saved page is
		// appended, giving 3 files.
		AnnotateActivity adding = annotate(new Intent(edit).putExtra("edit_position", 2)
				.putExtra("fileList", new ArrayList<String>(files)));
		assertTrue(adding.mListFragment.get(0) instanceof SheetFragment);
		adding.findViewById(R.id.action_send_now).performClick();
		assertEquals(3, shadowOf(adding).getNextStartedActivity().getStringArrayListExtra("filesList").size());
	}
}
