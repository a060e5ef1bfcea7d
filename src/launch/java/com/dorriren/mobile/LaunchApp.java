/*
 * Drives one launch test. It prepares the emulated device once, then starts the app twice through
 * its launcher intent. Each time it follows the splash screen to the activity that screen opens,
 * reports a location fix and advances the main looper by one synchronisation period. It then
 * prints the screen's class name and visible texts. settle() is the shared pump: every step that
 * starts an activity or reports a location calls it, so posted messages and AsyncTask results
 * arrive before the next step reads the screen.
 */
package com.dorriren.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorriren.mobile.synchronize.DataSyncrhonizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app as a device would: the stand-ins from stubs/ (AppRunner), the device's part (SD card, Play
 * services, a location fix), then SplashActivity from the manifest's launcher intent, and prints
 * what the screen it opens shows. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(AppRunner.class)
public class LaunchApp {

	/**
	 * The position start() reports once the splash screen has handed over, in decimal degrees.
	 */
	public static final double LATITUDE = 40.4168, LONGITUDE = -3.7038;

	@Test
	public void launch() throws Exception {
		prepareDevice(true, true);
		// The device is prepared only once, so the second start runs against whatever the first
		// left behind in the application.
		for (int start = 1; start <= 2; start++) {
			Activity screen = start();
			System.out.println("== Start " + start + ": " + screen.getClass().getSimpleName());
			for (String text : texts(screen.getWindow().getDecorView())) {
				System.out.println("   " + text);
			}
		}
	}

	/** The device's part: SD card, Play services installed or not, a location fix. */
	public static void prepareDevice(boolean sdCard, boolean playServices) {
		ShadowEnvironment.setExternalStorageState(sdCard ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		// Without playServices no package is installed, so the package manager reports the package
		// as absent.
		if (playServices) {
			PackageInfo info = new PackageInfo();
			info.packageName = "com.google.android.gms";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		// GPS is enabled in either case, but no fix exists until locationFix() reports one.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Reports a location fix as the device's GPS would. */
	public static void locationFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// An accuracy of 10 and the current time make the fix look precise and fresh to any
		// listener that checks them.
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE))
				.simulateLocation(location);
		// Gives listeners on the main looper, and any task they start, time to act on the fix.
		settle(300);
	}

	/** Starts SplashActivity through the launcher intent and follows it to the activity it opens. */
	public static Activity start() {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher activity declared in the manifest; build() reads its component name.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = build(launcher);
		// Waits up to 5 s of wall time, pumping the looper in 100 ms steps, for the splash screen
		// to start its next activity; getNextStartedActivity() consumes that intent.
		long end = System.currentTimeMillis() + 5000;
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			settle(100);
		}
		// If nothing is started within 5 s, the splash screen itself is the result.
		if (next == null) return splash;
		Activity opened = build(next);
		// The fix comes after the opened activity is set up, so it reaches any listener that
		// activity registered.
		locationFix(LATITUDE, LONGITUDE);
		// the synchroniser's next round, now with a position
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DataSyncrhonizer.SYNC_PERIOD));
		// Lets tasks started by that round finish and post their results back.
		settle(1500);
		return opened;
	}

	public static Activity build(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start, postCreate, resume and visible.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			settle(200);
			return controller.get();
		} catch (ClassNotFoundException e) {
			// An activity class named in an intent but absent from the classpath ends the test.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper, its clock in step, for the given time and on while an AsyncTask is still
	 * running (15 s at most), so that background answers reach the screens.
	 */
	public static void settle(long millis) {
		// The loop always runs at least once. Each pass advances the looper clock by 20 ms and
		// sleeps 20 ms of wall time, so looper time keeps pace with real time. After millis it
		// keeps going while the AsyncTask pool has an active thread, for at most 15 s more.
		// Example: settle(200) while a task runs for 1 s takes about 50 passes.
		long end = System.currentTimeMillis() + millis;
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait at once and skips the final idle.
				return;
			}
		} while (System.currentTimeMillis() < end || (tasks.getActiveCount() > 0 && System.currentTimeMillis() < end + 15000));
		// Runs whatever the last pass left queued for the current time, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown text views under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// A hidden view, or one with no visible area on screen, contributes nothing, and neither
		// do its children.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return texts;
		// Empty text views are skipped. A view's own text comes before its children's texts, so
		// the list is in pre-order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
