package com.lorbera.icr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbera.icr.expense.EXUtil;

/**
 * One row per recording rule. Each entry is "description,calendar_entry,msisdn" (columns 3, 4
 * and 1 of recording_rules). A rule added from the contacts is stored with the name "null" and
 * shows the contact's name found by its number, or the number when no contact has it.
 */
public class RecordingRulesAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private final String[] values;

	public RecordingRulesAdapter(Activity context, String[] values) {
		super(context, R.layout.number_list, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.number_list, parent, false);

		String[] split = values[position].split(",", -1);
		String name = split[0];
		String number = split.length > 2 ? split[2] : "";

		if (name.compareTo("null") == 0) {
			name = number.length() == 0 ? null : EXUtil.getFriendlyName(context, number);
			if (name == null) {
				name = number;
			}
		}

		TextView txtName = (TextView) rowView.findViewById(R.id.txtName);
		TextView txtNumber = (TextView) rowView.findViewById(R.id.txtNumber);
		ImageView logo = (ImageView) rowView.findViewById(R.id.logo);
		txtName.setText(name);
		txtNumber.setText(number);

		Bitmap bp = null;
		if (number.length() != 0) {
			bp = SlidingSettingsActivity.loadContactPhoto(context.getContentResolver(),
					SlidingSettingsActivity.getContactIDFromNumber(number, context));
		}
		if (bp != null) {
			logo.setImageBitmap(bp);
		} else {
			logo.setImageResource(R.drawable.nofoto);
		}
		return rowView;
	}
}
