/*
 * Drives the setup, login and settings screens under Robolectric against a local backup server
 * started for each test on a temporary folder. The SERVER setting points at that server. Each test
 * clicks through the real dialogs, takes the dialog that follows with nextDialog and checks its
 * title and message, then checks what the app stored and what the server holds. The error tests
 * change the server setting, stop the server or remove the active network.
 */
package com.lorbera.icr;

import static com.lorbera.icr.testing.Backup.message;
import static com.lorbera.icr.testing.Backup.nextDialog;
import static com.lorbera.icr.testing.Backup.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.lorbera.icr.IcrDBSettings.Settings;
import com.lorbera.icr.IcrXmlParser.RegisterInfo;
import com.lorbera.icr.testing.App;
import com.lorbera.icr.testing.Backup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Properties;

/** Register and log in on the backup server (the stand-in in stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Each test gets a fresh data folder, so accounts registered in one test do not carry into the
	 * next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Backup backup;

	@Before
	public void setUp() throws Exception {
		// The server starts first so its URL exists, then the app is launched, then SERVER is
		// pointed at that URL.
		backup = new Backup(tmp.newFolder());
		App.launch();
		App.setting(Settings.SERVER, backup.url());
	}

	@After
	public void tearDown() {
		// Also runs when a test has already stopped the server itself.
		backup.server.stop();
	}

	@Test
	public void registerFromSetupStoresTheServersCredentialsAndOpensMain() {
		SetupActivity setup = setup();
		AlertDialog asked = register(setup, "ann@localhost");
		AlertDialog done = nextDialog(asked, 20000);

		// The account on the server is the reference. The password and PIN it generated must match
		// the app's settings, and the password must appear in the success message.
		Properties account = backup.server.account("ann@localhost");
		assertEquals("Ann Marie", account.getProperty("firstname"));
		assertEquals("IMPI Backup", title(done));
		assertTrue(message(done).contains(account.getProperty("password")));
		assertEquals("ann@localhost", App.setting(Settings.USERNAME));
		assertEquals(account.getProperty("password"), App.setting(Settings.PASSWORD));
		assertEquals(account.getProperty("pin"), App.setting(Settings.PIN));
		assertEquals("Ann Marie", App.setting(Settings.FIRSTNAME));
		assertEquals("false", App.setting(Settings.FIRST_RUN));

		// Confirming the success dialog must start MainActivity and finish the setup screen. The
		// intent is checked after App.idle.
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		assertEquals(MainActivity.class.getName(),
				started().getComponent().getClassName());
		assertTrue(setup.isFinishing());
	}

	@Test
	public void registeringAHeldAddressShowsError2() throws Exception {
		// Registering the address on the server first makes the app's attempt a duplicate, which
		// the server answers with error 2. FIRST_RUN stays "true", so a failed registration does
		// not complete setup.
		backup.register("Bob", "Day", "ann@localhost");
		SetupActivity setup = setup();
		AlertDialog error = nextDialog(register(setup, "ann@localhost"), 20000);

		assertEquals("Error: 2", title(error));
		assertEquals("The address ann@localhost is already registered.", message(error));
		assertEquals("true", App.setting(Settings.FIRST_RUN));
	}

	@Test
	public void loginFromSetupStoresTheNamesAndEndsFirstRun() throws Exception {
		// The "+" in the address checks that it survives encoding in the login query.
		RegisterInfo held = backup.register("Ann Marie", "Lee", "ann+x@localhost");
		SetupActivity setup = setup();
		setup.findViewById(R.id.btnLogin).performClick();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		type(popup, R.id.txtUsername, held.getUsername());
		type(popup, R.id.txtPassword, held.getPassword());
		type(popup, R.id.txtPin, held.getPin());
		popup.findViewById(R.id.btnOk).performClick();
		AlertDialog done = nextDialog(popup, 10000);

		assertEquals("IMPI Backup", title(done));
		assertEquals("Logged in as ann+x@localhost. Welcome back, Ann Marie.", message(done));
		assertEquals("Ann Marie", App.setting(Settings.FIRSTNAME));
		assertEquals("Lee", App.setting(Settings.LASTNAME));
		assertEquals("false", App.setting(Settings.FIRST_RUN));
	}

	/** A DNS lookup slower than 2.5 s: here every background task starts 3 s late. */
	@Test
	public void registerWaitsForASlowDomainLookup() {
		// Each background task runs on a new thread after a 3000 ms sleep, and an interrupt does
		// not stop it. The 20000 ms wait leaves room, so the success dialog must still appear when
		// the request starts 3 s late.
		ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(() -> {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			r.run();
		}).start());
		assertEquals("IMPI Backup", title(nextDialog(register(setup(), "ann@localhost"), 20000)));
	}

	/** A mistyped server: a URI that is not valid, an unknown scheme, a port out of range. */
	@Test
	public void loginAndRegisterWithAMistypedServerShowTheNetworkError() {
		SetupActivity setup = setup();
		// "local host" has a space and is not a valid URI, "htp" is not a known scheme, and 99999
		// is above the largest port, 65535. Each must produce the network-error message for both
		// login and registration.
		for (String server : new String[] { "http://local host/", "htp://localhost/", "http://localhost:99999/" }) {
			App.setting(Settings.SERVER, server);
			setup.findViewById(R.id.btnLogin).performClick();
			AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
			popup.findViewById(R.id.btnOk).performClick();
			assertTrue(message(nextDialog(popup, 10000)).startsWith("Network error detected"));
			assertTrue(message(nextDialog(register(setup, "ann@localhost"), 20000)).startsWith("Network error detected"));
		}
	}

	/** Settings > Save: good login, wrong PIN, server stopped, no network. */
	@Test
	public void settingsSaveLogsInOrShowsWhatWentWrong() throws Exception {
		// With FIRST_RUN "false", the launched MainActivity is used directly and its Settings
		// button opens the settings screen.
		RegisterInfo held = backup.register("Ann", "Lee", "ann@localhost");
		App.setting(Settings.FIRST_RUN, "false");
		MainActivity main = App.launch();
		main.findViewById(R.id.btnSettings).performClick();
		// The settings activity is built from the intent the button fired, as the app would start
		// it.
		Intent open = started();
		SlidingSettingsActivity settings = Robolectric.buildActivity(SlidingSettingsActivity.class, open)
				.setup().get();
		type(settings, R.id.editUsername, held.getUsername());
		type(settings, R.id.editPassword, held.getPassword());
		type(settings, R.id.editPin, held.getPin());

		// Each save passes in the previous reply dialog, so nextDialog must return a newer one
		// instead of the same dialog again.
		AlertDialog reply = save(settings, null);
		assertEquals("IMPI Backup", title(reply));
		assertEquals("Ann", App.setting(Settings.FIRSTNAME));
		assertEquals("Lee", App.setting(Settings.LASTNAME));

		// A PIN with a leading "x" gets error 1, yet the setting keeps the PIN as typed.
		type(settings, R.id.editPin, "x" + held.getPin());
		reply = save(settings, reply);
		assertEquals("Error: 1", title(reply));
		assertEquals("Wrong username, password or PIN.", message(reply));
		assertEquals("x" + held.getPin(), App.setting(Settings.PIN));

		// With the server stopped the connection fails. The title is the plain "Error" of the
		// network-error path.
		backup.server.stop();
		reply = save(settings, reply);
		assertEquals("Error", title(reply));
		assertTrue(message(reply).startsWith("Network error detected"));

		// With no active network the reply differs from a failed connection: its title is "Network
		// Error" and its text is the no_network string.
		shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		reply = save(settings, reply);
		assertEquals("Network Error", title(reply));
		assertEquals(settings.getString(R.string.no_network), message(reply));
	}

	private SetupActivity setup() {
		return Robolectric.buildActivity(SetupActivity.class, started()).setup().get();
	}

	/** Register popup with a name and an address; the address has no dot, so Yes is asked for. */
	private static AlertDialog register(SetupActivity setup, String email) {
		setup.findViewById(R.id.btnRegister).performClick();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		type(popup, R.id.txtName, "Ann Marie");
		type(popup, R.id.txtLastname, "Lee");
		type(popup, R.id.txtEmail, email);
		popup.findViewById(R.id.btnOk).performClick();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(setup.getString(R.string.is_email_correct), message(asked));
		// Confirms the address. The confirmation dialog is returned so callers can wait for the
		// reply dialog that follows it.
		asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return asked;
	}

	/**
	 * Each call takes the next recorded started-activity intent, so calls must follow the launches
	 * in order.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static AlertDialog save(SlidingSettingsActivity settings, AlertDialog before) {
		settings.findViewById(R.id.btnSave).performClick();
		return nextDialog(before, 10000);
	}

	private static void type(AlertDialog d, int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}
}
