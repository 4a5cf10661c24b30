/*
 * Prepares the app's settings, recordings, rules and expense databases, then either sends a
 * first-time user to SetupActivity or builds a two-tab screen (Phone and Dictaphone) with an
 * action bar of buttons. onCreate runs the steps in order: create the databases, read FIRST_RUN,
 * make the recordings folder on external storage, add the tabs, and wire the buttons. The
 * tab-change listener swaps the tab icons and shows the record button and dividers only on the
 * Dictaphone tab. isMyServiceRunning is shared by that listener and by the back key, which refuses
 * to close the screen while AudioRecorderService runs.
 */
package com.lorbera.icr;

import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.lorbera.icr.expense.EXDatabase;

import java.io.File;
import java.io.IOException;

public class MainActivity extends TabActivity {

	private final String TAG = getClass().getName();
	private AdView adView;
	private ImageButton btnSettings = null;
	/**
	 * Tab ids passed to setupTab and createTabView; ARCHIVE has a case in setupTab, but onCreate
	 * only adds the first two tabs.
	 */
	private static final int CALL_RECORDING = 0;
	private static final int DICT_RECORDING = 1;
	private static final int ARCHIVE = 2;
	/**
	 * Appended to the external storage root in onCreate to form the recordings directory.
	 */
	String folder = "/recordings";
	private IcrDBRecordings db = null;
	private IcrDBSettings dbSettings = null;
	private IcrDBRecordingRules dbRules = null;
	private String android_id;
	private String publisherId = "YOUR_ADMOB_PUBLISHER_ID";
	private String testDeviceId = "YOUR_TEST_DEVICE_ID";
	private boolean DEBUG = true;
	
	private TabHost tabHost;
	private ImageButton imgbtnSearch, imgbtnMenu, imgbtnRecord;
	private View divider1, divider2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The settings, recordings, rules and expense databases are created before checkFirstRun,
		// because checkFirstRun reads the FIRST_RUN setting from the settings database.
		checkSettings();
		checkRecordingLogs();
		checkRules();
		checkExpenses();

