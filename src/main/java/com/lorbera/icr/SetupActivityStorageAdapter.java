package com.lorbera.icr;

import android.app.Activity;
import android.widget.ArrayAdapter;

/**
 * Lists folder names, one storage_list row each, with the name in R.id.label. The items are the
 * names themselves, so getItemAtPosition(...).toString() gives the folder name.
 */
public class SetupActivityStorageAdapter extends ArrayAdapter<String> {

	public SetupActivityStorageAdapter(Activity context, String[] values) {
		super(context, R.layout.storage_list, R.id.label, values);
	}
}
