/*
 * Shows unassigned call and message log entries one at a time so the user can assign each to an
 * expense profile. onCreate loads the entries and profiles from EXDatabase through getEXData,
 * shows the current entry with setActivity and labels the profile buttons with setButtonProfiles.
 * Next and back move through the entries and wrap around at either end. Picking a profile writes
 * the assignment in addLogsToExdb, which finishes the screen and relaunches it with the same
 * intent if more than one entry was unassigned before the write. The shared index currentActivity
 * ties navigation, display and assignment together.
 */
package com.lorbera.icr.expense.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbera.icr.R;
import com.lorbera.icr.cmc.DropDownListAdapter;
import com.lorbera.icr.cmc.IMPIDropDown;
import com.lorbera.icr.expense.EXDatabase;
import com.lorbera.icr.expense.EXObjects;

import java.util.List;

public class EXUnassignedActivity extends Activity implements OnClickListener {

	private String TAG = this.getClass().getName();
	private RelativeLayout rlvNext;
	private RelativeLayout rlvBack;
	private Button btnFirst;
	private Button btnSecond;
	private Button btnThird;
	private LinearLayout lnlActivityExunassignedMainLayout;
	private RelativeLayout rlvProfiles;
	private TextView lblNameSurname;
	private TextView lblNumber;
	private TextView lblType;
	private TextView lblDateTime;
	private TextView lblMessageActual;
	private TextView lblLogCount;
	/**
	 * Zero-based index into entries of the entry on screen; onClick moves it, setActivity displays
	 * it and addLogsToExdb assigns it.
	 */
	private int currentActivity = 0;
	/**
	 * One-based position shown in the counter label, recomputed on each setActivity call.
	 */
	private int count;
	private List<EXObjects.logEntries> entries;
	private List<EXObjects.profile> profileList;
	private IMPIDropDown spnMore;
	private RelativeLayout.LayoutParams params;
	private DropDownListAdapter adapter;
	private String[] adapterItems;
	private CheckBox chkAddToProfile;
	private RelativeLayout rlvMessageHolder;
	private boolean isFirstTime = true;
	private ImageView imgProfileIcon;
	private TextView txtExpenseTitle;
	private RelativeLayout rlvImpiBackButtom;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_exunassigned);	
		//set main layout for expense manager
		lnlActivityExunassignedMainLayout = (LinearLayout) findViewById(R.id.lnl_activity_exunassigned_main_layout);
		rlvProfiles = (RelativeLayout) findViewById(R.id.rlv_profiles);
		Log.d(TAG, "protected void onCreate()");
		lblNameSurname = (TextView) findViewById(R.id.txt_name_surname);
		lblNumber = (TextView) findViewById(R.id.txt_number);
		lblType = (TextView) findViewById(R.id.txt_type);
		lblDateTime = (TextView) findViewById(R.id.txt_date_time);
		lblMessageActual = (TextView) findViewById(R.id.lbl_message_actual);
		lblLogCount = (TextView) findViewById(R.id.txt_log_count);
		txtExpenseTitle = (TextView) findViewById(R.id.txt_unassigned_expense_title);
		imgProfileIcon = (ImageView) findViewById(R.id.img_profile_icon);
		
		rlvNext = (RelativeLayout) findViewById(R.id.rlv_next);			//next button declare
		rlvNext.setOnClickListener(this);
		rlvBack = (RelativeLayout) findViewById(R.id.rlv_back);			//back button declare
		rlvBack.setOnClickListener(this);
		btnFirst = (Button) findViewById(R.id.btnFirst);				//button for first profile
		btnFirst.setOnClickListener(this);
		btnSecond = (Button) findViewById(R.id.btnSecond);				//button for second profile
		btnSecond.setOnClickListener(this);
		btnThird = (Button) findViewById(R.id.btnThird);				//button for third profile (if it exists)
		// get the resolution in dpi 
		DisplayMetrics dm = lnlActivityExunassignedMainLayout.getResources().getDisplayMetrics();
		int density = dm.densityDpi;
		spnMore = new IMPIDropDown(EXUnassignedActivity.this);
		spnMore.setBackgroundResource(R.drawable.when_grey_button_pressed);
		spnMore.setId(-101);
		spnMore.setVisibility(View.INVISIBLE);
		// 48x40 dp in pixels: 160 dpi gives 48x40 px, 320 gives 96x80, 240 gives 72x60 and 120
		// gives 36x30.
		params = new RelativeLayout.LayoutParams(
				density*48/DisplayMetrics.DENSITY_DEFAULT,
				density*40/DisplayMetrics.DENSITY_DEFAULT);
		// Anchors the dropdown to the right of the third profile button inside rlvProfiles, so any
		// extra profiles appear after the three buttons.
		params.addRule(RelativeLayout.RIGHT_OF, btnThird.getId());
		spnMore.setLayoutParams(params);
		rlvProfiles.addView(spnMore);

		chkAddToProfile = (CheckBox) findViewById(R.id.chk_add_to_profile);
		rlvMessageHolder = (RelativeLayout) findViewById(R.id.rlv_message_holder);
		rlvImpiBackButtom = (RelativeLayout) findViewById(R.id.rlv_impi_back_button_unassigned);
		rlvImpiBackButtom.setOnClickListener(this);
		// Data must be loaded first, because setActivity and setButtonProfiles both read entries
		// and profileList.
		getEXData();
		setActivity(currentActivity);
		setButtonProfiles();
		Log.d(TAG, "protected void onCreate(): END");
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == rlvNext.getId()) {
			currentActivity++;
			// With 3 entries, next from index 2 gives 3, which equals the size, so the index wraps
			// to 0.
			if(currentActivity == entries.size()) {	
				currentActivity=0;
			}
			setActivity(currentActivity);
		} else if(v.getId() == rlvBack.getId()) {
			currentActivity--;
			// Back from index 0 gives -1, which wraps to the last index, e.g. 2 for 3 entries.
			if(currentActivity < 0) {
				currentActivity = entries.size() - 1;
			}
			setActivity(currentActivity);
		} else if(v.getId() == btnFirst.getId()) {
			addLogsToExdb(btnFirst.getText().toString());
		} else if (v.getId() == btnSecond.getId()) {
			addLogsToExdb(btnSecond.getText().toString());
		} else if (v.getId() == rlvImpiBackButtom.getId()) {              //back button in IMPI expense
			finish();
		}
	}
	/**
	 * Opens the database, replaces both lists with fresh reads of the unassigned entries and the
	 * profiles, then closes it.
	 */
	public void getEXData() {
		Log.d(TAG, "public void EXData()");
		EXDatabase exdb = new EXDatabase(EXUnassignedActivity.this);
		exdb.openDataBase();
		entries = exdb.getUnassigned();
		profileList = exdb.getProfiles();
		exdb.close();
		Log.d(TAG, "public void EXData(): END");
	}
	/**
	 * The parameter shadows the field of the same name; callers pass that field.
	 */
	public void setActivity(int currentActivity) {
		try {
			count = currentActivity + 1;
			txtExpenseTitle.setText(getString(R.string.expense_manager));
			lblLogCount.setText(count + " of " + entries.size());
			Log.d(TAG, "currentActivity=" + currentActivity);

			// Both a null and an empty friendly name fall back to the unknown-contact text.
			if(entries.get(currentActivity).getFriendlyName() == null) {
				lblNameSurname.setText(getString(R.string.unknown_contact));
			} else if(entries.get(currentActivity).getFriendlyName().equals("")) {
				lblNameSurname.setText(getString(R.string.unknown_contact));
			} else {
				lblNameSurname.setText(entries.get(currentActivity).getFriendlyName());
			}

			lblNumber.setText(entries.get(currentActivity).getNumber());
			lblType.setText(entries.get(currentActivity).getDirection() + " " + entries.get(currentActivity).getDescription());	
			// The stored date is split on '|' and its first segment is read as yyyyMMdd:
			// characters 0-3, 4-5 and 6-7 become year, month and day joined by hyphens.
			String[] split = entries.get(currentActivity).getDate().split("\\|");
			lblDateTime.setText(split[0].substring(0,4) + "-" + split[0].substring(4,6) + "-" + split[0].substring(6,8) + " " + entries.get(currentActivity).getTime());	//set date as yyyy-MM-dd followed by the time
			// The message body is shown only for entries described as "Short Message"; otherwise
			// the holder is hidden and the text cleared, so an earlier message does not carry
			// over.
			if(entries.get(currentActivity).getDescription().equals("Short Message")) {
				rlvMessageHolder.setVisibility(View.VISIBLE);
				lblMessageActual.setText(entries.get(currentActivity).getMsg_content());
			} else {
				rlvMessageHolder.setVisibility(View.GONE);
				lblMessageActual.setText("");
			}
		} catch (IndexOutOfBoundsException e) {

		}
	}
	public void setButtonProfiles() {
		try {
			Log.d(TAG, "public void setButtonProfiles()");

			// The first two profiles are read without a size check; with fewer than two, the
			// exception is caught and the remaining buttons are left as they were.
			btnFirst.setText(profileList.get(0).getName());
			btnSecond.setText(profileList.get(1).getName());
			// The third button is shown and given a click listener only when a third profile
			// exists.
			if(profileList.size() > 2) {
				btnThird.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						addLogsToExdb(btnThird.getText().toString());
					}
				});
				btnThird.setText(profileList.get(2).getName());
				btnThird.setVisibility(View.VISIBLE);		
			}
			if(profileList.size() > 3) {			
				Log.d(TAG, "(profileList.size() > 3)");
				spnMore.setVisibility(View.VISIBLE);
				/*
				 *  retrieve all profiles below third pos until there are no more
				 */
				adapterItems = new String[profileList.size()-3];
				int c = 3;
				for(int z = 0; z < adapterItems.length; z++) {
					adapterItems[z] = profileList.get(c).getName();
					c++;
				}
				adapter = new DropDownListAdapter(EXUnassignedActivity.this, adapterItems);
				spnMore.setAdapter(adapter);
			}
			Log.d(TAG, "public void setButtonProfiles(): END");
		} catch (IndexOutOfBoundsException e) {

		}
	}
	public void addLogsToExdb(String profile) {
		EXDatabase exdb = new EXDatabase(EXUnassignedActivity.this);
		exdb.openDataBase();
		// The count is read before any update, so it reflects how many entries were unassigned
		// before this assignment.
		int count = exdb.getUnassignedCount();
		// When checked, the shown number is added to the profile and every listed entry with that
		// number is assigned by date and time; otherwise only the current entry is assigned.
		if(chkAddToProfile.isChecked()) {
			exdb.addMSISDN(profile, lblNumber.getText().toString());
			for (int c = 0; c < entries.size(); c++) {
				Log.d(TAG, "c=" + c);
				if(entries.get(c).getNumber().equals(lblNumber.getText().toString())) {
					exdb.updateProfile(profile, entries.get(c).getDate(), entries.get(c).getTime());
				}
			}
		} else if(!entries.isEmpty()) {
			exdb.updateProfile(profile, entries.get(currentActivity).  getDate(), entries.get(currentActivity).getTime());
		}	
		// The intent is kept before finish so the screen can be relaunched; onCreate then reloads
		// whatever entries are still unassigned.
		Intent intent = getIntent();          
		finish();
		if (count > 1){
			startActivity(intent);
		}
		// The database is closed only after all updates and the relaunch decision.
		exdb.close();
	}
}
