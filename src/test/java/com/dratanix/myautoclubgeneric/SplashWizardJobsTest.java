/*
 * Drives the splash activity, MainActivity in this package, and the slide-pager wizard under
 * Robolectric. It checks that the splash routes the first start to the wizard and later starts to
 * the core main screen, through preference flags. It checks that the club splash image is
 * downloaded from the stub server once and read from its file afterwards, and that the wizard's
 * paging, Back handling, Get started button and restored page work. Static Utils fields link these
 * runs, so setUp clears them before each test.
 */
package com.dratanix.myautoclubgeneric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.content.pm.ActivityInfo;
import android.support.v4.view.ViewPager;

import com.telnovia.g2.core.FileSystem;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubInfoForMemberContract;
import com.telnovia.stubserver.ClubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Splash and first-screen routing, and the intro wizard. */
@RunWith(RobolectricTestRunner.class)
public class SplashWizardJobsTest {

	private Application app;

	@Before
	public void setUp() {
		// Robolectric's application, shared by every activity each test builds.
		app = RuntimeEnvironment.getApplication();
		// The splash reads these statics; clearing them keeps one test's bitmap or club info out
		// of the next.
		Utils.CLUB_SPLASHSCREEN_BITMAP = null;
		Utils.clubInfoForMember = null;
	}

	private MainActivity launch() {
		// setup() runs create, start and resume, like a launch from the launcher.
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Moves the paused main looper's clock on by 2 seconds, so delayed work the splash posted
		// runs before the asserts.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return splash;
	}

	/** The first start runs the wizard once; later starts open the main screen. */
	@Test
	public void firstStartRunsWizardLaterStartsOpenMainScreen() {
		MainActivity first = launch();
		assertEquals(SplashScreenSlidePagerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(first.isFinishing());
		// The first launch must clear the wizard flag, whose default here is true, or the second
		// launch would show the wizard again.
		assertFalse(Utils.getPreferences_Boolean(app, "NEED_FIRST_TIME_WIZARD_RUN", true));
		assertTrue(Utils.getPreferences_Boolean(app, "ASK_TO_TURN_ON_BLUETOOTH", false));

		MainActivity later = launch();
		// The later start uses startActivityForResult, so it is read with
		// getNextStartedActivityForResult, and its request code is checked as well.
		ShadowActivity.IntentForResult main = shadowOf(later).getNextStartedActivityForResult();
		assertEquals(com.telnovia.g2.core.MainActivity.class.getName(), main.intent.getComponent().getClassName());
		assertEquals(MainActivity.requestCodeCloseActivity, main.requestCode);
		assertTrue(later.isFinishing());
	}

	/** With no image saved the club splash is downloaded and saved; the next start shows it from the file. */
	@Test
	public void clubSplashIsDownloadedThenShownFromFile() throws Exception {
		ClubServer server = ClubServer.shared();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8x8 PNG is enough for a decodable image that the splash can save and load.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		server.putFile("splash-a1.png", png.toByteArray());
		Utils.clubInfoForMember = new ClubInfoForMemberContract();
		Utils.clubInfoForMember.ClubLogo = "logo";
		// Turns the stub server's API base URL into its file URL, for example ".../api/" becomes
		// ".../files/splash-a1.png".
		Utils.clubInfoForMember.SplashScreenLink = server.url().replace("/api/", "/files/") + "splash-a1.png";
		FileSystem fs = new FileSystem(app);
		fs.initRootPath();
		File saved = new File(fs.getRootPathTelnovia() + "SplashScreenLink.png");
		// Removing the saved copy forces the splash down the download path.
		saved.delete();

		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No image has been fetched yet, so the first start cannot show a bitmap background.
		assertFalse(first.mainLayout.getBackground() instanceof BitmapDrawable);
		// The download finishes off the main thread, so the loop sleeps for real time and runs
		// main-looper work in turns, for at most 100 × 20 ms = 2 seconds.
		for (int i = 0; i < 100 && !saved.exists(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(saved.exists());

		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the file present, the next start decodes it into the static bitmap and uses it as
		// the background.
		assertNotNull(Utils.CLUB_SPLASHSCREEN_BITMAP);
		assertTrue(next.mainLayout.getBackground() instanceof BitmapDrawable);
	}

	/** Four pages; Back steps back a page, then leaves; "Get started" opens the main screen. */
	@Test
	public void wizardPagesBackAndGetStarted() throws Exception {
		SplashScreenSlidePagerActivity wizard = Robolectric.buildActivity(SplashScreenSlidePagerActivity.class).setup().get();
		ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		// turning the phone does not rebuild the pages: the wizard stays in portrait
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getPackageManager().getActivityInfo(wizard.getComponentName(), 0).screenOrientation);
		// false jumps without a smooth scroll, so the current item changes at once.
		pager.setCurrentItem(1, false);
		// On a page past the first, Back steps to the previous page and leaves the activity open.
		wizard.onBackPressed();
		assertEquals(0, pager.getCurrentItem());
		assertFalse(wizard.isFinishing());

		pager.setCurrentItem(3, false);
		// Lets the pager create page 3's view, so the button can be found below.
		ShadowLooper.idleMainLooper();
		// the last page is the one with the button
		pager.findViewById(R.id.btnGetStarted).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(com.telnovia.g2.core.MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(wizard.isFinishing());

		// A fresh wizard starts on page 0, where Back has no page to return to and finishes the
		// activity.
		SplashScreenSlidePagerActivity again = Robolectric.buildActivity(SplashScreenSlidePagerActivity.class).setup().get();
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}

	/** A wizard the system rebuilds (a restored process) shows the page it was on. */
	@Test
	public void rebuiltWizardKeepsItsPage() {
		ActivityController<SplashScreenSlidePagerActivity> wizard = Robolectric.buildActivity(SplashScreenSlidePagerActivity.class).setup();
		((ViewPager) wizard.get().findViewById(R.id.pager)).setCurrentItem(3, false);
		ShadowLooper.idleMainLooper();
		// recreate() saves instance state, destroys the activity and builds a new one from that
		// state, as the system does when it restores a process.
		wizard.recreate();
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) wizard.get().findViewById(R.id.pager);
		assertEquals(3, pager.getCurrentItem());
		// The button exists only on the last page, so finding it shows that page 3 is the one
		// displayed.
		assertNotNull(pager.findViewById(R.id.btnGetStarted));
	}
}
