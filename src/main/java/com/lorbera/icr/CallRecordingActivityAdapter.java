/*
 * Fills an expandable list with one group row per recorded call and no child rows, building each
 * row from a comma-separated record string in values. getGroupView splits the string and picks the
 * direction icon, the highlight and the optional date header. It looks the number up in the
 * phone's contacts for a display name and photo through the helper methods below. Each drawn row's
 * checkbox is kept in chkBox by position so checkSelected can report which rows are ticked.
 * adapterRefresh and adapterUnfresh switch checkbox visibility and redraw, and tapping a row hands
 * the selection to the owning CallRecordingActivity.
 */
package com.lorbera.icr;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallRecordingActivityAdapter extends BaseExpandableListAdapter {
	private final String TAG = getClass().getName();
	private final CallRecordingActivity context;
	/**
	 * Comma-separated records, one per group; getGroupView reads fields 0, 2, 3, 5, 6, 9 and 10,
	 * so every string needs at least eleven fields or the row throws.
	 */
	private final String[] values;
	private IcrDBRecordings db = null;
	private List<String> entries;
	/**
	 * Indexed by group position and sized to values at construction; an entry stays null until its
	 * row is first drawn.
	 */
	private CheckBox chkBox[];
	private RelativeLayout rowView;
	private int position;
	private ArrayList<CheckBox> lstCheckBoxes = new ArrayList<CheckBox>();
	private RelativeLayout.LayoutParams params;
	private int contact_id = 0;

	/**
	 * Read on every getGroupView call to show or hide the row's checkbox; changed only through
	 * adapterRefresh and adapterUnfresh.
	 */
	private boolean showCheckboxes = false;

	public CallRecordingActivityAdapter(CallRecordingActivity context,
			String[] values) {
		super();
		this.context = context;
		this.values = values;
		chkBox = new CheckBox[values.length];
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Groups never expand, because getChildrenCount reports zero children for every group.
		return null;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 0;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return values.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(final int position, boolean isExpanded, View convertView,
			ViewGroup parent) {
		Log.d(TAG, "getView(int position, View convertView, ViewGroup parent)");
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Log.d(TAG, "convertView=" + convertView);
		Log.d(TAG, "showCheckboxes=" + showCheckboxes);
		// A fresh row is inflated on every call and convertView is not reused, so each redraw
		// creates a new checkbox; the lines below carry the old check state over.
		rowView = (RelativeLayout) inflater.inflate(R.layout.callrecord_list,
				parent, false);
		this.position = position;
		Log.d(TAG, values[position]);
		String[] split = values[position].split(",");
		ImageView ivDirection = (ImageView) rowView
				.findViewById(R.id.ivDirection);
		// Field 5 holds the direction: exactly "in" gets the incoming icon, and any other value
		// gets the outgoing one.
		if (split[5].compareTo("in") == 0) {
			ivDirection.setImageResource(R.drawable.in);
		} else {
			ivDirection.setImageResource(R.drawable.out);
		}

		TextView txtMSISDN = (TextView) rowView.findViewById(R.id.txtMSISDN);
		TextView dateTime = (TextView) rowView.findViewById(R.id.dateTime);
		TextView txtDate = (TextView) rowView.findViewById(R.id.txtDate);
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		// Only checkboxes of rows that have been drawn are stored; checkSelected returns false for
		// rows never drawn.
		// A redrawn row keeps the check of the box it replaces.
		CheckBox oldBox = chkBox[position];
		chkBox[position] = (CheckBox) rowView
				.findViewById(R.id.chk_recording_selection);
		if (oldBox != null) {
			chkBox[position].setChecked(oldBox.isChecked());
		}
		if (!showCheckboxes) {
			chkBox[position].setVisibility(View.GONE);
		} else {
			chkBox[position].setVisibility(View.VISIBLE);
		}

		// Field 9 equal to "true" marks the row as highlighted, with the grey arrow brought to the
		// front and the red select bar as background.
		if (split[9].compareTo("true") == 0) {
			ImageView iv = (ImageView) rowView.findViewById(R.id.ivLeftArrow);
			iv.setBackgroundResource(R.drawable.grey_left_arrow);
			iv.bringToFront();
			rowView.setBackgroundColor(0xFF8B0000);
			rowView.setBackgroundDrawable(rowView.getResources().getDrawable(
					R.drawable.red_selectbar));
		}
		
		LinearLayout dateShow = (LinearLayout)rowView.findViewById(R.id.dateShow);
		// Field 10 decides whether this row carries a date header. Field 2 is parsed as yyyy-MM-dd
		// and shown as day, full month name and year. A parse failure leaves the header visible
		// but without text.
		if (split[10].compareTo("true") == 0) {
			dateShow.setVisibility(View.VISIBLE);
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date curtDate;
				curtDate = sdf.parse(split[2]);
				txtDate.setText(DateFormat.format("dd MMMM yyyy", curtDate)
						.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			dateShow.setVisibility(View.GONE);
		}

		// Field 6 is the number. An empty number gives "Private (No Number)", and a number found
		// in contacts gives "Name (number)". An unmatched number is shown as is, except -1 or -2,
		// which show as "Private Call".
		String friendlyName = getContactDisplayNameByNumber(split[6]);
		if (friendlyName != null) {
			if (friendlyName.equals("Private")) {
				txtMSISDN.setText(friendlyName + " (No Number)");
			} else {
				txtMSISDN.setText(friendlyName + " (" + split[6] + ")");
			}
		} else {
			if (split[6].compareTo("-1") == 0 || split[6].compareTo("-2") == 0) {
				txtMSISDN.setText("Private Call");
			} else {
				txtMSISDN.setText(split[6]);
			}
		}
		ImageView iv = (ImageView) rowView.findViewById(R.id.logo);
		// Falls back to the nofoto image whenever the lookup yields no bitmap.
		Bitmap bm = loadContactPhoto(context.getContentResolver(),
				getContactIDFromNumber(split[6], context));
		if (bm != null) {
			iv.setImageBitmap(bm);
		} else {

			iv.setImageResource(R.drawable.nofoto);
		}
		// Field 0 is the label, and the literal text "null" shows as an empty label; field 3 is
		// the time with dashes, so 14-05-33 becomes 14:05:33.
		textView.setText((split[0].compareTo("null") == 0) ? "" : split[0]);
		String time = split[3].replace("-", ":");
		dateTime.setText(time);
		// Tapping a row replaces the activity's selection with this position, shows the action
		// menu, refreshes the activity and scrolls the list back to the row.
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.isCheckBoxesGone = true;
				context.setButtons();
				context.actionMenu.setVisibility(View.VISIBLE);
				context.selectedItem = position;
				context.removeSelected();
				context.addSelected(position);
				context.refreshActivity();
				context.lvRecordings.setSelection(context.selectedItem);
			}
		});
		Log.d(TAG, "txtMSISDN.getText()=" + txtMSISDN.getText() + "\ndateTime."
				+ "getText()=" + dateTime.getText() + "\ntxtDate.getText()="
				+ txtDate.getText() + "\ntextView.getText=" + textView.getText());
		return rowView;
	}
	
	/**
	 * Returns "Private" for an empty number without querying, the display name of the first
	 * matching contact, or null when nothing matches.
	 */
	public String getContactDisplayNameByNumber(String number) {

		String name = null;
		if (number.length() == 0) {

			name = "Private";
		} else {
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));

			ContentResolver contentResolver = context.getContentResolver();
			Cursor contactLookup = contentResolver
					.query(uri,
							new String[] { BaseColumns._ID,
									ContactsContract.PhoneLookup.DISPLAY_NAME },
							null, null, null);

			try {
				if (contactLookup != null && contactLookup.getCount() > 0) {
					contactLookup.moveToNext();
					name = contactLookup
							.getString(contactLookup
									.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
					contact_id = contactLookup
							.getColumnIndex(ContactsContract.PhoneLookup.CONTACT_ID);
				}
			} finally {
				if (contactLookup != null) {
					contactLookup.close();
				}
			}
		}
		return name;
	}

	/**
	 * Returns null when the contact has no photo stream; otherwise decodes the stream and closes
	 * it, logging a close failure without failing.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, int id) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		if (input == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(input);
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * When several contacts match, the loop keeps the ID of the last row, and 0 means no match.
	 */
	public static int getContactIDFromNumber(String contactNumber, Context c) {
		if (contactNumber.length() == 0) {
			// An empty number matches no contact, so 0 is returned without any lookup.
			return 0;
		}
		contactNumber = Uri.encode(contactNumber);
		int phoneContactID = 0;
		Cursor contactLookupCursor = c.getContentResolver().query(
				Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						contactNumber), new String[] {
						ContactsContract.PhoneLookup.DISPLAY_NAME,
						ContactsContract.PhoneLookup._ID }, null, null, null);
		while (contactLookupCursor.moveToNext()) {
			phoneContactID = contactLookupCursor.getInt(contactLookupCursor
					.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
		}
		contactLookupCursor.close();

		return phoneContactID;
	}

	/**
	 * One flag per record, in the same order as values.
	 */
	public boolean[] checkSelected() {
		boolean[] btnArray = new boolean[chkBox.length];
		for (int i = 0; i < btnArray.length; i++) {
			Log.d(TAG, "chkBox[" + i + "=" + chkBox[i]);
			if (chkBox[i] != null) {
				btnArray[i] = chkBox[i].isChecked();
			}
		}
		return btnArray;
	}

	/**
	 * Refresh the adapter, notify changed data and set the flag that shows the
	 * check boxes
	 * 
	 */
	public void adapterRefresh() {
		showCheckboxes = true;
		notifyDataSetChanged();
	}

	/**
	 * Hides the checkboxes on the next redraw; their check state stays in chkBox and is still read
	 * by checkSelected.
	 */
	public void adapterUnfresh() {
		showCheckboxes = false;
		notifyDataSetChanged();
	}

	public ArrayList<CheckBox> getCheckboxes() {
		return lstCheckBoxes;
	}
}
