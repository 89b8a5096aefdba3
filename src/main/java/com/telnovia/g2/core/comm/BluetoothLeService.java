/*
 * Runs one Bluetooth LE exchange with an OBD2 unit as a short-lived Android service:
 * onStartCommand takes a device and a command from the Intent and connects over GATT. The GATT
 * callbacks then carry the work from connection, to service discovery, to writing the command, to
 * reading the responses. The callbacks never write to the device themselves; they post
 * MESSAGE_WRITE or MESSAGE_READ to mHandler, which writes the shared characteristic or hands
 * complete responses to the OBD2 instance. Multi-part responses are gathered in an OBD2Packet, and
 * each partial read triggers a write that asks for the next offset. Disconnects, connection
 * errors, the timeout timer and MESSAGE_CLOSE_LINK all end in onCloseService, which stops the
 * timer, stops the service and sets BleScannerService.continueScanning so scanning resumes.
 */
package com.telnovia.g2.core.comm;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresApi;

import com.telnovia.g2.core.AltBeaconMonitor;
import com.telnovia.g2.core.ble.BleScanner;
import com.telnovia.g2.core.ble.BleScannerService;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.obd2.OBD2;
import com.telnovia.g2.core.obd2.OBD2Packet;
import com.telnovia.g2.core.utils.Utils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Service that is started, never bound, and holds one GATT connection at a time in mGatt, plus the
 * characteristic that every write and read in the exchange goes through.
 */
public class BluetoothLeService extends Service {

    //completed callback successfully
    public static final int MESSAGE_CLOSE_LINK = 10;
    //status change
    public static final int MESSAGE_STATE_CHANGE = 1;

    /**
     * Carries a complete response as a byte array; posted by onCharacteristicRead and handled by
     * passing the bytes to mOBD2.onDataReceived.
     */
    public static final int MESSAGE_READ = 2;

    /**
     * Carries the bytes to write to the characteristic; posted with the Intent command once
     * discovery succeeds, and again for each request for the next part of a multi-part response.
     */
    public static final int MESSAGE_WRITE = 3;

    /**
     * Only logged by the handler; nothing in this class posts it.
     */
    public static final int MESSAGE_DEVICE_NAME = 4;

    /**
     * Only logged by the handler; nothing in this class posts it.
     */
    public static final int MESSAGE_TOAST = 5;

    /**
     * Set to the service itself in onCreate, and later passed to Utils.startBluetoothRecover after
     * repeated GATT errors.
     */
    Context context;

    /**
     * Seconds before the timer forces a disconnect and close; multiplied by 1000 when scheduled,
     * so the default 60 gives a 60000 ms delay.
     */
    static int commTimeOutSec = 60;
    /**
     * Static and volatile, so there is at most one pending timeout across service instances, and
     * the static stopTimer can cancel it without an instance.
     */
    private static volatile Timer timeOut;
    /**
     * Static lock taken with a 1 ms tryLock in onStartCommand, so a start that arrives while
     * another start is connecting gives up instead of waiting.
     */
    private static final Lock lock = new ReentrantLock();

    /**
     * Found in onServicesDiscovered by a fixed UUID and reused by every MESSAGE_WRITE; while it is
     * null, writes are dropped silently.
     */
    BluetoothGattCharacteristic characteristic;
    private BluetoothGatt mGatt = null;
    /**
     * Command bytes from the "EXTRA_COMMAND" extra; sent as the first write once the
     * characteristic is found.
     */
    byte[] command;
    BluetoothDevice mDevice;
    String macAddress = "";
    /**
     * Collects the parts of a multi-part response; created on the first read and set back to null
     * once a full packet has been forwarded, so the next response starts empty.
     */
    OBD2Packet oBD2Packet;
    /**
     * Created on STATE_CONNECTED with mHandler, so the OBD2 logic can post back into this service;
     * MESSAGE_READ depends on it being set.
     */
    OBD2 mOBD2;

    /**
     * The class that controls the connection with BLE in the device.
     */

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService.onCreate()");

