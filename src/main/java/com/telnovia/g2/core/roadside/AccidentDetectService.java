/*
 * Watches the accelerometer for hard impacts and handles accident data sent in by hardware. The
 * sensor listener turns each reading into a magnitude in g and keeps a peak and a running average.
 * For readings above the low preference bound it calls accidentProbabilityCalc, which broadcasts a
 * green, yellow or red zone. onStartCommand takes a byte array from the intent, logs its decoded
 * speeds and x/y/z samples, and queues it for upload through MainMessagesQueue. A flag in Utils
 * records whether the service runs; onCreate sets it and onDestroy clears it.
 */
package com.telnovia.g2.core.roadside;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.telnovia.g2.core.MainMessagesQueue;
import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.location.AddressModel;
import com.telnovia.g2.core.location.TakeCurrentAddress;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.utilsCommon.UtilsCommon;

public class AccidentDetectService extends Service {


	private SensorManager mSensorManager;

	public static String EXTRA_HW_DATA = "";




	@Override
	public void onCreate() {

		super.onCreate();

		Utils.isAccidentDetectServiceRun.put("IS_ACCIDENT_DETECT_SERVICE_RUN", true);

		Utils.saveToLog(LogTypeEnum.DEBUG, "AccidentDetectService.onCreate()");

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Registers once per service instance at the normal rate; readings keep arriving until
		// onDestroy unregisters the listener.
		if (mSensorManager != null){
			Sensor mAccelerometer = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			mSensorManager.registerListener(listener, mAccelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);


		}



	}

	/**
	 * Per-axis buffers reused on every event. The gravity estimate starts at zero, so it needs
	 * several samples to settle.
	 */
	float[] valuesAccelerator = new float[3];
	float[] valuesAcceleratorMotion = new float[3];
	float[] valuesAcceleratorGravity = new float[3];

	final android.telephony.SmsManager sms = SmsManager.getDefault();

	/**
	 * Peak and running mean of the magnitude since the service was created; valCount counts every
	 * sample.
	 */
	float maxVal = 0f;
	float avgVal = 0f;
	int valCount = 0;

