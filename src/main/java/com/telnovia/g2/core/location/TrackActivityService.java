/*
 * Sticky service that starts and closes trips from activity recognition. Detection polls every 30
 * s through SmartLocation and also starts GPS updates. Each detection with confidence of 60 or
 * more either marks driving, starting a trip if none is open, or closes the current trip once more
 * than five minutes have passed without driving. The time of the last driving detection is kept in
 * a static field and in preferences, with -1 meaning no open trip, so the state survives service
 * and process restarts.
 */
package com.telnovia.g2.core.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.obd2.OBD2Packet;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.TripUtils;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.utilsCommon.UtilsCommon;
import com.google.android.gms.location.DetectedActivity;

import io.nlopez.smartlocation.OnActivityUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.activity.config.ActivityParams;

public class TrackActivityService extends Service {
    public static final String TAG = "TrackActivityService";
    private static final String KEY_LAST_DETECTED_DRIVING_TIME = "KEY_LAST_DETECTED_DRIVING_TIME";

    private OnActivityUpdatedListener onActivityUpdatedListener = null;
    /**
     * Caches the preference value; -1 means no driving has been seen since the last close, and
     * makes the getter reload it from preferences.
     */
    private static long lastDetectedDrivingTime = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Utils.saveToLog(LogTypeEnum.DEBUG, "TrackActivityService: onCreate - start");

        super.onCreate();

        onActivityUpdatedListener = new MyOnActivityUpdatedListener();

