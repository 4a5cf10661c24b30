package com.lorbera.icr.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorbera.icr.IcrDBSettings.Settings;
import com.lorbera.icr.R;
import com.lorbera.icr.expense.EXObjects.logEntries;
import com.lorbera.icr.expense.ui.EXUnassignedActivity;
import com.lorbera.icr.testing.App;
import com.lorbera.icr.testing.CallLogStandIn;
import com.lorbera.icr.testing.ContactsStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.List;

/** CallMonitor logs each ended call in phonelog.db; EXUnassignedActivity assigns them. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseTest {
	private Application app;
	private TelephonyManager tm;
	/**
	 * Call-log date of the next replayed call, in epoch milliseconds; call() adds one minute after
	 * each call so that rows differ.
	 */
	private long when = 1714557600000L;

	@Before
	public void installed() {
		// A launch on a fresh install creates the databases and starts setup; clearing the started
		// activities afterwards means later getNextStartedActivity checks see only what the test
		// itself causes.
		App.launch();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearNextStartedActivities();
		tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		ContactsStandIn.register();
		Robolectric.buildContentProvider(CallLogStandIn.class).create(CallLog.AUTHORITY);
	}

	/** As a phone does: ringing (or outgoing) broadcast, off hook, then the row and idle. */
	private void call(String number, boolean in) {
		Intent ring;
		if (in) {
			// Incoming call: the telephony state becomes RINGING with the number, and the ringing
			// broadcast carries the same number in its incoming_number extra.
			shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
			ring = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
					.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
					.putExtra("incoming_number", number);
		} else {
			// Outgoing call: the state is already OFFHOOK with no number, and the number arrives
			// only in the new-outgoing-call broadcast.
			shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
			ring = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		}
		app.sendBroadcast(ring);
		// Idling lets the broadcast receiver run before the state moves on to off hook.
		App.idle();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, number);
		App.idle();
		// The row is added while the call is off hook, so it is already in the log when the state
		// goes idle; its 65 seconds come back from the log entry as the text "65".
		CallLogStandIn.addCall(app.getContentResolver(), number,
				in ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE, when, 65);
		when += 60000;
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		App.idle();
	}

	private List<logEntries> logged() {
		// A fresh EXDatabase is opened and closed for each read, so each read sees the rows
		// written up to that point.
		EXDatabase db = new EXDatabase(app);
		db.openDataBase();
		List<logEntries> all = db.getLogEntries();
		db.close();
		return all;
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Returns the first posted notification, or null when none was posted.
		return all.isEmpty() ? null : all.get(0);
	}

	@Test
	public void unknownIncomingCallIsLoggedUnassignedAndItsNotificationOpensTheEntry() {
		ContactsStandIn.addContact("Ann Lee", null, "0821110001");
		// This device id is expected back as the entry's IMEI.
		shadowOf(tm).setDeviceId("356938035643809");
		call("0821110001", true);

		List<logEntries> all = logged();
		assertEquals(1, all.size());
		logEntries e = all.get(0);
		// No profile holds the number, so the entry has a null profile and counts as unassigned;
		// that is why the notification below reads "1 unassigned".
		assertNull(e.getGroupProfile());
		assertEquals("Incoming", e.getDirection());
		assertEquals("Ann Lee", e.getFriendlyName());
		assertEquals("65", e.getDuration());
		assertEquals("356938035643809", e.getImei());
		// The date is stored as yyyyMMdd; formatting the same instant with the same pattern in the
		// default time zone keeps the check independent of where the test runs.
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new java.util.Date(1714557600000L)), e.getDate());

		Notification n = notification();
		assertEquals("1 unassigned", shadowOf(n).getContentText().toString());
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
		// The intent saved in the PendingIntent is the one a tap on the notification would send.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(EXUnassignedActivity.class.getName(), tap.getComponent().getClassName());

		EXUnassignedActivity screen = Robolectric.buildActivity(EXUnassignedActivity.class, tap).setup().get();
		assertEquals("1 of 1", text(screen, R.id.txt_log_count));
		assertEquals("Ann Lee", text(screen, R.id.txt_name_surname));
		assertEquals("0821110001", text(screen, R.id.txt_number));
		assertEquals("Incoming Call", text(screen, R.id.txt_type));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(1714557600000L)),
				text(screen, R.id.txt_date_time));
	}

	@Test
	public void numberHeldByAProfileIsLoggedUnderItOnceWithoutNotification() {
		EXDatabase db = new EXDatabase(app);
		db.openDataBase();
		// Maps the number to the Personal profile before the call, so the call is logged under
		// that profile.
		db.addMSISDN("Personal", "0829990000");
		db.close();

		call("0829990000", true);
		// The same call-log row read again (a second listener on the next idle) is not stored twice.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "0829990000");
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra("incoming_number", "0829990000"));
		App.idle();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		App.idle();

		List<logEntries> all = logged();
		assertEquals(1, all.size());
		assertEquals("Personal", all.get(0).getGroupProfile());
		// With no contact holding the number, the friendly name reads back as an empty string, not
		// null.
		assertEquals("", all.get(0).getFriendlyName());
		// No notification is posted, since no entry is left unassigned.
		assertNull(notification());
	}

	@Test
	public void settingsDecideWhichCallsAreLogged() {
		// Traced case by case: with EXPENSEMANAGER false, neither call is logged (0). With
		// incoming turned off, 0003 is skipped and 0004 is logged (1). With only outgoing turned
		// off, 0005 is skipped (still 1) and 0006 is logged (2).
		App.setting(Settings.EXPENSEMANAGER, "false");
		call("0821110001", true);
		call("0821110002", false);
		assertEquals(0, logged().size());

		App.setting(Settings.EXPENSEMANAGER, "true");
		App.setting(Settings.EXPENSECALLIN, "false");
		call("0821110003", true);
		assertEquals(0, logged().size());
		call("0821110004", false);
		assertEquals(1, logged().size());
		assertEquals("Outgoing", logged().get(0).getDirection());

		App.setting(Settings.EXPENSECALLIN, "true");
		App.setting(Settings.EXPENSECALLOUT, "false");
		call("0821110005", false);
		assertEquals(1, logged().size());
		call("0821110006", true);
		assertEquals(2, logged().size());
		// Index 0 holds the call made last, so getLogEntries lists the newest entry first.
		assertEquals("0821110006", logged().get(0).getNumber());
	}

	@Test
	public void aCallsListenerStopsAtItsEndAndAnEmptyCallLogLogsNothing() {
		// An outgoing broadcast with no state change and no call-log row logs nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0821110001"));
		App.idle();
		assertEquals(0, logged().size());
		call("0821110002", true);
		App.setting(Settings.EXPENSEMANAGER, "false");
		call("0821110003", true);
		// Only 0002 is stored: the manager was off for 0003, and the listener of the earlier call
		// did not log the later one.
		assertEquals(1, logged().size());
	}

	@Test
	public void installedLogIsUpgradedOnOpenAndEachRowGetsItsUid() {
		// The database file already exists because the app was launched in setup. The raw insert
		// leaves uid unset, and opening through the screen gives the old row uid 1 and the seeded
		// row uid 2.
		String path = app.getFilesDir() + "/phonelog.db";
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		raw.execSQL("INSERT INTO activitylog(date, description, number) VALUES ('20240501', 'Call', '111')");
		raw.close();
		unassignedScreen(new String[] { "222", "" });
		raw = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		assertEquals("1:111,2:222", DatabaseUtils.stringForQuery(raw,
				"SELECT group_concat(uid || ':' || number) FROM activitylog", null));
		raw.close();
	}

	@Test
	public void removingANumberOrProfileThatIsNotThereChangesNothing() {
		EXDatabase db = new EXDatabase(app);
		db.openDataBase();
		db.addMSISDN("Personal", "111");
		db.removeMSISDN("Personal", "222");
		db.removeMSISDN("Nobody", "111");
		assertEquals("Personal", db.findProfile("111"));
		db.close();
	}

	private EXUnassignedActivity unassignedScreen(String[]... numbersAndNames) {
		EXDatabase db = new EXDatabase(app);
		db.openDataBase();
		for (int i = 0; i < numbersAndNames.length; i++) {
			// Entry i gets date 2024050(i+1) and time 10:0i:00, so the first entry is 20240501 at
			// 10:00:00. This keeps dates unique for up to nine entries, and profileOf finds each
			// entry by its date.
			db.setCallEntry(new String[] { "2024050" + (i + 1), "10:0" + i + ":00", "65", "Outgoing", "Call",
					numbersAndNames[i][0], numbersAndNames[i][0], null, numbersAndNames[i][1], null });
		}
		db.close();
		return Robolectric.buildActivity(EXUnassignedActivity.class,
				new Intent(app, EXUnassignedActivity.class)).setup().get();
	}

	/** Assigning closes the screen and starts it again with the entries left (none: no restart). */
	private EXUnassignedActivity reloaded(EXUnassignedActivity old) {
		assertTrue(old.isFinishing());
		Intent again = shadowOf(old).getNextStartedActivity();
		// A null intent means the screen was not restarted, because no unassigned entry was left.
		if (again == null) return null;
		assertEquals(EXUnassignedActivity.class.getName(), again.getComponent().getClassName());
		return Robolectric.buildActivity(EXUnassignedActivity.class, again).setup().get();
	}

	private String profileOf(String date) {
		for (logEntries e : logged()) {
			if (e.getDate().equals(date)) return e.getGroupProfile();
		}
		// "missing" is kept apart from null, which profileOf returns for an entry that is still
		// unassigned.
		return "missing";
	}

	@Test
	public void unassignedScreenStepsWrapsAndAssignsByButtonAndDropDown() {
		EXUnassignedActivity s = unassignedScreen(new String[] { "111", "Ann Lee" },
				new String[] { "222", "" }, new String[] { "333", null });
		assertEquals("1 of 3", text(s, R.id.txt_log_count));
		assertEquals("Outgoing Call", text(s, R.id.txt_type));
		assertEquals("2024-05-01 10:00:00", text(s, R.id.txt_date_time));
		// Back from entry 1 wraps round to entry 3, and Next from entry 3 wraps round to entry 1.
		// A null or empty name shows the unknown_contact string.
		s.findViewById(R.id.rlv_back).performClick();
		assertEquals("3 of 3", text(s, R.id.txt_log_count));
		assertEquals(s.getString(R.string.unknown_contact), text(s, R.id.txt_name_surname));
		s.findViewById(R.id.rlv_next).performClick();
		assertEquals("1 of 3", text(s, R.id.txt_log_count));
		s.findViewById(R.id.rlv_next).performClick();
		assertEquals("222", text(s, R.id.txt_number));
		assertEquals(s.getString(R.string.unknown_contact), text(s, R.id.txt_name_surname));

		Button first = (Button) s.findViewById(R.id.btnFirst);
		assertEquals("Business", first.getText().toString());
		assertEquals("Family", ((Button) s.findViewById(R.id.btnThird)).getText().toString());
		first.performClick();
		// The first button assigns the entry on screen (number 222, dated 20240502) to Business.
		// The reloaded screen then holds the two entries left.
		assertEquals("Business", profileOf("20240502"));
		s = reloaded(s);
		assertEquals("1 of 2", text(s, R.id.txt_log_count));

		ViewGroup profiles = (ViewGroup) s.findViewById(R.id.rlv_profiles);
		// The last child of rlv_profiles is a spinner for profiles beyond the buttons. Here it
		// holds only Other, and clicking that row assigns the entry on screen, dated 20240501.
		Spinner more = (Spinner) profiles.getChildAt(profiles.getChildCount() - 1);
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals(1, more.getAdapter().getCount());
		View other = more.getAdapter().getDropDownView(0, null, more);
		assertEquals("Other", ((TextView) other.findViewById(android.R.id.text1)).getText().toString());
		other.performClick();
		assertEquals("Other", profileOf("20240501"));
		s = reloaded(s);
		assertEquals("1 of 1", text(s, R.id.txt_log_count));
		((Button) s.findViewById(R.id.btnThird)).performClick();
		assertEquals("Family", profileOf("20240503"));
		// Assigning the last entry closes the screen without starting it again.
		assertNull(reloaded(s));
	}

	@Test
	public void profileButtonWithNoEntryLeftClosesTheScreen() {
		EXUnassignedActivity s = unassignedScreen();
		// With no entries at all, a profile button only closes the screen.
		s.findViewById(R.id.btnFirst).performClick();
		assertNull(reloaded(s));
	}

	@Test
	public void addToProfileAssignsEveryEntryOfTheNumberAndBackCloses() {
		EXUnassignedActivity s = unassignedScreen(new String[] { "111", "" },
				new String[] { "222", "" }, new String[] { "111", "" });
		((CheckBox) s.findViewById(R.id.chk_add_to_profile)).setChecked(true);
		// With the box checked, the second button (Personal) assigns both entries of 111, dated
		// 20240501 and 20240503, and adds 111 to Personal. Entry 222 stays unassigned.
		s.findViewById(R.id.btnSecond).performClick();
		assertEquals("Personal", profileOf("20240501"));
		assertEquals("Personal", profileOf("20240503"));
		assertNull(profileOf("20240502"));
		EXDatabase db = new EXDatabase(app);
		db.openDataBase();
		assertEquals("Personal", db.findProfile("111"));
		db.close();

		s = reloaded(s);
		assertEquals("1 of 1", text(s, R.id.txt_log_count));
		assertEquals("222", text(s, R.id.txt_number));
		// The back button finishes the screen without assigning anything.
		s.findViewById(R.id.rlv_impi_back_button_unassigned).performClick();
		assertTrue(s.isFinishing());
	}

	private static String text(EXUnassignedActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
