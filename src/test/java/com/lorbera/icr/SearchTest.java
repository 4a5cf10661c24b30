/*
 * Robolectric tests for SearchActivity, run against six recordings that setUp writes with
 * IcrDBRecordings: four finished calls on two numbers and two dictations, one of them with a note.
 * The search helper drives the Date and Number check boxes and their fields, presses Search and
 * reads back the result rows as strings. The expected lists show the row format "date time  label"
 * and a newest-first order. A dictation's label is its note, or "Dictaphone Recording" when it has
 * none.
 */
package com.lorbera.icr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorbera.icr.testing.App;
import com.lorbera.icr.testing.ContactsStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SearchActivity lists the recordings by date range, number or both. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void setUp() {
		ContactsStandIn.register();
		App.launch();
		App.setting(IcrDBSettings.Settings.FIRST_RUN, "false");
		// Stored times use dashes, e.g. "08-00-00", while result rows show them with colons,
		// "08:00:00".
		call("2013-03-01", "08-00-00", "0821110001");
		call("2013-03-04", "09-15-00", "0829990000");
		dictation("2013-03-05", "11-00-00", null);
		call("2013-03-06", "10-30-00", "0821110001");
		dictation("2013-03-06", "12-00-00", "Shopping list");
		call("2013-03-09", "07-45-00", "0829990000");
	}

	@Test
	public void searchButtonListsRecordingsByDateNumberAndBoth() {
		MainActivity main = App.launch();
		main.findViewById(R.id.img_btn_search).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

		// The date fields are hidden until Date is checked.
		assertEquals(View.GONE, search.findViewById(R.id.rlv_date_content).getVisibility());
		((CheckBox) search.findViewById(R.id.chk_date)).setChecked(true);
		assertEquals(View.VISIBLE, search.findViewById(R.id.rlv_date_content).getVisibility());
		// The range 2013-03-02 to 2013-03-05 keeps only the 03-04 call and the 03-05 dictation,
		// with the later one first.
		assertEquals(Arrays.asList("2013-03-05 11:00:00  Dictaphone Recording",
				"2013-03-04 09:15:00  0829990000"), search(search, "2013-03-02", "2013-03-05", null));

		((CheckBox) search.findViewById(R.id.chk_date)).setChecked(false);
		// search only touches the Date box when start is given, so Date is unchecked here first;
		// otherwise the earlier range would still narrow this number-only search.
		assertEquals(Arrays.asList("2013-03-06 10:30:00  0821110001", "2013-03-01 08:00:00  0821110001"),
				search(search, null, null, "0821110001"));

		// Both filters together: of the two 0821110001 calls, only the one on 03-06 falls inside
		// 03-02 to 03-09.
		assertEquals(Arrays.asList("2013-03-06 10:30:00  0821110001"),
				search(search, "2013-03-02", "2013-03-09", "0821110001"));

		assertEquals(new ArrayList<String>(), search(search, "2013-04-01", "2013-04-30", null));
	}

	/** Both ends are included; an unchecked Number leaves its digits out; notes are shown. */
	@Test
	public void dateRangeIncludesItsEndsAndIgnoresAnUncheckedNumber() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.edt_number_search)).setText("0821110001");

		// Passing null for number makes search uncheck Number, so the typed 0821110001 is ignored
		// and all five recordings from 03-04 to 03-09 are listed, both end days included.
		assertEquals(Arrays.asList("2013-03-09 07:45:00  0829990000",
				"2013-03-06 12:00:00  Shopping list", "2013-03-06 10:30:00  0821110001",
				"2013-03-05 11:00:00  Dictaphone Recording", "2013-03-04 09:15:00  0829990000"),
				search(search, "2013-03-04", "2013-03-09", null));
	}

	/** Digits match anywhere in the number; dictations and calls still in progress never match. */
	@Test
	public void numberMatchesItsDigitsAnywhereInCallsOnly() {
		IcrDBRecordings db = new IcrDBRecordings(RuntimeEnvironment.getApplication());
		db.openDataBase();
		// A call-info row with no updateCallGroup afterwards: a call with no date, time or file,
		// which must not appear in any result.
		db.setRecordingCallInfo(new String[] { "in", "0829990000" });
		db.close();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.edt_start)).setText("2013-03-05");
		((EditText) search.findViewById(R.id.edt_end)).setText("2013-03-05");

		// "9990" is in the middle of 0829990000, so both calls on that number match, and the
		// unfinished call on the same number does not.
		assertEquals(Arrays.asList("2013-03-09 07:45:00  0829990000", "2013-03-04 09:15:00  0829990000"),
				search(search, null, null, "9990"));
		// An empty number gives the four finished calls: the unfinished call and both dictations
		// are left out.
		assertEquals(4, search(search, null, null, "").size());
	}

	/** Checks Date when start is given and Number when number is given, then presses Search. */
	private static List<String> search(SearchActivity search, String start, String end, String number) {
		if (start != null) {
			((CheckBox) search.findViewById(R.id.chk_date)).setChecked(true);
			((EditText) search.findViewById(R.id.edt_start)).setText(start);
			((EditText) search.findViewById(R.id.edt_end)).setText(end);
		}
		((CheckBox) search.findViewById(R.id.chk_number)).setChecked(number != null);
		if (number != null) {
			((EditText) search.findViewById(R.id.edt_number_search)).setText(number);
		}
		search.findViewById(R.id.btn_search).performClick();
		ListAdapter adapter = ((ListView) search.findViewById(R.id.lsv_search_results)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Adapter items are the row strings themselves, so this cast reads exactly what each
			// row shows.
			rows.add((String) adapter.getItem(i));
		}
		return rows;
	}

	/** As the recorder stores a call: the call info row, then its date, time and file. */
	private static void call(String date, String time, String number) {
		IcrDBRecordings db = new IcrDBRecordings(RuntimeEnvironment.getApplication());
		db.openDataBase();
		db.setRecordingCallInfo(new String[] { "out", number });
		// getLastId refers to the row that setRecordingCallInfo just added, which is why the
		// insert and this update run in that order on one open database.
		db.updateCallGroup(db.getLastId(), date, time, "/sdcard/" + time + ".3gp", "false");
		db.close();
	}

	private static void dictation(String date, String time, String note) {
		IcrDBRecordings db = new IcrDBRecordings(RuntimeEnvironment.getApplication());
		db.openDataBase();
		db.setDictaphoneEntry(new String[] { date, time, "/sdcard/" + time + ".wav", "false" });
		if (note != null) {
			// The note is attached to the dictation just inserted, through the last id.
			db.updateNote(db.getLastId(), note);
		}
		db.close();
	}
}
