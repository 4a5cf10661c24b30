/*
 * Robolectric tests for the settings screen, plus the static helpers openSettings, text and page
 * that RulesTest also uses. One test sets check boxes, spinners and text fields, saves, reopens
 * the screen and expects every value back; it also follows the Manage row, which is visible only
 * while cbEnableSpecificRecord is checked. The other points the storage browser at a temporary
 * root and uses SetupTest's list and dialog helpers to browse, create a folder and store it with
 * Done. Each test opens settings from a MainActivity started by App.launchAfterSetup.
 */
package com.lorbera.icr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorbera.icr.IcrDBSettings.Settings;
import com.lorbera.icr.testing.App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * BOXES, SPINNERS and FIELDS are indexed in step with the checked, positions and typed arrays
	 * in valuesAreKeptWhenTheScreenIsOpenedAgain.
	 */
	private static final int[] BOXES = { R.id.cbEnableRecording, R.id.cbEnableAutoRecord, R.id.cbEnableSpecificRecord };
	private static final int[] SPINNERS = { R.id.spOutputFormat, R.id.spAudioEncoder, R.id.spChannel };
	private static final int[] FIELDS = { R.id.editUsername, R.id.editPassword, R.id.editPin, R.id.editServer };

	/** The settings screen, opened by MainActivity's settings button. */
	static SlidingSettingsActivity openSettings(MainActivity main) {
		main.findViewById(R.id.btnSettings).performClick();
		// Builds the activity from the intent the settings button started, so any extras
		// MainActivity puts on it reach the screen.
		return Robolectric.buildActivity(SlidingSettingsActivity.class,
				shadowOf((Activity) main).getNextStartedActivity()).setup().get();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static int page(Activity settings) {
		// The index of the page the settings flipper shows: 0 is the main page, 1 the rules page,
		// 2 the storage browser.
		return ((ViewFlipper) settings.findViewById(R.id.ViewFlipper)).getDisplayedChild();
	}

	@Test
	public void valuesAreKeptWhenTheScreenIsOpenedAgain() {
		MainActivity main = App.launchAfterSetup();
		Activity settings = openSettings(main);
		// Manage starts hidden because cbEnableSpecificRecord starts unchecked.
		assertEquals(View.GONE, settings.findViewById(R.id.trManage).getVisibility());
		boolean[] checked = { false, false, true };
		int[] positions = { 4, 5, 1 };
		String[] typed = { "ann", "secret", "1234", "http://127.0.0.1:9/" };
		for (int i = 0; i < 3; i++) {
			((CheckBox) settings.findViewById(BOXES[i])).setChecked(checked[i]);
			((Spinner) settings.findViewById(SPINNERS[i])).setSelection(positions[i]);
		}
		// Checking cbEnableSpecificRecord, the third box, shows Manage at once, before Save.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.trManage).getVisibility());
		App.idle();
		for (int i = 0; i < 4; i++) {
			((TextView) settings.findViewById(FIELDS[i])).setText(typed[i]);
		}
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		settings.findViewById(R.id.btnSave).performClick();
		settings.finish();

		// A new screen built from MainActivity again, so each value must come back from storage,
		// not from the old views.
		settings = openSettings(main);
		for (int i = 0; i < 3; i++) {
			assertEquals(checked[i], ((CheckBox) settings.findViewById(BOXES[i])).isChecked());
			assertEquals(positions[i], ((Spinner) settings.findViewById(SPINNERS[i])).getSelectedItemPosition());
		}
		for (int i = 0; i < 4; i++) {
			assertEquals(typed[i], text(settings.getWindow().getDecorView(), FIELDS[i]));
		}
		assertEquals(View.VISIBLE, settings.findViewById(R.id.trManage).getVisibility());
		((CheckBox) settings.findViewById(R.id.cbEnableSpecificRecord)).setChecked(false);
		assertEquals(View.GONE, settings.findViewById(R.id.trManage).getVisibility());
		// Unchecking the box both hides Manage and writes "false" for AUTO_RECORD_LIST, with no
		// Save pressed.
		assertEquals("false", App.setting(Settings.AUTO_RECORD_LIST));
	}

	@Test
	public void storageChangeBrowsesCreatesAFolderAndDoneStoresIt() {
		String root = SetupTest.sdcard(tmp);
		assertTrue(new File(root, "Music").mkdirs());
		// The browser starts at the external storage root, read once into a static field; under
		// Robolectric every test has a new root, so point it at this test's.
		ReflectionHelpers.setStaticField(SlidingSettingsActivity.class, "folder", root);
		Activity settings = openSettings(App.launchAfterSetup());
		View screen = settings.getWindow().getDecorView();
		settings.findViewById(R.id.btnChange).performClick();
		assertEquals(2, page(settings));
		ListView list = (ListView) settings.findViewById(R.id.lstStorageSelect);
		// This root is a temporary folder, not "/", so the list starts with a ".." entry.
		assertEquals("..", SetupTest.names(list).get(0));

		SetupTest.tap(list, "Music");
		// Folder paths are shown with a trailing slash.
		assertEquals(root + "Music/", text(screen, R.id.txt_the_current_folder));
		settings.findViewById(R.id.btn_create).performClick();
		// Creates Calls inside Music, the folder the browser shows at this point.
		SetupTest.createFolder("Calls");
		assertEquals("Successfull folder creation", ShadowToast.getTextOfLatestToast());
		SetupTest.tap(list, "Calls");

		settings.findViewById(R.id.btn_done).performClick();
		// Done stores the chosen folder, trailing slash included, shows it in the storage field
		// and returns to page 0.
		assertEquals(root + "Music/Calls/", App.setting(Settings.STORAGE));
		assertEquals(root + "Music/Calls/", text(screen, R.id.edtStorageLocation));
		assertEquals(0, page(settings));
	}
}
