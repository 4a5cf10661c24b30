/*
 * Posts and removes one status-bar notification under a fixed id. A second createNotification
 * replaces the first instead of adding another, and endNotification clears whichever one is shown.
 */
package com.lorbera.icr;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The ongoing notification shown while AudioRecorderService records. It names the file being
 * recorded and stays until endNotification removes it.
 */
public class RecordingNotification {
	/**
	 * EXNotification uses id 2, so the two notifications do not replace each other.
	 */
	private static final int NOTIFICATION_ID = 1;
	private Context context;
	private NotificationManager manager;

	public RecordingNotification(Context context) {
		this.context = context;
		this.manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void createNotification(String location) {
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.ic_action_microphone_red);
		builder.setTicker(context.getString(R.string.recording));
		builder.setContentTitle(context.getString(R.string.now_recording));
		builder.setContentText(location);
		builder.setOngoing(true);
		// The timestamp marks when this recording's notification was posted.
		builder.setWhen(System.currentTimeMillis());
		manager.notify(NOTIFICATION_ID, builder.getNotification());
	}

	public void endNotification() {
		manager.cancel(NOTIFICATION_ID);
	}
}
