/*
 * Hands the action of each received broadcast, or null when the intent itself is null, to
 * Utils.startBleScannerService.
 */
package com.telnovia.g2.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnovia.g2.core.utils.Utils;

public class ScreenOffReceiver extends BroadcastReceiver {
    public static final String TAG = "ScreenOffReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        Utils.startBleScannerService(context, action);
    }
}
