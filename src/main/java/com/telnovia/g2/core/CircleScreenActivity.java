/*
 * Shows a full-screen coloured circle that reports a trip's stage and result, plays a matching
 * voice message through AudioRequestService, and then closes. onCreate reads the stage, result and
 * duration from the launching intent, picks the circle image, starts the audio and arms a
 * seven-second close timer. Tapping the circle opens a detail screen: the red or yellow alert, or
 * the single-trip summary at trip end. When that screen returns, the timer is armed again. The
 * screen also closes when the audio service reports it is done, on a tap outside the circle, or on
 * a broadcast received while resumed.
 */
package com.telnovia.g2.core;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.telnovia.g2.core.alerts.GreenAlertActivity;
import com.telnovia.g2.core.alerts.RedAlertActivity;
import com.telnovia.g2.core.alerts.YellowAlertActivity;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.MetricTypes;
import com.telnovia.g2.core.enums.TripResult;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.g2.core.utils.audio.AudioRequestService;
import com.telnovia.messages.MessageDataType;

public class CircleScreenActivity extends Activity implements View.OnClickListener {

	/**
	 * Broadcast action that, while the activity is resumed, stops the audio service and closes
	 * this screen.
	 */
	public static final String ACTION_FINISH_THIS = "ACTION_FINISH_THIS";
	/**
	 * Request codes for the detail screens started with startActivityForResult; onActivityResult
	 * re-arms the close timer for each of them.
	 */
	public static final int GREEN_MESSAGE = 2;
	public static final int YELLOW_MESSAGE = 3;
	public static final int RED_MESSAGE = 1;
	public static final int TRIP_END_MESSAGE = 4;

	public static final String TheTrip = "TheTrip";
	/**
	 * Intent extra read in onCreate as the voice message type, which startAudioService passes on
	 * to the service under TRIP_RESULT_KEY.
	 */
	public static final String AudioMessageType = "AudioMessageType";
	public static final String DisplayedMessageType = "MessageType";
	public static final String OnlySendMessage = "SendMessage";
	public static final String EngineLight = "EnginLight";
	public static final String NumberOfErrorCodes = "NoOfErrorCodes";
	public static final String ErrorCodeList = "ErrorCodeList";
	public static final String CurrentCarVin = "CarVin";
	public static final String DrivingSpeed = "AverageSpeed";
	public static final String DrivingTime = "DrivingTime";
	public static final String DrivingDistance = "DrivingDistance";
	public static final String DrivingStopTime = "StopTime";
	public static final String EndOfTrip = "EndOfTrip";
	public static final String MessageTimeOut = "TimeOut";
	public static final String TripStatus = "Status";

	Handler handler = new Handler();

	/**
	 * Handed to AudioRequestService in the start intent; results are delivered through the handler
	 * created with the activity, so finish is called on that thread.
	 */
	final ResultReceiver myResultReceiver = new ResultReceiver(handler) {
		@Override
		protected void onReceiveResult(final int resultCode, final Bundle resultData) {

			// 80: the audio service finished playing the sound
			if (resultCode == AudioRequestService.AUDIO_REQUEST_RESULT_SOUND_DONE) {
				// The exception is logged here instead of being thrown back into the receiver's
				// dispatch.
				try {
					Utils.saveToLog(LogTypeEnum.DEBUG, "CircleScreenActivity.myResultReceiver.onReceiveResult() action:  AudioRequestService.AUDIO_REQUEST_RESULT_SOUND_DONE");
					finish();
				} catch (Exception ex) {
					Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in CircleScreenActivity.myResultReceiver.onReceiveResult(): " + ex.getMessage());
				}
			}
		}
	};

	/**
	 * Voice message type from the intent; 0 when the extra is absent.
	 */
	private int VoiceMessageType;
	WindowManager windowManager = null;
	private FrameLayout mainLayout;
	private Handler mHandler;
	/**
	 * Trip duration in minutes, per the log text at the announce limit; 0 when absent, which at
	 * trip end makes startAudioService close the screen with no audio.
	 */
	private int TimeDuration = 0;
	/**
	 * Ordinal of TripResult that picks the circle colour; SUCCESS when the intent carries no
	 * value.
	 */
	private int tripResult = TripResult.SUCCESS.ordinal();
	private int tripStage;
	private Bundle mBundle = null;
	/**
	 * Taken from Utils.currentTripObj at creation, not from the intent; the detail screens
	 * serialise it.
	 */
	private TripObj currentTripObj = null;
	/**
	 * Registered in onResume and unregistered in onPause, so it only hears broadcasts while the
	 * screen is in front.
	 */
	private CircleScreenReceiver circleScreenReceiver = new CircleScreenReceiver();

