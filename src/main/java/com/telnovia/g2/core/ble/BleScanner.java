/*
 * Decides, for each BLE advertisement seen during a scan, whether to start or extend a vehicle
 * trip, flag a panic press, or stop scanning and hand the device to BluetoothLeService for a
 * connection. Subclasses own the platform scan calls and pass every result into
 * parseBeaconResults, whose true result tells them to stop the scan. Scan timing is kept in
 * default SharedPreferences: the last recorded start drives both the minimum gap between starts
 * and the choice of a longer scan window. The static mStartScanLock is shared by every scanner
 * instance so overlapping startScan calls are skipped, while mLock keeps result parsing one at a
 * time per instance.
 */
package com.telnovia.g2.core.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.telnovia.g2.core.comm.BluetoothLeService;
import com.telnovia.g2.core.enums.BeaconType;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.obd2.OBD2;
import com.telnovia.g2.core.obd2.OBD2Helper;
import com.telnovia.g2.core.obd2.OBD2Packet;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.TripUtils;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleProfile;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BleScanner {
    /**
     * Byte prefix that checkAdvData compares, position by position, against the start of a scan
     * record while the Add Car screen is open; a record matches only if its first ADV_DATA.length
     * bytes are identical.
     */
    private static final byte[] ADV_DATA = new byte[]{0x2, 0x1, 0x1a, //advertising flags
            0x1a, //length
            (byte) 0xff,
            (byte) 0x4c, 0x00, //apple company ID
            0x02, 0x15, //iBeacon
            (byte) 0xd2, (byte) 0xc5, 0x6d, (byte) 0xb5,
            (byte) 0xdf, (byte) 0xfb,
            0x48, (byte) 0xd2,
            (byte) 0xb0, 0x60,
            (byte) 0xd0, (byte) 0xf5, (byte) 0xa7, 0x10, (byte) 0x96, (byte) 0xe0};

    private final static String SCAN_COUNT_KEY = "scanCountKey";
    /**
     * A gap above one minute since the last recorded scan start selects LONG_SCAN_PERIOD instead
     * of SCAN_PERIOD for the scan window.
     */
    private static final long MAX_DELTA_BEFORE_LONG_SCAN = 60 * 1000;
    /**
     * isStartScanNeeded refuses a new scan within 4 seconds of the last recorded start.
     */
    private static final long MIN_SCAN_INTERVAL = 4000;
    static final long SCAN_INTERVAL = 9950;
    static final long ALARM_MANAGER_INTERVAL = 120000;
    /**
     * Scan window lengths in milliseconds; the subclasses post stopScan on mHandler after one of
     * these.
     */
    static final long SCAN_PERIOD = 1994;
    static final long LONG_SCAN_PERIOD = 2994;
    static final int SCAN_MODE = 1; //1 = Balanced
    private static final String LAST_SCAN_KEY = "lastScanTime";

    Handler mHandler;
    BluetoothAdapter mBluetoothAdapter;

    /**
     * Advertisements at or below -85 dBm neither start nor refresh a beacon trip, since the test
     * is strictly greater than.
     */
    private final int MIN_RSSI_FOR_PHONE_IN_VEHICLE = -85;

    Context mContext;
    private SharedPreferences mSharedPreferences;
    /**
     * Static, so one lock guards startScan across every subclass instance; callers use tryLock and
     * simply skip the start when another is in progress.
     */
    static final Lock mStartScanLock = new ReentrantLock();

    /**
     * Per-instance lock held while a scan result is parsed, so callbacks arriving together are not
     * processed at the same time.
     */
    private Lock mLock;

    BleScanner(Handler handler, BluetoothAdapter bluetoothAdapter, Context context) {
        mBluetoothAdapter = bluetoothAdapter;
        mHandler = handler;
        mContext = context;
        mLock = new ReentrantLock();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public abstract void startScan();

    public abstract void stopScan(Context context);

    /**
     * The default is the current time, so with no saved value delta is about 0 and the short
     * window is chosen; with a last start 90 s ago delta is 90000, above 60000, so true.
     */
    boolean isLongScanNeeded() {
        long lastTimeSaved = mSharedPreferences.getLong(LAST_SCAN_KEY, System.currentTimeMillis());
        long delta = System.currentTimeMillis() - lastTimeSaved;
        return delta > MAX_DELTA_BEFORE_LONG_SCAN;
    }

    /**
     * Here the default is 0, so a first ever call sees a huge delta and returns true; a start 3 s
     * ago gives 3000, not above 4000, so false.
     */
    boolean isStartScanNeeded() {
        long lastTimeSaved = mSharedPreferences.getLong(LAST_SCAN_KEY, 0);
        long delta = System.currentTimeMillis() - lastTimeSaved;
        return delta > MIN_SCAN_INTERVAL;
    }

    /**
     * Stores the start time read by isLongScanNeeded and isStartScanNeeded; apply() updates the
     * in-memory value at once and writes to disk in the background.
     */
    void updateLastScanTime() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(LAST_SCAN_KEY, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Counts every call in preferences and only on every 300th call (300, 600, ...) refreshes
     * Utils.isBluetoothOn from the adapter and logs the count.
     */
    void logScanStartIfNeeded() {
        long scanCount = mSharedPreferences.getLong(SCAN_COUNT_KEY, 0);
        scanCount++;

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(SCAN_COUNT_KEY, scanCount);
        editor.apply();
        if (scanCount % 300 == 0) {
            BluetoothAdapter bluetoothAdapter = Utils.getBluetoothAdapter(mContext);
            Utils.isBluetoothOn = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
            Utils.saveToLog(LogTypeEnum.DEBUG, "number of start scan = " + scanCount + "; Utils.isBluetoothOn = " + Utils.isBluetoothOn);
        }

    }

    /**
     * Returns true when the caller should stop the scan: after a connection is handed to
     * BluetoothLeService or after a BEACON-type unit is processed in BEACON mode. Returns false
     * when the lock is not obtained within 100 ms, on any exception, and when nothing is to be
     * done. Branches are tried in order: Add Car mode, then BEACON application mode, then YOTI
     * mode.
     */
    boolean parseBeaconResults(BluetoothDevice device, byte scanRecord[], int rssi) {
        boolean isLocked = false;
        try {
            Utils.saveToLog(LogTypeEnum.DEBUG, "parseBeaconResults start " + device.getAddress());
            // A result that cannot get the lock within 100 ms is dropped, not queued; isLocked
            // then stays false so the finally block never unlocks a lock it does not hold.
            isLocked = mLock.tryLock(100, TimeUnit.MILLISECONDS);
            if (!isLocked) {
                return false; //already locked
            }

            // In Add Car mode only the advertising prefix matters; once continueScanning is
            // cleared, later results in the same scan skip this branch and take the normal path.
            if (Utils.isAddCarButtonPressed && BleScannerService.continueScanning.get()) {
                Utils.saveToLog(LogTypeEnum.DEBUG, "isAddCarButtonPressed start");// Add Car screen is open => looking for BLE devices with the specific adv data
                boolean isAdvDataValid = checkAdvData(scanRecord);
                if (isAdvDataValid) {
                    // continueScanning is cleared before stopping so other callbacks do not also
                    // start a connection.
                    BleScannerService.continueScanning.set(false);
                    stopScan(mContext);
                    startBluetoothLeService(device);
                    return true;
                }
                return false;
            }
            // The unit id is built from the last three octets of the MAC address.
            String unitId = extractUnitIdFromAddress(device.getAddress());
            int beaconType = VehicleProfileDAO.getVehicleBeaconType(unitId, mContext);
            Utils.saveToLog(LogTypeEnum.DEBUG, "beaconType = " + beaconType);


            if (Utils.getApplicationBeaconMode(mContext) == BeaconType.BEACON) {

                if (beaconType == BeaconType.BEACON.getNumVal()) {
                    Utils.saveToLog(LogTypeEnum.DEBUG, "rssi = " + rssi);
                    // Only a strong enough signal starts or extends a trip; a weak one still goes
                    // on to the panic check below.
                    if (rssi > MIN_RSSI_FOR_PHONE_IN_VEHICLE) {
                        if (Utils.beaconTripMapContains(mContext, unitId)) {//trip in progress
                            long lastTime = Utils.getBeaconTripMapValue(mContext, unitId);
                            // A last sighting over 10 minutes (600000 ms) old means the previous
                            // trip is stale, so it is closed and a new one started for this unit.
                            if (System.currentTimeMillis() - lastTime > 10 * 60 * 1000) { // close trip and start new one
                                Utils.saveToLog(LogTypeEnum.DEBUG, "un-close trip -> close it and start new one");
                                TripUtils.closeTripIfNeeded(mContext);
                                startTrip(unitId);

                            } else {
                                Utils.saveToLog(LogTypeEnum.DEBUG, "trip in progress -> update last time");
                                // Refreshes the last-seen time for this unit, which the 10 minute
                                // test above compares against.
                                Utils.putBeaconTripMapKey(mContext, unitId);
                                if (TripUtils.isLongTimeSinceLastGpsLocationUpdate(mContext)) {
                                    Utils.StartGPSLocationUpdate(mContext, true);
                                }
                                TripUtils.updateTripStatus(mContext);
                            }
                        } else {
                            // No trip known for this unit, so any other open trip is closed first
                            // and only this unit's trip runs.
                            TripUtils.closeCurrentTripIfOpen(mContext);
                            startTrip(unitId);
                        }
                    }

                    // The preference latches a press so the panic message goes out once per press;
                    // it resets as soon as an advertisement without the bit arrives.
                    if (isBeaconPressed(scanRecord)) {
                        Utils.saveToLog(LogTypeEnum.DEBUG, "isBeaconPressed start");
                        boolean isBeaconPressed = Utils.getPreferences_Boolean(mContext, "BEACON_PANIC_BUTTON_PRESSED", false);
                        if (!isBeaconPressed) {
                            Utils.setPreferences_Boolean(mContext, "BEACON_PANIC_BUTTON_PRESSED", true);
                            sendVehicleMessageBeaconPanicButton(unitId);
                        }
                        return true;
                    } else {
                        Utils.setPreferences_Boolean(mContext, "BEACON_PANIC_BUTTON_PRESSED", false);
                        return true;
                    }
                } else {
                    // Any other beacon type in BEACON mode only closes a trip if needed; the mode
                    // test below then returns false.
                    TripUtils.closeTripIfNeeded(mContext);
                }
            }

            if (Utils.getApplicationBeaconMode(mContext) != BeaconType.YOTI) {
                return false;
            }

            //check if the minor and major are as expected
            boolean isMinorMajor = false;
            // Major/minor validation applies to YOTI units only; for other types isMinorMajor
            // stays false and no connection is made.
            if (beaconType == BeaconType.YOTI.getNumVal()) {
                int[] majorMinorArr = getMinorAndMajor(scanRecord);
                isMinorMajor = validateSamePhoneIsConnectedToTrip(majorMinorArr, getShortUnitId(unitId));
            }


            // Connects at most once per scanning session, because continueScanning is cleared
            // before stopping, as in Add Car mode.
            if (beaconType == BeaconType.YOTI.getNumVal() && isMinorMajor && BleScannerService.continueScanning.get()) {
                BleScannerService.continueScanning.set(false);
                stopScan(mContext);
                startBluetoothLeService(device);
                return true;
            }
            Utils.saveToLog(LogTypeEnum.BLE, "Not trying to connect: beaconType = " + beaconType + "; isMinorMajor = " + isMinorMajor + "; isAddCarButtonPressed = " + Utils.isAddCarButtonPressed + "; continueScanning = " + BleScannerService.continueScanning.get());
            if (beaconType != BeaconType.YOTI.getNumVal()) {
                Utils.saveToLog(LogTypeEnum.BLE, "UnitID not in the yoti car list: " + unitId + ", device name: " + device.getName() + ", beaconType: " + beaconType);
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "BleScanner.parseBeaconResults(): " + ex.getMessage());
            return false;
        } finally {
            if (isLocked) {
                mLock.unlock();
            }
        }
    }

    /**
     * Returns the characters from index 6 on, e.g. "0123456789" gives "6789"; ids of six
     * characters or fewer, such as those from extractUnitIdFromAddress, come back whole.
     */
    private String getShortUnitId(String unitId) {
        if (unitId.length() > 6) {
            return unitId.substring(6);
        }
        return unitId;

    }

    /**
     * Builds a status report for the unit with the panic flag set, fills trip data through
     * OBD2Helper and queues it; failures are only logged, so parseBeaconResults still returns
     * true.
     */
    private void sendVehicleMessageBeaconPanicButton(String unitId) {
        Utils.saveToLog(LogTypeEnum.DEBUG, "TripUtils.closeTrip start");
        try {
            OBD2Packet message = new OBD2Packet();
            message.setTripStart(false);
            message.setEndOfTrip(false);
            message.setUnitID(unitId);
            message.setFuel(0);

            message.setNoCANVehicle(true);
            message.setEventType(MessageDataType.MESSAGE_STATUS_REPORT);
            message.setWithoutBeacon(false);
            message.setOdometerEcuNumber(1);
            message.setPanicButtonPressed(true);

            String VIN = "";
            String vehicleUniqueId = "";
            // Empty VIN and vehicle id are passed, leaving unitId as the only identifying
            // argument.
            boolean isIgnition = VehicleProfileDAO.isStartStopVehicle(VIN, vehicleUniqueId, unitId, mContext);
            OBD2Helper.updateTripObj(message, mContext, false, isIgnition);

            OBD2Helper.addVehicleMessageToQueue(OBD2Helper.getVehicleMessage(message, mContext), mContext);
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "BleScanner.sendVehicleMessageBeaconPanicButton(): " + e.getMessage());
        }
    }

    /**
     * Works on the minor value. If its low three bits equal 3, true is returned without checks.
     * Otherwise a key is built from minor bits 3 to 6 plus the short id shifted left 3 and masked
     * to bit 7 and up. With minor bit 15 clear the key is saved as KEY_LAST_TRIP_NUMBER; with it
     * set the key must equal the saved one. Example: minor 0x0028, id "1a": (0x28>>3)&0xf = 5,
     * (0x1a<<3)&0xFFFF80 = 0x80, key 0x85 saved.
     */
    private boolean validateSamePhoneIsConnectedToTrip(int[] minorAndMajor, String shortUnitId) {
        boolean isMinorMajor = true;
        // The default -1 never equals a computed key, which is never negative, so with nothing
        // saved a set bit 15 fails.
        int lastRxedMinorMajor = Utils.getPreferences_Integer(mContext, "KEY_LAST_TRIP_NUMBER", -1);
        if ((minorAndMajor[1] & 0x7) != 0x3) { // no check when the last 3 bits are 3
            if ((minorAndMajor[1] & 0x8000) != 0) {
                int minorMajor = (minorAndMajor[1] >> 3) & 0xf;
                // Integer.valueOf with radix 16 throws NumberFormatException on a non-hex id; it
                // reaches parseBeaconResults, which logs it and returns false.
                minorMajor = minorMajor | ((Integer.valueOf(shortUnitId, 16) << 3) & 0xFFFF80);
                if (lastRxedMinorMajor != minorMajor) { //not the same phone
                    Utils.saveToLog(LogTypeEnum.DEBUG, "Not the same phone read that started the trip -> not connecting; major minor: " + Integer.toString(minorAndMajor[1], 16));
                    isMinorMajor = false;
                }
            } else {
                int minorMajor = (minorAndMajor[1] >> 3) & 0xf;

                minorMajor = minorMajor | ((Integer.valueOf(shortUnitId, 16) << 3) & 0xFFFF80);
                Utils.setPreferences_Integer(mContext, "KEY_LAST_TRIP_NUMBER", minorMajor);
            }
        }
        return isMinorMajor;
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast by registering a null receiver, so nothing
     * stays registered; wireless or unknown plug states and a missing intent give false.
     */
    static boolean isPowerConnected(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Are we charging / charged?
        int chargePlug = -1;
        if (intent != null) {
            chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }

        return chargePlug == BatteryManager.BATTERY_PLUGGED_USB ||
                chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
    }

    /**
     * Opens a trip for the unit and records it in the beacon trip map, which later results use to
     * tell a trip in progress from a new one; exceptions go to parseBeaconResults, which logs them
     * and returns false.
     */
    private void startTrip(String unitId) throws Exception {
        Utils.saveToLog(LogTypeEnum.DEBUG, "start trip BEACON");
        OBD2Packet packet = new OBD2Packet();
        packet.setTripStart(true);
        packet.setUnitID(unitId);
        packet.setFuel(0);

        packet.setNoCANVehicle(true);
        packet.setEventType(MessageDataType.MESSAGE_TRIP_START);


        VehicleProfile vp = VehicleProfileDAO.loadSingleVehicleProfileFromDB(null, "", unitId, mContext);

        TripUtils.startTrip(mContext, vp.ID, packet);

        Utils.putBeaconTripMapKey(mContext, unitId);
    }

    /**
     * Drops the first 9 characters, removes colons and lowercases, e.g. "AA:BB:CC:DD:EE:FF" gives
     * "ddeeff"; an address shorter than 9 characters throws StringIndexOutOfBoundsException.
     */
    public static String extractUnitIdFromAddress(String deviceAddress) {
        return deviceAddress.substring(9).replaceAll(":", "").toLowerCase();
    }

    /**
     * Starts BluetoothLeService with the device and a firmware-version command as extras; callers
     * stop the scan before calling this.
     */
    private void startBluetoothLeService(BluetoothDevice device) {
        Intent intent = new Intent();
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra("EXTRA_COMMAND", OBD2.COMMAND_GET_FW_VERSION);
        intent.setClass(mContext, BluetoothLeService.class);
        mContext.startService(intent);
    }

    /**
     * Tests the top bit of byte 25. In a record laid out like ADV_DATA, byte 25 is the high byte
     * of the major read by getMinorAndMajor, so this is major bit 15. Records of 25 bytes or fewer
     * give false.
     */
    private boolean isBeaconPressed(byte[] scanRecord) {
        Utils.saveToLog(LogTypeEnum.DEBUG, "isBeaconPressed start");
        boolean isBeaconPressed = false;
        if (scanRecord != null && scanRecord.length > 25) {
            Utils.saveToLog(LogTypeEnum.DEBUG, "data = " + Utils.convert_ByteArrayToString(scanRecord));
            if ((scanRecord[25] & 0x80) != 0) {
                isBeaconPressed = true;
            }
        }
        return isBeaconPressed;
    }

    /**
     * Looks for the 0x02, 0x15 pair at offsets 4 to 8 (i from 2 to 5), then reads major from bytes
     * startIndex+20 and +21 and minor from +22 and +23, high byte first. In the ADV_DATA layout
     * the pair sits at 7 and 8, so startIndex is 5 and bytes 25 to 28 are used. Returns {0, 0}
     * when no pair is found, the record is too short, or indexing throws.
     */
    private int[] getMinorAndMajor(byte[] scanRecord) {
        int[] majorMinorArr = {0, 0};
        if (scanRecord != null) {
            boolean isMinorMajor = false;
            int startIndex = 0;
            try {
                for (int i = 2; i <= 5; i++) {
                    if (((int) scanRecord[i + 2] & 0xff) == 0x2
                            && ((int) scanRecord[i + 3] & 0xff) == 0x15) {
                        isMinorMajor = true;
                        startIndex = i;
                        break;
                    }
                }

                // Requires index startIndex+23 to exist, e.g. at least 29 bytes when startIndex is
                // 5.
                if (isMinorMajor && scanRecord.length > startIndex + 23) {//major and minor are available in the scan record
                    majorMinorArr[0] = ((int) scanRecord[startIndex + 20] & 0xff) * 0x100 + ((int) scanRecord[startIndex + 21] & 0xff);
                    majorMinorArr[1] = ((int) scanRecord[startIndex + 22] & 0xff) * 0x100 + ((int) scanRecord[startIndex + 23] & 0xff);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return majorMinorArr;
    }

    /**
     * A null or shorter record gives false, as does the first differing byte.
     */
    private boolean checkAdvData(byte[] scanRecord) {
        boolean isMinorMajor = false;

        if (scanRecord != null && scanRecord.length >= ADV_DATA.length) {

            for (int i = 0; i < ADV_DATA.length; i++) {
                if (ADV_DATA[i] != scanRecord[i]) {
                    return false;
                }
            }
            isMinorMajor = true;
            Utils.saveToLog(LogTypeEnum.DEBUG, "checkAdvData -> " + isMinorMajor);
        }
        return isMinorMajor;
    }


}
