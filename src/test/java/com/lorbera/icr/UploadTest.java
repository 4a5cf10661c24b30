/*
 * Robolectric tests for uploading recordings from the Phone and Dictaphone tabs to a Backup server
 * that runs inside each test. setUp registers an account on that server and writes its URL,
 * username, password and PIN to settings, and tearDown stops the server. Each upload is checked in
 * two ways: by the title or message of the dialog the reply brings, and by comparing the file the
 * server stored, named by the recording's md5 and extension, with the local file. Recording files
 * hold random bytes seeded from their names, so each file has its own repeatable md5.
 */
package com.lorbera.icr;

import static com.lorbera.icr.testing.Backup.message;
import static com.lorbera.icr.testing.Backup.nextDialog;
import static com.lorbera.icr.testing.Backup.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.AbsListView;

import com.lorbera.icr.IcrDBSettings.Settings;
import com.lorbera.icr.IcrXmlParser.RegisterInfo;
import com.lorbera.icr.testing.App;
import com.lorbera.icr.testing.Backup;
import com.lorbera.icr.testing.ContactsStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** Uploads from the Phone and Dictaphone tabs to the backup server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Backup backup;
	private RegisterInfo account;

	@Before
	public void setUp() throws Exception {
		ContactsStandIn.register();
		// Each test gets its own server storage in a new temporary folder.
		backup = new Backup(tmp.newFolder());
		account = backup.register("Ann", "Lee", "ann@localhost");
		App.launchAfterSetup();
		App.setting(Settings.SERVER, backup.url());
		App.setting(Settings.USERNAME, account.getUsername());
		App.setting(Settings.PASSWORD, account.getPassword());
		App.setting(Settings.PIN, account.getPin());
	}

	@After
	public void tearDown() {
		// Stops the server each test started, so the next test's server is not left alongside it.
		backup.server.stop();
	}

	/** One call recording; the same file again gives error 8; a mistyped server (unknown scheme, port
	 * out of range) the network error; no network gives no_network. */
	@Test
	public void phoneTabUploadsOneCallOnceOnly() throws Exception {
		String path = recording("call.3gp");
		IcrDBRecordings db = db();
		db.setRecordingCallInfo(new String[] { "in", "0821110001" });
		// Completes the call row with a date, time and file, so the Phone tab lists it as row 0.
		db.updateCallGroup(db.getLastId(), "2013-03-05", "10-30-00", path, "false");
		db.close();
		CallRecordingActivity phone = App.tab(App.launch(), 0);

		AlertDialog done = upload(phone, phone.lvRecordings, null);
		assertEquals("IMPI Call Recorder", title(done));
		assertHeld(path);

		// The same bytes have the same md5, so the server refuses them with error 8 and names that
		// md5 in the message.
		AlertDialog again = upload(phone, phone.lvRecordings, done);
		assertEquals("Error: 8", title(again));
		assertEquals("The recording " + md5(path) + " is already backed up.", message(again));

		AlertDialog typo = again;
		// An unknown scheme and a port above 65535 must both end in the network error dialog, not
		// a crash.
		for (String server : new String[] { "htp://localhost/", "http://localhost:99999/" }) {
			App.setting(Settings.SERVER, server);
			// Each upload is given the previous dialog, so nextDialog waits for a newer one
			// instead of returning the old one.
			typo = upload(phone, phone.lvRecordings, typo);
			assertTrue(message(typo).startsWith("Network error detected"));
		}

		shadowOf((ConnectivityManager) phone.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// The no_network message is checked with the typo server still in settings; this dialog is
		// expected without any server being reached.
		AlertDialog offline = upload(phone, phone.lvRecordings, typo);
		assertEquals(phone.getString(R.string.no_network), message(offline));
	}

	/** One dictaphone recording, then multi select of two: first without an account, then with. */
	@Test
	public void dictaphoneTabUploadsOneAndThenTwoSelected() throws Exception {
		String one = recording("one.wav"), two = recording("two.wav"), three = recording("three.wav");
		IcrDBRecordings db = db();
		db.setDictaphoneEntry(new String[] { "2013-04-07", "15-00-00", one, "false" });
		db.setDictaphoneEntry(new String[] { "2013-04-06", "15-00-00", two, "false" });
		// Dated a day apart, newest first: row 0 is one, rows 1 and 2 are two and three, as the
		// held files below confirm.
		db.setDictaphoneEntry(new String[] { "2013-04-05", "15-00-00", three, "false" });
		db.close();
		MainActivity main = App.launch();
		DictaphoneRecordingActivity dictaphone = App.tab(main, 1);
		AbsListView list = dictaphone.lvRecordings;

		AlertDialog done = upload(dictaphone, list, null);
		assertEquals("IMPI Call Recorder", title(done));
		assertHeld(one);

		main.findViewById(R.id.img_btn_menu).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.rlv_multi_select).performClick();
		App.idle();
		row(list, 1).findViewById(R.id.recording_select).performClick();
		row(list, 2).findViewById(R.id.recording_select).performClick();

		// An empty PIN must give the no-account dialog at once, read as the latest dialog without
		// waiting.
		App.setting(Settings.PIN, "");
		dictaphone.findViewById(R.id.btnUpload).performClick();
		AlertDialog noAccount = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dictaphone.getString(R.string.no_user_account_error), message(noAccount));

		App.setting(Settings.PIN, account.getPin());
		dictaphone.findViewById(R.id.btnUpload).performClick();
		// Waits for a dialog newer than the no-account one, which is the reply covering both
		// selected files.
		AlertDialog both = nextDialog(noAccount, 10000);
		assertEquals("IMPI Call Recorder", title(both));
		assertHeld(two);
		assertHeld(three);
	}

	/** Row 0, Upload, and the reply's dialog. */
	private static AlertDialog upload(Activity tab, AbsListView list, AlertDialog before) {
		// Clicks row 0 and then Upload; the returned dialog is the first one newer than before,
		// within a limit of 10000.
		row(list, 0).performClick();
		tab.findViewById(R.id.btnUpload).performClick();
		return nextDialog(before, 10000);
	}

	private void assertHeld(String path) throws Exception {
		// Stored name is the md5 plus the original extension, e.g. the md5 of call.3gp's bytes
		// followed by ".3gp".
		String name = md5(path) + path.substring(path.lastIndexOf('.'));
		File held = backup.server.storedFile("ann@localhost", name);
		assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(held.toPath()));
	}

	private static android.view.View row(AbsListView list, int i) {
		App.idle();
		// getChildAt counts the list's child views, so i is a row among those the list currently
		// holds, read after App.idle.
		return list.getChildAt(i);
	}

	private static IcrDBRecordings db() {
		IcrDBRecordings db = new IcrDBRecordings(RuntimeEnvironment.getApplication());
		db.openDataBase();
		// Returned open; each caller closes it after writing its rows.
		return db;
	}

	private static String recording(String name) throws Exception {
		byte[] bytes = new byte[3000];
		// Seeded with the name's hash: a name always gives the same 3000 bytes, and one.wav,
		// two.wav and three.wav get different bytes, hence different md5 names on the server.
		new Random(name.hashCode()).nextBytes(bytes);
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Files.write(f.toPath(), bytes);
		return f.getPath();
	}

	private static String md5(String path) throws Exception {
		return Backup.md5(Files.readAllBytes(new File(path).toPath()));
	}
}
