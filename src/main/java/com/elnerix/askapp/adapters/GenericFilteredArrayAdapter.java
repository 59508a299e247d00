/*
 * Lets a list adapter be narrowed by typed text without ever losing the full set of items. The
 * full list is held apart from what the adapter shows. Each filtering pass walks the full list and
 * asks the subclass's keepObject about each item, and publishing replaces the shown items with the
 * ones kept.
 */
package com.elnerix.askapp.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * An ArrayAdapter whose filter keeps the items that keepObject accepts for the typed text.
 */
public abstract class GenericFilteredArrayAdapter<T> extends ArrayAdapter<T> {

	/**
	 * The caller's list, which every filtering pass reads; the adapter shows a copy, so clear and
	 * addAll never touch this one.
	 */
	private List<T> mOriginalObjects;
	private Filter mFilter;

	public GenericFilteredArrayAdapter(Context context, int resource) {
		this(context, resource, new ArrayList<T>());
	}

	public GenericFilteredArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, new ArrayList<T>(objects));
		mOriginalObjects = objects;
	}

	/**
	 * Called once per item for each filter pass, on the filter's worker thread rather than the
	 * main thread.
	 */
	protected abstract boolean keepObject(T obj, String mask);

	@Override
	public Filter getFilter() {
		// Built on first use and reused, so each new piece of text goes through the same filter.
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					List<T> kept = new ArrayList<T>();
					for (T obj : mOriginalObjects) {
						// A null constraint keeps every item without calling keepObject.
						if (constraint == null || keepObject(obj, constraint.toString())) {
							kept.add(obj);
						}
					}
					FilterResults results = new FilterResults();
					results.values = kept;
					results.count = kept.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Runs on the main thread, swapping the shown copy's items for the kept ones
					// in one step.
					clear();
					addAll((List<T>) results.values);
					notifyDataSetChanged();
				}
			};
		}
		return mFilter;
	}
}
