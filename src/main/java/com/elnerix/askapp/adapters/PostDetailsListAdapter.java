/*
 * Binds one row per post of a thread: sender, message, formatted time, a horizontal strip of
 * attachment images and a delete button. The adapter also acts as the listener for its own rows.
 * Tapping an image writes that image's bitmap to a JPEG under the public DCIM folder and opens
 * AnnotateActivity with the file path. Tapping delete asks for confirmation, then posts a delete
 * request whose result comes back to onWebRequestCompleted or onWebRequestError. Every path that
 * changes data calls setRefreshDetails(true) on the owning activity.
 */
package com.elnerix.askapp.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnerix.askapp.GCMHelperService;
import com.elnerix.askapp.R;
import com.elnerix.askapp.async.GenericRequestAsyncTask;
import com.elnerix.askapp.listeners.OnWebRequestListener;
import com.elnerix.askapp.model.PostDetailsModel;
import com.elnerix.askapp.utils.GeneralUtils;
import com.elnerix.askapp.utils.ResponseStatus;
import com.elnerix.askapp.views.AnnotateActivity;
import com.elnerix.askapp.views.PostDetailsActivity;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

public class PostDetailsListAdapter extends ArrayAdapter<PostDetailsModel> implements ImageLoadingListener,
		AdapterView.OnItemClickListener, View.OnClickListener, OnWebRequestListener {
	/**
	 * The same list handed to ArrayAdapter; the completion handler reads its size to decide how to
	 * react after a delete.
	 */
	List<PostDetailsModel> mPostDetailsList;
	LayoutInflater mInflater;
	PostDetailsActivity mActivity;
	private static String TAG = "POSTDETAILSLISTADAPTER";
	/**
	 * Set in onItemClick and read by startEditActivity right after, so it only carries the bitmap
	 * of the most recent tap.
	 */
	Bitmap mBitmap;
	long mPostTime;
	/**
	 * Overwritten on every getView call, so it holds whichever row was bound last, not a selected
	 * post.
	 */
	PostDetailsModel mPostDetails;
	GenericRequestAsyncTask mGenericRequest;
	ViewHolder viewHolder;
	private String mRecipientEmail;
	ImageView mSelectedImageView;

	public PostDetailsListAdapter(PostDetailsActivity activity,
			List<PostDetailsModel> postDetails, String recipient) {
		// The row layout passed here matches the one inflated in getView.
		super(activity, R.layout.postdetail_row_item, postDetails);
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mPostDetailsList = postDetails;
		this.mRecipientEmail = recipient;
		this.mActivity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Only fresh rows are inflated and their views looked up; recycled rows reuse the holder
		// stored in their tag.
		if (view == null) {
			view = mInflater.inflate(R.layout.postdetail_row_item, null);
			viewHolder = new ViewHolder();
			viewHolder.txtName = (TextView) view
					.findViewById(R.id.txt_sender_name);

			viewHolder.txtMessage = (TextView) view
					.findViewById(R.id.txt_post_message);

			viewHolder.txtPostedTime = (TextView) view
					.findViewById(R.id.txt_post_time);

			viewHolder.imgScoller = (TwoWayView) view.findViewById(R.id.list);

			viewHolder.btnDeletePost = (ImageView) view
					.findViewById(R.id.img_delete_button);
			view.setTag(viewHolder);
		}
		mPostDetails = mPostDetailsList.get(position);
		viewHolder = (ViewHolder) view.getTag();
		// Post time is stored in seconds and scaled to milliseconds for formatting, e.g.
		// 1400000000 becomes 1400000000000.
		viewHolder.txtPostedTime.setText(GeneralUtils.formatTimeStampString(
				mActivity, mPostDetails.getPostTime() * 1000L, true));

		viewHolder.txtName.setText(mPostDetails.getSenderName());
		viewHolder.txtMessage.setText(mPostDetails.getPostContent());
		// A new inner adapter is built on every bind, with the full list plus this row's position,
		// so a recycled strip never keeps another post's images.
		viewHolder.imgScoller.setAdapter(new PostDetailsImageAdapter(mActivity,
				mPostDetailsList, position));
		viewHolder.imgScoller.setOnItemClickListener(this);
		// The button carries its own post so onClick deletes the right one, even after the row
		// view has been recycled for another position.
		viewHolder.btnDeletePost.setTag(mPostDetails);
		viewHolder.btnDeletePost.setOnClickListener(this);

		return view;
	}

	static class ViewHolder {
		protected ImageView imgAnnotateImage;
		protected TextView txtName;
		protected TextView txtPostedTime;
		protected TextView txtMessage;
		protected TextView txtPostTags;
		protected TwoWayView imgScoller;
		protected ImageView btnDeletePost;
	}

	@Override
	public void onLoadingCancelled(String uri, View view) {

	}

	@Override
	public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
		Log.w(TAG, "OnLoading Complete");
		// The view handed back by the image loader is assumed to be an ImageView; it is shown only
		// once its bitmap arrives.
		ImageView imageView = (ImageView) view;
		imageView.setImageBitmap(bitmap);
		imageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadingFailed(String uri, View view, FailReason failReason) {

	}

	@Override
	public void onLoadingStarted(String uri, View view) {

	}

	/**
	 * Store the Data to a local storage and send it to the Edit Image Activity
	 * 
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The tapped item belongs to the inner image strip, so its tag is that adapter's holder,
		// which carries the owning post.
		PostDetailsImageAdapter.ImageViewHolder viewHolder = (PostDetailsImageAdapter.ImageViewHolder) view
				.getTag();
		mSelectedImageView = (ImageView) view.findViewById(R.id.attachment_image);
		// The image must already hold a BitmapDrawable, meaning it has finished loading; the cast
		// fails otherwise.
		mBitmap = ((BitmapDrawable) mSelectedImageView.getDrawable()).getBitmap();
		startEditActivity(viewHolder.postDetailsModel);

	}

	private void startEditActivity(PostDetailsModel model) {
		// Store the Data into local repo
		// Pass the path to activity
		// Activity would get the Image
		Intent intent = new Intent(mActivity, AnnotateActivity.class);
		// The image is handed over as a file path on disk rather than as bitmap data inside the
		// intent; when it can't be written, the screen says so and stays.
		File saved = saveToSdCard(mBitmap);
		// A null result covers both a write exception and a file missing after the write.
		if (saved == null) {
			Toast.makeText(mActivity, R.string.file_save_error, Toast.LENGTH_SHORT).show();
			return;
		}
		intent.putExtra("data", saved.getAbsolutePath());
		intent.putExtra("email", this.mRecipientEmail);
		intent.putExtra("thread_id", model.getThreadID());
		intent.putExtra("image_edit", true);
		// Set before launching so the details screen reloads when the user returns from editing.
		mActivity.setRefreshDetails(true);
		mActivity.startActivity(intent);
	}

	private File saveToSdCard(Bitmap bitmap) {

		File root = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// The folder is created on demand; each save gets a new name from the current time in
		// milliseconds, e.g. Img_1400000000123.jpg.
		File myDir = new File(root + "/AskApp/images/");

		File file = null;
		System.out.println(myDir.canRead());
		if (!myDir.exists()) {
			myDir.mkdirs();
		}

		long timeStamp = Calendar.getInstance().getTimeInMillis();
		String fname = "Img_" + timeStamp + ".jpg";
		file = new File(myDir, fname);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 100 keeps the JPEG as close to the bitmap as the format allows.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();

			if (file != null && file.exists()) {
				return file.getAbsoluteFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		// Set from the row's delete button in getView; declared final so the dialog's listener can
		// capture it.
		final PostDetailsModel postDetails = (PostDetailsModel) v.getTag();

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(mActivity, R.style.Theme_Sherlock_Light));
		builder.setMessage(R.string.dialog_delete_post)
				.setPositiveButton(R.string.dialog_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The request goes out only when the user confirms; choosing no
								// just closes the dialog.
								deletePost(postDetails.getThreadID(),
										postDetails.getPostID(),
										mRecipientEmail);
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.dialog_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		builder.create();
		builder.show();
	}

	private void deletePost(long threadID, long postID, String recipientEmail) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("param_post_id", String
				.valueOf(postID)));
		params.add(new BasicNameValuePair("param_thread_id", String
				.valueOf(threadID)));
		params.add(new BasicNameValuePair("param_posted_to_email",
				recipientEmail));
		mGenericRequest = new GenericRequestAsyncTask(mActivity,
				"/deletePost.action", params);
		// This adapter receives the response, so onWebRequestCompleted or onWebRequestError runs
		// next, and both of them dismiss the progress dialog shown below.
		mGenericRequest.setOnWebRequestListener(this);
		((PostDetailsActivity) mActivity).setRefreshDetails(true);
		mGenericRequest.execute();
		mActivity.showProgressDialog();
	}

	@Override
	public void onWebRequestCompleted(ResponseStatus responseStatus) {
		Log.w(TAG, responseStatus.getContent());
		mActivity.dismissProgressDialog();
		try {
			JSONObject jsonObj = new JSONObject(responseStatus.getContent());
			// The value is not kept, but a response missing postId still throws and lands in the
			// error toast.
			jsonObj.getLong("postId");
			long threadId = jsonObj.getLong("threadId");

			Intent newIntent = new Intent();

			Log.w(TAG, "Size of the list " + mPostDetailsList.size());
			// Nothing here removes the deleted post from the list, so its size still counts it.
			if (mPostDetailsList.size() > 1) {
				newIntent
						.setAction("com.elnerix.forum.askapp.updatepostaction");

			} else if (mPostDetailsList.size() == 1) {
				// When the list held only the deleted post, the helper service is started with the
				// thread id and the screen closes instead of sending the broadcast.
				newIntent.setClass(mActivity.getApplicationContext(),
						GCMHelperService.class);
				newIntent.putExtra("thread_id", threadId);
				mActivity.getApplicationContext().startService(newIntent);
				((PostDetailsActivity) mActivity).setRefreshDetails(true);
				mActivity.finish();
				return;
			}
			((PostDetailsActivity) mActivity).setRefreshDetails(true);
			mActivity.sendBroadcast(newIntent);
			// Server sent thread ID and post ID in response
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(mActivity, R.string.web_request_error, Toast.LENGTH_SHORT).show();
		}
		// Runs after a broadcast or a parse failure, but not on the single-post path, which
		// returns early.
		notifyDataSetChanged();
	}

	@Override
	public void onWebRequestError(ResponseStatus responseStatus) {
		Log.w(TAG, responseStatus.getContent());
		Toast.makeText(mActivity, R.string.web_request_error, Toast.LENGTH_SHORT).show();
		notifyDataSetChanged();
		mActivity.dismissProgressDialog();
	}
}
