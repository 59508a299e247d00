/*
 * Composes and sends a new post or a reply, made of a recipient email, a title, a message and a
 * horizontal strip of attachment paths. Sending happens in two stages. After validation,
 * S3PutAsync uploads the listed files, and its success callback returns one combined file-name
 * string. sendTextParams then puts that string with the text fields into a multipart request that
 * GenericRequestAsyncTask posts to "/createNewPost.action". On completion an update broadcast goes
 * out and the screen finishes. Tapping an attachment or the "add more" view opens
 * AnnotateActivity, carrying the draft in the same extra keys that init reads at start, while
 * contacts' emails load in the background for recipient autocomplete.
 */
package com.elnerix.askapp.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.elnerix.askapp.R;
import com.elnerix.askapp.adapters.AttachmentPreviewAdapter;
import com.elnerix.askapp.async.ContactsAsyncHandler;
import com.elnerix.askapp.async.GenericRequestAsyncTask;
import com.elnerix.askapp.async.S3PutAsync;
import com.elnerix.askapp.dataprovider.ContactsProvider;
import com.elnerix.askapp.listeners.AwsFileUploadListner;
import com.elnerix.askapp.listeners.FetchQueryListener;
import com.elnerix.askapp.listeners.OnWebRequestListener;
import com.elnerix.askapp.utils.GeneralUtils;
import com.elnerix.askapp.utils.ResponseStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.lucasr.twowayview.TwoWayView;

/**
 * Registers itself for the contact query, upload, click, web request and attachment item
 * callbacks, so every step of a send reads and writes the fields below.
 */
