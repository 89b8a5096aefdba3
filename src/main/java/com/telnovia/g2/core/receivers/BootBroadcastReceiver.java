/*
 * Reinitialises shared state, sends a keep-alive to the server and, when the stored flag says the
 * trip-end alarm was running, sets that alarm again with 660. Any exception is caught and logged,
 * so a failing step skips the remaining ones.
 */
package com.telnovia.g2.core.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class BootBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Utils.initSystem(context);
            Utils.saveToLog(LogTypeEnum.DEBUG, "BootBroadcastReceiver.onReceive()");

            Utils.sendKeepALiveToServer(context);

            // Defaults to false, so the alarm is set only after it has been marked as running.
            boolean OBD2_TRIPEND_ALARM_MANAGER_IS_RUN = Utils.getPreferences_Boolean(context, "OBD2_TRIPEND_ALARM_MANAGER_IS_RUN", false);
            if (OBD2_TRIPEND_ALARM_MANAGER_IS_RUN) {
                Utils.saveToLog(LogTypeEnum.DEBUG, "BootBroadcastReceiver.onReceive() Start TripEndAlarmManager");
                TripEndAlarmManagerBroadcastReceiver.setAlarm(context, 660);
            }
        } catch (Exception ee) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION BootBroadcastReceiver.onReceive(): " + ee.getMessage());
        }
    }
}
