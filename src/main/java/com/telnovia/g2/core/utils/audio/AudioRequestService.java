/*
 * Plays a spoken announcement for a car trip event as a chain of recorded clips. onStartCommand
 * decodes the trip stage, the test result and an integer (read as trip minutes) from the intent,
 * and handleTTS turns them into an ordered AssetFileDescriptor array drawn from SpeechClass. One
 * MediaPlayer walks that array: playSound prepares the first slot, onPrepared starts each clip,
 * and onCompletion loads the next slot until the array ends or a null slot or an error is hit.
 * Playback ends by stopping the service, and onDestroy then releases audio resources and sends
 * AUDIO_REQUEST_RESULT_SOUND_DONE to the caller's ResultReceiver.
 */
package com.telnovia.g2.core.utils.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.format.Time;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.TripResult;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;

import java.io.IOException;
import java.util.Locale;

/**
 * The service registers itself as the player's completion, prepared and error listener and as the
 * audio-focus listener, so all playback state lives in these fields and the playlist position
 * moves forward only in onCompletion; binding is not supported.
 */
public class AudioRequestService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener {
	/**
	 * Result code sent to the ResultReceiver, with a null bundle, once the announcement is over or
	 * is replaced by a newer request.
	 */
	public final static int AUDIO_REQUEST_RESULT_SOUND_DONE = 80;
	/**
	 * Intent key for the extra integer; here it is read only as a total number of minutes for the
	 * trip-end duration.
	 */
	public final static String AUDIO_REQUEST_EXTRA_DATA_INT = "AUDIO_REQUEST_EXTRA_DATA_INT";

	// data extracted from input data bundle
	MessageDataType tripStage = MessageDataType.UNDEFINED;
	/**
	 * Decoded from the TRIP_RESULT_KEY ordinal; SUCCESS is also the default when that extra is
	 * missing.
	 */
	TripResult carTestResult = TripResult.SUCCESS;
	/**
	 * Read with -102 as default; parseDuration turns that default into {-1, -42}, which the
	 * trip-end branch clamps to zero hours and zero minutes, so no duration clips are queued.
	 */
	int extraDataInt = -102;

	/**
	 * Single player reused for every clip: each step resets it, sets a new data source and
	 * prepares it; initMediaPlayer replaces it, and only a permanent focus loss sets it to null.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Caller's receiver from the "receiver" extra; it is told the sound is done either when a
	 * newer start command replaces it or in onDestroy, which then clears it.
	 */
	private ResultReceiver resultReceiver = null;
	private AudioManager audioManager = null;
	/**
	 * Ordered clips for the current announcement; arrays are sized for the longest case, so unused
	 * trailing slots stay null, and reaching a null slot other than the club-name slot stops the
	 * service.
	 */
	private AssetFileDescriptor[] audioFiles = null;
	/**
	 * Slot now being played; reset to 0 for each request and advanced only by onCompletion.
	 */
	private int currentSongIndex = 0;
	/**
	 * Start time as {hour on a 12-hour clock, minute}, captured when the request arrives.
	 */
	private int[] drivingStartTime = null;
	/**
	 * Trip length as {hours, minutes} from parseDuration.
	 */
	private int[] tripDuration = null;
	private SpeechClass speechClass = null;
	/**
	 * Slot holding the club name in the trip-start success sequence; it is set only there, and
	 * playSound and onCompletion consult it only while tripStage is MESSAGE_TRIP_START.
	 */
	private int clubNameIndex = 0;


	// reads the trip stage and car test result from the intent and plays the matching
	// sequence of recorded audio files
	//
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Utils.saveToLog(LogTypeEnum.DEBUG, "AudioRequestService.onStartCommand()");

