/*
 * Writes a bitmap as a full-quality JPEG into an AskApp/images folder under the public DCIM
 * directory on a background thread, then tells an OnFileSaveListener whether it worked. The bitmap
 * is recycled after the attempt, whether it succeeded or not, so the caller must not draw it
 * again.
 */
package com.elnerix.askapp.async;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import com.elnerix.askapp.listeners.OnFileSaveListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class SaveBitmapAsync extends AsyncTask<Void, Void, File> {

	private Bitmap mBitmap;
	private File mFile;
	private FileOutputStream out;
	private OnFileSaveListener mFileSaveListener;

	public SaveBitmapAsync(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public void setOnFileSaveListener(OnFileSaveListener listener) {
		mFileSaveListener = listener;
	}

	@Override
	protected File doInBackground(Void... params) {
		mFile = saveToSdCard();
		return mFile;
	}

	private File saveToSdCard() {
		File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File myDir = new File(root + "/AskApp/images/");
		System.out.println(myDir.canRead());

		if (!myDir.exists()) {
			myDir.mkdirs();
		}
		// The name comes from the current time in milliseconds, so a time of 1000 gives
		// Img_1000.jpg. Two saves in the same millisecond target the same file.
		long timeStamp = Calendar.getInstance().getTimeInMillis();
		String fname = "Img_" + timeStamp + ".jpg";

		File file = new File(myDir, fname);

		try {
			out = new FileOutputStream(file);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();

			if (file != null && file.exists()) {
				return file.getAbsoluteFile();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mBitmap.recycle();
			// A failed write still lets go of the file.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when writing threw or the file did not exist afterwards. onPostExecute turns
		// this null into the error callback.
		return null;
	}

	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
		if (result == null) {
			mFileSaveListener.onFileSavedError();
		} else {
			mFileSaveListener.onFileSavedSuccess(result);
		}
	}

}