		if (checkFirstRun()) {
			startActivity(new Intent(this, SetupActivity.class));
			// finish() takes this activity off the back stack, so leaving SetupActivity does not
			// return to an unbuilt screen; the else branch with all view wiring is skipped.
			finish();
		} else {
			// mkdir creates only the last path level and its result is ignored, so a failure here
			// goes unnoticed.
			File f = new File(Environment.getExternalStorageDirectory() + folder);
			if (!f.exists()) {
				f.mkdir();
			}

			
			/*
			 * Version Number Text View
			 */
			TextView versionNumber = (TextView) findViewById(R.id.versionName);
			// If the package info can't be read, the TextView keeps whatever text the layout gave
			// it.
			try {
				versionNumber.setText("v"
						+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			} catch (Exception e) {
			}

			tabHost = (TabHost) findViewById(android.R.id.tabhost);
			// setup() must run before any tab is added.
			tabHost.setup();
			tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_splitter);
			Log.d(TAG, "Setup tabs");
			setupTab(new TextView(this), "Phone", CALL_RECORDING);
			setupTab(new TextView(this), "Dictaphone", DICT_RECORDING);

			// The listener uses imgbtnRecord and the dividers, which are assigned further down in
			// onCreate, before any user tap can reach it.
			getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {
					// Tab indexes follow the order of the setupTab calls: 0 is Phone, 1 is
					// Dictaphone.
					int i = getTabHost().getCurrentTab();
					ImageView iv1 = (ImageView) tabHost.getTabWidget().getChildTabViewAt(0)
							.findViewById(R.id.imageTabLogo);
					ImageView iv2 = (ImageView) tabHost.getTabWidget().getChildTabViewAt(1)
							.findViewById(R.id.imageTabLogo);

					switch (i) {
					case 0: // Tab 1 (Phone)
						iv1.setImageDrawable(getResources().getDrawable(R.drawable.calls_icon_active));
						iv2.setImageDrawable(getResources().getDrawable(R.drawable.dictaphone_icon));
						imgbtnRecord.setVisibility(View.GONE);
						divider1.setVisibility(View.GONE);
						divider2.setVisibility(View.GONE);
						// Going back to the Phone tab stops a running recorder service, ending any
						// dictaphone recording in progress.
						if (isMyServiceRunning()) {
							Intent recordingIntent = new Intent(MainActivity.this, AudioRecorderService.class);
							stopService(recordingIntent);
						}
						break;
					case 1: // Tab 2 (Dictaphone)
						iv1.setImageDrawable(getResources().getDrawable(R.drawable.calls_icon));
						iv2.setImageDrawable(getResources().getDrawable(
								R.drawable.dictaphone_icon_active));
						imgbtnRecord.setVisibility(View.VISIBLE);
						divider1.setVisibility(View.VISIBLE);
						divider2.setVisibility(View.VISIBLE);
						break;
					}

				}
			});
			
			
			/*
			 * Action bar
			 */
			btnSettings = (ImageButton) findViewById(R.id.btnSettings);
			btnSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(MainActivity.this, SlidingSettingsActivity.class));
				}
			});
			
			imgbtnSearch = (ImageButton) findViewById(R.id.img_btn_search);
			imgbtnSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(MainActivity.this, SearchActivity.class));
				}
			});
			divider1 = findViewById(R.id.img_divider_1);
			divider2 = findViewById(R.id.img_divider_2);
			imgbtnMenu = (ImageButton) findViewById(R.id.img_btn_menu);
			imgbtnRecord = (ImageButton) findViewById(R.id.img_btn_record);
			
		}
	}

	/**
	 * Each check* method builds its database helper, calls createDataBase and closes it; an
	 * IOException is only printed, so onCreate carries on with that database as it stands.
	 */
	private void checkRecordingLogs() {
		db = new IcrDBRecordings(this);
		try {
			db.createDataBase();
			db.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void checkSettings() {
		dbSettings = new IcrDBSettings(this);
		try {
			dbSettings.createDataBase();
			dbSettings.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void checkRules() {
		dbRules = new IcrDBRecordingRules(this);
		try {
			dbRules.createDataBase();
			dbRules.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void checkExpenses() {
		EXDatabase exDb = new EXDatabase(this);
		try {
			exDb.createDataBase();
			exDb.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a fresh settings helper; the result is true only when the stored FIRST_RUN value is
	 * exactly the string "true", and any other value counts as not first run.
	 */
	private boolean checkFirstRun() {
		boolean value = false;
		dbSettings = new IcrDBSettings(this);
		dbSettings.openDataBase();
		String firstRun = "";
		firstRun = dbSettings.getSettings(IcrDBSettings.Settings.FIRST_RUN);
		dbSettings.close();
		if (firstRun.compareTo("true") == 0) {
			value = true;
		}
		Log.d(TAG, "value := " + value);
		return value;
	}

	/**
	 * Adds a banner into the adBanner layout and requests an ad; the listener hides the layout
	 * when no ad arrives and shows it when one does. The device id is read only to be logged.
	 */
	private void setAd() {
		adView = new AdView(this, AdSize.BANNER, publisherId);

		// Find the LinearLayout where the banner will be added to
		LinearLayout layout = (LinearLayout) findViewById(R.id.adBanner);
		layout.addView(adView);

		AdRequest adReq = new AdRequest();
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		String deviceid = tm.getDeviceId();
		Log.d(TAG, "Device ID: " + deviceid);

		adView.loadAd(adReq);

		adView.setAdListener(new AdListener() {

			@Override
			public void onPresentScreen(Ad ad) {
			}

			@Override
			public void onLeaveApplication(Ad ad) {
			}

			@Override
			public void onDismissScreen(Ad ad) {
			}

			@Override
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
				setAdVisible(false);
			}

			@Override
			public void onReceiveAd(Ad ad) {
				setAdVisible(true);
			}
		});
	}

	private void setAdVisible(boolean show) {
		View v = findViewById(R.id.adBanner);
		// GONE rather than INVISIBLE, so a hidden banner takes no space in the layout.
		v.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Scans every running service (the MAX_VALUE limit asks for all) and matches
	 * AudioRecorderService by full class name.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (AudioRecorderService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The factory returning view is set first, but setContent(intent) below replaces it, so the
	 * tab shows the activity chosen by id.
	 */
	private void setupTab(final View view, final String tag, int id) {
		View tabview = createTabView(tabHost.getContext(), tag, id);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabview)
				.setContent(new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						return view;
					}
				});

		// Fill the content of the tab
		Intent intent = null;
		Bundle bundle;
		switch (id) {
		case CALL_RECORDING:
			intent = new Intent(this, CallRecordingActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case DICT_RECORDING:
			intent = new Intent(this, DictaphoneRecordingActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			bundle = new Bundle();
			break;
		case ARCHIVE:
			intent = new Intent(this, ArchiveActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		}

		tabSpec.setContent(intent);
		tabHost.addTab(tabSpec);
	}

	/**
	 * Phone starts with its active icon and Dictaphone with its inactive one, matching the first
	 * tab being selected when the screen opens.
	 */
	public View createTabView(Context context, String text, int id) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		ImageView iv = (ImageView) view.findViewById(R.id.imageTabLogo);
		
		switch (id) {
		case CALL_RECORDING:
			iv.setImageDrawable(getResources().getDrawable(R.drawable.calls_icon_active));
			break;
		case DICT_RECORDING:
			iv.setImageDrawable(getResources().getDrawable(R.drawable.dictaphone_icon));
			break;
		default:
			break;
		}
		
		return view;
	}

	public TabHost getTabHost() {
		return tabHost;
	}

	/**
	 * Hands the current tab index, boxed as an Integer, across a configuration change.
	 */
	public Object onRetainNonConfigurationInstance() {
		return tabHost.getCurrentTab();
	}

	@Override
	public void onBackPressed() {
		// While the recorder service runs, back only shows a toast and the activity stays open.
		if (isMyServiceRunning())
			Toast.makeText(this, "Please stop recording first.", Toast.LENGTH_SHORT).show();
		else
			finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// adView is only set inside setAd, so it stays null unless that method ran.
		if (adView != null) {
			adView.destroy();
		}
	}
}
