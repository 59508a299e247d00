/*
 * Binds posts to rows of post_row_item, looking up the name, tag and message views once per
 * inflated row and caching them in the view's tag. Each bind sets only the name field, and always
 * to the same fixed text, whatever the post holds.
 */
package com.elnerix.askapp.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnerix.askapp.R;
import com.elnerix.askapp.model.PostDetailsModel;

import java.util.List;

public class PostListAdapter extends ArrayAdapter<PostDetailsModel> {

	List<PostDetailsModel> list;
	Activity context;
	LayoutInflater inflator;

	public PostListAdapter(Activity context, List<PostDetailsModel> list) {

		super(context, R.layout.post_row_item, list);
		this.context = context;
		this.list = list;
		inflator = context.getLayoutInflater();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null) {

			view = inflator.inflate(R.layout.post_row_item, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.txtName = (TextView) view.findViewById(R.id.txtName);
			viewHolder.txtTag = (TextView) view.findViewById(R.id.txttag);
			viewHolder.txtMsg = (TextView) view.findViewById(R.id.txtMsg);
			view.setTag(viewHolder);
		}
		// The row's id is reset to its current position on every bind, recycled rows included.
		view.setId(position);
		holder = (ViewHolder) view.getTag();

		holder.txtName.setText("Hi ");
		return view;
	}

	/**
	 * Shared across calls and overwritten on each bind, so it only refers to the row bound last.
	 */
	ViewHolder holder;

	// Caches the row's views so they are not looked up on every getView call
	static class ViewHolder {
		protected TextView txtName;
		protected TextView txtTag;
		protected TextView txtMsg;

	}
}
