/*
 * Holds static state shared by services, receivers and screens, plus helpers they call. Start-up
 * goes through initSystem: it sets the storage paths, restores saved state from the default
 * SharedPreferences, refreshes the network flags, loads or creates the fusepoints file, picks the
 * locale and creates the message queue. Some helpers, such as getOutputMediaFile, depend on paths
 * that initSystem or checkStorage fill in first. Server requests are not sent from here: each
 * request method builds a Bundle and queues a QueueElementObject, and some inputs travel through
 * static fields instead, such as preventiveScheduleTicket. The beacon trip map, Bluetooth recovery
 * and shutdown state live in preferences so they survive a restart, and separate lock objects
 * guard their read-modify-write steps.
 */
package com.telnovia.g2.core.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.FileSystem;
import com.telnovia.g2.core.HamburgerCore.ObjectDrawerItem;
import com.telnovia.g2.core.MainActivity;
import com.telnovia.g2.core.MainMessagesQueue;
import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.ble.BleScannerService;
import com.telnovia.g2.core.club.info.ClubInfoDTO;
import com.telnovia.g2.core.enums.AccidentSensitivityType;
import com.telnovia.g2.core.enums.BeaconType;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.enums.TripResult;
import com.telnovia.g2.core.location.GPSUpdateService;
import com.telnovia.g2.core.location.LocationDeserializer;
import com.telnovia.g2.core.location.LocationSerializer;
import com.telnovia.g2.core.location.TrackActivityService;
import com.telnovia.g2.core.obd2.OBD2Packet;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.push.SetupPush;
import com.telnovia.g2.core.receivers.KeepALiveBroadcastReceiver;
import com.telnovia.g2.core.receivers.SendMessagesAlarmManagerBroadcastReceiver;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.user.fusepoints.FusepointsCredits;
import com.telnovia.g2.core.user.fusepoints.FusepointsPenalties;
import com.telnovia.g2.core.user.fusepoints.FusepointsRedeemed;
import com.telnovia.g2.core.user.fusepoints.UserFusepointsObject;
import com.telnovia.messages.ClubInfoForMemberContract;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.MemberPreferredFunctionsContractToMember;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.Ticket.Ticket;
import com.telnovia.messages.VehicleMessage;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.messages.benefits.Benefit;
import com.telnovia.utilsCommon.UtilsCommon;
import com.telnovia.utilsJar.ZipFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared state and helpers: preferences, the log, files and bitmaps, dates and phone
 * numbers, the state that services, receivers and screens share, service starts, and the server
 * requests queued for QueueProcessingService.
 */
public class Utils {

	// ---------------------------------------------------------------------------------------
	// Constants
	// ---------------------------------------------------------------------------------------

	/** Preference key holding the active API base URL (one of the API_URL_* values). */
	public static final String API_ACTIVE_URL = "API_ACTIVE_URL";
	/** System property that points the production URL at another back end (runs and tests). */
	private static final String API_URL_PROPERTY = "club.api.url";
	/**
	 * Read once when the class loads, so setting club.api.url later has no effect on this value.
	 * It is only the default for getTelnoviaClient; a value stored under API_ACTIVE_URL wins over
	 * it.
	 */
	public static final String API_URL_PRODUCTION = System.getProperty(API_URL_PROPERTY, "https://api.example/_ah/api/service/v1/");
	public static final String API_URL_PRE_PRODUCTION = "https://preprod.api.example/_ah/api/service/v1/";
	public static final String API_URL_DEVELOPMENT = "https://dev.api.example/_ah/api/service/v1/";
	public static final String API_URL_LOCAL_DEVELOPMENT = "https://local.api.example/_ah/api/service/v1/";

	public static final boolean devEnvironmentByPass = false;
	public static final String debugUserName = "debugUser";
	public static final int TYPE_NOT_CONNECTED = -1;	// no ConnectivityManager.TYPE_* value (TYPE_MOBILE is 0)
	public static final int TRAINING_MODE_CLICKS_NEEDED = 3;
	public static final String BLUETOOTH_DEVICE_NAME = "OBDII";
	public static final String CLUB_NAME_AUDIO_FILE_NAME = "ClubNameAudio";
	public static final String CLUB_MEMBER_MOBILE_SETTINGS_OBJECT = "CLUB_MEMBER_MOBILE_SETTINGS_OBJECT";

	public static final String ACCIDENT_PROBABILITY = "com.telnovia.g2.core.ACCIDENT_PROBABILITY";
	public static final String ACCIDENT_PROBABILITY_PERCENT = "ACCIDENT_PROBABILITY_PERCENT";
	public static final String ACCIDENT_TYPE = "ACCIDENT_TYPE";
	public static final String ACCIDENT_GREEN_ZONE = "ACCIDENT_GREEN_ZONE";
	public static final String ACCIDENT_YELLOW_ZONE = "ACCIDENT_YELLOW_ZONE";
	public static final String ACCIDENT_RED_ZONE = "ACCIDENT_RED_ZONE";

	/**
	 * The legacy Java language code for Hebrew. initSystemLocale also accepts "he", because a
	 * device may report either code, and it always stores this same instance so identity checks
	 * against currentLocale hold.
	 */
	public static final Locale hebrewLocale = new Locale("iw", "IL");
	public static final Locale englishUSLocale = Locale.US;

	/**
	 * Pattern for the dates inside the stored list of trip locations. It must match the pattern
	 * the list was written with; otherwise Gson fails to parse and loadListLocsToDraw starts from
	 * an empty list.
	 */
	private static final String DATE_FORMAT_TRIP = "dd-MM-yyyy HH:mm:ss";
	/**
	 * getTripNeededToClose compares with a strict greater-than: exactly 600,000 ms does not close
	 * a trip, 600,001 ms does.
	 */
	private static final long BEACON_TRIP_TIMEOUT_MS = 10 * 60 * 1000;	// as BleScanner
	/**
	 * Limit for isPointValidSpeed. 250 km/h is about 69.4 m/s, so two fixes one second apart may
	 * be at most about 69 m apart.
	 */
	private static final float MAX_VALID_SPEED_KMH = 250.0F;
	/**
	 * A fixed id, so createOngoingNotification replaces its earlier notice instead of stacking a
	 * new one, and cancelOngoingNotification can remove it.
	 */
	private static final int ONGOING_NOTIFICATION_ID = 1974;	// NotificationHelper uses 1972 and 1973

	// ---------------------------------------------------------------------------------------
	// Shared state
	// ---------------------------------------------------------------------------------------

	// system, network, queue
	public static volatile boolean isConnected = false;
	/**
	 * Text from NetworkUtil.getConnectivityStatusString, refreshed together with isConnected in
	 * getInternetStatus.
	 */
	public static String networkStatus;
	/**
	 * Created lazily by initMessageQueue under the class monitor. It is volatile, so a thread that
	 * sees it non-null also sees the finished queue.
	 */
	public static volatile MainMessagesQueue messagesQueue;
	public static SendMessagesAlarmManagerBroadcastReceiver alarm;
	/**
	 * Set by initSystem to the root that checkStorage returns. That root ends in the separator
	 * that checkStorage strips for TripFileBase.
	 */
	public static String storageRoot;
	/**
	 * Set by checkStorage together with ImagesFileBase. Both stay null until it runs, and until
	 * then getOutputMediaFile returns null.
	 */
	public static String TripFileBase;
	public static String ImagesFileBase;
	/**
	 * Kept in step with TelnoviaClient.logFilePath by initLogFilePath.
	 */
	public static String logFilePath;
	/**
	 * Filled by initDeviceParams or logAppVersion. While it is null, updateAppVersionIfNeeded
	 * queues nothing.
	 */
	public static String VersionName;
	public static String deviceManufacturer;
	public static String AndroidType;
	/**
	 * After initSystemLocale has run this is only ever hebrewLocale or englishUSLocale, so
	 * comparing it with == is reliable.
	 */
	public static volatile Locale currentLocale = englishUSLocale;

	// club and member
	public static volatile ClubInfoForMemberContract clubInfoForMember;
	public static ArrayList<ClubInfoDTO> clubInfoDTOArrayList = new ArrayList<>();
	public static ArrayList<ClubInfoDTO> clubInfoDTOArrayListFull = new ArrayList<>();
	public static final Map<String, Bitmap> clubIdToLogoBitmap = new HashMap<>();
	public static String CURRENT_CLUB_ID;
	public static String TermsOfUseLink = "";
	public static volatile Benefit[] benefits;
	public static final Object benefitsLock = new Object();
	public static volatile boolean trainingMode;
	/**
	 * SetPreferencesFile restores it only when it is null. Its ID and AppVersion drive
	 * registerToGcmIfNeeded and updateAppVersionIfNeeded.
	 */
	public static volatile ClubMemberContract memberProfileObject;
	/**
	 * The server's vehicle list. Readers here take one reference to it and loop over a copy, so
	 * reassigning the field does not change a loop already running.
	 */
	public static volatile ArrayList<VehicleProfile> memberVehicles = new ArrayList<>();
	public static volatile boolean memberIsAlreadyRegistered;
	public static volatile MemberPreferredFunctionsContractToMember[] MemberPreferredFunctionsContractArray;
	public static ArrayList<MemberPreferredFunctionsContractToMember> MemberPreferredFunctionsGroupArray = new ArrayList<>();
	public static ArrayList<MemberPreferredFunctionsContractToMember> MemberPreferredFunctionsOtherChildArray = new ArrayList<>();
	public static ArrayList<ObjectDrawerItem> otherChild;
	/**
	 * initSystem loads it from the fusepoints file or creates it there. It stays null when the
	 * file cannot be read and a fresh one cannot be saved.
	 */
	public static volatile UserFusepointsObject userFusepointsObject;
	/**
	 * Hand-off slot written by sendSetPreventiveScheduleTicket. The queued request carries only
	 * the odometer; the ticket itself is read from this field.
	 */
	public static volatile Ticket preventiveScheduleTicket;
	public static String lastTokenSMS = "";

