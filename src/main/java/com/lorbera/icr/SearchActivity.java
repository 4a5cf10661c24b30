package com.lorbera.icr;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Lists the recordings (calls and dictaphone entries) dated from start to end (yyyy-MM-dd, both
 * included) when Date is checked, and whose number contains the typed digits when Number is
 * checked. Each match shows its date, time and number (calls) or note (dictaphone entries).
 */
public class SearchActivity extends Activity {
	private CheckBox chkDate, chkNumber;
	private EditText edtStart, edtEnd, edtNumber;
	private ArrayList<String> matches = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		chkDate = (CheckBox) findViewById(R.id.chk_date);
		chkNumber = (CheckBox) findViewById(R.id.chk_number);
		edtStart = (EditText) findViewById(R.id.edt_start);
		edtEnd = (EditText) findViewById(R.id.edt_end);
		edtNumber = (EditText) findViewById(R.id.edt_number_search);
		// Each box shows its fields only while it is checked.
		showWhenChecked(chkDate, (RelativeLayout) findViewById(R.id.rlv_date_content));
		showWhenChecked(chkNumber, (RelativeLayout) findViewById(R.id.rlv_number_content));

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, matches);
		((ListView) findViewById(R.id.lsv_search_results)).setAdapter(adapter);

		Button btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});
	}

	private void showWhenChecked(CheckBox box, final RelativeLayout content) {
		content.setVisibility(box.isChecked() ? View.VISIBLE : View.GONE);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				content.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
	}

	private void search() {
		matches.clear();
		IcrDBRecordings db = new IcrDBRecordings(this);
		db.openDataBase();
		Cursor cursor = db.getSearchEntries(chkDate.isChecked(), edtStart.getText().toString().trim(),
				edtEnd.getText().toString().trim(), chkNumber.isChecked(),
				edtNumber.getText().toString().trim());
		while (cursor.moveToNext()) {
			String note = cursor.getString(cursor.getColumnIndex("note"));
			String what;
			if (cursor.getInt(cursor.getColumnIndex("type")) == 1) {
				what = cursor.getString(cursor.getColumnIndex("msisdn"));
			} else {
				// "null-msg" is the note of a dictaphone entry that has none.
				what = note == null || note.compareTo("null-msg") == 0 ? "Dictaphone Recording" : note;
			}
			// Times are stored as "14-05-32" and shown as "14:05:32", as in the lists.
			matches.add(cursor.getString(cursor.getColumnIndex("date")) + " "
					+ cursor.getString(cursor.getColumnIndex("time")).replace("-", ":") + "  " + what);
		}
		cursor.close();
		db.close();
		adapter.notifyDataSetChanged();
	}
}
