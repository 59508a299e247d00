/*
 * Shows a bitmap on a zoomable annotation canvas that the user can draw on in a chosen color. The
 * host must pass the image through setBitmap before onCreateView runs, because the bitmap reaches
 * the canvas only there. Picks from the color swatch change the drawing color of the existing
 * canvas.
 */
package com.elnerix.askapp.views;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elnerix.askapp.R;

public class ImageFragment extends AnnotationBaseFragment implements ColorPickerSwatch.OnColorSelectedListener {
     
    Bitmap imageBitmap;
	private int colorCode;
	LinearLayout mLayout;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// inflate and initialize the blank canvas view
        mLayout = (LinearLayout) inflater.inflate(R.layout.zoom_layout, container, false);
        mBlankCanvasView = (ZoomAnnotateView) mLayout.findViewById(R.id.blankView);
        //set the canvas bitmap to the image bitmap
        mBlankCanvasView.setBitmap(imageBitmap);
        Log.w("PHOTO", "OnCreateView " + colorCode);
        // A value of 0 is fully transparent in ARGB, so it is replaced by opaque black, which is
        // also the starting color.
        if(colorCode== 0)
            colorCode= Color.BLACK;
        mBlankCanvasView.setUpDrawing(colorCode);
        return mLayout;
        
    }    	
    @Override
	public void onColorSelected(int color) {
		super.onColorSelected(color);
		// Kept in colorCode so that a recreated view starts with the last chosen color.
		colorCode= color;
        if(colorCode== 0)
        	colorCode= Color.BLACK;
        mBlankCanvasView.setUpDrawing(colorCode);
	}
    
    /**
     * set image bitmap to this fragment
     * @param bitie bitmap
    */
    public void setBitmap(Bitmap bitie){
    	imageBitmap = bitie;
    }    
    
}