	// club images and audio
	public static volatile Bitmap CLUB_LOGO_BITMAP;
	public static volatile Bitmap HAMBURGER_CLUB_ICON_BITMAP;
	public static volatile Bitmap CLUB_SPLASHSCREEN_BITMAP;
	public static FileDescriptor CLUB_NAME_AUDIO_FILE_DESCRIPTOR;
	public static long CLUB_NAME_AUDIO_FILE_DESCRIPTOR_SIZE;
	public static FileInputStream fis;	// keeps the descriptor above open

	// Bluetooth and the unit
	public static String BLUETOOTH_DEVICE_MAC_ADDRESS = "";
	/**
	 * startBluetoothRecover zeroes both counters, so errors counted before a restart do not count
	 * toward the next one.
	 */
	public static final AtomicInteger bluetoothGattErrorCount = new AtomicInteger(0);
	public static final AtomicInteger bluetoothScanErrorCount = new AtomicInteger(0);
	public static volatile boolean GattWasConnected;
	public static volatile boolean isBluetoothOn;
	public static boolean isBluetoothOk;
	/**
	 * startBluetoothRecover sets this before it disables the adapter. While it is true, further
	 * recover calls return at once.
	 */
	public static volatile boolean restartingBluetooth;
	public static volatile boolean unitWasConnected;
	public static volatile boolean isAddCarButtonPressed;
	public static boolean isAddCarButtonManuallyPressed;
	public static volatile Boolean ifShowAddCarForm;
	public static boolean isTechMode;
	public static volatile HashMap<String, Object> MessageFromOBDPserviceMap;
	public static volatile int FIRMWARE_VERSION_MAJOR;
	public static volatile int FIRMWARE_VERSION_MINOR;
	public static volatile int DFU_VERSION_MAJOR;
	public static volatile int DFU_VERSION_MINOR;
	public static String FWVersionName;
	public static String DFUVersionName;
	public static String CurrentVIN;
	public static int CurrentTripNumber;
	public static volatile int lastTripNumber;
	public static int numberOfMissingTrips;
	public static volatile OBD2Packet lastOBD2Packet;
	public static volatile boolean cloudSentResetEngineLight;
	public static int LastErrorState;
	public static boolean isSimulated;
	public static volatile int ManualLastUpdate;
	public static volatile boolean NewMenualMilesUpdate;
	public static volatile boolean SendMenualMilesUpdate;
	public static volatile int phoneState = TelephonyManager.CALL_STATE_IDLE;

	// trip and location
	public static volatile TripObj currentTripObj;
	public static String currentTripObjString;
	// Never null: trip points and GPS callbacks read it before the first fix (0,0 until then).
	public static volatile Location lastKnownLocation = new Location("");
	/**
	 * Null until loadListLocsToDraw runs; after that it is never null.
	 */
	public static volatile LinkedList<Location> listLocsToDraw;
	public static volatile LinkedList<DetectedActivity> listDetectedActivities = new LinkedList<>();
	public static volatile Set<String> countSmsToSenderPerTrip = new HashSet<>();
	public static boolean alreadyWarnedIncurrentTrip;
	public static boolean alreadyGainedFusepointsForErrorReporting;
	public static boolean lastLocationStatus;
	/**
	 * A concurrent map, so services on different threads can read and write the flag without a
	 * lock.
	 */
	public static final Map<String, Boolean> isAccidentDetectServiceRun = new ConcurrentHashMap<>();

	static {
		// Seeded with false, so a lookup returns false rather than null before any service has set
		// it.
		isAccidentDetectServiceRun.put("IS_ACCIDENT_DETECT_SERVICE_RUN", false);
	}

	/**
	 * Cache for getApplicationBeaconMode; null means the mode has not been read yet.
	 * setApplicationBeaconModeIfNeeded swaps services only when this previous value was not null.
	 */
	private static volatile BeaconType applicationBeaconMode;
	/**
	 * Guards the read-modify-write of KEY_BEACON_TRIP_MAP. Without it, two threads could each load
	 * the map and change a different unit, and the last save would drop the other change.
	 */
	private static final Object beaconTripMapLock = new Object();
	/**
	 * Serialises reads and writes of the fusepoints file, so a reader in this process never parses
	 * a half-written file.
	 */
	private static final Object fusepointsLock = new Object();
	/**
	 * Phone epoch seconds minus unit seconds, set by CulculateTimeOffset. It is 0 until then, so
	 * converToTime returns the raw unit time.
	 */
	private static long timeOffsetSeconds;
	/**
	 * Time of the last engine-light reset report. It starts at 0, so the first call always sends.
	 */
	private static long lastResetLightSentMs;

	// ---------------------------------------------------------------------------------------
	// Preferences (the default SharedPreferences, as TelnoviaClient and BleScanner use)
	// ---------------------------------------------------------------------------------------

