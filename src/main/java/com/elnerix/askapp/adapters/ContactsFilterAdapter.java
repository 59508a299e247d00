/*
 * Lists contacts as name and email rows and lets the filter in GenericFilteredArrayAdapter keep
 * entries through keepObject. A contact matches when either its name or its email starts with the
 * typed text, ignoring case.
 */
package com.elnerix.askapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnerix.askapp.R;
import com.elnerix.askapp.model.PersonModel;

import java.util.List;

public class ContactsFilterAdapter extends
		GenericFilteredArrayAdapter<PersonModel> {

	List<PersonModel> contactList;
	LayoutInflater l;
	PersonModel p;

	public ContactsFilterAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public ContactsFilterAdapter(Context context, int resource,
			List<PersonModel> contacts) {
		super(context, resource, contacts);
		contactList = contacts;
		l = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused as is; only its two text fields are overwritten.
		if (view == null) {
			view = l.inflate(R.layout.person_layout, parent, false);
		}
		p = this.getItem(position);
		((TextView) view.findViewById(R.id.name)).setText(p.getName());
		((TextView) view.findViewById(R.id.email)).setText(p.getEmail());
		return view;
	}

	@Override
	protected boolean keepObject(PersonModel obj, String mask) {
		mask = mask.toLowerCase();
		return (obj.getName().toLowerCase().startsWith(mask) || obj.getEmail()
				.toLowerCase().startsWith(mask));
	}
}
