/*
 * Owns a classic Bluetooth serial link to a paired device and routes its traffic between a
 * BluetoothSerialService and an OBD2 instance through one Handler. The constructor or
 * initBluetooth creates the serial service with mHandler and connects it to a device;
 * initBluetooth finds that device among the bonded ones by a "name\naddress" string.
 * SerialMessageHandler then acts on messages. STATE_CONNECTED creates the OBD2 object,
 * MESSAGE_READ passes received bytes to it, MESSAGE_WRITE sends bytes through the serial service
 * and MESSAGE_CLOSE_LINK stops the service. The context, adapter and chosen device are static, so
 * all instances share and overwrite them.
 */
package com.telnovia.g2.core.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.telnovia.g2.core.enums.TelnoviaDeviceMessages;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.obd2.OBD2;
import com.telnovia.g2.core.utils.Utils;

import java.util.Set;

public class BluetoothDeviceHandler {
    public static final String DEVICE_NAME = "device_name";
    /**
     * Message.what codes that handleMessage switches on; for MESSAGE_STATE_CHANGE, arg1 carries a
     * BluetoothSerialService state constant.
     */
    public static final int MESSAGE_CLOSE_LINK = 10;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_WRITE = 3;
    public static final String TOAST = "toast";
    /**
     * Static, so the context from the most recently constructed handler is the one every instance
     * uses, including for new OBD2 objects.
     */
    static Context _context;
    static int bufIndex;
    private static BluetoothAdapter mBluetoothAdapter = null;
    private static BluetoothDevice mBluetoothDevice = null;
    public BluetoothSerialService mSerialService = null;
    private OBD2 mOBD2 = null;

    boolean secure = false;
    /**
     * Given to both the serial service and each OBD2 object, so messages from either side arrive
     * in the same handleMessage.
     */
    private final Handler mHandler = new SerialMessageHandler();

    class SerialMessageHandler extends Handler {
        SerialMessageHandler() {
        }

        public void handleMessage(Message msg) {
            Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothSerialService.mHandler what " + msg.what);
            byte[] readBuf;
            switch (msg.what) {
                case BluetoothDeviceHandler.MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case BluetoothSerialService.STATE_NONE:
                            Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothSerialService.STATE_NONE");
                            return;
                        case BluetoothSerialService.STATE_CONNECTED:
                            Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothSerialService.STATE_CONNECTED before StartCarMonitoring()");
                            // Monitoring starts only once the link reports connected, and each
                            // connected report replaces mOBD2 with a new OBD2.
                            BluetoothDeviceHandler.this.SrartCarMonitoring();
                            return;
                        default:
                            return;
                    }
                case BluetoothDeviceHandler.MESSAGE_READ:
                    Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothDeviceHandler.MESSAGE_READ before mOBD2.onDataReceived(readBuf)");
                    // Relies on mOBD2 having been set by an earlier STATE_CONNECTED message, the
                    // only place it is created.
                    readBuf = (byte[]) msg.obj;
                    BluetoothDeviceHandler.this.mOBD2.onDataReceived(readBuf);
                    return;
                case BluetoothDeviceHandler.MESSAGE_WRITE:
                    Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothDeviceHandler.MESSAGE_WRITE before mSerialService.write(message)");
                    try {
                        readBuf = (byte[]) msg.obj;
                        // Outgoing bytes are dropped without notice when no serial service exists.
                        if (BluetoothDeviceHandler.this.mSerialService != null) {
                            BluetoothDeviceHandler.this.mSerialService.write(readBuf);
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothDeviceHandler.handleMessage(): " + e.getMessage());
                        e.printStackTrace();
                        return;
                    }
                case BluetoothDeviceHandler.MESSAGE_DEVICE_NAME:
                    Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothDeviceHandler.MESSAGE_DEVICE_NAME");
                    return;
                case BluetoothDeviceHandler.MESSAGE_TOAST:
                    Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothDeviceHandler.MESSAGE_TOAST");
                    return;
                case BluetoothDeviceHandler.MESSAGE_CLOSE_LINK:
                    // Stops the serial service but leaves mSerialService and mOBD2 set.
                    Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothDeviceHandler.MESSAGE_CLOSE_LINK before KillOBD2");
                    BluetoothDeviceHandler.this.KillOBD2();
                    return;
                default:
                    return;
            }
        }
    }

