/*
 * Posts one notification under a fixed id. Each call replaces the previous one with the new count,
 * and the notification clears itself once tapped.
 */
package com.lorbera.icr.expense;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorbera.icr.R;
import com.lorbera.icr.expense.ui.EXUnassignedActivity;

/**
 * Shows how many call-log entries wait for a profile; tapping it opens EXUnassignedActivity.
 */
public class EXNotification {

	/**
	 * RecordingNotification uses id 1, so both can be shown at once.
	 */
	private static final int NOTIFICATION_ID = 2;
	private Context context;

	public EXNotification(Context context) {
		this.context = context;
	}

	public void showNotification(int count) {
		Intent intent = new Intent(context, EXUnassignedActivity.class);
		// context need not be an Activity, and starting an activity from a non-activity context
		// requires FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 and no flags: a matching PendingIntent that already exists is reused as
		// it is.
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);

		// A count of 3 reads "3 unassigned". A count of 0 still posts "0 unassigned".
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.expense_manager))
				.setContentText(count + " unassigned")
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, notification);
	}
}
