/*
 * Tests the two recording tabs against rows written straight into the recordings database and
 * small files in the app's files directory. Each test seeds calls or dictations and relaunches
 * MainActivity so the tab reloads. It then drives rows, the action bar and the menu's Multi Select
 * item, checking row text, the intents started and which files survive. Shared helpers idle the
 * main looper before reading the list, scroll rows into view, and read started intents, choosers
 * and the latest dialog from Robolectric shadows.
 */
package com.lorbera.icr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbera.icr.testing.App;
import com.lorbera.icr.testing.ContactsStandIn;
import com.lorbera.icr.util.EmailHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The Phone and Dictaphone tabs' lists, row actions and multi select. */
@RunWith(RobolectricTestRunner.class)
public class RecordingListTest {

	/**
	 * The app's files directory. Every file made by file() lives here, and tests check deletions
	 * against it.
	 */
	private File dir;

	@Before
	public void setUp() {
		ContactsStandIn.register();
		ContactsStandIn.addContact("Ann Lee", null, "0821110001");
		App.launch();
		// Set after the first launch, so every launch made inside a test runs with FIRST_RUN
		// false.
		App.setting(IcrDBSettings.Settings.FIRST_RUN, "false");
		dir = RuntimeEnvironment.getApplication().getFilesDir();
		// Drains the activity the first launch started, so that later started() calls return only
		// intents caused by the test's own clicks.
		started();
	}

	@Test
	public void phoneTabListsCallsByDayAndActsOnThem() throws Exception {
		// The letters run opposite to time: a is the newest call and d the oldest, which gives row
		// order a, b, c, d.
		String d = file("d.amr"), c = file("c.wav"), b = file("b.mp3"), a = file("a.3gp");
		call("2013-03-04", "08-00-00", "out", "0829990000", d);
		call("2013-03-04", "12-00-00", "in", "0829990000", c);
		call("2013-03-05", "09-00-00", "out", "-1", b);
		call("2013-03-05", "10-30-00", "in", "0821110001", a);
		MainActivity main = App.launch();
		CallRecordingActivity phone = App.tab(main, 0);
		AbsListView list = phone.lvRecordings;

		// Rows come newest first. Only the first row of each day shows its date block, so rows 1
		// and 3 pass a null header.
		assertEquals(4, rows(list));
		assertRow(row(list, 0), "05 March 2013", "10:30:00");
		assertEquals("Ann Lee (0821110001)", text(row(list, 0), R.id.txtMSISDN));
		assertEquals(R.drawable.in, drawableRes(row(list, 0), R.id.ivDirection));
		assertRow(row(list, 1), null, "09:00:00");
		assertEquals("Private Call", text(row(list, 1), R.id.txtMSISDN));
		assertEquals(R.drawable.out, drawableRes(row(list, 1), R.id.ivDirection));
		assertRow(row(list, 2), "04 March 2013", "12:00:00");
		assertEquals("0829990000", text(row(list, 2), R.id.txtMSISDN));
		assertRow(row(list, 3), null, "08:00:00");

		// Row 1 is b, the 09:00 outgoing private call. A call row's label starts empty, and the
		// delete prompt names the call by its stored date and time.
		rowActions(phone, list, b, "audio/mpeg", "", "2013-03-05 09-00-00");
		// Once rowActions has deleted b, the rows left are a, c and d, so ticking rows 0 and 2
		// selects a and d.
		multiSelect(main, phone, list, R.id.chk_recording_selection, a, c, d);
	}

	@Test
	public void dictaphoneTabListsRecordingsByDayAndActsOnThem() throws Exception {
		String d = file("d.wav"), c = file("c.3gp"), b = file("b.wav"), a = file("a.mp3");
		dictation("2013-04-06", "07-00-00", d);
		dictation("2013-04-06", "08-00-00", c);
		dictation("2013-04-07", "14-05-32", b);
		dictation("2013-04-07", "15-00-00", a);
		MainActivity main = App.launch();
		DictaphoneRecordingActivity dictaphone = App.tab(main, 1);
		AbsListView list = dictaphone.lvRecordings;

		assertEquals(4, rows(list));
		assertRow(row(list, 0), "07 April 2013", "15:00:00");
		assertRow(row(list, 1), null, "14:05:32");
		assertRow(row(list, 2), "06 April 2013", "08:00:00");
		assertRow(row(list, 3), null, "07:00:00");
		// A dictation row shows this fixed label until a note replaces it.
		assertEquals("Dictaphone Recording", text(row(list, 2), R.id.label));

		rowActions(dictaphone, list, b, "audio/x-wav", "Dictaphone Recording", "2013-04-07 14-05-32");
		multiSelect(main, dictaphone, list, R.id.recording_select, a, c, d);
	}

