/*
 * Searches the server's threads by keyword and opens a chosen result in PostDetailsActivity.
 * onCreate puts an autocomplete field and a search icon into the action bar and starts an async
 * query of the device's contact emails; when it finishes, onFetchComplete attaches those addresses
 * as suggestions. The keyboard's search action, the icon and picking a suggestion each call
 * performSearch, which sends the stored user id and the keyword to the server.
 * onWebRequestCompleted rebuilds mThreadsList and sets a new adapter from it, and onItemClick
 * reads that same list by position, so the list and the adapter must stay in step.
 */
package com.elnerix.askapp.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.elnerix.askapp.R;
import com.elnerix.askapp.adapters.ThreadsSearchAdapter;
import com.elnerix.askapp.async.ContactsAsyncHandler;
import com.elnerix.askapp.async.GenericRequestAsyncTask;
import com.elnerix.askapp.dataprovider.ContactsProvider;
import com.elnerix.askapp.listeners.FetchQueryListener;
import com.elnerix.askapp.listeners.OnWebRequestListener;
import com.elnerix.askapp.model.ThreadDetailsModel;
import com.elnerix.askapp.utils.ResponseStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends SherlockActivity implements OnWebRequestListener, AdapterView.OnItemClickListener, FetchQueryListener, View.OnClickListener {
	Context mContext;
	AutoCompleteTextView mSearchView;
	ProgressDialog mProgressDialog;
	GenericRequestAsyncTask mRequestAsyncTask;
	List<NameValuePair> mRequestParams = null;
	SharedPreferences mSharedPreference;
	ListView mSearchList;
	List<ThreadDetailsModel> mThreadsList;
	TextView mEmptyView;
	ImageView mSearchTrigger;
	/**
	 * Email addresses read from the contacts query, used as autocomplete suggestions.
	 */
	List<String> people;
	ArrayAdapter<String> contactsArrayAdapter;
	
	
	/**
	 * Token that identifies the contacts query passed to startQuery.
	 */
	public static final int REQUEST_CONTACTS = 1000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_list);
		mContext = getApplicationContext();
        initUiReferences();
		// The query asks for every email row, because the projection, selection, arguments and
		// sort order are all null.
		ContactsAsyncHandler mQueryHandler = new ContactsAsyncHandler(this.getContentResolver());
		mQueryHandler.setFetchContactsListener(this);
		mQueryHandler.startQuery(REQUEST_CONTACTS, null,
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Get an Easy Tracker Instance and send the event
		EasyTracker.getInstance(this).activityStart(
				this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Get an Easy Tracker Instance and send the event
		EasyTracker.getInstance(this).activityStop(
				this);
	}
	
	private void initUiReferences() {
		mSearchList = (ListView) findViewById(R.id.search_list_result);
		mEmptyView = (TextView) findViewById(R.id.emptyView);
		mSearchList.setOnItemClickListener(this);
		// Depends on mContext, which onCreate sets before calling this method.
		mSharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
		View view = getLayoutInflater().inflate(R.layout.collapsible_searchview, null);
		ActionBar ab = getSherlock().getActionBar();
		ab.setDisplayShowCustomEnabled(true);
		// The inflated view has no parent, so its layout params are supplied here when it becomes
		// the custom view.
		ab.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.WRAP_CONTENT));
        mSearchView = (AutoCompleteTextView)view.findViewById(R.id.searchKeyword);
        mSearchTrigger = (ImageView)view.findViewById(R.id.searchButtonTrigger);
        mSearchTrigger.setOnClickListener(this);
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions are ignored. Returning false reports the action as not
				// consumed, so the default handling still runs.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					performSearch(0, mSearchView.getText().toString());
				}		
				return false;
			}
		});
       
        mSearchView.requestFocus();
        // The keyboard opens on entry; clearFocus hides it once results arrive.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	private void performSearch(int type, String keyWord) {
		// A new dialog is created for every search, and the field keeps only the newest one.
		mProgressDialog = new ProgressDialog(this, R.style.CustomProgressDialog);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Loading Results");
		mProgressDialog.show();
		String userID = mSharedPreference.getString("userID",null);
		mRequestParams = new ArrayList<NameValuePair>();
		mRequestParams.add(new BasicNameValuePair("param_user_id", userID));
		mRequestParams.add(new BasicNameValuePair("param_search_key", keyWord));
		// Every caller shown passes 0, which is sent as the string "0".
		if(type==1)
			mRequestParams.add(new BasicNameValuePair("param_search_type", String.valueOf(type)));
		else
			mRequestParams.add(new BasicNameValuePair("param_search_type", String.valueOf(type)));
		mRequestAsyncTask = new GenericRequestAsyncTask(mContext, "/searchPost.action", mRequestParams);
		mRequestAsyncTask.setOnWebRequestListener(this);
		mRequestAsyncTask.execute();
	}

	@Override
	public void onFetchComplete(Cursor cursor) {
		people = ContactsProvider.getEmailIds(cursor);
		// Setup a new Array Adapter.
		contactsArrayAdapter = new ArrayAdapter<String>(
				this,
				android.R.layout.select_dialog_item, people);
		if (mSearchView != null) {
			// Suggestions start to appear after two typed characters.
			mSearchView.setThreshold(2);
			mSearchView.setAdapter(contactsArrayAdapter);
			mSearchView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The field already holds the picked address at this point, so the
							// search uses the full email.
							performSearch(0,mSearchView.getText().toString());
						}
					});
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mThreadsList directly, because the current adapter was built from
		// that list.
		ThreadDetailsModel threadModel = mThreadsList.get(position);
		Intent intent = new Intent(this, PostDetailsActivity.class);
		// The extra names match what PostDetailsActivity reads: "post_title" and "threadid".
		intent.putExtra("post_title", threadModel.getPostTitle());
		intent.putExtra("threadid", threadModel.getThreadID());
		startActivity(intent);
	}
	private void clearFocus(){

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

	}
	@Override
	public void onWebRequestCompleted(ResponseStatus responseStatus) {
		// A fresh list for each response, so a parse error part way through leaves only the rows
		// read so far.
		mThreadsList = new ArrayList<ThreadDetailsModel>();
		clearFocus();
		if(mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		try {

			Log.w("SYNC", "Threads Value "+responseStatus.getContent());
			JSONObject jsonObject = new JSONObject(responseStatus.getContent());
			// Any other status leaves the list empty, and the empty adapter below then clears
			// earlier results without showing the empty view.
			if(jsonObject.getInt("status") == 200){
				JSONArray jsonThreadList = jsonObject.getJSONArray("threadResponse");
				// An empty result shows the empty view; the empty adapter below replaces earlier rows.
				if(jsonThreadList.length() ==0){
					mEmptyView.setVisibility(View.VISIBLE);
					mSearchList.setEmptyView(mEmptyView);
				}
				for(int i=0;i<jsonThreadList.length();i++){
					JSONObject jsObj = (JSONObject)jsonThreadList.get(i);
					ThreadDetailsModel threadDetails = new ThreadDetailsModel();
					threadDetails.setThreadID(jsObj.getLong("threadID"));
					threadDetails.setSenderName(jsObj.getString("senderName"));
					threadDetails.setSenderEmail(jsObj.getString("senderEmail"));
					threadDetails.setPostTitle(jsObj.getString("postTitle"));
					threadDetails.setPostSnippet(jsObj.getString("postSnippet"));
					threadDetails.setLastPostTime(jsObj.getString("lastPostTime"));
					threadDetails.setHasAttachment(jsObj.getInt("hasAttachment"));
					mThreadsList.add(threadDetails);
				}
			}
			ThreadsSearchAdapter mSearchAdapter = new ThreadsSearchAdapter(this, R.layout.post_rows_single_item, mThreadsList);
			mSearchList.setAdapter(mSearchAdapter);
		} catch (Exception e) {
			// A parse error is logged, and the list shows what was read, so a tap opens that row.
			e.printStackTrace();
			mSearchList.setAdapter(new ThreadsSearchAdapter(this, R.layout.post_rows_single_item, mThreadsList));
		}

	}
	@Override
	public void onWebRequestError(ResponseStatus responseStatus) {
		// On error the previous results stay on screen and no message is shown.
		if(mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.searchButtonTrigger){
			this.performSearch(0, mSearchView.getText().toString());
		}
	}
}
