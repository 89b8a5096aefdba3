package com.telnovia.g2.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.club.info.GetClubContactTypesService;
import com.telnovia.g2.core.obd2.OBD2Helper;
import com.telnovia.g2.core.obd2.OBD2Packet;
import com.telnovia.g2.core.obd2.OBD2PacketService;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.stubserver.ClubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Shared setup of the job tests: a member signed up on ClubServer.shared(), the services the app started run as the host runs them. */
public class JobsFixture {

	/** Names of the clubs whose name a test shows; another club is named by its id. */
	private static final Map<String, String> CLUB_NAMES = Map.of("club11", "Club Eleven", "club15", "Club Fifteen");

	private static String password(String phone) {
		return "pw" + phone.replaceAll("\\D", "");
	}

	/** Signs the phone up to the club by SMS code and stores the app's credentials, as registration does; no start or broadcast is left over. */
	public static ClubMemberContract signUp(String phone, String club) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ClubServer server = ClubServer.shared();
		server.addClub(club, CLUB_NAMES.getOrDefault(club, club), "IL");
		TelnoviaClient.resetInstance();
		TelnoviaClient client = TelnoviaClient.getInstance(server.url(), "", "", "", app);
		client.getSmsKeyByPhoneNum(phone, club);
		ClubMemberContract m = client.setSmsKeyAndOsByPhoneNum(phone, password(phone), server.smsCode(phone), "Dana", "Levi", "dana@example.com", "ANDROID");
		TelnoviaClient.resetInstance();
		Utils.setPreferences_String(app, Utils.API_ACTIVE_URL, server.url());
		Utils.setPreferences_String(app, "KEY_CLUB_MEMBER_GUID", m.ID);
		Utils.setPreferences_String(app, "KEY_CLUB_MEMBER_PASSWORD", password(phone));
		Utils.setPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", true);
		Utils.memberProfileObject = m;
		Utils.messagesQueue = null;
		Utils.getInternetStatus(app);
		shadowOf(app).clearBroadcastIntents();
		shadowOf(app).clearStartedServices();
		return m;
	}

	/** A member of help-club whose current car (Mazda 3 12-345-67, id gid) is in SQLite, with no trip. */
	public static ClubMemberContract memberWithCar(String phone, String gid) throws Exception {
		ClubMemberContract m = signUp(phone, "help-club");
		Application app = RuntimeEnvironment.getApplication();
		Utils.setPreferences_String(app, "KEY_CURRENT_GID", gid);
		VehicleProfile car = new VehicleProfile();
		car.ID = gid;
		car.VIN = "VIN-" + gid;
		car.OEM = "Mazda";
		car.Model = "3";
		car.LicensePlate = "12-345-67";
		VehicleProfileDAO.saveVehicleProfileToSQLiteDB(car, app);
		Utils.currentTripObj = null;
		return m;
	}

	/** Contact details of the member's club on the back end, fetched into the app as it asks for a missing club profile. */
	public static void clubContacts(String club, String mainPhone, String emergencyPhone, String email, String website, String city, String street) throws Exception {
		ClubServer.shared().addClubContacts(club, mainPhone, emergencyPhone, email, website, city, street);
		Utils.clubInfoForMember = null;
		Utils.askForClubInfo(RuntimeEnvironment.getApplication());
		runStartedServices();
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
		runStartedServices();
		return car;
	}

	/** A client of the back end signed in as this member (the app's own client is dropped). */
	public static TelnoviaClient clientAs(ClubMemberContract m) throws Exception {
		TelnoviaClient.resetInstance();
		return TelnoviaClient.getInstance(ClubServer.shared().url(), m.ID, password(m.CellularPhone), "", RuntimeEnvironment.getApplication());
	}

	/** Runs each start the app made of the queue, club contact types and OBD2 packet services (with the main looper after each); returns the other starts. */
	public static List<Intent> runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> others = new ArrayList<>();
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			String name = i.getComponent() == null ? "" : i.getComponent().getClassName();
			if (name.equals(QueueProcessingService.class.getName())) {
				Robolectric.buildIntentService(QueueProcessingService.class, i).create().handleIntent();
			} else if (name.equals(GetClubContactTypesService.class.getName())) {
				Robolectric.buildIntentService(GetClubContactTypesService.class, i).create().handleIntent();
			} else if (name.equals(OBD2PacketService.class.getName())) {
				Robolectric.buildIntentService(OBD2PacketService.class, i).create().handleIntent();
			} else {
				others.add(i);
			}
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
		return others;
	}

	/** Runs QueueProcessingService once over Utils.messagesQueue, as a started service would. */
	public static void runQueue() {
		Robolectric.buildIntentService(QueueProcessingService.class, new Intent()).create().handleIntent();
	}

	/** A packet from the unit, handed on as the Bluetooth side does (OBD2Helper), then processed. */
	public static void unitReports(String unitId, String vin, MessageDataType event) {
		OBD2Packet packet = new OBD2Packet(false);
		packet.simulatePacket(unitId, vin, false, event == MessageDataType.MESSAGE_TRIP_START, event == MessageDataType.MESSAGE_TRIP_END, event);
		OBD2Helper.startOBD2PacketService(RuntimeEnvironment.getApplication(), packet, false);
		runStartedServices();
	}

	/** The next service started for this class (others started meanwhile are skipped), or null. */
	public static Intent startedService(Class<?> service) {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	/** The last broadcast sent with this action, or null. */
	public static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	/** Leaves no queued request, beacon mode or reset-light time behind for the next test class (statics persist). */
	public static void cleanUp() {
		Utils.messagesQueue = null;
		ReflectionHelpers.setStaticField(Utils.class, "applicationBeaconMode", null);
		ReflectionHelpers.setStaticField(Utils.class, "lastResetLightSentMs", 0L);
	}
}
