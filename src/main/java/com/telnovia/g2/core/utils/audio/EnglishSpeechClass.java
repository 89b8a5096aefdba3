/*
 * Loads the English prompt clips into two lookup maps as soon as an instance is built. One map
 * goes from phrase keys to descriptors of bundled raw clips, and the other from whole numbers to
 * number clips. The club-name prompt comes from an mp3 on external storage when that file exists.
 * Its open stream, descriptor and size are kept in shared statics in Utils, and any stream opened
 * before is closed. Otherwise a bundled fallback clip is used, and a download of the club audio
 * starts when club info gives a URL. Callers read the maps through the two getters once
 * construction ends.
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
import java.io.IOException;
import java.util.HashMap;

/**
 * Each instance opens its own descriptors for every clip. A second instance opens them all again
 * and, when the club file exists, replaces the shared stream in Utils.
 */
public class EnglishSpeechClass {

	 /**
	  * Each key constant holds its own name as its value. These strings are the keys of the
	  * message map, so callers look up clips through these same fields.
	  */
	 public static String ENGLISH_MESSAGE_CAR_TEXT_SUCCESS = "ENGLISH_MESSAGE_CAR_TEXT_SUCCESS";

	 public static String ENGLISH_MESSAGE_BEFORE_STARTING_TO_DRIVE = "ENGLISH_MESSAGE_BEFORE_STARTING_TO_DRIVE";
	 
	 public static String ENGLISH_MESSAGE_CAR_FATAL_PROBLEM_FOUND = "ENGLISH_MESSAGE_CAR_FATAL_PROBLEM_FOUND";
	 
	 public static String ENGLISH_MESSAGE_CAR_PROBLEM_FOUND = "ENGLISH_MESSAGE_CAR_PROBLEM_FOUND";

	 public static String ENGLISH_MESSAGE_MINUTES_UNIT = "ENGLISH_MESSAGE_MINUTES_UNIT";
	 
	 public static String ENGLISH_MESSAGE_DAYS_UNIT = "ENGLISH_MESSAGE_DAYS_UNIT";
	 
	 public static String ENGLISH_MESSAGE_HOURS_UNIT = "ENGLISH_MESSAGE_HOURS_UNIT";
	 
	 public static String ENGLISH_MESSAGE_DRIVING_TIME = "ENGLISH_MESSAGE_DRIVING_TIME";
	 
	 public static String ENGLISH_MESSAGE_I_WISH_YOU_A_SAFE_TRIP = "ENGLISH_MESSAGE_I_WISH_YOU_A_SAFE_TRIP";
	 
	 public static String ENGLISH_MESSAGE_WE_WISH_YOU_A_SAFE_TRIP = "ENGLISH_MESSAGE_WE_WISH_YOU_A_SAFE_TRIP";
	 
	 public static String ENGLISH_MESSAGE_THE_TIME_IS = "ENGLISH_MESSAGE_THE_TIME_IS";
	 
	 public static String ENGLISH_MESSAGE_CAR_ACCIDENT = "ENGLISH_MESSAGE_CAR_ACCIDENT";
	 
	 public static String ENGLISH_MESSAGE_CLUB_NAME = "ENGLISH_MESSAGE_CLUB_NAME";
	 
	/**
	 * Supplies the resources for the bundled clips and the directory-name string used in the club
	 * file path.
	 */
	private Context mContext = null;

	/**
	 * Maps a phrase key to a clip descriptor. It is null until initAudioFiles runs and is replaced
	 * by a new map on each run.
	 */
	private HashMap<String, AssetFileDescriptor> ttsAudioEnglishMessages = null;

	/**
	 * Only the keys put in initAudioFiles exist here, so a lookup such as get(25) returns null.
	 */
	private HashMap<Integer, AssetFileDescriptor> ttsAudioEnglishNumbers = null;

	/**
	 * The Boolean from initAudioFiles is dropped, so a failed load shows only in the log and in
	 * maps that may be partly filled.
	 */
	public EnglishSpeechClass(Context context) {
		mContext = context;
		initAudioFiles();
	}

	/**
	 * Returns the live map rather than a copy, so a change made through one caller is seen by all
	 * holders of this instance.
	 */
	public HashMap<String, AssetFileDescriptor> getTTSAudioEnglishMessages() {
		return ttsAudioEnglishMessages;
	}

	public HashMap<Integer, AssetFileDescriptor> getTTSAudioEnglishNumbers() {
		return ttsAudioEnglishNumbers;
	}

