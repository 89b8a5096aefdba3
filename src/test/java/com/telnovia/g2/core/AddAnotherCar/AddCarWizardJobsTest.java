/*
 * Drives the add-car wizard's screens in Robolectric, one activity at a time, handing each started
 * intent to the next step the way the system would. It also drives the Bluetooth pairing help
 * service with simulated discovery and bonding broadcasts, and the step 4 QR reader through its
 * registered listener. Step 4's layout and handling depend on the KEY_APP_MODE preference. So
 * openStep4 writes that preference before the activity is created, and the tests then check what
 * the screen shows, the result code it sets and the intent it starts.
 */
package com.telnovia.g2.core.AddAnotherCar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.provider.Settings;
import android.view.View;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.telnovia.g2.core.BluetoothPairingHelpService;
import com.telnovia.g2.core.JobsFixture;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AddCarWizardJobsTest {

	/**
	 * Runs before each test: signs up a club member, grants the Bluetooth runtime permissions the
	 * steps use, and turns the camera on so any step 4 inflation succeeds.
	 */
	@Before
	public void setUp() throws Exception {
		JobsFixture.signUp("+972501110010", "club11");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		cameraOn();
	}

	/** The back camera that QRCodeReaderView needs when step 4 inflates, and the permission to use it. */
	static void cameraOn() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	/**
	 * Takes the next activity intent that from started and checks its class. It then builds that
	 * activity from the same intent and runs it through setup, so extras reach it as in the real
	 * flow. Each call consumes one started intent, so calls must follow the order in which the
	 * steps start each other.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/**
	 * Reads the newest alert dialog in the whole app, whichever component showed it, so the
	 * pairing help service's dialog can be checked from the test.
	 */
	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Sends the broadcast to the application, then idles the main looper so registered receivers
	 * have handled it before the caller asserts.
	 */
	private static void deviceBroadcast(String action, BluetoothDevice device) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		ShadowLooper.idleMainLooper();
	}

	/** Steps 1 to 3 with Bluetooth on; step 2's settings shortcut starts the pairing help, which follows the unit's pairing. */
	@Test
	public void wizardStepsAndPairingHelp() {
		// With Bluetooth already on, step 1 must not ask to enable it, which the null check below
		// relies on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		AddCarStep1 step1 = Robolectric.setupActivity(AddCarStep1.class);
		assertEquals(null, shadowOf(step1).getNextStartedActivity());
		step1.findViewById(R.id.ibUnitInstallationHelp).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		step1.findViewById(R.id.btnStepOK).performClick();
		// OK only sets the result code here; the started step 2 is taken from step 1's started
		// activities by next.
		assertEquals(AddCarStep1.ACTIVITY_RESULT_STEP_OK, shadowOf(step1).getResultCode());

		AddCarStep2 step2 = next(step1, AddCarStep2.class);
		step2.findViewById(R.id.ibLoadSettings).performClick();
		// The settings shortcut first opens the system Bluetooth settings; the pairing help
		// service is then among the services step 2 started.
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(step2).getNextStartedActivity().getAction());
		Intent help;
		// Skips any other services step 2 started, taking them in order until the pairing help
		// service's intent is found.
		do {
			help = shadowOf(step2).getNextStartedService();
		} while (!help.getComponent().getClassName().equals(BluetoothPairingHelpService.class.getName()));
		// Creates the service and delivers the start intent with flags 0 and start id 1. This
		// makes it show its dialog and begin discovery.
		ServiceController<BluetoothPairingHelpService> service = Robolectric.buildService(BluetoothPairingHelpService.class, help).create().startCommand(0, 1);
		assertEquals(step2.getString(R.string.bluetooth_pairing_help_discovering_device), dialogMessage());
		// another device found first does not end the search for the unit
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(other).setName("Headset");
		deviceBroadcast(BluetoothDevice.ACTION_FOUND, other);
		// Discovery must still be running after a device whose name does not look like the unit.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		BluetoothDevice unit = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(unit).setName("OBDII-1234");
		deviceBroadcast(BluetoothDevice.ACTION_FOUND, unit);
		// A device named like the unit switches the dialog to the found message, which may be
		// followed by more text, hence the prefix check.
		assertTrue(dialogMessage().startsWith(step2.getString(R.string.bluetooth_pairing_help_device_found)));
		shadowOf(unit).setBondState(BluetoothDevice.BOND_BONDED);
		// The bonded state plus the bond-change broadcast is what moves the dialog to the paired
		// message.
		deviceBroadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, unit);
		assertEquals(step2.getString(R.string.bluetooth_pairing_help_device_is_paired), dialogMessage());
		service.destroy();

		step2.findViewById(R.id.btnStepOK).performClick();
		AddCarStep3 step3 = next(step2, AddCarStep3.class);
		step3.findViewById(R.id.btnStepOK).performClick();
		next(step3, AddCarStep4.class);
	}

	/** Refusing to turn Bluetooth on ends step 1 with ACTIVITY_RESULT_BT_OFF; the error button ends a step with ACTIVITY_RESULT_STEP_ERROR. */
	@Test
	public void bluetoothRefusedOrStepErrorEndsWizard() {
		// With Bluetooth off, creating step 1 starts the system enable request for a result
		// instead of waiting for OK.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		AddCarStep1 step1 = Robolectric.setupActivity(AddCarStep1.class);
		Intent ask = shadowOf(step1).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		// Answering the enable request with RESULT_CANCELED makes step 1 set
		// ACTIVITY_RESULT_BT_OFF and finish.
		shadowOf(step1).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals(AddCarStep1.ACTIVITY_RESULT_BT_OFF, shadowOf(step1).getResultCode());
		assertTrue(step1.isFinishing());

		// Step 3 is created directly, without steps 1 and 2, to show the error button works on its
		// own.
		AddCarStep3 step3 = Robolectric.setupActivity(AddCarStep3.class);
		step3.findViewById(R.id.btnStepError).performClick();
		assertEquals(AddCarStep3.ACTIVITY_RESULT_STEP_ERROR, shadowOf(step3).getResultCode());
		assertTrue(step3.isFinishing());
	}

	/**
	 * Writes KEY_APP_MODE before creating the activity because step 4 picks its layout from it at
	 * creation: false gives beacon mode, true gives Yoti mode. It turns the camera on itself, so
	 * it also works for callers that skip this class's setUp.
	 */
	static AddCarStep4 openStep4(boolean yotiMode) {
		cameraOn();
		Utils.setPreferences_Boolean(RuntimeEnvironment.getApplication(), "KEY_APP_MODE", yotiMode);
		return Robolectric.setupActivity(AddCarStep4.class);
	}

	/** In beacon mode the QR reader reads the beacon's code; the form opens for that unit id (12 hex digits, bytes reversed, last 6). */
	@Test
	public void beaconQrCodeOpensCarForm() {
		AddCarStep4 step4 = openStep4(false);
		assertEquals(View.VISIBLE, step4.findViewById(R.id.beacon_container).getVisibility());
		assertEquals(View.GONE, step4.findViewById(R.id.yoti_obd_container).getVisibility());
		QRCodeReaderView reader = (QRCodeReaderView) step4.findViewById(R.id.qr_decoder_view);
		// Takes the listener step 4 registered on the reader, by reflection, so a decoded code can
		// be fed in without camera frames.
		QRCodeReaderView.OnQRCodeReadListener listener = ReflectionHelpers.getField(reader, "mOnQRCodeReadListener");
		// 123456789012 = 0x001cbe991a14, reversed 141a99be1c00
		listener.onQRCodeRead("123456789012/beacon", new PointF[0]);

		Intent form = shadowOf(step4).getNextStartedActivity();
		assertEquals(AddAnotherCar.class.getName(), form.getComponent().getClassName());
		assertEquals("be1c00", form.getStringExtra("CarUnitID"));
		// A beacon unit has no VIN, so the form gets an empty one along with the beacon, no-CAN
		// and fill-data flags.
		assertEquals("", form.getStringExtra("VIN"));
		assertTrue(form.getBooleanExtra("isBeacon", false));
		assertTrue(form.getBooleanExtra("isNoCan", false));
		assertTrue(form.getBooleanExtra("isFillData", false));
		assertTrue(step4.isFinishing());
	}

	/** Choosing Yoti mode stores it and shows the unit views; OK goes on to the unit detection, "add manually" flags the manual path. */
	@Test
	public void yotiModeAndManualPath() {
		AddCarStep4 step4 = openStep4(false);
		// The radio click both saves Yoti mode to preferences and swaps the visible container at
		// once.
		step4.findViewById(R.id.radioYotiMode).performClick();
		assertTrue(Utils.getPreferences_Boolean(step4, "KEY_APP_MODE", false));
		assertEquals(View.VISIBLE, step4.findViewById(R.id.yoti_obd_container).getVisibility());
		// The flag is static and outlives the activity. Clearing it before the click proves the
		// click set it, and clearing it again after keeps it from reaching later tests.
		Utils.isAddCarButtonManuallyPressed = false;
		step4.findViewById(R.id.btnAddManual).performClick();
		assertEquals(OBDInstallationActivity.class.getName(), shadowOf(step4).getNextStartedActivity().getComponent().getClassName());
		// Add manually starts the unit detection screen and also sets
		// ACTIVITY_RESULT_STEP_ADD_MANUAL as step 4's result.
		assertEquals(AddCarStep4.ACTIVITY_RESULT_STEP_ADD_MANUAL, shadowOf(step4).getResultCode());
		assertTrue(Utils.isAddCarButtonManuallyPressed);
		Utils.isAddCarButtonManuallyPressed = false;
	}

	/** A QR code that is not a beacon id is ignored and the reader keeps scanning. */
	@Test
	public void otherQrCodeIsIgnored() {
		AddCarStep4 step4 = openStep4(false);
		QRCodeReaderView reader = (QRCodeReaderView) step4.findViewById(R.id.qr_decoder_view);
		QRCodeReaderView.OnQRCodeReadListener listener = ReflectionHelpers.getField(reader, "mOnQRCodeReadListener");
		// A code unlike the beacon form above starts nothing and leaves step 4 open.
		listener.onQRCodeRead("https://example.com", new PointF[0]);
		assertEquals(null, shadowOf(step4).getNextStartedActivity());
		assertTrue(!step4.isFinishing());
	}
}
