/*
 * Builds the Hebrew prompt set as soon as an instance is created. It fills a map from phrase keys
 * to bundled clip descriptors and a map from whole numbers to number clips. The club-name entry
 * depends on shared Utils state: an mp3 found on external storage is opened, and its stream,
 * descriptor and size replace those in Utils. When no descriptor is available, a bundled fallback
 * clip is used instead, and a download of the club audio is started if club info supplies a URL.
 * Callers reach both maps through the getters after construction.
 */
package com.telnovia.g2.core.utils.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.DownloadSoundTask;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.HashMap;

/**
 * Every construction reopens all clips and, when the club file exists, swaps the shared stream in
 * Utils for a new one.
 */
public class HebrewSpeechClass {

	 /**
	  * Each key's value equals its field name, and these strings are the keys under which clips
	  * are stored in the message map.
	  */
	 public static String HEBREW_MESSAGE_CAR_TEXT_SUCCESS = "HEBREW_MESSAGE_CAR_TEXT_SUCCESS";

	 public static String HEBREW_MESSAGE_BEFORE_STARTING_TO_DRIVE = "HEBREW_MESSAGE_BEFORE_STARTING_TO_DRIVE";
	 
	 public static String HEBREW_MESSAGE_CAR_FATAL_PROBLEM_FOUND = "HEBREW_MESSAGE_CAR_FATAL_PROBLEM_FOUND";
	 
	 public static String HEBREW_MESSAGE_CAR_PROBLEM_FOUND = "HEBREW_MESSAGE_CAR_PROBLEM_FOUND";
	 
	 public static String HEBREW_MESSAGE_MINUTES_UNIT = "HEBREW_MESSAGE_MINUTES_UNIT";
	 
	 public static String HEBREW_MESSAGE_DAYS_UNIT = "HEBREW_MESSAGE_DAYS_UNIT";
	 
	 public static String HEBREW_MESSAGE_HOURS_UNIT = "HEBREW_MESSAGE_HOURS_UNIT";
	 
	 public static String HEBREW_MESSAGE_DRIVING_TIME = "HEBREW_MESSAGE_DRIVING_TIME";
	 
	 public static String HEBREW_MESSAGE_I_WISH_YOU_A_SAFE_TRIP = "HEBREW_MESSAGE_I_WISH_YOU_A_SAFE_TRIP";
	 
	 public static String HEBREW_MESSAGE_WE_WISH_YOU_A_SAFE_TRIP = "HEBREW_MESSAGE_WE_WISH_YOU_A_SAFE_TRIP";
	 
	 public static String HEBREW_MESSAGE_THE_TIME_IS = "HEBREW_MESSAGE_THE_TIME_IS";
	 
	 public static String HEBREW_MESSAGE_CAR_ACCIDENT = "HEBREW_MESSAGE_CAR_ACCIDENT";
	 
	 public static String HEBREW_MESSAGE_CLUB_NAME = "HEBREW_MESSAGE_CLUB_NAME";
	 
	/**
	 * Used to open the raw clips and to read the directory-name string for the club file path.
	 */
	private Context mContext = null;

	/**
	 * Phrase key to clip descriptor. It is null until the constructor's load runs, which assigns a
	 * fresh map.
	 */
	private HashMap<String, AssetFileDescriptor> ttsAudioHebrewMessages = null;

	/**
	 * Holds only the number keys put during loading, so any other number, such as 35, looks up as
	 * null.
	 */
	private HashMap<Integer, AssetFileDescriptor> ttsAudioHebrewNumbers = null;

	/**
	 * The load result is ignored, so a failure appears only in the log and as maps that may be
	 * incomplete.
	 */
	public HebrewSpeechClass(Context context) {
		mContext = context;
		initAudioFiles();
	}

	/**
	 * Hands out the map itself rather than a copy, so caller changes affect this instance.
	 */
	public HashMap<String, AssetFileDescriptor> getTTSAudioHebrewMessages() {
		return ttsAudioHebrewMessages;
	}

	public HashMap<Integer, AssetFileDescriptor> getTTSAudioHebrewNumbers() {
		return ttsAudioHebrewNumbers;
	}

