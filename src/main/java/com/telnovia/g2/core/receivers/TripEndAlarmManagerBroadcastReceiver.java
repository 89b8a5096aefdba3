/*
 * Closes a trip when a one-shot timer fires. setAlarm marks OBD2_TRIPEND_ALARM_MANAGER_IS_RUN true
 * and arms an RTC_WAKEUP alarm, while cancelAlarm clears both the flag and the alarm. onReceive
 * first cancels, then, under a partial wake lock, takes the last OBD2 packet from Utils or from
 * JSON in preferences. It marks the packet as a trip end and hands it to
 * OBD2Helper.startOBD2PacketService. The flag is therefore true only between a successful setAlarm
 * and the next cancel or delivery.
 */
package com.telnovia.g2.core.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.obd2.OBD2Helper;
import com.telnovia.g2.core.obd2.OBD2Packet;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;

public class TripEndAlarmManagerBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Request code shared by setAlarm and cancelAlarm, so both address the same PendingIntent.
     * Changing it in only one of them would leave a scheduled alarm that cannot be cancelled.
     */
    public static final int ALARM_ID = 5;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Context ctx = null;
        try {
            ctx = context.getApplicationContext();
            // Cancelling first clears the run flag, so the preference no longer reports a pending
            // alarm once this one has fired.
            cancelAlarm(context);
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in TripEndAlarmManagerBroadcastReceiver.onReceive(): " + e.getMessage());
        }

        try {

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OBD Tester");
                wakelock.acquire(60000); //1 minute
                Utils.saveToLog(LogTypeEnum.DEBUG, "TripEndAlarmManagerBroadcastReceiver.onReceive()");

                    // The cached packet is empty after a process restart, so it is rebuilt from
                    // KEY_LAST_OBD_PACKET_OBJECT. If ctx is still null because the first block
                    // failed, the application context is fetched again.
                    if(Utils.lastOBD2Packet == null)
                    {
                        String packet_str = Utils.getPreferences_String(ctx == null?context.getApplicationContext():ctx, "KEY_LAST_OBD_PACKET_OBJECT", "");
                        Utils.lastOBD2Packet = (OBD2Packet) GSONUtilsClass.stringToObject(packet_str, OBD2Packet.class);
                    }


                    // The three setters turn the last packet seen into a trip-end event: end flag
                    // on, type MESSAGE_TRIP_END, start flag off. The object held in
                    // Utils.lastOBD2Packet is changed in place before it is handed on.
                    if (Utils.lastOBD2Packet != null) {
                        Utils.lastOBD2Packet.setEndOfTrip(true);
                        Utils.lastOBD2Packet.setEventType(MessageDataType.MESSAGE_TRIP_END);
                        Utils.lastOBD2Packet.setTripStart(false);

                        OBD2Helper.startOBD2PacketService(context, Utils.lastOBD2Packet, true);
                    } else {
                        Utils.saveToLog(LogTypeEnum.DEBUG, "TripEndAlarmManagerBroadcastReceiver.onReceive(): Utils.lastOBD2Packet = null");
                    }

                // If an exception is thrown before this line, the lock is freed by its 60-second
                // timeout.
                wakelock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in  2 TripEndAlarmManagerBroadcastReceiver.onReceive(): " + e.getMessage());
        }
    }

    //one time
    public static void setAlarm(Context context, int alarmIntervalSeconds)
    {
        try {
            Context  ctx = context.getApplicationContext();

            Utils.saveToLog(LogTypeEnum.DEBUG, "TripEndAlarmManagerBroadcastReceiver.setAlarm()");

            // Set before scheduling. The catch below resets it to false, so a failed schedule does
            // not leave it true.
            Utils.setPreferences_Boolean(context, "OBD2_TRIPEND_ALARM_MANAGER_IS_RUN", true);

            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent(ctx, TripEndAlarmManagerBroadcastReceiver.class);

            PendingIntent pi = PendingIntent.getBroadcast(ctx, ALARM_ID, i
                    , PendingIntent.FLAG_UPDATE_CURRENT);

            // For example, 300 seconds gives 300000 ms, so the trip closes five minutes after the
            // latest call unless cancelAlarm runs first. The same request code with
            // FLAG_UPDATE_CURRENT makes each call move the deadline rather than add a second
            // alarm.
            long msec = alarmIntervalSeconds * 1000;

            if(am != null)
                am.set
                        (
                                AlarmManager.RTC_WAKEUP,
                                System.currentTimeMillis() + msec,
                                pi);

        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in TripEndAlarmManagerBroadcastReceiver.setAlarm(): " + e.getMessage());

            Utils.setPreferences_Boolean(context, "OBD2_TRIPEND_ALARM_MANAGER_IS_RUN", false);
        }
    }

    public static void cancelAlarm(Context context)
    {
        try {
            Context  ctx = context.getApplicationContext();

            Utils.saveToLog(LogTypeEnum.DEBUG, "TripEndAlarmManagerBroadcastReceiver.cancelAlarm()");
            // The flag is cleared before the cancel and again in the catch, so it ends false even
            // if the cancel throws.
            Utils.setPreferences_Boolean(context, "OBD2_TRIPEND_ALARM_MANAGER_IS_RUN", false);

            Intent intent = new Intent(ctx, TripEndAlarmManagerBroadcastReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(ctx, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
            if(alarmManager != null)
                alarmManager.cancel(sender);

        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in TripEndAlarmManagerBroadcastReceiver.cancelAlarm(): " + e.getMessage());

            Utils.setPreferences_Boolean(context, "OBD2_TRIPEND_ALARM_MANAGER_IS_RUN", false);
        }
    }
}
