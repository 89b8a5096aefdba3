/*
 * Drives the app's Bluetooth receivers with shutdown, boot and adapter-state broadcasts and checks
 * the adapter, the static Utils flags, the services started and the alarms scheduled. Each
 * broadcast is followed by idling the main looper so the receivers finish before anything is
 * asserted. setUp leaves the adapter on, the member registered and no recovery in progress,
 * because the receivers ignore state changes before registration and handle an OFF state
 * differently right after a recovery.
 */
package com.telnovia.g2.core.receivers;

import static com.telnovia.g2.core.obd2.UnitTripJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.telnovia.g2.core.ble.BleScannerService;
import com.telnovia.g2.core.user.profile.MemberBehaviorAnalyticsService;
import com.telnovia.g2.core.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The Bluetooth adapter kept on over shutdown and boot, its state changes and recovery. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothHousekeepingJobsTest {

	Application app;
	BluetoothAdapter adapter;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Utils.restartingBluetooth = false;
		Utils.setPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", true);
	}

	/**
	 * Broadcasts an adapter state change carrying the given BluetoothAdapter state constant, then
	 * runs the receivers.
	 */
	void state(int state) {
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void bluetoothOnAtShutdownIsOnAgainAfterBoot() {
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		ShadowLooper.idleMainLooper();
		// The shutdown broadcast does not power the adapter down here, so the test switches it off
		// to mimic the phone being off until boot.
		shadowOf(adapter).setEnabled(false);
		Utils.setPreferences_Boolean(app, "OBD2_TRIPEND_ALARM_MANAGER_IS_RUN", true);	// a trip was open

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertTrue(adapter.isEnabled());
		List<Intent> scans = started(BleScannerService.class);
		assertEquals(Intent.ACTION_BOOT_COMPLETED, scans.get(scans.size() - 1).getAction());
		// The trip-end alarm should be due about 660000 ms, 11 minutes, after boot; the 5000 ms
		// tolerance absorbs time spent inside the test.
		ShadowAlarmManager.ScheduledAlarm tripEnd = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(TripEndAlarmManagerBroadcastReceiver.class.getName(), shadowOf(tripEnd.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(660_000, tripEnd.triggerAtTime - System.currentTimeMillis(), 5_000);

		// off at shutdown: left off at the next boot
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		ShadowLooper.idleMainLooper();
		shadowOf(adapter).setEnabled(false);
		// Written after the shutdown broadcast, this overrides whatever shutdown stored, so boot
		// sees the adapter as having been off.
		Utils.setPreferences_Boolean(app, "BLUETOOTH_ON_AT_SHUTDOWN", false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void adapterStateChangesAreReportedAndRecoveryReenables() {
		state(BluetoothAdapter.STATE_ON);
		assertTrue(Utils.isBluetoothOn);
		// A reported ON state also starts device discovery.
		assertTrue(adapter.isDiscovering());
		Intent on = started(MemberBehaviorAnalyticsService.class).get(0);
		assertEquals("true", on.getStringExtra("KEY_MEMBER_BEHAVIOR_ANALYTICS_VALUE"));

		// a recovery switches the adapter off; its off state switches it on again, unreported
		Utils.startBluetoothRecover(app);
		assertFalse(adapter.isEnabled());
		state(BluetoothAdapter.STATE_OFF);
		// Switched back on because this OFF follows a recovery; the recovery flag ends cleared and
		// nothing is reported.
		assertTrue(adapter.isEnabled());
		assertFalse(Utils.restartingBluetooth);
		assertTrue(started(MemberBehaviorAnalyticsService.class).isEmpty());

		// the user switches it off: reported, left off
		shadowOf(adapter).setEnabled(false);
		state(BluetoothAdapter.STATE_OFF);
		assertFalse(adapter.isEnabled());
		assertFalse(Utils.isBluetoothOn);
		assertEquals("false", started(MemberBehaviorAnalyticsService.class).get(0).getStringExtra("KEY_MEMBER_BEHAVIOR_ANALYTICS_VALUE"));

		// before registration the receiver does nothing
		Utils.setPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", false);
		state(BluetoothAdapter.STATE_ON);
		// Still false from the user switching off, which shows this ON broadcast was ignored.
		assertFalse(Utils.isBluetoothOn);
		assertTrue(started(MemberBehaviorAnalyticsService.class).isEmpty());
	}
}
