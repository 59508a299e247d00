/*
 * Shows previews of local image files from a list of paths. Each cell is loaded asynchronously by
 * Universal Image Loader from a file URI, with the attachment icon shown while loading, for an
 * empty URI and on failure. Results are cached in memory and on disk. The adapter is also the
 * loading listener, and it places the finished bitmap into the view the loader reports.
 */
package com.elnerix.askapp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elnerix.askapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class AttachmentPreviewAdapter extends BaseAdapter implements
		ImageLoadingListener {

	private final Context mContext;
	/**
	 * The caller's list is kept by reference, not copied, so getCount follows later changes once
	 * the adapter is notified.
	 */
	private List<String> mAttachmentList;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	private ImageView mPreviewImage;

	private static String TAG = "ATTACHMENTPREVIEW";

	public AttachmentPreviewAdapter(Context context, List<String> filesList) {
		mAttachmentList = filesList;
		mContext = context;

		mImageLoader = ImageLoader.getInstance();
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory at the
		// cost of transparency.
		mOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_action_attachment)
				.showImageOnFail(R.drawable.ic_action_attachment)
				.showStubImage(R.drawable.ic_action_attachment)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

	}

	@Override
	public int getCount() {
		return mAttachmentList.size();
	}

	@Override
	public Integer getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int postion) {
		return postion;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PreviewImageViewHolder previewImageHolder;

		Log.w(TAG, "Files Name " + mAttachmentList.get(position));

		// Recycled rows keep their holder in the tag, so findViewById runs only when a row is
		// first inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.activity_sample, parent, false);
			previewImageHolder = new PreviewImageViewHolder();
			previewImageHolder.attachment_image = (ImageView) convertView
					.findViewById(R.id.attachment_image);
			convertView.setTag(previewImageHolder);
		} else {
			previewImageHolder = (PreviewImageViewHolder) convertView.getTag();
		}

		// Paths are turned into file URIs, so these are files on the device rather than remote
		// URLs.
		mImageLoader.displayImage("file:///" + mAttachmentList.get(position),
				previewImageHolder.attachment_image, mOptions, this);

		return convertView;
	}

	static class PreviewImageViewHolder {
		public ImageView attachment_image;

	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {

	}

	@Override
	public void onLoadingFailed(String imageUri, View view,
			FailReason failReason) {

	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// The view is the ImageView passed to displayImage, so the bitmap lands in the cell that
		// asked for it.
		mPreviewImage = (ImageView) view;
		mPreviewImage.setImageBitmap(loadedImage);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {

	}

}
