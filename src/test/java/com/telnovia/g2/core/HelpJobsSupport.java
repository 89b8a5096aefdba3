package com.telnovia.g2.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.club.info.GetClubContactTypesService;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.stubserver.ClubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Shared setup of the accident, roadside and service appointment job tests. */
public class HelpJobsSupport {

	public static final String CLUB = "help-club";

	/** Registers the member on the back-end replacement and signs the app in as it, with its car (Mazda 3 12-345-67) and an empty queue. */
	public static ClubMemberContract member(String phone, String gid) throws Exception {
		ClubServer server = ClubServer.shared();
		server.addClub(CLUB, "Help Club", "IL");
		Application app = RuntimeEnvironment.getApplication();
		TelnoviaClient.resetInstance();
		TelnoviaClient client = TelnoviaClient.getInstance(server.url(), "", "", "", app);
		client.getSmsKeyByPhoneNum(phone, CLUB);
		ClubMemberContract m = client.setSmsKeyAndOsByPhoneNum(phone, "pw", server.smsCode(phone), "Dana", "Levi", "d@example.com", "android");
		TelnoviaClient.resetInstance();
		Utils.setPreferences_String(app, Utils.API_ACTIVE_URL, server.url());
		Utils.setPreferences_String(app, "KEY_CLUB_MEMBER_GUID", m.ID);
		Utils.setPreferences_String(app, "KEY_CLUB_MEMBER_PASSWORD", "pw");
		Utils.setPreferences_String(app, "KEY_CURRENT_GID", gid);
		Utils.setPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", true);
		VehicleProfile car = new VehicleProfile();
		car.ID = gid;
		car.VIN = "VIN-" + gid;
		car.OEM = "Mazda";
		car.Model = "3";
		car.LicensePlate = "12-345-67";
		VehicleProfileDAO.saveVehicleProfileToSQLiteDB(car, app);
		Utils.memberProfileObject = m;
		Utils.messagesQueue = null;
		Utils.currentTripObj = null;
		Utils.getInternetStatus(app);
		return m;
	}

	/** Runs the services the app started (as the host would), the queue and ticket services included; returns the others' intents. */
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
			} else {
				others.add(i);
			}
		}
		ShadowLooper.idleMainLooper();
		return others;
	}
}
