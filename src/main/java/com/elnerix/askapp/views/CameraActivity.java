/*
 * Handles one photo capture. The camera app is started, its picture is saved off the main thread
 * by SaveBitmapAsync, which reports back through OnFileSaveListener, and the saved file's path
 * opens AnnotateActivity. Every outcome finishes this screen, so it never stays on the back stack.
 */
package com.elnerix.askapp.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.elnerix.askapp.R;
import com.elnerix.askapp.async.SaveBitmapAsync;
import com.elnerix.askapp.listeners.OnFileSaveListener;

import java.io.File;

/**
 * Takes a photo with the device's camera, saves it and opens the annotator on it. A reply
 * ("add_to_thread") carries its recipient, thread and title on to the annotator.
 */
public class CameraActivity extends SherlockActivity implements OnFileSaveListener {

	private static final int REQUEST_IMAGE_CAPTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera is launched only on first creation; a recreated screen is already waiting for
		// the camera's result, and launching again would open a second camera.
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
					REQUEST_IMAGE_CAPTURE);
		}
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera, or one that gave no picture, just closes this screen.
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK
				&& data != null && data.getExtras() != null
				&& data.getExtras().get("data") instanceof Bitmap) {
			// With no output file given, the camera returns only a small thumbnail in the "data"
			// extra, and that thumbnail is what gets saved.
			SaveBitmapAsync saveBitmap = new SaveBitmapAsync((Bitmap) data.getExtras().get("data"));
			saveBitmap.setOnFileSaveListener(this);
			saveBitmap.execute();
		} else {
			finish();
		}
	}

	@Override
	public void onFileSavedSuccess(File file) {
		Intent intent = new Intent(this, AnnotateActivity.class);
		intent.putExtra("data", file.getAbsolutePath());
		// Home passes the user's own address, which is no recipient.
		if (getIntent().getBooleanExtra("add_to_thread", false)) {
			intent.putExtra("email", getIntent().getStringExtra("email"));
			// A missing id reads as 0, the id that a post starting a new thread carries.
			intent.putExtra("thread_id", getIntent().getLongExtra("thread_id", 0));
			intent.putExtra("post_title", getIntent().getStringExtra("post_title"));
		}
		startActivity(intent);
		// Finishing after starting the annotator means Back from the annotator skips this blank
		// screen.
		finish();
	}

	@Override
	public void onFileSavedError() {
		Toast.makeText(getApplicationContext(), R.string.file_save_error, Toast.LENGTH_SHORT).show();
		finish();
	}
}