	/**
	 * Returns true when every step ran and false when an exception stopped loading. Entries put
	 * before the failing step stay in the maps.
	 */
	private Boolean initAudioFiles() {
		Boolean success = true;
		try {
			ttsAudioEnglishMessages = new HashMap<String, AssetFileDescriptor>();
			ttsAudioEnglishNumbers = new HashMap<Integer, AssetFileDescriptor>();
			if(ttsAudioEnglishMessages != null && ttsAudioEnglishNumbers != null)
			{
				// Each openRawResourceFd call returns a separate AssetFileDescriptor, so two keys
				// naming the same raw clip still hold distinct descriptors.
				ttsAudioEnglishMessages.put(ENGLISH_MESSAGE_CAR_TEXT_SUCCESS, mContext.getResources().openRawResourceFd(R.raw.car_test_success));
				ttsAudioEnglishMessages.put(ENGLISH_MESSAGE_BEFORE_STARTING_TO_DRIVE, mContext.getResources().openRawResourceFd(R.raw.before_starting_to_drive));
				ttsAudioEnglishMessages.put(ENGLISH_MESSAGE_CAR_FATAL_PROBLEM_FOUND, mContext.getResources().openRawResourceFd(R.raw.car_fatal_problem_found));
				ttsAudioEnglishMessages.put(ENGLISH_MESSAGE_CAR_PROBLEM_FOUND, mContext.getResources().openRawResourceFd(R.raw.car_problem_found));
				ttsAudioEnglishMessages.put(ENGLISH_MESSAGE_MINUTES_UNIT, mContext.getResources().openRawResourceFd(R.raw.minutes));
				ttsAudioEnglishMessages.put(ENGLISH_MESSAGE_DAYS_UNIT, mContext.getResources().openRawResourceFd(R.raw.days));
				ttsAudioEnglishMessages.put(ENGLISH_MESSAGE_HOURS_UNIT, mContext.getResources().openRawResourceFd(R.raw.hours));
				ttsAudioEnglishMessages.put(ENGLISH_MESSAGE_DRIVING_TIME, mContext.getResources().openRawResourceFd(R.raw.driving_time));
				ttsAudioEnglishMessages.put(ENGLISH_MESSAGE_I_WISH_YOU_A_SAFE_TRIP, mContext.getResources().openRawResourceFd(R.raw.wish_you_a_safe_trip));
				// Both safe-trip keys point at the same raw clip here, each through its own
				// descriptor.
				ttsAudioEnglishMessages.put(ENGLISH_MESSAGE_WE_WISH_YOU_A_SAFE_TRIP, mContext.getResources().openRawResourceFd(R.raw.wish_you_a_safe_trip));
				ttsAudioEnglishMessages.put(ENGLISH_MESSAGE_THE_TIME_IS, mContext.getResources().openRawResourceFd(R.raw.the_time_is));
				ttsAudioEnglishMessages.put(ENGLISH_MESSAGE_CAR_ACCIDENT, mContext.getResources().openRawResourceFd(R.raw.high_impact_condition));
				
				// The path is the external storage root, then the directory named by the
				// data_base_directory_name string, then the club file name with ".mp3" appended.
				String audioFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mContext.getString(R.string.data_base_directory_name) + "/" + Utils.CLUB_NAME_AUDIO_FILE_NAME + ".mp3";
				File file = new File(audioFilePath);
				if(file.exists())
				{
					// Kept so that the stream from an earlier call can be closed once the new one
					// takes its place in the shared static.
					FileInputStream previousFis = Utils.fis;
					// The new stream must stay open, because closing it would invalidate the
					// FileDescriptor taken from it, which Utils now holds.
					Utils.fis = new FileInputStream(audioFilePath);
					FileDescriptor fd = new FileDescriptor();
					fd = Utils.fis.getFD();
					Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR = fd;
					// The length is stored next to the descriptor, since a FileDescriptor exposes
					// no size of its own.
					Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR_SIZE = file.length();
					// Only the replaced stream is closed. A failed close is logged, and loading
					// carries on with the new descriptor.
					if(previousFis != null && previousFis != Utils.fis)
					{
						try
						{
							previousFis.close();
						}
						catch(IOException closeException)
						{
							Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in EnglishSpeechClass.initAudioFiles(): " + closeException.getMessage());
						}
					}
				}

				
				// This reads the shared static, so a descriptor left by an earlier call also takes
				// this branch, even when the file was not found this time.
				if(Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR != null)
				{
					// The key is present but maps to null, so in this case the club-name audio is
					// reachable only through the Utils descriptor and size.
					ttsAudioEnglishMessages.put(ENGLISH_MESSAGE_CLUB_NAME, null);

				}
				else
				{
					// The bundled fallback clip is used for the club name until a stored file
					// exists.
					ttsAudioEnglishMessages.put(ENGLISH_MESSAGE_CLUB_NAME, mContext.getResources().openRawResourceFd(R.raw.your_garage));
					//***** START DOWNLOAD CLUB FILE IF URL IS NOT NULL *****//
					if(Utils.clubInfoForMember != null && (!UtilsCommon.isEmpty(Utils.clubInfoForMember.tripStartMessageAudioURL)))
					{
						// The descriptor passed here is always null, because this branch runs only
						// when the Utils descriptor is null.
						new DownloadSoundTask(Utils.CLUB_NAME_AUDIO_FILE_NAME, Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR, mContext).execute(Utils.clubInfoForMember.tripStartMessageAudioURL);
					}
					//***** END DOWNLOAD CLUB FILE IF URL IS NOT NULL *****//
				}

				// Keys 0 to 20, then 30, 40 and 50, each get the clip for the same number.
				ttsAudioEnglishNumbers.put(0, mContext.getResources().openRawResourceFd(R.raw.num0));
				ttsAudioEnglishNumbers.put(1, mContext.getResources().openRawResourceFd(R.raw.num1));
				ttsAudioEnglishNumbers.put(2, mContext.getResources().openRawResourceFd(R.raw.num2));
				ttsAudioEnglishNumbers.put(3, mContext.getResources().openRawResourceFd(R.raw.num3));
				ttsAudioEnglishNumbers.put(4, mContext.getResources().openRawResourceFd(R.raw.num4));
				ttsAudioEnglishNumbers.put(5, mContext.getResources().openRawResourceFd(R.raw.num5));
				ttsAudioEnglishNumbers.put(6, mContext.getResources().openRawResourceFd(R.raw.num6));
				ttsAudioEnglishNumbers.put(7, mContext.getResources().openRawResourceFd(R.raw.num7));
				ttsAudioEnglishNumbers.put(8, mContext.getResources().openRawResourceFd(R.raw.num8));
				ttsAudioEnglishNumbers.put(9, mContext.getResources().openRawResourceFd(R.raw.num9));
				ttsAudioEnglishNumbers.put(10, mContext.getResources().openRawResourceFd(R.raw.num10));
				ttsAudioEnglishNumbers.put(11, mContext.getResources().openRawResourceFd(R.raw.num11));
				ttsAudioEnglishNumbers.put(12, mContext.getResources().openRawResourceFd(R.raw.num12));
				ttsAudioEnglishNumbers.put(13, mContext.getResources().openRawResourceFd(R.raw.num13));
				ttsAudioEnglishNumbers.put(14, mContext.getResources().openRawResourceFd(R.raw.num14));
				ttsAudioEnglishNumbers.put(15, mContext.getResources().openRawResourceFd(R.raw.num15));
				ttsAudioEnglishNumbers.put(16, mContext.getResources().openRawResourceFd(R.raw.num16));
				ttsAudioEnglishNumbers.put(17, mContext.getResources().openRawResourceFd(R.raw.num17));
				ttsAudioEnglishNumbers.put(18, mContext.getResources().openRawResourceFd(R.raw.num18));
				ttsAudioEnglishNumbers.put(19, mContext.getResources().openRawResourceFd(R.raw.num19));
				ttsAudioEnglishNumbers.put(20, mContext.getResources().openRawResourceFd(R.raw.num20));
				ttsAudioEnglishNumbers.put(30, mContext.getResources().openRawResourceFd(R.raw.num30));
				ttsAudioEnglishNumbers.put(40, mContext.getResources().openRawResourceFd(R.raw.num40));
				ttsAudioEnglishNumbers.put(50, mContext.getResources().openRawResourceFd(R.raw.num50));
			
				// These are extra keys outside that run. Key 111 reuses the clip for 1, and 22 and
				// 222 reuse the clip for 2, each with its own descriptor.
				ttsAudioEnglishNumbers.put(111, mContext.getResources().openRawResourceFd(R.raw.num1));
				ttsAudioEnglishNumbers.put(22, mContext.getResources().openRawResourceFd(R.raw.num2));
				ttsAudioEnglishNumbers.put(222, mContext.getResources().openRawResourceFd(R.raw.num2));
			}
			else
			{
				success = false;
			}
		}
		catch(Exception e)
		{
			// Only the exception message reaches the log. The exception can come from opening a
			// bundled clip or the club file.
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in EnglishSpeechClass.initAudioFiles(): " + e.getMessage());
			success = false;
		}
		return success;
	}

}