	/**
	 * Returns false if any exception interrupts loading. Whatever was put before that point
	 * remains in the maps.
	 */
	private Boolean initAudioFiles() {
		Boolean success = true;
		try {
			ttsAudioHebrewMessages = new HashMap<String, AssetFileDescriptor>();
			ttsAudioHebrewNumbers = new HashMap<Integer, AssetFileDescriptor>();
			if(ttsAudioHebrewMessages != null && ttsAudioHebrewNumbers != null)
			{
				// Every openRawResourceFd call yields its own AssetFileDescriptor, even when the
				// raw clip is the same.
				ttsAudioHebrewMessages.put(HEBREW_MESSAGE_CAR_TEXT_SUCCESS, mContext.getResources().openRawResourceFd(R.raw.car_test_success));
				ttsAudioHebrewMessages.put(HEBREW_MESSAGE_BEFORE_STARTING_TO_DRIVE, mContext.getResources().openRawResourceFd(R.raw.before_starting_to_drive));
				ttsAudioHebrewMessages.put(HEBREW_MESSAGE_CAR_FATAL_PROBLEM_FOUND, mContext.getResources().openRawResourceFd(R.raw.car_fatal_problem_found));
				ttsAudioHebrewMessages.put(HEBREW_MESSAGE_CAR_PROBLEM_FOUND, mContext.getResources().openRawResourceFd(R.raw.car_problem_found));
				ttsAudioHebrewMessages.put(HEBREW_MESSAGE_MINUTES_UNIT, mContext.getResources().openRawResourceFd(R.raw.minutes));
				ttsAudioHebrewMessages.put(HEBREW_MESSAGE_DAYS_UNIT, mContext.getResources().openRawResourceFd(R.raw.days));
				ttsAudioHebrewMessages.put(HEBREW_MESSAGE_HOURS_UNIT, mContext.getResources().openRawResourceFd(R.raw.hours));
				ttsAudioHebrewMessages.put(HEBREW_MESSAGE_DRIVING_TIME, mContext.getResources().openRawResourceFd(R.raw.driving_time));
				ttsAudioHebrewMessages.put(HEBREW_MESSAGE_I_WISH_YOU_A_SAFE_TRIP, mContext.getResources().openRawResourceFd(R.raw.wish_you_a_safe_trip));
				// Unlike the first-person key above, this key has its own separate raw clip.
				ttsAudioHebrewMessages.put(HEBREW_MESSAGE_WE_WISH_YOU_A_SAFE_TRIP, mContext.getResources().openRawResourceFd(R.raw.we_wish_you_a_safe_trip));
				ttsAudioHebrewMessages.put(HEBREW_MESSAGE_THE_TIME_IS, mContext.getResources().openRawResourceFd(R.raw.the_time_is));
				ttsAudioHebrewMessages.put(HEBREW_MESSAGE_CAR_ACCIDENT, mContext.getResources().openRawResourceFd(R.raw.high_impact_condition));
				
				// The file sits under the external storage root, inside the directory named by
				// data_base_directory_name, as the club file name plus ".mp3".
				String audioFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mContext.getString(R.string.data_base_directory_name) + "/" + Utils.CLUB_NAME_AUDIO_FILE_NAME + ".mp3";
				File file = new File(audioFilePath);
				if(file.exists())
				{
					// Held so that it can be closed after the shared static points at the newly
					// opened stream.
					FileInputStream previousStream = Utils.fis;
					// This stream is left open on purpose, because closing it would invalidate the
					// FileDescriptor stored in Utils below.
					Utils.fis = new FileInputStream(audioFilePath);
					FileDescriptor fd = new FileDescriptor();
					fd = Utils.fis.getFD();
					Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR = fd;
					// A FileDescriptor carries no length, so the file size is kept alongside it.
					Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR_SIZE = file.length();
					// Only a stream that was actually replaced gets closed, and any failure to
					// close is logged without stopping the load.
					if(previousStream != null && previousStream != Utils.fis)
					{
						try {
							previousStream.close();
						}
						catch(Exception closeException)
						{
							Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in HebrewSpeechClass.initAudioFiles(): " + closeException.getMessage());
						}
					}
				}
				
				// Because this reads shared state, a descriptor set by an earlier call also
				// counts, even if the file is absent now.
				if(Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR != null)
				{
					// The key exists with a null value, so in this case the club-name audio comes
					// only from the descriptor and size in Utils.
					ttsAudioHebrewMessages.put(HEBREW_MESSAGE_CLUB_NAME, null);

				}
				else
				{
					// The bundled fallback clip fills the club-name slot while no stored file has
					// been opened.
					ttsAudioHebrewMessages.put(HEBREW_MESSAGE_CLUB_NAME, mContext.getResources().openRawResourceFd(R.raw.your_garage));	
					//***** START DOWNLOAD CLUB FILE IF URL IS NOT NULL *****//
					if(Utils.clubInfoForMember != null && (!UtilsCommon.isEmpty(Utils.clubInfoForMember.tripStartMessageAudioURL)))
					{
						// Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR is always null when passed here,
						// since this branch runs only in that case.
						new DownloadSoundTask(Utils.CLUB_NAME_AUDIO_FILE_NAME, Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR, mContext).execute(Utils.clubInfoForMember.tripStartMessageAudioURL);
					}
					//***** END DOWNLOAD CLUB FILE IF URL IS NOT NULL *****//
				}
				
				// Numbers 0 to 20, plus 30, 40 and 50, each map to the clip of the same number.
				ttsAudioHebrewNumbers.put(0, mContext.getResources().openRawResourceFd(R.raw.num0));
				ttsAudioHebrewNumbers.put(1, mContext.getResources().openRawResourceFd(R.raw.num1));
				ttsAudioHebrewNumbers.put(2, mContext.getResources().openRawResourceFd(R.raw.num2));
				ttsAudioHebrewNumbers.put(3, mContext.getResources().openRawResourceFd(R.raw.num3));
				ttsAudioHebrewNumbers.put(4, mContext.getResources().openRawResourceFd(R.raw.num4));
				ttsAudioHebrewNumbers.put(5, mContext.getResources().openRawResourceFd(R.raw.num5));
				ttsAudioHebrewNumbers.put(6, mContext.getResources().openRawResourceFd(R.raw.num6));
				ttsAudioHebrewNumbers.put(7, mContext.getResources().openRawResourceFd(R.raw.num7));
				ttsAudioHebrewNumbers.put(8, mContext.getResources().openRawResourceFd(R.raw.num8));
				ttsAudioHebrewNumbers.put(9, mContext.getResources().openRawResourceFd(R.raw.num9));
				ttsAudioHebrewNumbers.put(10, mContext.getResources().openRawResourceFd(R.raw.num10));
				ttsAudioHebrewNumbers.put(11, mContext.getResources().openRawResourceFd(R.raw.num11));
				ttsAudioHebrewNumbers.put(12, mContext.getResources().openRawResourceFd(R.raw.num12));
				ttsAudioHebrewNumbers.put(13, mContext.getResources().openRawResourceFd(R.raw.num13));
				ttsAudioHebrewNumbers.put(14, mContext.getResources().openRawResourceFd(R.raw.num14));
				ttsAudioHebrewNumbers.put(15, mContext.getResources().openRawResourceFd(R.raw.num15));
				ttsAudioHebrewNumbers.put(16, mContext.getResources().openRawResourceFd(R.raw.num16));
				ttsAudioHebrewNumbers.put(17, mContext.getResources().openRawResourceFd(R.raw.num17));
				ttsAudioHebrewNumbers.put(18, mContext.getResources().openRawResourceFd(R.raw.num18));
				ttsAudioHebrewNumbers.put(19, mContext.getResources().openRawResourceFd(R.raw.num19));
				ttsAudioHebrewNumbers.put(20, mContext.getResources().openRawResourceFd(R.raw.num20));
				ttsAudioHebrewNumbers.put(30, mContext.getResources().openRawResourceFd(R.raw.num30));
				ttsAudioHebrewNumbers.put(40, mContext.getResources().openRawResourceFd(R.raw.num40));
				ttsAudioHebrewNumbers.put(50, mContext.getResources().openRawResourceFd(R.raw.num50));
			
				// Three extra keys follow. Key 111 and key 222 each get their own raw clip, while
				// key 22 reuses the clip for 2.
				ttsAudioHebrewNumbers.put(111, mContext.getResources().openRawResourceFd(R.raw.one_hour_hebrew));
				ttsAudioHebrewNumbers.put(22, mContext.getResources().openRawResourceFd(R.raw.num2));
				ttsAudioHebrewNumbers.put(222, mContext.getResources().openRawResourceFd(R.raw.two_hours_shaataim_hebrew));
			}
			else
			{
				success = false;
			}
		}
		catch(Exception e)
		{
			// Only the exception message text is logged, so the failing step must be inferred from
			// that message.
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in HebrewSpeechClass.initAudioFiles(): " + e.getMessage());
			success = false;
		}
		return success;
	}

}
