/*
 * Shows a full-screen accident alert that wakes the device, appears over the lock screen, plays an
 * audio message and then closes itself. onCreate picks the image and trip stage from the accident
 * type in the launching intent. onResume turns the screen on and starts AudioRequestService with a
 * ResultReceiver, and onPause undoes the wake lock and window flags. When the service reports that
 * the sound is done, a seven-second timer calls finish.
 */
package com.telnovia.g2.core.roadside;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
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

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.TripResult;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.g2.core.utils.audio.AudioRequestService;
import com.telnovia.messages.MessageDataType;

public class AccidentDetectScreenActivity extends Activity implements View.OnClickListener {

	KeyguardManager km;

	private FrameLayout mainLayout;

	/**
	 * The activity is constructed on the main thread, so the result receiver built with this
	 * handler delivers its callbacks on the main looper.
	 */
	Handler handler = new Handler();

	WindowManager wm = null;

	private int TimeDuration = 0;

	private TripResult tripResult = TripResult.SUCCESS;

	/**
	 * Sent with every audio request together with the SUCCESS result and a duration of 0; only
	 * onCreate changes it.
	 */
	private int tripStage = 0;

	String res;

	private Window MyWindow = null;

	WindowManager.LayoutParams params = null;

	private ImageButton btnLargeCircle = null;

	PowerManager.WakeLock wl = null;

	private PowerManager.WakeLock wakeLock;

	private final String TAG = "com.blundell.tut.ui.phone.ScreenOnWakeLockActivity"
			+ ".WAKE_LOCK_TAG";

	final static public int RED_MESSAGE = 1;
	final static public int GREEN_MESSAGE = 2;
	final static public int YELLOW_MESSAGE = 3;
	final static public int TRIP_END_MESSAGE = 4;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.accident_circle_screen_layout);

		Utils.saveToLog(LogTypeEnum.DEBUG,
				"AccidentDetectScreenActivity.onCreate()");

		mainLayout = (FrameLayout) findViewById(R.id.mainLayout);
		mainLayout.setOnClickListener(this);

		btnLargeCircle = (ImageButton) findViewById(R.id.btnLargeCircle);
		btnLargeCircle.setOnClickListener(this);

		// A red or a yellow zone sets the same image and stage. Any other type, such as green,
		// leaves the button as the layout defines it and tripStage at 0. The extra must be
		// present, because equals is called on it.
		String accindentType = getIntent().getStringExtra(Utils.ACCIDENT_TYPE);
		if (accindentType.equals(Utils.ACCIDENT_RED_ZONE)) {
			btnLargeCircle.setImageResource(R.drawable.user_message_accident);
			btnLargeCircle.setVisibility(View.VISIBLE);
			tripStage = MessageDataType.ROAD_SIDE_ACCIDENT_DETECTED.ordinal();

		} else if (accindentType.equals(Utils.ACCIDENT_YELLOW_ZONE)) {
			btnLargeCircle.setImageResource(R.drawable.user_message_accident);
			btnLargeCircle.setVisibility(View.VISIBLE);
			tripStage = MessageDataType.ROAD_SIDE_ACCIDENT_DETECTED.ordinal();
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLargeCircle:
			break;

		case R.id.mainLayout:
			break;
		}

	}

	/**
	 * Takes a screen-bright wake lock that also wakes the device, then adds window flags so the
	 * activity shows over the keyguard and dismisses it. Failures are only logged, so onResume
	 * still goes on to start the audio.
	 */
	private void TurnOn() {
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bbbb");
			km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}

			MyWindow = this.getWindow();
			MyWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION,
					"Exception: CircleScreenActivity.TurnOn(): " + e.getMessage());
		}

	}

	/**
	 * Reverses TurnOn by releasing the wake lock, re-enabling the keyguard through a new
	 * KeyguardLock and clearing the window flags. The null checks let it run after a failed TurnOn
	 * or a second time.
	 */
	private void TurnOff() {

		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}

		if (km != null) {
			KeyguardManager.KeyguardLock kl = km.newKeyguardLock(TAG);
			kl.reenableKeyguard();
			km = null;
		}

		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	/**
	 * Runs on every return to the foreground, so the screen is woken and the audio request is sent
	 * again each time.
	 */
	protected void onResume() {
		super.onResume();

		TurnOn();

		startAudioService(tripStage, tripResult, TimeDuration);

		Utils.saveToLog(LogTypeEnum.DEBUG,
				"CircleScreenActivity.onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();

		Utils.saveToLog(LogTypeEnum.DEBUG,
				"AccidentDetectScreenActivity.onPause()");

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

	@Override
	public void finish() {

		super.finish();

	}



	/**
	 * The receiver placed in the intent is what lets the service tell this screen that playback is
	 * done. If starting the service fails, the error is only logged and no finish timer is ever
	 * started.
	 */
	private void startAudioService(int tripStage, TripResult tripResault, Integer extraData){
		try {

			Utils.saveToLog(LogTypeEnum.DEBUG,
					"Starting AudioRequestService from AccidentDetectScreenActivity.startAudioService()");

			Intent intent= new Intent(this, AudioRequestService.class);

			intent.putExtra("TRIP_STAGE_KEY", tripStage);
			intent.putExtra("TRIP_RESULT_KEY", tripResault);
			intent.putExtra("AUDIO_REQUEST_EXTRA_DATA_INT", extraData);
			intent.putExtra("receiver",  myResultReceiver);

			startService(intent);


		}catch (Exception e){
			Utils.saveToLog(LogTypeEnum.EXCEPTION,
					"Exception starting AudioRequestService from AccidentDetectScreenActivity.startAudioService(): " + e.getMessage());

		}
	}




	//Handles the audio service's response; result code 80 means the message is finished, so exit from activity.
	final ResultReceiver myResultReceiver = new ResultReceiver(handler) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {

			if (resultCode == AudioRequestService.AUDIO_REQUEST_RESULT_SOUND_DONE){

				TryToFinish();

			}
		}

	};

	/**
	 * Waits 7000 ms after the sound ends, with unused ticks, before finishing; finishing then runs
	 * onPause and TurnOff. If the timer can't be created, the activity finishes at once.
	 */
	private void TryToFinish() {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"AccidentDetectScreenActivity.TryToFinish()");

		try {
			new CountDownTimer(7000, 1000) {

				@Override
				public void onFinish() {
					finish();
				}

				@Override
				public void onTick(long millisUntilFinished) {
				}
			}.start();
		} catch (Exception e1) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION,
					"AccidentDetectScreenActivity.TryToFinish(): " + e1.getMessage());
			finish();
		}

	}

}