	private Window MyWindow = null;
	WindowManager.LayoutParams params = null;
	private ImageButton btnLargeCircle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyWindow = this.getWindow();
		setContentView(R.layout.circle_screen_layout);
		Utils.saveToLog(LogTypeEnum.DEBUG, "CircleScreenActivity.onCreate()");
		// The background layout and the circle both send taps to onClick, which tells them apart
		// by view id.
		mainLayout = (FrameLayout) findViewById(R.id.mainLayout);
		mainLayout.setOnClickListener(this);
		btnLargeCircle = (ImageButton) findViewById(R.id.btnLargeCircle);
		btnLargeCircle.setOnClickListener(this);

		// Without extras nothing below runs: no image is chosen, no audio starts and no close
		// timer is armed, so the screen stays until tapped or dismissed with back.
		mBundle = getIntent().getExtras();

		if (mBundle != null) {
			tripResult = mBundle.getInt("TRIP_RESULT_KEY", TripResult.SUCCESS.ordinal());
			tripStage = mBundle.getInt("TRIP_STAGE_KEY", MessageDataType.MESSAGE_TRIP_START.ordinal());
			TimeDuration = mBundle.getInt("TRIP_DURATION_KEY", 0);
			currentTripObj = Utils.currentTripObj;
			VoiceMessageType = mBundle.getInt(AudioMessageType, 0);

			// Trip end takes precedence over the result and always shows the blue circle.
			// Otherwise SUCCESS gives green, ENGINE_LIGHT red and WARNING yellow; any other result
			// leaves the button as the layout defines it.
			if (tripStage == MessageDataType.MESSAGE_TRIP_END.ordinal()) {
				btnLargeCircle.setImageResource(R.drawable.blue_circle_trip);
				btnLargeCircle.setVisibility(View.VISIBLE);
			} else {
				if (tripResult == TripResult.SUCCESS.ordinal()) {
					btnLargeCircle.setImageResource(R.drawable.green_circle_pass);
					btnLargeCircle.setVisibility(View.VISIBLE);
				} else {
					if (tripResult == TripResult.ENGINE_LIGHT.ordinal()) {
						btnLargeCircle.setImageResource(R.drawable.red_circle_failed);
						btnLargeCircle.setVisibility(View.VISIBLE);
					} else {
						if (tripResult == TripResult.WARNING.ordinal()) {
							btnLargeCircle.setImageResource(R.drawable.yellow_circle_alert);
							btnLargeCircle.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			// Two independent ways to close: the audio service may report the sound is done
			// through myResultReceiver, and TryToFinish closes after seven seconds in any case.
			startAudioService(tripStage, VoiceMessageType, TimeDuration);
			mHandler = new Handler();
			TryToFinish();
		}
	}

	@Override
	public void onClick(View v) {
		// The circle opens a detail screen; any other tap first stops the audio service, so the
		// voice message does not keep playing after the screen is gone.
		int id = v.getId();
		switch (id) {
			case R.id.btnLargeCircle:
				SetCustomDialog();
				break;

			case R.id.mainLayout:
				stopService(new Intent(this, AudioRequestService.class));
				finish();
				break;

			default:
				stopService(new Intent(this, AudioRequestService.class));
				finish();
				break;
		}
	}

	/**
	 * Refreshes the trip stats, serialises the trip with GSON and hands the JSON to the alert
	 * screen under extra src. currentTripObj must be non-null, since setTripStats is called on it
	 * directly.
	 */
	private void loadGreenActivity() {
		currentTripObj.setTripStats();
		String tripSummary = GSONUtilsClass.objectToString(currentTripObj);
		Intent intent = new Intent(this, GreenAlertActivity.class);
		intent.putExtra("src", tripSummary);
		startActivityForResult(intent, GREEN_MESSAGE);
	}

	/**
	 * Same as loadGreenActivity, but also sets inProcess to true.
	 */
	private void loadYellowActivity() {
		currentTripObj.setTripStats();
		String tripSummary = GSONUtilsClass.objectToString(currentTripObj);
		Intent intent = new Intent(this, YellowAlertActivity.class);
		intent.putExtra("src", tripSummary);
		intent.putExtra("inProcess", true);
		startActivityForResult(intent, YELLOW_MESSAGE);
	}

	/**
	 * Same as loadYellowActivity, but opens the red alert under RED_MESSAGE.
	 */
	private void loadRedActivity() {
		currentTripObj.setTripStats();
		String tripSummary = GSONUtilsClass.objectToString(currentTripObj);
		Intent intent = new Intent(this, RedAlertActivity.class);
		intent.putExtra("src", tripSummary);
		intent.putExtra("inProcess", true);
		startActivityForResult(intent, RED_MESSAGE);
	}

	/**
	 * Chooses the detail screen with the same stage and result test as onCreate and logs a metric
	 * for the click. A SUCCESS result outside trip end opens nothing, so that tap has no effect.
	 */
	private void SetCustomDialog() {
		if (tripStage == MessageDataType.MESSAGE_TRIP_END.ordinal()) {
			Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_BIG_CIRCLE_TRIP_END_CLICK);
			loadTripSummary(TRIP_END_MESSAGE);
		} else {
			if (tripResult != TripResult.SUCCESS.ordinal()) {
				if (tripResult == TripResult.ENGINE_LIGHT.ordinal()) {
					Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_BIG_CIRCLE_RED_CLICK);
					loadRedActivity();
				} else if (tripResult == TripResult.WARNING.ordinal()) {
					Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_BIG_CIRCLE_YELLOW_CLICK);
					loadYellowActivity();
				}
			}
		}
	}

