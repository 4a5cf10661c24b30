/*
 * Reacts to phone-state broadcasts by starting or stopping call recording according to the
 * settings database. onReceive reads the call number and state; on OFFHOOK it starts
 * AudioRecorderService (for auto-record or a number in the rules list) or starts
 * RecordButtonService for a manual record button, and on IDLE it stops them and calls
 * shutdownRecording. shutdownRecording picks the newest call-log row and stores its direction and
 * number through IcrDBRecordings. The context field is set first in onReceive and every helper
 * depends on it.
 */
package com.lorbera.icr;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.lorbera.icr.util.GlobalVariables;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhoneStateReciever extends BroadcastReceiver {
	private final String TAG = getClass().getName();
	private IcrDBRecordings db;
	private Context context;
	/**
	 * Static so a number from an earlier broadcast is still there when a later broadcast carries
	 * none.
	 */
	private static String ruleNumber;

	/*
	 * For Record Button
	 */
	private WindowManager wm = null;
	private WindowManager.LayoutParams wmParams = null;
	private RecordButtonView myView = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;

		// Stopping the button also runs shutdownRecording, so a running button service causes a
		// call-log write on every broadcast received.
		if (isRecordingButtonRunning())
			stopRecordingButton();

		Intent recordingIntent = new Intent(context, AudioRecorderService.class);

		Bundle numberBundle = intent.getExtras();
		String inNumber = numberBundle.getString("incoming_number");
		String outNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

		if (inNumber != null)
			ruleNumber = inNumber;
		// Checked after the incoming number, so an outgoing number wins when both are present.
		if (outNumber != null)
			ruleNumber = outNumber;

		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		Log.d(TAG, "Number: " + ruleNumber);
		Log.d(TAG, "-> STATE: " + state);

		IcrDBSettings dbSettings = new IcrDBSettings(this.context);
		dbSettings.openDataBase();
		String enabled = dbSettings.getSettings(IcrDBSettings.Settings.ENABLE_RECORDING);
		String auto = dbSettings.getSettings(IcrDBSettings.Settings.AUTO_RECORD);
		String ruleAuto = dbSettings.getSettings(IcrDBSettings.Settings.AUTO_RECORD_LIST);
		dbSettings.close();

		// Recording stays on unless the setting is exactly "false".
		if (enabled.compareTo("false") != 0) {
			if (state != null) {
				/*
				 * (OFFHOOK) Phone is off the hook. User may be just making a
				 * call/placing a call on hold See about OUTGOING CALL possiblity
				 */
				if (state.compareTo(TelephonyManager.EXTRA_STATE_OFFHOOK) == 0) {

					if (ruleAuto.compareTo("true") == 0) {
						Log.d(TAG, "autoRecordRule");
						IcrDBRecordingRules dbRules = new IcrDBRecordingRules(this.context);
						dbRules.openDataBase();
						boolean found = false;
						try {
							// Any exception from the rules lookup is swallowed and treated as the
							// number not being in the list.
							found = dbRules.findNumber(ruleNumber);
						} catch (Exception e) {
						}
						dbRules.close();
						if (found == true) {
							// The file name is the current local time formatted as
							// year-month-day_hour-minute-second, with ".wav" added.
							SimpleDateFormat dateFormat = new SimpleDateFormat(
									"yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH);
							String datetime = dateFormat.format(new Date());
							String filename = datetime + ".wav";

							Bundle bundle = new Bundle();
							bundle.putString("filename", filename);
							bundle.putInt("audiosource",
									MediaRecorder.AudioSource.VOICE_CALL);
							bundle.putInt("type", 0);

							recordingIntent.putExtras(bundle);
							// The recorder is not started while GlobalVariables.isDictaphoneOn is
							// true, leaving a dictaphone recording alone.
							if (!GlobalVariables.isDictaphoneOn) {
								Log.d(TAG, "Service started while Dictaphone is on!");
								context.startService(recordingIntent);
							}
							// Returning here skips the general auto-record branch, so a listed
							// number starts the service only once.
							return;
						}
					}

					// A value of "false" means manual mode: only the floating record button
					// service is started.
					if (auto.compareTo("false") == 0) {
						createRecordingButton();
					} else {

						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss",
								Locale.ENGLISH);
						String datetime = dateFormat.format(new Date());
						String filename = datetime + ".wav";

						Bundle bundle = new Bundle();
						bundle.putString("filename", filename);
						bundle.putInt("audiosource",
								MediaRecorder.AudioSource.VOICE_CALL);
						bundle.putInt("type", 0);

						recordingIntent.putExtras(bundle);
						if (!GlobalVariables.isDictaphoneOn) {
							Log.d(TAG, "Service started while Dictaphone is on!");
							context.startService(recordingIntent);
						}

					}
				}

				/*
				 * (IDLE) Phone is away from the off hook state. Possible
				 * reasons: user hung up, system is initiating a call attempt.
				 * It can mean that caller hung up as well in the middle of a
				 * call/conversation. See about INCOMING CALL possibility
				 */
				if (state.compareTo(TelephonyManager.EXTRA_STATE_IDLE) == 0) {

					if (ruleAuto.compareTo("true") == 0) {
						Log.d(TAG, "autoRecordRule");
						IcrDBRecordingRules dbRules = new IcrDBRecordingRules(this.context);
						dbRules.openDataBase();
						boolean found = dbRules.findNumber(ruleNumber);
						dbRules.close();
						// A listed number with no recorder running ends here, so the button stop
						// and call-info write below are skipped.
						if (found) {
							Log.d(TAG, "GlobalVariables.isDictaphoneOn="
									+ GlobalVariables.isDictaphoneOn);
							if (isMyServiceRunning()) {
								if (!GlobalVariables.isDictaphoneOn) {
									Log.d(TAG, "Service started while Dictaphone is on!");
									this.context.stopService(recordingIntent);
								}

								if (this.context != null) {
									shutdownRecording();
								}
							} else {
								return;
							}
						}
					}

					// In manual mode stopRecordingButton both writes the call info and stops the
					// button service.
					if (auto.compareTo("false") == 0) {
						stopRecordingButton();
					} else {
						Log.d(TAG, "GlobalVariables.isDictaphoneOn="
								+ GlobalVariables.isDictaphoneOn);
						if (isMyServiceRunning()) {
							if (!GlobalVariables.isDictaphoneOn) {
								Log.d(TAG, "Service started while Dictaphone is on!");
								this.context.stopService(recordingIntent);
							}

							if (this.context != null) {
								shutdownRecording();
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Logs date, type and number for each row and leaves the cursor past the last row.
	 */
	private void printCallLog(Cursor c) {
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			long datetime = c.getLong(c.getColumnIndex("date"));
			Date date = new Date(datetime);
			Log.d(TAG, date.toLocaleString() + " " + c.getString(c.getColumnIndex("type")) + " "
					+ c.getString(c.getColumnIndex("number")));
			c.moveToNext();
		}
	}

	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (AudioRecorderService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same scan as isMyServiceRunning, but matching RecordButtonService.
	 */
	private boolean isRecordingButtonRunning() {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (RecordButtonService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void createRecordingButton() {
		Intent recordButtonIntent = new Intent(context, RecordButtonService.class);
		context.startService(recordButtonIntent);
	}

	private void stopRecordingButton() {
		if (this.context != null) {
			shutdownRecording();
		}
		Intent recordButtonIntent = new Intent(this.context, RecordButtonService.class);
		context.stopService(recordButtonIntent);
	}

	private void shutdownRecording() {

		try {
			// The one-second sleep blocks the receiver before the call log is read.
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String[] informations = { CallLog.Calls.NUMBER, CallLog.Calls.DATE,
				CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME,
				CallLog.Calls.NEW };

		Cursor c = context.getContentResolver().query(Uri.parse("content://call_log/calls"),
				informations, null, null, null);

		printCallLog(c);
		// printCallLog left the cursor past the end, so it must be rewound before the search.
		c.moveToFirst();

		long date = 0;
		int currentLocation = 0;

		// Find the most recent call log entry
		for (int i = 0; i < c.getCount(); i++) {
			long callDate = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
			if (callDate > date) {
				date = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
				if (i == 0)
					currentLocation = 0;
				else
					currentLocation = i;
			}
			c.moveToNext();
		}
		c.moveToPosition(currentLocation);

		String direction = new String();
		String msisdn = null;
		// Type "1" is an incoming call and "2" an outgoing one; any other type leaves direction
		// empty and msisdn null.
		if (c.getString(c.getColumnIndex(CallLog.Calls.TYPE)).compareTo("1") == 0) {
			// Incoming call
			direction = "in";
			msisdn = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
		}

		if (c.getString(c.getColumnIndex(CallLog.Calls.TYPE)).compareTo("2") == 0) {
			// Outgoing call
			direction = "out";
			// For outgoing calls the number comes from getLastOutgoingCall instead of the selected
			// row.
			msisdn = CallLog.Calls.getLastOutgoingCall(context);
		}
		c.close();

		// setRecordingCallInfo receives direction first, then number.
		String[] entries = { direction, msisdn };
		db = new IcrDBRecordings(this.context);
		db.openDataBase();
		db.setRecordingCallInfo(entries);
		db.close();

	}
}
