package com.lorbera.icr.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lorbera.icr.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds send intents with a chooser so the user picks the mail app; the subject and body set here
 * go into every send.
 */
public class EmailHandler {

	private String[] emailAddress = {};
	private String subject;
	private CharSequence emailBody;
	private Context context;
	private String TAG = this.getClass().getName();
	
	/*****
	 * Constructor for emails when the user does not provide anything, just send email.
	 * @param context
	 */
	public EmailHandler(Context context) {
		this.context = context;
		this.subject = context.getString(R.string.impi_recording);
		this.emailBody = ("Hi,\n\n" +
				"Please listen to the attached recording and let me know what you think. " +
				"I use an app on my phone to record my calls, meetings and more. The app is " +
				"free and if you'd like to give it a try, here is a link to the IMPI Mobile " +
				"Call Recorder in the Google Play store: https://play.google.com/store/apps/" +
				"details?id=com.lorbera.icr&hl=en\n\n" +
				"Regards,");
	}
	
	/*****
	 * Constructor for emails when the user does not provide a message, ie. choose contact.
	 * @param context
	 * @param emailAddress
	 * @param subject
	 */
	public EmailHandler(Context context, String emailAddress, String subject) {
		this.context = context;
		this.emailAddress = new String[] { emailAddress };
		this.subject = subject;
	}
	
	/*****
	 * Constructor for emails when the user does provide everything required.
	 * @param context
	 * @param emailAddress
	 * @param subject
	 * @param emailBody
	 */
	public EmailHandler(Context context, String emailAddress, String subject, String emailBody) {
		this.context = context;
		this.emailAddress = new String[] { emailAddress };
		this.subject = subject;
		this.emailBody = emailBody;
	}
	
	public void sendEmail(String attachment) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + attachment));
		context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.choose_email_programme) + ":"));
	}
	
	/**
	 * Sends every path in the list as one multi-attachment message; an empty list sends no
	 * attachments.
	 */
	public void sendMultipleEmails(ArrayList<String> attachment) {
		Intent comboEmailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		comboEmailIntent.setType("text/plain");
		// With no address given, the empty recipient array leaves the address for the user to enter.
		comboEmailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
		comboEmailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		comboEmailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
		File fileIn = null;
		Uri uri;
		ArrayList<Uri> uriList = new ArrayList<Uri>();
		for(String attachmentItem:attachment) {
			Log.d(TAG, "file=" + attachmentItem);
			fileIn = new File(attachmentItem);
			uri = Uri.fromFile(fileIn);
			uriList.add(uri);
		}

		comboEmailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
		context.startActivity(Intent.createChooser(comboEmailIntent, context.getString(R.string.choose_email_programme) + ":"));
	}
}