	SensorEventListener listener = new SensorEventListener() {

		@Override
		public void onSensorChanged(final SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

				// Low-pass filter isolates gravity; the remainder is the motion part.
				for (int i = 0; i < 3; i++) {
					valuesAccelerator[i] = event.values[i];
					valuesAcceleratorGravity[i] = (float) (0.1 * event.values[i] + 0.9 * valuesAcceleratorGravity[i]);
					valuesAcceleratorMotion[i] = event.values[i] - valuesAcceleratorGravity[i];
				}

				// This is the magnitude of the raw reading, not of the motion part; each axis is
				// divided by 9.8 before squaring. A device at rest giving (0, 0, 9.8) yields 1.0,
				// and (29.4, 39.2, 0) yields sqrt(9 + 16) = 5.0.
				float gravityAcceleratorForce = (float) Math.sqrt(
						valuesAccelerator[0] / 9.8F * (valuesAccelerator[0] / 9.8F) +
						valuesAccelerator[1] / 9.8F * (valuesAccelerator[1] / 9.8F) +
						valuesAccelerator[2] / 9.8F * (valuesAccelerator[2] / 9.8F));

				// In this incremental mean, valCount*avgVal uses the old count before ++ raises
				// it. With a mean of 1.0 over 2 samples and a new value of 4.0, the result is
				// (2*1.0 + 4.0) / 3 = 2.0.
				avgVal = (valCount * avgVal + gravityAcceleratorForce) / ++ valCount;


				if (gravityAcceleratorForce > maxVal) {
					Utils.saveToLog(LogTypeEnum.DEBUG,	"AccidentDetectService.onSensorChanged() -> Max gravityAcceleratorForce = " + gravityAcceleratorForce + "; avg = " + avgVal);
					maxVal = gravityAcceleratorForce;
				}

				// The bound is read from preferences on every event, with a default of 5. The
				// comparison is strict, so exactly 5.0 is not reported.
				if (gravityAcceleratorForce > Utils.getPreferences_Integer(AccidentDetectService.this, "ACCIDENT_LOW_RANGE", 5)) {
					Utils.saveToLog(LogTypeEnum.DEBUG,	"AccidentDetectService.onSensorChanged() -> gravityAcceleratorForce = " + gravityAcceleratorForce);
					synchronized (this) {
						accidentProbabilityCalc(gravityAcceleratorForce);
					}
				}

			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Classifies the magnitude against three preference bounds, with defaults 5, 20 and 40, and
	 * broadcasts the zone and the raw magnitude. Each band is open below and closed above: with
	 * the defaults, 12 and 20 are green, 30 and 40 are yellow, and 50 is red.
	 */
	public void accidentProbabilityCalc(float gravityAcceleratorForce) {


		Intent accidentProbabilityIntent = new Intent(Utils.ACCIDENT_PROBABILITY);

		int accidentLowRange = Utils.getPreferences_Integer(this, "ACCIDENT_LOW_RANGE", 5);
		int accidentMidRange = Utils.getPreferences_Integer(this, "ACCIDENT_MID_RANGE", 20);
		int accidentHighRange = Utils.getPreferences_Integer(this, "ACCIDENT_HIGH_RANGE", 40);

		if ((gravityAcceleratorForce > accidentLowRange) && (gravityAcceleratorForce <= accidentMidRange)) {
			accidentProbabilityIntent.putExtra(Utils.ACCIDENT_TYPE, Utils.ACCIDENT_GREEN_ZONE);
		} else if ((gravityAcceleratorForce > accidentMidRange) && (gravityAcceleratorForce <= accidentHighRange)) {
			accidentProbabilityIntent.putExtra(Utils.ACCIDENT_TYPE, Utils.ACCIDENT_YELLOW_ZONE);
		} else {
			accidentProbabilityIntent.putExtra(Utils.ACCIDENT_TYPE, Utils.ACCIDENT_RED_ZONE);
		}

		accidentProbabilityIntent.putExtra(Utils.ACCIDENT_PROBABILITY_PERCENT, gravityAcceleratorForce);
		sendBroadcast(accidentProbabilityIntent);

		Utils.saveToLog(LogTypeEnum.DEBUG, "AccidentDetectService.accidentProbabilityCalc("+ gravityAcceleratorForce +"): Broadcast sent: " + Utils.ACCIDENT_PROBABILITY);

	}


	/**
	 * Decodes a hardware record for logging only. Bytes 0-1 and 4-5 are little-endian unsigned
	 * speeds, so the array needs at least six bytes, and the samples start at byte 12.
	 */
	void SaveToLogAdccData(byte[] adccData){

		if(adccData!=null){
			int windowSize = 75;
			int windowSizeMax = windowSize;
			int[] xArrays = new int[windowSizeMax];
			int[] yArrays = new int[windowSizeMax];
			int[] zArrays = new int[windowSizeMax];

			int offset = 0;
			int speedBefore = (adccData[offset] & 0xff)
					| ((adccData[offset + 1] << 8) & 0xff00);
			offset = 4;
			int speedAfter = (adccData[offset] & 0xff)
					| ((adccData[offset + 1] << 8) & 0xff00);

			Utils.saveToLog(LogTypeEnum.DEBUG,"speed before " + speedBefore + "after" + speedAfter);
			offset = 12;
			int idx = 0;
			// Each sample is three little-endian 16-bit values (x, y, z)
			for (offset =12;offset < adccData.length - 6 && idx < windowSizeMax-1; ) {
				xArrays[idx] = ((adccData[offset++] & 0xff) |
						((adccData[offset++] << 8) & 0xff00));
				if ((xArrays[idx] & 0x8000) == 0x8000) {
					xArrays[idx] = xArrays[idx] - 65536;
				}
				yArrays[idx] =((adccData[offset++] & 0xff) |
						((adccData[offset++] << 8) & 0xff00));
				if ((yArrays[idx] & 0x8000) == 0x8000) {
					yArrays[idx] = yArrays[idx] - 65536;
				}
				zArrays[idx] =((adccData[offset++] & 0xff) |
						((adccData[offset++] << 8) & 0xff00));
				if ((zArrays[idx] & 0x8000) == 0x8000) {
					zArrays[idx] = zArrays[idx] - 65536;
				}
				idx++;
			}
			Utils.saveToLog(LogTypeEnum.DEBUG,"x- "+ Utils.convert_IntArrayToString(xArrays));
			Utils.saveToLog(LogTypeEnum.DEBUG,"y- "+ Utils.convert_IntArrayToString(yArrays));
			Utils.saveToLog(LogTypeEnum.DEBUG,"z- "+ Utils.convert_IntArrayToString(zArrays));
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Utils.saveToLog(LogTypeEnum.DEBUG, "AccidentDetectService.onStartCommand() ");

		// When the intent lacks the byte extra, both callees receive null and skip it. Exceptions
		// are logged so the command still returns normally.
		if (intent != null) {
			try {
				byte[] receivedHWData = intent.getByteArrayExtra(EXTRA_HW_DATA);
				SaveToLogAdccData(receivedHWData);
				doSendAccidentDataToServer(receivedHWData);

			} catch (Exception e) {
				e.printStackTrace();
				Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AccidentDetectService.onStartCommand(): " + e.getMessage());
			}
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Broadcasts ACTION_FINISH_THIS before opening a new alert screen with the given zone.
	 * FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an activity.
	 */
	public void sendMessageToUser(Context context, float gravityAcceleratorForce, String massageToUserColor) {

		try {
			sendBroadcast(new Intent("ACTION_FINISH_THIS"));

			Intent emergencyScrenIntent = new Intent(context, AccidentDetectScreenActivity.class);
			emergencyScrenIntent.putExtra(Utils.ACCIDENT_TYPE, massageToUserColor);
			emergencyScrenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(emergencyScrenIntent);

		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AccidentDetectService.sendMessageToUser(): " + e.getMessage());
		}

	}



	/**
	 * Bundles the raw bytes with the current time, taken at queueing and not at recording, into a
	 * server-send request for MainMessagesQueue. Null data queues nothing, and errors are only
	 * logged.
	 */
	private void doSendAccidentDataToServer(byte[] accidentDataHW) {

		if(accidentDataHW != null){

			try {
				int len = accidentDataHW.length;


				Utils.saveToLog(LogTypeEnum.DEBUG,"AccidentDetectService.doSendAccidentDataToServer(): accidentDataHW length: " + len);

				QueueElementObject queueElementObject;
				Bundle extra = new Bundle();


	extra.putByteArray("ACCIDENT_DATA_HW_EXTRA", accidentDataHW);
	extra.putLong("ACCIDENT_HW_TIME_STAMP_EXTRA", System.currentTimeMillis());

queueElementObject = new QueueElementObject(RequestType.SEND_ACCIDENT_DATA_HW, RequestAction.QUEUE_ACTION_SEND_ACCIDENT_DATA_HW_TO_SERVER, extra);



				MainMessagesQueue.initIfNeedAndAddQueueElement(queueElementObject, this);




			} catch (Exception e) {

				Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AccidentDetectService.doSendAccidentDataToServer(): " + e.getMessage());

			}


		}

	}



	/**
	 * Runs only while emergency contacts are enabled, which is the default. Each contact
	 * preference is read as a two-element array whose second entry is the number. Numbers that are
	 * null, empty or equal to the default placeholder text are skipped.
	 */
	public void sendSMS(Context context) {

		if (Utils.getPreferences_Boolean(context, "KEY_ENABLE_EMERGENCY_CONTACTS", true)) {

			String[] smsPhones = new String[2];
			smsPhones[0] = Utils.GetPreferences_Array_String(context, "KEY_FIRST_EMERGENCY_CONTACTS", 2)[1];
			smsPhones[1] = Utils.GetPreferences_Array_String(context, "KEY_SECOND_EMERGENCY_CONTACTS", 2)[1];

			AddressModel addressModel = null;

			// The address lookup is optional. Without an address, both messages are the same
			// preference text, so each contact receives it twice.
			if (Utils.getPreferences_Boolean(context, "KEY_ENABLE_GPS", true)) {

				TakeCurrentAddress takeCurrentAddress = new TakeCurrentAddress(context);

				addressModel = takeCurrentAddress.getAddressModel();

			}


			for (String phoneNumber : smsPhones) {

				if (phoneNumber != null && !phoneNumber.equals(context.getString(R.string.default_emergency_contact_txt)) && !UtilsCommon.isEmpty(phoneNumber)) {


					String autoMessageText;
					String autoMessageText2;

					if (addressModel != null) {

						autoMessageText = Utils.getPreferences_String(context, "KEY_SMS_EMERGENCY_AUTO_MESSAGE_TEXT", context.getString(R.string.preferences_sms_emergency_auto_message_text)) + " " + addressModel.getUrl() + " for route " + addressModel.getUrl_route();
						autoMessageText2 = Utils.getPreferences_String(context, "KEY_SMS_EMERGENCY_AUTO_MESSAGE_TEXT", context.getString(R.string.preferences_sms_emergency_auto_message_text)) + " I'm here: " + addressModel.getAddress() + " " + addressModel.getCity() + " " + addressModel.getCountry() + " " + addressModel.getCities();

					} else {

						autoMessageText = Utils.getPreferences_String(context, "KEY_SMS_EMERGENCY_AUTO_MESSAGE_TEXT", context.getString(R.string.preferences_sms_emergency_auto_message_text));
						autoMessageText2 = Utils.getPreferences_String(context, "KEY_SMS_EMERGENCY_AUTO_MESSAGE_TEXT", context.getString(R.string.preferences_sms_emergency_auto_message_text));

					}

					// divideMessage splits long texts into SMS-sized parts. A failure for one
					// number is logged and the loop moves on to the next.
					try {
						//Send the SMS
						sms.sendMultipartTextMessage(phoneNumber, null, sms.divideMessage(autoMessageText), null, null);
						sms.sendMultipartTextMessage(phoneNumber, null, sms.divideMessage(autoMessageText2), null, null);

						Utils.saveToLog(LogTypeEnum.DEBUG, "AccidentProbabilityBroadcastReceiver: sent emergency sms to phone: " + phoneNumber);

					} catch (Exception e) {
						Utils.saveToLog(LogTypeEnum.EXCEPTION, "AccidentProbabilityBroadcastReceiver: cant sent emergency sms to phone: " + phoneNumber);
					}

				}

			}

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {

				Utils.saveToLog(LogTypeEnum.DEBUG,"AccidentDetectService.onDestroy()");

				// Stops sensor callbacks before the running flag is cleared.
				mSensorManager.unregisterListener(listener);


			Utils.isAccidentDetectServiceRun.put("IS_ACCIDENT_DETECT_SERVICE_RUN", false);

			stopSelf();

		} catch (Exception e) {

			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AccidentDetectService.onDestroy(): " + e.getMessage());

		}
	}

}
