/*
 * Draws the fitted picture first and BlankCanvasView's strokes over it, and passes touches on to
 * its parent class only in drawing mode. It works inside ZoomLayout, which scales and moves this
 * view and takes the touches itself in zoom mode.
 */
package com.elnerix.askapp.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The annotation canvas over an optional picture. With actionMode 1 a touch draws; with any other
 * mode the touches are left to the ZoomLayout around it.
 */
public class ZoomAnnotateView extends BlankCanvasView {

	/**
	 * Set from outside and read on each touch, so a change takes effect with the next gesture.
	 */
	public int actionMode;
	private Bitmap mBitmap;
	private Rect mBitmapBounds = new Rect();

	public ZoomAnnotateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The picture, drawn under the strokes, fitted to the view's size. */
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			// Keeps the picture's proportions: 400x200 in a 200x200 view takes 200x100, centred.
			float scale = Math.min((float) getWidth() / mBitmap.getWidth(),
					(float) getHeight() / mBitmap.getHeight());
			int width = Math.round(mBitmap.getWidth() * scale);
			int height = Math.round(mBitmap.getHeight() * scale);
			int left = (getWidth() - width) / 2;
			int top = (getHeight() - height) / 2;
			mBitmapBounds.set(left, top, left + width, top + height);
			// The bounds are kept in a field and reset each frame, so drawing allocates nothing.
			canvas.drawBitmap(mBitmap, null, mBitmapBounds, null);
		}
		// Called after the picture is drawn, so the strokes land on top of it.
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (actionMode != 1) {
			// Refusing the down event means the rest of that gesture skips this view.
			return false;
		}
		// A stroke stays on this page: the pager and drawer around it may not take it over, but for
		// one that begins on the drawer's edge, which opens the page list.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !ZoomLayout.onDrawerEdge(this, event)) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(event);
	}
}
