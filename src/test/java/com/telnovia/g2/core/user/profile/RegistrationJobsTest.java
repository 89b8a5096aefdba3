package com.telnovia.g2.core.user.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.DevSelectionActivity;
import com.telnovia.g2.core.FileSystem;
import com.telnovia.g2.core.JobsFixture;
import com.telnovia.g2.core.MainActivity;
import com.telnovia.g2.core.ProcessIncomingSMSService;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.club.info.GetClubTermsOfUseService;
import com.telnovia.g2.core.club.info.GetListOfClubsService;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.stubserver.ClubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Choosing a club and requesting the SMS code, verifying the code and signing up, and the dev and training back door. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

	private static final String CLUB = "clubB10";
	private static final String CLUB_NAME = "Club Ten";
	private static final List<Class<?>> APP_SERVICES = Arrays.asList(GetListOfClubsService.class, GetClubTermsOfUseService.class,
			MemberSMSCodeRequestService.class, ProcessIncomingSMSService.class, MemberSMSCodeVerificationService.class);

	private Application app;
	private ClubServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = ClubServer.shared();
		server.addClub(CLUB, CLUB_NAME, "IL");
		server.addClub("clubB10other", "Other Club", "IL");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("il");
		TelnoviaClient.resetInstance();
		Utils.isConnected = true;
		Utils.lastTokenSMS = "";
		Utils.memberProfileObject = null;
		Utils.clubInfoForMember = null;
		Utils.trainingMode = false;
		Utils.setPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", false);
	}

	/** Runs the app's services started so far (registration, club list, SMS), then the main looper. */
	private void runServices() {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			for (Class<?> c : APP_SERVICES) {
				if (c.getName().equals(started.getComponent().getClassName())) {
					@SuppressWarnings("unchecked")
					Class<IntentService> service = (Class<IntentService>) c;
					Robolectric.buildIntentService(service, started).create().handleIntent().destroy();
				}
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** The main screen opens registration while the member is not registered. */
	private Intent registrationIntent() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MemberRegistrationActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private MemberRegistrationActivity open() {
		MemberRegistrationActivity a = Robolectric.buildActivity(MemberRegistrationActivity.class, registrationIntent()).setup().get();
		runServices();
		return a;
	}

	private static void pickClub(MemberRegistrationActivity a, String name) {
		for (int i = 0; i < Utils.clubInfoDTOArrayList.size(); i++) {
			if (name.equals(Utils.clubInfoDTOArrayList.get(i).ClubName)) {
				((Spinner) a.findViewById(R.id.garageListSpinner)).setSelection(i);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Fills the form and submits it; the club list must have arrived. */
	private void requestCode(MemberRegistrationActivity a, String localPhone) {
		((CheckBox) a.findViewById(R.id.cbAcceptTerms)).setChecked(true);
		((EditText) a.findViewById(R.id.etPhoneNumber)).setText(localPhone);
		((EditText) a.findViewById(R.id.etFirstName)).setText("Tal");
		((EditText) a.findViewById(R.id.etLastName)).setText("Levi");
		((EditText) a.findViewById(R.id.etEMail)).setText("tal@example.com");
		a.findViewById(R.id.btnSubmitMemberRegistration).performClick();
		runServices();
	}

	/** The club list comes from the server, picking a club loads its terms, Submit has the server send an SMS code. */
	@Test
	public void chooseClubAndRequestSmsCode() {
		MemberRegistrationActivity a = open();
		assertFalse(a.findViewById(R.id.btnSubmitMemberRegistration).isEnabled());
		pickClub(a, CLUB_NAME);
		runServices();
		assertEquals(CLUB, Utils.getPreferences_String(app, "CLUB_ID", ""));
		assertEquals(server.url().replace("/api/", "/files/") + "club/" + CLUB + "/terms.pdf", Utils.TermsOfUseLink);

		requestCode(a, "0501000101");

		assertEquals("+972501000101", Utils.getPreferences_String(app, "CLUB_MEMBER_PHONE_NUMBER", ""));
		assertEquals("Tal", Utils.getPreferences_String(app, "KEY_CLUB_MEMBER_FIRST_NAME", ""));
		assertNotNull(server.smsCode("+972501000101"));
		assertFalse(a.isFinishing());

		a.findViewById(R.id.tvTermsLink).performClick();
		assertEquals(Utils.TermsOfUseLink, shadowOf(a).getNextStartedActivity().getData().toString());
	}

	/** Error path: with no network the chosen club's terms link stays unset and the screen says so. */
	@Test
	public void noNetworkLeavesTermsLinkUnset() {
		MemberRegistrationActivity a = open();
		Utils.TermsOfUseLink = "";
		Utils.isConnected = false;
		pickClub(a, CLUB_NAME);
		runServices();
		assertEquals("", Utils.TermsOfUseLink);
		assertEquals(app.getString(R.string.club_terms_info_error), ShadowToast.getTextOfLatestToast());
	}

	/** Checks: no club chosen, or no club list yet, sends nothing; a phone already in another club closes the screen with 116. */
	@Test
	public void submitNeedsClubAndPhoneOfThisClub() throws Exception {
		MemberRegistrationActivity a = open();
		requestCode(a, "0501000102");
		assertNull(server.smsCode("+972501000102"));
		assertFalse(a.isFinishing());
		MemberRegistrationActivity early = Robolectric.buildActivity(MemberRegistrationActivity.class, registrationIntent()).setup().get();
		requestCode(early, "0501000102");
		assertNull(server.smsCode("+972501000102"));
		assertFalse(early.isFinishing());

		TelnoviaClient other = TelnoviaClient.getInstance(server.url(), "", "", "", app);
		other.getSmsKeyByPhoneNum("+972501000103", "clubB10other");
		other.setSmsKeyAndOsByPhoneNum("+972501000103", "pw", server.smsCode("+972501000103"), "A", "B", "a@example.com", "ANDROID");
		TelnoviaClient.resetInstance();
		MemberRegistrationActivity b = open();
		pickClub(b, CLUB_NAME);
		requestCode(b, "0501000103");
		assertEquals(116, shadowOf(b).getResultCode());
		assertTrue(b.isFinishing());
	}

	/** Closing: without a club list in 35 s an error dialog shows and the screen closes; Cancel returns RESULT_CANCELED. */
	@Test
	public void timeoutAndCancelCloseTheScreen() {
		MemberRegistrationActivity a = Robolectric.buildActivity(MemberRegistrationActivity.class, registrationIntent()).setup().get();
		ShadowLooper.idleMainLooper(36, TimeUnit.SECONDS);
		assertTrue(a.isFinishing());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		MemberRegistrationActivity b = open();
		b.findViewById(R.id.btnCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
		assertFalse(Utils.getPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", true));
		assertTrue(b.isFinishing());
	}

	/** The SMS with the code arrives (in two parts); the app verifies it, signs up, accepts the terms and saves the club images. */
	@Test
	public void smsCodeArrivesAndSignUpCompletes() throws Exception {
		server.putFile("club/" + CLUB + "/logo.png", png());
		MemberRegistrationActivity a = open();
		pickClub(a, CLUB_NAME);
		requestCode(a, "0501000104");

		// a long text comes in parts; here the code itself is split between them
		String code = server.smsCode("+972501000104");
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {
				smsDeliverPdu("+12025550100", "Your code: " + code.substring(0, 2)), smsDeliverPdu("+12025550100", code.substring(2))}));
		ShadowLooper.idleMainLooper();
		runServices();
		verifyAfterDelay();

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains(CLUB_NAME));
		assertTrue(Utils.getPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", false));
		FileSystem fs = new FileSystem(app);
		fs.initRootPath();
		assertTrue(new File(fs.getRootPathTelnovia() + "ClubLogo.png").exists());
		ClubMemberContract stored = Utils.getTelnoviaClient(app).getUser();
		assertEquals(Utils.getPreferences_String(app, "KEY_CLUB_MEMBER_GUID", ""), stored.ID);
		assertEquals("Tal", stored.FirstName);
		assertTrue(stored.IsAcceptedAppTermOfUse);
	}

	/** One service instance: a failed code call is reported as failed and leaves an earlier profile unused; a code after the 60 s timer still signs up. */
	@Test
	public void verificationServiceFailsCleanlyAndOutlivesItsTimer() throws Exception {
		String phone = "+972501000107";
		Utils.getTelnoviaClient(app).getSmsKeyByPhoneNum(phone, CLUB);
		String code = server.smsCode(phone);
		ClubMemberContract stale = new ClubMemberContract();
		stale.ID = "stale";
		Utils.memberProfileObject = stale;
		MemberSMSCodeVerificationService s = Robolectric.buildIntentService(MemberSMSCodeVerificationService.class).create().get();
		s.onHandleIntent(verifyIntent(phone, code.equals("000000") ? "111111" : "000000"));
		assertEquals("", Utils.getPreferences_String(app, "KEY_CLUB_MEMBER_GUID", ""));
		assertEquals(app.getString(R.string.member_sms_code_confirm_failed), verifyResult());

		s.onHandleIntent(verifyIntent(phone, code));
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		Utils.setPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", false);
		Utils.getTelnoviaClient(app).getSmsKeyByPhoneNum(phone, CLUB);
		s.onHandleIntent(verifyIntent(phone, server.smsCode(phone)));
		assertEquals(app.getString(R.string.member_sms_code_confirm_sucess), verifyResult());
		assertTrue(Utils.getPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", false));
	}

	/** The extras MemberRegistrationActivity gives the verification service. */
	private Intent verifyIntent(String phone, String smsCode) {
		return new Intent(app, MemberSMSCodeVerificationService.class).putExtra("CLUB_MEMBER_PHONE_NUMBER", phone)
				.putExtra("KEY_CLUB_MEMBER_GUID", "").putExtra("KEY_CLUB_MEMBER_PASSWORD", "pw").putExtra("SMS_CODE", smsCode);
	}

	private String verifyResult() {
		return JobsFixture.lastBroadcast(MemberSMSCodeVerificationService.ACTION_MEMBER_VERIFY_SMS_CODE)
				.getStringExtra(MemberSMSCodeVerificationService.MEMBER_VERIFY_SMS_CODE_MESSAGE_RESULT);
	}

	/** A typed wrong code closes the screen with 113; a code that came while the screen was paused is used on resume. */
	@Test
	public void wrongTypedCodeFailsAndPausedCodeIsReplayed() throws Exception {
		MemberRegistrationActivity a = open();
		pickClub(a, CLUB_NAME);
		requestCode(a, "0501000105");
		String code = server.smsCode("+972501000105");
		((EditText) a.findViewById(R.id.etSMSCodeVerify)).setText(code.equals("000000") ? "111111" : "000000");
		ShadowLooper.idleMainLooper();
		verifyAfterDelay();
		assertEquals(113, shadowOf(a).getResultCode());
		assertFalse(Utils.getPreferences_Boolean(app, "KEY_CLUB_MEMBER_IS_REGISTERED", false));

		ActivityController<MemberRegistrationActivity> c = Robolectric.buildActivity(MemberRegistrationActivity.class, registrationIntent()).setup();
		runServices();
		pickClub(c.get(), CLUB_NAME);
		requestCode(c.get(), "0501000105");
		c.pause();
		Intent sms = new Intent(app, ProcessIncomingSMSService.class).putExtra("INCOMING_SMS_STRING", "Code " + server.smsCode("+972501000105"));
		Robolectric.buildIntentService(ProcessIncomingSMSService.class, sms).create().handleIntent();
		ShadowLooper.idleMainLooper();
		c.resume();
		ShadowLooper.idleMainLooper();
		verifyAfterDelay();
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
	}

	/** The screen starts the check 1 s after the code arrives, from its own thread. */
	private void verifyAfterDelay() throws InterruptedException {
		for (int i = 0; i < 40 && shadowOf(app).peekNextStartedService() == null; i++) {
			Thread.sleep(50);
		}
		runServices();
	}

	/** Three taps on the green dot open the environment choice; "development" repoints the API and reloads the list; yellow taps turn on training mode. */
	@Test
	public void devBackDoorAndTrainingMode() {
		MemberRegistrationActivity a = open();
		for (int i = 0; i < 3; i++) {
			a.findViewById(R.id.ivGreen).performClick();
		}
		Intent devIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		DevSelectionActivity dev = Robolectric.buildActivity(DevSelectionActivity.class, devIntent).setup().get();
		dev.findViewById(R.id.btnDevelopment).performClick();
		shadowOf(a).receiveResult(devIntent, shadowOf(dev).getResultCode(), shadowOf(dev).getResultIntent());

		assertEquals(Utils.API_URL_DEVELOPMENT, Utils.getPreferences_String(app, Utils.API_ACTIVE_URL, ""));
		assertTrue(Utils.getPreferences_Boolean(app, "DEV_ENVIRONMENT", false));
		assertEquals(GetListOfClubsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Dev environment enabled :-)", ShadowToast.getTextOfLatestToast());

		for (int i = 0; i < Utils.TRAINING_MODE_CLICKS_NEEDED; i++) {
			a.findViewById(R.id.ivYellow).performClick();
		}
		assertTrue(Utils.trainingMode);
		assertTrue(Utils.getPreferences_Boolean(app, "KEY_TRAINING_MODE", false));
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A GSM SMS-DELIVER PDU (no SMSC, international sender, 7-bit text), as the modem hands it to the system. */
	private static byte[] smsDeliverPdu(String sender, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = sender.substring(1);
		pdu.write(0x00);
		pdu.write(0x04);
		pdu.write(digits.length());
		pdu.write(0x91);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		pdu.write(0x00);
		pdu.write(0x00);
		pdu.write(new byte[] {0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00}, 0, 7);
		pdu.write(text.length());
		int bits = 0;
		int acc = 0;
		for (char ch : text.toCharArray()) {
			acc |= (ch & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(acc & 0xff);
				acc >>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) {
			pdu.write(acc & 0xff);
		}
		return pdu.toByteArray();
	}

	/** Cancel on the registration screen leaves the app: the main screen closes and registration is not opened again. */
	@Test
	public void cancelLeavesTheApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent reg = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(reg, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}
}
