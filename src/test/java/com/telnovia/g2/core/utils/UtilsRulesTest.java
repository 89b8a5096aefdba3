/*
 * Each test sets its inputs through Robolectric shadows or the app's preferences and checks Utils'
 * answers. The SIM country on the shadow TelephonyManager decides both phone prefixes and date
 * order. The client test points API_ACTIVE_URL at the ClubServer stub and sets it back at the end.
 */
package com.telnovia.g2.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.messages.FieldNamesVales;
import com.telnovia.stubserver.ClubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Utils rules that registration, settings and every server call rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Sets the ISO country that TelephonyManager reports for the SIM.
	 */
	private void simCountry(String iso) {
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
	}

	@Test
	public void phoneNumbersAndDatesFollowTheSimCountry() {
		simCountry("il");
		// With an Israeli SIM, the separators are dropped and the leading 0 gives way to +972.
		assertEquals("+972501112222", Utils.formatPhoneNumber(app, "050-111 2222"));
		// A number that already starts with + keeps its own country code whatever the SIM says.
		assertEquals("+15550001111", Utils.formatPhoneNumber(app, "+1 (555) 000-1111"));
		// The month argument 4 gives "05", so months come in zero-based as from a date picker;
		// with an Israeli SIM the day comes first.
		assertEquals("20/05/2027", Utils.bildStringDateFromPicker(20, 4, 2027, app));
		simCountry("us");
		// With a US SIM, ten local digits get +1, and the date at 352 turns month first.
		assertEquals("+15550001111", Utils.formatPhoneNumber(app, "555 000 1111"));
		assertEquals("05/20/2027", Utils.bildStringDateFromPicker(20, 4, 2027, app));
	}

	@Test
	public void preferencesGiveTheCallersDefaultsAndEmptyArrayEntries() {
		// Missing keys return the caller's default, not a fixed value.
		assertEquals("dflt", Utils.getPreferences_String(app, "NO_SUCH_KEY", "dflt"));
		assertEquals(true, Utils.getPreferences_Boolean(app, "NO_SUCH_KEY", true));
		Utils.setPreferences_Array_String(app, "ARR", new String[] {"a", ""});
		// Two entries were stored but three were asked for, so the missing third comes back as "".
		assertArrayEquals(new String[] {"a", "", ""}, Utils.GetPreferences_Array_String(app, "ARR", 3));
		Utils.RemovePreferences_Array_String(app, "ARR", 3);
		// After removal every asked-for entry reads as "".
		assertArrayEquals(new String[] {"", "", ""}, Utils.GetPreferences_Array_String(app, "ARR", 3));
	}

	@Test
	public void clientFollowsTheActiveApiUrl() throws Exception {
		String url = ClubServer.shared().url();
		Utils.setPreferences_String(app, Utils.API_ACTIVE_URL, url);
		TelnoviaClient first = Utils.getTelnoviaClient(app);
		// The client is reused while the active URL is unchanged.
		assertSame(first, Utils.getTelnoviaClient(app));
		Utils.setPreferences_String(app, Utils.API_ACTIVE_URL, url + "other/");
		TelnoviaClient moved = Utils.getTelnoviaClient(app);
		// A changed URL makes Utils build a new client, whose send URL (374) is the new one.
		assertNotSame(first, moved);
		assertEquals(url + "other/", moved.GetHttpConnector().getSendDataUrl());
		// Sets the URL back so later calls reach the stub server again.
		Utils.setPreferences_String(app, Utils.API_ACTIVE_URL, url);
	}

	@Test
	public void fieldValuesOfAnyTypeCountAsFilled() {
		FieldNamesVales values = new FieldNamesVales();
		values.put("Note", "");
		// An empty string alone still counts as empty.
		assertTrue(values.IsEmpty());
		values.put("Odometer", 0);
		// An Integer 0 counts as filled, so only empty strings are treated as blank.
		assertFalse(values.IsEmpty());
	}
}
