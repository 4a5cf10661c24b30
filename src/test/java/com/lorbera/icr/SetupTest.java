/*
 * Robolectric tests for SetupActivity's storage and recording pages, plus the folder-list helpers
 * that SettingsTest also uses. Before each test, a temporary folder holding Music/Rock becomes the
 * external storage root, a fresh launch of MainActivity starts the wizard, and Next moves it to
 * the storage page. The tests walk folders through ".." rows, create folders through the Create
 * Folder popup, store the choices in settings, and check the wizard's page index after each
 * button. One test replaces the root with a plain file to reach the error path.
 */
package com.lorbera.icr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorbera.icr.IcrDBSettings.Settings;
import com.lorbera.icr.testing.App;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String root;
	private SetupActivity wizard;

	@Before
	public void freshInstallOpensSetup() {
		root = sdcard(tmp);
		assertTrue(new File(root, "Music/Rock").mkdirs());
		// On a fresh install, launching MainActivity starts SetupActivity; that intent is replayed
		// to build the wizard.
		Intent setup = shadowOf((Activity) App.launch()).getNextStartedActivity();
		wizard = Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
		wizard.findViewById(R.id.btnNextStorage).performClick();
		assertEquals(1, ((ViewFlipper) wizard.findViewById(R.id.ViewFlipper)).getDisplayedChild());
	}

	/** Makes tmp the external storage root: Robolectric's own has "-" and ".", which the app strips from paths. */
	static String sdcard(TemporaryFolder tmp) {
		ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
		// Ends with "/" because the app shows folder paths with a trailing slash, e.g. "/tmp/x/"
		// and then "/tmp/x/Music/".
		return tmp.getRoot() + "/";
	}

	/** The names the folder list shows, in order. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is rebuilt from the adapter and read from its label view, so the names
			// follow the adapter's current order.
			names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.label)).getText().toString());
		}
		return names;
	}

	/** Taps the row showing name. */
	static void tap(ListView list, String name) {
		int i = names(list).indexOf(name);
		// The failure message includes the names the list does show.
		assertTrue(name + " in " + names(list), i >= 0);
		// The row index is passed as both position and id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/** Types name into the open Create Folder popup and presses OK; returns the popup. */
	static AlertDialog createFolder(String name) {
		AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Checks the caption first, so a test fails here if some other dialog is the latest.
		assertEquals("Create Folder", ((TextView) popup.findViewById(R.id.txtCaption)).getText().toString());
		((TextView) popup.findViewById(R.id.txtEntry)).setText(name);
		popup.findViewById(R.id.btnOk).performClick();
		return popup;
	}

	private String current() {
		return ((TextView) wizard.findViewById(R.id.txtCurrentFolder)).getText().toString();
	}

	@Test
	public void storageAndRecordingPagesStoreTheChoices() {
		ListView list = (ListView) wizard.findViewById(R.id.lvStorageSelect);
		assertEquals(root, current());
		// Only Music shows at the root, after the ".." entry; its Rock subfolder appears after
		// tapping Music.
		assertEquals("[.., Music]", names(list).toString());

		tap(list, "Music");
		assertEquals(root + "Music/", current());
		assertEquals("[.., Rock]", names(list).toString());
		tap(list, "..");
		assertEquals(root, current());

		wizard.findViewById(R.id.btnCreateFolder).performClick();
		AlertDialog popup = createFolder("Calls");
		assertEquals("Successfull folder creation", ShadowToast.getTextOfLatestToast());
		// Success closes the popup, creates the directory and refreshes the list to include Calls.
		assertFalse(popup.isShowing());
		assertTrue(new File(root, "Calls").isDirectory());
		assertTrue(names(list).contains("Calls"));

		wizard.findViewById(R.id.btnCreateFolder).performClick();
		popup = createFolder("Calls");
		// Creating Calls again fails with an error toast that names the full path, and the popup
		// stays open for another try until Cancel.
		assertEquals("Error creating " + root + "Calls", ShadowToast.getTextOfLatestToast());
		assertTrue(popup.isShowing());
		popup.findViewById(R.id.btnCancel).performClick();

		tap(list, "Calls");
		wizard.findViewById(R.id.btnNextRecording).performClick();
		// Next on the storage page stores the folder last tapped, with a trailing slash.
		assertEquals(root + "Calls/", App.setting(Settings.STORAGE));
		assertEquals(2, ((ViewFlipper) wizard.findViewById(R.id.ViewFlipper)).getDisplayedChild());

		wizard.findViewById(R.id.rbAEAACLC).performClick();
		wizard.findViewById(R.id.rbOFMPEG4).performClick();
		wizard.findViewById(R.id.btnNextRegister).performClick();
		// Next on the recording page stores the chosen radio buttons as setting numbers and moves
		// to page 3; Back returns to page 2.
		assertEquals("3", App.setting(Settings.AUDIO_ENCODER));
		assertEquals("2", App.setting(Settings.OUTPUT_FORMAT));
		assertEquals(3, ((ViewFlipper) wizard.findViewById(R.id.ViewFlipper)).getDisplayedChild());
		wizard.findViewById(R.id.btnBackRecording).performClick();
		assertEquals(2, ((ViewFlipper) wizard.findViewById(R.id.ViewFlipper)).getDisplayedChild());
	}

	@Test
	public void goingUpStopsAtTheRootWhichHasNoParentEntry() {
		ListView list = (ListView) wizard.findViewById(R.id.lvStorageSelect);
		// The bound of 50 taps keeps the loop finite if ".." never goes away.
		for (int i = 0; i < 50 && names(list).contains(".."); i++) {
			tap(list, "..");
		}
		assertEquals("/", current());
		assertFalse(names(list).contains(".."));
		// At "/" the first folder of the temporary root is listed; for a root "/tmp/junit1/",
		// split("/") gives "", "tmp", "junit1", and index 1 is "tmp".
		assertTrue(names(list).contains(root.split("/")[1]));
	}

	/** A storage root whose list() gives null (here a file) shows the error instead of crashing setup. */
	@Test
	public void anUnlistableStorageRootShowsTheError() throws Exception {
		// A regular file as storage root, on which File.list() returns null.
		ShadowEnvironment.setExternalStorageDirectory(tmp.newFile().toPath());
		// Built without an intent; the error has to appear during setup, before any page is used.
		Robolectric.buildActivity(SetupActivity.class).setup();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
	}
}
