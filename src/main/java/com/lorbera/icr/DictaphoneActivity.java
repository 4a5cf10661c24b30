/*
 * Screen with one button that toggles a dictaphone recording, using the button's own text as its
 * state. On Record it names the file from the current time, starts the chronometer, keeps the
 * screen on and starts AudioRecorderService with the microphone as source and type 1, the
 * dictaphone case. On Stop it reverses these steps, stops the service and closes the screen.
 */
package com.lorbera.icr;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DictaphoneActivity extends Activity {
	private String TAG = this.getClass().getName();
	private Button btnRecord = null;
	private TextView txtName = null;
	private Chronometer timer = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dictaphone);
		this.timer = (Chronometer) findViewById(R.id.chronotimer);
		this.txtName  = (TextView) findViewById(R.id.txtName);
		this.btnRecord = (Button) findViewById(R.id.btnRecord);
		btnRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Button b = (Button)v;
				// This pattern puts the date in characters 0 to 9 and the time in 11 to 18, the
				// slices AudioRecorderService cuts from the filename when it stores the entry.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
				String datetime = sdf.format(new Date());
				String name = datetime+".wav";

				final Intent recordingIntent = new Intent(
						DictaphoneActivity.this, AudioRecorderService.class);

				// Exactly "Record" starts a recording; any other text stops it.
				if (b.getText().toString().compareTo("Record") == 0) {
					setName(name);
					b.setText("Stop");
					timer.setBase(SystemClock.elapsedRealtime());
					timer.start();
					try {
						Bundle bundle = new Bundle();
						bundle.putString("filename", name);
						bundle.putInt("audiosource", MediaRecorder.AudioSource.MIC);
						bundle.putInt("type", 1);
						recordingIntent.putExtras(bundle);
						getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						startService(recordingIntent);
					} catch (Exception e) {
						Log.d("Recording err", e.getMessage());
					}
				} else {
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					b.setText("Record");
					timer.setBase(SystemClock.elapsedRealtime());
					timer.stop();
					// An intent naming the same service class is enough to stop the running
					// service, whose onDestroy stops the recorder and saves the dictaphone entry.
					stopService(recordingIntent);
					finish();
				}
			}
		});
	}

	public void setName(String name){
		this.txtName.setText(name);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dictaphone, menu);
		return true;
	}

}
