/*
 * Checks that GlobalDialog.createDialog, called with the application context rather than an
 * activity, starts the GlobalDialog activity and that it shows a dialog with the given caption,
 * message and the icon of its type. The show helper takes the intent the call started and builds
 * the activity from it, so each test follows the same path the app does. The tests then close the
 * dialog by its OK button or by cancel and expect the activity to be finishing.
 */
package com.lorbera.icr.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbera.icr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** createDialog from any context shows the typed dialog; OK or cancel closes it. */
@RunWith(RobolectricTestRunner.class)
public class GlobalDialogTest {

	private GlobalDialog show(int type, String caption, String message) {
		Application app = RuntimeEnvironment.getApplication();
		GlobalDialog.createDialog(type, caption, message, app);
		Intent started = shadowOf(app).getNextStartedActivity();
		// An application context has no task of its own, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK; this assertion checks that createDialog sets it.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return Robolectric.buildActivity(GlobalDialog.class, started).setup().get();
	}

	@Test
	public void eachTypeShowsCaptionMessageAndItsIconAndOkCloses() {
		int[] types = { GlobalDialog.DIALOG_INFO, GlobalDialog.DIALOG_WARNING, GlobalDialog.DIALOG_ERROR };
		// The icons array runs parallel to types: index 0 pairs DIALOG_INFO with R.drawable.info,
		// index 1 pairs warning with warning, and index 2 pairs error with error.
		int[] icons = { R.drawable.info, R.drawable.warning, R.drawable.error };
		for (int i = 0; i < types.length; i++) {
			GlobalDialog activity = show(types[i], "Caption " + i, "Message " + i);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Caption " + i, ((TextView) dialog.findViewById(R.id.txtCaption)).getText().toString());
			assertEquals("Message " + i, ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
			ImageView icon = (ImageView) dialog.findViewById(R.id.iIcon);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			dialog.findViewById(R.id.btnOk).performClick();
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void cancelClosesIt() {
		GlobalDialog activity = show(GlobalDialog.DIALOG_ERROR, "Caption", "Message");
		ShadowDialog.getLatestDialog().cancel();
		// Dialog.cancel sends its cancel message through a handler, so the main looper has to be
		// idled before the activity can be seen finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
