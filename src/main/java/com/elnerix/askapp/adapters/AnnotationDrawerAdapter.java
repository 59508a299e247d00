/*
 * Shows a list of pages in a drawer, with an extra first row for a new sheet ahead of them. Each
 * row is plain text, and getItem maps a row back to the page it shows; the first row has none.
 */
package com.elnerix.askapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elnerix.askapp.R;

import java.util.List;

/**
 * The annotator's page drawer: row 0 adds a sheet, row n stands for page n-1.
 */
public class AnnotationDrawerAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The caller's list is held, not copied, so pages added to it show up after
	 * notifyDataSetChanged.
	 */
	private List<?> mPages;

	public AnnotationDrawerAdapter(Context context, List<?> pages) {
		mContext = context;
		mPages = pages;
	}

	@Override
	public int getCount() {
		// One row more than there are pages, for the new-sheet row; an empty list still gives that
		// one row.
		return mPages.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : mPages.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// The row's position doubles as its id, so ids shift when the list above changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows reuse the platform's one-line layout, a bare TextView, which the cast below
			// needs. Its label passes the row's position to drawer_page, so row 1, page index 0,
			// shows 1.
			convertView = LayoutInflater.from(mContext).inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(position == 0 ? mContext.getString(R.string.new_sheet)
				: mContext.getString(R.string.drawer_page, position));
		return convertView;
	}
}
