/*
 * Robolectric tests for the recording-rules page of the settings screen, reached from MainActivity
 * through SettingsTest.openSettings and the Manage button. Contacts come from ContactsStandIn,
 * which each test registers afresh, and the tests pick them through the chooser intent that the
 * Select button starts. The shared setup builds a 7-pixel-wide PNG, and the photo checks look for
 * that width to tell a contact's photo from the nofoto resource. The tests cover adding from a
 * contact, adding a custom rule, deleting a rule, replacing a rule's contact, and a contact that
 * is gone before OK.
 */
package com.lorbera.icr;

import static com.lorbera.icr.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbera.icr.IcrDBSettings.Settings;
import com.lorbera.icr.testing.App;
import com.lorbera.icr.testing.ContactsStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Each test rebuilds this screen and list in openRulesFromSettings;
	 * aTappedRuleTakesThePickedContact replaces both with a freshly opened screen.
	 */
	private SlidingSettingsActivity settings;
	private ListView rules;
	/**
	 * The PNG bytes given to every contact that has a photo; showsPhoto recognises them by their
	 * width of 7.
	 */
	private byte[] photo;

	@Before
	public void openRulesFromSettings() {
		// A new contacts register per test, so contact ids and rows from earlier tests do not
		// carry over.
		ContactsStandIn.register();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		photo = png.toByteArray();
		MainActivity main = App.launchAfterSetup();
		// Turns on the rule list before the settings screen opens, which is why Manage can reach
		// page 1 here.
		App.setting(Settings.AUTO_RECORD_LIST, "true");
		settings = SettingsTest.openSettings(main);
		settings.findViewById(R.id.btnManage).performClick();
		assertEquals(1, SettingsTest.page(settings));
		rules = (ListView) settings.findViewById(R.id.lvRecordingRules);
	}

	private View row(int i) {
		// Builds row i from the adapter, with no recycled view, so the result reflects the
		// adapter's current data rather than what the ListView has laid out.
		return rules.getAdapter().getView(i, null, rules);
	}

	private static boolean showsPhoto(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.logo)).getDrawable();
		// Width 7 matches the test photo only, so another bitmap or a non-bitmap drawable counts
		// as no photo.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 7;
	}

	private static boolean showsNofoto(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.logo)).getDrawable())
				.getCreatedFromResId() == R.drawable.nofoto;
	}

	private static View popup() {
		// Rule popups are read through the latest dialog's decor view, because their buttons and
		// fields live in the dialog's custom layout.
		return ShadowAlertDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Presses Select in the open rule popup and picks contact id. */
	private void pick(View popup, long id) {
		popup.findViewById(R.id.btnSelect).performClick();
		// The Select button starts a chooser whose inner intent is the real pick; the assertion
		// checks that this inner intent is ACTION_PICK on the contacts URI.
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		Intent inner = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK + " " + Contacts.CONTENT_URI, inner.getAction() + " " + inner.getData());
		// Answers the chooser with RESULT_OK and a contact URI ending in the given id, in the
		// shape a contacts picker returns.
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, id)));
	}

	@Test
	public void addPicksAContactAndMakesOneRulePerNumber() {
		// One contact with two numbers, so a single pick must produce two rules.
		long ann = ContactsStandIn.addContact("Ann Lee", photo, "0821110001", "0821110002");
		settings.findViewById(R.id.btnAdd).performClick();
		View add = popup();
		// Before a pick, the name field shows the "Name" placeholder.
		assertEquals("Name", text(add, R.id.txtName));
		pick(add, ann);
		assertEquals("Ann Lee", text(add, R.id.txtName));
		assertTrue(showsPhoto(add));
		add.findViewById(R.id.btnOk).performClick();

		// One rule per number: the two numbers give rows 0 and 1, each with the contact's name and
		// photo.
		assertEquals(2, rules.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			assertEquals("Ann Lee", text(row(i), R.id.txtName));
			assertEquals("082111000" + (i + 1), text(row(i), R.id.txtNumber));
			assertTrue(showsPhoto(row(i)));
		}
	}

	@Test
	public void customNeedsNameAndNumberAndATappedRuleCanBeDeleted() {
		settings.findViewById(R.id.btnCustom).performClick();
		View custom = popup();
		((TextView) custom.findViewById(R.id.edNumber)).setText("0831234567");
		// OK with a number but no name must not add a rule.
		custom.findViewById(R.id.btnOk).performClick();
		((TextView) custom.findViewById(R.id.edName)).setText("Bob");
		((TextView) custom.findViewById(R.id.edNumber)).setText("");
		// The reverse case, a name with an empty number, must also be refused: the popup stays
		// open and the list stays empty.
		custom.findViewById(R.id.btnOk).performClick();
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		assertEquals(0, rules.getAdapter().getCount());

		((TextView) custom.findViewById(R.id.edNumber)).setText("0831234567");
		custom.findViewById(R.id.btnOk).performClick();
		assertEquals(1, rules.getAdapter().getCount());
		assertEquals("Bob", text(row(0), R.id.txtName));
		// A custom rule has no contact photo, so its row falls back to the nofoto drawable.
		assertTrue(showsNofoto(row(0)));

		// Tapping a row opens that rule's popup, and its Delete removes the rule from the list.
		rules.performItemClick(row(0), 0, 0);
		View rule = popup();
		assertEquals("Bob", text(rule, R.id.txtName));
		rule.findViewById(R.id.btnDelete).performClick();
		assertEquals(0, rules.getAdapter().getCount());
	}

	/** In a new screen, Select in a tapped rule's popup shows the pick, and OK puts it in the rule's place. */
	@Test
	public void aTappedRuleTakesThePickedContact() {
		IcrDBRecordingRules db = new IcrDBRecordingRules(settings);
		db.openDataBase();
		// Writes one rule named Bob straight into the rules database, so the rule exists before
		// any settings screen reads it.
		db.setRulesEntry(new String[] { "0831234567", "00:00:00", "00:00:00", "0", "0", "Bob", "0" });
		db.close();
		// A new screen is needed so the list loads the rule that was written directly to the
		// database.
		settings = SettingsTest.openSettings(App.launch());
		rules = (ListView) settings.findViewById(R.id.lvRecordingRules);
		rules.performItemClick(row(0), 0, 0);
		View rule = popup();
		pick(rule, ContactsStandIn.addContact("Ann Lee", photo, "0821110001"));
		assertTrue(showsPhoto(rule));
		rule.findViewById(R.id.btnOk).performClick();

		// OK replaces the tapped rule rather than adding one, so the count stays at 1 with the
		// picked contact's name and number.
		assertEquals(1, rules.getAdapter().getCount());
		assertEquals("Ann Lee", text(row(0), R.id.txtName));
		assertEquals("0821110001", text(row(0), R.id.txtNumber));
	}

	@Test
	public void ruleFromContactsWhoseNumberNoContactHoldsShowsTheNumber() {
		settings.findViewById(R.id.btnAdd).performClick();
		View add = popup();
		pick(add, ContactsStandIn.addContact("Gone", null, "0841110000"));
		ContactsStandIn.register(); // the contact is deleted before OK
		add.findViewById(R.id.btnOk).performClick();

		// With no contact holding the number, the row shows the number in the name field as well
		// and uses nofoto.
		assertEquals("0841110000", text(row(0), R.id.txtName));
		assertEquals("0841110000", text(row(0), R.id.txtNumber));
		assertTrue(showsNofoto(row(0)));
	}
}
