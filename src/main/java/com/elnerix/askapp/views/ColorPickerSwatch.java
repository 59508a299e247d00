/*
 * Draws a round colour swatch on its own canvas and reports its colour when tapped. The ring for
 * the checked state is drawn inside the filled circle and sized from the view's smaller side.
 */
package com.elnerix.askapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * One colour of the picker; the selected one has a ring of a contrasting colour.
 */
public class ColorPickerSwatch extends View implements View.OnClickListener {

	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	private int mColor;
	private boolean mChecked;
	private OnColorSelectedListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPickerSwatch(Context context, int color, boolean checked,
			OnColorSelectedListener listener) {
		super(context);
		mColor = color;
		mChecked = checked;
		mListener = listener;
		setOnClickListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mColor);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
		if (mChecked) {
			mPaint.setStyle(Paint.Style.STROKE);
			// The ring has half the circle's radius and a quarter of that as its thickness, so it
			// sits well inside the fill.
			mPaint.setStrokeWidth(radius / 4);
			// The red, green and blue channels sum to between 0 and 765: yellow's 510 gets a black
			// ring and blue's 255 a white one. Alpha is ignored.
			mPaint.setColor(Color.red(mColor) + Color.green(mColor) + Color.blue(mColor) > 384
					? Color.BLACK : Color.WHITE);
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius / 2, mPaint);
		}
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			mListener.onColorSelected(mColor);
		}
	}
}
