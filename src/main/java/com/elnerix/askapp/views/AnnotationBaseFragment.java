/*
 * Base for annotation pages: it stores the chosen color and, when the page's canvas view exists,
 * resets that view's drawing paint to it.
 */
package com.elnerix.askapp.views;

import com.actionbarsherlock.app.SherlockFragment;

public class AnnotationBaseFragment extends SherlockFragment implements ColorPickerSwatch.OnColorSelectedListener{

	ZoomAnnotateView mBlankCanvasView;
    int colorCode=0;

	    @Override
	    public void onColorSelected(int color) {
		        colorCode = color;
		        if(mBlankCanvasView!=null)
		        mBlankCanvasView.setUpDrawing(color);
	    }
}
