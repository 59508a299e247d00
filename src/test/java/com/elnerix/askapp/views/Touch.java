/*
 * Builds MotionEvents for the view tests and dispatches each from the view's root, after moving it
 * to the view's place in the window. drag is one finger going down, moving twice and lifting;
 * pickColour opens the colour dialog and taps one swatch; spread is a two-finger pinch outward
 * built by event(). The events of one gesture share the down time t and follow it at steps of 10
 * ms or more.
 */
package com.elnerix.askapp.views;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elnerix.askapp.Forum;
import com.elnerix.askapp.R;

/** A finger's or two fingers' moves on a view, as the touch screen would send them, and taps. */
class Touch {

	/**
	 * Hands the event, given in the view's own coordinates, to its window at the view's place, so
	 * that the views around it (a pager, a drawer, a dialog's frame) see it first, as on a screen.
	 */
	private static void send(View view, MotionEvent event) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// getLocationInWindow gives the view's top-left corner in the window, so the point (10,
		// 10) in a view at (0, 120) is sent at (10, 130).
		event.offsetLocation(at[0], at[1]);
		view.getRootView().dispatchTouchEvent(event);
	}

	static void drag(View view, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// The midpoint move gives the view a path rather than a jump: a drag from (10, 10) to (60,
		// 10) passes (35, 10).
		send(view, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		send(view, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
		send(view, MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** Opens the screen's colour picker and taps the middle of the swatch at the index. */
	static void pickColour(Activity activity, int index) {
		activity.findViewById(R.id.colorPicker).performClick();
		Forum.settle();
		DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("cal");
		// The swatches are the children of the dialog's own view, in order, so index 4 is the
		// fifth swatch.
		View swatch = ((ViewGroup) shadowOf((AlertDialog) picker.getDialog()).getView()).getChildAt(index);
		float x = swatch.getWidth() / 2f, y = swatch.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		send(swatch, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		send(swatch, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		Forum.settle();
	}

	/** Two fingers on a horizontal line through the centre, moving apart from 40 to 160 px. */
	static void spread(View view) {
		// half starts at 20 and grows by 10 on each of the eight moves, so the fingers go from 40
		// to 200 px apart and are lifted at 200.
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		send(view, event(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, 20));
		// Pointer index 1 is shifted into the action's index bits, which marks the second finger
		// as the one going down; the pointer-up below marks it the same way.
		send(view, event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 20));
		for (int i = 1; i <= 8; i++) {
			send(view, event(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, cx, cy, 20 + 10 * i));
		}
		send(view, event(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 100));
		send(view, event(t, t + 210, MotionEvent.ACTION_UP, 1, cx, cy, 100));
	}

	private static MotionEvent event(long down, long time, int action, int fingers, float cx, float cy, float half) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Finger 0 sits half to the left of the centre and finger 1 half to the right, both on
			// the line y = cy.
			coords[i].x = i == 0 ? cx - half : cx + half;
			coords[i].y = cy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0x1002, 0);
	}
}
