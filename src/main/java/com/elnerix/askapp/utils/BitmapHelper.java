/*
 * Loads a picture from a file at a size that suits the view showing it, in two decoding passes:
 * the first learns the picture's size, and the second decodes it at the chosen reduction.
 */
package com.elnerix.askapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {

	/**
	 * Decodes the file at the largest power-of-two reduction that still covers the size asked,
	 * e.g. 4000x3000 for 1000x700 is decoded at a quarter, 1000x750.
	 */
	public static Bitmap decodeSampledBitmap(String path, int reqWidth,
			int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass fills in only outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			// The decoder divides each side by inSampleSize, so only powers of two are tried.
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(path, options);
	}
}
