/*
 * Free-hand drawing view: each touch gesture builds a Path. When the finger lifts, the path and a
 * copy of the current paint go into two parallel lists, and onDraw replays those before the stroke
 * in progress. A color change through setUpDrawing affects only the next stroke.
 */
package com.elnerix.askapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class BlankCanvasView extends View {
	
	//drawing path
	private Path drawPath;
	//drawing paint
	public Paint drawPaint;
	
	/**
	 * paths and colors stay index-aligned: colors entry i is the paint for paths entry i, so any
	 * removal must take the same index from both.
	 */
	public ArrayList<Path> paths;
	public ArrayList<Paint> colors;
	
	//is canvas cleared
	public boolean is_cleared;
	
	public BlankCanvasView(Context context, AttributeSet attrs){
		super(context, attrs);
		paths = new ArrayList<Path>();
		colors =  new ArrayList<Paint>();
		is_cleared = true;
		setUpDrawing(Color.BLACK); //indicates color code for black
	}
	
	
	/**
	 * Replacing drawPath discards any stroke in progress. Strokes are 8 px wide with round joins
	 * and caps.
	 */
	public void setUpDrawing(int colorCode){
		System.out.println("--setUpDrawing--");
		drawPath = new Path();
		drawPaint = new Paint();
		drawPaint.setColor(colorCode);
		drawPaint.setAntiAlias(true);
		drawPaint.setStrokeWidth(8);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < colors.size(); i++) {
			canvas.drawPath(paths.get(i), colors.get(i));
		}
		canvas.drawPath(drawPath, drawPaint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float touchx = event.getX();
		float touchy = event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			drawPath.moveTo(touchx, touchy);
			break;
			
		case MotionEvent.ACTION_MOVE:
			drawPath.lineTo(touchx, touchy);
			break;
			
		case MotionEvent.ACTION_UP:
			Paint paint = new Paint();
			paint.set(drawPaint);
			colors.add(paint);
			paths.add(drawPath);
			
			this.is_cleared = false;
			drawPath = new Path();
			drawPath.reset();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A stroke that the drawer or pager takes over is dropped.
			drawPath.reset();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			System.out.println("bleh");
			break;
		default:
			return false;
		}
		
		invalidate();
		// Returning true for ACTION_DOWN keeps the MOVE and UP events of the gesture coming to
		// this view; unlisted actions return false without a redraw.
		return true;
	}
}
