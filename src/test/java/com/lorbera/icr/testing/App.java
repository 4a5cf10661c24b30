package com.lorbera.icr.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.lorbera.icr.IcrDBSettings;
import com.lorbera.icr.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does and reads or sets what a user would. */
public final class App {

	private App() {
	}

	/** MainActivity from the launcher; on a fresh install it creates the databases and opens setup. */
	public static MainActivity launch() {
		Object thread = ReflectionHelpers.callStaticMethod(ActivityThread.class, "currentActivityThread");
		ReflectionHelpers.setField(thread, "mSystemContext",
				((ContextWrapper) RuntimeEnvironment.getApplication()).getBaseContext());
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
		return controller.setup().get();
	}

	/** A fresh install taken through setup with Skip: MainActivity with its tabs. */
	public static MainActivity launchAfterSetup() {
		launch();
		setting(IcrDBSettings.Settings.FIRST_RUN, "false");
		return launch();
	}

	/** Shows tab i (0 Phone, 1 Dictaphone) and returns the activity it holds. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(MainActivity main, int i) {
		main.getTabHost().setCurrentTab(i);
		idle();
		return (T) main.getLocalActivityManager().getActivity(main.getTabHost().getCurrentTabTag());
	}

	public static void setting(IcrDBSettings.Settings type, String value) {
		IcrDBSettings db = new IcrDBSettings(RuntimeEnvironment.getApplication());
		db.openDataBase();
		db.setSettings(type, value);
		db.close();
	}

	public static String setting(IcrDBSettings.Settings type) {
		IcrDBSettings db = new IcrDBSettings(RuntimeEnvironment.getApplication());
		db.openDataBase();
		String value = db.getSettings(type);
		db.close();
		return value;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks finish on their own threads). */
	public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMillis + " ms");
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}
}
