package com.telnovia.g2.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telnovia.g2.core.utils.Utils;

/**
 * это инициализатор блютуз. Включает блютуз, если он был включён при выключении (см. Utils.startBluetoothIfStatusAtShutDownOn(context)), и запускает BLE сканер
 */
public class BleReceiver extends BroadcastReceiver {

    public static final String TAG = "BleReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "" + "*** onReceive start");

        // Bluetooth is restored before the scanner is started.
        Utils.startBluetoothIfStatusAtShutDownOn(context);

        // A null intent still starts the scanner, with a null action.
        String action = null;

        if (intent != null) {
            action = intent.getAction();
        }

        Utils.startBleScannerService(context, action);
    }
}
