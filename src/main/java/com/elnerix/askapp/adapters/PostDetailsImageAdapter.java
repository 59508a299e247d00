/*
 * Shows the image attachments of one chosen post. The constructor takes the post at the given
 * position and splits its attachment field into file names, one per cell. Each cell loads the
 * attachment server base plus a file name through Universal Image Loader. The adapter is also the
 * loading listener: it spins the view while loading and stops the spin on failure or completion.
 */
package com.elnerix.askapp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elnerix.askapp.R;
import com.elnerix.askapp.model.PostDetailsModel;
import com.elnerix.askapp.utils.Constants;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class PostDetailsImageAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener, ImageLoadingListener {

	private final Context mContext;
	List<PostDetailsModel> postDetailsList; // Post List
	PostDetailsModel selectedPostDetails; // Selected Post
	String[] filesList; // List of Files Available for particular post Images
	int selectedPostPosition;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	ImageView imageView;

	/**
	 * One animation object is shared by every cell; 0.5 relative to self on both axes rotates each
	 * view about its own centre.
	 */
	RotateAnimation anim = new RotateAnimation(0f, 360f,
			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

	public PostDetailsImageAdapter(Context context,
			List<PostDetailsModel> postDetailsList, int selectedPostPosition) {

		mContext = context;
		this.postDetailsList = postDetailsList;
		this.selectedPostPosition = selectedPostPosition;
		// selectedPostPosition must be a valid index, or get throws IndexOutOfBoundsException.
		this.selectedPostDetails = postDetailsList.get(selectedPostPosition);

		// The attachment field is semicolon-separated. "a.jpg;b.jpg;" yields 2 items because split
		// drops trailing empty strings, and "" none.
		filesList = this.selectedPostDetails.getAttachmentUrl().isEmpty() ? new String[0]
				: this.selectedPostDetails.getAttachmentUrl().split(";");

		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_spinner)
				.showImageOnFail(R.drawable.ic_action_attachment)
				.showStubImage(R.drawable.icon_spinner).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	}

	@Override
	public int getCount() {
		// Each file name becomes one cell, so an empty attachment field gives an empty grid.
		return filesList.length;
	}

	@Override
	public Integer getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageViewHolder imageViewHolder;
		Log.w("PHOTO", "Get View ");
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.activity_sample, parent, false);
			imageViewHolder = new ImageViewHolder();
			imageViewHolder.attachment_image = (ImageView) convertView
					.findViewById(R.id.attachment_image);
			// All holders point at the same selected post, since the adapter serves only that one.
			imageViewHolder.postDetailsModel = selectedPostDetails;
			convertView.setTag(imageViewHolder);
		} else {
			imageViewHolder = (ImageViewHolder) convertView.getTag();
		}

		// For the name "b.jpg" the URL is the server base with "b.jpg" appended, so the base must
		// end in a separator.
		imageLoader.displayImage(
				Constants.ATTACHEMENT_SERVER + filesList[position],
				imageViewHolder.attachment_image, options, this);
		// Tagging the image with the post lets click handlers read which post the image belongs
		// to.
		imageViewHolder.attachment_image.setTag(selectedPostDetails);

		Log.w("NULL", "Attachment Image " + imageViewHolder.progressBar);

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {

		// Each full turn takes 700 ms and repeats until the animation is cleared.
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(700);
		view.startAnimation(anim);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		// Clearing the animation stops the spin, leaving the failure image from the options.
		view.setAnimation(null);

	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// The spin is cleared before the bitmap is set so the loaded image is not shown rotating.
		view.setAnimation(null);
		imageView = (ImageView) view;
		imageView.setImageBitmap(loadedImage);

	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {

	}

	public class ImageViewHolder {
		public ProgressBar progressBar;
		public ImageView attachment_image;
		public PostDetailsModel postDetailsModel;
	}

}
