/*
 * Screen where the user draws on an image page and on blank sheets, then posts or shares them.
 * onCreate reads the intent to choose a new image post, a post made only of sheets, or an edit of
 * one entry of an existing file list. It fills mListFragment, which both the pager adapter and the
 * drawer adapter read. Sending renders every page to a JPEG, records the paths in mFilesList and
 * opens CreateNewPostActivity. Sharing saves page 0, uploads mFilesList and presents a Facebook
 * share dialog whose result reaches onActivityResult through uiHelper, which then closes the
 * progress dialog.
 */
package com.elnerix.askapp.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.elnerix.askapp.R;
import com.elnerix.askapp.adapters.AnnotationDrawerAdapter;
import com.elnerix.askapp.async.S3PutAsync;
import com.elnerix.askapp.listeners.AwsFileUploadListner;
import com.elnerix.askapp.utils.BitmapHelper;
import com.elnerix.askapp.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as click listener for the action bar and panel buttons, item listener for the drawer, and
 * upload listener for the share task.
 */
public class AnnotateActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener, AwsFileUploadListner{

	static final int NUM_ITEMS = 10;

	/**
	 * Facebook SDK helper; the overrides at the end pass onCreate, onResume, onSaveInstanceState,
	 * onPause, onDestroy and onActivityResult to it so it can follow pending share dialogs.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * True when replying (an "email" extra is present) or editing a file list; saveToSdCard then
	 * puts page 0 at mEditPosition instead of appending it.
	 */
	boolean editFlag;


	ViewPager mPager;
	MyAdapter mAdapter;
	/**
	 * Page fragments in pager order; the same list object is handed to MyAdapter and
	 * AnnotationDrawerAdapter, so both must be notified after it changes.
	 */
	List<Fragment> mListFragment;
	SharedPreferences mSharedPreference;
	/**
	 * Absolute paths of the post's image files; in edit mode it starts as the intent's list, and
	 * each save writes into it.
	 */
	ArrayList<String> mFilesList;
	// How many files the screen was opened with; each send keeps only these before adding pages.
	int mOpenedFiles;
	ProgressDialog mProgressDialog;

	TextView mActionTitle;
	ActionMode mMode;
	ActionBar actionbar;

	//post made of blank sheets only, without an image
	boolean mSheetsOnly;
	/**
	 * The most recently built image page; toggleZoom and initBottomPanel change its canvas mode.
	 * It stays null when no image page is built, as in a sheets-only post.
	 */
	ImageFragment imagesheet;
	SheetFragment mSheetFragment;

	// views for action bar
	Button mZoomMode,mEditMode;
	ImageView mSharePost,mSendDetails;
	Button mAddNewSheet, mUndo, mColorPicker;

	// views for navigator view
	AnnotationDrawerAdapter mDrawerAdaper = null;
	ListView mDrawerList;
	ActionBarDrawerToggle actionBarDrawerToggle;
	DrawerLayout mDrawerLayout;

	/**
	 * Counts sheets against the cap in addNewSheet. In edit mode it ends up as the number of
	 * existing files, so opening with 3 files leaves room for 2 more sheets.
	 */
	int mSheetCount;
	/**
	 * Index in mFilesList whose entry page 0 replaces on save.
	 */
	int mEditPosition;

	S3PutAsync mS3PutAsync;

	/**
	 * This activity, used as context and listener inside anonymous classes, where this means the
	 * inner object.
	 */
	AnnotateActivity mActivity;
	Set<Integer> deletedFragments = new HashSet<Integer>();

	/**
	 * Reply title when true, new-question title otherwise; onCreate passes editFlag or
	 * mSheetsOnly, so sheets-only posts also show the reply title.
	 */
	private void setTitle(boolean editFlag){
		if(editFlag){
			mActionTitle.setText(R.string.title_reply_question);
		}else{
			mActionTitle.setText(R.string.title_new_question);
		}
	}
	/**
	 * Session callback required by UiLifecycleHelper; it takes no action for any state or
	 * exception.
	 */
	Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (exception != null || state != SessionState.OPENED_TOKEN_UPDATED) {
				return;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_annotate);

		uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

		actionbar = getSherlock().getActionBar();

		actionbar.setCustomView(R.layout.annotate_action_top_bar);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_SHOW_HOME);

		mActivity = this;

		// Must run before the intent branches, which use mZoomMode.
		initUiReference();

		// The adapter exists before any page is added because addNewSheet notifies it; setAdapter
		// is called only at the end of onCreate.
		mAdapter = new MyAdapter(getSupportFragmentManager());
		mPager = (ViewPager)findViewById(R.id.pager);
		// Keeps the views of up to five pages on each side of the current one alive.
		mPager.setOffscreenPageLimit(5);
		mListFragment = new ArrayList<Fragment>();
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		mDrawerList = (ListView)findViewById(R.id.left_drawer);
		mDrawerAdaper = new AnnotationDrawerAdapter(this, mListFragment);
		mDrawerList.setAdapter(mDrawerAdaper);
		mDrawerList.setOnItemClickListener(this);

		mFilesList = new ArrayList<String>();
		mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Three launch modes: a new image post (path in "data"), a sheets-only post, or an edit of
		// one entry of "fileList". With "individual_edit" but no "fileList", no page is added.
		if(!getIntent().hasExtra("individual_edit")){
			mSheetCount = 0;
			if(!getIntent().hasExtra("sheetsonly")) {
				String filePath = getIntent().getStringExtra("data");

				if(getIntent().hasExtra("email")){
					editFlag = true;
				}else{
					editFlag = false;
				}

				drawImageFragment(filePath);
				mSheetsOnly = false;
			}else{
				editFlag = false;
				mSheetsOnly = true;
				addNewSheet();

				// A sheets-only post has no image to zoom, so zoom is hidden and the drawing panel
				// opens at once; mSheetsOnly is already true here, so initBottomPanel skips its
				// dialog.
				showHelpText();
				mZoomMode.setVisibility(View.INVISIBLE);
				initBottomPanel();
			}
		}else if(getIntent().hasExtra("fileList")){
			editFlag = true;

			mFilesList = getIntent().getStringArrayListExtra("fileList");
			mEditPosition = getIntent().getIntExtra("edit_position", 0);

			// Past the last file ("add more"), page 0 is a new blank sheet.
			if(mEditPosition < mFilesList.size()){
				String filePath = mFilesList.get(mEditPosition);

				drawImageFragment(filePath);
			}else{
				addNewSheet();
			}
			// Set after the page is built, so a sheet added just above is not counted; the cap
			// then counts the existing files.
			mSheetCount = mFilesList.size();

			// Editing any entry but the first hides zoom and shows the sheet help toast.
			if(mEditPosition != 0 ){
				showHelpText();
				mZoomMode.setVisibility(View.INVISIBLE);
			}
		}
		// Read after the branches, so it is the intent list's size in edit mode and 0 otherwise.
		mOpenedFiles = mFilesList.size();
		setTitle((editFlag || mSheetsOnly));

		// getCount reads mFragments, so the list must be attached before setAdapter.
		mAdapter.mFragments = mListFragment;
		mPager.setAdapter(mAdapter);
	}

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
	
	private void showHelpText(){
		Toast.makeText(getApplicationContext(), R.string.new_sheet_help_text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Decodes the file at the screen's pixel width and height, then appends a new ImageFragment to
	 * the page list and keeps it as imagesheet. Adapters are not notified here, which works
	 * because it is called only while onCreate builds the first list.
	 */
	private void drawImageFragment(String filePath){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;

		Bitmap bitmap = BitmapHelper.decodeSampledBitmap(filePath, width, height);

		imagesheet = new ImageFragment();
		mListFragment.add(imagesheet);
		imagesheet.setBitmap(bitmap);
	}


	/**
	 * Looks up the custom action bar views; onClick tells them apart by id.
	 */
	private void initUiReference(){
		mProgressDialog =  new ProgressDialog(this,R.style.CustomProgressDialog);
		mSharePost = (ImageView)findViewById(R.id.action_share_now);
		mSendDetails = (ImageView)findViewById(R.id.action_send_now);
		mEditMode = (Button)findViewById(R.id.edit_options);
		mZoomMode = (Button)findViewById(R.id.zoom_options);

		mActionTitle = (TextView)findViewById(R.id.action_title);

		mZoomMode.setOnClickListener(this);
		mEditMode.setOnClickListener(this);
		mSendDetails.setOnClickListener(this);
		mSharePost.setOnClickListener(this);
	}


	// Initializing color choices.
	public static int[] colorChoice(Context context) {
		int[] mColorChoices=null;
		String[] color_array = context.getResources().getStringArray(R.array.default_color_choice_values);
		if ( color_array!=null && color_array.length > 0) {
			mColorChoices = new int[color_array.length];
			for ( int i = 0; i < color_array.length; i++){
				mColorChoices[i] = Color.parseColor(color_array[i]);
			}
			return mColorChoices;
		} else {
			return mColorChoices;
		}
	}


	/**
	 * The pager target is the list size, one past the new last index; ViewPager clamps it, so the
	 * new sheet becomes the current page. Example: with an image and one sheet, the new sheet sits
	 * at index 2 and setCurrentItem(3) lands on it.
	 */
	private void addNewSheet(){
		//limit only 5 sheets to be added in a single post
		if(mSheetCount<5){
			mSheetFragment = new SheetFragment();
			mListFragment.add(mSheetFragment);
			mAdapter.mFragments = mListFragment;
			mAdapter.notifyDataSetChanged();
			mDrawerAdaper.notifyDataSetChanged();
			mPager.setCurrentItem(mListFragment.size());
			mSheetCount++;
		}else{
			Toast.makeText(mActivity, "Max only 5 sheets can be added", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Writes the bitmap as a quality-100 JPEG into DCIM/AskApp/images, named from the current
	 * millis plus the stored "userID" (or the page position when none is stored). On success the
	 * path goes into mFilesList and the file is returned; any exception returns null, which
	 * sendDetails reports.
	 */
	private File saveToSdCard(Bitmap bitmap,int position) {
		File root = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM);
		File myDir = new File(root + "/AskApp/images/");
		System.out.println(myDir.canRead());
		if (!myDir.exists()) {
			myDir.mkdirs();
		}
		long timeStamp=Calendar.getInstance().getTimeInMillis(); 
		String fname = "Img_"+timeStamp+mSharedPreference.getString("userID", String.valueOf(position))+".jpg";
		File file = new File (myDir, fname);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			if(file!=null && file.exists()){
				// In edit mode page 0 takes slot mEditPosition: the old path is removed if that
				// slot exists, otherwise the new one lands at the end. Example: with files [a,b],
				// mEditPosition 1 gives [a,new] and mEditPosition 2 gives [a,b,new].
				if(editFlag && (position == 0)){
					if(mEditPosition<mFilesList.size())
						mFilesList.remove(mEditPosition);

					mFilesList.add(mEditPosition,file.getAbsolutePath());
				}else{
					mFilesList.add(file.getAbsolutePath());
				}
				return file.getAbsoluteFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * Drawer row 0 adds a sheet and leaves the drawer open; row n opens page n-1 and closes the
	 * drawer.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(position == 0){
			addNewSheet();
		}else{
			mPager.setCurrentItem(position-1);
			mDrawerLayout.closeDrawers();
		}
	}


	/**
	 * Removes the current page's last finished stroke and the paint at the same index, which keeps
	 * the two lists paired, then redraws. With no strokes it does nothing.
	 */
	private void undoAction(){
		AnnotationBaseFragment annotationFragment = (AnnotationBaseFragment)mListFragment.get(mPager.getCurrentItem());
		if(annotationFragment instanceof SheetFragment){
			SheetFragment sheetFragment = (SheetFragment) annotationFragment;

			int size = sheetFragment.mBlankCanvasView.paths.size();
			if(size>=1) {
				sheetFragment.mBlankCanvasView.paths.remove(size-1);
				sheetFragment.mBlankCanvasView.colors.remove(size-1);
				sheetFragment.mBlankCanvasView.invalidate();
			}
		}else if(annotationFragment instanceof ImageFragment){
			ImageFragment imageFragment = (ImageFragment)annotationFragment;

			int size = imageFragment.mBlankCanvasView.paths.size();
			if(size>=1) {
				imageFragment.mBlankCanvasView.paths.remove(size-1);
				imageFragment.mBlankCanvasView.colors.remove(size-1);
				imageFragment.mBlankCanvasView.invalidate();
			}
		}
	}


	/**
	 * The dialog's listener is the fragment on screen when it opens, so the chosen color goes to
	 * that page's onColorSelected.
	 */
	private void showColorPicker(){
		ColorPickerDialog colorPickerDialog =
				ColorPickerDialog.newInstance(R.string.color_picker_default_title,
						colorChoice(this.getApplicationContext()),
						0, 3, 2);
		colorPickerDialog.show(this.getFragmentManager(), "cal");
		colorPickerDialog.setOnColorSelectedListener((AnnotationBaseFragment)mListFragment.get(mPager.getCurrentItem()));
	}


	/**
	 * Passes the reply context on when "email" is present (thread_id defaults to 0) and sends the
	 * saved paths under "filesList".
	 */
	private void startCreateNewActivity(){
		Intent intent = new Intent(this, CreateNewPostActivity.class);
		Intent receivedIntent = getIntent();
		if(receivedIntent.hasExtra("email")){
			intent.putExtra("email", receivedIntent.getStringExtra("email"));
			intent.putExtra("thread_id", receivedIntent.getLongExtra("thread_id", 0));
			intent.putExtra("post_title", receivedIntent.getStringExtra("post_title"));
			intent.putExtra("post_message", receivedIntent.getStringExtra("post_message"));
		}
		intent.putStringArrayListExtra("filesList",mFilesList);
		startActivity(intent);
	}


	/**
	 * The undo, color and new-sheet ids belong to the panel that initBottomPanel inflates, so
	 * those cases arrive only after that panel exists.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_send_now:
			sendDetails();
			break;
		case R.id.zoom_options:
			toggleZoom();	
			break;
		case R.id.edit_options:
			initBottomPanel();		
			break;
		case R.id.action_share_now:
			sharePost();
			break;
		case R.id.undoButton:
			undoAction();
			break;
		case R.id.colorPicker:
			showColorPicker();
			break;
		case R.id.newsheet:
			addNewSheet();
			break;
		default:
			break;
		}

	}

	/**
	 * Each call drops the pages that an earlier send or share added to mFilesList, then appends
	 * every page's file, except page 0 in edit mode. A page that can't be written stops it.
	 */
	private void sendDetails(){
		Bitmap canvasBitmap = null;
		File saved;
		// Example: opened with files [a,b], editing index 0, with 3 pages. The first send gives
		// [new0,b,p1,p2]; a second send trims back to [new0,b] and rebuilds the same four.
		mFilesList.subList(mOpenedFiles, mFilesList.size()).clear();
		for(int i=0;i<mListFragment.size();i++){
			AnnotationBaseFragment annotationFragment = (AnnotationBaseFragment)mListFragment.get(i);
			if(annotationFragment instanceof ImageFragment){
				ImageFragment imageFragment = (ImageFragment)annotationFragment;
				// An image page is captured from its whole layout, while a sheet below is captured
				// from its canvas view alone.
				imageFragment.mLayout.setDrawingCacheEnabled(true);
				imageFragment.mLayout.buildDrawingCache(true);
				// The copy is made from the cache before caching is turned off again.
				canvasBitmap = Bitmap.createBitmap(imageFragment.mLayout.getDrawingCache());
				imageFragment.mLayout.setDrawingCacheEnabled(false);
				saved = saveToSdCard(canvasBitmap,i);
			}else{
				annotationFragment.mBlankCanvasView.setDrawingCacheEnabled(true);
				annotationFragment.mBlankCanvasView.buildDrawingCache(true);
				canvasBitmap = Bitmap.createBitmap(annotationFragment.mBlankCanvasView.getDrawingCache());
				annotationFragment.mBlankCanvasView.setDrawingCacheEnabled(false);
				saved = saveToSdCard(canvasBitmap,i);
			}
			// Stopping here leaves the pages saved so far in mFilesList; the next send trims them
			// back to mOpenedFiles.
			if(saved == null){
				Toast.makeText(mActivity, R.string.file_save_error, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		startCreateNewActivity();
	}


	/**
	 * Only page 0 is saved here, and only when it is an image. Sheets reach the upload only if
	 * they are already in mFilesList. The Facebook dialog result in onActivityResult, or a failed
	 * upload, dismisses this non-cancelable dialog.
	 */
	private void sharePost(){

		mProgressDialog.setMessage("Sending...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		AnnotationBaseFragment annotationFragment = (AnnotationBaseFragment)mListFragment.get(0);
		if(annotationFragment instanceof ImageFragment){
			ImageFragment imageFragment = (ImageFragment)annotationFragment;
			imageFragment.mLayout.setDrawingCacheEnabled(true);
			imageFragment.mLayout.buildDrawingCache(true);
			Bitmap canvasBitmap = Bitmap.createBitmap(imageFragment.mLayout.getDrawingCache());
			imageFragment.mLayout.setDrawingCacheEnabled(false);
			// In edit mode this replaces slot mEditPosition; otherwise the path is appended to
			// mFilesList.
			saveToSdCard(canvasBitmap,0);
		}
		// The task is given mFilesList and reports back through onFileUploadSuccess or
		// onFileUploadError below.
		mS3PutAsync = new S3PutAsync(mActivity,mFilesList);
		mS3PutAsync.setAwsFileUploadListener(this);
		mS3PutAsync.execute();
	}
	
	/**
	 * Opens a feed web dialog on the active session with fixed parameters and toasts the outcome.
	 * A returned post id means it was posted; no id or a canceled-operation error means it was
	 * cancelled; any other error shows a failure.
	 */
	private void publishFeedDialog() {
	    Bundle params = new Bundle();
	    params.putString("name", "Facebook SDK for Android");
	    params.putString("caption", "Build great social apps and get more installs.");
	    params.putString("description", "The Facebook SDK for Android makes it easier and faster to develop Facebook integrated Android apps.");
	    params.putString("link", "https://developers.facebook.com/android");
	    params.putString("picture", "https://raw.github.com/fbsamples/ios-3.x-howtos/master/Images/iossdk_logo.png");

	    WebDialog feedDialog = (
	        new WebDialog.FeedDialogBuilder(this,
	            Session.getActiveSession(),
	            params))
	        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	            @Override
	            public void onComplete(Bundle values,
	                FacebookException error) {
	                if (error == null) {
	                    // When the story is posted, echo the success
	                    // and the post Id.
	                    final String postId = values.getString("post_id");
	                    if (postId != null) {
	                        Toast.makeText(AnnotateActivity.this.getApplicationContext(),
	                            "Posted story, id: "+postId,
	                            Toast.LENGTH_SHORT).show();
	                    } else {
	                        // User clicked the Cancel button
	                        Toast.makeText(AnnotateActivity.this.getApplicationContext(), 
	                            "Publish cancelled", 
	                            Toast.LENGTH_SHORT).show();
	                    }
	                } else if (error instanceof FacebookOperationCanceledException) {
	                    // User clicked the "x" button
	                    Toast.makeText(AnnotateActivity.this.getApplicationContext().getApplicationContext(), 
	                        "Publish cancelled", 
	                        Toast.LENGTH_SHORT).show();
	                } else {
	                    // Generic, ex: network error
	                    Toast.makeText(AnnotateActivity.this.getApplicationContext().getApplicationContext(), 
	                        "Error posting story", 
	                        Toast.LENGTH_SHORT).show();
	                }
	            }

	        })
	        .build();
	    feedDialog.show();
	}


	/**
	 * Writes the reverse pair of initBottomPanel: canvas mode 2 and ZoomLayout's static flag 1. It
	 * expects imagesheet to be set; the zoom button is hidden for sheets-only posts, where
	 * imagesheet is null.
	 */
	private void toggleZoom(){
		imagesheet.mBlankCanvasView.actionMode=2;
		ZoomLayout.ZOOM_EDIT_FLAG = 1;
	}

	/**
	 * Switches to drawing by setting ZoomLayout's static flag to 2 and, if there is an image page,
	 * its canvas mode to 1. It then swaps the bottom panel for the one inflated from stub_import
	 * and wires that panel's three buttons to onClick.
	 */
	private void initBottomPanel(){
		ZoomLayout.ZOOM_EDIT_FLAG = 2;
		if(imagesheet!=null)
			imagesheet.mBlankCanvasView.actionMode = 1;

		// Callers are onCreate and a click handler, both on the UI thread, so runOnUiThread runs
		// this at once, before the dialog below.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((RelativeLayout)findViewById(R.id.bottom_panel)).setVisibility(View.GONE);

				View importPanel = ((ViewStub)findViewById(R.id.stub_import)).inflate();
				mAddNewSheet = (Button)importPanel.findViewById(R.id.newsheet);
				mUndo = (Button)importPanel.findViewById(R.id.undoButton);
				mColorPicker = (Button)importPanel.findViewById(R.id.colorPicker);
				mAddNewSheet.setOnClickListener(mActivity);
				mUndo.setOnClickListener(mActivity);
				mColorPicker.setOnClickListener(mActivity);

			}
		});

		// The sheet-or-image dialog shows for a new image post and for an edit at index 0. It is
		// skipped for sheets-only posts and for edits of later entries.
		if(!(editFlag&&(mEditPosition!=0))&&!mSheetsOnly){
			showNewSheetsDialog();
		}

	}




	/**
	 * The dialog cannot be cancelled, so one of its two buttons must close it. The sheet button
	 * also adds a blank sheet and shows the help toast; the image button only closes it.
	 */
	private void showNewSheetsDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		View view = getLayoutInflater().inflate(R.layout.dialog_show_sheets_ui, null);
		builder.setView(view);
		builder.setCancelable(false);

		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		Button sheetButton = (Button) view.findViewById(R.id.dialog_sheet_button);
		Button imgButton = (Button) view.findViewById(R.id.dialog_img_button);
		sheetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showHelpText();
				addNewSheet();
				alertDialog.dismiss();
			}
		});

		imgButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * Serves pages from the shared fragment list. FragmentPagerAdapter keeps each fragment it has
	 * already created per position and calls getItem only for positions it has not built yet.
	 */
	public class MyAdapter extends FragmentPagerAdapter {

		List<Fragment> mFragments;
		public MyAdapter(FragmentManager fm) {
			super(fm);		
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

	} 



	/**
	 * Only the first ";"-separated entry of the result is used, appended to
	 * Constants.ATTACHEMENT_SERVER as the shared link. Tracking the pending call lets uiHelper
	 * deliver the dialog's result to onActivityResult.
	 */
	@Override
	public void onFileUploadSuccess(String concatFileList) {


		// Publish the post using the Share Dialog
		String[] vals = concatFileList.split(";");
		Log.w("RESPONSE",Constants.ATTACHEMENT_SERVER+vals[0]);

		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
		        .setLink(Constants.ATTACHEMENT_SERVER+vals[0])
		        .build();
		uiHelper.trackPendingDialogCall(shareDialog.present());
	}


	/**
	 * Closes the progress dialog that sharePost opened; no message is shown.
	 */
	@Override
	public void onFileUploadError() {
		mProgressDialog.dismiss();
	}



	/**
	 * uiHelper matches the result to the tracked share call; both outcomes close the progress
	 * dialog if it is still showing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
		    @Override
		    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
		        Log.e("Activity", String.format("Error: %s", error.toString()));
		        if(mProgressDialog.isShowing())
		        	mProgressDialog.dismiss();
		    }

		    @Override
		    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
		        Log.i("Activity", "Success!");
		        if(mProgressDialog.isShowing())
		        	mProgressDialog.dismiss();
		    }
		});
	}

	/**
	 * Each remaining override passes the event on to uiHelper after calling the superclass.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
}
