/*
 * Robolectric tests for the BLE side: BleScannerService started by power and screen broadcasts,
 * with its wake-up alarm; BluetoothLeService reading the firmware version and a trip record over a
 * shadow GATT connection; the Bluetooth restart after repeated GATT or scan failures; and trips
 * and panic reports driven by beacon adverts. setUp resets the shared trip state, enables the
 * shadow adapter, sets BleScannerService.continueScanning and clears Utils.applicationBeaconMode,
 * all static, so that tests do not inherit each other's state. tearDown stops any scanner a test
 * started. Units are registered as VehicleProfile rows, and adverts are built as raw bytes and fed
 * either to the shadow scanner or straight to parseBeaconResults. Services the code starts are
 * found through UnitTripJobsTest.started and run by hand.
 */
package com.telnovia.g2.core.ble;

import static com.telnovia.g2.core.obd2.UnitTripJobsTest.packet;
import static com.telnovia.g2.core.obd2.UnitTripJobsTest.queuedMessageTypes;
import static com.telnovia.g2.core.obd2.UnitTripJobsTest.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.telnovia.g2.core.CallClubOnStressDialogActivity;
import com.telnovia.g2.core.comm.BluetoothLeService;
import com.telnovia.g2.core.obd2.OBD2;
import com.telnovia.g2.core.obd2.OBD2PacketService;
import com.telnovia.g2.core.obd2.UnitTripJobsTest;
import com.telnovia.g2.core.receivers.AlarmReceiver;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The BLE scanner, the unit read over GATT, beacon trips and the panic button. */
@RunWith(RobolectricTestRunner.class)
public class BleScanJobsTest {

