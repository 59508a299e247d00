/*
 * Shows the user's threads from a local database in a list and keeps them in step with the server.
 * PaginateAsyncTask loads the local rows. Its first run then either asks the server for threads
 * newer than the newest row or, if the table is empty, pages in a first batch. Later, scrolling,
 * the refresh button or a broadcast trigger more requests. Each server reply is written to the
 * database by a second PaginateAsyncTask, and the fresh cursor is swapped into the adapter. The
 * isLoading flag allows one request at a time, and the lastSynced and lastModified preferences
 * hold the bounds for the next one.
 */
package com.elnerix.askapp.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.elnerix.askapp.R;
import com.elnerix.askapp.adapters.PostCursorAdapter;
import com.elnerix.askapp.async.GenericRequestAsyncTask;
import com.elnerix.askapp.database.ThreadsDataSource;
import com.elnerix.askapp.listeners.OnWebRequestListener;
import com.elnerix.askapp.model.PostDetailsModel;
import com.elnerix.askapp.model.ThreadDetailsModel;
import com.elnerix.askapp.utils.ResponseStatus;
import com.elnerix.askapp.utils.ThreadCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends SherlockActivity implements OnWebRequestListener, AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener {
    
    public static final int REQUEST_CONTACTS = 1000;
    private ListView mListView;
    private Context mContext;
    private TextView mEmptyView;
    private Button mNewButton;
    private Button mSearchButton;
    private Button mRefreshButton;
    private String mEmail;
    private String mPostModifiedTime;
    private GenericRequestAsyncTask mRequestAsyncTask;
    private List<NameValuePair> mRequestParams = null;
    /**
     * Set by loadMore for the request in flight; parseAndUpdate reads it to tell a page reply from
     * a new-thread reply and clears it after saving the page's lastModifiedTime.
     */
    private boolean mLoadMore = false;
    private CursorAdapter cursorAdapter;
    /**
     * Holds the IDs of known threads and is refilled from every local read; parseAndUpdate checks
     * it to choose between updating and inserting a row.
     */
    ThreadCache threadsInstance;
    List<PostDetailsModel> posts = new ArrayList<PostDetailsModel>();
    List<String> people;
    int mSearchType;
    AutoCompleteTextView mSearchView;
    
    private IntentFilter newThreadsActionFilter;
    
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so analytics records the span in which this screen is
        // visible.
        EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
    
    private void setTitle() {
        getSherlock().getActionBar().setTitle(R.string.title_main);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mContext = getApplicationContext();
        // The default preferences hold userID, lastSynced and lastModified, which checkNew and
        // loadMore read and PaginateAsyncTask writes.
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        setTitle();
        // Keeps onScroll, which setOnScrollListener calls at once, from paging until the first
        // local query has finished. onPostExecute then decides whether to check for new threads
        // or load the first page.
        isLoadingFirstTime= true;
        initUIReference();
        ThreadCache.init(mContext);
        threadsInstance = ThreadCache.getInstance();
        // Broadcasts with this action lead to checkNew; the matching unregisterReceiver is in
        // onDestroy, so the two calls must stay paired across the activity's lifetime.
        newThreadsActionFilter = new IntentFilter("com.elnerix.forum.askapp.updatethreadaction");
        registerReceiver(newThreadsNotifier, newThreadsActionFilter);
        Log.i("RECEIVER", "Registered" );
        // Starts the local read; until its onPostExecute runs, scrolling sends no request.
        queryLocalData();
    }
    
    /**
     * Runs checkNew on the main thread when the update action arrives; checkNew itself drops the
     * call if a request is already running.
     */
    private BroadcastReceiver newThreadsNotifier = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("RECEIVER", "Received message" + intent);
            checkNew();
        }
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("RECEIVER", "UnRegistered" );
        unregisterReceiver(newThreadsNotifier);
    }
    
    private void queryLocalData() {
        // ONLY_SHOW_DATA only reads the database, so no response string is passed.
        new PaginateAsyncTask(null, PaginateAsyncTask.ONLY_SHOW_DATA).execute();;
    }
    
    private void initUIReference() {
        // The email extra from the launching intent is kept only to forward to CameraActivity.
        mEmail = getIntent().getStringExtra("email");
        mListView = (ListView) findViewById(R.id.listPostList);
        mEmptyView = (TextView) findViewById(R.id.emptyView);
        mNewButton = (Button) findViewById(R.id.newButton);
        mSearchButton = (Button) findViewById(R.id.searchButton);
        mRefreshButton = (Button) findViewById(R.id.refreshButton);
        mNewButton.setOnClickListener(this);
        mSearchButton.setOnClickListener(this);
        mRefreshButton.setOnClickListener(this);
        // The adapter starts with no cursor; each PaginateAsyncTask result replaces it through
        // changeCursor.
        cursorAdapter = new PostCursorAdapter(mContext, null);
        mListView.setAdapter(cursorAdapter);
        mListView.setEmptyView(mEmptyView);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
    }
    
    /**
     * Set when checkNew or loadMore sends a request, and cleared by onPostExecute of the
     * UPDATE_SHOW_DATA task or by onWebRequestError.
     */
    boolean isLoading = false;
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
    		int visibleItemCount, int totalItemCount) {
    	// near the end of the list: fetch the next page unless nothing more is available
    	if ((firstVisibleItem + 1 + visibleItemCount) > totalItemCount) {
    		
    		// Example: with 20 rows and 8 visible from row 12, 12 + 1 + 8 = 21 > 20, so a page is
    		// requested. An empty list gives 0 + 1 + 0 > 0, which is why both flags guard the
    		// call.
    		if(!isLoadingFirstTime && !mLoadMoreNoData)
    			loadMore();
    	}
    }

    /**
     * Cleared by the first PaginateAsyncTask that returns a non-null cursor; while it is set,
     * getPosts also shows the no-posts text on an empty table.
     */
    boolean isLoadingFirstTime;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}


	ArrayAdapter<String> contactsArrayAdapter;
    
    /**
     * Does database work off the main thread in one of two modes: ONLY_SHOW_DATA reads the stored
     * threads, and UPDATE_SHOW_DATA first writes the server reply held in response. onPostExecute
     * then hands the cursor to the adapter and records the sync bounds. As an AsyncTask, each
     * instance can be executed only once.
     */
    private class PaginateAsyncTask extends AsyncTask<Void, Void, Cursor> {
    	ThreadsDataSource threadsSource;
    	SharedPreferences mSharedPreference;
        SharedPreferences.Editor mSharedPrefEditor;
    	ThreadDetailsModel threadDetails = null;
    	private static final int ONLY_SHOW_DATA = 1;
    	private static final int UPDATE_SHOW_DATA = 2;
        String response;
        int type = 0;
		public PaginateAsyncTask(String response, int type) {
			this.response = response;
			this.type = type;
		}

		/**
		 * Reuses threadsSource if parseAndUpdate already opened it, otherwise opens a new one; the
		 * returned cursor depends on that source, which onPostExecute closes. Any exception yields
		 * null, which onPostExecute treats as nothing to show.
		 */
		private Cursor getPosts() {
			Cursor allThreads = null;
			try {
				if(threadsSource == null || !threadsSource.isOpened()) {
					threadsSource = new ThreadsDataSource(mContext);
					threadsSource.open();
				}
				allThreads = threadsSource.getAllThreads();
				if(allThreads.getCount() > 0) {
					threadsInstance.fill(allThreads);
				} else if((allThreads.getCount() == 0) && isLoadingFirstTime) {
					// mEmptyView may only be changed on the main thread, and this runs in
					// doInBackground, hence runOnUiThread.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mEmptyView.setText(R.string.no_post_available);
						}
					});
					
				}
			} catch(Exception e) {
				e.printStackTrace();
				allThreads = null;
			}
			return allThreads;
		}

		/**
		 * Expects a JSON object with a status and, on 200, a threadResponse array. Each element is
		 * written to the database before the table is read back. Any other status returns null, so
		 * the adapter keeps its current cursor. A JSONException also sets mLoadMoreNoData, which
		 * stops scroll paging.
		 */
		private Cursor parseAndUpdate() {
			try {
				JSONObject jsonObject = new JSONObject(response);
				Log.w("RESPONSE", "Response " + response);
	        	mSharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
	            mSharedPrefEditor = mSharedPreference.edit();
				if(jsonObject.getInt("status") == 200) {
					
					JSONArray jsonThreadList = jsonObject.getJSONArray("threadResponse");
					// An empty page reply means the server has nothing further, so onScroll stops
					// calling loadMore; an empty new-thread reply does not set the flag.
					if(jsonThreadList.length() == 0 && mLoadMore) {
						mLoadMoreNoData = true;
					}
					threadsSource = new ThreadsDataSource(mContext);
					threadsSource.open();
					for(int i = 0; i < jsonThreadList.length(); i++) {
						JSONObject jsObj = (JSONObject) jsonThreadList.get(i);
						threadDetails = new ThreadDetailsModel();
						threadDetails.setThreadID(jsObj.getLong("threadID"));
						threadDetails.setSenderName(jsObj.getString("senderName"));
						threadDetails.setSenderEmail(jsObj.getString("senderEmail"));
						threadDetails.setPostTitle(jsObj.getString("postTitle"));
						threadDetails.setPostSnippet(jsObj.getString("postSnippet"));
						threadDetails.setLastPostTime(jsObj.getString("lastPostTime"));
						threadDetails.setHasAttachment(jsObj.getInt("hasAttachment"));
						threadDetails.setStatus(jsObj.getString("status"));
		    			 // The cache holds the IDs from the last local read, so this chooses
		    			 // between update and insert without querying the table for each thread.
		    			 if(threadsInstance.mCache.contains(threadDetails.getThreadID())) {
		    				 //Update the values in DB if exists
		    				 threadsSource.updateThread(threadDetails);
		    			 } else {
		    				 threadsSource.createThread(threadDetails);
		    			 } 
		    			 
	    			}
					// getPosts reuses the source opened above and also refreshes the cache from
					// the new rows.
					Cursor c = getPosts();
					if(mLoadMore) {
						Log.w("SYNC","Load more is Hit");
						// Only page replies advance lastModified, to the server's value, so the
						// next loadMore continues after this page; new-thread replies leave it
						// unchanged.
						mSharedPrefEditor.putString("lastModified", jsonObject.getString("lastModifiedTime"));
						mLoadMore = false;
					}
					mSharedPrefEditor.commit();
					Log.w("PHOTO","COMMIT");
					while(c.moveToNext()) {
		             	Log.w("PHOTO", "Cursor Value " + c.getString(ThreadsDataSource.COLUMN_NAME_INDEX));
		                c.moveToNext();
		            }
	            	return c;
					}
			} catch (JSONException e) {
				mLoadMoreNoData = true;
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	    @Override
	    protected Cursor doInBackground(Void... params) {
	    	Cursor allThreads =null;
	    	switch(type) {
	    	case PaginateAsyncTask.ONLY_SHOW_DATA:
	    		allThreads = getPosts();
	    		break;
	    	case PaginateAsyncTask.UPDATE_SHOW_DATA:
	    		allThreads = parseAndUpdate();
	    		break;
	    	}
	        return allThreads;
	    }

	    @Override
	    protected void onPostExecute(Cursor result) {
	    	super.onPostExecute(result);
	    	// Only network-driven tasks clear isLoading; the initial local read never set it.
	    	if (type == PaginateAsyncTask.UPDATE_SHOW_DATA) {
	    		isLoading = false;
	    	}
	        if (result != null) {
            	Log.w("PHOTO", "Cursor s null");
        		 // changeCursor closes the previous cursor, so the old result needs no separate
        		 // close.
        		 cursorAdapter.changeCursor(result);
        		 cursorAdapter.notifyDataSetChanged();
        		 threadsSource.close();
	            if( result.getCount() > 0 ) {
		             mSharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
		             mSharedPrefEditor = mSharedPreference.edit();
		             
		             result.moveToFirst();
		             // The first row's created time is stored as lastSynced, which checkNew sends
		             // as param_last_checked.
		             mSharedPrefEditor.putLong("lastSynced",result.getLong(ThreadsDataSource.COLUMN_CREATED_TIME_INDEX));
		             Log.w("SYNC", "First post " + String.valueOf(result.getLong(ThreadsDataSource.COLUMN_CREATED_TIME_INDEX)));
		             mSharedPrefEditor.commit();
		             Log.w("PHOTO","COMMIT");
	            } 

        		if(type == PaginateAsyncTask.ONLY_SHOW_DATA && result.getCount() > 0) {
		             mSharedPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
		             mSharedPrefEditor = mSharedPreference.edit();
		             
		             result.moveToLast();
		             // Only a purely local read sets lastModified here, from the last row's
		             // created time as a string, which loadMore sends as param_timestamp; after
		             // page replies, parseAndUpdate sets it instead.
		             mSharedPrefEditor.putString("lastModified", String.valueOf(result.getLong(ThreadsDataSource.COLUMN_CREATED_TIME_INDEX)));
		             Log.w("SYNC", "Last Modified " + String.valueOf(result.getLong(ThreadsDataSource.COLUMN_CREATED_TIME_INDEX)));
		             Log.w("SYNC", "Last post " + String.valueOf(result.getLong(ThreadsDataSource.COLUMN_CREATED_TIME_INDEX)));
		             mSharedPrefEditor.commit();
		             Log.w("PHOTO","COMMIT");
        		}
            	
             	// The first result picks the opening request: stored rows lead to checkNew for
             	// anything newer, and an empty table leads to loadMore for a first page. Clearing
             	// the flag first also enables scroll paging.
             	if(isLoadingFirstTime) {
             		isLoadingFirstTime = false;
             		if(result.getCount() > 0)
             		checkNew();
        			else
        				loadMore();
             	}
             
	        } else if (threadsSource != null) {
	        	// A null result still closes a source that getPosts or parseAndUpdate opened.
	        	threadsSource.close();
	        }
	    
	        
	    }

			
	}
        
    private void performBackgroundTask() {
    	
    	String userID = mSharedPreference.getString("userID", null);
    	String lastModified = mSharedPreference.getString("lastModified", null);
    	mRequestParams = new ArrayList<NameValuePair>();
		mRequestParams.add(new BasicNameValuePair("param_user_id", userID));
		mRequestParams.add(new BasicNameValuePair("param_last_checked", null));
    	Log.w("SYNC","Last Modified " + lastModified);
		 
		mRequestAsyncTask = new GenericRequestAsyncTask(mContext, "/listPost.action", mRequestParams);
		mRequestAsyncTask.setOnWebRequestListener(this);
		mRequestAsyncTask.execute();
		isLoading = true;
	}
  
	/**
	 * Clearing mLoadMore means the response is treated as a new-thread check and does not
	 * overwrite lastModified. The call is skipped while another request is in flight, whose
	 * mLoadMore it leaves alone.
	 */
	private void checkNew() {
		Log.w("SYNC","Check New is HIT ");
		if(isLoading) {
    		Log.w("SYNC","Check new returns ");
			return;
    	}
    	mLoadMore = false;
    	Log.w("SYNC","Check new is Hit ");
    	String userID = mSharedPreference.getString("userID", null);
    	Long lastSynced = mSharedPreference.getLong("lastSynced",0);
    	mRequestParams = new ArrayList<NameValuePair>();
    	// lastSynced reads as 0 when nothing has been stored; in that case param_last_checked is
    	// sent as null.
    	if(lastSynced != 0) {
    		mRequestParams.add(new BasicNameValuePair("param_last_checked", String.valueOf(lastSynced)));
    	}
    	else {
    		mRequestParams.add(new BasicNameValuePair("param_last_checked", null));
    	}
    	
		mRequestParams.add(new BasicNameValuePair("param_user_id", userID));

			mRequestAsyncTask = new GenericRequestAsyncTask(mContext, "/fetchNewPost.action", mRequestParams);
			mRequestAsyncTask.setOnWebRequestListener(this);
			mRequestAsyncTask.execute();
			// Set right after execute, so a second checkNew or loadMore before the reply is
			// refused.
			isLoading = true;
		
	}
    
    private void startAddNewActivity() {
    	// Forwards the email from the launching intent to the camera screen.
    	Intent newActivityIntent = new Intent(this, CameraActivity.class);
    	newActivityIntent.putExtra("email", mEmail);
    	startActivity(newActivityIntent);
    }
    
    SharedPreferences.Editor mSharedPrefEditor;
	SharedPreferences mSharedPreference;
	/**
	 * Requests the page after the stored lastModified, or with a null timestamp when none is
	 * stored yet, as after an empty local table. Because isLoading is checked first, a run of
	 * onScroll calls sends just one request.
	 */
	private void loadMore() {
		if (isLoading) {
    		Log.w("SYNC","Load More Returns");
			return;
    	}
    	Log.w("SYNC","Load More is Executed");
		// Set before sending so that parseAndUpdate advances lastModified when this reply arrives.
		mLoadMore = true;
		String userID = mSharedPreference.getString("userID", null);
    	String lastModified = mSharedPreference.getString("lastModified", null);
    	mRequestParams = new ArrayList<NameValuePair>();
		if(lastModified != null) {
			mRequestParams.add(new BasicNameValuePair("param_timestamp", lastModified));
		} else {
			mRequestParams.add(new BasicNameValuePair("param_timestamp", null));
		}
		mRequestParams.add(new BasicNameValuePair("param_user_id", userID));
		mRequestAsyncTask = new GenericRequestAsyncTask(mContext, "/listPost.action", mRequestParams);
		mRequestAsyncTask.setOnWebRequestListener(this);
		mRequestAsyncTask.execute();
		isLoading = true;
	}
    
    /**
     * Nothing in this class clears it once set, so paging stays off for the rest of this activity
     * instance.
     */
    boolean mLoadMoreNoData = false;

	@Override
	public void onWebRequestCompleted(ResponseStatus responseStatus) {
		Log.w("PHOTO", "On Web Request " + responseStatus.getContent());
		// isLoading stays set until this response is written to the database, so checkNew and
		// loadMore wait for it.
		 new PaginateAsyncTask(responseStatus.getContent(), PaginateAsyncTask.UPDATE_SHOW_DATA).execute();
	}

	@Override
	public void onWebRequestError(ResponseStatus responseStatus) {
		// Clearing the flag lets the next check or page request go out; mLoadMore keeps its value
		// until the next checkNew or loadMore sets it.
		isLoading = false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
       
        // The list item is the adapter's cursor moved to this row, so the columns read below
        // belong to the tapped thread.
        Cursor cursor = (Cursor)mListView.getItemAtPosition(position);

        // The status column is read as text and passed through Integer.parseInt, which throws if
        // it is not a whole number.
        startDetailsActivity(cursor.getLong(ThreadsDataSource.COLUMN_ID_INDEX), cursor.getString(ThreadsDataSource.COLUMN_TITLE_INDEX), Integer.parseInt(cursor.getString(ThreadsDataSource.COLUMN_STATUS_INDEX)));
		
	}

    private void startDetailsActivity(long threadID, String postTitle, int status) {
        Intent intent = new Intent(this, PostDetailsActivity.class);
        intent.putExtra("threadid", threadID);
        intent.putExtra("post_title", postTitle);
        intent.putExtra("status", status);
        startActivity(intent);
    } 
    
    private void startSearchActivity() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    } 

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.newButton:
                startAddNewActivity();
                break;
            case R.id.searchButton:
                startSearchActivity();
                break;
            case R.id.refreshButton:
                // Refresh only checks for new threads and is dropped while a request is running.
                checkNew();
                break;

            default:
                break;
        }
        
    }
	
}
