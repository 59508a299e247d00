/*
 * Scales and pans its first child rather than itself, by setting the child's scale and
 * translation. Every touch first goes to the pinch detector, which updates mScale through onScale.
 * Single-finger moves add to the offsets, and applyTransform then clamps the offsets to the
 * current scale and applies all four values. The mode flag is static, so it switches every
 * instance at once.
 */
package com.elnerix.askapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the annotation canvas. With ZOOM_EDIT_FLAG 1 it takes the touches itself: a pinch scales
 * its content and a drag moves it. With any other value the touches reach the canvas.
 */
public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

	public static int ZOOM_EDIT_FLAG;

	private static final float MIN_ZOOM = 1.0f;
	private static final float MAX_ZOOM = 4.0f;

	private ScaleGestureDetector mScaleDetector;
	private float mScale = 1.0f;
	private float mLastX, mLastY;
	private float mDx, mDy;

	public ZoomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning true takes over every gesture at its down event, so the canvas sees none while
		// the flag is 1.
		return ZOOM_EDIT_FLAG == 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (ZOOM_EDIT_FLAG != 1) {
			return false;
		}
		// The detector is fed before the switch so that isInProgress below already reflects this
		// event.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A pinch or drag stays on this page: the pager and drawer around it may not take it over,
			// but for one that begins on the drawer's edge, which opens the page list.
			if (!onDrawerEdge(this, event)) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A pinch moves both fingers, so a move counts as a drag only while no scale is in
			// progress and a single finger is down.
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
				mDx += event.getX() - mLastX;
				mDy += event.getY() - mLastY;
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on the screen goes on dragging from where it is.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(index);
			mLastY = event.getY(index);
			break;
		default:
			break;
		}
		applyTransform();
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// The scale is clamped to the range 1 to 4: at 3, a pinch factor of 1.5 gives 4, not 4.5.
		mScale = Math.max(MIN_ZOOM, Math.min(mScale * detector.getScaleFactor(), MAX_ZOOM));
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning true is what makes the detector go on to call onScale.
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	/** Whether the touch begins on the screen's left 20 dp, where a swipe opens the DrawerLayout. */
	static boolean onDrawerEdge(View view, MotionEvent event) {
		// Raw X is in screen coordinates, so the child's scale and offset don't change it; at
		// density 3 the edge is 60 px wide.
		return event.getRawX() < 20 * view.getResources().getDisplayMetrics().density;
	}

	/** The content may not be dragged past its own edges. */
	private void applyTransform() {
		View child = getChildAt(0);
		if (child == null) {
			return;
		}
		// The child scales about its centre, so at scale 2 a child 1000 px wide overhangs 500 px
		// on each side, and 500 px is the furthest it may move. At scale 1 it cannot move at all.
		float maxDx = (mScale - 1) * child.getWidth() / 2;
		float maxDy = (mScale - 1) * child.getHeight() / 2;
		mDx = Math.max(-maxDx, Math.min(mDx, maxDx));
		mDy = Math.max(-maxDy, Math.min(mDy, maxDy));
		child.setScaleX(mScale);
		child.setScaleY(mScale);
		child.setTranslationX(mDx);
		child.setTranslationY(mDy);
	}
}
