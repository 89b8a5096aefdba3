/*
 * On any broadcast it receives, starts the BLE scanner service with a wake-up action and new-task
 * plus single-top flags, and does nothing else.
 */
package com.telnovia.g2.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnovia.g2.core.utils.Utils;

/**
 * это класс получает срабатывание будильника
 * и вызывает Utils.startBleScannerService(context, "com.telnovia.g2.core.ble.wakeupService", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Utils.startBleScannerService(context, "com.telnovia.g2.core.ble.wakeupService", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
}
