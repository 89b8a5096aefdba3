/*
 * Loads the voice clips for spoken messages and numbers into two lookup maps, picking some clips
 * by locale. The constructor runs initAudioFiles once with Utils.currentLocale, and callers then
 * read the maps through the two getters. The club-name entry depends on static state in Utils: an
 * open stream and descriptor for a stored mp3 file, or else a fallback raw clip while a download
 * is started. Any exception is logged and leaves the maps holding whatever was added before it.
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
import java.util.Locale;

/**
 * Package-private, so only code in this package can create it or read its maps.
 */
class SpeechClass
{

	private Context mContext= null;
	
	/**
	 * Null until the constructor runs; afterwards the club-name key may hold null on purpose.
	 */
	private HashMap<String, AssetFileDescriptor> ttsAudioMessages = null;
	
	/**
	 * Holds only keys 0 to 20, 30, 40, 50, 111, 22 and 222, so a lookup of 45 returns null; only
	 * 40 and 5 exist.
	 */
	private HashMap<Integer, AssetFileDescriptor> ttsAudioNumbers  = null;
	
    /**
     * Keys into ttsAudioMessages, each equal to its own name; they are static but not final, so
     * reassigning one changes the key that later puts and lookups use.
     */
    static String MESSAGE_CAR_TEXT_SUCCESS="MESSAGE_CAR_TEXT_SUCCESS";
    static String MESSAGE_BEFORE_STARTING_TO_DRIVE="MESSAGE_BEFORE_STARTING_TO_DRIVE";
    static String MESSAGE_CAR_FATAL_PROBLEM_FOUND="MESSAGE_CAR_FATAL_PROBLEM_FOUND";
    static String MESSAGE_CAR_PROBLEM_FOUND="MESSAGE_CAR_PROBLEM_FOUND";
    static String MESSAGE_MINUTES_UNIT="MESSAGE_MINUTES_UNIT";
    static String MESSAGE_HOURS_UNIT="MESSAGE_HOURS_UNIT";
    static String MESSAGE_DRIVING_TIME="MESSAGE_DRIVING_TIME";
    static String MESSAGE_I_WISH_YOU_A_SAFE_TRIP="MESSAGE_I_WISH_YOU_A_SAFE_TRIP";
    static String MESSAGE_WE_WISH_YOU_A_SAFE_TRIP="MESSAGE_WE_WISH_YOU_A_SAFE_TRIP";
    static String MESSAGE_DAYS_UNIT="MESSAGE_DAYS_UNIT";
    static String MESSAGE_CLUB_NAME="MESSAGE_CLUB_NAME";
    static String MESSAGE_THE_TIME_IS="MESSAGE_THE_TIME_IS";
    static String MESSAGE_CAR_ACCIDENT="MESSAGE_CAR_ACCIDENT";

    /**
     * Returns the live map rather than a copy, so a caller's changes are seen by every other user
     * of this instance.
     */
    HashMap<String, AssetFileDescriptor> getTTSAudioMessages()
	{
		return ttsAudioMessages;
	}



	HashMap<Integer, AssetFileDescriptor> getTTSAudioNumbers()
	{
		return ttsAudioNumbers;
	}





	/**
	 * The Boolean from initAudioFiles is dropped, so a failed load shows only as missing entries
	 * in the maps.
	 */
	SpeechClass(Context currentContext)
	{
		mContext = currentContext;		
		initAudioFiles(Utils.currentLocale);
	}
	
