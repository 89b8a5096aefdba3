/*
 * Runs one Bluetooth LE scan with the pre-Lollipop BluetoothAdapter API and hands the first known
 * device it sees to BluetoothLeService. onStartCommand sets up the adapter and handler, then calls
 * scanLeDevice(true), which schedules a stop after SCAN_PERIOD and starts scanning with
 * mLeScanCallback. isExist checks each scan hit against the stored vehicle profiles. A match
 * starts BluetoothLeService with the device and the shared OBD2.COMMAND_GET_DATA_OFFSET array,
 * then stops the scan.
 */
package com.telnovia.g2.core.comm;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.obd2.OBD2;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.Utils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleScanner21Less extends Service {
    /**
     * 20 seconds; the delayed stop in scanLeDevice ends the scan after this long even if no
     * vehicle is found.
     */
    private static final long SCAN_PERIOD = 20000L;
    BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;
    Context context;
    private Lock lock;

    public void onCreate() {
        super.onCreate();
        this.context = this;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // "bluetooth" is the Context.BLUETOOTH_SERVICE name; these fields are rebuilt on every
        // start command, so a repeated start gets a fresh handler.
        this.mBluetoothAdapter = ((BluetoothManager) getSystemService("bluetooth")).getAdapter();
        this.mHandler = new Handler();
        this.lock = new ReentrantLock();
        scanLeDevice(true);
        // 2 is Service.START_NOT_STICKY, so the system does not recreate the service after killing
        // it.
        return 2;
    }

    void scanLeDevice(final boolean enable) {
        try {
            if (enable) {
                // The stop runs on mHandler, created on the thread that ran onStartCommand, and
                // uses the same callback object as startLeScan, because stopLeScan only ends a
                // scan registered with that callback.
                this.mHandler.postDelayed(new Runnable() {
                    public void run() {
                        BleScanner21Less.this.mBluetoothAdapter.stopLeScan(BleScanner21Less.this.mLeScanCallback);
                    }
                }, SCAN_PERIOD);
                this.mBluetoothAdapter.startLeScan(this.mLeScanCallback);
                return;
            }
            this.mBluetoothAdapter.stopLeScan(this.mLeScanCallback);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BleScanner21Less.scanLeDevice(): " + e.getMessage());
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                if (BleScanner21Less.this.isExist(device)) {
                    Utils.saveToLog(LogTypeEnum.BLE, "BleScanner21Less LeScanCallback RSSI: " + rssi);
                    Intent intent = new Intent();
                    intent.putExtra("android.bluetooth.device.extra.DEVICE", device);
                    // Byte 4 of the shared static command array is zeroed before the array is
                    // attached, so every later user of OBD2.COMMAND_GET_DATA_OFFSET sees that
                    // change as well.
                    OBD2.COMMAND_GET_DATA_OFFSET[4] = 0;
                    intent.putExtra("EXTRA_COMMAND", OBD2.COMMAND_GET_DATA_OFFSET);
                    intent.setClass(BleScanner21Less.this.context, BluetoothLeService.class);
                    BleScanner21Less.this.context.startService(intent);
                    // Stopping right after the first match ends this scan; the pending 20 s stop
                    // later runs against a scan that is already stopped.
                    BleScanner21Less.this.scanLeDevice(false);
                    BleScanner21Less.this.mBluetoothAdapter.cancelDiscovery();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BleScanner21Less.LeScanCallback(): " + e.getMessage());
            }
        }
    };

    private boolean isExist(BluetoothDevice device) {
        boolean ok = false;
        try {
            String unitId = device.getAddress();
            // The unit id is the last three octets of the MAC address with colons removed, in
            // lower case: for AA:BB:CC:DD:EE:FF, substring(9) gives DD:EE:FF and the id becomes
            // ddeeff.
            ok = VehicleProfileDAO.isVehicleExists(null, null, unitId.substring(9, unitId.length()).replaceAll(":", "").toLowerCase(), this.context);
            // While the add-car flag is set, any scanned device counts as a match, so the first
            // device seen is handed on.
            if (Utils.isAddCarButtonPressed) {
                ok = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BleScanner21Less.isExist(): " + e.getMessage());
        }
        // False when the lookup throws, for example on an address shorter than nine characters,
        // where substring(9) fails.
        return ok;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
}
