/*
 * Sends a periodic keep-alive analytics event. SetAlarm registers an inexact repeating RTC_WAKEUP
 * alarm aimed at this receiver. On each delivery, a partial wake lock is held while sendKeepALive
 * starts MemberBehaviorAnalyticsService with the KeepALive action and the value "true".
 */
package com.telnovia.g2.core.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.user.profile.MemberBehaviorAnalyticsService;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.utilsCommon.DbEnums;

public class KeepALiveBroadcastReceiver extends BroadcastReceiver {

    /**
     * Request code of the alarm's PendingIntent. With FLAG_UPDATE_CURRENT, calling SetAlarm again
     * reuses the same PendingIntent, and AlarmManager replaces the earlier alarm instead of adding
     * a second one.
     */
    public static final int ALARM_ID = 6;
    /**
     * Application context, set by both onReceive and SetAlarm. SetAlarm builds its Intent from it.
     */
    public Context ctx = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            ctx = context.getApplicationContext();
        }
        catch(Exception e)
        {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in KeepALiveBroadcastReceiver.onReceive(): " + e.getMessage());
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null)
        {
            // The 60-second timeout frees the lock even if the release below is never reached. The
            // lock covers only the issuing of the service start.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KeepALive");
            wl.acquire(60000); //1 minute
            Utils.saveToLog(LogTypeEnum.DEBUG, "KeepALiveBroadcastReceiver.onReceive()");

            sendKeepALive(context);

            wl.release();
        }

    }

    //for repeating
    public void SetAlarm(Context context, int intervalSeconds)
    {
        try {
            ctx = context.getApplicationContext();

            Utils.saveToLog(LogTypeEnum.DEBUG, "KeepALiveBroadcastReceiver.setAlarm()");

            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            final Intent intent = new Intent(this.ctx, KeepALiveBroadcastReceiver.class);

            final PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (am != null)
            {
                // The first delivery is due at once. The interval is in milliseconds, so 900
                // seconds becomes 900000. Inexact timing lets the system batch deliveries, so the
                // gaps can vary.
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), intervalSeconds * 1000, pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in KeepALiveBroadcastReceiver.setAlarm(): " + e.getMessage());
        }
    }

    /**
     * Static, so other code can send a single keep-alive without an alarm. Failures are logged,
     * not thrown.
     */
    public static void sendKeepALive(Context context)
    {
        try {
            Intent memberBehaviorIntent = new Intent(context, MemberBehaviorAnalyticsService.class);
            memberBehaviorIntent.putExtra("KEY_MEMBER_BEHAVIOR_ANALYTICS_TYPE", DbEnums.DbEnumsMemberBehaviorActions.KeepALive.getNumVal());
            memberBehaviorIntent.putExtra("KEY_MEMBER_BEHAVIOR_ANALYTICS_VALUE", String.valueOf(true));
            context.startService(memberBehaviorIntent);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in  2 KeepALiveBroadcastReceiver.onReceive(): " + e.getMessage());
        }
    }
}
