/*
 * Robolectric test of the first launch: MainActivity finds setup not done, creates phonelog.db,
 * starts SetupActivity and finishes itself. Skip in the wizard stores FIRST_RUN as "false" and
 * starts MainActivity, and a second launch shows the Phone and Dictaphone tabs. The record button
 * is hidden on the Phone tab and shown with its divider once tab 1 is selected.
 */
package com.lorbera.icr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorbera.icr.testing.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallOpensSetupThenSkipShowsBothTabs() {
		MainActivity first = App.launch();
		Intent setup = shadowOf((Activity) first).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
		// The first MainActivity finishes itself, so only the wizard remains.
		assertTrue(first.isFinishing());
		assertTrue(RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("phonelog.db").toFile().exists());

		SetupActivity wizard = Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
		wizard.findViewById(R.id.btnSkip).performClick();
		assertEquals("false", App.setting(IcrDBSettings.Settings.FIRST_RUN));
		Intent next = shadowOf(wizard).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// A new launch reads FIRST_RUN, now "false", and shows the tabs instead of the wizard.
		MainActivity main = App.launch();
		assertEquals(2, main.getTabHost().getTabWidget().getTabCount());
		assertEquals("Phone", ((TextView) main.getTabHost().getTabWidget().getChildTabViewAt(0)
				.findViewById(R.id.tabsText)).getText().toString());
		assertTrue(main.getLocalActivityManager().getActivity("Phone") instanceof CallRecordingActivity);
		assertTrue(((TextView) main.findViewById(R.id.versionName)).getText().toString().startsWith("v"));
		// Tab 0, the Phone tab, hides the record button; switching to tab 1 shows it.
		assertEquals(View.GONE, main.findViewById(R.id.img_btn_record).getVisibility());

		assertTrue(App.tab(main, 1) instanceof DictaphoneRecordingActivity);
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_btn_record).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_divider_1).getVisibility());
	}
}
