package com.lorbera.icr;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Lists folder names, one storage_list row each, with the name in R.id.label. The items are the
 * names themselves, so getItemAtPosition(...).toString() gives the folder name.
 */
public class SetupActivityStorageAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private final String[] values;

	public SetupActivityStorageAdapter(Activity context, String[] values) {
		super(context, R.layout.storage_list, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.storage_list, parent, false);
		TextView label = (TextView) rowView.findViewById(R.id.label);
		label.setText(values[position]);
		return rowView;
	}
}
