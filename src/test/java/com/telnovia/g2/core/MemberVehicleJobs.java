package com.telnovia.g2.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.obd2.OBD2Helper;
import com.telnovia.g2.core.obd2.OBD2Packet;
import com.telnovia.g2.core.obd2.OBD2PacketService;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.stubserver.ClubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test support for the profile and vehicle jobs (issue 11): a registered member and the queue run as the host runs it. */
public class MemberVehicleJobs {

	public static final String CLUB = "club11";

	/** Registers a member with this phone on the shared back end and signs the app in as that member. */
	public static ClubMemberContract signIn(String phone) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ClubServer server = ClubServer.shared();
		server.addClub(CLUB, "Club Eleven", "IL");
		TelnoviaClient.resetInstance();
		TelnoviaClient client = TelnoviaClient.getInstance(server.url(), "", "", "", app);
		client.getSmsKeyByPhoneNum(phone, CLUB);
		ClubMemberContract m = client.setSmsKeyAndOsByPhoneNum(phone, "pw" + phone.substring(1), server.smsCode(phone), "Dana", "Levi", "dana@example.com", "ANDROID");
		TelnoviaClient.resetInstance();
		Utils.setPreferences_String(app, Utils.API_ACTIVE_URL, server.url());
		Utils.setPreferences_String(app, "KEY_CLUB_MEMBER_GUID", m.ID);
		Utils.setPreferences_String(app, "KEY_CLUB_MEMBER_PASSWORD", "pw" + phone.substring(1));
		Utils.setPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", true);
		Utils.messagesQueue = null;
		Utils.memberProfileObject = m;
		return m;
	}

	/** A car of the signed-in member on the back end, fetched into the app as at sign-in (memory and SQLite). */
	public static VehicleProfile addCar(String id, String vin, String unitId, String plate) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		VehicleProfile car = new VehicleProfile();
		car.ID = id;
		car.VIN = vin;
		car.CarUnitID = unitId;
		car.OEM = "Mazda";
		car.Model = "3";
		car.Year = "2015";
		car.LicensePlate = plate;
		String error = Utils.getTelnoviaClient(app).addVehicle(car);
		if (!error.isEmpty()) {
			throw new IllegalStateException(error);
		}
		Utils.getMemberVehiclesFromServer(app);
		runQueue();
		return car;
	}

	/** A client of the back end signed in as this member (the app's own client is dropped). */
	public static TelnoviaClient clientAs(ClubMemberContract m) throws Exception {
		TelnoviaClient.resetInstance();
		return TelnoviaClient.getInstance(ClubServer.shared().url(), m.ID, "pw" + m.CellularPhone.substring(1), "", RuntimeEnvironment.getApplication());
	}

	/** Runs QueueProcessingService and OBD2PacketService for each start the app made (other starts are dropped), then the main looper. */
	public static void runQueue() {
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			String name = started.getComponent() == null ? "" : started.getComponent().getClassName();
			if (name.equals(QueueProcessingService.class.getName())) {
				Robolectric.buildIntentService(QueueProcessingService.class, started).create().handleIntent();
			} else if (name.equals(OBD2PacketService.class.getName())) {
				Robolectric.buildIntentService(OBD2PacketService.class, started).create().handleIntent();
			}
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
	}

	/** A packet from the unit, handed on as the Bluetooth side does (OBD2Helper), then processed. */
	public static void unitReports(String unitId, String vin, MessageDataType event) {
		OBD2Packet packet = new OBD2Packet(false);
		packet.simulatePacket(unitId, vin, false, event == MessageDataType.MESSAGE_TRIP_START, event == MessageDataType.MESSAGE_TRIP_END, event);
		OBD2Helper.startOBD2PacketService(RuntimeEnvironment.getApplication(), packet, false);
		runQueue();
	}
}