	private static SharedPreferences prefs(Context ctx) {
		// The same file on every call, so any code using the default preferences sees values
		// written here.
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static String getPreferences_String(Context ctx, String key, String defValue) {
		return prefs(ctx).getString(key, defValue);
	}

	public static boolean getPreferences_Boolean(Context ctx, String key, boolean defValue) {
		return prefs(ctx).getBoolean(key, defValue);
	}

	public static int getPreferences_Integer(Context ctx, String key, int defValue) {
		return prefs(ctx).getInt(key, defValue);
	}

	public static long getPreferences_Long(Context ctx, String key, long defValue) {
		return prefs(ctx).getLong(key, defValue);
	}

	/** A null value removes the key, so readers get their default. */
	public static void setPreferences_String(Context ctx, String key, String value) {
		// apply() updates memory at once and writes to disk in the background, so a read right
		// after already sees the new value.
		prefs(ctx).edit().putString(key, value).apply();
	}

	public static void setPreferences_Boolean(Context ctx, String key, boolean value) {
		prefs(ctx).edit().putBoolean(key, value).apply();
	}

	public static void setPreferences_Integer(Context ctx, String key, int value) {
		prefs(ctx).edit().putInt(key, value).apply();
	}

	public static void setPreferences_Long(Context ctx, String key, long value) {
		prefs(ctx).edit().putLong(key, value).apply();
	}

	/** One entry per index, stored as key + index. */
	public static void setPreferences_Array_String(Context ctx, String key, String[] values) {
		// One editor for all entries, so they are written in a single apply. Example: key "K" with
		// three values stores K0, K1 and K2. Entries left from an earlier, longer array stay until
		// RemovePreferences_Array_String clears them.
		SharedPreferences.Editor ed = prefs(ctx).edit();
		for (int i = 0; i < values.length; i++) {
			ed.putString(key + i, values[i]);
		}
		ed.apply();
	}

	/** Always size entries; a missing or empty one is the literal "" (callers compare it with ==). */
	public static String[] GetPreferences_Array_String(Context ctx, String key, int size) {
		String[] values = new String[size];
		for (int i = 0; i < size; i++) {
			// A null default, so a missing key and a stored empty value both map to the same
			// interned literal.
			String value = prefs(ctx).getString(key + i, null);
			values[i] = (value == null || value.isEmpty()) ? "" : value;
		}
		return values;
	}

	/**
	 * size must cover the longest array ever stored under this key, because only key0 to
	 * key(size-1) are removed.
	 */
	public static void RemovePreferences_Array_String(Context ctx, String key, int size) {
		SharedPreferences.Editor ed = prefs(ctx).edit();
		for (int i = 0; i < size; i++) {
			ed.remove(key + i);
		}
		ed.apply();
	}

	/**
	 * Restores the state kept in preferences: registration, training mode, club id, the member
	 * profile, the club profile and the preferred functions. What is already in memory is kept.
	 */
	public static void SetPreferencesFile(Context ctx) {
		// Registration and training mode are always reloaded. The objects below are filled only
		// when memory has none, so values already set in memory win over the saved ones.
		memberIsAlreadyRegistered = getPreferences_Boolean(ctx, "KEY_CLUB_MEMBER_IS_REGISTERED", false);
		trainingMode = getPreferences_Boolean(ctx, "KEY_TRAINING_MODE", false);
		if (CURRENT_CLUB_ID == null) {
			CURRENT_CLUB_ID = getPreferences_String(ctx, "CLUB_ID", null);
		}
		if (memberProfileObject == null) {
			memberProfileObject = (ClubMemberContract) GSONUtilsClass.stringToObject(getPreferences_String(ctx, "KEY_MEMBER_PROFILE_OBJECT", ""), ClubMemberContract.class);
		}
		if (clubInfoForMember == null) {
			clubInfoForMember = (ClubInfoForMemberContract) GSONUtilsClass.stringToObject(getPreferences_String(ctx, "KEY_CLUB_PROFILE_OBJECT", ""), ClubInfoForMemberContract.class);
		}
		if (MemberPreferredFunctionsContractArray == null) {
			try {
				// A parse failure is logged and leaves the field null, so the next call tries the
				// load again.
				MemberPreferredFunctionsContractArray = new Gson().fromJson(getPreferences_String(ctx, "MEMBERP_REFERRED_FUNCTIONS_CONTRACT_ARRAY", ""), MemberPreferredFunctionsContractToMember[].class);
			} catch (Exception e) {
				saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.SetPreferencesFile(): " + e.getMessage());
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// The log: <external>/Telnovia/fpc.log, shared with UtilsCommon, HttpConnect and TelnoviaClient
	// ---------------------------------------------------------------------------------------

	/** Appends a timestamped line through UtilsCommon.saveToLog (its lock, rotation and Log.d); never throws. */
	public static void saveToLog(LogTypeEnum type, String msg) {
		try {
			// Runs before every write, so a changed external storage path or a reset
			// TelnoviaClient path is picked up before UtilsCommon writes.
			initLogFilePath();
			// The type name becomes a prefix, for example "DEBUG: " followed by the message.
			UtilsCommon.saveToLog(type.name() + ": " + msg);
		} catch (Exception e) {
			// printStackTrace rather than saveToLog, since logging a failure of the log itself
			// would recurse here.
			e.printStackTrace();
		}
	}

	private static void initLogFilePath() {
		String dir = Environment.getExternalStorageDirectory().getPath() + "/Telnovia";
		String path = dir + "/fpc.log";
		// Both copies are checked. If either the local field or TelnoviaClient's copy differs,
		// both are rewritten and the folder is created; otherwise no file-system call is made.
		if (!path.equals(logFilePath) || !path.equals(TelnoviaClient.logFilePath)) {
			new File(dir).mkdirs();
			TelnoviaClient.logFilePath = path;
			// The rotated log sits next to the main one; clearLog deletes it.
			TelnoviaClient.logFile2Path = dir + "/fpc2.log";
			logFilePath = path;
		}
	}

	/** Empties the log and deletes the rotated one, under UtilsCommon.saveToLog's lock. */
	public static boolean clearLog(Context ctx) {
		try {
			initLogFilePath();
			// Doing both steps inside this block means no append from UtilsCommon can land between
			// truncating the log and deleting the rotated one.
			synchronized (UtilsCommon.class) {
				// Opening without append truncates the file to zero bytes, and closing at once
				// leaves it empty.
				new FileOutputStream(logFilePath).close();
				File rotated = new File(TelnoviaClient.logFile2Path);
				// True when there was no rotated log or it was deleted; false only when the delete
				// failed.
				return !rotated.exists() || rotated.delete();
			}
		} catch (Exception e) {
			saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.clearLog(): " + e.getMessage());
			return false;
		}
	}

	/** filePath + ".zip", or null when zipping failed. */
	public static File tryToZipFile(String filePath) {
		String zipPath = filePath + ".zip";
		// Any result other than "" is taken as an error text and logged.
		String rc = ZipFile.Zip(new File(filePath), zipPath);
		if ("".equals(rc)) {
			return new File(zipPath);
		}
		saveToLog(LogTypeEnum.EXCEPTION, "Utils.tryToZipFile(): " + rc);
		return null;
	}

	public static void logAppVersion(Context ctx) {
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			VersionName = pi.versionName;
			// versionCode is only logged; VersionName is kept for updateAppVersionIfNeeded.
			saveToLog(LogTypeEnum.DEBUG, "App versionName: " + pi.versionName + ", versionCode: " + pi.versionCode);
		} catch (Exception e) {
			saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.logAppVersion(): " + e.getMessage());
		}
	}

	public static String getCurrentTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		// getOffset at the current instant includes daylight saving. Example: a zone two hours
		// ahead gives 7,200,000 ms, logged as 120.
		return "TimeZone: " + tz.getID() + ", offset (min): " + tz.getOffset(System.currentTimeMillis()) / 60000;
	}

	public static String convert_IntArrayToString(int[] values) {
		StringBuilder sb = new StringBuilder();
		// A null array gives "". Example: {3, 7, 9} gives "3,7,9".
		for (int i = 0; values != null && i < values.length; i++) {
			sb.append(i == 0 ? "" : ",").append(values[i]);
		}
		return sb.toString();
	}

	/** Copies the SQLite database to the app's storage folder. */
	public static void exportDb(Context ctx) throws IOException {
		// As a side effect, checkStorage also resets TripFileBase and ImagesFileBase. Its root
		// ends in a separator, so the file name is appended directly.
		File dst = new File(checkStorage(ctx) + "TelnoviaDB.db");
		// try-with-resources closes both channels even when transferTo throws. The IOException
		// then reaches the caller, and the debug line is not logged.
		try (FileChannel in = new FileInputStream(ctx.getDatabasePath("TelnoviaDB")).getChannel();
			 FileChannel out = new FileOutputStream(dst).getChannel()) {
			in.transferTo(0, in.size(), out);
		}
		saveToLog(LogTypeEnum.DEBUG, "Utils.exportDb(): " + dst.getPath());
	}

	// ---------------------------------------------------------------------------------------
	// Start-up, device, network and the server client
	// ---------------------------------------------------------------------------------------

	/** Process init, safe to repeat: storage, saved state, network, fusepoints, locale, queue, device. */
	public static void initSystem(Context ctx) {
		try {
			// Runs first, because TripFileBase and ImagesFileBase are set here and later file
			// helpers need them.
			storageRoot = checkStorage(ctx);
			SetPreferencesFile(ctx);
			getInternetStatus(ctx);
			// Only when memory has none. A missing or unreadable file leads to a new empty object
			// being written, which replaces the unreadable file.
			if (userFusepointsObject == null) {
				userFusepointsObject = loadUserFusepointsObjectFromFile(ctx);
				if (userFusepointsObject == null) {
					userFusepointsObject = initUserFusepointsObject(ctx);
				}
			}
			initSystemLocale(ctx);
			// The queue is only created here, not processed.
			initMessageQueue(ctx);
			initDeviceParams(ctx);
		} catch (Exception e) {
			saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.initSystem(): " + e.getMessage());
		}
	}

	public static void initDeviceParams(Context ctx) {
		deviceManufacturer = Build.MANUFACTURER + " " + Build.MODEL;
		AndroidType = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
		try {
			VersionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.initDeviceParams(): " + e.getMessage());
		}
	}

	/** Hebrew devices get the hebrewLocale instance itself (callers compare with ==), others englishUSLocale. */
	public static void initSystemLocale(Context ctx) {
		String language = ctx.getResources().getConfiguration().locale.getLanguage();
		// Any other language, including an empty one, falls back to englishUSLocale.
		currentLocale = ("iw".equals(language) || "he".equals(language)) ? hebrewLocale : englishUSLocale;
	}

	/** Where files go: <external>/<data_base_directory_name>/ (FileSystem); also sets TripFileBase and ImagesFileBase. */
	public static String checkStorage(Context ctx) {
		FileSystem fs = new FileSystem(ctx);
		fs.initRootPath();
		String root = fs.getRootPathTelnovia();
		// Drops the last character, the trailing separator. Example: a root of "/a/b/" gives
		// TripFileBase "/a/b" and ImagesFileBase "/a/b/Images".
		TripFileBase = root.substring(0, root.length() - 1);
		ImagesFileBase = TripFileBase + "/Images";
		return root;
	}

	/** Refreshes isConnected and networkStatus from the active network; no network I/O. */
	public static void getInternetStatus(Context ctx) {
		// Any type other than TYPE_NOT_CONNECTED counts as connected, including TYPE_MOBILE, whose
		// value is 0.
		isConnected = NetworkUtil.getConnectivityStatus(ctx) != TYPE_NOT_CONNECTED;
		networkStatus = NetworkUtil.getConnectivityStatusString(ctx);
	}

	/**
	 * static synchronized, so it shares the Utils.class monitor with the other synchronized
	 * helpers here. Two callers of this method cannot both create a queue.
	 */
	public static synchronized void initMessageQueue(Context ctx) {
		if (messagesQueue == null) {
			// Uses the application context, so the long-lived queue does not keep a screen's
			// context alive.
			messagesQueue = new MainMessagesQueue(ctx.getApplicationContext());
		}
	}

	/**
	 * The client for the URL in API_ACTIVE_URL (default API_URL_PRODUCTION) with the stored
	 * credentials; it logs in lazily. A changed URL drops the old singleton first.
	 */
	public static synchronized TelnoviaClient getTelnoviaClient(Context ctx) {
		try {
			// Read on each call, so switching API_ACTIVE_URL takes effect the next time a client
			// is requested.
			String url = getPreferences_String(ctx, API_ACTIVE_URL, API_URL_PRODUCTION);
			TelnoviaClient fpc = TelnoviaClient.getInstance(url, getPreferences_String(ctx, "KEY_CLUB_MEMBER_GUID", ""),
					getPreferences_String(ctx, "KEY_CLUB_MEMBER_PASSWORD", ""), getPreferences_String(ctx, "CURRENT_VIN", ""), ctx);
			// The returned client may have been built earlier for another URL. In that case it is
			// dropped and built again with the same stored credentials.
			if (!url.equals(fpc.GetHttpConnector().getSendDataUrl())) {
				saveToLog(LogTypeEnum.DEBUG, "Utils.getTelnoviaClient(): API URL changed to " + url);
				TelnoviaClient.resetInstance();
				fpc = TelnoviaClient.getInstance(url, getPreferences_String(ctx, "KEY_CLUB_MEMBER_GUID", ""),
						getPreferences_String(ctx, "KEY_CLUB_MEMBER_PASSWORD", ""), getPreferences_String(ctx, "CURRENT_VIN", ""), ctx);
			}
			return fpc;
		} catch (Exception e) {
			saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.getTelnoviaClient(): " + e.getMessage());
			// Callers get null on any failure and must check for it.
			return null;
		}
	}

	public static int checkPlayServices(Context ctx) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
	}

	/** Names of the ConnectionResult codes, for the log. */
	public static String getConnectionResultString(int code) {
		switch (code) {
			case ConnectionResult.SUCCESS: return "SUCCESS";
			case 1: return "SERVICE_MISSING";
			case 2: return "SERVICE_VERSION_UPDATE_REQUIRED";
			case 3: return "SERVICE_DISABLED";
			case 9: return "SERVICE_INVALID";
			case 18: return "SERVICE_UPDATING";
			// Codes not listed still show their number in the log.
			default: return "UNKNOWN_ERROR_CODE(" + code + ")";
		}
	}

	/** Registers for push (SetupPush) unless the id is stored and the server has it. */
	public static void registerToGcmIfNeeded(Context ctx) {
		// Registers when the server has not confirmed the id or when no id is stored locally.
		// Registration is skipped only when both hold.
		if (!getPreferences_Boolean(ctx, "KEY_IS_GCM_KEY_STORED_IN_SERVER", false)
				|| getPreferences_String(ctx, SetupPush.AppRegIDKEY, "").isEmpty()) {
			// Falls back to the stored member GUID when the profile is not loaded yet.
			String memberId = memberProfileObject != null ? memberProfileObject.ID : getPreferences_String(ctx, "KEY_CLUB_MEMBER_GUID", "");
			new SetupPush(ctx, memberId).init();
		}
	}

	public static String generatePassword(int length) {
		// 62 symbols, each picked uniformly by SecureRandom. A length of 0 gives an empty string.
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------------------------------
	// Server requests, queued for QueueProcessingService
	// ---------------------------------------------------------------------------------------

	private static void queueRequest(Context ctx, RequestType type, RequestAction action, Bundle bundle) {
		saveToLog(LogTypeEnum.DEBUG, "Utils.queueRequest(): " + type);
		// Creates the queue first if needed, so requests can be queued even before initSystem has
		// run.
		MainMessagesQueue.initIfNeedAndAddQueueElement(new QueueElementObject(type, action, bundle), ctx);
	}

	public static void askForClubInfo(Context ctx) {
		// An empty Bundle: this request takes no parameters from the caller.
		queueRequest(ctx, RequestType.GET_CLUB_PROFILE, RequestAction.QUEUE_ACTION_GET_CLUB_PROFILE_RESULT, new Bundle());
	}

	public static void askServerForMemberMessages(Context ctx) {
		queueRequest(ctx, RequestType.GET_CLUB_MEMBER_NOTIFICATION_MESSAGES, RequestAction.QUEUE_ACTION_GET_MEMBER_NOTIFICATION_MESSAGES_RESULT, new Bundle());
	}

	public static void getBenefits(Context ctx) {
		queueRequest(ctx, RequestType.GET_BENEFITS, RequestAction.QUEUE_ACTION_GET_BENEFITS_RESULT, new Bundle());
	}

	public static void getMemberProfileFromServer(Context ctx) {
		queueRequest(ctx, RequestType.GET_CLUB_MEMBER_INFO, RequestAction.QUEUE_ACTION_GET_CLUB_MEMBER_INFO_RESULT, new Bundle());
	}

	public static void getMemberVehiclesFromServer(Context ctx) {
		queueRequest(ctx, RequestType.GET_MEMBER_VEHICLES, RequestAction.QUEUE_ACTION_GET_MEMBER_VEHICLES_RESULT, new Bundle());
	}

	public static void getMemberPreferredFunctionsContractFromServer(Context ctx) {
		queueRequest(ctx, RequestType.GET_MEMBER_PREFERRED_FUNCTIONS, RequestAction.QUEUE_ACTION_GET_MEMBER_PREFERRED_FUNCTIONS_RESULT, new Bundle());
	}

	public static void getVehiclesFromServerByUnitIdAndVIN(String vin, String unitId, Context ctx) {
		Bundle bundle = new Bundle();
		bundle.putString("VIN_FOR_GET_CARS", vin);
		bundle.putString("UNITID_FOR_GET_CARS", unitId);
		queueRequest(ctx, RequestType.GET_VEHICLES_BY_UNIT_ID_OR_VIN, RequestAction.QUEUE_ACTION_GET_VEHICLES_BY_UNIT_ID_OR_VIN_RESULT, bundle);
	}

	/** The member is serialised now; callers change the object right after. */
	public static void setUserInfoToServer(ClubMemberContract member, Context ctx) {
		Bundle bundle = new Bundle();
		bundle.putString("CLUB_MEMBER_INFO_OBJECT", GSONUtilsClass.objectToString(member));
		queueRequest(ctx, RequestType.UPDATE_CLUB_MEMBER_INFO, RequestAction.QUEUE_ACTION_UPDATE_MEMBER_INFO_RESULT, bundle);
	}

	/** The worker reads the ticket from preventiveScheduleTicket. */
	public static void sendSetPreventiveScheduleTicket(Ticket ticket, int odometer, Context ctx) {
		preventiveScheduleTicket = ticket;
		Bundle bundle = new Bundle();
		bundle.putInt("KEY_PREVENTIVE_ODOMETER", odometer);
		queueRequest(ctx, RequestType.ADD_OR_UPDATE_APPOINTMENT, RequestAction.QUEUE_ACTION_ADD_OR_UPDATE_APPOINTMENT_RESULT, bundle);
	}

	public static void updateCar(VehicleProfile vp, Context ctx) {
		Bundle bundle = new Bundle();
		bundle.putString("VIN_INFO_OBJECT", GSONUtilsClass.objectToString(vp));
		queueRequest(ctx, RequestType.UPDATE_VEHICLE, RequestAction.QUEUE_ACTION_UPDATE_VEHICLE_RESULT, bundle);
	}

	/** When the server holds another app version for the member: report ours and ask whether an update exists. */
	public static void updateAppVersionIfNeeded(Context ctx) {
		ClubMemberContract member = memberProfileObject;
		// Nothing is queued while the profile or VersionName is missing. A null AppVersion from
		// the server counts as different, so it is reported.
		if (member != null && VersionName != null && !VersionName.equals(member.AppVersion)) {
			Bundle bundle = new Bundle();
			bundle.putString("KEY_CLUB_MEMBER_ID", member.ID);
			// The version report is queued before the update check. QUEUE_NO_ACTION means its
			// result needs no handling.
			queueRequest(ctx, RequestType.UPDATE_USER_APP_VERSION, RequestAction.QUEUE_NO_ACTION, bundle);
			queueRequest(ctx, RequestType.IS_USER_APP_UPDATE_AVAILABLE, RequestAction.QUEUE_ACTION_APP_UPDATE_AVAILABLE, new Bundle());
		}
	}

	/** Reports the unit's engine-light reset once; the repeated calls of one acknowledgement (within 60 s) are dropped. */
	public static synchronized void sendResetLightOKToServer(Context ctx) {
		long now = System.currentTimeMillis();
		// Example: a call at 0 s sends, one at 30 s is dropped, and one at 61 s sends again. The
		// method is synchronized, so two threads cannot both pass this check.
		if (now - lastResetLightSentMs < 60 * 1000) {
			return;
		}
		lastResetLightSentMs = now;
		VehicleMessage vm = new VehicleMessage(MessageDataType.MESSAGE_ENGINE_LIGHT_RESETED);
		// The club id is empty when club info is not loaded, and debugUserName is used when no
		// member GUID is stored.
		vm.ClubID = clubInfoForMember != null ? clubInfoForMember.ID : "";
		vm.uID = getPreferences_String(ctx, "KEY_CLUB_MEMBER_GUID", debugUserName);
		vm.VIN = getPreferences_String(ctx, "CURRENT_VIN", "");
		vm.UnitID = getPreferences_String(ctx, "KEY_CURRENT_UnitID", "");
		vm.VehicleID = getPreferences_String(ctx, "KEY_CURRENT_GID", "");
		vm.messageSent = new Date();
		Bundle bundle = new Bundle();
		bundle.putString(MainMessagesQueue.VEHICLE_MESSAGE_GSON, GSONUtilsClass.objectToString(vm));
		// The message type is also stored on its own, next to the JSON.
		bundle.putInt(MainMessagesQueue.VEHICLE_MESSAGE_TYPE, vm.messageType);
		queueRequest(ctx, RequestType.SEND_VEHICLE_MESSAGE, RequestAction.QUEUE_ACTION_ENGINE_LIGHT_RESET_RESULT, bundle);
	}

	public static void sendKeepALiveToServer(Context ctx) {
		KeepALiveBroadcastReceiver.sendKeepALive(ctx);
	}

	// ---------------------------------------------------------------------------------------
	// Member, vehicles and club
	// ---------------------------------------------------------------------------------------

	public static VehicleProfile getVehicleProfileByGID(String gid) {
		// Reads the volatile field once, then loops over a copy, so the search uses a single list
		// even if memberVehicles is replaced meanwhile. The first matching ID wins, and a null gid
		// gives null.
		ArrayList<VehicleProfile> vehicles = memberVehicles;
		if (vehicles != null && gid != null) {
			for (VehicleProfile vp : new ArrayList<>(vehicles)) {
				if (gid.equals(vp.ID)) {
					return vp;
				}
			}
		}
		return null;
	}

	/** True when there is no current vehicle (KEY_CURRENT_GID). */
	public static boolean isCarEmpty(Context ctx) {
		// A missing key and a stored empty id both count as no vehicle.
		return getPreferences_String(ctx, "KEY_CURRENT_GID", "").isEmpty();
	}

	/** Makes KEY_CURRENT_GID name a vehicle of memberVehicles, else the first one. */
	public static void checkDefaultCarIdNotEmpty(Context ctx) {
		ArrayList<VehicleProfile> vehicles = memberVehicles;
		// An empty stored id finds no vehicle unless one has an empty ID, so that case also ends
		// with the first vehicle selected.
		if (vehicles != null && !vehicles.isEmpty() && getVehicleProfileByGID(getPreferences_String(ctx, "KEY_CURRENT_GID", "")) == null) {
			selectCurrentVehicle(ctx, vehicles.get(0));
		}
	}

	/** Makes KEY_CURRENT_GID name a vehicle in the local database, else the first one there. */
	public static void verifyDefaultVehicleSelected(Context ctx) {
		String gid = getPreferences_String(ctx, "KEY_CURRENT_GID", "");
		// Short-circuits: the database is asked only when an id is stored.
		if (gid.isEmpty() || !VehicleProfileDAO.isVehicleExists(gid, null, null, ctx)) {
			ArrayList<VehicleProfile> vehicles = VehicleProfileDAO.loadListVehicleProfilesFromDB(ctx);
			if (vehicles != null && !vehicles.isEmpty()) {
				// When the database holds no vehicles, the stored id is left as it is.
				selectCurrentVehicle(ctx, vehicles.get(0));
			}
		}
	}

	private static void selectCurrentVehicle(Context ctx, VehicleProfile vp) {
		saveToLog(LogTypeEnum.DEBUG, "Utils.selectCurrentVehicle(): " + vp.ID);
		// All three keys are written together, so CURRENT_VIN, KEY_CURRENT_GID and
		// KEY_CURRENT_UnitID name the same vehicle. getTelnoviaClient and sendResetLightOKToServer
		// read them.
		setPreferences_String(ctx, "CURRENT_VIN", vp.VIN);
		setPreferences_String(ctx, "KEY_CURRENT_GID", vp.ID);
		setPreferences_String(ctx, "KEY_CURRENT_UnitID", vp.CarUnitID);
	}

	/** Known locally (unit id first, then VIN). An unknown unit at trip start asks the server for the member's vehicles. */
	public static boolean isVinExists(Context ctx, String vin, String unitId, boolean isTripStart) {
		boolean exists = VehicleProfileDAO.isVehicleExists(null, vin, unitId, ctx);
		// A miss fetches the member's vehicles only at trip start. Even then, this call still
		// answers false.
		if (!exists && isTripStart) {
			getMemberVehiclesFromServer(ctx);
		}
		return exists;
	}

	/** Deletes the local vehicles that are no longer in memberVehicles (the server's list). */
	public static void removeDeletedFromWebMemberVehiclesFromSQLiteDB(Context ctx) {
		ArrayList<VehicleProfile> local = VehicleProfileDAO.loadListVehicleProfilesFromDB(ctx);
		// With no local list there is nothing to compare, so nothing is deleted.
		if (local == null) {
			return;
		}
		for (VehicleProfile vp : local) {
			// A local vehicle is kept only if its ID is in memberVehicles. When memberVehicles is
			// null or empty, every local vehicle is deleted, so the server's list must be stored
			// there before this runs.
			if (getVehicleProfileByGID(vp.ID) == null) {
				saveToLog(LogTypeEnum.DEBUG, "Utils.removeDeletedFromWebMemberVehiclesFromSQLiteDB(): " + vp.ID);
				VehicleProfileDAO.deleteVehicleFromSQLiteDB(null, null, vp.ID, ctx);
			}
		}
	}

	public static void saveMemberVehiclesToSQLiteDB(Context ctx) {
		ArrayList<VehicleProfile> vehicles = memberVehicles;
		if (vehicles != null) {
			for (VehicleProfile vp : new ArrayList<>(vehicles)) {
				VehicleProfileDAO.saveVehicleProfileToSQLiteDB(vp, ctx);
			}
		}
	}

	public static void setDirectoryForVin(Context ctx, String vehicleGid) {
		FileSystem fs = new FileSystem(ctx);
		fs.initRootPath();
		fs.setDirectoryForVin(vehicleGid);
	}

	/** The text for a member registered from the app (not a new member). */
	public static String getRegisterFromAppMessage(Context ctx) {
		String message = ctx.getString(R.string.member_sms_code_confirm_sucess);
		// Without a club name, the welcome part is left out and only the confirmation text is
		// returned.
		if (clubInfoForMember != null && !UtilsCommon.isEmpty(clubInfoForMember.ClubName)) {
			message += ". " + ctx.getString(R.string.member_new_register_welcome_to) + " " + clubInfoForMember.ClubName;
		}
		return message;
	}

	// ---------------------------------------------------------------------------------------
	// Fusepoints file (JSON in the app's files folder)
	// ---------------------------------------------------------------------------------------

	public static File getUserFusepointsObjectFile(Context ctx) {
		// Lives in internal app storage, apart from the external log folder.
		return new File(ctx.getFilesDir(), "UserFusepointsObject.json");
	}

	/** Null when the file is missing or unreadable. */
	public static UserFusepointsObject getUserFusepointsObject(Context ctx, File file) {
		synchronized (fusepointsLock) {
			if (file == null || !file.exists()) {
				return null;
			}
			// try-with-resources closes the reader. A parse error is logged and gives null, the
			// same as a missing file.
			try (FileReader reader = new FileReader(file)) {
				return new Gson().fromJson(reader, UserFusepointsObject.class);
			} catch (Exception e) {
				saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.getUserFusepointsObject(): " + e.getMessage());
				return null;
			}
		}
	}

	public static UserFusepointsObject loadUserFusepointsObjectFromFile(Context ctx) {
		return getUserFusepointsObject(ctx, getUserFusepointsObjectFile(ctx));
	}

	public static boolean saveUserFusepointsObject(Context ctx, UserFusepointsObject obj) {
		synchronized (fusepointsLock) {
			// FileWriter without append replaces the whole file on each save.
			try (FileWriter writer = new FileWriter(getUserFusepointsObjectFile(ctx))) {
				writer.write(new Gson().toJson(obj));
				return true;
			} catch (Exception e) {
				saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.saveUserFusepointsObject(): " + e.getMessage());
				return false;
			}
		}
	}

	/** A fresh object, saved to the file (this also resets the file); null when saving fails. */
	public static UserFusepointsObject initUserFusepointsObject(Context ctx) {
		UserFusepointsObject obj = new UserFusepointsObject();
		obj.setFusepointsRedeemed(new FusepointsRedeemed());
		obj.setFusepointsPenalties(new FusepointsPenalties());
		obj.setFusepointsCredits(new FusepointsCredits());
		// The object is returned only when the save worked. Otherwise initSystem leaves
		// userFusepointsObject null.
		return saveUserFusepointsObject(ctx, obj) ? obj : null;
	}

	// ---------------------------------------------------------------------------------------
	// Services
	// ---------------------------------------------------------------------------------------

	/** The add-car path: the only action that starts the periodic scan on a running scanner. */
	public static void startBleScannerService(Context ctx) {
		startBleScannerService(ctx, "com.telnovia.g2.core.ble.addCar");
	}

	public static void startBleScannerService(Context ctx, String action) {
		startBleScannerService(ctx, action, 0);
	}

	public static void startBleScannerService(Context ctx, String action, int intentFlags) {
		try {
			Intent intent = new Intent(ctx, BleScannerService.class);
			// With a null action the intent carries none, and the service gets a plain start.
			if (action != null) {
				intent.setAction(action);
			}
			// A flags value of 0 adds nothing.
			intent.addFlags(intentFlags);
			// A start failure is logged, not thrown.
			ctx.startService(intent);
		} catch (Exception e) {
			saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.startBleScannerService(): " + e.getMessage());
		}
	}

	public static void startTrackActivityService(Context ctx) {
		ctx.startService(new Intent(ctx, TrackActivityService.class));
	}

	public static void startNetworkCheckIntentService(Context ctx) {
		ctx.startService(new Intent(ctx, NetworkCheckIntentService.class));
	}

	public static void StartGPSLocationUpdate(Context ctx, boolean isNoCan) {
		// Passed as the IS_NOCAN extra. Starting a running service delivers the new intent to it
		// again.
		ctx.startService(new Intent(ctx, GPSUpdateService.class).putExtra("IS_NOCAN", isNoCan));
	}

	public static void StopGPSLocationUpdate(Context ctx) {
		// Stops the service whatever extras it was started with.
		ctx.stopService(new Intent(ctx, GPSUpdateService.class));
	}

	// ---------------------------------------------------------------------------------------
	// Bluetooth and the application's beacon mode
	// ---------------------------------------------------------------------------------------

	public static BluetoothAdapter getBluetoothAdapter(Context ctx) {
		// BluetoothManager exists from API 18; older devices use the static default adapter.
		// Either way the result can be null on a device without Bluetooth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothManager manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
			return manager != null ? manager.getAdapter() : null;
		}
		return BluetoothAdapter.getDefaultAdapter();
	}

	/** BLE needs API 18. */
	public static boolean isBleEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean isBluetoothOn(Context ctx) {
		BluetoothAdapter adapter = getBluetoothAdapter(ctx);
		return adapter != null && adapter.isEnabled();
	}

	public static void saveBluetoothStatusAtShutDown(Context ctx) {
		// commit() writes synchronously, so the value is on disk before shutdown goes on; a
		// pending apply() might not be.
		prefs(ctx).edit().putBoolean("BLUETOOTH_ON_AT_SHUTDOWN", isBluetoothOn(ctx)).commit();
	}

	/** Turns Bluetooth on when it was on at shutdown. */
	public static void startBluetoothIfStatusAtShutDownOn(Context ctx) {
		BluetoothAdapter adapter = getBluetoothAdapter(ctx);
		// Enables only when the saved flag is set, an adapter exists and it is off.
		if (getPreferences_Boolean(ctx, "BLUETOOTH_ON_AT_SHUTDOWN", false) && adapter != null && !adapter.isEnabled()) {
			saveToLog(LogTypeEnum.BLE, "Utils.startBluetoothIfStatusAtShutDownOn(): enabling Bluetooth");
			adapter.enable();
		}
		// Cleared in every case, so the flag acts once per shutdown.
		setPreferences_Boolean(ctx, "BLUETOOTH_ON_AT_SHUTDOWN", false);
	}

	/**
	 * Restarts the adapter after repeated scan or GATT errors: switches it off; the STATE_OFF
	 * broadcast (BluetoothBroadcastReceiver) sees restartingBluetooth and switches it on again.
	 */
	public static synchronized void startBluetoothRecover(Context ctx) {
		// A recovery already running makes further calls return. The class monitor stops two
		// threads from both starting one.
		if (restartingBluetooth) {
			return;
		}
		BluetoothAdapter adapter = getBluetoothAdapter(ctx);
		if (adapter == null) {
			return;
		}
		saveToLog(LogTypeEnum.BLE, "Utils.startBluetoothRecover(): restarting Bluetooth");
		restartingBluetooth = true;
		// Persisted before disabling, so if the process dies before the off broadcast,
		// startBluetoothRecoverIfNeeded still turns the adapter back on.
		setPreferences_Boolean(ctx, "BLUETOOTH_RECOVER_PENDING", true);
		bluetoothScanErrorCount.set(0);
		bluetoothGattErrorCount.set(0);
		adapter.disable();
	}

	/** On STATE_OFF: a recovery whose process died before the off broadcast switches Bluetooth on again. */
	public static void startBluetoothRecoverIfNeeded(Context ctx) {
		if (getPreferences_Boolean(ctx, "BLUETOOTH_RECOVER_PENDING", false)) {
			// Cleared before enabling, so the pending flag acts only once.
			setPreferences_Boolean(ctx, "BLUETOOTH_RECOVER_PENDING", false);
			BluetoothAdapter adapter = getBluetoothAdapter(ctx);
			if (adapter != null && !adapter.isEnabled()) {
				saveToLog(LogTypeEnum.BLE, "Utils.startBluetoothRecoverIfNeeded(): enabling Bluetooth");
				adapter.enable();
			}
		}
	}

	/** Units paired before version 2.0.51 were classic Bluetooth: once, refresh the vehicles from the server. */
	public static void supportForVersionOldThen2051(Context ctx) {
		// The done flag is set before the request is queued, so this runs at most once even if the
		// request later fails.
		if (!getPreferences_Boolean(ctx, "SUPPORT_FOR_VERSION_OLD_THEN_2051_DONE", false)) {
			setPreferences_Boolean(ctx, "SUPPORT_FOR_VERSION_OLD_THEN_2051_DONE", true);
			saveToLog(LogTypeEnum.DEBUG, "Utils.supportForVersionOldThen2051()");
			getMemberVehiclesFromServer(ctx);
		}
	}

	/** Cached; first read from the vehicles in the database (the lowest VehicleDeviceID, YOTI without vehicles). */
	public static BeaconType getApplicationBeaconMode(Context ctx) {
		BeaconType mode = applicationBeaconMode;
		// Read lazily. Two threads may both read the database on first use, and the last one to
		// store wins.
		if (mode == null) {
			mode = beaconModeFromDb(ctx);
			applicationBeaconMode = mode;
		}
		return mode;
	}

	private static BeaconType beaconModeFromDb(Context ctx) {
		// BeaconType.from maps the stored value, and a null result falls back to YOTI.
		BeaconType mode = BeaconType.from(VehicleProfileDAO.getBeaconType(ctx));
		return mode != null ? mode : BeaconType.YOTI;
	}

	/** After the vehicles change: recompute the mode and, if it changed, swap BLE scanning and activity tracking. */
	public static void setApplicationBeaconModeIfNeeded(Context ctx) {
		BeaconType oldMode = applicationBeaconMode;
		BeaconType newMode = beaconModeFromDb(ctx);
		applicationBeaconMode = newMode;
		// The first computation, with old null, only fills the cache; services are swapped only on
		// a real change.
		if (oldMode != null && oldMode != newMode) {
			saveToLog(LogTypeEnum.DEBUG, "Utils.setApplicationBeaconModeIfNeeded(): " + oldMode + " -> " + newMode);
			if (newMode == BeaconType.WITHOUT_BEACON_AND_YOTI) {
				// Without beacons, the scanner is told to stop and activity tracking starts.
				startBleScannerService(ctx, "com.telnovia.g2.core.ble.stopBleScanningService");
				startTrackActivityService(ctx);
			} else {
				// With beacons, activity tracking is told to stop and the scanner starts with no
				// action.
				ctx.startService(new Intent(ctx, TrackActivityService.class).setAction("com.telnovia.g2.core.ble.stopTrackActivityService"));
				startBleScannerService(ctx, null);
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Beacon trips: unit id -> last sighting (ms), kept in preferences across restarts
	// ---------------------------------------------------------------------------------------

	private static HashMap<String, Long> loadBeaconTripMap(Context ctx) {
		// Read and parsed from preferences on every call rather than cached, so each caller works
		// on the latest saved map.
		HashMap<String, Long> map = new Gson().fromJson(getPreferences_String(ctx, "KEY_BEACON_TRIP_MAP", ""), new TypeToken<HashMap<String, Long>>() {}.getType());
		// A null parse result becomes an empty map, so callers never get null.
		return map != null ? map : new HashMap<String, Long>();
	}

	public static boolean beaconTripMapContains(Context ctx, String unitId) {
		synchronized (beaconTripMapLock) {
			return loadBeaconTripMap(ctx).containsKey(unitId);
		}
	}

	/** 0 when the unit has no open trip. */
	public static long getBeaconTripMapValue(Context ctx, String unitId) {
		synchronized (beaconTripMapLock) {
			Long value = loadBeaconTripMap(ctx).get(unitId);
			// A real sighting time is never 0, so 0 cannot be confused with a stored value.
			return value != null ? value : 0;
		}
	}

	public static void putBeaconTripMapKey(Context ctx, String unitId) {
		synchronized (beaconTripMapLock) {
			HashMap<String, Long> map = loadBeaconTripMap(ctx);
			// Overwrites the previous sighting, so calling this on each sighting keeps the trip
			// open.
			map.put(unitId, System.currentTimeMillis());
			// Saved inside the lock, so the next loader in this process sees the new map.
			setPreferences_String(ctx, "KEY_BEACON_TRIP_MAP", new Gson().toJson(map));
		}
	}

	public static void removeBeaconTripMapKey(Context ctx, String unitId) {
		synchronized (beaconTripMapLock) {
			HashMap<String, Long> map = loadBeaconTripMap(ctx);
			map.remove(unitId);
			setPreferences_String(ctx, "KEY_BEACON_TRIP_MAP", new Gson().toJson(map));
		}
	}

	/** Units not seen for the beacon trip timeout (10 minutes); never null. */
	public static List<String> getTripNeededToClose(Context ctx) {
		List<String> units = new ArrayList<>();
		long now = System.currentTimeMillis();
		synchronized (beaconTripMapLock) {
			for (Map.Entry<String, Long> entry : loadBeaconTripMap(ctx).entrySet()) {
				// Example: a unit seen 11 minutes ago gives 660,000 ms, above 600,000, so it is
				// returned. Entries are not removed here; callers use removeBeaconTripMapKey.
				if (now - entry.getValue() > BEACON_TRIP_TIMEOUT_MS) {
					units.add(entry.getKey());
				}
			}
		}
		return units;
	}

	// ---------------------------------------------------------------------------------------
	// Trips, locations, packets
	// ---------------------------------------------------------------------------------------

	/** Gson for trips and packets: Location (de)serializers, and the date format when given. */
	public static Gson getLocationGson(String dateFormat) {
		// The serializer and the deserializer are registered separately for Location; each covers
		// one direction.
		GsonBuilder builder = new GsonBuilder()
				.registerTypeAdapter(Location.class, new LocationSerializer())
				.registerTypeAdapter(Location.class, new LocationDeserializer());
		// With null, Gson's default date handling is used.
		if (dateFormat != null) {
			builder.setDateFormat(dateFormat);
		}
		return builder.create();
	}

	/** Restores listLocsToDraw from KEY_LIST_OF_LOCATIONS (TripUtils.saveTripListOfLocations); never leaves it null. */
	public static synchronized void loadListLocsToDraw(Context ctx) {
		// Loaded only once; a list already in memory is not replaced by the saved one.
		if (listLocsToDraw == null) {
			try {
				// A malformed saved list is logged, and the list then starts empty below.
				listLocsToDraw = getLocationGson(DATE_FORMAT_TRIP).fromJson(getPreferences_String(ctx, "KEY_LIST_OF_LOCATIONS", ""), new TypeToken<LinkedList<Location>>() {}.getType());
			} catch (Exception e) {
				saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.loadListLocsToDraw(): " + e.getMessage());
			}
			if (listLocsToDraw == null) {
				listLocsToDraw = new LinkedList<>();
			}
		}
	}

	/** False for a GPS jump: the speed from prev to cur above MAX_VALID_SPEED_KMH, or no prev or no elapsed time. */
	public static boolean isPointValidSpeed(Location prev, Location cur) {
		if (prev == null || cur == null) {
			return false;
		}
		// The interval comes from the fix timestamps, not from arrival order, so equal or reversed
		// times reject the point.
		long ms = cur.getTime() - prev.getTime();
		if (ms <= 0) {
			return false;
		}
		// Example: 500 m in 5,000 ms is 100 m/s, times 3.6 gives 360 km/h, rejected; 100 m in
		// 5,000 ms gives 72 km/h, accepted. A speed exactly at the limit passes.
		return prev.distanceTo(cur) / (ms / 1000.0F) * 3.6F <= MAX_VALID_SPEED_KMH;
	}

	/** Packets are neither Serializable nor Parcelable, so the extra is JSON (see getIntentExtraObject). */
	public static void setIntentExtraObject(Intent intent, String name, Object obj) {
		intent.putExtra(name, GSONUtilsClass.objectToString(obj));
	}

	@SuppressWarnings("unchecked")
	public static <T> T getIntentExtraObject(Intent intent, String key, Class<T> type) {
		// A missing extra gives null; otherwise GSONUtilsClass parses the JSON into type.
		String json = intent.getStringExtra(key);
		return json == null ? null : (T) GSONUtilsClass.stringToObject(json, type);
	}

	/** Keeps the offset between the unit's clock (seconds, 24 bits) and the phone's, for converToTime. */
	public static void CulculateTimeOffset(long deviceTime, long phoneMillis) {
		// Example: a phone time of 1,000,000,000,000 ms is 1,000,000,000 s. With a unit time of
		// 500 the offset is 999,999,500, and converToTime(560) then gives 1,000,000,060.
		timeOffsetSeconds = phoneMillis / 1000 - deviceTime;
	}

	/** A unit time in epoch seconds. */
	public static long converToTime(long deviceTime) {
		// Meaningful only after CulculateTimeOffset has been called for the current connection.
		return timeOffsetSeconds + deviceTime;
	}

	/** Most significant byte first, as the protocol's other 24-bit fields. */
	public static byte[] intTo3ByteArray(int value) {
		// Example: 0x123456 gives {0x12, 0x34, 0x56}. Bits above the low 24 are dropped, so
		// 0x01123456 gives the same array.
		return new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}

	/** Lowercase hex, 2 digits per byte, as BleScanner.extractUnitIdFromAddress. */
	public static String convert_ByteArrayToStringForCarUnitId(byte[] unitIdBytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : unitIdBytes) {
			// Masking with 0xFF turns a negative byte into 0 to 255 before formatting. Example:
			// {0x0A, (byte) 0xFF} gives "0aff".
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}

	/** Hex dump for the log. */
	public static String convert_ByteArrayToString(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Upper-case pairs separated by spaces; trim removes the trailing space. An empty
			// array gives "".
			sb.append(String.format("%02X ", b & 0xFF));
		}
		return sb.toString().trim();
	}

	/** Stores the level of a server push; AccidentDetectService keeps its own g-force ranges. */
	public static void setAccidentSensitivityMode(Context ctx, AccidentSensitivityType type) {
		saveToLog(LogTypeEnum.DEBUG, "Utils.setAccidentSensitivityMode(): " + type);
		// Stored as the enum's number, so the preference stays an int.
		setPreferences_Integer(ctx, "ACCIDENT_SENSITIVITY_MODE", type.getNumVal());
	}

	// ---------------------------------------------------------------------------------------
	// Files and bitmaps
	// ---------------------------------------------------------------------------------------

	/** Null on any failure. */
	public static Bitmap readBitmapFromFile(String path) {
		try {
			// decodeFile returns null for a missing or undecodable file; the catch covers errors
			// it throws.
			return BitmapFactory.decodeFile(path);
		} catch (Exception e) {
			saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.readBitmapFromFile(): " + e.getMessage());
			return null;
		}
	}

	/** PNG; creates the folders; false on failure. */
	public static boolean saveBitmapToFile(String fullPath, Bitmap bmp) {
		File file = new File(fullPath);
		// A bare file name has no parent, so no folders are made.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value has no effect. The boolean from compress is
			// returned as the result.
			return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.saveBitmapToFile(): " + e.getMessage());
			return false;
		}
	}

	/** The bitmap unchanged when a size is not positive yet (views before layout). */
	public static Bitmap resizeBitmap(Bitmap src, int width, int height) {
		// A null source is returned as null.
		if (src == null || width <= 0 || height <= 0) {
			return src;
		}
		// The aspect ratio is not kept: the bitmap is stretched to exactly width by height, with
		// filtering on.
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/** Base64 of the PNG. */
	public static String bitmapToString(Bitmap bmp) {
		return compressToBase64(bmp, Bitmap.CompressFormat.PNG, 100);
	}

	/** Base64 of a JPEG, for full-size photos. */
	public static String bitmapToStringWithCompression(Bitmap bmp) {
		// A JPEG at quality 70 gives a much smaller string than a PNG of a photo.
		return compressToBase64(bmp, Bitmap.CompressFormat.JPEG, 70);
	}

	private static String compressToBase64(Bitmap bmp, Bitmap.CompressFormat format, int quality) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Base64.DEFAULT adds line breaks; StringToBitmap decodes with the same flag.
			bmp.compress(format, quality, out);
			return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
		} catch (Exception e) {
			saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.compressToBase64(): " + e.getMessage());
			// On failure the result is "" rather than null.
			return "";
		}
	}

	/** The inverse of bitmapToString; null on error. */
	public static Bitmap StringToBitmap(String base64) {
		try {
			// Bad Base64 throws IllegalArgumentException, which is caught here. Valid Base64 that
			// is not an image gives null from decodeByteArray.
			byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.StringToBitmap(): " + e.getMessage());
			return null;
		}
	}

	public static int exifToDegrees(int exifOrientation) {
		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90: return 90;
			case ExifInterface.ORIENTATION_ROTATE_180: return 180;
			case ExifInterface.ORIENTATION_ROTATE_270: return 270;
			// Every other value, including the flips and undefined, gives 0.
			default: return 0;
		}
	}

