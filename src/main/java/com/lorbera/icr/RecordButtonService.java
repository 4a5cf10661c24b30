/*
 * Shows a floating record button over other apps and toggles call audio recording from it. When
 * the service is started, it builds the button view, places it in the top-right corner as a
 * 144-pixel square window, and attaches a click handler that either starts AudioRecorderService
 * with a timestamped file name or stops it. The view's on/off flag decides which branch runs.
 * Destroying this service removes the button and stops the recorder.
 */
package com.lorbera.icr;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordButtonService extends Service {

    private final String TAG = getClass().getName();

    /**
     * Handed to bound clients so they can reach this instance directly through getService.
     */
    private final IBinder mBinder = new LocalBinder();

    private WindowManager wm = null;
    private WindowManager.LayoutParams wmParams = null;
    private RecordButtonView myView = null;
    /**
     * Names the recorder by class only, with no extras, and is used to stop the recorder whichever
     * intent started it.
     */
    private Intent recordingIntent = null;


    public class LocalBinder extends Binder {
        RecordButtonService getService() {
            return RecordButtonService.this;
        }
    }

    public RecordButtonService() {
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "void onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand(Intent intent, int flags, int startId) ");

        // The 100 by 100 size given here is replaced by 144 by 144 before the view is added.
        // FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath.
        wmParams = new WindowManager.LayoutParams(100, 100,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        recordingIntent = new Intent(this, AudioRecorderService.class);

        myView = new RecordButtonView(this);
        myView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick(View v)");

                // A click on the grey view starts recording; a click on the colour view stops it.
                if(myView.getStatus() == false){
                    myView.setOn();

                    // This local intent carries the recording extras and hides the field of the
                    // same name. Stopping later goes through the field, which names the same
                    // component.
                    Intent recordingIntent = new Intent(RecordButtonService.this, AudioRecorderService.class);
                    // Dashes and an underscore keep colons and spaces out of the file name, and
                    // Locale.ENGLISH keeps the digits Western whatever the device language.
                    SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH);
                    String datetime = dateFormat.format(new Date());
                    String filename = datetime + ".wav";

                    Bundle bundle = new Bundle();
                    bundle.putString("filename", filename);
                    // Asks the recorder to use the call's voice stream as its source.
                    bundle.putInt("audiosource", MediaRecorder.AudioSource.VOICE_CALL);
                    bundle.putInt("type", 0);
                    recordingIntent.putExtras(bundle);
                    startService(recordingIntent);

                }else{
                    myView.setOff();
                    stopService(recordingIntent);
                }
            }
        });


        wmParams.gravity = Gravity.TOP | Gravity.RIGHT;
        wmParams.x = 0;
        wmParams.y = 0;

        wmParams.width = 144;
        wmParams.height = 144;

        wmParams.setTitle("IMPI");

        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.addView(myView, wmParams);

        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again and adds the button anew.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Relies on onStartCommand having run first, since wm and myView are only set there.
        wm.removeView(myView);

        stopService(recordingIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
