/*
 * Turns rows of a posts cursor into list items. newView only inflates the layout, and bindView
 * looks up the row's child views and fills them from fixed column indexes defined in
 * ThreadsDataSource. The view fields are shared across calls and hold only the row being bound at
 * that moment. Created times are stored in seconds and shown through GeneralUtils.
 */
package com.elnerix.askapp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnerix.askapp.R;
import com.elnerix.askapp.database.ThreadsDataSource;
import com.elnerix.askapp.utils.GeneralUtils;

public class PostCursorAdapter extends CursorAdapter {

	private TextView mDisplayName, mSnippet;
	private TextView mTitle, mTimeStamp;
	private ImageView mIsAttachmentAvailable;
	private LayoutInflater mLayoutInflator;
	private Context mContext;
	private long mPostTime;
	private int mHasAttachment;

	public PostCursorAdapter(Context context, Cursor c) {
		// With autoRequery false the cursor is not re-queried on content changes; callers must
		// supply a new cursor to refresh.
		super(context, c, false);

		mContext = context;
		mLayoutInflator = LayoutInflater.from(context);
	}

	private void initUIReferences(View v) {
		mDisplayName = (TextView) v.findViewById(R.id.post_created_by);
		mIsAttachmentAvailable = (ImageView) v.findViewById(R.id.post_attachment);
		mSnippet = (TextView) v.findViewById(R.id.post_snippet);
		mTimeStamp = (TextView) v.findViewById(R.id.post_time);
		mTitle = (TextView) v.findViewById(R.id.post_title);

	}

	/**
	 * initUIReferences must already have run on the same view, or values go into another row's
	 * views.
	 */
	private void bindValues(Cursor cursor) {

		/* Set the Display Name */
		mDisplayName.setText(cursor
				.getString(ThreadsDataSource.COLUMN_NAME_INDEX));
		/* Set the Snippet of Text */
		mSnippet.setText(cursor
				.getString(ThreadsDataSource.COLUMN_SNIPPET_INDEX));
		mTitle.setText(cursor.getString(ThreadsDataSource.COLUMN_TITLE_INDEX));
		/* Set the time stamp */
		mPostTime = cursor
				.getLong(ThreadsDataSource.COLUMN_CREATED_TIME_INDEX);
		// seconds to milliseconds
		mPostTime = mPostTime * 1000L;
		// For example, a stored value of 1000 seconds becomes 1,000,000 ms before formatting.
		mTimeStamp.setText(GeneralUtils.formatTimeStampString(mContext,
				mPostTime, false));
		mHasAttachment = cursor.getInt(ThreadsDataSource.COLUMN_HAS_ATTACHMENT_INDEX);
		
		Log.w("PHOTO", "Has Attachment " + mHasAttachment);
		
		// Only exactly 1 shows the clip icon; any other value hides it, and GONE also frees its
		// space.
		if (mHasAttachment == 1) {
			mIsAttachmentAvailable.setVisibility(View.VISIBLE);
		} else {
			mIsAttachmentAvailable.setVisibility(View.GONE);
		}

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Views are looked up before values are bound because bindValues writes through the fields
		// this call sets.
		initUIReferences(view);

		bindValues(cursor);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		System.out.println("New View");
		return mLayoutInflator.inflate(R.layout.post_rows_single_item, parent,
				false);
	}

}
