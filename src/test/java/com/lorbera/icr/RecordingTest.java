/*
 * Drives phone-state and outgoing-call broadcasts, the floating record button, the recorder
 * service and both dictaphone screens under Robolectric. It checks which services the app starts
 * and stops, which notifications and overlay views exist, and what lands in the recordings
 * database. The framework never runs services here: a test pops the intent the app asked for,
 * builds the service from it, and sets the running-services list so the app sees it running. The
 * call tests add a call-log row for the call before the phone goes idle.
 */
package com.lorbera.icr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorbera.icr.testing.App;
import com.lorbera.icr.testing.CallLogStandIn;
import com.lorbera.icr.testing.ContactsStandIn;
import com.lorbera.icr.util.GlobalVariables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/** Recording: calls, the floating button, the recorder, the dictaphones. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CallLogStandIn.RealCalls.class)
public class RecordingTest {
	/**
	 * Storage folder setting. The recorder's filename extra is relative to it, so stored paths are
	 * STORAGE plus that name.
	 */
	private static final String STORAGE = "/sdcard/icr/";
	private static final String NUMBER = "0821234567";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A static flag outlives each test in the same JVM, so it is reset before every test.
		GlobalVariables.isDictaphoneOn = false;
		Robolectric.buildContentProvider(CallLogStandIn.class).create(CallLog.AUTHORITY);
		// an earlier call in the log (CallMonitor reads the newest row as soon as it listens)
		CallLogStandIn.addCall(app.getContentResolver(), "0830000000", CallLog.Calls.OUTGOING_TYPE,
				System.currentTimeMillis() - 60000, 10);
		ContactsStandIn.register();
		App.launchAfterSetup();
		App.setting(IcrDBSettings.Settings.STORAGE, STORAGE);
	}

	private void phone(String state, String number) {
		Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		i.putExtra(TelephonyManager.EXTRA_STATE, state);
		i.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		app.sendBroadcast(i);
		// Idles so that receivers, and whatever they post, run before the test checks anything.
		App.idle();
	}

	/** What the phone's running-services list holds. */
	private void running(Class<?>... services) {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (Class<?> c : services) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, c);
			list.add(info);
		}
		// Replaces the whole list, so running() with no classes means no service runs.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
	}

	private Intent started(Class<?> service) {
		Intent i = shadowOf(app).getNextStartedService();
		// Consumes the next started-service intent. No intent, or one for a different class, fails
		// the assertion.
		assertEquals(service.getName(), i == null ? null : i.getComponent().getClassName());
		return i;
	}

	/** The app has asked the phone to stop this service (since the last look). */
	private void stopped(Class<?> service) {
		List<String> names = new ArrayList<String>();
		// Drains every stop request queued so far, so a later call sees only new stops.
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
			names.add(i.getComponent().getClassName());
		}
		assertTrue(names.toString(), names.contains(service.getName()));
	}

	private static Intent check(Intent i, int source, int type) {
		// Defaults of -1 make a missing extra fail. Calls expect VOICE_CALL with type 0, and
		// dictations expect MIC with type 1.
		assertEquals(source, i.getIntExtra("audiosource", -1));
		assertEquals(type, i.getIntExtra("type", -1));
		return i;
	}

	/** Runs the recorder service the app asked for (source and type checked). */
	private ServiceController<AudioRecorderService> recorder(Intent i, int source, int type) {
		check(i, source, type);
		// startCommand(0, 1) passes flags 0 and start id 1.
		return Robolectric.buildService(AudioRecorderService.class, i).create().startCommand(0, 1);
	}

	/** The recording notifications posted (CallMonitor posts its own too). */
	private List<Notification> notifications() {
		List<Notification> list = new ArrayList<Notification>();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// Counts only notifications titled with now_recording, leaving out CallMonitor's own.
			if (app.getString(R.string.now_recording).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				list.add(n);
			}
		}
		return list;
	}

	/** The floating record buttons shown over other windows. */
	private List<View> buttons() {
		List<View> list = new ArrayList<View>();
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// Every view added to the window manager, filtered to the record button class.
		for (View v : wm.getViews()) {
			if (v instanceof RecordButtonView) {
				list.add(v);
			}
		}
		return list;
	}

	private Cursor calls() {
		IcrDBRecordings db = new IcrDBRecordings(app);
		db.openDataBase();
		Cursor c = db.getRecordingsEntries();
		// The cursor starts on the first row. Tests read columns 2 (date), 5 (direction), 6
		// (number) and 7 (file path).
		c.moveToFirst();
		return c;
	}

	private static String today() {
		// Matches the stored call date format and uses the host clock.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
	}

	private static int pixel(View v) {
		Bitmap b = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Samples one point inside the drawn button and drops the alpha byte, leaving a 0xRRGGBB
		// value to compare.
		return b.getPixel(24, 24) & 0xffffff;
	}

	@Test
	public void autoRecordRecordsTheCallAndThePhoneTabListsIt() {
		// With auto record left as setup leaves it, going off hook starts the recorder directly.
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
		Intent start = started(AudioRecorderService.class);
		ServiceController<AudioRecorderService> rec = recorder(start,
				MediaRecorder.AudioSource.VOICE_CALL, 0);
		running(AudioRecorderService.class);
		String file = start.getStringExtra("filename");
		assertEquals(1, notifications().size());

		// the newest call-log row is the call
		CallLogStandIn.addCall(app.getContentResolver(), NUMBER, CallLog.Calls.INCOMING_TYPE,
				System.currentTimeMillis(), 30);
		// Idle, once the call-log row exists, asks the recorder to stop. Destroying it clears the
		// notification, and the call is stored.
		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		stopped(AudioRecorderService.class);
		rec.destroy();
		running();
		assertTrue(notifications().isEmpty());

		CallRecordingActivity tab = App.tab(App.launch(), 0);
		// One call gives one day group. Its header shows the raw number, since it has no contact,
		// and today's date.
		ExpandableListAdapter list = tab.lvRecordings.getExpandableListAdapter();
		assertEquals(1, list.getGroupCount());
		View row = list.getGroupView(0, false, null, tab.lvRecordings);
		assertEquals(NUMBER, ((TextView) row.findViewById(R.id.txtMSISDN)).getText().toString());
		assertEquals(android.text.format.DateFormat.format("dd MMMM yyyy", new Date()).toString(),
				((TextView) row.findViewById(R.id.txtDate)).getText().toString());
		Cursor c = calls();
		// The row holds today's date, direction in, the number and the full path under STORAGE.
		assertEquals(today(), c.getString(2));
		assertEquals("in", c.getString(5));
		assertEquals(NUMBER, c.getString(6));
		assertEquals(STORAGE + file, c.getString(7));
	}

	@Test
	public void outgoingCallIsStoredWithTheDialledNumber() {
		// The dialled number arrives only in the outgoing-call broadcast, since off hook below
		// carries null. The stored row must still hold that number with direction out.
		Intent out = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		out.putExtra(Intent.EXTRA_PHONE_NUMBER, "0831112222");
		app.sendBroadcast(out);
		App.idle();
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		ServiceController<AudioRecorderService> rec = recorder(started(AudioRecorderService.class),
				MediaRecorder.AudioSource.VOICE_CALL, 0);
		running(AudioRecorderService.class);
		CallLogStandIn.addCall(app.getContentResolver(), "0831112222", CallLog.Calls.OUTGOING_TYPE,
				System.currentTimeMillis(), 5);
		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		rec.destroy();
		Cursor c = calls();
		assertEquals(1, c.getCount());
		assertEquals("out", c.getString(5));
		assertEquals("0831112222", c.getString(6));
	}

	@Test
	public void recordButtonTapRecordsAndGoesWhenTheCallEnds() {
		// With auto record off, going off hook starts the floating button service instead of the
		// recorder.
		App.setting(IcrDBSettings.Settings.AUTO_RECORD, "false");
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
		ServiceController<RecordButtonService> button = Robolectric.buildService(
				RecordButtonService.class, started(RecordButtonService.class)).create().startCommand(0, 1);
		running(RecordButtonService.class);
		assertEquals(1, buttons().size());
		View view = buttons().get(0);
		// Before a tap the button draws 0x808080, and no recorder has been asked for. peek leaves
		// the queue untouched.
		assertEquals(0x808080, pixel(view));
		assertTrue(shadowOf(app).peekNextStartedService() == null);

		view.performClick();
		// The tap changes the drawn colour to 0x2e7d32 and starts the recorder.
		assertEquals(0x2e7d32, pixel(view));
		ServiceController<AudioRecorderService> rec = recorder(started(AudioRecorderService.class),
				MediaRecorder.AudioSource.VOICE_CALL, 0);
		running(RecordButtonService.class, AudioRecorderService.class);
		assertEquals(1, notifications().size());

		CallLogStandIn.addCall(app.getContentResolver(), NUMBER, CallLog.Calls.INCOMING_TYPE,
				System.currentTimeMillis(), 30);
		// Idle stops both services, and destroying the button service removes its overlay view.
		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		stopped(RecordButtonService.class);
		button.destroy();
		assertTrue(buttons().isEmpty());
		stopped(AudioRecorderService.class);
		rec.destroy();
		assertTrue(notifications().isEmpty());
		Cursor c = calls();
		assertEquals(1, c.getCount());
		assertEquals(NUMBER, c.getString(6));
		assertEquals("in", c.getString(5));
	}

	@Test
	public void recordButtonTakesTouchesDrawsAndATapAgainStopsRecording() {
		App.setting(IcrDBSettings.Settings.AUTO_RECORD, "false");
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, NUMBER);
		Robolectric.buildService(RecordButtonService.class, started(RecordButtonService.class)).create().startCommand(0, 1);
		View view = buttons().get(0);
		// TYPE_PHONE lets the overlay float above other windows. willNotDraw must be false, or the
		// view's own drawing would be skipped.
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) view.getLayoutParams()).type);
		assertFalse(view.willNotDraw());
		view.performClick();
		started(AudioRecorderService.class);
		// A second tap on the same view stops the recorder it started.
		view.performClick();
		stopped(AudioRecorderService.class);

		// the same view inflated from a layout
		View inflated = new RecordButtonView(app, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.visibility, "invisible").build());
		// The attribute-set constructor honours standard attributes such as visibility and draws
		// the same idle colour.
		assertEquals(View.INVISIBLE, inflated.getVisibility());
		assertFalse(inflated.willNotDraw());
		assertEquals(0x808080, pixel(inflated));
	}

	@Test
	public void rulesRecordTheirNumbersAtOnceAndDisablingStopsAll() {
		App.setting(IcrDBSettings.Settings.AUTO_RECORD, "false");
		// With the rule list on and auto record off, a number with a rule records at once and any
		// other number gets the button.
		App.setting(IcrDBSettings.Settings.AUTO_RECORD_LIST, "true");
		IcrDBRecordingRules rules = new IcrDBRecordingRules(app);
		rules.openDataBase();
		// The rule stores NUMBER in its first field, while incoming numbers carry a +27 prefix, so
		// matching cannot be exact.
		rules.setRulesEntry(new String[] { NUMBER, "", "", "", "0", "Ann", "1" });
		rules.close();

		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "+27821234567");
		check(started(AudioRecorderService.class), MediaRecorder.AudioSource.VOICE_CALL, 0);
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "+27831112222");
		started(RecordButtonService.class);

		// With recording disabled, neither number starts any service.
		App.setting(IcrDBSettings.Settings.ENABLE_RECORDING, "false");
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "+27821234567");
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "+27831112222");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void findNumberMatchesTheLastNineDigits() {
		IcrDBRecordingRules rules = new IcrDBRecordingRules(app);
		rules.openDataBase();
		rules.setRulesEntry(new String[] { NUMBER, "", "", "", "0", "Ann", "1" });
		// Both 0821234567 and +27821234567 end in 821234567. ...599 and ...500 differ in their
		// last digits. The test also expects 1234567 to match, 7654321 not to, and null to match.
		assertTrue(rules.findNumber("+27821234567"));
		assertFalse(rules.findNumber("+27821234599"));
		assertFalse(rules.findNumber("00000000000000000000821234500"));
		assertTrue(rules.findNumber("1234567"));
		assertFalse(rules.findNumber("7654321"));
		assertTrue(rules.findNumber(null));
		rules.close();
	}

	@Test
	public void dictaphoneTabRecordsAndListsTheRecording() {
		MainActivity main = App.launch();
		DictaphoneRecordingActivity tab = App.tab(main, 1);
		ImageButton record = (ImageButton) main.findViewById(R.id.img_btn_record);
		final ViewFlipper vf = (ViewFlipper) tab.findViewById(R.id.ViewFlipper);
		record.performClick();
		// the tab starts the service from a thread of its own
		App.idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 5000);
		Intent start = started(AudioRecorderService.class);
		ServiceController<AudioRecorderService> rec = recorder(start, MediaRecorder.AudioSource.MIC, 1);
		running(AudioRecorderService.class);
		// Child 1 of the flipper shows the recording's file name, and child 0 holds the list.
		App.idleUntil(() -> vf.getDisplayedChild() == 1, 5000);
		String file = start.getStringExtra("filename");
		assertEquals(file, ((TextView) tab.findViewById(R.id.txtName)).getText().toString());

		record.performClick();
		stopped(AudioRecorderService.class);
		rec.destroy();
		running();
		App.idleUntil(() -> vf.getDisplayedChild() == 0, 5000);
		assertEquals(1, tab.lvRecordings.getAdapter().getCount());
		View row = tab.lvRecordings.getAdapter().getView(0, null, tab.lvRecordings);
		assertEquals("Dictaphone Recording", ((TextView) row.findViewById(R.id.label)).getText().toString());
		// The row's time is characters 11 to 18 of the file name with dashes turned to colons: a
		// name starting 2013-04-07 14-05-32 gives 14:05:32.
		assertEquals(file.substring(11, 19).replace('-', ':'),
				((TextView) row.findViewById(R.id.dateTime)).getText().toString());
	}

	@Test
	public void backOnTheDictaphoneTabStopsTheRecording() {
		MainActivity main = App.launch();
		DictaphoneRecordingActivity tab = App.tab(main, 1);
		final ViewFlipper vf = (ViewFlipper) tab.findViewById(R.id.ViewFlipper);
		main.findViewById(R.id.img_btn_record).performClick();
		// The service is never built here. Only the running list says it runs, which is enough for
		// Back to ask for a stop.
		running(AudioRecorderService.class);
		App.idleUntil(() -> vf.getDisplayedChild() == 1, 5000);
		// Back is sent as a full key press, down then up.
		main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		stopped(AudioRecorderService.class);
		running();
		App.idleUntil(() -> vf.getDisplayedChild() == 0, 5000);
		// Back while recording stops the recording instead of leaving the app, and clears the
		// dictaphone flag.
		assertFalse(main.isFinishing());
		assertFalse(com.lorbera.icr.util.GlobalVariables.isDictaphoneOn);
	}

	@Test
	public void dictaphoneScreenRecordsUntilStop() {
		DictaphoneActivity screen = Robolectric.buildActivity(DictaphoneActivity.class).setup().get();
		Button button = (Button) screen.findViewById(R.id.btnRecord);
		Chronometer timer = (Chronometer) screen.findViewById(R.id.chronotimer);
		assertEquals("Record", button.getText().toString());
		button.performClick();
		Intent start = started(AudioRecorderService.class);
		recorder(start, MediaRecorder.AudioSource.MIC, 1);
		assertEquals(start.getStringExtra("filename"),
				((TextView) screen.findViewById(R.id.txtName)).getText().toString());
		// Advancing the clock by 3 seconds and idling lets the chronometer tick to 00:03.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		App.idle();
		assertEquals("00:03", timer.getText().toString());

		button.performClick();
		stopped(AudioRecorderService.class);
		// A second tap stops the recorder and closes this screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void recorderUsesTheSettingsShowsTheNotificationAndStoresTheEntry() {
		// All three settings are 1. The asserts expect format and encoder to pass through as 1,
		// and channel setting 1 to give 2 channels.
		App.setting(IcrDBSettings.Settings.OUTPUT_FORMAT, "1");
		App.setting(IcrDBSettings.Settings.AUDIO_ENCODER, "1");
		App.setting(IcrDBSettings.Settings.CHANNEL, "1");
		DictaphoneActivity screen = Robolectric.buildActivity(DictaphoneActivity.class).setup().get();
		Button button = (Button) screen.findViewById(R.id.btnRecord);
		button.performClick();
		Intent start = started(AudioRecorderService.class);
		ServiceController<AudioRecorderService> rec = recorder(start, MediaRecorder.AudioSource.MIC, 1);
		String location = STORAGE + start.getStringExtra("filename");

		// Reads the service's private recorder field through reflection to inspect its shadow
		// state.
		MediaRecorder mr = ReflectionHelpers.getField(rec.get(), "audioRecorder");
		ShadowMediaRecorder shadow = Shadow.extract(mr);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
		assertEquals(location, shadow.getOutputPath());
		assertEquals(1, shadow.getOutputFormat());
		assertEquals(1, shadow.getAudioEncoder());
		assertEquals(2, shadow.getAudioChannels());
		Notification n = notifications().get(0);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(app.getString(R.string.now_recording), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(location, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		button.performClick();
		Timer seconds = ReflectionHelpers.getField(rec.get(), "tSeconds");
		rec.destroy();
		// Scheduling on a cancelled Timer throws IllegalStateException, so this proves destroy
		// cancelled the seconds timer.
		assertThrows(IllegalStateException.class, () -> seconds.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
		// Destroy also releases the recorder and removes the notification. The dictaphone entry
		// keeps the full path in column 7.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
		assertTrue(notifications().isEmpty());
		IcrDBRecordings db = new IcrDBRecordings(app);
		db.openDataBase();
		Cursor c = db.getDictaphoneEntries();
		c.moveToFirst();
		assertEquals(1, c.getCount());
		assertEquals(location, c.getString(7));
		db.close();
	}

	@Test
	public void recorderRestartedWithoutAnIntentStops() {
		ServiceController<AudioRecorderService> rec = Robolectric.buildService(AudioRecorderService.class).create();
		// A null intent gets START_NOT_STICKY back, and the service stops itself.
		assertEquals(Service.START_NOT_STICKY, rec.get().onStartCommand(null, 0, 1));
		assertTrue(shadowOf(rec.get()).isStoppedBySelf());
		rec.destroy();
	}
}
