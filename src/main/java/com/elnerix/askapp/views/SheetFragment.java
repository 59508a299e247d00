/*
 * Inflates a layout holding a ZoomAnnotateView, gives it imageBitmap, sets its actionMode to 1 and
 * starts drawing with colorCode from the base class.
 */
package com.elnerix.askapp.views;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elnerix.askapp.R;

public class SheetFragment extends AnnotationBaseFragment {


	Bitmap imageBitmap;
	Button button;
	LinearLayout mLayout;
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		mLayout  = (LinearLayout) inflater.inflate(R.layout.fragment_content, container, false);

		mBlankCanvasView = (ZoomAnnotateView) mLayout.findViewById(R.id.blankView);  	
		mBlankCanvasView.setBitmap(imageBitmap);
		mBlankCanvasView.actionMode = 1;
		Log.w("PHOTO", "OnCreateView "+colorCode);
		// A colorCode of 0, which is fully transparent, is replaced by opaque black before drawing
		// starts.
		if(colorCode==0)
			colorCode = Color.BLACK;
		mBlankCanvasView.setUpDrawing(colorCode);
		return mLayout;
	}
}