        startDetectActivity();
    }

    @Override
    public void onDestroy() {
        stopDetectActivity(false);
        super.onDestroy();
    }

    /**
     * When the app's task is removed, schedules this service to start again 5 s later through a
     * one-shot alarm that can wake the device.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Utils.saveToLog(LogTypeEnum.DEBUG, "TrackActivityService: onTaskRemoved - start");

        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "TASK REMOVED");

        //Restart the Service
        PendingIntent pendingIntentService = PendingIntent.getService(getApplicationContext(), 1001,
                new Intent(getApplicationContext(), TrackActivityService.class), PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmService != null) {
            alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, pendingIntentService);
        }

        Utils.saveToLog(LogTypeEnum.DEBUG, "TrackActivityService: onTaskRemoved - finished");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.saveToLog(LogTypeEnum.DEBUG, "TrackActivityService: onStartCommand - start");

        // The stop action ends detection and stops the service. Any other action restarts
        // detection. A null intent, as after a sticky restart, does nothing here, because onCreate
        // has already started detection.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.telnovia.g2.core.ble.stopTrackActivityService")) {
                Utils.saveToLog(LogTypeEnum.DEBUG, "TrackActivityService: onStartCommand - stopDetectActivity");
                stopDetectActivity(true);
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "TrackActivityService: onStartCommand - restartDetectActivity");
                stopDetectActivity(false);
                startDetectActivity();
            }
        }
        return START_STICKY;
    }

    private void startDetectActivity() {
        ActivityParams params = new ActivityParams.Builder()
                .setInterval(30000)
                .build();

        if (onActivityUpdatedListener == null) {
            onActivityUpdatedListener = new MyOnActivityUpdatedListener();
        }

        Utils.StartGPSLocationUpdate(this, true);

        SmartLocation.with(this).activity()
                .config(params)
                .start(onActivityUpdatedListener);
    }

    private void stopDetectActivity(boolean isStopSelf) {
        SmartLocation.with(this).activity().stop();
        if (isStopSelf) {
            stopSelf();
        }
    }


    /**
     * Any exception goes to the listener, which logs it. A trip starts only if a current GID is
     * stored and its vehicle profile is found, so without a vehicle the driving time is still set
     * but no trip is opened.
     */
    private void startTrip() throws Exception {
        Utils.saveToLog(LogTypeEnum.DEBUG, "start trip WITHOUT_BEACON_AND_YOTI");

        OBD2Packet obd2Packet = new OBD2Packet();
        obd2Packet.setTripStart(true);
        obd2Packet.setFuel(0);
        obd2Packet.setNoCANVehicle(true);
        obd2Packet.setEventType(MessageDataType.MESSAGE_TRIP_START);
        obd2Packet.setOdometerEcuNumber(2);

        Utils.verifyDefaultVehicleSelected(TrackActivityService.this);

        String gid = Utils.getPreferences_String(this, "KEY_CURRENT_GID", "");
        if (!UtilsCommon.isEmpty(gid)) {
            VehicleProfile vehicleProfile = VehicleProfileDAO.loadSingleVehicleProfileFromDB(gid, "", "", this);

            if (vehicleProfile != null) {
                obd2Packet.setUnitID(vehicleProfile.ID);
                TripUtils.startTrip(TrackActivityService.this, vehicleProfile.ID, obd2Packet);
            }
        }
    }

    private void closeTrip() {
        Utils.saveToLog(LogTypeEnum.DEBUG, "closeTrip start -> load currentTripObj");
        // Called before Utils.currentTripObj is checked, so a trip stored before a process restart
        // can still be closed.
        TripUtils.loadCurrentTripObjFromPref(this, false);

        if (Utils.currentTripObj != null) {
            TripUtils.closeTrip(TrackActivityService.this, Utils.currentTripObj, true);
        }
    }

    /**
     * Reads preferences only while the cache is -1; once a driving time is set, the static value
     * is used.
     */
    private long getLastDetectedDrivingTime() {
        if (lastDetectedDrivingTime == -1) {
            lastDetectedDrivingTime = Utils.getPreferences_Long(TrackActivityService.this, KEY_LAST_DETECTED_DRIVING_TIME, -1);
        }
        return lastDetectedDrivingTime;
    }

    private void updateLastDetectedDrivingTime() {
        lastDetectedDrivingTime = System.currentTimeMillis();
        Utils.setPreferences_Long(TrackActivityService.this, KEY_LAST_DETECTED_DRIVING_TIME, lastDetectedDrivingTime);
    }

    private void resetLastDetectedDrivingTime() {
        lastDetectedDrivingTime = -1;
        Utils.setPreferences_Long(TrackActivityService.this, KEY_LAST_DETECTED_DRIVING_TIME, -1);
    }

    private class MyOnActivityUpdatedListener implements OnActivityUpdatedListener {

        @Override
        public void onActivityUpdated(DetectedActivity detectedActivity) {
            Utils.saveToLog(LogTypeEnum.DEBUG, "TrackActivityService: detectedActivity = " + detectedActivity.toString() + "; confidence: " + detectedActivity.getConfidence());

            if (detectedActivity.getConfidence() >= 60) {
                try {
                    if (detectedActivity.getType() != DetectedActivity.IN_VEHICLE) {

                        long ts = System.currentTimeMillis();

                        // Non-driving detections are appended only when the list already holds an
                        // entry.
                        if (!Utils.listDetectedActivities.isEmpty()) {
                            Utils.listDetectedActivities.add(detectedActivity);
                        }

                        // Close the trip after 5 minutes without driving
                        if (getLastDetectedDrivingTime() != -1 && ts - getLastDetectedDrivingTime() > 300000) {
                            closeTrip();
                            resetLastDetectedDrivingTime();
                        }
                    } else {
                        // The first driving detection after a close starts a trip; later ones only
                        // refresh the time, which keeps the five-minute window open.
                        if (getLastDetectedDrivingTime() == -1) {
                            startTrip();
                        }

                        updateLastDetectedDrivingTime();

                        TripUtils.updateTripStatus(TrackActivityService.this);
                        Utils.listDetectedActivities.add(detectedActivity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    Utils.saveToLog(LogTypeEnum.EXCEPTION, "TrackActivityService: error msg = " + e.getMessage());
                }
            }

        }
    }
}