    public BluetoothDeviceHandler(Context context, BluetoothDevice device) {
        try {
            _context = context;
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter or a disabled one, no serial service is created here and
            // mSerialService stays null.
            if (mBluetoothAdapter == null) {
                Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothDeviceHandler mBluetoothAdapter=null");
            } else if (mBluetoothAdapter.isEnabled()) {
                // In the constructor the field still holds its initial null, so a new serial
                // service is created and connected to the given device.
                if (this.mSerialService == null) {
                    Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothDeviceHandler mSerialService=null");
                    this.mSerialService = new BluetoothSerialService(_context, this.mHandler);
                    this.mSerialService.connected(device);
                    return;
                }
                this.mSerialService.connected(device);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothDeviceHandler(): " + e.getMessage());
        }
    }

    /**
     * Stops the serial service but keeps the reference, so a later initBluetooth stops it again
     * before replacing it.
     */
    public void StopTread() {
        try {
            if (this.mSerialService != null) {
                this.mSerialService.stop();
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothDeviceHandler.StopTread(): " + e.getMessage());
        }
    }

    public boolean initBluetooth(String btsocket) throws Exception {
        // Collects one digit per branch and is only logged: 1 prior service stopped, 2 no adapter,
        // 3 adapter off, 4 or 5 whether a service existed when the device matched, 7 exception. An
        // existing service plus a matched device gives "14"; an enabled adapter with no match and
        // no prior service gives an empty code and false.
        String error_code = "";
        boolean result = false;
        try {
            if (this.mSerialService != null) {
                this.mSerialService.stop();
                error_code = error_code + "1";
            }
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Utils.saveToLog(LogTypeEnum.DEBUG, TelnoviaDeviceMessages.Message.BLUETOOTH_NOT_SUPPORTED.toString());
                error_code = error_code + "2";
            } else if (mBluetoothAdapter.isEnabled()) {
                Thread.sleep(200);
                mBluetoothDevice = null;
                // btsocket must equal a bonded device's name and address joined by a newline; with
                // no match the result stays false and any earlier service remains stopped.
                mBluetoothDevice = getPairedDevice(mBluetoothAdapter, btsocket);
                Thread.sleep(50);
                if (mBluetoothDevice != null) {
                    if (this.mSerialService != null) {
                        // Still non-null here when a service existed at entry, because the stop
                        // above does not clear the field, so it is stopped a second time before
                        // being replaced.
                        this.mSerialService.stop();
                        this.mSerialService = null;
                        error_code = error_code + "4";
                    } else {
                        error_code = error_code + "5";
                    }
                    this.mSerialService = new BluetoothSerialService(_context, this.mHandler);
                    this.mSerialService.connected(mBluetoothDevice);
                    // True only when a paired device matched and its connection was started.
                    result = true;
                }
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, TelnoviaDeviceMessages.Message.BLUETOOTH_NOT_ENABLED.toString());
                error_code = error_code + "3";
            }
        } catch (Exception e) {
            error_code = error_code + "7";
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothDeviceHandler.initBluetooth(): " + e.getMessage());
            // Rethrows with only the message, so the original exception type and stack are not
            // carried, and the result log below is skipped.
            throw new Exception(e.getMessage());
        }
        if (result) {
            Utils.saveToLog(LogTypeEnum.DEBUG, "init bt ok error code - " + error_code);
        } else {
            Utils.saveToLog(LogTypeEnum.DEBUG, "init bt notok error code - " + error_code);
        }
        return result;
    }

    /**
     * Creates a fresh OBD2 bound to the shared context and mHandler, replacing any previous one.
     */
    public void SrartCarMonitoring() {
        this.mOBD2 = new OBD2(_context, this.mHandler);
    }

    /**
     * Walks all bonded devices and keeps the last one whose "name\naddress" equals btsocket;
     * returns null when nothing is bonded or nothing matches.
     */
    private static BluetoothDevice getPairedDevice(BluetoothAdapter mBluetoothAdapter, String btsocket) {
        BluetoothDevice mDevice = null;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if ((device.getName() + "\n" + device.getAddress()).equals(btsocket)) {
                    mDevice = device;
                }
            }
        }
        return mDevice;
    }

    /**
     * Reached only from MESSAGE_CLOSE_LINK; a failing stop is logged and swallowed.
     */
    private void KillOBD2() {
        try {
            if (this.mSerialService != null) {
                this.mSerialService.stop();
                Utils.saveToLog(LogTypeEnum.DEBUG, "KillOBD2 mSerialService.stop()");
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothDeviceHandler.KillOBD2(): " + e.getMessage());
        }
    }
}
