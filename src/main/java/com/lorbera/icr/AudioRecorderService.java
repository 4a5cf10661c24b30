package com.lorbera.icr;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Records one audio file per start request and, when the recording stops, stores it in the
 * recordings database as a phone call (type 0) or a dictaphone entry (type 1).
 */
public class AudioRecorderService extends Service {
	private final String TAG = getClass().getName();
	private final IBinder mBinder = new LocalBinder();
	private int audio_source;
	private final static int PHONE = 0;
	private final static int DICTA = 1;
	private MediaRecorder audioRecorder = null;
	private String filename = null;
	private int type = PHONE;
	private RecordingNotification recNotification;

	private Timer tSeconds;
	private SecondsTask sTask;

	public AudioRecorderService() {
		super();
		audio_source = 0;
	}

	public class LocalBinder extends Binder {
		AudioRecorderService getService() {
			return AudioRecorderService.this;
		}
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "void onCreate()");
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		Log.i("LocalService", "Received start id " + startId + ": " + intent);

		// A sticky restart after the process died brings no intent, so there is nothing to record.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}

		// The filename has the form "yyyy-MM-dd_HH-mm-ss..."; stopRecording cuts the date from
		// characters 0-10 and the time from 11-19, so a shorter name makes the database update
		// throw.
		filename = intent.getStringExtra("filename");
		audio_source = intent.getIntExtra("audiosource", 0);
		type = intent.getIntExtra("type", PHONE);

		Log.d(TAG, "filename: " + filename);
		Log.d(TAG, "AudioSource: " + audio_source);

		tSeconds = new Timer("Seconds");
		sTask = new SecondsTask();
		// Ticks once a second from now on; getTime reads this count, so the task has to exist
		// before any bound client asks for the time.
		tSeconds.schedule(sTask, 0, 1000);

		startRecording();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// Stopped after a restart without an intent: no counter and no recorder were started.
		if (sTask == null)
			return;
		Log.d(TAG, filename);

		// Stops the counter and its timer thread before the recorder is released so the elapsed
		// time stays at the last value.
		sTask.cancel();
		tSeconds.cancel();

		stopRecording();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	/**
	 * Formats the counted time as HH:MM:SS; for example 3725 ticks give 3725000 ms, shown as
	 * "01:02:05".
	 */
	public String getTime() {
		long time = sTask.getSeconds();
		String elapsedTime = "";
		elapsedTime = getHour(time) + ":" + getMinutes(time) + ":"
				+ getSeconds(time);
		return elapsedTime;
	}