        // Stored so that code running on GATT callback threads can reach the service as a Context.
        context = this;
        mGatt = null;
    }



    @Override
    @RequiresApi(api = 18)
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The timer is started before the Intent is checked, so even a start that is rejected or
        // stalls is closed after commTimeOutSec.
        super.onStartCommand(intent, flags, startId);
        startTimer();

        if(intent != null) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                mDevice = device;
                command = intent.getByteArrayExtra("EXTRA_COMMAND");

                try {
                    // Only the first caller within 1 ms goes on to connect; a caller that fails to
                    // get the lock only logs, and its restarted timer later closes the service.
                    if (lock.tryLock(1L, TimeUnit.MILLISECONDS)) {
                        // get MAC address
                        macAddress = device.getAddress();
                        Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService onStartCommand device: " + macAddress);
                        //check if the device is paired
                        String mac = macAddress.substring(9, macAddress.length()).replaceAll(":", "").toLowerCase();
                        // The match is against the names of bonded devices, not their addresses,
                        // so a bonded device whose name contains the short id counts as paired.
                        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                        boolean paired = false;

                        // loop to check all paried devices
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice device_ : pairedDevices) {
                                String macPaired = device_.getName();
                                if (macPaired!=null && macPaired.contains(mac)) {
                                    paired = true;
                                    break;
                                }
                            }
                        }

                        // A device that is already paired is not connected here; the service
                        // closes at once and the paired case is left to other code.
                        if (paired == false) {
                            // start connect to device
                            connectToDevice(device);
                        } else {
                            String str = "BluetoothLeService onStartCommand did not start connectToDevice, device is Paired";
                            Utils.saveToLog(LogTypeEnum.BLE, str);
                            onCloseService(true);
                        }
                    } else {
                        String str2 = "BluetoothLeService onStartCommand did not lock entered";
                        Utils.saveToLog(LogTypeEnum.BLE, str2);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.saveToLog(LogTypeEnum.EXCEPTION, "BluetoothLeService onStartCommand Lock: " + e.getMessage());
                    onCloseService(true);
                } finally {
                    lock.unlock();
                }

            } else {
                String str1 = "BluetoothLeService.onStartCommand() : BluetoothDevice device is null";
                Utils.saveToLog(LogTypeEnum.BLE, str1);
                onCloseService(true);
            }
        } else {
            String str2 = "BluetoothLeService.onStartCommand() : intent is null";
            Utils.saveToLog(LogTypeEnum.BLE, str2);
            onCloseService(true);
        }

        // START_NOT_STICKY stops the system from recreating the service after it is killed,
        // because a restart would have no device or command to work with.
        return START_NOT_STICKY;
    }

    @RequiresApi(api = 18)
    public  void connectToDevice(BluetoothDevice device){
        //connect to device

        try {
            String strLog = "BluetoothLeService.connectToDevice() On Start Connect to device";
            Utils.saveToLog(LogTypeEnum.BLE, strLog);
            // An existing handle is only logged and is then overwritten by the new connection, so
            // the earlier one is no longer tracked in mGatt.
            if(mGatt != null){
                strLog = "******* BluetoothLeService.connectToDevice():  mGatt was not Null mGatt";
                Utils.saveToLog(LogTypeEnum.BLE, strLog);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // On Lollipop and later, connectGatt is looked up by reflection so that the
                // four-argument form with a transport can be called; TRANSPORT_LE forces an LE
                // link for a dual-mode device.
                Method connectgattmethod = device.getClass().getMethod("connectGatt", Context.class,boolean.class,BluetoothGattCallback.class, int.class);
                if (connectgattmethod != null) {
                    Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService.connectToDevice() :connectgattmethod ");
                    // autoConnect is false here, so the stack makes a single direct attempt; the
                    // older branch below passes true instead.
                    mGatt = (BluetoothGatt) connectgattmethod.invoke(device, this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    if (mGatt != null) {
                        Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService.connectToDevice() :mGatt ");
                    } else {
                        Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService.connectToDevice() :mGatt=null ");
                    }
                } else {
                    Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService.connectToDevice() :connectgattmethod=null ");
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService.connectToDevice() :try to connect ");
                mGatt = device.connectGatt(this, true, gattCallback );
                Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService.connectToDevice() :connected done");
            } else {
                // In this case no connection is started, so nothing closes the service until the
                // timer started in onStartCommand fires.
                Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService.connectToDevice() : ble not supported");
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            String strLog = "BluetoothLeService.connectToDevice() NoSuchMethodException: " + e.getMessage();
            Utils.saveToLog(LogTypeEnum.EXCEPTION,strLog);
            // mGatt may still be null at this point; disconnectGatt ignores null, so the service
            // still closes.
            disconnectGatt(mGatt);
            onCloseService(true);
        } catch (Exception e) {
            AltBeaconMonitor.isFinishedReadDataFromPacket = false;
            String strLog = "BluetoothLeService.connectToDevice " + e.getMessage();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, strLog);
            disconnectGatt(mGatt);
            onCloseService(true);
        }
    }

    /**
     * Start ODB reading
     */
    public void startCarMonitoring() {
        // Used by the MESSAGE_STATE_CHANGE handler; the GATT path calls the unitId form directly.
        startCarMonitoring(null);
    }

    /**
     * Start ODB reading
     */
    public void startCarMonitoring(String unitId) {
        try {
            // Passes mHandler so that OBD2 can post write and close messages back to this service;
            // a failure is only logged, and mOBD2 then stays as it was.
            mOBD2 = new OBD2(BluetoothLeService.this, mHandler, true, unitId);
        } catch (Exception e) {
            String strLog = "startCarMonitoring " + e.getMessage();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, strLog);
        }

    }

    @RequiresApi(api = 18)
    public void disconnectGatt(BluetoothGatt gatt)
    {
        // Only the handle passed in is disconnected, even when it differs from mGatt; the mismatch
        // is logged for diagnosis.
        if(mGatt != gatt) {
            String strLog = "******* disconnectGatt:  mGatt != gatt";
            Utils.saveToLog(LogTypeEnum.BLE, strLog);
        }

        if(gatt != null)
        {
            // disconnect does not release the handle; close and clearing mGatt happen in the
            // STATE_DISCONNECTED callback.
            gatt.disconnect();
        }
    }

    /**
     * The argument decides the shared AltBeaconMonitor flag: true clears it, false leaves it as it
     * was, which MESSAGE_CLOSE_LINK uses after setting it to true.
     */
    public void onCloseService(boolean isFinishedReadDataFromPacket){
        try {
            String strLog = "BluetoothLeService.onCloseService mGatt: " + mGatt;
            Utils.saveToLog(LogTypeEnum.BLE, strLog);
            if(isFinishedReadDataFromPacket==true)
                AltBeaconMonitor.isFinishedReadDataFromPacket = false;

            stopTimer();
            Intent dataToSendToService = new Intent();
            dataToSendToService.setClass(this, BluetoothLeService.class);
            // An explicit Intent naming this class makes the service stop itself; onDestroy
            // follows once the system processes the stop.
            stopService(dataToSendToService);
        } catch (Exception e) {
            String strLog = "BluetoothLeService.onCloseService " + e.getMessage();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, strLog);
            // The finally block below still runs, so scanning resumes even when stopping fails.
            AltBeaconMonitor.isFinishedReadDataFromPacket = false;
        } finally {
            // The Bluetooth connection finished
            BleScannerService.continueScanning.set(true);
        }
    }

    @Override
    public void onDestroy() {
        // Only logs; the GATT handle is not disconnected or closed here, so that work must be done
        // before the service is stopped.
        try {
            String strLog = "BluetoothLeService: onDestroy() finished";
            Utils.saveToLog(LogTypeEnum.BLE, strLog);

        } catch (Exception e) {
            AltBeaconMonitor.isFinishedReadDataFromPacket = false;
            String strLog = "EXCEPTION in BluetoothLeService.onDestroy(): " + e.getMessage();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, strLog);
        }
        super.onDestroy();
    }


    public void startTimer(){
        // Cancelling first means that repeated starts reset the countdown rather than stacking
        // several timeouts.
        stopTimer();

        String logStr = "BluetoothLeService: startTimer()";
        Utils.saveToLog(LogTypeEnum.BLE, logStr);
        timeOut = new Timer();
        // The task runs on the Timer's own thread, not the handler thread, and forces the same
        // disconnect-and-close path used for errors.
        timeOut.schedule(new TimerTask() {
            @RequiresApi(api = 18)
            @Override
            public void run() {

                try {
                    String logStr = "BluetoothLeService startTimer: run()";
                    Utils.saveToLog(LogTypeEnum.BLE, logStr);

                    //Lets see if you are connecting to hardware
                    if(Utils.GattWasConnected==true)
                    {
                        Utils.GattWasConnected = false;
                    }

                    // mGatt is read when the timer fires, so it disconnects whatever connection is
                    // current at that moment.
                    disconnectGatt(mGatt);
                    onCloseService(true);

                    logStr = "BluetoothLeService startTimer: timeOut.schedule finished successful";
                    Utils.saveToLog(LogTypeEnum.BLE, logStr);

                } catch (Exception e) {
                    e.printStackTrace();
                    String logStr =  "EXCEPTION in BluetoothLeService: timeOut.schedule: " + e.getMessage();
                    Utils.saveToLog(LogTypeEnum.EXCEPTION, logStr);
                }
            }
        }, commTimeOutSec*1000);
    }

    /**
     * Static, so it also cancels a timer scheduled by an earlier instance, since timeOut is
     * shared.
     */
    public static void stopTimer(){
        try {
            if (timeOut != null) {
                timeOut.cancel();
                // Cleared after cancel so that later calls skip the cancel and do not log a stop
                // twice.
                timeOut = null;
                String logStr = "BluetoothLeService.stopTimer(): Timer stopped";
                Utils.saveToLog(LogTypeEnum.BLE, logStr);
            }
        }catch (Exception e){
            String logStr =  "EXCEPTION in BluetoothLeService.stopTimer(): " + e.getMessage();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, logStr);
            e.printStackTrace();
            AltBeaconMonitor.isFinishedReadDataFromPacket = false;
        }
    }

    //  **** ---- **** Event Handling **** ---- ****
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @RequiresApi(api = 18)
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (gatt != null) {

                String strLog = "BluetoothLeService.BluetoothGattCallback:   status = " + status;
                Utils.saveToLog(LogTypeEnum.BLE, strLog);
                // A callback from a different connection than mGatt is still processed; the
                // mismatch is only logged.
                if (mGatt != gatt) {
                    strLog = "******* onConnectionStateChange:  mGatt != gatt";
                    Utils.saveToLog(LogTypeEnum.BLE, strLog);
                }
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        strLog = "BluetoothLeService.BluetoothGattCallback:   STATE_CONNECTED "+ status;
                        Utils.saveToLog(LogTypeEnum.BLE, strLog);
                        // A successful connection resets the shared error count, so only failures
                        // with no success in between count toward recovery.
                        Utils.bluetoothGattErrorCount.set(0);
                        Utils.GattWasConnected = true;
                        // The unit id is derived from the connected device's address and passed to
                        // OBD2 before discovery, so mOBD2 exists by the time responses arrive.
                        String unitId = BleScanner.extractUnitIdFromAddress(gatt.getDevice().getAddress());
                        startCarMonitoring(unitId);
                        // Results arrive in onServicesDiscovered, which sends the first command.
                        gatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        strLog = "BluetoothLeService.BluetoothGattCallback:   STATE_DISCONNECTED";
                        Utils.saveToLog(LogTypeEnum.BLE, strLog);

                        try {
                            // close releases the client handle after a disconnect; mGatt is
                            // cleared only if close does not throw.
                            gatt.close();
                            mGatt = null;
                        } catch (Exception e) {
                            strLog = "BluetoothGattCallback.onConnectionStateChange Error: " + e.getMessage();
                            Utils.saveToLog(LogTypeEnum.BLE, strLog);
                        }

                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            // after repeated GATT errors try to recover the Bluetooth adapter
                            int GattCount = Utils.bluetoothGattErrorCount.incrementAndGet();
                            // For example, three failed disconnects in a row bring the count to 3
                            // and trigger the adapter recovery; every later failure does so again
                            // until a connection succeeds.
                            if (GattCount >= 3) {
                                Utils.startBluetoothRecover(context);
                            }
                            strLog = ": bluetoothGattErrorCount = " + Utils.bluetoothGattErrorCount.get();
                            Utils.saveToLog(LogTypeEnum.DEBUG, strLog);
                        }
                        // Passing true clears the shared AltBeaconMonitor flag, so it ends up
                        // false after any disconnect, including one that MESSAGE_CLOSE_LINK
                        // started.
                        onCloseService(true);

                        break;
                    default:
                        strLog = "BluetoothLeService.BluetoothGattCallback:   STATE_OTHER";
                        Utils.saveToLog(LogTypeEnum.BLE, strLog);
                        break;
                }
            } else {
                String strLog = "BluetoothLeService.BluetoothGattCallback:   gatt is NULL";
                Utils.saveToLog(LogTypeEnum.BLE, strLog);
                AltBeaconMonitor.isFinishedReadDataFromPacket = false;
            }
        }
        @RequiresApi(api = 18)
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> gattService = null;
            int invalidUsed = 0;
            // error code: 3 = characteristic not found, 4 = no services, -1 = found
            int foundCharacteristic = 3;
            if (gatt != null) {
                gattService = gatt.getServices();
            } else {
                invalidUsed = 1;
                String strLog = "BluetoothLeService.onServicesDiscovered: gatt is NULL";
                Utils.saveToLog(LogTypeEnum.BLE, strLog);
            }

            // invalidUsed is overwritten rather than combined, so both a null gatt and a
            // mismatched handle end with a non-zero value.
            if (mGatt != gatt) {
                invalidUsed = 2;
                String strLog = "******* onServicesDiscovered:  mGatt != gatt";
                Utils.saveToLog(LogTypeEnum.BLE, strLog);

            }

            if (gattService == null || status != BluetoothGatt.GATT_SUCCESS || invalidUsed != 0) {
                String strLog = "BluetoothLeService.onServicesDiscovered: services is NULL, status= " + status;
                Utils.saveToLog(LogTypeEnum.BLE, strLog);

                foundCharacteristic = 4;
            } else {

                // Services are checked in order and the first one holding the UUID wins; the
                // characteristic field is also overwritten with null by each service that lacks
                // it.
                for (BluetoothGattService gattService_item : gattService) {
                    UUID uuid = UUID.fromString("ba04c4b2-892b-43be-b69c-5d13f2195392");
                    characteristic = gattService_item.getCharacteristic(uuid);
                    if (characteristic == null) {
                        continue;
                    }
                    String strLog = "BluetoothLeService.onServicesDiscovered: send message to Handler";
                    Utils.saveToLog(LogTypeEnum.BLE, strLog);
                    // send message to mHandler
                    Message msg = new Message();
                    // command may be null if the Intent had no extra; the handler then writes
                    // whatever setValue does with null.
                    msg.obj = command;
                    msg.what = MESSAGE_WRITE;
                    mHandler.sendMessage(msg);
                    foundCharacteristic = -1;
                    break;
                }
            }

            if (foundCharacteristic > 0) {
                //close gatt
                disconnectGatt(gatt);
                String strLog = "BluetoothLeService.onServicesDiscovered: error in service discovers " + foundCharacteristic;
                Utils.saveToLog(LogTypeEnum.BLE, strLog);

            }
        }

        @RequiresApi(api = 18)
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Each write is followed by a read of the same characteristic, so every command
            // produces exactly one onCharacteristicRead, which decides what to send next.
            gatt.readCharacteristic(characteristic);

        }

        @RequiresApi(api = 18)
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (mGatt != gatt) {
                String strLog7 = "******* onCharacteristicRead:  mGatt != gatt";
                Utils.saveToLog(LogTypeEnum.BLE, strLog7);

            }

            // The characteristic value is read straight away, while it still holds the response to
            // this read.
            final byte[] data = characteristic.getValue();
            if (oBD2Packet == null) {
                oBD2Packet = new OBD2Packet(true);
            }
            if (data == null) {
                String strLog2 = "BluetoothLeService.onCharacteristicRead WRONG DATA IN PACKET: NULL";
                Utils.saveToLog(LogTypeEnum.BLE, strLog2);

            } else {
                // In these OBD2 states the reply fits in one read, so it bypasses packet
                // collection and goes straight to OBD2.
                if (OBD2.STATE_CURRENT == OBD2.STATE_READ_FIRMWARE_VERSION || OBD2.STATE_CURRENT == OBD2.STATE_RESET_ENGINE_LIGHT_ACK || OBD2.STATE_CURRENT == OBD2.STATE_GET_ACCIDENT_DATA_ACK
                        || OBD2.STATE_CURRENT == OBD2.STATE_SET_HW_ODOMETER_ACK || OBD2.STATE_CURRENT == OBD2.STATE_GET_MISSING_TRIPS) {
                    // single-packet responses are forwarded as they are
                    Message readMessage = new Message();
                    readMessage.obj = data;
                    readMessage.what = MESSAGE_READ;
                    mHandler.sendMessage(readMessage);
                } else {
                        // isTheEndAndDataCollect adds the data to the packet and reports whether
                        // the response is complete; getFullPacket then builds the whole response
                        // from it.
                        if (oBD2Packet.isTheEndAndDataCollect(data)) {
                            // It is the end of the message
                            Message readMessage = new Message();
                            readMessage.obj = oBD2Packet.getFullPacket(data);
                            readMessage.what = MESSAGE_READ;
                            mHandler.sendMessage(readMessage);
                            // Message is complete
                            oBD2Packet = null;

                        } else {
                            // request the next part of the packet
                            Message msgOffset = new Message();
                            // The array is used as it is, not copied, so the offset and checksum
                            // written below stay in OBD2.COMMAND_GET_DATA_OFFSET.
                            byte[] dataPacket = OBD2.COMMAND_GET_DATA_OFFSET;
                            int offset = oBD2Packet.getDataPacketOffSet();
                            // The offset fits in one byte; the cast keeps the low eight bits, e.g.
                            // an offset of 300 is sent as 44.
                            dataPacket[4] = (byte)offset;
                            // The checksum covers indices 3 up to but not including the last byte,
                            // including the offset just written, so the offset must be set first;
                            // the result fills the last byte.
                            byte checkSum = mOBD2.generateCheckSum(dataPacket, 3, dataPacket.length-1);
                            dataPacket[dataPacket.length-1]=checkSum;
                            msgOffset.obj = dataPacket;
                            msgOffset.what = MESSAGE_WRITE;
                            mHandler.sendMessage(msgOffset);
                        }
                }
            }
        }
    };



    // **** --- --- **** Handler Implementation **** ---- ****
    private final Handler mHandler = new Handler(Looper.myLooper()) {

        // The handler was built with the looper of the thread that created the service, so GATT
        // callbacks from Binder threads are handled one at a time on that thread.
        @RequiresApi(api = 18)
        @Override
        public void handleMessage(Message msg)
        {
            int msgWhat = msg.what;

            switch (msgWhat) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        // Reuses BluetoothSerialService state codes; on connect it starts OBD2
                        // without a unit id.
                        case BluetoothSerialService.STATE_CONNECTED:
                            Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService.mHandler STATE_CONNECTED before startCarMonitoring()");
                            startCarMonitoring();
                            break;
                        case BluetoothSerialService.STATE_NONE:
                            Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService.mHandler STATE_NONE");
                            break;
                    }
                    break;

                case MESSAGE_WRITE:
                    try {
                        final byte[] commandToBeSend = (byte[]) msg.obj;

                        if(characteristic!=null) {
                            // The value is set here and set again below from the same msg.obj, so
                            // both calls store the same bytes.
                            characteristic.setValue(commandToBeSend);

                            if (mGatt != null) {
                                final byte[] writeBuff = (byte[]) msg.obj;
                                characteristic.setValue(writeBuff);
                                // Notification is enabled on every write; the response itself is
                                // fetched by the readCharacteristic call in onCharacteristicWrite.
                                mGatt.setCharacteristicNotification(characteristic, true);
                                mGatt.writeCharacteristic(characteristic);
                                Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService.MESSAGE_WRITE " + Utils.convert_ByteArrayToString(commandToBeSend));
                            } else
                                Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService.MESSAGE_WRITE mGatt==null");
                        }
                    }catch (Exception e){
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in BluetoothLeService.handleMessage(): " + e.getMessage());
                        e.printStackTrace();
                        AltBeaconMonitor.isFinishedReadDataFromPacket = false;
                    }
                    break;

                case MESSAGE_READ:
                    final byte[] readBuf = (byte[]) msg.obj;
                    Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService.MESSAGE_READ " + Utils.convert_ByteArrayToString(readBuf));
                    // mOBD2 is set on STATE_CONNECTED or MESSAGE_STATE_CHANGE, before any read can
                    // arrive through the GATT path.
                    mOBD2.onDataReceived(readBuf);


                    break;

                case MESSAGE_DEVICE_NAME:
                    Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService.MESSAGE_DEVICE_NAME");
                    break;

                case MESSAGE_TOAST:
                    Utils.saveToLog(LogTypeEnum.BLE, "BluetoothLeService.MESSAGE_TOAST");
                    break;

                // Never posted from this class; the only holder of mHandler outside it is the OBD2
                // instance created in startCarMonitoring.
                case MESSAGE_CLOSE_LINK:
                    // mark reading as finished
                    AltBeaconMonitor.isFinishedReadDataFromPacket = true;
                    disconnectGatt(mGatt);
                    // false keeps the flag just set to true, unlike the other close paths, which
                    // pass true and clear it.
                    onCloseService(false);
                    break;
            }
        }
    };

    /**
     * Not a bindable service, returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means bindService cannot attach; the service is only driven by
        // startService Intents.
        return null;
    }
}
