/*
 * Binds thread summaries (title, sender, snippet and time of last post) to rows of
 * post_rows_single_item for the thread search results. Fresh rows are inflated and their views
 * cached in a holder set as the row's tag; recycled rows reuse that holder. The row layout is
 * fixed, so the constructor's resource argument has no effect on what is inflated.
 */
package com.elnerix.askapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnerix.askapp.R;
import com.elnerix.askapp.model.ThreadDetailsModel;
import com.elnerix.askapp.utils.GeneralUtils;

import java.util.List;

public class ThreadsSearchAdapter extends ArrayAdapter<ThreadDetailsModel> {

	ViewHolder viewHolder;
	List<ThreadDetailsModel> mThreadsList;
	/**
	 * Overwritten on each bind; it refers only to the thread bound most recently.
	 */
	ThreadDetailsModel mThreadDetailModel;
	LayoutInflater mInflater;
	Context mContext;
	Activity mActivity;

	public ThreadsSearchAdapter(Activity activity, int resource,
			List<ThreadDetailsModel> objects) {
		super(activity, R.layout.post_rows_single_item, objects);
		this.mThreadsList = objects;
		mActivity = activity;
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.post_rows_single_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mDisplayName = (TextView) view
					.findViewById(R.id.post_created_by);
			viewHolder.mSnippet = (TextView) view
					.findViewById(R.id.post_snippet);
			viewHolder.mTimeStamp = (TextView) view.findViewById(R.id.post_time);
			viewHolder.mTitle = (TextView) view.findViewById(R.id.post_title);

			view.setTag(viewHolder);
		}

		// Read from the adapter's own list reference, which is the same list given to
		// ArrayAdapter.
		mThreadDetailModel = mThreadsList.get(position);
		viewHolder = (ViewHolder) view.getTag();

		viewHolder.mDisplayName.setText(mThreadDetailModel.getSenderName());
		viewHolder.mSnippet.setText(mThreadDetailModel.getPostSnippet());
		viewHolder.mTitle.setText(mThreadDetailModel.getPostTitle());
		// Last post time is converted to a long in seconds and scaled to milliseconds, e.g.
		// 1400000000 becomes 1400000000000; the flag passed here is false, where the post details
		// rows pass true.
		viewHolder.mTimeStamp.setText(GeneralUtils.formatTimeStampString(mActivity, Long.valueOf(mThreadDetailModel.getLastPostTime()).longValue() * 1000L, false));
		return view;
	}

	static class ViewHolder {
		protected TextView mTitle;
		protected TextView mDisplayName;
		protected TextView mSnippet;
		protected TextView mTimeStamp;
	}

}