	public static Bitmap createAlertImage(TripResult tripResult, Context ctx) {
		if (tripResult == null) {
			return null;
		}
		switch (tripResult) {
			case SUCCESS: return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.trip_ok);
			case WARNING: return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.trip_warning);
			case ENGINE_LIGHT: return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.trip_error);
			// Any other result gets no image.
			default: return null;
		}
	}

	/** ImagesFileBase/image.png, where the camera writes; null when the folder cannot be made. */
	public static File getOutputMediaFile() {
		try {
			File dir = new File(ImagesFileBase);
			// An existing folder is used as it is, and the fixed name means each new photo
			// replaces the last. A null ImagesFileBase, before checkStorage has run, fails here
			// and gives null.
			return (dir.isDirectory() || dir.mkdirs()) ? new File(dir, "image.png") : null;
		} catch (Exception e) {
			saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.getOutputMediaFile(): " + e.getMessage());
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Country, dates and phone numbers
	// ---------------------------------------------------------------------------------------

	/** Calling codes by ISO country. */
	private static final String CALLING_CODES = "1:US,CA,PR;7:RU,KZ;20:EG;27:ZA;30:GR;31:NL;32:BE;33:FR;34:ES;36:HU;39:IT;40:RO;41:CH;"
			+ "43:AT;44:GB;45:DK;46:SE;47:NO;48:PL;49:DE;51:PE;52:MX;54:AR;55:BR;56:CL;57:CO;58:VE;60:MY;61:AU;62:ID;63:PH;"
			+ "64:NZ;65:SG;66:TH;81:JP;82:KR;84:VN;86:CN;90:TR;91:IN;92:PK;212:MA;213:DZ;216:TN;234:NG;254:KE;351:PT;352:LU;"
			+ "353:IE;354:IS;356:MT;357:CY;358:FI;359:BG;370:LT;371:LV;372:EE;373:MD;374:AM;375:BY;380:UA;381:RS;385:HR;"
			+ "386:SI;420:CZ;421:SK;852:HK;886:TW;961:LB;962:JO;965:KW;966:SA;970:PS;971:AE;972:IL;974:QA;995:GE";

	/** ISO-3166 alpha-2, upper case: the SIM's country, else the network's, else the locale's. */
	public static String getCountryID(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM country is preferred; the network country is used only when the SIM gives none.
		String iso = tm != null ? tm.getSimCountryIso() : null;
		if (UtilsCommon.isEmpty(iso) && tm != null) {
			iso = tm.getNetworkCountryIso();
		}
		if (UtilsCommon.isEmpty(iso)) {
			// Last resort: the default locale's country, which may itself be empty.
			iso = Locale.getDefault().getCountry();
		}
		// Upper case to match the codes in CALLING_CODES.
		return iso.toUpperCase(Locale.US);
	}

	/** The international calling code of the country, digits only ("" when unknown). */
	public static String getCountryIDByTelephonyManager(Context ctx) {
		String iso = getCountryID(ctx);
		// Entries are "code:ISO,ISO" joined by ";", and the first country match wins. Example:
		// "CA" is found in the first entry and gives "1"; a country not listed gives "".
		for (String entry : CALLING_CODES.split(";")) {
			String[] parts = entry.split(":");
			for (String country : parts[1].split(",")) {
				if (country.equals(iso)) {
					return parts[0];
				}
			}
		}
		return "";
	}

	/** "+" and digits: a number with "+" keeps its code; a local one loses one leading 0 and gets the country's code. */
	public static String formatPhoneNumber(Context ctx, String number) {
		// Every non-digit, including spaces, dashes and brackets, is removed first.
		String digits = number.replaceAll("[^0-9]", "");
		// Example: "+1 (555) 010-0000" gives "+15550100000" without looking up a code.
		if (number.trim().startsWith("+")) {
			return "+" + digits;
		}
		// Only one leading 0 is removed. Example for IL: "050-123 4567" gives the digits
		// 0501234567, then 501234567, then "+972501234567".
		if (digits.startsWith("0")) {
			digits = digits.substring(1);
		}
		// With an unknown country the code is "", so the result is "+" followed by the local
		// digits.
		return "+" + getCountryIDByTelephonyManager(ctx) + digits;
	}

	/** Month first in the US, day first elsewhere. */
	public static String getStringDateFormatByCountryIDByTelephonyManager(Context ctx) {
		// Only "US" gets month first.
		return "US".equals(getCountryID(ctx)) ? "MM/dd/yyyy" : "dd/MM/yyyy";
	}

	/** A new instance each call (callers change its time zone). */
	public static SimpleDateFormat getDateFormatByCountryIDByTelephonyManager(Context ctx) {
		// SimpleDateFormat keeps mutable state, so separate instances keep callers from affecting
		// each other.
		return new SimpleDateFormat(getStringDateFormatByCountryIDByTelephonyManager(ctx), Locale.getDefault());
	}

	public static SimpleDateFormat getDateTimeFormatByCountryIDByTelephonyManager(Context ctx) {
		return new SimpleDateFormat(getStringDateFormatByCountryIDByTelephonyManager(ctx) + " HH:mm", Locale.getDefault());
	}

	/** A DatePicker date (month from 0) in the country's date format. */
	public static String bildStringDateFromPicker(int day, int month0, int year, Context ctx) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes the time fields, so the date falls at midnight with no milliseconds
		// carried over from now.
		calendar.clear();
		// Months are zero-based: month0 = 2 means March.
		calendar.set(year, month0, day);
		return getDateFormatByCountryIDByTelephonyManager(ctx).format(calendar.getTime());
	}

	public static String getDateString(Date date, Context ctx) {
		return getDateFormatByCountryIDByTelephonyManager(ctx).format(date);
	}

	/** Shifts by the default zone's offset, as Convert.StringToDate(s, true); null stays null. */
	public static Date convertDateToUTCTimeZone(Date date) {
		// getOffset at that instant includes daylight saving. Example: in a zone two hours ahead,
		// 10:00 UTC becomes 12:00 UTC in the returned Date.
		return date == null ? null : new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
	}

	/** "HH:mm", "MMM dd", "yyyy". */
	public static String[] convertTimeStampToFormattedString(Date date, ContextThemeWrapper ctx) {
		// The context is not used; the default locale supplies the month names.
		return new String[]{new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date),
				new SimpleDateFormat("MMM dd", Locale.getDefault()).format(date),
				new SimpleDateFormat("yyyy", Locale.getDefault()).format(date)};
	}

	/** "MMM dd, yyyy HH:mm". */
	public static String convertTimeStampToFormattedString(Date date, Context ctx) {
		// The cast picks the other overload, whose context is not used, so null is passed.
		String[] parts = convertTimeStampToFormattedString(date, (ContextThemeWrapper) null);
		return parts[1] + ", " + parts[2] + " " + parts[0];
	}

	// ---------------------------------------------------------------------------------------
	// Notifications, dialogs, calls and e-mail
	// ---------------------------------------------------------------------------------------

	public static void createOngoingNotification(Context ctx) {
		Intent intent = new Intent(ctx, MainActivity.class);
		// FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and updates its extras;
		// FLAG_IMMUTABLE stops other apps from changing the intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The club name when known, otherwise the app name.
		String text = clubInfoForMember != null && !UtilsCommon.isEmpty(clubInfoForMember.ClubName) ? clubInfoForMember.ClubName : ctx.getString(R.string.app_name);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true)
				.setContentIntent(pendingIntent);
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			// The same id every time, so a repeat call updates the single notice.
			manager.notify(ONGOING_NOTIFICATION_ID, builder.build());
		}
	}

	public static void cancelOngoingNotification(Context ctx) {
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(ONGOING_NOTIFICATION_ID);
		}
	}

	/** An OK dialog; no title when it is empty. Not shown for a finishing Activity. */
	public static void showErrorDialog(Context ctx, String title, String message) {
		// Showing a dialog on a finishing Activity would fail, so it returns early. A non-Activity
		// context goes on, and any failure from show is logged.
		if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
			return;
		}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setMessage(message).setPositiveButton(android.R.string.ok, null);
			if (!UtilsCommon.isEmpty(title)) {
				builder.setTitle(title);
			}
			builder.show();
		} catch (Exception e) {
			saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.showErrorDialog(): " + e.getMessage());
		}
	}

	/** A help dialog with an icon, a title, the message at textSizeSp and one button. */
	public static void showHelpDialog(Context ctx, int viewId, String title, String message, int iconResId, String buttonText, int textSizeSp) {
		try {
			AlertDialog dialog = new AlertDialog.Builder(ctx).setIcon(iconResId).setTitle(title).setMessage(message)
					.setPositiveButton(buttonText, null).show();
			// Looked up after show, because the message view exists only once the dialog has been
			// built.
			TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
			if (messageView != null) {
				messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
			}
		} catch (Exception e) {
			saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in Utils.showHelpDialog(): " + e.getMessage());
		}
	}

	/** The value, or the N/A text when it is null or empty. */
	public static String replaceNullString(Context ctx, String s) {
		return UtilsCommon.isEmpty(s) ? ctx.getString(R.string.common_na) : s;
	}

	public static boolean isStringNullOrEmpty(String s) {
		return UtilsCommon.isEmpty(s);
	}

	/** Dials the club (ACTION_CALL), as CarAlertBaseActivity.doPhoneCall; a toast when there is no number. */
	public static void doCallClub(Context ctx, String phone) {
		if (UtilsCommon.isEmpty(phone)) {
			Toast.makeText(ctx, ctx.getString(R.string.error_no_phone_number_for_club), Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// ACTION_CALL needs the CALL_PHONE permission; without it startActivity throws a
		// SecurityException.
		ctx.startActivity(intent);
	}

	/** Opens the mail apps with the message filled in; the attachment only when given. */
	public static void sendEMail(Context ctx, String attachmentPath, String subject, String body, String[] to) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the choice to apps that handle mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, to);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachmentPath != null) {
			// A file Uri for the attachment; the receiving app must be able to read that path.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachmentPath)));
		}
		Intent chooser = Intent.createChooser(intent, subject);
		// The chooser is what gets started, so it is the intent that carries the new-task flag.
		if (!(ctx instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(chooser);
	}
}