	/**
	 * Returns true only when every step finished; both maps are created anew first, so after a
	 * failure they exist but stop at the entry that threw.
	 */
	private Boolean initAudioFiles(Locale locale)	 
	{
		boolean result = true;
		try
		{
			ttsAudioMessages = new HashMap<String, AssetFileDescriptor>();
			ttsAudioNumbers  = new HashMap<Integer, AssetFileDescriptor>();
			
			
			ttsAudioMessages.put(MESSAGE_CAR_TEXT_SUCCESS, mContext.getResources().openRawResourceFd(R.raw.car_test_success));
			ttsAudioMessages.put(MESSAGE_BEFORE_STARTING_TO_DRIVE, mContext.getResources().openRawResourceFd(R.raw.before_starting_to_drive));
			ttsAudioMessages.put(MESSAGE_CAR_FATAL_PROBLEM_FOUND, mContext.getResources().openRawResourceFd(R.raw.car_fatal_problem_found));
			ttsAudioMessages.put(MESSAGE_CAR_PROBLEM_FOUND, mContext.getResources().openRawResourceFd(R.raw.car_problem_found));
			ttsAudioMessages.put(MESSAGE_MINUTES_UNIT, mContext.getResources().openRawResourceFd(R.raw.minutes));
			ttsAudioMessages.put(MESSAGE_DAYS_UNIT, mContext.getResources().openRawResourceFd(R.raw.days));
			ttsAudioMessages.put(MESSAGE_HOURS_UNIT, mContext.getResources().openRawResourceFd(R.raw.hours));
			ttsAudioMessages.put(MESSAGE_DRIVING_TIME, mContext.getResources().openRawResourceFd(R.raw.driving_time));
			ttsAudioMessages.put(MESSAGE_I_WISH_YOU_A_SAFE_TRIP, mContext.getResources().openRawResourceFd(R.raw.wish_you_a_safe_trip));
			// The match is by reference, so only the very object in Utils.hebrewLocale selects the
			// Hebrew clip; in every other case both trip-wish keys play wish_you_a_safe_trip.
			if ((locale != null) && (locale==Utils.hebrewLocale))
				ttsAudioMessages.put(MESSAGE_WE_WISH_YOU_A_SAFE_TRIP, mContext.getResources().openRawResourceFd(R.raw.we_wish_you_a_safe_trip));
			else
                ttsAudioMessages.put(MESSAGE_WE_WISH_YOU_A_SAFE_TRIP, mContext.getResources().openRawResourceFd(R.raw.wish_you_a_safe_trip));
            ttsAudioMessages.put(MESSAGE_THE_TIME_IS, mContext.getResources().openRawResourceFd(R.raw.the_time_is));
            ttsAudioMessages.put(MESSAGE_CAR_ACCIDENT, mContext.getResources().openRawResourceFd(R.raw.high_impact_condition));


            // club name audio previously downloaded to external storage
            final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/" + mContext.getString(R.string.data_base_directory_name)+"/" + Utils.CLUB_NAME_AUDIO_FILE_NAME+".mp3";
            // Example: with a storage root of /sdcard the path is /sdcard/, then the
            // data_base_directory_name string, a slash, the club file name and .mp3.
            File f = new File(filePath);

            if(f.exists()){
                // A stream left from an earlier initialization is closed first so only one stays
                // open; the new one is kept in Utils because a descriptor taken from it stays
                // usable only while the stream is open.
                if (Utils.fis != null)
                    Utils.fis.close();
                Utils.fis = new FileInputStream(filePath);
                FileDescriptor fd = new FileDescriptor();
                Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR = Utils.fis.getFD();
                Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR_SIZE = f.length();
            }

            // a null entry means the club name audio comes from CLUB_NAME_AUDIO_FILE_DESCRIPTOR
            if ((Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR != null))
				ttsAudioMessages.put(MESSAGE_CLUB_NAME, null);
			else
			{
                // With no stored file the fallback clip fills the entry; a download starts only
                // when club info exists with a non-empty trip start URL, and this method does not
                // wait for it, so the fallback stays in the map.
                ttsAudioMessages.put(MESSAGE_CLUB_NAME, mContext.getResources().openRawResourceFd(R.raw.your_garage));
                if ((Utils.clubInfoForMember != null) && (!UtilsCommon.isEmpty(Utils.clubInfoForMember.tripStartMessageAudioURL))) {
					new DownloadSoundTask(Utils.CLUB_NAME_AUDIO_FILE_NAME, Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR, mContext).execute(Utils.clubInfoForMember.tripStartMessageAudioURL);
                }
            }

			//place numbers audio 0..20 and tens up to 50
			ttsAudioNumbers.put(0,  mContext.getResources().openRawResourceFd(R.raw.num0));
			ttsAudioNumbers.put(1,  mContext.getResources().openRawResourceFd(R.raw.num1));
			ttsAudioNumbers.put(2,  mContext.getResources().openRawResourceFd(R.raw.num2));
			ttsAudioNumbers.put(3,  mContext.getResources().openRawResourceFd(R.raw.num3));
			ttsAudioNumbers.put(4,  mContext.getResources().openRawResourceFd(R.raw.num4));
			ttsAudioNumbers.put(5,  mContext.getResources().openRawResourceFd(R.raw.num5));
			ttsAudioNumbers.put(6,  mContext.getResources().openRawResourceFd(R.raw.num6));
			ttsAudioNumbers.put(7,  mContext.getResources().openRawResourceFd(R.raw.num7));
			ttsAudioNumbers.put(8,  mContext.getResources().openRawResourceFd(R.raw.num8));
			ttsAudioNumbers.put(9,  mContext.getResources().openRawResourceFd(R.raw.num9));
			ttsAudioNumbers.put(10, mContext.getResources().openRawResourceFd(R.raw.num10));
			ttsAudioNumbers.put(11, mContext.getResources().openRawResourceFd(R.raw.num11));
			ttsAudioNumbers.put(12, mContext.getResources().openRawResourceFd(R.raw.num12));
			ttsAudioNumbers.put(13, mContext.getResources().openRawResourceFd(R.raw.num13));
			ttsAudioNumbers.put(14, mContext.getResources().openRawResourceFd(R.raw.num14));
			ttsAudioNumbers.put(15, mContext.getResources().openRawResourceFd(R.raw.num15));
			ttsAudioNumbers.put(16, mContext.getResources().openRawResourceFd(R.raw.num16));
			ttsAudioNumbers.put(17, mContext.getResources().openRawResourceFd(R.raw.num17));
			ttsAudioNumbers.put(18, mContext.getResources().openRawResourceFd(R.raw.num18));
			ttsAudioNumbers.put(19, mContext.getResources().openRawResourceFd(R.raw.num19));
			ttsAudioNumbers.put(20, mContext.getResources().openRawResourceFd(R.raw.num20));
			ttsAudioNumbers.put(30, mContext.getResources().openRawResourceFd(R.raw.num30));
			ttsAudioNumbers.put(40, mContext.getResources().openRawResourceFd(R.raw.num40));
			ttsAudioNumbers.put(50, mContext.getResources().openRawResourceFd(R.raw.num50));
			// special keys 111, 22 and 222 hold the locale-dependent forms of one and two
			if ((locale != null) && (locale==Utils.hebrewLocale))
            {
                // Example: in Hebrew key 111 plays one_hour_hebrew and 222 plays
                // two_hours_shaataim_hebrew, while 22 plays num2 in either locale.
                ttsAudioNumbers.put(111, mContext.getResources().openRawResourceFd(R.raw.one_hour_hebrew));
                ttsAudioNumbers.put(22, mContext.getResources().openRawResourceFd(R.raw.num2));
                ttsAudioNumbers.put(222, mContext.getResources().openRawResourceFd(R.raw.two_hours_shaataim_hebrew));
            }
			else
            {
                ttsAudioNumbers.put(111, mContext.getResources().openRawResourceFd(R.raw.num1));
                ttsAudioNumbers.put(22, mContext.getResources().openRawResourceFd(R.raw.num2));
                ttsAudioNumbers.put(222, mContext.getResources().openRawResourceFd(R.raw.num2));
            }
		}
		catch (Exception e)
		{
			// Nothing is rethrown; getMessage can be null, which puts the text null into the log
			// entry.
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in SpeechClass.initAudioFiles(): "+e.getMessage());
			result = false;
		}
		return result;
	}
}
