/*
 * Runs AudioRequestService under Robolectric with ShadowMediaPlayer, which records every
 * DataSource the service plays, in order. Raw clips are named by their start offset in the app's
 * resources and the club's own sound by "club", so the tests compare the spoken sequence with a
 * list built by clip. The speak helper starts the service with the stage, the trip result and the
 * minutes, then advances the main looper until the clips have played.
 */
package com.telnovia.g2.core.utils.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.TripResult;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpokenTripMessageJobsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<DataSource> played = new ArrayList<>();
	/**
	 * The code the service last sent to the ResultReceiver given in speak.
	 */
	private int result;

	@Before
	public void setUp() {
		// English US is the default here; the Hebrew case switches the locale itself.
		Utils.currentLocale = Utils.englishUSLocale;
		// Clearing these makes each test start with no club sound or club info loaded.
		Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR = null;
		Utils.clubInfoForMember = null;
		// each clip is named by its offset in the app's resources, the club's own sound by "club"
		DataSource.setFileDescriptorTransform((fd, offset) -> fd == Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR ? "club" : String.valueOf(offset));
		// Called whenever the player gets a data source, so played keeps the order of playback.
		// Each clip lasts 100 ms with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
	}

	private DataSource clip(int raw) {
		// Builds the same offset string that the fd transform produces, so it compares equal to
		// what the player recorded.
		return DataSource.toDataSource(String.valueOf(ctx.getResources().openRawResourceFd(raw).getStartOffset()));
	}

	/** Starts the service as the circle screen does and lets every clip play to its end. */
	private ServiceController<AudioRequestService> speak(MessageDataType stage, TripResult tripResult, int minutes) {
		Intent i = new Intent(ctx, AudioRequestService.class);
		// The stage travels as its Value and the result as its ordinal.
		i.putExtra("TRIP_STAGE_KEY", stage.Value);
		i.putExtra("TRIP_RESULT_KEY", tripResult.ordinal());
		i.putExtra(AudioRequestService.AUDIO_REQUEST_EXTRA_DATA_INT, minutes);
		i.putExtra("receiver", new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int code, Bundle data) {
				result = code;
			}
		});
		// startCommand with flags 0 and start id 1 runs onStartCommand once.
		ServiceController<AudioRequestService> c = Robolectric.buildService(AudioRequestService.class, i).create().startCommand(0, 1);
		// Twelve steps of 200 ms advance 2.4 s, and each 100 ms clip ends well within a step, so
		// every sequence tested here plays out.
		for (int n = 0; n < 12; n++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		return c;
	}

	// The trip end says the driving time clip by clip and reports "sound done" to the caller.
	@Test
	public void tripEndSaysDrivingTime() {
		ServiceController<AudioRequestService> c = speak(MessageDataType.MESSAGE_TRIP_END, TripResult.SUCCESS, 135);
		// 135 minutes are spoken as 2 hours and 15 minutes, each number with its own clip.
		assertEquals(Arrays.asList(clip(R.raw.driving_time), clip(R.raw.num2), clip(R.raw.hours), clip(R.raw.num15), clip(R.raw.minutes)), played);
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		// The result code is checked only after destroy.
		c.destroy();
		assertEquals(AudioRequestService.AUDIO_REQUEST_RESULT_SOUND_DONE, result);

		// in Hebrew "two hours" is one word, with its own clip
		played.clear();
		Utils.currentLocale = Utils.hebrewLocale;
		speak(MessageDataType.MESSAGE_TRIP_END, TripResult.SUCCESS, 120);
		// For 120 minutes no minutes clip follows, since 0 minutes are left.
		assertEquals(Arrays.asList(clip(R.raw.driving_time), clip(R.raw.two_hours_shaataim_hebrew)), played);
	}

	// The trip start names the club with its downloaded sound; a warning says only "problem found".
	@Test
	public void tripStartUsesTheClubSound() throws Exception {
		// The file only has to exist where the service looks for it; its bytes are never decoded,
		// since the media info provider gives every source the same fixed info.
		File clubSound = new File(android.os.Environment.getExternalStorageDirectory(), ctx.getString(R.string.data_base_directory_name) + "/" + Utils.CLUB_NAME_AUDIO_FILE_NAME + ".mp3");
		clubSound.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(clubSound)) {
			out.write(new byte[] {1, 2, 3});
		}
		speak(MessageDataType.MESSAGE_TRIP_START, TripResult.SUCCESS, 0);
		assertEquals(clip(R.raw.the_time_is), played.get(0));
		// "club" appears only when the service plays from Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR,
		// which proves it opened the downloaded file; the clips between the first and the last
		// three are not checked.
		assertEquals(Arrays.asList(clip(R.raw.car_test_success), DataSource.toDataSource("club"), clip(R.raw.wish_you_a_safe_trip)), played.subList(played.size() - 3, played.size()));

		played.clear();
		speak(MessageDataType.MESSAGE_TRIP_START, TripResult.WARNING, 0);
		// With a WARNING result, the whole announcement is the single problem clip.
		assertEquals(Arrays.asList(clip(R.raw.car_problem_found)), played);
	}

	// With hands-free audio on, the voice goes to the call stream over Bluetooth SCO.
	@Test
	public void handsFreeUsesVoiceCallStream() {
		Utils.setPreferences_Boolean(ctx, "KEY_ENABLE_AUDIO_ON_HANDS_FREE", true);
		speak(MessageDataType.ROAD_SIDE_ACCIDENT_DETECTED, TripResult.SUCCESS, 0);
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// The audio focus request is expected on the voice call stream rather than media.
		assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(am).getLastAudioFocusRequest().streamType);
		assertEquals(Arrays.asList(clip(R.raw.high_impact_condition)), played);
		// Sets the preference back so the other tests play on the normal stream.
		Utils.setPreferences_Boolean(ctx, "KEY_ENABLE_AUDIO_ON_HANDS_FREE", false);
	}
}