	/**
	 * Passes the VIN as carDescription, or an empty string when there is no current trip;
	 * currentCase comes back to onActivityResult as the request code.
	 */
	private void loadTripSummary(int currentCase) {
		Intent intent = new Intent(this, SingleTripSummary.class);
		Bundle extras = new Bundle();
		String carVin = currentTripObj != null ? currentTripObj.getVIN() : "";
		extras.putString("carDescription", carVin);
		intent.putExtras(extras);
		startActivityForResult(intent, currentCase);
	}

	/**
	 * Set by TurnOn and cleared by TurnOff, which runs in onPause.
	 */
	PowerManager.WakeLock wakeLock;
	KeyguardManager keyguardManager;
	Boolean keyguardDisabled;
	String res;
	PowerManager.WakeLock spareWakeLock = null;
	private final String TAG = "com.blundell.tut.ui.phone.ScreenOnWakeLockActivity.WAKE_LOCK_TAG";

	// Wakes the screen and shows this activity over the lock screen
	private void TurnOn() {
		// Failures are only logged, so the activity still shows if the wake lock or the keyguard
		// service is unavailable.
		try {
			PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			// When acquired, the wake lock switches the screen on at full brightness; the window
			// flags below do the same for this window and let it draw over the lock screen.
			wakeLock = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
							PowerManager.ACQUIRE_CAUSES_WAKEUP,
					"bbbb");

			keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			keyguardManager.exitKeyguardSecurely(null);
			keyguardDisabled = true;

			if (wakeLock != null) {
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
			}
			MyWindow.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} catch (Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception: CircleScreenActivity.TurnOn(): " + ex.getMessage());
		}
	}

	/**
	 * Undoes TurnOn: releases and drops the wake lock, re-enables the keyguard and clears the
	 * window flags. The null checks make those steps no-ops when TurnOn failed early or TurnOff
	 * already ran.
	 */
	private void TurnOff() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		if (keyguardManager != null) {
			KeyguardManager.KeyguardLock keyguardLock = keyguardManager
					.newKeyguardLock(TAG);
			keyguardLock.reenableKeyguard();
			keyguardManager = null;
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.saveToLog(LogTypeEnum.DEBUG, "CircleScreenActivity.onResume()");
		TurnOn();
		// Listens for the call action and ACTION_FINISH_THIS; the receiver handles both by
		// stopping the audio and closing.
		IntentFilter filter = new IntentFilter(
				"ACTION_IN_CALL_RECEIVER");
		filter.addAction(ACTION_FINISH_THIS);
		registerReceiver(circleScreenReceiver, filter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Every detail request code re-arms the seven-second close timer; unknown codes are
		// ignored.
		switch (requestCode) {
			case RED_MESSAGE:
				TryToFinish();
				break;

			case YELLOW_MESSAGE:
				TryToFinish();
				break;

			case GREEN_MESSAGE:
				TryToFinish();
				break;

			case TRIP_END_MESSAGE:
				TryToFinish();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// super closes the activity first, and the audio service is then stopped separately.
		// stopService returning false only means the service was not running.
		super.onBackPressed();

		try {
			Utils.saveToLog(LogTypeEnum.DEBUG, "CircleScreenActivity.onBackPressed()");
			if (stopService(new Intent(this, AudioRequestService.class))) {
				Utils.saveToLog(LogTypeEnum.DEBUG, "CircleScreenActivity.onBackPressed(): Audio service stopped");
			} else {
				Utils.saveToLog(LogTypeEnum.DEBUG, "CircleScreenActivity.onBackPressed(): Audio service not running or did not stop");
			}
		} catch (Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in CircleScreenActivity.onBackPressed(): " + ex.getMessage());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Utils.saveToLog(LogTypeEnum.DEBUG, "CircleScreenActivity.onPause()");
		try {
			// The call is wrapped because unregisterReceiver throws for a receiver that is not
			// registered; TurnOff still runs either way.
			if (circleScreenReceiver != null) {
				unregisterReceiver(circleScreenReceiver);
			}
		} catch (Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in CircleScreenActivity.onPause(): " + ex.getMessage());
		}
		TurnOff();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Decides whether to announce. The outer test reads the field TimeDuration and the inner one
	 * reads the parameter, and onCreate passes the same value to both. Example: at trip end, a
	 * 0-minute trip closes the screen at once, while a 25-minute trip sends stage, type and 25 to
	 * the service.
	 */
	private void startAudioService(int statusGroup, int alertType, Integer timeDuration) {
		try {
			// only trips shorter than 300 minutes are announced
			if (TimeDuration < 300) {
				if ((timeDuration < 1) && (statusGroup == MessageDataType.MESSAGE_TRIP_END.ordinal())) {
					finish();
					Utils.saveToLog(LogTypeEnum.DEBUG, "CircleScreenActivity.startAudioService(): Trip duration < 1 min.");
				} else {
					Utils.saveToLog(LogTypeEnum.DEBUG, "Starting AudioRequestService from CircleScreenActivity.startAudioService()");
					Intent i = new Intent(this, AudioRequestService.class);
					i.putExtra("TRIP_STAGE_KEY", statusGroup);
					i.putExtra("TRIP_RESULT_KEY", alertType);
					i.putExtra("AUDIO_REQUEST_EXTRA_DATA_INT", timeDuration);
					// The service reports back through this receiver, which closes the screen when
					// the sound is done.
					i.putExtra("receiver", myResultReceiver);
					this.startService(i);
				}
			} else {
				Utils.saveToLog(LogTypeEnum.DEBUG, "CircleScreenActivity.onCreate() TimeDuration: " + TimeDuration + "  minutes exceeded MAX_TRIP_DURATION_MINUTES_TO_ANNOUNCE: 300 minutes");
			}
		} catch (Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception starting AudioRequestService from CircleScreenActivity.startAudioService(): " + ex.getMessage());
		}
	}

	/**
	 * Starts a 7000 ms countdown with 1000 ms ticks that does nothing on each tick and calls
	 * finish when it ends; each call starts a separate timer. If the timer cannot be created, the
	 * screen closes at once.
	 */
	private void TryToFinish() {
		Utils.saveToLog(LogTypeEnum.DEBUG, "CircleScreenActivity.TryToFinish()");
		CountDownTimer myTimer = null;
		long totalDurationTime = 7000;
		long intervalTime = 1000;

		try {
			myTimer = new CountDownTimer(totalDurationTime, intervalTime) {
				public void onTick(long millisUntilFinished) {
				}

				public void onFinish() {
					finish();
				}
			};
			myTimer.start();
		} catch (Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "CircleScreenActivity.TryToFinish(): " + ex.getMessage());
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Both actions are handled the same way. Any other action does nothing, and a null action
	 * throws inside the try and is only logged.
	 */
	private class CircleScreenReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				Utils.saveToLog(LogTypeEnum.DEBUG, "CircleScreenActivity.CircleScreenReceiver.onReceive() action:  " + action);

				if (action.equals("ACTION_IN_CALL_RECEIVER")) {
					Intent i = new Intent(
							context,
							AudioRequestService.class);
					stopService(i);
					finish();
				} else if (action.equals(ACTION_FINISH_THIS)) {
					Intent i = new Intent(
							context,
							AudioRequestService.class);
					stopService(i);
					finish();
				}

			} catch (Exception ex) {
				Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in CircleScreenActivity.CircleScreenReceiver.onReceive(): " + ex.getMessage());
			}
		}
	}

}
