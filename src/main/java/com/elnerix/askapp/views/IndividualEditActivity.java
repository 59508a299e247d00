/*
 * Lets the user draw over one image from a list of files, or over a blank sheet, then saves the
 * result as a JPEG and returns the updated list to the caller. onCreate picks the mode from the
 * "action" extra: "new" opens a SheetFragment, and any other value opens an ImageFragment loaded
 * from the "position" entry of "filesList". After that, mIsImageFragment steers every action to
 * the one fragment that was created. Clicks go through onClick: edit opens the drawing panel, undo
 * drops the last stroke, the colour button wires a picker to the fragment, and send snapshots the
 * view, writes it and finishes with RESULT_OK. The static mFilesList is filled from the intent,
 * changed by saveToSdCard and sent back as the result.
 */
package com.elnerix.askapp.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.elnerix.askapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class IndividualEditActivity extends SherlockFragmentActivity implements View.OnClickListener {
	
	 private SheetFragment sheetFragment;
	 
	 /**
	  * True when editing an existing image and false for a blank sheet. Only the matching fragment
	  * field is ever assigned, so the other one stays null.
	  */
	 private boolean mIsImageFragment;
	 
	 /**
	  * Index into mFilesList of the image being edited. A successful save replaces the entry at
	  * this index.
	  */
	 private int mPostion;
	 private ImageFragment imgImageFragment;
	 
	 IndividualEditActivity mActivity;
	 /**
	  * Public and static. onCreate assigns it from the intent, saveToSdCard adds to it or replaces
	  * an entry, and returnToHomeActivity returns it under "data".
	  */
	 public static ArrayList<String> mFilesList;
	 
	 Button mSendDetails;
	 Button mEditMode;
	 Button mZoomMode;
	 
	 Button mAddNewSheet;
	 
	 Button mUndo;

	 Button mColorPicker;
   
	  @Override
	    protected void onStart() {
	        super.onStart();
	        EasyTracker.getInstance(this).activityStart(this);
	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	        EasyTracker.getInstance(this).activityStop(this);

	    }
	 
	 @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			ActionBar actionBar = getSherlock().getActionBar();
			actionBar.setCustomView(R.layout.actionbar_top);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
			
			setContentView(R.layout.edit_image_fragment);
			mActivity = this; 
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			Intent intent = getIntent();
			// The caller must supply "action", because equals is called on the extra directly.
			// Only the exact value "new" gives a blank sheet.
			if(intent.getStringExtra("action").equals("new")){
				mIsImageFragment = false;
			}else{
				mIsImageFragment = true;
			}
			
			// Runs after mIsImageFragment is set, because it reads that flag to decide whether the
			// zoom button gets a listener.
			initUiReference();

			mFilesList = intent.getStringArrayListExtra("filesList");

			if(mIsImageFragment){ 
				mPostion = intent.getIntExtra("position", 0); 

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = BitmapFactory.decodeFile(mFilesList.get(mPostion), options);
				
				imgImageFragment = new ImageFragment();
				imgImageFragment.setBitmap(bitmap);
				// Zoom stays offered only for the first file in the list. For example, position 2
				// hides the zoom button.
				if(mPostion != 0)
					mZoomMode.setVisibility(View.INVISIBLE);
				fragmentTransaction.replace(R.id.fragment_container, imgImageFragment);
			}else{
				sheetFragment = new SheetFragment();
				fragmentTransaction.replace(R.id.fragment_container, sheetFragment);
			}  
			fragmentTransaction.commit();
		}
	 private void initUiReference() {
		mSendDetails = (Button) findViewById(R.id.action_send_now);
		mEditMode = (Button)findViewById(R.id.edit_options);
		mZoomMode = (Button) findViewById(R.id.zoom_options);
		if(mIsImageFragment)
			mZoomMode.setOnClickListener(this);
		mEditMode.setOnClickListener(this);
		mSendDetails.setOnClickListener(this);
	}

	
	/**
	 * Removes the last entry from both paths and colors so the two lists stay aligned by index.
	 * For example, a size of 3 removes index 2 from each. An empty canvas is left unchanged, and
	 * invalidate redraws the view without the removed stroke.
	 */
	private void undoAction()
	{
		if(mIsImageFragment){
			
			int position = imgImageFragment.mBlankCanvasView.paths.size();
			if(position >= 1){
				imgImageFragment.mBlankCanvasView.paths.remove(position-1);
				imgImageFragment.mBlankCanvasView.colors.remove(position-1);
				imgImageFragment.mBlankCanvasView.invalidate();
			}
			
		}else{
			
			int position = sheetFragment.mBlankCanvasView.paths.size();
			if(position >= 1){
				sheetFragment.mBlankCanvasView.paths.remove(position-1);
				sheetFragment.mBlankCanvasView.colors.remove(position-1);
				sheetFragment.mBlankCanvasView.invalidate();
			}
		
		}
	}
	
	/*
	 * Init color choices from string array
	 */	
	public static int[] colorChoice(Context context) {
		// Parses each configured string with Color.parseColor, so "#FF0000" becomes 0xFFFF0000.
		// Returns null when the resource array is empty.
		String[] color_array = context.getResources().getStringArray(R.array.default_color_choice_values);
		int[] mColorChoices = null;
		if (color_array != null && color_array.length > 0) {
			mColorChoices = new int[color_array.length];
			for (int i = 0; i < color_array.length; i++) {
				mColorChoices[i] = Color.parseColor(color_array[i]);
			}
		}
		return mColorChoices;
	}
	
	/*
	 * Shows color picker dialog fragment
	 */	
	private void showColorPicker() {
		
		ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
				colorChoice(this.getApplicationContext()),
				0, 
				5, 
				1);

		// The listener is attached to whichever fragment is active, so the chosen colour reaches
		// the canvas that is currently shown.
		colorPickerDialog.show(this.getFragmentManager(), "cal");
		
		if(mIsImageFragment){
			colorPickerDialog.setOnColorSelectedListener(imgImageFragment);
		
		}else{
		
			colorPickerDialog.setOnColorSelectedListener(sheetFragment);
		
		}
	}
	
	/*
	 * Returns to home activity with new files list 
	 */
	private void returnToHomeActivity() { 
		// The caller reads the possibly extended list back from the "data" extra.
		Intent data = new Intent();
		data.putStringArrayListExtra("data", mFilesList);
		Log.w("SYNC","MFile List "+mFilesList.size());
			// Activity finished ok, return the data
		setResult(RESULT_OK, data);
		
		super.finish();
	}

	/*
	 * Saves the bitmap as a JPEG under DCIM and updates the files list
	 */
	private File saveToSdCard(Bitmap bitmap) {

	File filename = null;

	// Files go to DCIM/AskApp/images, and the directory is created if it is missing. Each name is
	// "Img_" plus the current millisecond count, so separate saves get separate names.
	File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

		File myDir = new File(root + "/AskApp/images/"); 

		System.out.println(myDir.canRead());

		if(!myDir.exists())

		myDir.mkdirs();
		
		long timeStamp = Calendar.getInstance().getTimeInMillis();
		
		String fname = "Img_"+ timeStamp+".jpg";

		File file = new File(myDir, fname);

		// On success in image mode the list entry is replaced in place, so [a, b, c] with position
		// 1 becomes [a, new, c]. Sheet mode appends the new path instead. Any exception is caught
		// and printed, and the method then returns null.
		try (FileOutputStream out = new FileOutputStream(file)) {

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

			out.flush();

			out.close();
			
			if(file != null){

			if(file.exists()) { 
				if(mIsImageFragment){
					mFilesList.remove(mPostion);
					mFilesList.add(mPostion, file.getAbsolutePath());
				}else{
					mFilesList.add(file.getAbsolutePath());
				}
				filename = file.getAbsoluteFile();
				}

			}

		} catch(Exception e) {
			e.printStackTrace();

		}finally{
			// Runs on success and on failure alike, so callers must not touch the bitmap after
			// this method returns.
			bitmap.recycle();//recycle the bitmap making sure is not loaded more in memory as it will throw out of memory error
		}

	return filename;

	}
	
	
	@Override
	public void onClick(View v) {

		// The undoButton and colorPicker ids only start arriving after initBottomPanel has
		// inflated the panel and set their listeners.
		switch (v.getId()) {
		case R.id.action_send_now:
			saveIndividualSheet();		
			break;
		case R.id.zoom_options:
			toggleZoom();
			break;
		case R.id.edit_options:
			initBottomPanel();
			break;
		case R.id.undoButton:
			undoAction();
			break;
		case R.id.colorPicker:
			showColorPicker();
			break;
		default:
			break;
		}
	}
	
	private void toggleZoom(){
		// Sets the reverse of initBottomPanel's values (canvas mode 2 and ZoomLayout flag 1). Only
		// image mode gives the zoom button a listener, so imgImageFragment is set here.
		imgImageFragment.mBlankCanvasView.actionMode = 2;
		ZoomLayout.ZOOM_EDIT_FLAG = 1;
	}
	
	/**
	 * Image mode captures the whole mLayout, so the picture and the strokes end up in one bitmap.
	 * Sheet mode captures only the canvas view. In both cases the drawing cache is enabled, built,
	 * copied into a Bitmap and then disabled again.
	 */
	private void saveIndividualSheet(){
		File saved;

		if(mIsImageFragment){ 
			imgImageFragment.mLayout.setDrawingCacheEnabled(true);
			imgImageFragment.mLayout.buildDrawingCache(true);
			Bitmap canvasBitmap = Bitmap.createBitmap(imgImageFragment.mLayout.getDrawingCache());
			imgImageFragment.mLayout.setDrawingCacheEnabled(false);
		
			saved = saveToSdCard(canvasBitmap);
		}else{
			sheetFragment.mBlankCanvasView.setDrawingCacheEnabled(true);
			sheetFragment.mBlankCanvasView.buildDrawingCache(true);
			Bitmap canvasBitmap = Bitmap.createBitmap(sheetFragment.mBlankCanvasView.getDrawingCache());
			sheetFragment.mBlankCanvasView.setDrawingCacheEnabled(false);
			
			saved = saveToSdCard(canvasBitmap);
		}
		// A page that can't be written stays on screen, so the drawing isn't lost.
		if(saved == null){
			Toast.makeText(this, R.string.file_save_error, Toast.LENGTH_SHORT).show();
			return;
		}
		returnToHomeActivity();  
	
	}
	
	private void initBottomPanel() {		
		// Moves into drawing mode: ZoomLayout flag 2 and canvas actionMode 1, the reverse of
		// toggleZoom.
		ZoomLayout.ZOOM_EDIT_FLAG = 2;
		if(mIsImageFragment){ 
			imgImageFragment.mBlankCanvasView.actionMode = 1;
		}else{
			sheetFragment.mBlankCanvasView.actionMode = 1;
		}
		// Hides the bottom panel and inflates the import panel from its stub. The new-sheet button
		// is hidden, while undo and colour are routed back to this activity's onClick.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				((RelativeLayout)findViewById(R.id.bottom_panel)).setVisibility(View.GONE);
				
				View importPanel = ((ViewStub) findViewById(R.id.stub_import)).inflate();
				
				mAddNewSheet = (Button) importPanel.findViewById(R.id.newsheet);
				mAddNewSheet.setVisibility(View.INVISIBLE);

				mUndo = (Button)importPanel.findViewById(R.id.undoButton);

				mColorPicker = (Button)importPanel.findViewById(R.id.colorPicker);
				
				mUndo.setOnClickListener(mActivity);
				mColorPicker.setOnClickListener(mActivity);
			}
		});

	}
}
