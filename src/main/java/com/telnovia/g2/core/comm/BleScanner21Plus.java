/*
 * Scans for Bluetooth LE devices with the Lollipop BluetoothLeScanner API and starts
 * BluetoothLeService for the first device that matches a stored vehicle profile. Each intent
 * reaching onHandleIntent takes lock and calls scanLeDevice(true), which cancels any pending stop,
 * schedules a new one five seconds out and starts scanning with mScanCallback. Single results pass
 * through callbackLock and isExist; a match stops the scan and starts the service with the device
 * and OBD2.COMMAND_GET_DATA_OFFSET. Batch results follow the same path for their first entry
 * without taking callbackLock. scanLeDevice repeats initLEScanner whenever the scanner is still
 * null.
 */
package com.telnovia.g2.core.comm;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.obd2.OBD2;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleScanner21Plus extends IntentService {
    private static final String TAG = "BleScanner21Plus";
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Held while onScanResult handles a result; a callback that cannot take it within 1 ms is
     * logged and skipped rather than waiting.
     */
    private Lock callbackLock;
    Context context;
    /**
     * Left empty, so the scan is unfiltered and every nearby advertiser reaches the callback,
     * leaving the choice to isExist.
     */
    private List<ScanFilter> filters;
    private Lock lock;
    private BluetoothLeScanner mLEScanner;
    private Handler mHandler;
    /**
     * scanLeDevice uses the literal 5000 for the same period, so the two values need to change
     * together.
     */
    private static final long SCAN_PERIOD = 5000;
    private ScanSettings settings;


    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                try {

                    Log.v(TAG, "onScanResult() BEFORE LOCK");

                    if (callbackLock.tryLock(1, TimeUnit.MILLISECONDS)) {
                        BluetoothDevice btDevice = result.getDevice();
                        if (isExist(result)) {
                            Utils.saveToLog(LogTypeEnum.BLE, "BleScanner21Plus onScanResult RSSI: " + result.getRssi());
                            // The scan is stopped before the service is started, so results from
                            // this scan stop arriving once a vehicle is chosen.
                            scanLeDevice(false);
                            Log.v(TAG, "onScanResult() after LOCK BluetoothLeService start");
                            Intent i = new Intent();
                            i.putExtra("android.bluetooth.device.extra.DEVICE", btDevice);
                            // Unlike the pre-Lollipop scanner, byte 4 of the command array is sent
                            // as it currently stands.
                            i.putExtra("EXTRA_COMMAND", OBD2.COMMAND_GET_DATA_OFFSET);
                            i.setClass(BleScanner21Plus.this.context, BluetoothLeService.class);
                            BleScanner21Plus.this.context.startService(i);
                        }

                    } else {
                        Utils.saveToLog(LogTypeEnum.BLE, "BleScanner21Plus onScanResult did not lock entered");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Utils.saveToLog(LogTypeEnum.EXCEPTION, "BleScanner21Plus onScanResult Lock: " + e.getMessage());
                } finally {
                    callbackLock.unlock();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BleScanner21Plus.ScanCallback(): " + e.getMessage());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Only the first result of the batch is checked.
            Iterator<ScanResult> iterator = results.iterator();
            if (iterator.hasNext()) {
                ScanResult sr = iterator.next();
                if (BleScanner21Plus.this.isExist(sr)) {
                    Utils.saveToLog(LogTypeEnum.DEBUG, "BleScanner21Plus.ScanCallback().onBatchScanResults: unitID isExist " + sr.getDevice().getAddress());
                    Intent i = new Intent();
                    i.putExtra("android.bluetooth.device.extra.DEVICE", sr.getDevice());
                    i.putExtra("EXTRA_COMMAND", OBD2.COMMAND_GET_DATA_OFFSET);
                    i.setClass(BleScanner21Plus.this.context, BluetoothLeService.class);
                    BleScanner21Plus.this.context.startService(i);
                    // Here the service starts before the scan stops, the reverse order of
                    // onScanResult, and callbackLock is not taken.
                    BleScanner21Plus.this.scanLeDevice(false);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Failures are only logged; nothing retries, so the next scan starts only when another
            // intent arrives.
            Utils.saveToLog(LogTypeEnum.BLE, "BleScanner21Plus.ScanCallback().onScanFailed: Scan Failed  Error Code: " + errorCode);
        }
    };

    public BleScanner21Plus() {
        // TAG also names the IntentService worker thread.
        super(TAG);
    }

    public void onCreate() {
        super.onCreate();
        this.context = this;
        // Runs once per service instance; after the IntentService destroys itself, the next intent
        // creates a new instance and repeats this setup.
        this.mBluetoothAdapter = ((BluetoothManager) getSystemService("bluetooth")).getAdapter();
        initLEScanner();
        // Created in onCreate, which runs on the main thread, so the delayed stop posted in
        // scanLeDevice runs there and not on the worker thread.
        this.mHandler = new Handler();
        this.lock = new ReentrantLock();
        this.callbackLock = new ReentrantLock();
    }

    protected void onHandleIntent(Intent intent) {
        try {

            Log.v(TAG, "onHandleIntent() BEFORE lock");
            // If the lock cannot be taken within 1 ms, the request is only logged and no scan is
            // started.
            if (lock.tryLock(1, TimeUnit.MILLISECONDS)) {

                Log.v(TAG, "onHandleIntent() after lock");
                scanLeDevice(true);
            } else {
                Utils.saveToLog(LogTypeEnum.BLE, "BleScanner21Plus onHandleIntent did not lock entered");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "BleScanner21Plus onHandleIntent Lock: " + e.getMessage());
        } finally {
            lock.unlock();
        }
    }


    void scanLeDevice(final boolean enable) {
        try {
            if (this.mLEScanner == null) {
                initLEScanner();
            }
            if (enable) {
                // Clearing all pending messages cancels the stop scheduled by an earlier scan, so
                // a restart gets a full five seconds: a scan at 0 s and another at 3 s drop the 5
                // s stop and end at 8 s.
                this.mHandler.removeCallbacksAndMessages(null);
                this.mHandler.postDelayed(new Runnable() {
                    public void run() {
                        // stopScan needs the same callback object that was passed to startScan.
                        BleScanner21Plus.this.mLEScanner.stopScan(BleScanner21Plus.this.mScanCallback);
                    }
                }, 5000);
                this.mLEScanner.startScan(this.filters, this.settings, this.mScanCallback);
                return;
            }
            this.mLEScanner.stopScan(this.mScanCallback);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BleScanner21Plus.scanLeDevice(): " + e.getMessage());
        }
    }

    private boolean isExist(ScanResult sr) {
        boolean ok = false;
        try {
            String unitId = sr.getDevice().getAddress();
            // Same unit id as the pre-Lollipop scanner: last three MAC octets without colons,
            // lower case, so ...:DD:EE:FF gives ddeeff; the add-car flag below overrides the
            // lookup.
            ok = VehicleProfileDAO.isVehicleExists(null, null, unitId.substring(9, unitId.length()).replaceAll(":", "").toLowerCase(), this.context);
            if (Utils.isAddCarButtonPressed) {
                ok = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BleScanner21Plus.isExist(): " + e.getMessage());
        }
        return ok;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initLEScanner() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                // getBluetoothLeScanner returns null while Bluetooth is off, which is why
                // scanLeDevice retries this method when mLEScanner is null.
                this.mLEScanner = this.mBluetoothAdapter.getBluetoothLeScanner();
                // Scan mode 1 is ScanSettings.SCAN_MODE_BALANCED.
                this.settings = new ScanSettings.Builder().setScanMode(1).build();
                this.filters = new ArrayList<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BleScanner21Plus.initLEScanner(): " + e.getMessage());
        }
    }

    public void onDestroy() {
        try {
            Log.v(TAG, "onDestroy()");

            // Only logs; a scan still running is ended by the delayed stop on the main-thread
            // handler.
            Utils.saveToLog(LogTypeEnum.BLE, TAG + ": onDestroy() finished");
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BleScanner21Plus.onDestroy(): " + e.getMessage());
        }
        super.onDestroy();
    }
}
