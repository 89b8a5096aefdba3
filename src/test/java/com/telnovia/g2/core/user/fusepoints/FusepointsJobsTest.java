/*
 * Tests fusepoint events reported through UserFusepointsActionService, whose broadcast updates the
 * static Utils.userFusepointsObject and the fusepoints file. It also tests
 * UserFusepointsEarnedActivity, which shows the points and closes itself on a delay. Because every
 * report writes through that static object, setUp creates it again before each test.
 */
package com.telnovia.g2.core.user.fusepoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.utils.Utils;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Fusepoints awarded for good behaviour, kept in the fusepoints file, and the earned dialog. */
@RunWith(RobolectricTestRunner.class)
public class FusepointsJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Utils.userFusepointsObject = Utils.initUserFusepointsObject(app);
	}

	/** Reports an event as the app does: through UserFusepointsActionService, whose broadcast reaches the receiver. */
	private void report(int type) {
		Intent start = new Intent(app, UserFusepointsActionService.class).putExtra(UserFusepointsObject.CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE, type);
		// handleIntent runs the service on the test thread, and the following looper idle delivers
		// its broadcast, so report returns only after the file has been written.
		Robolectric.buildIntentService(UserFusepointsActionService.class, start).create().handleIntent();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void roadSideRequestEarnsFivePointsKeptInTheFile() {
		report(UserFusepointsEventEnum.POSITIVE_ROAD_SIDE_REQUESTED_EVENT.Value);
		report(UserFusepointsEventEnum.POSITIVE_TEXT_BLOCKED_EVENT.Value);
		FusepointsCredits saved = Utils.loadUserFusepointsObjectFromFile(app).getFusepointsCredits();
		// After one report of each event, each count equals that event's PointStatics value. This
		// holds only while these counts start at zero in the file.
		assertEquals(PointStatics.POSITIVE_ROAD_SIDE_REQUESTED, saved.getRoadSideRequestsCount());
		assertEquals(PointStatics.POSITIVE_TEXT_BLOCKED, saved.getTextsBlockedCount());
		// The in-memory object matches the file, which shows that the write goes through the
		// shared static object.
		assertEquals(PointStatics.POSITIVE_ROAD_SIDE_REQUESTED, Utils.userFusepointsObject.getFusepointsCredits().getRoadSideRequestsCount());
	}

	/** An unknown event type earns nothing; without a loaded object nothing is written. */
	@Test
	public void unknownEventOrNoObjectEarnsNothing() {
		// Type 42 matches no UserFusepointsEventEnum value. The five counts summed to zero show
		// that no event was credited.
		report(42);
		FusepointsCredits saved = Utils.loadUserFusepointsObjectFromFile(app).getFusepointsCredits();
		assertEquals(0, saved.getRoadSideRequestsCount() + saved.getTextsBlockedCount() + saved.getVehicleMessagesTripEndCount()
				+ saved.getNotificationPickCount() + saved.getCarErrorsReportedCount());
		// The delete must succeed, which proves the unknown event still left a file behind. This
		// step also clears the file for the null-object case.
		assertTrue(Utils.getUserFusepointsObjectFile(app).delete());
		Utils.userFusepointsObject = null;
		report(UserFusepointsEventEnum.POSITIVE_TRIP_END_EVENT.Value);
		assertNull(Utils.loadUserFusepointsObjectFromFile(app));
		// The static object is restored so that later tests find a loaded object.
		Utils.userFusepointsObject = Utils.initUserFusepointsObject(app);
	}

	@Test
	public void earnedDialogShowsThePointsAndClosesAfterThreeSeconds() {
		// The "VALUE" extra is the point count placed between the two message strings. With 5 the
		// text is start, newline, "5 ", then end.
		Intent start = new Intent(app, UserFusepointsEarnedActivity.class).putExtra("VALUE", 5);
		UserFusepointsEarnedActivity dialog = Robolectric.buildActivity(UserFusepointsEarnedActivity.class, start).setup().get();
		assertEquals(app.getString(R.string.fusepoints_earned_dialog_msg_start) + "\n5 " + app.getString(R.string.fusepoints_earned_dialog_msg_end),
				((TextView) dialog.findViewById(R.id.tvValues)).getText().toString());
		assertFalse(dialog.isFinishing());
		// The main clock is advanced by three seconds. The activity is not finishing before this
		// step and is finishing after it.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(dialog.isFinishing());
	}
}
