/*
 * Watches Bluetooth broadcasts for a registered member: adapter state changes, and connect,
 * disconnect, discovery and bond events for a device. Adapter changes reinitialise shared Utils
 * state, update the global Bluetooth flag, handle a pending restart and report on/off to an
 * analytics service. Device events are acted on only for a device whose name contains
 * Utils.BLUETOOTH_DEVICE_NAME and that is also paired. For such a device, a connect starts
 * BluetoothService and records the device address, and a disconnect stops it. Results are built
 * into msg and logged, and onReceive catches and logs any exception.
 */
package com.telnovia.g2.core.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnovia.g2.core.comm.BluetoothService;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.user.profile.MemberBehaviorAnalyticsService;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.utilsCommon.DbEnums;

import java.util.Set;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    /**
     * Reused across the branches of one onReceive call; msg is reset or reassigned in each branch
     * before logging.
     */
    BluetoothDevice device = null;
    String msg = "";

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            // The registration flag is reread from preferences on every broadcast and stored in
            // Utils; when it is false, the broadcast is ignored entirely.
            Utils.memberIsAlreadyRegistered = Utils.getPreferences_Boolean(context, "KEY_CLUB_MEMBER_IS_REGISTERED", false);

            if (intent != null && Utils.memberIsAlreadyRegistered) {

                final String action = intent.getAction();

                // Seeds the shared map with false so later readers of that key get a value instead
                // of null.
                if (Utils.isAccidentDetectServiceRun.get("IS_ACCIDENT_DETECT_SERVICE_RUN") == null) {
                    Utils.isAccidentDetectServiceRun.put("IS_ACCIDENT_DETECT_SERVICE_RUN", false);
                }

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                    msg = action;

                    initSystem(context);
                    Utils.initMessageQueue(context);

                    // EXTRA_STATE defaults to ERROR, so a broadcast without the extra ends up in
                    // the error log text.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    if (state != BluetoothAdapter.ERROR) {
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                                msg += ": BluetoothAdapter.STATE_OFF";
                                Utils.isBluetoothOn = false;

                                // A set restartingBluetooth flag marks this off state as part of a
                                // restart. The adapter is turned back on, the flag is cleared, and
                                // no "off" analytics event is sent. Recovery is checked in both
                                // cases.
                                if(Utils.restartingBluetooth) {
                                    BluetoothAdapter.getDefaultAdapter().enable();
                                    Utils.restartingBluetooth = false;
                                    msg += " enabling bluetooth";
                                } else {
                                    sendMemberBehaviorAnalyticsBTMessage(context, false);
                                }

                                Utils.startBluetoothRecoverIfNeeded(context);

                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                msg += ": BluetoothAdapter.STATE_TURNING_OFF";
                                break;
                            case BluetoothAdapter.STATE_ON:
                                msg += ": BluetoothAdapter.STATE_ON";
                                Utils.isBluetoothOn = true;

                                // Discovery is started only if it is not already running, so
                                // repeated on events do not restart a scan in progress.
                                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                if (mBluetoothAdapter != null && !mBluetoothAdapter.isDiscovering()) {
                                    mBluetoothAdapter.startDiscovery();
                                }

                                sendMemberBehaviorAnalyticsBTMessage(context, true);
                                break;
                            case BluetoothAdapter.STATE_TURNING_ON:
                                msg += ": BluetoothAdapter.STATE_TURNING_ON";
                                break;
                        }
                    } else {
                        msg = msg + ": BluetoothAdapter.ERROR";
                    }

                    Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothBroadcastReceiver.onReceive(): " + msg);

                } else {

                    // Every action other than a state change lands here, including ones not
                    // handled below. The device must carry EXTRA_DEVICE and have a non-empty name.
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (device != null) {
                        Utils.supportForVersionOldThen2051(context);
                        String deviceBtName = device.getName();

                        if (deviceBtName != null && deviceBtName.length() > 0) {

                            // The name match is a case-insensitive substring test. For example, if
                            // Utils.BLUETOOTH_DEVICE_NAME were "abc", a device named "ABC-01"
                            // would match.
                            if (deviceBtName.toLowerCase().contains(Utils.BLUETOOTH_DEVICE_NAME.toLowerCase())) {

                                boolean deviceFound = false;

                                // the device must also be among the paired ones
                                if (devices.size() > 0) {

                                    // Pairing is confirmed by name, compared ignoring case, not by
                                    // address; the loop stops at the first match.
                                    for (BluetoothDevice ble : devices) {
                                        String pairedBtName = ble.getName();

                                        if (pairedBtName != null && pairedBtName.equalsIgnoreCase(deviceBtName)) {
                                            deviceFound = true;
                                            break;
                                        }
                                    }
                                }

                                // Matching devices that are not paired fall through without
                                // logging.
                                if (deviceFound) {

                                    msg = "";

                                    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                                        initSystem(context);

                                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                        // Colons are stripped, so "AA:BB:CC:DD:EE:FF" is stored as
                                        // "AABBCCDDEEFF".
                                        Utils.BLUETOOTH_DEVICE_MAC_ADDRESS = device.getAddress().replace(":", "");
                                        msg = action;

                                        // The copy keeps the original action and extras, including
                                        // the device, but targets BluetoothService, leaving the
                                        // received intent untouched.
                                        intent = new Intent(intent);
                                        intent.setClass(context, BluetoothService.class);
                                        context.startService(intent);

                                    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                                        msg = action;

                                        intent = new Intent(intent);
                                        intent.setClass(context, BluetoothService.class);

                                        // stopService returns true only when a running instance
                                        // was stopped; either way, the outcome is only logged.
                                        if (context.stopService(intent)) {
                                            Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothBroadcastReceiver.onReceive(): BluetoothService stopped");
                                        } else {
                                            Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothBroadcastReceiver.onReceive(): BluetoothService not running or did not stop");
                                        }

                                    } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                        msg = action;

                                    } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                                        msg = action;
                                        // The bond state is read from the device object rather
                                        // than from an intent extra. States outside the three
                                        // cases add nothing to msg.
                                        final int bondState = device.getBondState();

                                        switch (bondState) {
                                            case BluetoothDevice.BOND_BONDED:
                                                msg += ": BluetoothDevice.BOND_BONDED";
                                                break;
                                            case BluetoothDevice.BOND_BONDING:
                                                msg += ": BluetoothDevice.BOND_BONDING";
                                                break;
                                            case BluetoothDevice.BOND_NONE:
                                                msg += ": BluetoothDevice.BOND_NONE";
                                                break;
                                        }
                                    }

                                    msg += ": " + deviceBtName;

                                    Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothBroadcastReceiver.onReceive(): " + msg);

                                    // Logged only when an address has been recorded, which happens
                                    // on a matching connect, in this or an earlier broadcast,
                                    // while the static value persists.
                                    if (!Utils.BLUETOOTH_DEVICE_MAC_ADDRESS.equals("")) {
                                        Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothBroadcastReceiver.onReceive(): Utils.BLUETOOTH_DEVICE_MAC_ADDRESS: " + Utils.BLUETOOTH_DEVICE_MAC_ADDRESS);
                                    }
                                }
                            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                                // A connect from a named device that does not match the configured
                                // name starts the BLE scanner service with that action instead.
                                Utils.startBleScannerService(context, action);
                            }

                        } else {
                            Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothBroadcastReceiver.onReceive(): device name is Null or empty");
                        }

                    } else {
                        Utils.saveToLog(LogTypeEnum.DEBUG, "BluetoothBroadcastReceiver.onReceive(): device == null");
                    }
                }
            }
        } catch (Exception ee) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in BluetoothBroadcastReceiver.onReceive(): " + ee.getMessage());
        }
    }

    /**
     * Rebuilds shared Utils state: storage root, preferences file, internet status, user
     * fusepoints object and locale. If loading the fusepoints object from file returns null, a
     * freshly initialised object replaces it. Any exception is logged and swallowed, so later
     * steps may be skipped while onReceive carries on.
     */
    private void initSystem(Context context) {

        try {
            Utils.storageRoot = Utils.checkStorage(context);
            Utils.SetPreferencesFile(context);
            Utils.getInternetStatus(context);

            Utils.userFusepointsObject = Utils.loadUserFusepointsObjectFromFile(context);

            if (Utils.userFusepointsObject == null) {
                Utils.userFusepointsObject = Utils.initUserFusepointsObject(context);
            }

            Utils.initSystemLocale(context);

        } catch (Exception ee) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in BluetoothBroadcastReceiver.onReceive():initSystem(): " + ee.getMessage());
        }
    }

    /**
     * Reports adapter on/off to the analytics service. The status travels as the string "true" or
     * "false", together with the Bluetooth action's numeric type.
     */
    private void sendMemberBehaviorAnalyticsBTMessage(Context context, boolean status) {

        Intent intentBTMemberBehaviorAnalytics = new Intent(context, MemberBehaviorAnalyticsService.class);
        intentBTMemberBehaviorAnalytics.putExtra("KEY_MEMBER_BEHAVIOR_ANALYTICS_TYPE", DbEnums.DbEnumsMemberBehaviorActions.Bluetooth.getNumVal());
        intentBTMemberBehaviorAnalytics.putExtra("KEY_MEMBER_BEHAVIOR_ANALYTICS_VALUE", String.valueOf(status));
        context.startService(intentBTMemberBehaviorAnalytics);
    }
}