		// Only a non-null intent starts a new announcement; a null intent returns without touching
		// the current state.
		if (intent != null) {
			// A receiver still held from an earlier request gets its done result first, so that
			// caller is not left waiting once the field is overwritten below.
			if (resultReceiver != null) {
				resultReceiver.send(AUDIO_REQUEST_RESULT_SOUND_DONE, null);
			}
			resultReceiver = (ResultReceiver) intent.getParcelableExtra("receiver");
			// Stage and result arrive as enum ordinals and are mapped back through from(); missing
			// extras fall back to UNDEFINED and SUCCESS.
			tripStage = MessageDataType.from(intent.getIntExtra("TRIP_STAGE_KEY", MessageDataType.UNDEFINED.ordinal()));
			carTestResult = TripResult.from(intent.getIntExtra("TRIP_RESULT_KEY", TripResult.SUCCESS.ordinal()));
			extraDataInt = intent.getIntExtra(AUDIO_REQUEST_EXTRA_DATA_INT, -102);

			// for playing TTS of time-dependent messages (time, duration)
			Time timeAtStart = new Time();
			// The start time announced is the moment this command is handled.
			timeAtStart.setToNow();
			drivingStartTime = parseTime(timeAtStart);
			tripDuration = parseDuration(extraDataInt);

			speechClass = new SpeechClass(this);
			// Each request restarts from the first slot of the new array.
			currentSongIndex = 0;

			// US English is used when no current locale is set; the locale matters only for the
			// hours wording in the trip-end branch.
			handleTTS(Utils.currentLocale == null ? Utils.englishUSLocale : Utils.currentLocale);
		}