	Application app;
	BluetoothAdapter adapter;
	/**
	 * The scanner started through startScanner, kept so tearDown can stop it; it stays null when a
	 * test builds none.
	 */
	ServiceController<BleScannerService> scanner;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		UnitTripJobsTest.resetTripState();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BleScannerService.continueScanning.set(true);
		ReflectionHelpers.setStaticField(Utils.class, "applicationBeaconMode", null);
	}

	@After
	public void tearDown() {
		if (scanner != null) {
			// The stop action goes through onStartCommand (start id 9) before the service is
			// destroyed.
			scanner.withIntent(new Intent(app, BleScannerService.class).setAction("com.telnovia.g2.core.ble.stopBleScanningService")).startCommand(0, 9).destroy();
		}
	}

	/**
	 * beaconType is stored as VehicleDeviceID; these tests use 0 for a unit read over GATT and 1
	 * for a beacon.
	 */
	static void saveUnit(String id, String vin, String unitId, int beaconType) {
		VehicleProfile vp = new VehicleProfile();
		vp.ID = id;
		vp.VIN = vin;
		vp.CarUnitID = unitId;
		vp.VehicleDeviceID = beaconType;
		VehicleProfileDAO.saveVehicleProfileToSQLiteDB(vp, RuntimeEnvironment.getApplication());
	}

	/** An iBeacon advert as the unit sends it: the app's prefix, then major (top bit = button pressed) and minor. */
	static byte[] advert(int major, int minor) {
		// 30 bytes: the 25-byte prefix at 0 to 24, major big-endian at 25 and 26, minor at 27 and
		// 28, and one closing byte at 29. For example, major 0x8001 puts 0x80 at byte 25 (top bit
		// set) and 0x01 at byte 26.
		byte[] r = new byte[30];
		byte[] prefix = {0x2, 0x1, 0x1a, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15, (byte) 0xd2, (byte) 0xc5, 0x6d, (byte) 0xb5,
				(byte) 0xdf, (byte) 0xfb, 0x48, (byte) 0xd2, (byte) 0xb0, 0x60, (byte) 0xd0, (byte) 0xf5, (byte) 0xa7, 0x10, (byte) 0x96, (byte) 0xe0};
		System.arraycopy(prefix, 0, r, 0, prefix.length);
		r[25] = (byte) (major >> 8);
		r[26] = (byte) major;
		r[27] = (byte) (minor >> 8);
		r[28] = (byte) minor;
		r[29] = (byte) 0xc5;
		return r;
	}

	ServiceController<BleScannerService> startScanner(Intent intent) {
		scanner = Robolectric.buildService(BleScannerService.class, intent).create().startCommand(0, 1);
		return scanner;
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Up to 400 rounds of idling the main looper and sleeping 5 ms, about two seconds, for
		// work that one idle does not finish.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		// Checking once more after the loop makes a condition that is still false fail the test.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent targets AlarmReceiver, or null; the
	 * screen-on check relies on the null.
	 */
	ShadowAlarmManager.ScheduledAlarm wakeUpAlarm() {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (a.operation != null && AlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void scannerRunsAndWakesByAlarmWithScreenOff() throws Exception {
		saveUnit("veh-e1", "1HGCM82633A0E1001", "e10001", 0);
		// The power-connected broadcast makes the app start the scanner, and the last recorded
		// start is the one used.
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		ShadowLooper.idleMainLooper();
		List<Intent> starts = started(BleScannerService.class);
		Intent start = starts.get(starts.size() - 1);
		assertEquals(Intent.ACTION_POWER_CONNECTED, start.getAction());
		startScanner(start);
		waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
		// The active scan has no filters, and mode 1 is ScanSettings.SCAN_MODE_BALANCED.
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanFilters().isEmpty());
		assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanSettings().getScanMode());

		// screen off without a charger: a 120 s wake-up alarm; it wakes the scanner, screen on cancels it
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		// The screen-off broadcast started the service again; delivering that intent to the
		// running scanner as start id 2 is what schedules the alarm.
		scanner.withIntent(started(BleScannerService.class).get(0)).startCommand(0, 2);
		ShadowAlarmManager.ScheduledAlarm alarm = wakeUpAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// The alarm fires exactly 120 000 ms after the current elapsed realtime.
		assertEquals(120_000, alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime());
		// Firing it runs AlarmReceiver, which starts the scanner with the wakeupService action.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		assertEquals("com.telnovia.g2.core.ble.wakeupService", started(BleScannerService.class).get(0).getAction());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		// Delivering the screen-on start to the scanner cancels the alarm.
		scanner.withIntent(started(BleScannerService.class).get(0)).startCommand(0, 3);
		assertNull(wakeUpAlarm());
	}

	@Test
	public void scannerIsIdleWithoutUnitAndRestartsAfterTaskRemoval() throws Exception {
		startScanner(new Intent(app, BleScannerService.class));
		// With no unit saved, the scanner schedules no periodic task, so mScheduledFuture stays
		// null.
		assertNull(ReflectionHelpers.getField(scanner.get(), "mScheduledFuture"));
		scanner.get().onTaskRemoved(new Intent());
		// Removing the task leaves a restart alarm for the scanner 5 s ahead.
		ShadowAlarmManager.ScheduledAlarm restart = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(5_000, restart.triggerAtTime - android.os.SystemClock.elapsedRealtime());
		assertEquals(BleScannerService.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
	}

	/** The unit's GATT characteristic: answers each command written to it. */
	static class UnitCharacteristic extends BluetoothGattCharacteristic {
		/**
		 * record is the packet the unit holds, reply is what getValue returns for the last
		 * command, and commands counts setValue calls.
		 */
		final byte[] record;
		byte[] reply;
		int commands;

		UnitCharacteristic(byte[] record) {
			super(UUID.fromString("ba04c4b2-892b-43be-b69c-5d13f2195392"), PROPERTY_READ | PROPERTY_WRITE | PROPERTY_NOTIFY, PERMISSION_READ | PERMISSION_WRITE);
			this.record = record;
		}

		@Override
		public boolean setValue(byte[] command) {
			commands++;
			if (Arrays.equals(command, OBD2.COMMAND_GET_FW_VERSION)) {
				// A fixed reply to the firmware command.
				reply = new byte[] {(byte) 0x80, (byte) 0x83, 10, 5, 4, 2, 1, 0, 0, 0, 0, 0};
			} else if (command[3] == 4) {
				// the record after its header, 16 bytes a part from the asked offset (in 4-byte words)
				int from = 2 + command[4] * 4;
				// For example, a 40-byte record asked at words 0, 4 and 8 starts at bytes 2, 18
				// and 34 and gives parts of 16, 16 and 6 bytes.
				int n = Math.min(16, record.length - from);
				// Four header bytes, the n data bytes and one trailing byte left zero; byte 2
				// holds n + 2.
				reply = new byte[n + 5];
				reply[0] = (byte) 0x80;
				reply[1] = (byte) 0x83;
				reply[2] = (byte) (n + 2);
				reply[3] = 4;
				System.arraycopy(record, from, reply, 4, n);
			}
			// Counting happens before delegating, so the written value is still stored as usual.
			return super.setValue(command);
		}

		@Override
		public byte[] getValue() {
			return reply;
		}
	}

	@Test
	public void yotiUnitIsReadOverGatt() throws Exception {
		String vin = "1HGCM82633A0E2001";
		saveUnit("veh-e2", vin, "0e0201", 0);
		BluetoothDevice unit = ShadowBluetoothDevice.newInstance("00:11:22:0E:02:01");
		// The shadow scanner reports this unit's address with major 1, minor 0x13 and RSSI -60.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(unit, ScanRecord.parseFromBytes(advert(0x0001, 0x0013)), -60, 0));
		startScanner(new Intent(app, BleScannerService.class).setAction("com.telnovia.g2.core.ble.keepAlive"));
		// the scanner clears the flag before it starts the service, so both are waited for
		List<Intent> le = new ArrayList<>();
		waitFor(() -> {
			le.addAll(started(BluetoothLeService.class));
			return !BleScannerService.continueScanning.get() && !le.isEmpty();
		});
		// The first command sent to the unit asks for its firmware version.
		assertArrayEquals(OBD2.COMMAND_GET_FW_VERSION, le.get(0).getByteArrayExtra("EXTRA_COMMAND"));

		// Running the started intent makes the service connect to the device, which creates the
		// shadow GATT read below.
		Robolectric.buildService(BluetoothLeService.class, le.get(0)).create().startCommand(0, 1);
		BluetoothGatt gatt = shadowOf(unit).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		UnitCharacteristic characteristic = new UnitCharacteristic(packet(0x02, vin, "0e0201", 0, 4321));
		service.addCharacteristic(characteristic);
		shadowOf(gatt).addDiscoverableService(service);
		// A successful connection leads to service discovery and the command exchange; ten idles
		// let the chained callbacks run.
		shadowOf(unit).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
		}

		assertEquals("2.4", Utils.getPreferences_String(app, "KEY_FW_VERSION", ""));
		assertEquals(2 * (1 + 3), characteristic.commands);	// firmware, then the record in 3 parts (each value set twice)
		// The read record goes to OBD2PacketService with the unit id and a name that contains the
		// VIN; scanning is then allowed again and GATT is disconnected.
		Intent packetIntent = started(OBD2PacketService.class).get(0);
		assertEquals("0e0201", packetIntent.getStringExtra("OBD2_PACKET_EXTRA_FULL_UNIT_ID"));
		assertTrue(packetIntent.getStringExtra("obd2PacketExtraName").contains(vin));
		assertTrue(BleScannerService.continueScanning.get());
		assertFalse(shadowOf(gatt).isConnected());
	}

	@Test
	public void failedGattConnectionsStartBluetoothRecovery() {
		BluetoothDevice unit = ShadowBluetoothDevice.newInstance("00:11:22:0E:02:09");
		// Both values are static, so they are reset before the three failures are counted.
		Utils.bluetoothGattErrorCount.set(0);
		Utils.restartingBluetooth = false;
		Robolectric.buildService(BluetoothLeService.class, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, unit)
				.putExtra("EXTRA_COMMAND", OBD2.COMMAND_GET_FW_VERSION)).create().startCommand(0, 1);
		for (int i = 0; i < 3; i++) {
			// Status 133 with a disconnect, three times in a row, sets restartingBluetooth and
			// turns the adapter off.
			shadowOf(unit).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
		}
		assertTrue(Utils.restartingBluetooth);
		assertFalse(adapter.isEnabled());
		Utils.restartingBluetooth = false;
	}

	@Test
	public void fifteenScanFailuresRestartBluetooth() {
		Utils.restartingBluetooth = false;
		Utils.bluetoothScanErrorCount.set(0);
		// Built directly rather than through the service, so its scan callback can be pulled out
		// by reflection and driven.
		BleScannerLollipop scan = new BleScannerLollipop(new Handler(Looper.getMainLooper()), adapter, app);
		android.bluetooth.le.ScanCallback callback = ReflectionHelpers.getField(scan, "mScanCallback");
		callback.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_ALREADY_STARTED);	// not counted
		// Fourteen counted failures keep the adapter on; the fifteenth turns it off.
		for (int i = 0; i < 14; i++) {
			callback.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
		}
		assertTrue(adapter.isEnabled());
		callback.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
		assertFalse(adapter.isEnabled());
		assertTrue(Utils.restartingBluetooth);
		Utils.restartingBluetooth = false;
	}

	@Test
	public void beaconTripAndPanicButton() throws Exception {
		// A beacon-type unit (1) with no VIN.
		saveUnit("veh-e4", "", "0e0401", 1);
		BluetoothDevice beacon = ShadowBluetoothDevice.newInstance("00:11:22:0E:04:01");
		BleScanner scan = new BleScannerLollipop(new Handler(Looper.getMainLooper()), adapter, app);

		// too far from the beacon: nothing starts
		assertTrue(scan.parseBeaconResults(beacon, advert(0x0001, 0x0010), -90));
		assertNull(Utils.currentTripObj);

		// At -60 the same advert starts a trip, adds the unit to the beacon trip map and makes the
		// vehicle current.
		assertTrue(scan.parseBeaconResults(beacon, advert(0x0001, 0x0010), -60));
		assertNotNull(Utils.currentTripObj);
		assertTrue(Utils.beaconTripMapContains(app, "0e0401"));
		assertEquals("veh-e4", Utils.getPreferences_String(app, "KEY_CURRENT_GID", ""));

		// the button: one panic report per press
		scan.parseBeaconResults(beacon, advert(0x8001, 0x0010), -60);
		scan.parseBeaconResults(beacon, advert(0x8001, 0x0010), -60);
		assertEquals(Arrays.asList(MessageDataType.MESSAGE_TRIP_START.Value, MessageDataType.ROAD_SIDE_STRESS_HW.Value), queuedMessageTypes());
		// while the stress request is pending the member can call the club
		assertEquals(CallClubOnStressDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// not seen for over 10 minutes: the scan's end closes the trip
		Utils.setPreferences_String(app, "KEY_BEACON_TRIP_MAP", "{\"0e0401\":" + (System.currentTimeMillis() - 11 * 60 * 1000) + "}");
		scan.stopScan(app);
		assertNull(Utils.currentTripObj);
		assertFalse(Utils.beaconTripMapContains(app, "0e0401"));
		assertEquals(MessageDataType.MESSAGE_TRIP_END.Value, (int) queuedMessageTypes().get(2));
	}
}
