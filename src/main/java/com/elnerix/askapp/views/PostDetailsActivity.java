/*
 * Loads one thread's posts from the server and shows them in a list, with the topic title in a
 * header and buttons to reply with a photo or a sheet. performBackgroundTask shows a progress
 * dialog and starts a GenericRequestAsyncTask. Its callback onWebRequestCompleted picks the
 * recipient email and hands the raw response to UpdatePostDetailsList, which parses the posts off
 * the main thread and attaches the adapter in onPostExecute. The same load runs again from the
 * refresh button, the refresh menu item, a broadcast without a thread id, and onStart after a
 * reply screen was opened. A broadcast that carries a thread id closes the screen instead.
 */
package com.elnerix.askapp.views;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.elnerix.askapp.R;
import com.elnerix.askapp.adapters.PostDetailsListAdapter;
import com.elnerix.askapp.async.GenericRequestAsyncTask;
import com.elnerix.askapp.database.ThreadsDataSource;
import com.elnerix.askapp.listeners.OnWebRequestListener;
import com.elnerix.askapp.model.PostDetailsModel;
import com.elnerix.askapp.utils.ResponseStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the posts of a single thread and lets the user reply
 * with a new image or a new sheet.
 */
public class PostDetailsActivity extends SherlockActivity implements OnWebRequestListener,
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Replaced with a new empty set on every load in performBackgroundTask.
	 */
	private Set<String> mRecipients;
	/**
	 * True when the launching intent had status 0 and false for status 1. It stays false when the
	 * extra is missing or has any other value, and it is cleared after the first name update.
	 */
	private boolean mNameFieldUpdateRequired; 
	/**
	 * Email of the other participant, chosen from the response's "users" array on each completed
	 * load. It is passed to the list adapter and to both reply screens.
	 */
	private String recipientEmail;
	// Local Variables
	private List<PostDetailsModel> mPostDetails;
	
	private ImageView mReplyWithNewImage;
	private ImageView mReplyWithSheets;
	
	// Local Views
	private ListView mPostDetailsList;
	private TextView mTxtPostTitle;

	private Context mContext;
	private ProgressDialog mProgressDialog;
	private PostDetailsListAdapter mListAdapter;
	private Button mHomeButton;
	private Button mRefreshButton;
	private long mPostIdInThread;
	private GenericRequestAsyncTask mAsyncTask;
	private String mThreadTitle;
	private List<NameValuePair> requestParams;
	private Long threadId;
	private PostDetailsActivity mActivity;
	private DisplayImageOptions options;
	/**
	 * Set to true just before a reply screen is started, so that onStart reloads once on return.
	 */
	private boolean mRefreshDetails;
	private boolean mLoadingPost;
	/**
	 * Process-wide singleton, so clearing its memory cache in onDestroy affects every screen that
	 * uses the loader.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance(); 
	
	SharedPreferences mSharedPreference;
	private IntentFilter newPostsActionFilter;
	
	private static String TAG = "POSTDETAILSACTIVITY";
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(
				this);
	}


	/**
	 * The action bar shows a fixed string resource; the thread title goes into the header text
	 * view instead.
	 */
	private void setTitle() {

		getSherlock().getActionBar().setTitle(R.string.title_view);

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_details_list);
		// 0 is the default when the extra is missing. Returning here skips all setup, including
		// the dialog, the listeners and the receiver, so only the bare layout is shown.
		threadId = getIntent().getLongExtra("threadid", 0);
		if(threadId==0L){
			return;
		}
		mThreadTitle = getIntent().getStringExtra("post_title");
		setTitle();
		initUIReferences();
		// mContext is assigned inside initUIReferences, so this call has to come after it.
		mSharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
		Log.w("PHOTO", "Thread title "+mThreadTitle);


		// Missing or failing image URIs fall back to the attachment icon. RGB_565 stores two bytes
		// per pixel instead of four.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_action_attachment)
		.showImageOnFail(R.drawable.ic_action_attachment)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		newPostsActionFilter = new IntentFilter("com.elnerix.forum.askapp.updatepostaction");
		// Stays registered for the whole life of the activity and is unregistered in onDestroy.
		registerReceiver(newPostsNotifier, newPostsActionFilter);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

		//Receive the New Intent For the status flag 
		Intent intent = getIntent();
		// Example: status 0 turns the name update on, status 1 turns it off, and -1 (the fallback
		// when no int is stored) matches neither branch.
		if(intent.hasExtra("status")){
			
			if(intent.getIntExtra("status", -1)==0){
				mNameFieldUpdateRequired = true;	
			}else if(intent.getIntExtra("status", -1)==1){
				mNameFieldUpdateRequired = false; 	
			}
		}
		// First load; it relies on the dialog and context that initUIReferences created.
		performBackgroundTask();
	}

	/*
	 * Broadcast Receiver Implementation
	 */
	private BroadcastReceiver newPostsNotifier = new BroadcastReceiver(){

		// The mContext parameter shadows the field of the same name. The received thread id is
		// only logged, so any broadcast that has the extra closes this screen, whichever thread it
		// names.
		@Override
		public void onReceive(Context mContext, Intent intent) {
			Log.i("RECEIVER", "New Post Notifier Received message"+intent);
			if(intent.hasExtra("thread_id")){
				long thread_id = intent.getLongExtra("thread_id", 0);
				Log.i("RECEIVER", "On Receive "+thread_id);
				mActivity.finish();
			}
			else{
			performBackgroundTask();}
	}};

	@Override
	protected void onStart() {
		super.onStart();
		// Get an Easy Tracker Instance and send the event
		EasyTracker.getInstance(this).activityStart(
				this);
		// Set by onClick or a tapped picture before a reply screen is opened, so the list reloads
		// once on return and the flag is cleared.
		if(mRefreshDetails){
			performBackgroundTask();
			setRefreshDetails(false);
		}
	}

	/**
	 * Performs initial background task to load the Post Details List view
	 */
	private void performBackgroundTask() {
		
		// The guard only avoids showing the dialog twice. Every call still builds a new request
		// and replaces mAsyncTask, so two loads can be in flight at the same time.
		if(!mProgressDialog.isShowing()){
		mProgressDialog.setMessage("Loading");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		}
		requestParams = new ArrayList<NameValuePair>();

		// The server identifies the thread only by this parameter.
		requestParams.add(new BasicNameValuePair("param_thread_id", String.valueOf(threadId)));
		mRecipients = new HashSet<String>(); 

		mAsyncTask = new GenericRequestAsyncTask(mContext, "/fetchPostDetails.action", requestParams);
		mAsyncTask.setOnWebRequestListener(this);
		mAsyncTask.execute();
	}



	/**
	 * Instance of Local Application Context
	 * Instance of Activity Window
	 */
	private void initUIReferences() {
		mPostDetailsList = (ListView)findViewById(R.id.postDetailsList);
		mTxtPostTitle = (TextView)findViewById(R.id.txt_post_header_title);
		mReplyWithNewImage = (ImageView)findViewById(R.id.img_reply_with_new_image);
		mReplyWithSheets = (ImageView)findViewById(R.id.img_reply_with_new_sheet);
		mHomeButton = (Button)findViewById(R.id.homeButton);
		mRefreshButton = (Button)findViewById(R.id.refreshButton);
		// The application context is used for the request, the preferences and the toast, because
		// it outlives the activity.
		mContext = getApplicationContext();
		mActivity = this;
		// A dialog needs the activity as its context, not the application context.
		mProgressDialog = new ProgressDialog(this,R.style.CustomProgressDialog);
		mTxtPostTitle.setText("Topic :"+mThreadTitle);
		mPostDetailsList.setOnItemClickListener(this);
		mReplyWithNewImage.setOnClickListener(this);
		mReplyWithSheets.setOnClickListener(this);
		mHomeButton.setOnClickListener(this);
		mRefreshButton.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is inflated here; returning true still allows the menu to be displayed.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		
		// Home arrives as the up button, which onCreate enabled.
		case android.R.id.home : finish(); break;
        

		case R.id.menuRefresh : performBackgroundTask(); break;
		case R.id.menuHome : finish(); 	break;
		default : break;
		}
		// Reports every item as handled, including unmatched ones.
		return true;
	}

	public void showProgressDialog() {
		
		if(!mProgressDialog.isShowing()){
			mProgressDialog.setMessage("Loading...");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}

	/**
	 * Called without checking isShowing, unlike the other dismiss sites.
	 */
	public void dismissProgressDialog() {
		mProgressDialog.dismiss();
	}

	/**
	 * Handles the Post Details retrieved from the server for the thread.
	 * 
	 * Picks the other participant of the thread as recipient, closes the
	 * screen when the thread has no posts and otherwise fills the list.
	 */
	@Override
	public void onWebRequestCompleted(ResponseStatus responseStatus) {
		
		// This first pass over the response only picks the recipient and detects an empty thread.
		// Full parsing happens later in UpdatePostDetailsList.
		try {
			JSONObject jsonObj = new JSONObject(responseStatus.getContent());
			JSONArray jsArray = jsonObj.getJSONArray("postList");
			
			JSONArray usersArray = jsonObj.getJSONArray("users");
			// Null when no email is stored. equals(null) is then false, so the first user becomes
			// the recipient.
			String me = mSharedPreference.getString("email", null);
			// Example: users ["a@x","b@x"] with stored email "a@x" gives recipient "b@x". A stored
			// email of "b@x", or none, gives "a@x". When the first user matches, there must be a
			// second entry, or getString(1) throws and the catch below handles it.
			if(usersArray.getString(0).equals(me)){
				recipientEmail = usersArray.getString(1);
			}
			else{
				recipientEmail = usersArray.getString(0);
			}
			// A thread with no posts closes the screen, and the return also skips the parse task.
			if(jsArray.length()==0){
				dismissProgressDialog();
				finish();
				return;
			}
			
		} catch (JSONException e) {
			// After a parse error control falls through and the parse task still starts. That task
			// returns null on bad JSON, which leads to the error toast.
			e.printStackTrace();
		}
		new UpdatePostDetailsList(responseStatus.getContent()).execute();
		
	
	}

	@Override
	public void onWebRequestError(ResponseStatus responseStatus) {
		// On error only the dialog is closed. The list keeps whatever adapter it had, and no
		// message is shown.
		if(mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}

	/**
	 * A wrapper class to handle Asynchronous loading of the Post Details List with
	 * reference to the response obtained from backend.
	 */
	private class UpdatePostDetailsList extends AsyncTask<Void, Void, String>{

		/**
		 * jsonObject first holds the whole response and is then reused for each post in turn.
		 */
		JSONObject jsonObject = null; String response;
		JSONArray jsonArray, jsonArrayAttachments;
		/**
		 * The loop counter i is a field starting at 0, so each task instance can parse a response
		 * only once.
		 */
		int size; int i=0;
		PostDetailsModel postDetails;
		public UpdatePostDetailsList(String jsonResonpse){
			this.response = jsonResonpse;
		}


		/**
		 * The implementation responsible in reading the JSONObject for the web response 
		 * and loading it into Post Details List Adapter.
		 */
		@Override
		protected String doInBackground(Void... params) {
			Log.w(TAG, "Response Status "+response);
			try {
				jsonObject = new JSONObject(response);
				
				Log.w("PHOTO", "Response "+response);
				// Any status other than 200 falls through to return null, which onPostExecute
				// turns into the error toast.
				if(jsonObject.getInt("status") == 200){

					//Create multiple instance of JSON Nodes and populate
					jsonArray = jsonObject.getJSONArray("postList");
					size = jsonArray.length();
					// A new list on each run, so a reload replaces the rows instead of appending
					// to them.
					mPostDetails = new ArrayList<PostDetailsModel>();

					while(i<size){
						jsonObject = jsonArray.getJSONObject(i);
						postDetails = new PostDetailsModel();
						jsonArrayAttachments = jsonObject.getJSONArray("attachments");
						//Get the attachments as single string separated by ; 
						StringBuilder sbrAttachmentId = new StringBuilder();
						StringBuilder sbrAttachmentUrl = new StringBuilder();
						for(int j=0;j<jsonArrayAttachments.length();j++){
							JSONObject jsonAttachment = jsonArrayAttachments.getJSONObject(j);
							sbrAttachmentUrl = sbrAttachmentUrl.append(jsonAttachment.getString("attachmentUrl")+";");
							sbrAttachmentId = sbrAttachmentId.append(jsonAttachment.getString("attachmentID")+";");
						}
						postDetails.setAttachmentId(sbrAttachmentId.toString());
						postDetails.setAttachmentUrl(sbrAttachmentUrl.toString());
						postDetails.setHasAttachment(jsonObject.getInt("hasAttachment"));
						postDetails.setPostContent(jsonObject.getString("postContent"));
						postDetails.setPostID(jsonObject.getLong("postID"));
						postDetails.setPostTime(jsonObject.getLong("postTime"));
						postDetails.setPostContent(jsonObject.getString("postContent"));
						postDetails.setSenderEmail(jsonObject.getString("senderEmail"));
						postDetails.setSenderName(jsonObject.getString("senderName"));
						postDetails.setRecipientEmail(jsonObject.getString("recipientEmail"));
						postDetails.setRecipientName(jsonObject.getString("recipientName"));
						postDetails.setThreadID(threadId);
						//Store the recipient name locally once the post status flag is set
						if(mNameFieldUpdateRequired && jsonObject.getInt("status")==1){
							//Reset the flag for name change
							mNameFieldUpdateRequired = false;
							// Runs on the background thread, so the database access stays off the
							// main thread.
							updateLocalDatabase(postDetails.getRecipientName(), postDetails.getThreadID());
						}
						mPostDetails.add(postDetails);
						i++;
					}
					// The adapter is built here but attached in onPostExecute, because views may
					// only be touched on the main thread.
					mListAdapter = new PostDetailsListAdapter(mActivity,mPostDetails, recipientEmail);
					mPostIdInThread = threadId;
					return "SUCCESS"; 
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}	


			return null;
		}
		/**
		 * Sets the Post Details List Adapter to the list view instance.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			// Both conditions are needed. A failed reload returns null even when an adapter from
			// an earlier successful run is still set.
			if(result!=null && mListAdapter!=null){
				mPostDetailsList.setAdapter(mListAdapter);
				mPostDetailsList.setOnItemClickListener(mActivity);
			}
			else{
				// Notify the User about the error
			Toast.makeText(mContext, R.string.web_request_error, Toast.LENGTH_SHORT).show();
			}
		}

	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dispose the loaded images from Loader 
		imageLoader.clearMemoryCache();
		// The receiver is only registered when a thread id was passed
		if (newPostsActionFilter != null) {
			unregisterReceiver(newPostsNotifier);
		}
	}
	
    private void updateLocalDatabase(String DisplayName, long threadId) {
	// Each call opens its own data source and closes it again after the single update.
	ThreadsDataSource datasource = new ThreadsDataSource(getApplicationContext());
	datasource.open();
	datasource.updateDisplayName(threadId, DisplayName);
	datasource.close();
}

	
	@Override
	public void onClick(View v) {
		// Both reply branches set the refresh flag before startActivity, so the list reloads when
		// the user comes back.
		if(v.getId() == R.id.img_reply_with_new_image){
			Intent intent = new Intent(this, CameraActivity.class);
			intent.putExtra("thread_id", threadId);
			intent.putExtra("post_title", mThreadTitle);
			intent.putExtra("email", recipientEmail);
			intent.putExtra("add_to_thread", true);
			setRefreshDetails(true);
			startActivity(intent);
		}
		else if(v.getId() == R.id.img_reply_with_new_sheet){
			Intent intent = new Intent(this, AnnotateActivity.class);
			intent.putExtra("thread_id", threadId);
			intent.putExtra("post_title", mThreadTitle);
			intent.putExtra("email", recipientEmail);
			// This flag is the only extra that differs from the camera branch besides the target
			// screen.
			intent.putExtra("sheetsonly", true);
			intent.putExtra("add_to_thread", true);
			setRefreshDetails(true);
			startActivity(intent);
		}
		else if(v.getId() == R.id.refreshButton){
			performBackgroundTask();
		} else if (v.getId() == R.id.homeButton) {
			finish();
		}
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int postion,
			long id) {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
		
	}

	public boolean isRefreshDetails() {
		return mRefreshDetails;
	}


	public void setRefreshDetails(boolean mRefreshDetails) {
		this.mRefreshDetails = mRefreshDetails;
	}
	
}
