/*
 * Schedules a one-shot wake-up alarm that signs the member in again. setAlarm arms an RTC_WAKEUP
 * alarm at the current time plus the given seconds. When it fires, onReceive cancels it, takes a
 * partial wake lock and starts SignInService with the member GUID, password and current VIN read
 * from preferences. cancelAlarm rebuilds the PendingIntent with request code 0 and this class as
 * target, so it matches the one setAlarm registered.
 */
package com.telnovia.g2.core.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.telnovia.g2.core.SignInService;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class SendMessagesAlarmManagerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Extra key that setAlarm sets to false. This class never reads it back.
     */
    public static final String ONE_TIME = "onetime";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            // The pending alarm is cleared first. If this fails, the error is logged and the
            // sign-in still runs.
            cancelAlarm(context);
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in SendMessagesAlarmManagerBroadcastReceiver.onReceive() " + e.getMessage());
        }

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if(pm != null)
        {
            PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OBD Tester");
            wakelock.acquire(60000);
            Utils.saveToLog(LogTypeEnum.DEBUG, "Starting SignInService from SendMessagesAlarmManagerBroadcastReceiver.onReceive()");

            //start sign in service with the saved credentials
            Intent intentCheckMessages = new Intent(context, SignInService.class);
            // Preferences that were never saved are passed as empty strings.
            intentCheckMessages.putExtra("KEY_CLUB_MEMBER_GUID", Utils.getPreferences_String(context, "KEY_CLUB_MEMBER_GUID", ""));
            intentCheckMessages.putExtra("KEY_CLUB_MEMBER_PASSWORD", Utils.getPreferences_String(context, "KEY_CLUB_MEMBER_PASSWORD", ""));
            intentCheckMessages.putExtra("CURRENT_VIN", Utils.getPreferences_String(context, "CURRENT_VIN", ""));
            context.startService(intentCheckMessages);

            // Released as soon as the start request is issued. The 60000 ms timeout above covers
            // the case where this line is not reached.
            wakelock.release();

        }
    }

    public void setAlarm(Context context, int alarmIntervalSeconds)
    {

        AlarmManager am = ( AlarmManager )context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, SendMessagesAlarmManagerBroadcastReceiver.class);

        i.putExtra(ONE_TIME, Boolean.FALSE);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Uses request code 0 with FLAG_UPDATE_CURRENT. A second setAlarm reuses the same
        // PendingIntent, so the new trigger time replaces the old one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i
                , PendingIntent.FLAG_UPDATE_CURRENT);

        // For example, 120 seconds gives 120000 ms, so the alarm fires two minutes after the call.
        long msec = alarmIntervalSeconds * 1000;

        if(am != null)
            am.set
                    (
                            AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + msec,
                            pi);
    }

    public void cancelAlarm(Context context)
    {
        Intent intent = new Intent(context, SendMessagesAlarmManagerBroadcastReceiver.class);
        // PendingIntent matching ignores extras and flags, so this Intent without ONE_TIME still
        // finds the one created by setAlarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null)
            alarmManager.cancel(sender);
    }
}
