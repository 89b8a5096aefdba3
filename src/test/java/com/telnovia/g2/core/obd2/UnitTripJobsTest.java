package com.telnovia.g2.core.obd2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.comm.BluetoothDeviceHandler;
import com.telnovia.g2.core.comm.BluetoothService;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.location.GPSUpdateService;
import com.telnovia.g2.core.roadside.AccidentDetectService;
import com.telnovia.g2.core.sqLite.SQLiteDBHelper;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The unit's packets over classic Bluetooth, into trips. */
@RunWith(RobolectricTestRunner.class)
public class UnitTripJobsTest {

	/**
	 * Command bytes for trip start, status report and trip end; the event sits in the high nibble.
	 */
	static final int START = 0x02, STATUS = 0x12, END = 0x82;

	Application app;

	/**
	 * A data record as the unit sends it (OBD2Packet's layout): header, length, command (event in the high
	 * nibble), 44 data bytes (unit id, VIN, trip number, alerts, odometer, speeds...), DTC bytes, checksum.
	 */
	public static byte[] packet(int command, String vin, String unitId, int alerts, int odometer, String... dtcs) {
		// Size is 48 fixed bytes, plus a count byte and 5 bytes per trouble code when any are
		// given, plus the checksum. With one code that is 48 + 6 + 1 = 55 bytes, so the length
		// byte is 52.
		byte[] p = new byte[48 + (dtcs.length > 0 ? 1 + 5 * dtcs.length : 0) + 1];
		p[0] = (byte) 0x80;
		p[1] = (byte) 0x83;
		p[2] = (byte) (p.length - 3);
		p[3] = (byte) command;
		// The unit ID is parsed as hex. Its lower two bytes go right after the command and its
		// high byte at index 44, so "0e0301" gives 0x03, 0x01 and 0x0e.
		int unit = Integer.parseInt(unitId, 16);
		p[4] = (byte) (unit >> 8);
		p[5] = (byte) unit;
		// Copies exactly 17 VIN bytes; a shorter VIN would throw.
		System.arraycopy(vin.getBytes(), 0, p, 6, 17);
		p[24] = 7;
		p[28] = (byte) alerts;
		p[29] = (byte) (odometer >> 8);
		p[30] = (byte) odometer;
		p[34] = 30;
		p[36] = 90;
		p[44] = (byte) (unit >> 16);
		if (dtcs.length > 0) {
			// The high bit marks that trouble codes follow; the low bits hold their count. Each
			// code is copied as its first 5 ASCII bytes.
			p[48] = (byte) (0x80 | dtcs.length);
			for (int i = 0; i < dtcs.length; i++) {
				System.arraycopy(dtcs[i].getBytes(), 0, p, 49 + 5 * i, 5);
			}
		}
		// The last byte is the XOR of every byte before it, header included.
		for (int i = 0; i < p.length - 1; i++) {
			p[p.length - 1] ^= p[i];
		}
		return p;
	}

	public static void saveVehicle(String id, String vin, String unitId) {
		VehicleProfile vp = new VehicleProfile();
		vp.ID = id;
		vp.VIN = vin;
		vp.CarUnitID = unitId;
		VehicleProfileDAO.saveVehicleProfileToSQLiteDB(vp, RuntimeEnvironment.getApplication());
	}