public class CreateNewPostActivity extends SherlockActivity implements
		FetchQueryListener, AwsFileUploadListner, View.OnClickListener,
		OnWebRequestListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * REQUEST_CONTACTS is the token for the contact query; the other two codes are matched against
	 * results in onActivityResult.
	 */
	public static final int REQUEST_CONTACTS = 1000;
	public static final int REQUEST_ATTACHMENT = 1001;
	public static final int REQUEST_IMAGE_EDIT = 1002;
	private File file = null;
	ProgressDialog mProgressDialog;
	private S3PutAsync mS3PutAsync;
	List<String> people;
	ArrayAdapter<String> contactsArrayAdapter;
	private TwoWayView mAttachmentScroller;
	/**
	 * Chooses whether the request carries param_has_attachment "1" with the uploaded names or "0";
	 * onCreate and both image-decode paths set it to true.
	 */
	private boolean has_attachment;
	private Button mSendDetails;

	private AutoCompleteTextView mRecipient;
	private EditText mTitle, mMsg;
	private Bitmap mPreviewBitmap;
	private Activity mActivity;
	/**
	 * Filled by onFileUploadSuccess just before sendTextParams reads it, so it only holds a value
	 * once an upload has finished.
	 */
	private String mConcatFileString;
	private GenericRequestAsyncTask mAsyncTask;
	/**
	 * Attachment paths shared by the preview adapter, the upload task and the intent to
	 * AnnotateActivity; item positions in the strip index this list.
	 */
	private ArrayList<String> mArrayList;
	private View mFooterView;
	ActionBar actionBar;
	private long mImageId = 0;
	private boolean mEditing = false;
	private long mPostId = 0;
	/**
	 * A nonzero value marks a reply to an existing thread: the recipient is locked, the title is
	 * hidden and optional, and the id is sent as param_thread_id.
	 */
	private long mThreadID;
	private boolean isUploading = false;
	TextView mActionTitle;
	private String mRecipientEmail;
	private String mPostTopic;
	private String mPostContent;
	private Context mContext;
	AttachmentPreviewAdapter mAttachmentPreviewAdapter;

	@Override
	public void onFetchComplete(Cursor cursor) {
		// Runs when the contacts query finishes; a threshold of 2 means suggestions appear once
		// two characters are typed.
		people = ContactsProvider.getEmailIds(cursor);

		contactsArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item, people);
		mRecipient.setThreshold(2);
		mRecipient.setAdapter(contactsArrayAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_new_post);
		// The query is started only after initUIReferences, because onFetchComplete writes into
		// mRecipient and needs that view to exist.
		ContactsAsyncHandler mQueryHandler = new ContactsAsyncHandler(
				this.getContentResolver());
		actionBar = this.getSherlock().getActionBar();
		actionBar.setCustomView(R.layout.actionbar_top);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME);

		// Must run before init, which fills the views found here from intent extras.
		initUIReferences();
		init();
		has_attachment = true;
		mQueryHandler.setFetchContactsListener(this);
		mQueryHandler.startQuery(REQUEST_CONTACTS, null,
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null,
				null, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is added to the menu, so sending goes through the send button's click listener.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Both this item and the button funnel into sendPostDetails; the method returns false in
		// every case.
		case R.id.menuSendNow:
			sendPostDetails();
		default:
			break;
		}
		return false;
	}

	private void setTitle(boolean editFlag) {
		if (editFlag)
			mActionTitle.setText(R.string.title_reply_question);
		else
			mActionTitle.setText(R.string.title_new_question);
	}

	private void init() {
		Intent intent = getIntent();
		// Edit mode requires both extras; if either is missing the screen is titled as a new
		// question.
		if (intent.hasExtra("edit") && intent.hasExtra("postid")) {
			mEditing = intent.getBooleanExtra("edit", false);
			mPostId = intent.getLongExtra("postid", 0);
			setTitle(true);
		} else {
			setTitle(false);
		}

		// An "email" extra means the screen is being reopened with a draft, for example after
		// AnnotateActivity.
		if (intent.hasExtra("email")) {
			mRecipient.setText(intent.getStringExtra("email"));

			mThreadID = getIntent().getLongExtra("thread_id", 0);
			if (mThreadID != 0) {
				mRecipient.setEnabled(false);
				mTitle.setText(getIntent().getStringExtra("post_title"));
				mTitle.setVisibility(View.GONE);
				setTitle(true);

			}

			// Runs for replies too, so a hidden title still holds the value that is sent as
			// param_post_title.
			mTitle.setText(getIntent().getStringExtra("post_title"));
			mMsg.setText(getIntent().getStringExtra("post_message"));
		}

	}

	public void initUIReferences() {
		this.mActivity = this;
		mContext = getApplicationContext();
		mArrayList = getIntent().getStringArrayListExtra("filesList");
		mSendDetails = (Button) findViewById(R.id.action_send_now);
		mActionTitle = (TextView) findViewById(R.id.action_title);
		mRecipient = (AutoCompleteTextView) findViewById(R.id.searchView);
		mTitle = (EditText) findViewById(R.id.editTitle);
		mMsg = (EditText) findViewById(R.id.editMessage);

		mProgressDialog = new ProgressDialog(this, R.style.CustomProgressDialog);

		mAttachmentScroller = (TwoWayView) findViewById(R.id.scroller_attached_images);
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFooterView = inflater.inflate(R.layout.add_more_layout, null);
		mFooterView.setOnClickListener(this);
		mAttachmentPreviewAdapter = new AttachmentPreviewAdapter(mContext,
				mArrayList);
		mAttachmentScroller.setAdapter(mAttachmentPreviewAdapter);
		// TwoWayView has no footer, so "add more" stands beside it.
		((ViewGroup) mAttachmentScroller.getParent()).addView(mFooterView);
		mAttachmentScroller.setOnItemClickListener(this);
		mAttachmentScroller.setOnItemLongClickListener(this);
		mSendDetails.setOnClickListener(this);
	}

	private boolean validatePost() {
		boolean validFlag = false;
		mRecipientEmail = mRecipient.getText().toString();
		mPostContent = mMsg.getText().toString();
		mPostTopic = mTitle.getText().toString();
		if (mRecipientEmail == null || mRecipientEmail.length() == 0) {
			Toast.makeText(getApplicationContext(),
					R.string.post_email_err_msg, Toast.LENGTH_SHORT).show();
		} else {
			if (!GeneralUtils.isValidEmail(mRecipientEmail)) {
				Toast.makeText(getApplicationContext(),
						R.string.post_email_invalid_format, Toast.LENGTH_SHORT)
						.show();
			} else {
				if (mThreadID == 0 && (mPostTopic == null || mPostTopic.length() == 0)) {
					Toast.makeText(getApplicationContext(),
							R.string.post_topic_err_msg, Toast.LENGTH_SHORT)
							.show();
				} else {
					validFlag = true;
				}
			}

		}
		return validFlag;
	}

	private void sendPostDetails() {
		// Only the upload starts here; the text request waits for onFileUploadSuccess.
		if (validatePost()) {
			mS3PutAsync = new S3PutAsync(mActivity, mArrayList);
			mS3PutAsync.setAwsFileUploadListener(this);
			mS3PutAsync.execute();
		}
	}

	/**
	 * Runs only when the recipient field has text. It shows a non-cancellable progress dialog,
	 * which stays up until one of the web request callbacks dismisses it.
	 */
	private MultipartEntity sendTextParams() {

		if (mRecipient != null && mRecipient.length() > 0) {
			mProgressDialog.setMessage("Sending...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			String email = mRecipient.getText().toString();
			MultipartEntity multipartEntity = new MultipartEntity();
			SharedPreferences sharedPreference = PreferenceManager
					.getDefaultSharedPreferences(mActivity);
			// Sender identity comes from the default preferences key "email".
			String senderEmail = sharedPreference.getString("email", null);
			try {
				mEditing = true;
				multipartEntity.addPart("param_created_by_email",
						new StringBody(senderEmail));
				multipartEntity.addPart("param_msg_content", new StringBody(
						mMsg.getText().toString()));
				multipartEntity.addPart("param_post_title", new StringBody(
						mTitle.getText().toString()));
				multipartEntity.addPart("param_posted_to_email",
						new StringBody(email));

				if (!mEditing) {
					multipartEntity.addPart("param_is_parent",
							new StringBody("0"));
					multipartEntity.addPart("param_parent_id",
							new StringBody("0"));
				} else {
					multipartEntity.addPart("param_is_parent",
							new StringBody("1"));
					multipartEntity.addPart("param_thread_id",
							new StringBody(String.valueOf(mThreadID)));
				}
				// The combined name string from the upload links the stored files to this post.
				if (has_attachment) {
					multipartEntity.addPart("param_has_attachment",
							new StringBody("1"));
					multipartEntity.addPart("param_fileFileName",
							new StringBody(mConcatFileString));
				} else {
					multipartEntity.addPart("param_has_attachment",
							new StringBody("0"));
				}

				if (multipartEntity != null) {
					mAsyncTask = new GenericRequestAsyncTask(mContext,
							GenericRequestAsyncTask.PostType.MULTIPART_POST,
							"/createNewPost.action", multipartEntity);
					mAsyncTask.setOnWebRequestListener(this);
					mAsyncTask.execute();
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.w("PHOTO", "ON Activity Result");
		// The edited file path arrives in the "output" extra. A missing file shows a toast, and
		// the decode that follows then fails opening the stream and is caught there.
		if ((requestCode == REQUEST_ATTACHMENT) && (resultCode == Activity.RESULT_OK)) {
			if (data.hasExtra("output")) {
				file = new File(data.getExtras().getString("output"));
				if (!file.exists()) {
					Toast.makeText(this, R.string.file_save_error, Toast.LENGTH_SHORT).show();
				}
				decodeBitmap();
			}
		} else if (requestCode == REQUEST_IMAGE_EDIT && resultCode == Activity.RESULT_OK) {
			if (data.hasExtra("output")) {
				new ImageUtilsAsync(data.getExtras().getString("output")).execute();
			}
		} else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			mArrayList = getIntent().getStringArrayListExtra("data");
			Log.w("PHOTO", "File List size " + IndividualEditActivity.mFilesList.size());
			mArrayList = IndividualEditActivity.mFilesList;
			mAttachmentPreviewAdapter = new AttachmentPreviewAdapter(mContext,
					IndividualEditActivity.mFilesList);
			mAttachmentScroller.setAdapter(mAttachmentPreviewAdapter);
			mAttachmentScroller.setOnItemClickListener(this);
		}
	}

	private void decodeBitmap() {
		// Decoding runs on a worker thread, and the flag is set back on the UI thread once the
		// stream has decoded.
		new Thread() {
			public void run() {
				try (FileInputStream in = new FileInputStream(file)) {
					mPreviewBitmap = BitmapFactory.decodeStream(in);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							has_attachment = true;
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Decodes the edited image and returns a mutable ARGB_8888 copy; onPostExecute only sets the
	 * attachment flag and does not keep the bitmap.
	 */
	private class ImageUtilsAsync extends AsyncTask<Void, Void, Bitmap> {
		String mPath;

		public ImageUtilsAsync(String path) {
			mPath = path;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {

			file = new File(mPath);

			Log.w("PHOTO", "File Path" + file.getAbsolutePath());
			Log.w("PHOTO", "File Path " + file.getAbsolutePath());
			Bitmap mOriginalBitmap = BitmapFactory.decodeFile(mPath);
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap mutableBitmap = mOriginalBitmap.copy(Bitmap.Config.ARGB_8888,
					true);
			Log.w("PHOTO", "Mutable Bitmap " + mutableBitmap);
			return mutableBitmap;

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			has_attachment = true;
		}
	}

	@Override
	public void onClick(View v) {
		// Passing the list size as the position points one past the last item, e.g. 3 for three
		// attachments, which is where a new item would go.
		if (v.getId() == R.id.add_more_layout) {
			startIndividualModifyActivity("new", mArrayList.size());
		} else if (v.getId() == R.id.action_send_now) {
			sendPostDetails();
		}
	}

	private void startIndividualModifyActivity(String type, int editPosition) {
		// Field contents are captured first so the draft travels in the extras below and can be
		// restored by init.
		mRecipientEmail = mRecipient.getText().toString();
		mPostContent = mMsg.getText().toString();
		mPostTopic = mTitle.getText().toString();
		Intent intent = new Intent(this, AnnotateActivity.class);
		intent.putExtra("fileList", mArrayList);
		intent.putExtra("edit_position", editPosition);
		if (mRecipientEmail != null && mRecipientEmail.length() != 0) {
			intent.putExtra("email", mRecipientEmail);
		}
		// A reply's thread goes along, so the compose screen stays a reply when it comes back.
		intent.putExtra("thread_id", mThreadID);
		intent.putExtra("post_title", mTitle.getText().toString());
		intent.putExtra("post_message", mMsg.getText().toString());
		intent.putExtra("individual_edit", true);
		// CLEAR_TOP removes activities above an existing AnnotateActivity in the task rather than
		// stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onFileUploadSuccess(String concatFileStrings) {
		// Second stage of a send: it stores the uploaded names, then builds and posts the text
		// request.
		mConcatFileString = concatFileStrings;
		isUploading = true;
		sendTextParams();
	}

	@Override
	public void onFileUploadError() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		startIndividualModifyActivity("edit", position);
	}

	@Override
	public void onWebRequestCompleted(ResponseStatus responseStatus) {
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (responseStatus != null) {
			System.out.println("Response Status " + responseStatus.getContent());
		}
		Intent intent2 = new Intent();
		intent2.setAction("com.elnerix.forum.askapp.updatethreadaction");
		mContext.sendBroadcast(intent2);
		finish();
	}

	@Override
	public void onWebRequestError(ResponseStatus responseStatus) {
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// EasyTracker needs this start call paired with the stop call in onStop for each visible
		// period of the screen.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// A long press on position 0 is consumed without a dialog. Any other position opens the
		// options and returns false.
		if (position == 0) {
			return true;
		} else {
			showOptionDialog(position);
		}
		return false;
	}

	private void showOptionDialog(final int position) {
		AlertDialog.Builder optionDialog = new AlertDialog.Builder(this);
		optionDialog
				.setTitle(R.string.attachment_title_options)
				.setItems(R.array.attachment_options,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// Option 0 reopens that attachment for editing; option 1 removes
								// its path from mArrayList and refreshes the strip.
								if (which == 0) {
									startIndividualModifyActivity("edit",
											position);
								} else if (which == 1) {
									mArrayList.remove(position);
									mAttachmentPreviewAdapter
											.notifyDataSetChanged();
								}

							}
						});
		optionDialog.create();
		optionDialog.show();
	}
}
