/*
 * Walks the whole first-run path once and prints each screen instead of asserting. It launches the
 * splash, lets its delay pass, steps through every wizard page, presses the shown Get started
 * button and starts each activity the app asks for, printing the visible texts of each. Then it
 * prints the lines of the app's log that contain "EXCEPTION". next consumes the started-activity
 * queue, so each call must follow the app's own startActivity; print and findShown walk the view
 * tree depth-first and skip hidden views.
 */
package com.dratanix.myautoclubgeneric;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnovia.g2.core.AltBeaconMonitor;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.stubserver.ClubServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app in its host (Robolectric) from the launcher, against the back-end replacement,
 * and prints what each screen shows. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AltBeaconMonitor.class)	// the manifest's class itself, not the tests' TestAltBeaconMonitor
@LazyApplication(LazyLoad.ON)
public class StartApp {

	@Test
	public void start() throws Exception {
		// the host: a phone with Bluetooth LE, set before Robolectric creates the app
		Map<String, Boolean> features = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "systemFeatureList");
		features.put(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// The shared stub back end, stopped in the finally block even when a step throws.
		ClubServer server = ClubServer.shared();
		try {
			Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
			print(splash);
			// Runs the splash's delayed routing so it starts the wizard.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			Activity wizard = next();
			ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
			for (int page = 0; page < pager.getAdapter().getCount(); page++) {
				// Each page is made current and the looper idled before printing, so its views
				// exist and are shown.
				pager.setCurrentItem(page, false);
				ShadowLooper.idleMainLooper();
				print(wizard);
			}
			// A depth-first search for the first shown view with this id, because findViewById
			// could return a copy on a page that is not visible.
			View getStarted = findShown(wizard.getWindow().getDecorView(), R.id.btnGetStarted);
			getStarted.performClick();
			next();
			ShadowLooper.idleMainLooper();
			// peek leaves the queue alone, so a start the main screen makes in turn is launched
			// only when one exists.
			if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
				next();
			}
			// the app's own log: any exception it caught on the way
			for (String line : Files.readAllLines(Paths.get(Utils.logFilePath))) {
				if (line.contains("EXCEPTION")) {
					System.out.println("[log] " + line);
				}
			}
		} finally {
			server.stop();
		}
	}

	/** Starts the activity that the app started last, and prints it. */
	private static Activity next() {
		// Removes the start from the queue; with nothing queued the intent is null and classOf
		// fails with a NullPointerException.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
		ShadowLooper.idleMainLooper();
		print(activity);
		return activity;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// The unchecked cast holds because the component names an activity class the app
			// started.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static View findShown(View view, int id) {
		// A match must also be shown, so a hidden copy of the id is passed over for a later
		// visible one.
		if (view.getId() == id && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findShown(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		// Reached when neither this view nor any descendant is a shown match.
		return null;
	}

	private static void print(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		// Prints, for example, "[screen] ...MainActivity | title: App | texts: [Welcome] [Next]".
		System.out.println("[screen] " + activity.getClass().getName() + " | title: " + activity.getTitle() + " | texts:" + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		// isShown checks the view and its ancestors, so a hidden group's whole subtree is skipped.
		if (!view.isShown()) {
			return;
		}
		// Empty TextViews, including buttons without a label, are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