	/** The started services of the given class, in order. */
	public static List<Intent> started(Class<?> service) {
		List<Intent> found = new ArrayList<>();
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
				found.add(i);
			}
		}
		return found;
	}

	/** The vehicle messages queued for the server, by type. */
	public static List<Integer> queuedMessageTypes() {
		List<Integer> types = new ArrayList<>();
		// Only vehicle messages are collected; other request types in the queue are skipped.
		for (QueueElementObject q : Utils.messagesQueue.getQueue()) {
			if (q.requestType == RequestType.SEND_VEHICLE_MESSAGE) {
				types.add(q.bundle.getInt("VEHICLE_MESSAGE_TYPE"));
			}
		}
		return types;
	}

	public static void resetTripState() {
		// The queue is created and then emptied, so a test sees only messages queued during that
		// test.
		Utils.initMessageQueue(RuntimeEnvironment.getApplication());
		Utils.messagesQueue.getQueue().clear();
		Utils.currentTripObj = null;
		Utils.lastOBD2Packet = null;
		Utils.isAddCarButtonPressed = false;
		Utils.isTechMode = false;
		Utils.cloudSentResetEngineLight = false;
		OBD2Helper.isStartStopRun = false;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resetTripState();
		// Storing trips is allowed, so trips produce rows in statistics_trips_info.
		Utils.setPreferences_Boolean(app, "KEY_PERMIT_STORE_TRIPS", true);
	}

	static void handle(Intent intent) {
		// Runs the intent service's work synchronously on the test thread instead of on its worker
		// thread.
		Robolectric.buildIntentService(OBD2PacketService.class, intent).create().get().onHandleIntent(intent);
	}

	static void feed(OBD2Packet packet, boolean autoEnd) {
		// Starts the packet service as the app does, then handles every OBD2PacketService start
		// that results.
		OBD2Helper.startOBD2PacketService(RuntimeEnvironment.getApplication(), packet, autoEnd, "");
		for (Intent i : started(OBD2PacketService.class)) {
			handle(i);
		}
	}

	static OBD2Packet parse(byte[] bytes) throws Exception {
		OBD2Packet p = new OBD2Packet();
		p.initObject(bytes);
		return p;
	}

	static int count(String sql, String... args) {
		// All three resources are closed in reverse order. The result is the first column of the
		// first row, which suits a count(*) query.
		try (SQLiteDBHelper h = new SQLiteDBHelper(RuntimeEnvironment.getApplication()); SQLiteDatabase db = h.getReadableDatabase();
				Cursor c = db.rawQuery(sql, args)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	// --- the unit over classic Bluetooth -----------------------------------------------------------

	/** The unit's side of the RFCOMM link: what the app wrote, answered with the given reply. */
	static byte[] reply(BluetoothSocket socket, byte[] answer) throws Exception {
		ShadowBluetoothSocket s = shadowOf(socket);
		if (answer != null) {
			s.getInputStreamFeeder().write(answer);
			s.getInputStreamFeeder().flush();
		}
		InputStream sink = s.getOutputStreamSink();
		for (int i = 0; i < 400 && sink.available() == 0; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		byte[] cmd = new byte[sink.available()];
		sink.read(cmd);
		return cmd;
	}

	@Test
	public void unitOverClassicBluetoothStartsTrip() throws Exception {
		String vin = "1HGCM82633A0E3001";
		saveVehicle("veh-e3", vin, "0e0301");
		// The club member must be registered for the connection to start the service.
		Utils.setPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", true);
		BluetoothDevice unit = ShadowBluetoothDevice.newInstance("00:11:22:33:E3:01");
		shadowOf(unit).setName("OBDII");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(unit));

		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, unit));
		ShadowLooper.idleMainLooper();
		// The device's MAC is stored without colons.
		assertEquals("00112233E301", Utils.BLUETOOTH_DEVICE_MAC_ADDRESS);
		Intent serviceIntent = started(BluetoothService.class).get(0);
		BluetoothService service = Robolectric.buildService(BluetoothService.class, serviceIntent).create().startCommand(0, 1).get();
		BluetoothSocket socket = socketOf(service);

		assertArrayEquals(OBD2.COMMAND_GET_FW_VERSION, reply(socket, null));
		byte[] fw = {(byte) 0x80, (byte) 0x83, 10, 5, 3, 1, 2, 0, 0, 0, 0, 0};
		// After the firmware reply, the app asks for data; only the command byte is compared. The
		// same firmware reply is stored as version "1.3".
		assertEquals(OBD2.COMMAND_GET_DATA[3], reply(socket, fw)[3]);
		assertEquals("1.3", Utils.getPreferences_String(app, "KEY_FW_VERSION", ""));
		reply(socket, packet(START, vin, "0e0301", 0, 1200));
		ShadowLooper.idleMainLooper();
		// A trip-start packet ends the exchange, and the app closes the socket.
		assertFalse(socket.isConnected());

		for (Intent i : started(OBD2PacketService.class)) {
			handle(i);
		}
		assertEquals(1, count("select count(*) from statistics_trips_info where vehicleId = ?", "veh-e3"));
		assertEquals(vin, Utils.getPreferences_String(app, "CURRENT_VIN", ""));
		assertEquals("veh-e3", Utils.getPreferences_String(app, "KEY_CURRENT_GID", ""));
		assertEquals(Arrays.asList(MessageDataType.MESSAGE_TRIP_START.Value), queuedMessageTypes());
		// Starting the trip starts GPS tracking once and schedules the trip-end alarm.
		assertEquals(1, started(GPSUpdateService.class).size());
		assertNotNull(shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm());

		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, unit));
		ShadowLooper.idleMainLooper();
		// Disconnecting the unit stops the Bluetooth service.
		assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// asked for a unit that is not paired, the handler reports that nothing connected
		BluetoothDeviceHandler handler = ReflectionHelpers.getField(service, "mBluetoothDeviceHandler");
		// The string passed is the name and MAC on separate lines; a MAC that isn't bonded yields
		// false.
		assertFalse(handler.initBluetooth("OBDII\n00:11:22:33:E3:02"));
	}

	@Test
	public void statusAndEndPacketsCloseTheTrip() throws Exception {
		String vin = "1HGCM82633A0E5001";
		saveVehicle("veh-e5", vin, "0e0501");
		feed(parse(packet(START, vin, "0e0501", 0, 1000)), false);
		// a plain status report is kept in the trip but not sent; one with a trouble code is sent
		feed(parse(packet(STATUS, vin, "0e0501", 0, 1010)), false);
		feed(parse(packet(STATUS, vin, "0e0501", 0, 1020, "P0301")), false);
		feed(parse(packet(END, vin, "0e0501", 0, 1030)), false);

		assertEquals(Arrays.asList(MessageDataType.MESSAGE_TRIP_START.Value, MessageDataType.MESSAGE_STATUS_REPORT.Value,
				MessageDataType.MESSAGE_TRIP_END.Value), queuedMessageTypes());
		// The finished trip is stored with an end time and a maximum speed of 90.
		assertEquals(1, count("select count(*) from statistics_trips_info where vehicleId = ? and tripEnd is not null and maxSpeed = 90", "veh-e5"));
		assertNull(Utils.currentTripObj);
		// Ending the trip clears both the trip in memory and its stored copy, and marks the
		// trip-end alarm as not running.
		assertEquals("", Utils.getPreferences_String(app, "CURRENT_TRIP_OBJECT", ""));
		assertFalse(Utils.getPreferences_Boolean(app, "OBD2_TRIPEND_ALARM_MANAGER_IS_RUN", true));
	}

	@Test
	public void unknownUnitIsIgnoredAndAddCarModeOnlyBroadcasts() throws Exception {
		// No vehicle profile has this unit or VIN, so the packet starts no trip and queues
		// nothing.
		byte[] bytes = packet(START, "1HGCM82633A0E5999", "0e0599", 0, 1000);
		feed(parse(bytes), false);
		assertEquals(0, count("select count(*) from statistics_trips_info"));
		assertTrue(queuedMessageTypes().isEmpty());

		// In add-car mode the same packet only broadcasts MESSAGE_ADD_NEW_CAR and still writes no
		// trip. The loop keeps the last such broadcast.
		Utils.isAddCarButtonPressed = true;
		feed(parse(bytes), false);
		ShadowLooper.idleMainLooper();
		Intent newCar = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("MESSAGE_ADD_NEW_CAR".equals(i.getAction())) {
				newCar = i;
			}
		}
		assertNotNull(newCar);
		assertEquals(0, count("select count(*) from statistics_trips_info"));
	}

	@Test
	public void silentUnitEndsTripByAlarm() throws Exception {
		String vin = "1HGCM82633A0E6001";
		saveVehicle("veh-e6", vin, "0e0601");
		feed(parse(packet(START, vin, "0e0601", 0, 2000)), false);
		android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// The trip-end alarm is set about 660 000 ms, or 11 minutes, ahead, with 5 s of tolerance
		// for the time the test takes.
		assertEquals(660_000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 5_000);

		Utils.lastOBD2Packet = null;	// as after a restart: the last packet comes from the preferences
		// Firing the alarm starts the packet service with the auto-trip-end flag. Each such start
		// is checked for the flag and handled.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		for (Intent i : started(OBD2PacketService.class)) {
			assertTrue(i.getBooleanExtra("OBD2_PACKET_EXTRA_IS_AUTO_TRIP_END", false));
			handle(i);
		}
		assertEquals(Arrays.asList(MessageDataType.MESSAGE_TRIP_START.Value, MessageDataType.MESSAGE_TRIP_END.Value), queuedMessageTypes());
		assertEquals(1, count("select count(*) from statistics_trips_info where vehicleId = ? and tripEnd is not null", "veh-e6"));
		assertNull(Utils.currentTripObj);
	}

	// --- follow-up commands of the unit session (the state machine behind BLE and SPP) --------------

	/** The app's link to the unit: records what OBD2 sends and whether it closed the link. */
	static class Link extends android.os.Handler {
		/**
		 * Each payload of a message with what == 3 is recorded, and a message with what == 10
		 * marks the link closed. The array is cloned, so later changes to the sender's buffer
		 * cannot alter the record.
		 */
		final List<byte[]> sent = new ArrayList<>();
		boolean closed;

		Link() {
			super(android.os.Looper.getMainLooper());
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 3) {
				sent.add(((byte[]) msg.obj).clone());
			} else if (msg.what == 10) {
				closed = true;
			}
		}

		byte[] last() {
			// Idles the looper first, so posted messages are handled before the last recorded
			// command is read. Throws if nothing was sent.
			ShadowLooper.idleMainLooper();
			return sent.get(sent.size() - 1);
		}
	}

	static OBD2 session(Link link, byte[] data) {
		OBD2 obd2 = new OBD2(RuntimeEnvironment.getApplication(), link);
		// Starts every session with the same firmware reply as the classic Bluetooth test, before
		// the data packet under test.
		obd2.onDataReceived(new byte[] {(byte) 0x80, (byte) 0x83, 10, 5, 3, 1, 2, 0, 0, 0, 0, 0});
		obd2.onDataReceived(data);
		return obd2;
	}

	@Test
	public void accidentDataIsDownloadedAndUploaded() throws Exception {
		String vin = "1HGCM82633A0E9001";
		saveVehicle("veh-e9", vin, "0e0901");
		feed(parse(packet(START, vin, "0e0901", 0, 3000)), false);
		Link link = new Link();
		// An alerts byte of 2 in a status packet is treated as an accident: it is queued as a
		// roadside accident message, and the app asks the unit for the accident data.
		OBD2 obd2 = session(link, packet(STATUS, vin, "0e0901", 2, 3000));
		for (Intent i : started(OBD2PacketService.class)) {
			handle(i);
		}
		assertEquals(Arrays.asList(MessageDataType.MESSAGE_TRIP_START.Value, MessageDataType.ROAD_SIDE_ACCIDENT_DETECTED.Value), queuedMessageTypes());
		assertEquals(3, link.last()[3]);	// COMMAND_GET_ACCIDENT_DATA
		for (int n = 1; n <= 4; n++) {
			// Builds the four parts of 127 bytes each. Bytes 6 to 125 are filled with the part
			// number.
			byte[] part = new byte[127];
			part[0] = (byte) 0x80;
			part[1] = (byte) 0x83;
			part[2] = 124;
			part[3] = 3;
			part[4] = 4;
			part[5] = (byte) n;
			Arrays.fill(part, 6, 126, (byte) n);
			obd2.onDataReceived(part);
		}
		assertEquals(4, link.last()[4]);	// each next packet asked for, up to the fourth
		assertEquals(4, link.sent.size() - 2);
		ShadowLooper.idleMainLooper();
		assertTrue(link.closed);
		Intent hw = started(AccidentDetectService.class).get(0);
		byte[] data = hw.getByteArrayExtra(AccidentDetectService.EXTRA_HW_DATA);
		// The collected data is the 120 filler bytes of each of the four parts, 4 × 120 = 480. The
		// last byte comes from the fourth part, so it is 4.
		assertEquals(480, data.length);
		assertEquals(4, data[479]);
		// Starting the service with the downloaded data queues it for upload.
		Robolectric.buildService(AccidentDetectService.class, hw).create().startCommand(0, 1);
		boolean queued = false;
		for (QueueElementObject q : Utils.messagesQueue.getQueue()) {
			queued |= q.requestType == RequestType.SEND_ACCIDENT_DATA_HW;
		}
		assertTrue(queued);
	}

	@Test
	public void engineLightResetOnCloudRequest() throws Exception {
		String vin = "1HGCM82633A0E1001";
		saveVehicle("veh-e10", vin, "0e1001");
		// A push message of type ResetEngineLight for this VIN. The service's handler is reached
		// by reflection, and it sets the cloud reset flag.
		Intent push = new Intent().putExtra("data", "{\"MessageType\":" + MessageDataType.ResetEngineLight.Value + ",\"Title\":\"Engine light\",\"Text\":\"Reset\",\"VIN\":\"" + vin + "\"}");
		Object gcm = Robolectric.buildIntentService(com.telnovia.g2.core.comm.GcmIntentService.class, push).create().get();
		ReflectionHelpers.callInstanceMethod(gcm, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, push));
		assertTrue(Utils.cloudSentResetEngineLight);

		Link link = new Link();
		OBD2 obd2 = session(link, packet(STATUS, vin, "0e1001", 0, 4000, "P0420"));
		// A status packet with a trouble code makes the app send command 7. The checksum is 7
		// because the command is its only byte. Sending it clears the flag.
		assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0x81, 2, 7, 7}, link.last());
		assertFalse(Utils.cloudSentResetEngineLight);
		// CURRENT_VIN is set before the unit answers; the queued reset report must contain this
		// VIN.
		Utils.setPreferences_String(app, "CURRENT_VIN", vin);
		// The unit's answer has status 0 and checksum 3 ^ 7 ^ 0 = 4. It closes the link and queues
		// exactly one engine-light-reset message.
		obd2.onDataReceived(new byte[] {(byte) 0x80, (byte) 0x83, 3, 7, 0, 4});
		ShadowLooper.idleMainLooper();
		assertTrue(link.closed);
		int resets = 0;
		for (QueueElementObject q : Utils.messagesQueue.getQueue()) {
			if (q.requestType == RequestType.SEND_VEHICLE_MESSAGE && q.bundle.getInt("VEHICLE_MESSAGE_TYPE") == MessageDataType.MESSAGE_ENGINE_LIGHT_RESETED.Value) {
				resets++;
				assertTrue(q.bundle.getString("VEHICLE_MESSAGE_GSON").contains(vin));
			}
		}
		assertEquals(1, resets);
	}

	@Test
	public void refusedEngineLightResetIsNotReported() throws Exception {
		String vin = "1HGCM82633A0E1002";
		saveVehicle("veh-e10b", vin, "0e1002");
		Utils.cloudSentResetEngineLight = true;
		Link link = new Link();
		OBD2 obd2 = session(link, packet(STATUS, vin, "0e1002", 0, 4000, "P0420"));
		assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0x81, 2, 7, 7}, link.last());
		// Status 1, checksum 3 ^ 7 ^ 1 = 5, means the unit refused, and no reset message may be
		// queued.
		obd2.onDataReceived(new byte[] {(byte) 0x80, (byte) 0x83, 3, 7, 1, 5});
		ShadowLooper.idleMainLooper();
		for (QueueElementObject q : Utils.messagesQueue.getQueue())
			assertFalse(q.bundle.getInt("VEHICLE_MESSAGE_TYPE") == MessageDataType.MESSAGE_ENGINE_LIGHT_RESETED.Value);
	}

	@Test
	public void unitOdometerIsSetFromProfileAndSniffedOdometerSaved() throws Exception {
		String vin = "1HGCM82633A0E1101";
		saveVehicle("veh-e11", vin, "0e1101");
		VehicleProfile vp = VehicleProfileDAO.loadSingleVehicleProfileFromDB("veh-e11", null, null, app);
		// Flags the profile for a hardware odometer update with 70 000, which the next trip start
		// must send to the unit.
		vp.IsNeedHWOdometerUpdate = true;
		vp.vehicleDetailsPreventiveContract.TripsMiles = 70000;
		VehicleProfileDAO.saveVehicleProfileToSQLiteDB(vp, app);

		Link link = new Link();
		OBD2 obd2 = session(link, packet(START, vin, "0e1101", 0, 5000));
		byte[] set = link.last();
		// Command 8 carries the odometer as 3 bytes, and its checksum is the XOR of the command
		// and those bytes.
		assertEquals(8, set[3]);
		assertArrayEquals(Utils.intTo3ByteArray(70000), Arrays.copyOfRange(set, 4, 7));
		assertEquals((byte) (8 ^ set[4] ^ set[5] ^ set[6]), set[7]);
		// The unit confirms with status 0 and checksum 3 ^ 8 ^ 0 = 11. Then the link closes, the
		// profile flag is cleared and an odometer update is queued for this vehicle.
		obd2.onDataReceived(new byte[] {(byte) 0x80, (byte) 0x83, 3, 8, 0, 11});
		ShadowLooper.idleMainLooper();
		assertTrue(link.closed);
		assertFalse(VehicleProfileDAO.loadSingleVehicleProfileFromDB("veh-e11", null, null, app).IsNeedHWOdometerUpdate);
		boolean queued = false;
		for (QueueElementObject q : Utils.messagesQueue.getQueue()) {
			queued |= q.requestType == RequestType.UPDATE_ODOMETER && "veh-e11".equals(q.bundle.getString("GID_ODOMETER_UPDATE_EXTRA"));
		}
		assertTrue(queued);

		// a unit that sniffs the car's odometer: its value goes into the profile, nothing is set
		Link link2 = new Link();
		// An alerts byte of 4 with odometer 0 marks a unit that reads the car's odometer. The
		// profile records this, and the link closes.
		session(link2, packet(START, vin, "0e1101", 4, 0));
		ShadowLooper.idleMainLooper();
		assertTrue(link2.closed);
		VehicleProfile sniffed = VehicleProfileDAO.loadSingleVehicleProfileFromDB("veh-e11", null, null, app);
		assertTrue(sniffed.IsHasSniffingOdometer);
	}

	static BluetoothSocket socketOf(BluetoothService service) {
		// Follows the service's private fields by reflection to the socket: handler, serial
		// service, connected thread, then its socket.
		Object serial = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mBluetoothDeviceHandler"), "mSerialService");
		return ReflectionHelpers.getField(ReflectionHelpers.getField(serial, "mConnectedThread"), "mmSocket");
	}
}
