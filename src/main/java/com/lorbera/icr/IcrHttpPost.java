/*
 * Sends each recording to the server's upload action as its own AsyncTask, which shows a progress
 * dialog, posts the file with the session, part count, stored name, type and note in the query,
 * and reads the whole reply as text. The constructor borrows the server address, HTTP parameters
 * and connection manager from an IcrHttpGet, so every task builds its client over the same pool. A
 * failed task shows a message box and does not call the callback; a successful one passes the
 * reply text on, to be read by IcrXmlParser.parseUpload.
 */
package com.lorbera.icr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Uploads recordings to the backup server: one POST per file, the file's bytes as the body,
 * in the order given. Each reply goes to callback.onPostResult(reply, UPLOAD_REQUEST).
 */
public class IcrHttpPost {

	/**
	 * The log tag is the fully qualified class name, and the inner tasks use it too.
	 */
	private final String TAG = getClass().getName();
	private Context context = null;
	private String server = null;

	HttpResultCallback callback;

	HttpParams params;

	/**
	 * Every DefaultHttpClient made in doInBackground uses this one ThreadSafeClientConnManager, so
	 * concurrent tasks take connections from a single pool.
	 */
	ThreadSafeClientConnManager manager;

	public IcrHttpPost(Context context, HttpResultCallback callback) {

		this.context = context;

		this.callback = callback;

		// The server setting and the connection setup (schemes, parameters, connection manager)
		// come from one IcrHttpGet, so the settings are read once.
		IcrHttpGet connection = new IcrHttpGet(this.context, callback);
		this.server = connection.server;
		this.params = connection.params;
		this.manager = connection.manager;
	}

	/*
	 * oldNames are the local paths, newNames the names the server stores them under
	 * (MD5 + extension); type is 0 for a call, 1 for a dictaphone recording.
	 */
	public void sendPostReq(ArrayList<String> oldNames, String uploadparts, String sessionid,
			ArrayList<String> newNames, int type, String note) {
		// oldNames and newNames are read at the same index, so newNames must be at least as long
		// as oldNames. An empty oldNames starts no task, and the callback is not called.
		for (int i = 0; i < oldNames.size(); i++) {
			// Each file gets its own dialog. With three files the second reads "Uploading 2 of
			// 3...".
			uploadRequest upload = new uploadRequest(
					this.context,
					"Please wait",
					"Uploading " + (i + 1) + " of " + oldNames.size() + "...",
					oldNames.get(i),
					uploadparts,
					sessionid,
					newNames.get(i),
					type,
					note);
			// AsyncTask.execute must be called on the UI thread. The null arguments are unused,
			// because doInBackground reads its inputs from the task's fields.
			upload.execute(null, null, null);
		}
	}

	/**
	 * Holds one file's upload. An AsyncTask runs only once, so each file needs a new instance.
	 */
	private class uploadRequest extends AsyncTask<String, Void, String> {

		Context context;
		ProgressDialog progressDialog;

		/**
		 * queryResult, error and errMsg are written in doInBackground and read in onPostExecute.
		 * AsyncTask makes the background writes visible there. error 1 marks any caught exception.
		 */
		String queryResult = null;
		int error = 0;
		String errMsg = "";

		String oldName;
		String uploadparts;
		String sessionid;
		String newName;
		int type;
		String note;

		public uploadRequest(Context aContext,
				String aTitle,
				String aMessage,
				String oldName,
				String uploadparts,
				String sessionid,
				String newName,
				int type,
				String note) {

			this.context = aContext;
			this.oldName = oldName;
			this.uploadparts = uploadparts;
			this.sessionid = sessionid;
			this.newName = newName;
			this.type = type;
			this.note = note;

			// The dialog is built on the thread that calls sendPostReq. It is shown in
			// onPreExecute and dismissed in onPostExecute whatever the outcome, and a touch
			// outside it does not close it.
			progressDialog = new ProgressDialog(this.context);
			progressDialog.setMessage(aMessage);
			progressDialog.setTitle(aTitle);
			progressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			this.queryResult = "";

			BufferedReader in = null;

			String uri =
					IcrHttpPost.this.server +
							"_phone/?action=upload&" +
							"sessionid=" + Uri.encode(sessionid) + "&" +
							"uploadparts=" + Uri.encode(uploadparts) + "&" +
							"filename=" + Uri.encode(newName) + "&" +
							"type=" + type + "&" +
							"note=" + Uri.encode(note == null ? "" : note);

			Log.d(TAG, IcrHttpPost.this.server + "_phone/?action=upload " + oldName);

			try {
				HttpClient client = new DefaultHttpClient(IcrHttpPost.this.manager, IcrHttpPost.this.params);

				HttpPost request = new HttpPost();

				request.addHeader("accept", "text/xml");

				request.setURI(new URI(uri));

				// FileEntity streams the file at oldName as the body. A missing file surfaces as
				// an IOException during execute and takes the network-error path below.
				request.setEntity(new FileEntity(new File(oldName), "application/octet-stream"));

				// Blocks the background thread until the server replies.
				HttpResponse response = client.execute(request);
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				StringBuffer sb = new StringBuffer("");
				String line = "";
				// readLine strips line ends, so each line gets the platform separator back. A
				// reply of "a" and "b" on two lines becomes "a\nb\n".
				String NL = System.getProperty("line.separator");

				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();

				queryResult = sb.toString();

			} catch (IOException e) {
				error = 1;
				errMsg = e.toString();
				e.printStackTrace();
			} catch (URISyntaxException e) {
				error = 1;
				errMsg = e.toString();
				e.printStackTrace();
			} catch (IllegalStateException e) {
				error = 1;
				errMsg = e.toString();
				e.printStackTrace();
			} finally {
				// Closes the reader when an exception left it open.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// The return value is not used: onPostExecute reads the fields instead.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is dismissed first, so neither the error box nor whatever the
			// callback shows sits under it.
			progressDialog.dismiss();
			switch (error) {
				case 1:
					// For example "Network error detected. Please try again." followed by the
					// exception text in brackets.
					this.msgBox("Error", "Network error detected. Please try again."
							+ "\n\n(" + errMsg + ")");
					break;
				default:
					Log.d(TAG, queryResult);
					// Runs on the UI thread and passes the raw reply text.
					callback.onPostResult(queryResult, HttpResultCallback.Type.UPLOAD_REQUEST);
					break;
			}
		}

		/**
		 * No buttons are set on this alert, so the user closes it with the Back key.
		 */
		public void msgBox(String aTitle, String aMessage) {

			AlertDialog alert = new AlertDialog.Builder(this.context).create();
			alert.setTitle(aTitle);
			alert.setMessage(aMessage);
			alert.show();
		}
	}
}
