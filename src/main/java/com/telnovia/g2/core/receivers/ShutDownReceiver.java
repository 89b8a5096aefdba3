package com.telnovia.g2.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telnovia.g2.core.utils.Utils;

/**
 * Receives the shutdown of the Android device
 * in order to save the bluetooth status before closing it.
 */
public class ShutDownReceiver extends BroadcastReceiver {
    public static final String TAG = "ShutDownReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "*** onReceive start");
        Utils.saveBluetoothStatusAtShutDown(context);
    }


}
