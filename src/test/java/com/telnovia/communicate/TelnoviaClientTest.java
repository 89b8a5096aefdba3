/*
 * Runs TelnoviaClient against a fresh stub ClubServer for each test, with one club added and the
 * client singleton rebuilt on the server's URL. The register helper follows the sign-up order the
 * server needs: request an SMS key, confirm it with the code the server issued, then log in by
 * version. The tests cover adding and finding a car, a wrong SMS code, an expired session that
 * logs in again, a duplicate VIN, and a wrong password whose server message reaches the caller.
 */
package com.telnovia.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.messages.VehicleProfileInfoModel;
import com.telnovia.stubserver.ClubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelnoviaClientTest {

	private static final String PHONE = "+972501234567";

	private ClubServer server;
	private TelnoviaClient client;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server, so members and cars from one test do not reach another.
		server = ClubServer.start();
		server.addClub("club1", "Test Club", "IL");
		// getInstance keeps an existing instance, so it is reset first to bind the client to this
		// server's URL.
		TelnoviaClient.resetInstance();
		client = TelnoviaClient.getInstance(server.url(), "", "", "", RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		TelnoviaClient.resetInstance();
		server.stop();
	}

	private ClubMemberContract register() throws Exception {
		assertEquals("", client.getSmsKeyByPhoneNum(PHONE, "club1"));
		// The server made up the SMS code in the previous call; smsCode reads it back, standing in
		// for the text message the member would get.
		ClubMemberContract m = client.setSmsKeyAndOsByPhoneNum(PHONE, "app-token", server.smsCode(PHONE), "Dana", "Levi", "dana@example.com", "android");
		// An empty string means the login succeeded.
		assertEquals("", client.versionLogin(m.ID, "app-token", "", "3.0.89.07"));
		return m;
	}

	@Test
	public void memberRegistersAndAddsCar() throws Exception {
		ClubMemberContract m = register();
		// A confirmed sign-up leaves the member at stage 2, not stage 1.
		assertEquals(2, m.StageID);

		ClubMemberContract me = client.getUser();
		assertEquals(m.ID, me.ID);
		assertEquals("Dana", me.FirstName);
		assertEquals(PHONE, me.CellularPhone);
		assertEquals("club1", me.ClubID);

		VehicleProfile car = new VehicleProfile();
		car.ID = "car-1";
		car.VIN = "WVWZZZ1JZXW000001";
		car.LicensePlate = "12-345-67";
		car.IsOwner = "true";
		assertEquals("", client.addVehicle(car));

		// The car was stored as "12-345-67" and is found by "1234567", so the lookup does not
		// depend on the dashes.
		VehicleProfileInfoModel found = client.getVehicleByLicensePlate("1234567");
		assertEquals("car-1", found.getID());
		assertEquals("WVWZZZ1JZXW000001", found.getVIN());
		assertTrue(found.isIsOwner());
	}

	@Test
	public void wrongSmsCodeIsRefused() throws Exception {
		client.getSmsKeyByPhoneNum(PHONE, "club1");
		// Chooses a code sure to differ from the issued one, even if the issued code happens to be
		// "000000".
		String wrong = server.smsCode(PHONE).equals("000000") ? "111111" : "000000";
		try {
			client.setSmsKeyAndOsByPhoneNum(PHONE, "app-token", wrong, "Dana", "Levi", "dana@example.com", "android");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("wrong SMS code"));
		}
	}

	@Test
	public void expiredSessionLogsInAgain() throws Exception {
		ClubMemberContract m = register();
		// A session the server does not know makes the next call log in again and store a new
		// session ID.
		client.setSessionID("stale");
		assertEquals(m.ID, client.getUser().ID);
		assertFalse(client.getSessionID().equals("stale"));
	}

	@Test
	public void duplicateVinIsRefused() throws Exception {
		register();
		VehicleProfile car = new VehicleProfile();
		car.ID = "car-1";
		car.VIN = "VIN1";
		client.addVehicle(car);
		// The same VIN under a new ID breaks the server's unique VIN index, whose name comes back
		// in the error.
		car.ID = "car-2";
		try {
			client.addVehicle(car);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("index_unique_vehicle_profile_vin"));
		}
	}
	@Test
	public void wrongPasswordGivesTheServersError() throws Exception {
		ClubMemberContract m = register();
		TelnoviaClient.resetInstance();
		client = TelnoviaClient.getInstance(server.url(), m.ID, "not-the-token", "", RuntimeEnvironment.getApplication());
		// The login with the wrong token fails; the session is then cleared, so getUser must log
		// in again and fails with "failed to login".
		client.login(m.ID, "not-the-token", "");
		client.setSessionID("");
		// Returns the server's own error text, here containing "Incorrect Password".
		assertTrue(client.loginWithErrorDesc().contains("Incorrect Password"));
		try {
			client.getUser();
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("failed to login"));
		}
	}
}
