/*
 * Processes each OBD2 packet delivered by intent on the IntentService worker thread, and keeps the
 * current trip in Utils static fields and in preferences. While the add-car flag is set, the
 * packet only announces a new car. A packet whose VIN and unit are not known locally is logged and
 * dropped. Any other packet is compared with the previous one. On a trip start it closes a
 * leftover trip and opens a new one, then it rearms the trip-end alarm and queues a vehicle
 * message. Start-stop units postpone the trip end through OBD2Helper.isStartStopRun and a shorter
 * alarm.
 */
package com.telnovia.g2.core.obd2;

import android.app.IntentService;
import android.content.Intent;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.receivers.TripEndAlarmManagerBroadcastReceiver;
import com.telnovia.g2.core.sqLite.TripHistoryDAO;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.TripUtils;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleProfile;

import java.util.Date;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class OBD2PacketService extends IntentService {

    /**
     * Read again from the intent on every request; when true, TripObj.lastPacketDate is left
     * unchanged and the start-stop deferral is skipped, so an end-of-trip packet closes the trip.
     */
    public boolean isAutoTripEnd = false;
    /**
     * Copied from the stored vehicle profile when one is found; otherwise it keeps the value from
     * an earlier request on this instance.
     */
    public boolean isStartStopUnit = false;
    /**
     * Previous packet, taken from Utils.lastOBD2Packet or, when that is null, rebuilt from its
     * JSON copy in preferences; used to close a trip left open when a new one starts.
     */
    public OBD2Packet oldOBD2Packet = null;

    public OBD2PacketService() {
        // The name passed to IntentService names its worker thread.
        super("OBD2PacketBroadcastService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2PacketService.onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.isSimulated = false;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should
     * not call {@link #stopSelf}.
     */

    @Override
    protected void onHandleIntent(Intent intent) {

        Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2PacketService.onHandleIntent()");

        Utils.initMessageQueue(this);

        isAutoTripEnd = intent.getBooleanExtra("OBD2_PACKET_EXTRA_IS_AUTO_TRIP_END", false);

        OBD2Packet obd2Packet_Current = Utils.getIntentExtraObject(intent, "obd2PacketExtraName", OBD2Packet.class);

        String sFullUnitID = intent.getStringExtra("OBD2_PACKET_EXTRA_FULL_UNIT_ID");

        // The add-car flow takes priority, so no trip state is read or written while it is active.
        if (Utils.isAddCarButtonPressed) {
            OBD2Helper.broadcastNewCar(this, obd2Packet_Current, sFullUnitID);
        } else if (!Utils.isVinExists(this, obd2Packet_Current.getVinString(), obd2Packet_Current.getUnitID(), obd2Packet_Current.isTripStart())) {
            Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2PacketService.onHandleIntent(): Vin " + obd2Packet_Current.getVinString() + " UnitId: " + obd2Packet_Current.getUnitID() + " is NEW");
        } else {

            // The preferences copy covers the case where the in-memory packet is gone, for example
            // after the process restarts.
            if (Utils.lastOBD2Packet == null) {
                oldOBD2Packet = (OBD2Packet) GSONUtilsClass.stringToObject(Utils.getPreferences_String(this, "KEY_LAST_OBD_PACKET_OBJECT", ""), OBD2Packet.class);
            } else {
                oldOBD2Packet = Utils.lastOBD2Packet;
            }

            // The current packet is stored before the trip logic runs, so the next request sees it
            // as the previous packet even if handling below throws.
            Utils.lastOBD2Packet = obd2Packet_Current;
            Utils.setPreferences_String(this, "KEY_LAST_OBD_PACKET_OBJECT", GSONUtilsClass.objectToString(Utils.lastOBD2Packet));

            // The profile may be null; then the start-stop flag keeps its old value and the
            // vehicle GID stays empty.
            VehicleProfile currentVehicleProfile = VehicleProfileDAO.loadSingleVehicleProfileFromDB(null, obd2Packet_Current.getVinString(), obd2Packet_Current.getUnitID(), OBD2PacketService.this);

            if (currentVehicleProfile != null) {
                isStartStopUnit = currentVehicleProfile.IsStartStopUnit;
            }

            try {
                // For packets not marked as trip start, the saved trip is reloaded; if none exists
                // and the packet is a status report, it is marked as a fake trip start before the
                // check below.
                if (!obd2Packet_Current.isTripStart()) {
                    TripUtils.loadCurrentTripObjFromPref(this, false);
                    // A status report with no trip in progress starts a fake trip
                    if (Utils.currentTripObj == null && obd2Packet_Current.getEventType() == MessageDataType.MESSAGE_STATUS_REPORT) {
                        obd2Packet_Current.FakeTripStart();
                    }
                }

                if (obd2Packet_Current.isTripStart()) {

                    Utils.StartGPSLocationUpdate(this, obd2Packet_Current.isNoCANVehicle());

                    // During a start-stop run the open trip is kept, so a new start does not close
                    // it and begin another.
                    if (!isStartStopUnit || !OBD2Helper.isStartStopRun) {
                        OBD2Helper.updateIsNoCanFieldIsNeed(obd2Packet_Current.getVinString(), obd2Packet_Current.getUnitID(), obd2Packet_Current.isNoCANVehicle(), this);
                        TripUtils.loadCurrentTripObjFromPref(this, true);

                        // A trip still open when a new one starts is closed with the old packet
                        // relabelled as a trip end and dated at the last packet time, and it is
                        // sent as its own message.
                        if (Utils.currentTripObj != null && oldOBD2Packet != null) {
                            oldOBD2Packet.setEventType(MessageDataType.MESSAGE_TRIP_END);

                            Utils.currentTripObj.endPreviousThisTrip(TripObj.lastPacketDate, isStartStopUnit, oldOBD2Packet);
                            OBD2Helper.updateTripObj(oldOBD2Packet, this, true, isStartStopUnit);
                            OBD2Helper.addVehicleMessageToQueue(OBD2Helper.getVehicleMessage(oldOBD2Packet, this), this);
                        }

                        String sVeicleGID = "";
                        if (currentVehicleProfile != null) {
                            sVeicleGID = currentVehicleProfile.ID;
                        }

                        Utils.currentTripObj = new TripObj(obd2Packet_Current.getVinString(), obd2Packet_Current.getOdometer(), obd2Packet_Current.getFuel(),
                                obd2Packet_Current.isNoCANVehicle(), obd2Packet_Current.getStartTimeOffsetSeconds());

                        // The row id returned by the insert becomes the trip id and is cast to
                        // int; packets without a beacon store an empty unit id in the history row.
                        long newTripID = TripHistoryDAO.insertStartTrip(Utils.currentTripObj, sVeicleGID, obd2Packet_Current.getVinString(), obd2Packet_Current.isWithoutBeacon() ? "" : obd2Packet_Current.getUnitID(), this);
                        Utils.currentTripObj.setTripID((int) newTripID);
                        TripUtils.saveCurrentTripObjToPref(this);

                        // A null VIN is stored as an empty string.
                        Utils.setPreferences_String(this, "CURRENT_VIN", obd2Packet_Current.getVinString() == null ? "" : obd2Packet_Current.getVinString());
                        Utils.setPreferences_String(this, "KEY_CURRENT_UnitID", obd2Packet_Current.getUnitID());//Remember current UnitID
                        Utils.setPreferences_String(this, "KEY_CURRENT_GID", sVeicleGID);//Remember current vehicle GID
                    }
                }

                // Auto-end requests keep the last real packet time; a fake start dates it to the
                // trip's start timestamp instead of now.
                if (!isAutoTripEnd) {
                    if (obd2Packet_Current.getFakeState()) {
                        TripObj.lastPacketDate = Utils.currentTripObj.getStartTimeStamp();
                    } else {
                        TripObj.lastPacketDate = new Date();
                    }
                }

                // Each packet that is not an end of trip cancels and re-sets the trip-end alarm
                // with 660, pushing it back, and records a provisional end on the saved trip.
                if (!obd2Packet_Current.isEndOfTrip()) {
                    TripEndAlarmManagerBroadcastReceiver.cancelAlarm(this);
                    TripEndAlarmManagerBroadcastReceiver.setAlarm(this, 660);

                    if (Utils.currentTripObj != null) {
                        Utils.currentTripObj.endThisTripBeforeAutoEndTimer7(new Date(), isStartStopUnit, obd2Packet_Current);
                        TripUtils.saveCurrentTripObjToPref(this);
                    }
                } else if (obd2Packet_Current.isEndOfTrip() && isStartStopUnit && !isAutoTripEnd) {
                    TripEndAlarmManagerBroadcastReceiver.cancelAlarm(this);
                    TripEndAlarmManagerBroadcastReceiver.setAlarm(this, 120);
                    OBD2Helper.isStartStopRun = true;

                    if (Utils.currentTripObj != null) {
                        Utils.currentTripObj.endThisTripBeforeAutoEndTimer2(new Date(), obd2Packet_Current, true);
                        TripUtils.saveCurrentTripObjToPref(this);
                    }
                }

            } catch (Exception e) {
                // Failures in the trip bookkeeping are logged, and processing still continues to
                // the message step below.
                e.printStackTrace();
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in OBD2PacketService.onHandleIntent() " + e.getMessage());
            }
            // A start-stop unit that stopped the engine (or is still in a start-stop run) waits for the end alarm
            if (isStartStopUnit && !isAutoTripEnd && (obd2Packet_Current.isEndOfTrip() || OBD2Helper.isStartStopRun)) {

                // A packet that is not an end of trip during a run clears the run; in this branch
                // the packet is neither applied to the trip nor queued.
                if (isStartStopUnit && !obd2Packet_Current.isEndOfTrip() && OBD2Helper.isStartStopRun) {
                    OBD2Helper.isStartStopRun = false;
                }
            } else {

                // Status reports are queued only when they carry error codes, an engine light or a
                // panic press; every other message type is always queued.
                OBD2Helper.updateTripObj(obd2Packet_Current, this, isAutoTripEnd, isStartStopUnit);

                if (OBD2Helper.getMessageDataType(obd2Packet_Current) != MessageDataType.MESSAGE_STATUS_REPORT ||
                        (obd2Packet_Current.getErrorCodes() != null && obd2Packet_Current.getErrorCodes().length > 0) ||
                        obd2Packet_Current.isEngineLightIsOn() || obd2Packet_Current.isPanicButtonPressed()) {
                    OBD2Helper.addVehicleMessageToQueue(OBD2Helper.getVehicleMessage(obd2Packet_Current, this), this);
                }

                if (OBD2Helper.getMessageDataType(obd2Packet_Current) == MessageDataType.MESSAGE_STATUS_REPORT) {
                    // Status reports restart GPS updates with the no-CAN argument set to false.
                    Utils.StartGPSLocationUpdate(this, false);
                }
                //save updates at once if isEndOfTrip
                if (obd2Packet_Current.isEndOfTrip()) {
                    TripEndAlarmManagerBroadcastReceiver.cancelAlarm(this);
                    if (isStartStopUnit && isAutoTripEnd) {
                        OBD2Helper.isStartStopRun = false;
                    }

                    // Example: an end-of-trip packet with trip number 8 sets lastTripNumber to 7.
                    Utils.lastTripNumber = obd2Packet_Current.getTripNumber() - 1; //set lastTripNumber so that next packet tripNumber be in order

                    Utils.setPreferences_String(this, "CURRENT_VIN", obd2Packet_Current.getVinString() == null ? "" : obd2Packet_Current.getVinString());
                    Utils.setPreferences_String(this, "KEY_CURRENT_UnitID", obd2Packet_Current.getUnitID()); //set current unitID

                    // The GID is read from SQLite here because the profile loaded earlier may have
                    // been null.
                    String currentVehicleGID = VehicleProfileDAO.getVehicleGIDbyVINFromSQLite(obd2Packet_Current.getVinString(), obd2Packet_Current.getUnitID(), this);

                    Utils.setPreferences_String(this, "KEY_CURRENT_GID", currentVehicleGID); //set current vehicle GID

                    // The trip and the last packet are cleared both in memory and in preferences,
                    // so the next request finds no open trip and no previous packet.
                    Utils.currentTripObj = null;
                    Utils.setPreferences_String(this, "CURRENT_TRIP_OBJECT", null); //clear current trip in pref
                    Utils.setPreferences_String(this, "KEY_LAST_OBD_PACKET_OBJECT", null); //clear last obd2Packect object in pref
                    Utils.getMemberVehiclesFromServer(this);
                    Utils.sendKeepALiveToServer(this);
                }
            }
        }
    }

}
