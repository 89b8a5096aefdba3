/*
 * Android Service that starts a Bluetooth connection from the device carried in a start Intent.
 * onStartCommand takes the BluetoothDevice from EXTRA_DEVICE and hands it to TryToConnect, which
 * cancels discovery and creates a BluetoothDeviceHandler only if none exists yet. Later start
 * commands reuse the existing handler whatever device they carry. onDestroy calls StopTread on
 * that handler, and the service cannot be bound.
 */
package com.telnovia.g2.core.comm;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class BluetoothService extends Service {

    /**
     * Fetched lazily in TryToConnect on first use.
     */
    public BluetoothAdapter mBluetoothAdapter = null;
    Context mContext = null;

    /**
     * Null until the first start command that carries a device; after that it is kept for the life
     * of the service.
     */
    BluetoothDeviceHandler mBluetoothDeviceHandler = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothService.onCreate()");
        // Done once per service creation, before any start command is handled.
        Utils.initMessageQueue(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothService.onStartCommand()");

        if (intent != null) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                TryToConnect(this, device.getName() + "\n" + device.getAddress(), device);
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothService.onStartCommand() : BluetoothDevice device is null");
            }
        } else {
            Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothService.onStartCommand() : intent is null");
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        try {
            Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothService.onDestroy()");
            if (mBluetoothDeviceHandler != null) {
                mBluetoothDeviceHandler.StopTread();
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothService.onDestroy(): " + e.getMessage());
        }
    }


    /**
     * device_name is only used for logging; context is passed to the handler constructor. Any
     * exception is logged and swallowed, so the caller gets no failure signal.
     */
    public void TryToConnect(Context context, String device_name, BluetoothDevice device) {
        try {
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothService.TryToConnect(): mBluetoothAdapter == null, new mBluetoothAdapter: " + mBluetoothAdapter.getName());
            }
            // Discovery is cancelled first because an ongoing discovery slows down Bluetooth
            // connection attempts.
            mBluetoothAdapter.cancelDiscovery();
            // When a handler already exists, the device passed in is ignored.
            if (mBluetoothDeviceHandler == null) {
                mBluetoothDeviceHandler = new BluetoothDeviceHandler(context, device);
                Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothService.TryToConnect(): mBluetoothDeviceHandler == null, new mBluetoothDeviceHandler: " + device_name);
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothService.TryToConnect(): mBluetoothDeviceHandler != null");
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothService.TryToConnect(): " + e.getMessage());
        }
    }
}