	/** Cancel keeps row and file; the menu's second Multi Select leaves multi select. */
	@Test
	public void cancelKeepsTheRecordingAndMultiSelectTogglesOff() throws Exception {
		String a = file("a.wav");
		dictation("2013-04-07", "15-00-00", a);
		MainActivity main = App.launch();
		DictaphoneRecordingActivity dictaphone = App.tab(main, 1);
		AbsListView list = dictaphone.lvRecordings;

		// A plain tap opens the action bar for that row. Delete then asks, and Cancel must leave
		// both the list row and the file.
		row(list, 0).performClick();
		dictaphone.findViewById(R.id.btnDelete).performClick();
		dialog().findViewById(R.id.btnCancel).performClick();
		assertEquals(1, rows(list));
		assertTrue(new File(a).exists());

		// The first Multi Select shows each row's tick box and hides Listen.
		menu(main);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.recording_select).getVisibility());
		assertEquals(View.GONE, dictaphone.findViewById(R.id.btnListen).getVisibility());
		// A second Multi Select turns multi select off: tick boxes and the action bar go, and a
		// tap once more opens the single-row actions with Listen.
		menu(main);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.recording_select).getVisibility());
		assertEquals(View.GONE, dictaphone.findViewById(R.id.action_menu).getVisibility());
		row(list, 0).performClick();
		assertEquals(View.VISIBLE, dictaphone.findViewById(R.id.btnListen).getVisibility());
	}

	/** A contact's photo replaces nofoto; an empty number reads as a private number, with no photo. */
	@Test
	public void callRowShowsContactPhotoOrPrivateNumber() throws Exception {
		ContactsStandIn.register(); // Bob, with a photo, is contact 1
		Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		ContactsStandIn.addContact("Bob Day", png.toByteArray(), "0831112222");
		call("2013-03-05", "10-00-00", "in", "0831112222", file("a.3gp"));
		call("2013-03-04", "10-00-00", "out", "", file("b.3gp"));
		MainActivity main = App.launch();
		AbsListView list = ((CallRecordingActivity) App.tab(main, 0)).lvRecordings;

		ImageView logo = (ImageView) row(list, 0).findViewById(R.id.logo);
		// A width of 4 matches the 4 by 4 photo given to Bob Day, so the contact photo was drawn
		// in row 0.
		assertEquals(4, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
		// Row 1 is the older call, stored with an empty number.
		assertEquals("Private (No Number)", text(row(list, 1), R.id.txtMSISDN));
		assertEquals(R.drawable.nofoto, drawableRes(row(list, 1), R.id.logo));
	}

	/** Rows ticked in multi select stay ticked when they scroll out of sight and back. */
	@Test
	public void ticksOutliveScrolling() throws Exception {
		// Seconds 10 to 29 keep every time two digits and give 20 calls and 20 dictations in one
		// minute. Second 29 is the newest, so 29.3gp and 29.wav sit in row 0 of their tabs.
		for (int i = 10; i < 30; i++) {
			call("2013-03-05", "10-00-" + i, "in", "0821110001", file(i + ".3gp"));
			dictation("2013-04-07", "15-00-" + i, file(i + ".wav"));
		}
		MainActivity main = App.launch();
		ticksOutliveScrolling(main, App.tab(main, 0), R.id.chk_recording_selection, "29.3gp");
		ticksOutliveScrolling(main, App.tab(main, 1), R.id.recording_select, "29.wav");
	}

	private void ticksOutliveScrolling(MainActivity main, Activity tab, int check, String first) {
		// Both tabs give their list the lvStorageSelect id, so one helper serves both.
		AbsListView list = (AbsListView) tab.findViewById(R.id.lvStorageSelect);
		menu(main);
		// Ticks row 0, then scrolls to row 19, the last of 20, so row 0's view leaves the screen.
		// After scrolling back, Delete must still remove exactly the ticked row.
		row(list, 0).findViewById(check).performClick();
		row(list, 19);
		list.setSelection(0);
		App.idle();
		tab.findViewById(R.id.btnDelete).performClick();
		dialog().findViewById(R.id.btnOk).performClick();
		// 20 rows less the one ticked leaves 19, and the newest file is gone from disk.
		assertEquals(19, rows(list));
		assertFalse(new File(dir, first).exists());
	}

	/** Delete in multi select with no recordings asks nothing. */
	@Test
	public void multiSelectDeleteOnAnEmptyList() {
		MainActivity main = App.launch();
		// Both tabs are tried. With no rows, Delete in multi select must open no dialog at all.
		for (int i = 0; i < 2; i++) {
			Activity tab = App.tab(main, i);
			menu(main);
			tab.findViewById(R.id.btnDelete).performClick();
			assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		}
	}

	/** An address and a message given to EmailHandler go into the mail. */
	@Test
	public void emailTakesTheGivenAddressAndMessage() {
		Activity tab = App.tab(App.launch(), 0);
		// sendEmail wraps one ACTION_SEND in a chooser. The shorter constructor must still set the
		// address, even for an empty file list.
		new EmailHandler(tab, "ann@example.com", "Call", "Hear this").sendEmail("/a.3gp");
		Intent send = chosen(Intent.ACTION_SEND);
		assertEquals("ann@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hear this", send.getStringExtra(Intent.EXTRA_TEXT));
		new EmailHandler(tab, "bob@example.com", "Call").sendMultipleEmails(new ArrayList<String>());
		assertEquals("bob@example.com", chosen(Intent.ACTION_SEND_MULTIPLE).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** Listen, Email, Note, Close and Delete on row 1, whose file is path. */
	private void rowActions(Activity tab, AbsListView list, String path, String mime, String label,
			String when) {
		View menu = tab.findViewById(R.id.action_menu);
		// The action bar stays hidden until a row is tapped.
		assertEquals(View.GONE, menu.getVisibility());
		row(list, 1).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(label, text(row(list, 1), R.id.label));

		tab.findViewById(R.id.btnListen).performClick();
		// Listen opens the file with ACTION_VIEW and a MIME type taken from the file, here
		// audio/mpeg for .mp3 and audio/x-wav for .wav.
		Intent listen = started();
		assertEquals(Intent.ACTION_VIEW, listen.getAction());
		assertEquals(Uri.fromFile(new File(path)), listen.getData());
		assertEquals(mime, listen.getType());

		tab.findViewById(R.id.btnEmail).performClick();
		Intent send = chosen(Intent.ACTION_SEND);
		assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Note opens an empty entry. Set closes it, hides the action bar and shows the text as the
		// row's label.
		tab.findViewById(R.id.btnNote).performClick();
		AlertDialog note = dialog();
		EditText entry = (EditText) note.findViewById(R.id.txtEntry);
		assertEquals("", entry.getText().toString());
		entry.setText("Call back Friday");
		note.findViewById(R.id.btnSet).performClick();
		assertFalse(note.isShowing());
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals("Call back Friday", text(row(list, 1), R.id.label));

		// Close hides the action bar and leaves the row as it is.
		row(list, 0).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		tab.findViewById(R.id.btnClose).performClick();
		assertEquals(View.GONE, menu.getVisibility());

		row(list, 1).performClick();
		tab.findViewById(R.id.btnDelete).performClick();
		AlertDialog ask = dialog();
		// The prompt is a fixed question, a line break, the recording's date and time, then a
		// question mark.
		assertEquals("Do you really want to delete\n" + when + "?", text(ask.getWindow().getDecorView(),
				R.id.txtQuestion));
		ask.findViewById(R.id.btnOk).performClick();
		// Confirming removes the row, 4 down to 3, and deletes the file on disk.
		assertEquals(3, rows(list));
		assertFalse(new File(path).exists());
		assertEquals(View.GONE, menu.getVisibility());
	}

	/** Multi select over rows a, c, d: check a and d, Email both, Delete both; c stays. */
	private void multiSelect(MainActivity main, Activity tab, AbsListView list, int check, String a,
			String c, String d) {
		menu(main);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.action_menu).getVisibility());
		row(list, 0).findViewById(check).performClick();
		row(list, 2).findViewById(check).performClick();

		// Without username, password and PIN settings, Email shows the no-account error and starts
		// no chooser. All three are then set and Email is tried again.
		tab.findViewById(R.id.btnEmail).performClick();
		assertEquals(tab.getString(R.string.no_user_account_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, started());
		App.setting(IcrDBSettings.Settings.USERNAME, "ann");
		App.setting(IcrDBSettings.Settings.PASSWORD, "secret");
		App.setting(IcrDBSettings.Settings.PIN, "1234");
		tab.findViewById(R.id.btnEmail).performClick();
		// The chooser's send intent carries both ticked files as stream URIs, in list order: a,
		// then d.
		ArrayList<Uri> files = chosen(Intent.ACTION_SEND_MULTIPLE)
				.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		assertEquals(Uri.fromFile(new File(a)), files.get(0));
		assertEquals(Uri.fromFile(new File(d)), files.get(1));

		tab.findViewById(R.id.btnDelete).performClick();
		// One confirmation deletes every ticked row, so only c and its file remain.
		dialog().findViewById(R.id.btnOk).performClick();
		assertEquals(1, rows(list));
		assertFalse(new File(a).exists());
		assertFalse(new File(d).exists());
		assertTrue(new File(c).exists());
	}

	/**
	 * Opens the main menu popup, taps its Multi Select item and idles so the tab redraws. Each
	 * call toggles multi select.
	 */
	private void menu(MainActivity main) {
		main.findViewById(R.id.img_btn_menu).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.rlv_multi_select).performClick();
		App.idle();
	}

	private static void assertRow(View row, String header, String time) {
		// A null header means the row continues the previous row's day, so its date block must be
		// GONE.
		assertEquals(header == null ? View.GONE : View.VISIBLE, row.findViewById(R.id.dateShow).getVisibility());
		if (header != null) {
			assertEquals(header, text(row, R.id.txtDate));
		}
		assertEquals(time, text(row, R.id.dateTime));
	}

	private static int rows(AbsListView list) {
		// Idling first lets the adapter pick up reloads and deletions before the count is read.
		App.idle();
		return list.getCount();
	}

	/** Row i on screen, scrolled to as a user would. */
	private static View row(AbsListView list, int i) {
		App.idle();
		// Scrolls only when row i lies below the visible window. getChildAt takes an index among
		// visible children, so the position is offset by the first visible one: with rows 12 to 19
		// showing, row 19 is child 7.
		if (i > list.getLastVisiblePosition()) {
			list.setSelection(i);
			App.idle();
		}
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int drawableRes(View row, int id) {
		// Compares by the resource id the shadow records for the drawable's source.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		return d;
	}

	private static Intent started() {
		// Pops the next queued started activity, or returns null when there is none. Each call
		// consumes one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The chooser just started; returns the send intent it offers, with the given action. */
	private static Intent chosen(String action) {
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The offered intent is the chooser's EXTRA_INTENT, checked for the expected send action
		// below.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(send);
		assertEquals(action, send.getAction());
		return send;
	}

	private String file(String name) throws Exception {
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// Writes the name as content, so each file exists and is not empty.
		out.write(name.getBytes("UTF-8"));
		out.close();
		return f.getPath();
	}

	/** As the recorder stores a call: the call info row, then its date, time and file. */
	private static void call(String date, String time, String direction, String number, String path) {
		IcrDBRecordings db = new IcrDBRecordings(RuntimeEnvironment.getApplication());
		db.openDataBase();
		// The call info row must go in first. getLastId then returns its id, so the date, time and
		// path update lands on that same row.
		db.setRecordingCallInfo(new String[] { direction, number });
		db.updateCallGroup(db.getLastId(), date, time, path, "false");
		db.close();
	}

	private static void dictation(String date, String time, String path) {
		IcrDBRecordings db = new IcrDBRecordings(RuntimeEnvironment.getApplication());
		db.openDataBase();
		// A dictation is one row, with fields in the order date, time, path, then the flag.
		db.setDictaphoneEntry(new String[] { date, time, path, "false" });
		db.close();
	}
}
