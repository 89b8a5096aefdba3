/*
 * Runs one step of adding a car, where the user either uses buttons to continue with an OBD
 * installation, add the car manually or report an error, or scans a beacon QR code with the
 * camera. onCreate asks for camera permission when needed, wires the buttons and the QR reader,
 * and restores the saved Yoti/beacon mode. Switching mode shows either the OBD container plus
 * buttons or the beacon container. A QR code whose text parses as a beacon id becomes a
 * six-character unit id that opens AddAnotherCar, and then this screen finishes. The camera
 * preview is started in onResume and stopped in onPause.
 */
package com.telnovia.g2.core.AddAnotherCar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class AddCarStep4 extends Activity implements View.OnClickListener, QRCodeReaderView.OnQRCodeReadListener,
		ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Held so the Intent constructors inside onClick get this Activity as their Context.
	 */
	Context context = this;
	/**
	 * Result codes set before finish() so the caller can tell which button ended the step; they
	 * are public static but not final, so any class can reassign them.
	 */
	public static int ACTIVITY_RESULT_STEP_OK = 101;
	public static int ACTIVITY_RESULT_STEP_ERROR = 102;
	public static int ACTIVITY_RESULT_STEP_ADD_MANUAL = 103;
	/**
	 * Request codes passed to startActivityForResult for the OBD or technician flow and the manual
	 * flow.
	 */
	public static final int NEW_CAR_DEFINITION = 11;
	public static final int NEW_CAR_MANUAL = 12;
	private Button btnStepOK = null;
	private Button btnAddManual = null;
	private Button btnStepError = null;

	private TextView resultTextView;
	private QRCodeReaderView qrCodeReaderView;
	private LinearLayout obdView = null;
	private LinearLayout beaconView = null;
	private LinearLayout buttonsView = null;

	/**
	 * Request code that ties askCameraPermission to the matching branch in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_CAMERA = 52;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_car_step_4);

		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep4.onCreate()");

		// Runtime permissions exist only from API 23, so older devices skip the check entirely.
		if (Build.VERSION.SDK_INT > 22) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				// When the user has already refused once, a rationale dialog comes first; its
				// cancel button sends empty arrays to onRequestPermissionsResult, which treats
				// them as a denial.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
					AlertDialog.Builder permissionDialog = new AlertDialog.Builder(this);
					permissionDialog.setTitle(getString(R.string.camera_permission_dialog_title));
					permissionDialog.setMessage(getString(R.string.camera_permission_dialog_msg));
					permissionDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							askCameraPermission();
						}
					});
					permissionDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onRequestPermissionsResult(PERMISSION_REQUEST_CAMERA, new String[]{}, new int[]{});
						}
					});
					permissionDialog.show();
				} else {
					askCameraPermission();
				}
			}
		}


		setTitle(R.string.action_add_a_car_title);

		if (getActionBar() != null) {
			getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		btnStepOK = (Button) findViewById(R.id.btnStepOK);
		btnAddManual = (Button) findViewById(R.id.btnAddManual);
		btnStepError = (Button) findViewById(R.id.btnStepError);

		btnStepOK.setOnClickListener(this);
		btnAddManual.setOnClickListener(this);
		btnStepError.setOnClickListener(this);


		resultTextView = (TextView) findViewById(R.id.scan_result);
		qrCodeReaderView = (QRCodeReaderView) findViewById(R.id.qr_decoder_view);

		qrCodeReaderView.setOnQRCodeReadListener(this);

		// Use this function to enable/disable decoding
		qrCodeReaderView.setQRDecodingEnabled(true);

		// Use this function to change the autofocus interval
		qrCodeReaderView.setAutofocusInterval(2000L);

		// Use this function to enable/disable Torch
		qrCodeReaderView.setTorchEnabled(true);

		// Use this function to set front camera preview
		qrCodeReaderView.setFrontCamera();

		// Use this function to set back camera preview
		qrCodeReaderView.setBackCamera();

		obdView = (LinearLayout) findViewById(R.id.yoti_obd_container);
		beaconView = (LinearLayout) findViewById(R.id.beacon_container);
		buttonsView = (LinearLayout) findViewById(R.id.buttons_container);

		// The listener is registered before check() so that a change of selection also saves the
		// preference and updates the views; the explicit showYotiMode call covers the case where
		// check() selects the already checked button and no callback fires.
		RadioGroup modeGroup = (RadioGroup) findViewById(R.id.radioGroupMode);
		if (modeGroup != null) {
			modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup radioGroup, @IdRes int itemId) {
					boolean isYotiMode = (itemId == R.id.radioYotiMode);
					Utils.setPreferences_Boolean(AddCarStep4.this, "KEY_APP_MODE", isYotiMode);
					showYotiMode(isYotiMode);
					Utils.saveToLog(LogTypeEnum.DEBUG, "App mode changed isYotiMode = " + isYotiMode);
				}
			});
			// With no saved value the default is true, so a first launch opens in Yoti mode.
			boolean isYotiMode = Utils.getPreferences_Boolean(this, "KEY_APP_MODE", true);
			modeGroup.check(((isYotiMode ? R.id.radioYotiMode : R.id.radioBeaconMode)));
			showYotiMode(isYotiMode);
		}
	}


	/**
	 * Yoti mode shows the OBD container and the buttons and hides the beacon container; beacon
	 * mode does the reverse. Each view is null-checked because the layout may lack it.
	 */
	private void showYotiMode(boolean isYotiMode) {
		if (obdView != null) {
			obdView.setVisibility((isYotiMode ? View.VISIBLE : View.GONE));
		}
		if (buttonsView != null) {
			buttonsView.setVisibility((isYotiMode ? View.VISIBLE : View.GONE));
		}
		if (beaconView != null) {
			beaconView.setVisibility((!isYotiMode ? View.VISIBLE : View.GONE));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep4.onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep4.onResume()");
		// Paired with stopCamera in onPause so the camera is held only while this screen is in the
		// foreground.
		qrCodeReaderView.startCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep4.onPause()");
		qrCodeReaderView.stopCamera();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep4.onBackPressed()");
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep4.onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep4.onDestroy()");
	}

	@Override
	public void finish() {
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep4.finish()");
		super.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home arrow finishes the screen, but true is returned for every item, so no menu
		// item reaches other handlers.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return true;
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		// Each branch sets its result code before finish(), and that code is what the calling
		// activity receives.
		if (viewId == R.id.btnStepOK) {
			Utils.saveToLog(LogTypeEnum.DEBUG, "btnStepOK pressed. " + btnStepOK.getText().toString());
			setResult(ACTIVITY_RESULT_STEP_OK);
			// A technician follows the installation checklist (the unit reports as MESSAGE_ADD_NEW_CAR_NEW in tech mode).
			startActivityForResult(new Intent(context, Utils.isTechMode ? AddCarThec.class : OBDInstallationActivity.class), NEW_CAR_DEFINITION);
			finish();
		} else if (viewId == R.id.btnAddManual) {
			Utils.saveToLog(LogTypeEnum.DEBUG, "btnAddManual pressed. " + btnAddManual.getText().toString());
			setResult(ACTIVITY_RESULT_STEP_ADD_MANUAL);

			startActivityForResult(new Intent(context, OBDInstallationActivity.class), NEW_CAR_MANUAL);
			// Static flag set after the manual flow starts, so code that reads Utils can tell the
			// car was added through the manual button.
			Utils.isAddCarButtonManuallyPressed = true;
			finish();
		} else if (viewId == R.id.btnStepError) {
			Utils.saveToLog(LogTypeEnum.DEBUG, "btnStepError pressed. " + btnStepError.getText().toString());
			setResult(ACTIVITY_RESULT_STEP_ERROR);
			finish();
		}
	}

	/**
	 * The callback for the camera permission request, also called by the <strong>cancel</strong> button
	 * of the rationale dialog. Shows a dialog if the permission was not granted.
	 *
	 * @param requestCode the requestCode.
	 * @param permissions the permissions.
	 * @param grantResults the grantResults.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		// An empty grantResults array, as sent by the rationale dialog's cancel button, counts as
		// denied just like an explicit refusal.
		if (requestCode == PERMISSION_REQUEST_CAMERA) {
			final boolean denied = grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;

			if (denied) {
				AlertDialog.Builder permissionDialog2 = new AlertDialog.Builder(this);
				permissionDialog2.setTitle(getText(R.string.camera_permission_not_granted_dialog_title));
				permissionDialog2.setMessage(getText(R.string.camera_permission_not_granted_dialog_msg));
				permissionDialog2.setPositiveButton(android.R.string.ok,null);
				permissionDialog2.show();
			}
		}
	}

	@Override
	public void onQRCodeRead(String text, PointF[] points) {
		Log.d("onQRCodeRead", "initial Text = " + text);
		Utils.saveToLog(LogTypeEnum.DEBUG, "onQRCodeRead initial Text = " + text);
		String addressStr;
		try {
			// A text with no "/" makes substring(0, -1) throw, and a non-decimal prefix makes
			// parseLong throw; both are RuntimeExceptions and are caught below.
			addressStr = parseBeaconQrText(text);
		} catch (RuntimeException e) {
			// Not a beacon id code; keep scanning.
			Utils.saveToLog(LogTypeEnum.DEBUG, "onQRCodeRead text is not a beacon id: " + e);
			return;
		}
		Log.d("onQRCodeRead", "full unitId = " + addressStr);
		Utils.saveToLog(LogTypeEnum.DEBUG, "onQRCodeRead full unitId = " + addressStr);
		// Keeps the last six of the twelve hex characters. For example, "4660/..." gives 4660 =
		// 0x1234, padded to "000000001234", reversed by byte to "341200000000", and the unit id
		// becomes "000000".
		String unitId = addressStr.substring(6);
		resultTextView.setText(text);
		// The camera is stopped and the preview hidden before AddAnotherCar is started, so no
		// further codes are read while this screen finishes.
		qrCodeReaderView.stopCamera();
		qrCodeReaderView.setVisibility(View.GONE);
		startAddCarActivity(unitId);
		finish();
	}

	// Converts the decimal id before "/" to a 12-digit hex string with its byte order reversed
	private String parseBeaconQrText(String qrText) {
		StringBuilder res = new StringBuilder(), unitIdHex, unitId;
		unitIdHex = new StringBuilder(qrText.substring(0, qrText.indexOf("/")).toLowerCase());
		unitId = new StringBuilder(Long.toHexString(Long.parseLong(unitIdHex.toString())));
		// Left-pads to twelve hex digits (six bytes), so ids under 2^48 always give exactly twelve
		// characters.
		while (unitId.length() < 12) {
			unitId.insert(0, "0");
		}
		// Step i copies the pair at positions 10-i to 12-i, so the last byte comes first and the
		// first byte comes last.
		for (int i = 0; i < 12; i += 2) {
			res.append(unitId.substring(10 - i, 12 - i));
		}
		return res.toString();
	}

	/**
	 * Starts AddAnotherCar as a beacon car with no VIN, no CAN, no sniffed odometer and a zero
	 * accumulated odometer, passing the unit id parsed from the QR code.
	 */
	private void startAddCarActivity(String unitId) {
		Intent openAddCarActivity = new Intent(this, AddAnotherCar.class);
		openAddCarActivity.putExtra("VIN", "");
		openAddCarActivity.putExtra("CarUnitID", unitId);
		openAddCarActivity.putExtra("isNoCan", true);
		openAddCarActivity.putExtra("isHasSniffingOdometer", false);
		openAddCarActivity.putExtra("accumulatedOdometer", 0);
		openAddCarActivity.putExtra("isFillData", true);
		openAddCarActivity.putExtra("isBeacon", true);

		startActivity(openAddCarActivity);
	}

	/**
	 * The result of this request arrives in onRequestPermissionsResult with
	 * PERMISSION_REQUEST_CAMERA as the request code.
	 */
	public void askCameraPermission() {
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.CAMERA},
				PERMISSION_REQUEST_CAMERA);

	}
}