		// START_NOT_STICKY means the system does not restart the service on its own if its process
		// is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs after stopSelf; each cleanup step has its own try, so a failure in one still lets the
	 * later ones run, and the done result is sent last.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			if (mPlayer != null) {
				mPlayer.release();
			}
		}catch (Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AudioRequestService.onDestroy() mPlayer.release(): " + ex.getMessage());
		}

		try {
			if (audioManager != null) {
				audioManager.abandonAudioFocus(this);
				audioManager.stopBluetoothSco();
			}
		}catch (Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AudioRequestService.onDestroy() stopBluetoothSco: " + ex.getMessage());
		}

		try {
			Utils.saveToLog(LogTypeEnum.DEBUG, "AudioRequestService.onDestroy()");
			if (resultReceiver != null) {
				resultReceiver.send(AUDIO_REQUEST_RESULT_SOUND_DONE, null);
				// Clearing the field keeps the same caller from getting a second done result.
				resultReceiver = null;
			}
		}catch (Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in " +
					"AudioRequestService.onDestroy(): " + ex.getMessage());
		}
	}

	/**
	 * Binding is not supported; the service is driven only through onStartCommand.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Splits a minute count into {hours, minutes} with integer division and remainder, e.g. 135
	 * gives {2, 15}; negative input yields negative parts, e.g. -102 gives {-1, -42}.
	 */
	private int[] parseDuration(int totalMinutes) {
		final int minutesPerHour = 60;
		int[] duration;

		try {
			duration = new int[] { totalMinutes / minutesPerHour, totalMinutes % minutesPerHour };
		} catch (Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in callback AudioRequestService.parseDuration(): " + ex.getMessage());
			duration = new int[] { 0, 0 }; // fallback
		}

		return duration;
	}

	/**
	 * Converts the 24-hour hour to a 12-hour value and pairs it with the minute: 0 becomes 12, 13
	 * to 23 become 1 to 11, and 1 to 12 are unchanged, so 17:05 gives {5, 5}. Returns null if
	 * reading the fields throws.
	 */
	private int[] parseTime(Time time) {
		final int numHoursIn12HourClock = 12;
		int[] timeArray = null;

		try {
			int hours = time.hour;
			int minutes = time.minute;

			// convert the 24 hour clock value to a 12 hour clock value
			if (hours > numHoursIn12HourClock) {
				hours -= numHoursIn12HourClock;
			} else if (hours == 0) {
				hours = numHoursIn12HourClock;
			}

			timeArray = new int[] {hours, minutes};
		} catch (Exception ex) {
			timeArray = null; // fallback
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in callback AudioRequestService.parseTime(): " + ex.getMessage());
		}

		return timeArray;
	}

	/**
	 * Builds audioFiles from tripStage and carTestResult, then creates the player and starts slot
	 * currentSongIndex. Number clips are fetched from getTTSAudioNumbers by numeric value, phrase
	 * clips from getTTSAudioMessages by SpeechClass key. Stages and results with no case here
	 * leave audioFiles as it was.
	 */
	private void handleTTS(Locale currentLocale) {
		// Minutes above 20 are spoken as a tens clip plus a units clip; 20 and below use one clip
		// for the whole value.
		final double thresholdForSeparateUnits = 20;
		final int divisorForTens = 10;
		final int positionForStartHoursInt = 0;
		final int positionForStartUnitsInt = 1;

		int startHours = 0;
		int startMinutes = 0;
		int startMinutesUnits = 0;

		switch (tripStage) {
			case MESSAGE_TRIP_START:
				switch (carTestResult) {
					case SUCCESS:
						// drivingStartTime must be non-null here; parseTime has already limited
						// the hour to 1 to 12.
						startHours = drivingStartTime[positionForStartHoursInt];
						startMinutes = drivingStartTime[positionForStartUnitsInt];

						if (startHours > 12) {
							startHours = startHours - 12;
						}
						// the number two is looked up under its own key
						if (startHours == 2) {
							startHours = startHours + 20;
						}
						// Example: 47 minutes gives a tens clip for 40 and a units clip for 7; 30
						// gives 30 with units 0, so the units clip is skipped; 15 stays a single
						// clip.
						if (startMinutes > thresholdForSeparateUnits) {
							startMinutesUnits = startMinutes / divisorForTens * divisorForTens;
							startMinutesUnits = startMinutes - startMinutesUnits;
							startMinutes = startMinutes / divisorForTens * divisorForTens;  // keep only the tens
						}

						// Nine slots exceed the eight this case can fill (time phrase, hour, tens,
						// units, minutes word, result, club name, closing wish), so at least one
						// trailing slot stays null and ends playback after the closing wish.
						audioFiles = new AssetFileDescriptor[9];
						int timeIndex = 0;

						audioFiles[timeIndex++] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_THE_TIME_IS); // add "the time is" message
						audioFiles[timeIndex++] = speechClass.getTTSAudioNumbers().get(startHours); // add TTS for the time of day that driving is starting at

						// handle minutes (if any) TTS for minutes start time
						if (startMinutes > 0) {
							// Reached only for a nonzero minute; exactly on the hour the sequence
							// is five clips.
							audioFiles[timeIndex++] = speechClass.getTTSAudioNumbers().get(startMinutes);

							if (startMinutesUnits > 0) {
								audioFiles[timeIndex++] = speechClass.getTTSAudioNumbers().get(startMinutesUnits);
							}

							audioFiles[timeIndex++] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_MINUTES_UNIT); // add "minutes" message
						}

						audioFiles[timeIndex++] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_CAR_TEXT_SUCCESS); // add "car test successful"
						// The club name's slot is recorded because its descriptor may be null;
						// playSound and onCompletion then play
						// Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR instead of ending.
						clubNameIndex = timeIndex++;
						audioFiles[clubNameIndex] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_CLUB_NAME); // add the club's name
						audioFiles[timeIndex++] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_I_WISH_YOU_A_SAFE_TRIP); // add "I wish you a safe trip"
						break;
					case WARNING:
						audioFiles = new AssetFileDescriptor[1];
						audioFiles[0] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_CAR_PROBLEM_FOUND);
						break;
					case ENGINE_LIGHT:
						audioFiles = new AssetFileDescriptor[2];
						audioFiles[0] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_CAR_FATAL_PROBLEM_FOUND);
						audioFiles[1] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_BEFORE_STARTING_TO_DRIVE);
						break;
				}
				break;
			case MESSAGE_STATUS_REPORT:
				switch (carTestResult) {
					case SUCCESS:
						audioFiles = new AssetFileDescriptor[1];
						audioFiles[0] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_CAR_TEXT_SUCCESS); // "car test successful"
						break;
					case WARNING:
						audioFiles = new AssetFileDescriptor[1];
						audioFiles[0] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_CAR_PROBLEM_FOUND);
						break;
					case ENGINE_LIGHT:
						audioFiles = new AssetFileDescriptor[1];
						audioFiles[0] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_CAR_FATAL_PROBLEM_FOUND);
						break;
				}
				break;
			case MESSAGE_TRIP_END:
				switch (carTestResult) {
					case SUCCESS:
						int durationHours, durationMinutes, durationMinutesUnits;
						// Negative parts, as produced from the -102 default, are clamped to zero.
						durationHours = (tripDuration[0] > 0) ? tripDuration[0] : 0;
						durationMinutes = (tripDuration[1] > 0) ? tripDuration[1] : 0;
						durationMinutesUnits = 0;

						if (durationMinutes > thresholdForSeparateUnits) {
							durationMinutesUnits = durationMinutes / divisorForTens * divisorForTens;
							durationMinutesUnits = durationMinutes - durationMinutesUnits;
							durationMinutes = durationMinutes / divisorForTens * divisorForTens;  // keep only the tens
						}

						// Six slots fit the longest case exactly: driving-time phrase, hour
						// number, hours word, tens, units and minutes word; shorter sequences
						// leave trailing null slots.
						audioFiles = new AssetFileDescriptor[6];
						int durationIndex = 0;

						// add "driving time" message (if any)
						if ((durationHours > 0) || (durationMinutes > 0)) {
							// With zero hours and zero minutes nothing is queued, so slot 0 is
							// null and playSound stops the service at once.
							audioFiles[durationIndex++] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_DRIVING_TIME);
						}
						if (durationHours > 0) {

							// Locales are compared by reference, so only the very object held in
							// Utils.hebrewLocale selects this wording.
							if (currentLocale == Utils.hebrewLocale) {
								if (durationHours == 2) {
									// Example: a 2-hour trip looks up number key 222 and a 1-hour
									// trip key 111, each one clip in place of a number plus the
									// hours word.
									durationHours = durationHours + 220;
									audioFiles[durationIndex++] = speechClass.getTTSAudioNumbers().get(durationHours); // recording that already includes the hours unit
								} else if (durationHours == 1) {
									durationHours = durationHours + 110;
									audioFiles[durationIndex++] = speechClass.getTTSAudioNumbers().get(durationHours); // recording that already includes the hours unit
								} else {
									audioFiles[durationIndex++] = speechClass.getTTSAudioNumbers().get(durationHours);
									audioFiles[durationIndex++] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_HOURS_UNIT); // add "hours" message
								}
							} else {
								audioFiles[durationIndex++] = speechClass.getTTSAudioNumbers().get(durationHours);
								audioFiles[durationIndex++] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_HOURS_UNIT); // add "hours" message
							}
						}
						// Example: 135 minutes outside Hebrew gives driving time, 2, hours, 15,
						// minutes, which is five clips with the sixth slot null.
						if (durationMinutes > 0) {
							audioFiles[durationIndex++] = speechClass.getTTSAudioNumbers().get(durationMinutes);
							if (durationMinutesUnits > 0) {
								audioFiles[durationIndex++] = speechClass.getTTSAudioNumbers().get(durationMinutesUnits);
							}
							audioFiles[durationIndex++] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_MINUTES_UNIT); // add "minutes" message
						}
						break;
					case WARNING:
						audioFiles = new AssetFileDescriptor[1];
						audioFiles[0] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_CAR_PROBLEM_FOUND); // "car test found a problem"
						break;
					case ENGINE_LIGHT:
						audioFiles = new AssetFileDescriptor[1];
						audioFiles[0] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_CAR_FATAL_PROBLEM_FOUND);  // car test found a fatal problem
						break;
				}
				break;
			case ROAD_SIDE_ACCIDENT_DETECTED:
				audioFiles = new AssetFileDescriptor[1];
				audioFiles[0] = speechClass.getTTSAudioMessages().get(SpeechClass.MESSAGE_CAR_ACCIDENT);
				break;
		}

		// initMediaPlayer must run before playSound, because playSound does nothing while mPlayer
		// is null.
		initMediaPlayer();
		playSound(currentSongIndex);
	}

	/**
	 * Replaces any previous player with a fresh one; requestAudioFocus runs right after creation
	 * and before any data source, since it also sets the stream type on the new player. If
	 * anything throws, the service shuts down.
	 */
	private void initMediaPlayer() {
		try {
			if (mPlayer != null) {
				mPlayer.release();
			}
			mPlayer = new MediaPlayer();
			requestAudioFocus();
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnErrorListener(this);
		}catch (Exception ex)  {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in callback AudioRequestService.initMediaPlayer(): " + ex.getMessage());
			tryToShutDownService();
		}
	}

	/**
	 * Uses the voice-call stream over Bluetooth SCO when the KEY_ENABLE_AUDIO_ON_HANDS_FREE
	 * preference is on and SCO starts without an exception, otherwise the music stream. mPlayer
	 * must already exist, since its stream type is set here.
	 */
	private void requestAudioFocus() {
		boolean bt_headset_supported = false;

		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			bt_headset_supported = Utils.getPreferences_Boolean(this, "KEY_ENABLE_AUDIO_ON_HANDS_FREE", false);
			if (bt_headset_supported) {
				try {
					audioManager.setBluetoothScoOn(true);
					audioManager.startBluetoothSco();
				} catch (Exception ex) {
					Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in callback AudioRequestService.requestAudiFocus(): " + ex.getMessage());
					// Resetting the flag sends audio to the music stream when SCO setup throws.
					bt_headset_supported = false;
				}
			}

			if (bt_headset_supported) {
				audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
				mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			} else {
				audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
		}
	}

	/**
	 * Starts each clip from the beginning once it is prepared; playSound and onCompletion never
	 * call start(), so playing every slot depends on this callback.
	 */
	@Override
	public void onPrepared(MediaPlayer arg0)
	{
		try {
			if (mPlayer != null) {
				mPlayer.seekTo(0);
				mPlayer.start();
			}
		}
		catch (IllegalStateException ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "IllegalStateException in callback AudioRequestService.onPrepared(): " + ex.getMessage());
			tryToShutDownService();
		}
		catch (Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in callback AudioRequestService.onPrepared(): " + ex.getMessage());
			tryToShutDownService();
		}
	}

	/**
	 * Loads slot index into the player and prepares it; the club-name slot during
	 * MESSAGE_TRIP_START is handled first and returns, and any other null slot stops the service.
	 * onCompletion repeats this logic for later slots, so a change here must be made there too.
	 */
	@SuppressWarnings("deprecation")
	public void playSound(int index) {
		try {
			if (mPlayer != null) {
				// reset returns the player to its idle state, which setDataSource requires.
				mPlayer.reset();

				AssetFileDescriptor afd = audioFiles[index];
				try {
					if ((index == clubNameIndex) && (tripStage == MessageDataType.MESSAGE_TRIP_START)) {
						// fall back to the stored club name audio when no descriptor is available
						if (afd == null) {
							// Reads the stored club-name audio from offset 0 for
							// Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR_SIZE bytes.
							mPlayer.setDataSource(Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR, 0L, Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR_SIZE);
						} else {
							mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						}
						try {
							mPlayer.prepare();
						} catch (IOException ex) {
							Utils.saveToLog(LogTypeEnum.EXCEPTION, "IOException in AudioRequestService.playSound() prepare: " + ex.getMessage());
							tryToShutDownService();
						} catch (IllegalStateException ex) {
							Utils.saveToLog(LogTypeEnum.EXCEPTION, "IllegalStateException in AudioRequestService.playSound() prepare: " + ex.getMessage());
							tryToShutDownService();
						}
						// Returning skips the general path below so the club-name slot is not
						// loaded a second time.
						return;
					}

					if (afd != null) {
						mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						try {
							mPlayer.prepare();
						} catch (IOException ex) {
							Utils.saveToLog(LogTypeEnum.EXCEPTION, "IOException in AudioRequestService.playSound() prepare: " + ex.getMessage());
							tryToShutDownService();
						} catch (IllegalStateException ex) {
							Utils.saveToLog(LogTypeEnum.EXCEPTION, "IllegalStateException in AudioRequestService.playSound() prepare: " + ex.getMessage());
							tryToShutDownService();
						}
					} else {
						tryToShutDownService();
					}
				}catch (IllegalStateException ex) {
					Utils.saveToLog(LogTypeEnum.EXCEPTION, "IllegalStateException in AudioRequestService.playSound() setDataSource: " + ex.getMessage());
					tryToShutDownService();
				}catch (IOException ex) {
					Utils.saveToLog(LogTypeEnum.EXCEPTION, "IOException in AudioRequestService.playSound() setDataSource: " + ex.getMessage());
					tryToShutDownService();
				}catch (IllegalArgumentException ex) {
					Utils.saveToLog(LogTypeEnum.EXCEPTION, "IllegalArgumentException in AudioRequestService.playSound() setDataSource: " + ex.getMessage());
					tryToShutDownService();
				}
			}
		}catch (Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in " +
					"AudioRequestService.playSound(): " + ex.getMessage());
			tryToShutDownService();
		}
	}

	/**
	 * Releases the player and asks the system to stop the service; onDestroy then abandons focus,
	 * stops SCO and notifies the receiver.
	 */
	private void tryToShutDownService() {
		try {
			if (mPlayer != null) {
				mPlayer.release();
			}
			stopSelf();
		}catch (Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AudioRequestService.tryToShutDownService(): " + ex.getMessage());
		}
	}

	/**
	 * Advances to the next slot when the finished one is not the last; at the last slot, or on a
	 * null slot outside the club-name case, the service stops. For example, with six slots the
	 * completion of slot 5 stops the service.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onCompletion(MediaPlayer mp) {
		try {
			if (currentSongIndex < (audioFiles.length - 1)) {
				if (mPlayer != null) {
					mPlayer.reset();

					AssetFileDescriptor afd = audioFiles[currentSongIndex + 1];
					try {
						// The index is advanced before the club-name check so clubNameIndex is
						// compared with the slot being loaded.
						++currentSongIndex;
						if ((currentSongIndex == clubNameIndex) && (tripStage == MessageDataType.MESSAGE_TRIP_START)) {
							// fall back to the stored club name audio when no descriptor is available
							if (afd == null) {
								mPlayer.setDataSource(Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR, 0L, Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR_SIZE);
							} else {
								mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							}
							try {
								mPlayer.prepare();
							} catch (IOException ex) {
								Utils.saveToLog(LogTypeEnum.EXCEPTION, "IOException in callback AudioRequestService.onCompletion() prepare: " + ex.getMessage());
								tryToShutDownService();
							} catch (IllegalStateException ex) {
								Utils.saveToLog(LogTypeEnum.EXCEPTION, "IllegalStateException in callback AudioRequestService.onCompletion() prepare: " + ex.getMessage());
								tryToShutDownService();
							}
							return;
						}

						if (afd != null) {
							mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							try {
								mPlayer.prepare();
							} catch (IOException ex) {
								Utils.saveToLog(LogTypeEnum.EXCEPTION, "IOException in callback AudioRequestService.onCompletion() prepare: " + ex.getMessage());
								tryToShutDownService();
							} catch (IllegalStateException ex) {
								Utils.saveToLog(LogTypeEnum.EXCEPTION, "IllegalStateException in callback AudioRequestService.onCompletion() prepare: " + ex.getMessage());
								tryToShutDownService();
							}
						} else {
							tryToShutDownService();
						}
					}catch (IllegalStateException ex) {
						Utils.saveToLog(LogTypeEnum.EXCEPTION, "IllegalStateException in callback AudioRequestService.onCompletion(): " + ex.getMessage());
						tryToShutDownService();
					}catch (IOException ex) {
						Utils.saveToLog(LogTypeEnum.EXCEPTION, "IOException in callback AudioRequestService.onCompletion(): " + ex.getMessage());
						tryToShutDownService();
					}catch (IllegalArgumentException ex) {
						Utils.saveToLog(LogTypeEnum.EXCEPTION, "IllegalArgumentException in callback AudioRequestService.onCompletion(): " + ex.getMessage());
						tryToShutDownService();
					}
				}
			} else {
				tryToShutDownService();
			}
		}catch (Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in callback " +
					"AudioRequestService.onCompletion(): " + ex.getMessage());
			tryToShutDownService();
		}
	}

	/**
	 * Any playback error ends the whole announcement; returning false reports the error to
	 * MediaPlayer as not handled.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		try {
			// stopping the service reports the sound-done result to the receiver
			tryToShutDownService();
		}catch (Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in callback AudioRequestService.onError(): " + ex.getMessage());
			tryToShutDownService();
		}

		return false;
	}

	/**
	 * GAIN resumes at full volume, building a new player through initMediaPlayer if a permanent
	 * loss set it to null; transient loss pauses, and a duckable loss lowers the volume to 0.1
	 * until focus returns.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Called by the Android media framework when the application gains or loses audio focus.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// resume playback
				if (mPlayer == null) {
					initMediaPlayer();
				} else if (!mPlayer.isPlaying()) {
					try {
						mPlayer.start();
					}catch (IllegalStateException ex) {
						Utils.saveToLog(LogTypeEnum.EXCEPTION, "IllegalStateException in callback AudioRequestService.onAudioFocusChange() start: " + ex.getMessage());
					}
				}
				// Restores full volume after a duck.
				if (mPlayer != null) {
					mPlayer.setVolume(1.0f, 1.0f);
				}
				break;
			// The player is released and nulled and the service stops, which reports the done
			// result to the caller.
			case AudioManager.AUDIOFOCUS_LOSS:
				// Lost focus for an unbounded amount of time.
				if (mPlayer.isPlaying()) {
					try {
						mPlayer.stop();
					} catch (IllegalStateException ex) {
						Utils.saveToLog(LogTypeEnum.EXCEPTION, "IllegalStateException in callback AudioRequestService.onAudioFocusChange() stop: " + ex.getMessage());
					}
				}
				if (mPlayer != null) {
					mPlayer.release();
				}
				// Setting the field to null lets a later GAIN build a new player and makes
				// onDestroy skip the release.
				mPlayer = null;
				stopSelf();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Lost focus for a short time, pause playback.
				if (mPlayer.isPlaying()) {
					try {
						mPlayer.pause();
					} catch (IllegalStateException ex) {
						Utils.saveToLog(LogTypeEnum.EXCEPTION, "IllegalStateException in callback AudioRequestService.onAudioFocusChange() pause: " + ex.getMessage());
					}
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Lost focus for a short time, but it's ok to keep playing at an attenuated level.
				if (mPlayer.isPlaying()) {
					mPlayer.setVolume(0.1f, 0.1f);
				}
				break;
		}
	}
}
