package com.lorbera.icr;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each entry in values is a comma-separated record; getView() reads fields 0, 2, 3, 9 and 10, so
 * every entry must have at least 11 fields or the row throws.
 */
public class DictaphoneRecordingAdapter extends ArrayAdapter<String> {
	private final DictaphoneRecordingActivity context;
	private final String TAG = this.getClass().getName();
	private String[] values;
	private int position;
	private List<String> entries;
	private RelativeLayout rowView;
	private CheckBox[] chkBox;
	private IcrDBRecordings db = null;
	private ArrayList<CheckBox> lstCheckBoxes = new ArrayList<CheckBox>();

	// This var is used by adapterRefresh() and adapterUnfresh().
	// If 'true', getView() shows the check boxes.
	// If 'false', getView() hides the check boxes.
	private boolean showCheckboxes = false;

	public DictaphoneRecordingAdapter(DictaphoneRecordingActivity context,
			String[] values) {
		super(context, R.layout.dictaphone_list, values);
		this.context = context;
		this.values = values;
		// One slot per entry, filled only when getView() builds that row; rows never drawn stay
		// null.
		chkBox = new CheckBox[values.length];
		Log.d(TAG, "DictaphoneRecordingAdapter(Context context, String[] values)");
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView(int position, View convertView, ViewGroup parent)");
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.dictaphone_list,
				parent, false);

		ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);

		imageView.setImageResource(R.drawable.dictaphone_icon);

		// view to populate the relative layout
		String[] str = values[position].split(",");
		TextView label = (TextView) rowView.findViewById(R.id.label);
		// A note of "null-msg" is shown as the generic title "Dictaphone Recording".
		label.setText(str[0].compareTo("null-msg")==0?"Dictaphone Recording":str[0]);
		
		TextView dateTime = (TextView) rowView.findViewById(R.id.dateTime);
		// Dashes in the time field are shown as colons, so "14-05-32" displays as "14:05:32".
		String time = str[3].replace("-", ":");
		dateTime.setText(time);

		// Field 9 equal to "true" marks the row with the arrow and the red selection bar.
		if(str[9].compareTo("true")==0){
			ImageView iv =(ImageView) rowView.findViewById(R.id.ivLeftArrow);
			iv.setBackgroundResource(R.drawable.grey_left_arrow);
			iv.bringToFront();
			rowView.setBackgroundColor(0xff8B0000);
			rowView.setBackgroundDrawable(rowView.getResources().getDrawable(R.drawable.red_dict_selectbar));
		}
		
		
		LinearLayout dateShow = (LinearLayout) rowView.findViewById(R.id.dateShow);
		TextView txtDate = (TextView) rowView.findViewById(R.id.txtDate);
		// Field 10 equal to "true" shows a date header above this row; field 2 must be
		// "yyyy-MM-dd", e.g. "2013-04-07" becomes "07 April 2013". A parse failure leaves the
		// header visible with no text.
		if(str[10].compareTo("true")==0){
			dateShow.setVisibility(android.view.View.VISIBLE);
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date curtDate = sdf.parse(str[2]);
				txtDate.setText(DateFormat.format("dd MMMM yyyy", curtDate).toString());
			}catch(Exception ex){ex.printStackTrace();}
		}else{
			dateShow.setVisibility(android.view.View.GONE);
		}

		// A new row view is inflated on every call, so this slot is replaced each time the row is
		// redrawn; the new box takes over the check made on the older one.
		CheckBox oldBox = chkBox[position];
		chkBox[position] = (CheckBox) rowView.findViewById(R.id.recording_select);
		if (oldBox != null) {
			chkBox[position].setChecked(oldBox.isChecked());
		}
		
		Log.d(TAG,"chkBox[" + position + "]=" + chkBox[position]);
		if (!showCheckboxes) {
			chkBox[position].setVisibility(CheckBox.GONE);
		} else {
			chkBox[position].setVisibility(CheckBox.VISIBLE);
		}

		// This list grows on every getView() call and is never cleared, so it holds repeated and
		// stale boxes for the same position.
		lstCheckBoxes.add(chkBox[position]);

		// WHAT TO DO WHEN AN ITEM IN THE LIST IS CLICKED
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Initialize value for unchecking of checkboxes
				context.isCheckBoxesGone = true;

				// Set appropriate on/off of buttons
				context.setButtons();

				// Show the action menu for this ListView Item
				context.actionMenu.setVisibility(android.view.View.VISIBLE);

				// Remove old selected item to add another
				context.selectedItem = position;
				// The old selection is removed before the new one is added, so only one item stays
				// selected.
				context.removeSelected();
				context.addSelected(position);

				context.refreshActivity();
				context.lvRecordings.setSelection(context.selectedItem);
			}
		});

		return rowView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Positions whose row was never drawn report false.
	 */
	public boolean[] checkSelected() {
		boolean[] selectionArray = new boolean[chkBox.length];
		for (int count = 0; count < selectionArray.length; count++) {
			Log.d(TAG, "chkBox[" + count + "=" + chkBox[count]);
			if (chkBox[count] != null) {
				selectionArray[count] = chkBox[count].isChecked();
			}
		}
		return selectionArray;
	}

	/**
	 * Modifies the ListView to show the 'check boxes'
	 */
	public void adapterRefresh() {
		showCheckboxes = true;
		notifyDataSetChanged();
	}

	/**
	 * Modifies the ListView to hide the 'check boxes'
	 */
	public void adapterUnfresh() {
		showCheckboxes = false;
		notifyDataSetChanged();
	}

	/**
	 * Gets the list of CheckBoxes in this adapterview
	 */
	public ArrayList<CheckBox> getCheckboxes() {
		return lstCheckBoxes;
	}

}