	private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
		@Override
		public void onError(MediaRecorder mr, int what, int extra) {
			Log.d(TAG, "Error: " + what + ", " + extra);
			Toast.makeText(AudioRecorderService.this,
					"Error: " + what + ", " + extra, Toast.LENGTH_SHORT).show();
			// A recorder error ends the whole session: the partial file is stored and the service
			// stops.
			stopRecording();
			stopSelf();
		}
	};

	private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {
			Log.d(TAG, "Warning: " + what + ", " + extra);
			Toast.makeText(AudioRecorderService.this,
					"Warning: " + what + ", " + extra, Toast.LENGTH_SHORT)
					.show();
		}
	};

	/**
	 * This method starts recording. First get the settings from the settings
	 * database. Then they are added to the audiorecorder which applies them.
	 */
	private void startRecording() {
		// Up to five attempts are made before giving up
		int failcount = 0;
		IcrDBSettings dbSettings = null;
		while (true) {
			try {
				// Get filepath from the settings
				dbSettings = new IcrDBSettings(this);
				dbSettings.openDataBase();
				String location = dbSettings.getSettings(IcrDBSettings.Settings.STORAGE)
						+ filename;

				recNotification = new RecordingNotification(this);
				recNotification.createNotification(location);
				Log.d(TAG, location);
				Log.d(TAG, "Set Recording options");
				// Prepare MediaRecorder and settings
				audioRecorder = new MediaRecorder();
				// Each attempt builds a new recorder; after a failure the old one is reset and
				// released before the loop starts again.
				audioRecorder.reset();
				// Set Audio Source
				audioRecorder.setAudioSource(audio_source);
				// Set Output Format
				audioRecorder.setOutputFormat(Integer.parseInt(dbSettings
						.getSettings(IcrDBSettings.Settings.OUTPUT_FORMAT)));
				// Set Audio Encoder to use
				audioRecorder.setAudioEncoder(Integer.parseInt(dbSettings
						.getSettings(IcrDBSettings.Settings.AUDIO_ENCODER)));
				// Set number of audio channels
				int channel = (Integer.parseInt(dbSettings
						.getSettings(IcrDBSettings.Settings.CHANNEL)) + 1);
				// Close settings database because its values are stored.
				dbSettings.close();
				// Error listeners
				audioRecorder.setOnErrorListener(errorListener);
				audioRecorder.setOnInfoListener(infoListener);
				audioRecorder.setOutputFile(location);
				// The sampling rate is always 8000 Hz, whatever format and encoder are stored in
				// the settings.
				audioRecorder.setAudioSamplingRate(8000);
				Log.d(TAG, "Channel: " + channel);
				// The stored channel setting counts from zero, so 0 means mono (1 channel) and 1
				// means stereo (2 channels).
				audioRecorder.setAudioChannels(channel);
				audioRecorder.prepare();

				Log.d(TAG, "Start Recording");
				audioRecorder.start();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				if (dbSettings != null)
					dbSettings.close();
				// A failure before the recorder was made leaves none to release.
				if (audioRecorder != null) {
					audioRecorder.reset();
					audioRecorder.release();
					audioRecorder = null;
				}
				// Tries five times in all (failcount 0 to 4); after the fifth failure nothing was
				// recorded, so no entry is stored, and the service stops.
				if (failcount != 4) {
					failcount++;
				} else {
					stopRecording();
					stopSelf();
					return;
				}
			}
		}
	}

	private void pauseRecording() {
		audioRecorder.stop();
	}

	private void resumeRecording() {
		try {
			audioRecorder.prepare();
			audioRecorder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void stopRecording() {
		Log.d(TAG, "private void stopRecording()");
		try {
			// A failed stop, such as after a recorder error, still releases the recorder and stores
			// the entry; any other exception here skips the database entry.
			try {
				audioRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			audioRecorder.reset();
			audioRecorder.release();
			audioRecorder = null;
			recNotification.endNotification();
			IcrDBSettings dbSettings = new IcrDBSettings(this);
			dbSettings.openDataBase();
			String location = dbSettings.getSettings(IcrDBSettings.Settings.STORAGE);
			dbSettings.close();
			switch (type) {
			case PHONE:
				IcrDBRecordings db1 = new IcrDBRecordings(this);
				db1.openDataBase();
				// For phone calls, the newest row in the recordings table is treated as this
				// call's row and is updated with its date, time, path and flag.
				int uid = db1.getLastId();
				Log.d(TAG, "Uid := " + uid);
				db1.updateCallGroup(uid, filename.substring(0, 10), filename.substring(11, 19), location + filename, "false");
				db1.close();
				break;
			case DICTA:
				IcrDBRecordings db = new IcrDBRecordings(this);
				db.openDataBase();
				// Only the first four slots are filled; the other four stay null.
				String[] values = new String[8];
				values[0] = filename.substring(0, 10);
				values[1] = filename.substring(11, 19);
				values[2] = location + filename;
				values[3] = "false";
				db.setDictaphoneEntry(values);
				db.close();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void msgBox(String aTitle, String aMessage) {
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(getBaseContext()).create();
		alertDialog.setTitle(aTitle);
		alertDialog.setMessage(aMessage);
		alertDialog.show();
	}

	public double getAmplitude() {
		if (audioRecorder != null)
			return audioRecorder.getMaxAmplitude();
		else
			return 0;

	}

	protected String getSeconds(long seconds) {
		// Receives milliseconds; for example 65000 gives 5, shown as "05".
		seconds = seconds / 1000 % 60;
		String second = String.valueOf(seconds);

		if (seconds == 0)
			second = "00";
		if (seconds < 10 && seconds > 0)
			second = "0" + second;

		return second;
	}

	protected String getMinutes(long minutes) {
		minutes = minutes / 1000 / 60;
		minutes = minutes % 60;
		String minute = String.valueOf(minutes);
		if (minutes == 0)
			minute = "00";
		if (minutes < 10 && minutes > 0)
			minute = "0" + minute;

		return minute;
	}

	protected String getHour(long hours) {
		// Hours are not wrapped at 24, so 100 hours or more are shown with three digits.
		hours = hours / 1000 / 60 / 60;
		String hour = String.valueOf(hours);
		if (hours == 0)
			hour = "00";
		if (hours < 10 && hours > 0)
			hour = "0" + hour;

		return hour;
	}

	class SecondsTask extends TimerTask {
		private int seconds = 0;

		@Override
		public void run() {
			seconds += 1;
		}

		/**
		 * Returns milliseconds, so the formatting helpers divide by 1000 again.
		 */
		public int getSeconds() {
			return seconds * 1000;
		}
	}
}
