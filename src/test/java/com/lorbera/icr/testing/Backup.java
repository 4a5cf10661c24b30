package com.lorbera.icr.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import backupserver.BackupServer;

import com.lorbera.icr.IcrXmlParser;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

/** The backup server stand-in (stubs/server) on a free loopback port, and the app's reply dialogs. */
public final class Backup {

	public final BackupServer server;

	public Backup(File dataFolder) throws IOException {
		server = BackupServer.start(0, dataFolder);
	}

	/** The SERVER setting that points the app at this server. */
	public String url() {
		return "http://localhost:" + server.getPort() + "/";
	}

	public String send(String method, String query, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url() + "_phone/?" + query).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** An account made directly on the server: its username, password and PIN. */
	public IcrXmlParser.RegisterInfo register(String first, String last, String email) throws Exception {
		return new IcrXmlParser().parseRegister(send("GET", "action=register&firstname=" + enc(first)
				+ "&surname=" + enc(last) + "&email=" + enc(email) + "&package=0", null));
	}

	public static String md5(byte[] data) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	public static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Runs the main looper until a dialog other than before (and not a progress dialog) shows. */
	public static AlertDialog nextDialog(final AlertDialog before, long timeoutMillis) {
		App.idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != before && !(d instanceof ProgressDialog) && d.isShowing();
		}, timeoutMillis);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String title(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	public static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}
}
