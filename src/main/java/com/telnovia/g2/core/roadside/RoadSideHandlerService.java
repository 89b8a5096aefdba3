/*
 * Turns a roadside or accident trigger sent by Intent into a VehicleMessage on the app's outgoing
 * queue and, when a trip is in progress, records a matching point on that trip. onHandleIntent
 * copies the extras into instance fields and builds the message, adding a probability flag and a
 * GPS string when they apply. It drops a repeat accident report that comes within one minute, then
 * calls addVehicleMessageToQUEUE and updateCurrentTripObj in that order. The trip is the shared
 * static Utils.currentTripObj, which is restored from preferences when it is null and saved back
 * after each added point.
 */
package com.telnovia.g2.core.roadside;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.telnovia.deserializer.VehicleFlag;
import com.telnovia.g2.core.MainMessagesQueue;
import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.TripSinglePoint;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.MetricTypes;
import com.telnovia.g2.core.enums.PointType;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.location.GPSLocation;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.TripUtils;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * IntentService runs onHandleIntent on one worker thread, one Intent at a time, so each handling
 * call writes and reads the fields below before the next call starts.
 */
public class RoadSideHandlerService extends IntentService {


    /**
     * These fields hold the extras of the Intent being handled. A null Intent leaves whatever an
     * earlier call on this instance stored, or else these defaults.
     */
    String userID = "";
    String VIN = "";
    /**
     * -1F means no probability was supplied; onHandleIntent adds a vehicle flag only when the
     * value differs from it.
     */
    float probability = -1F;
    MessageDataType messageDataType;
    PointType  pointType;
    int roadsideTypeNum = -1;
    int pointTypeNum = -1;

    /**
     * 1*60*1000 = 60,000 ms, one minute. An accident point whose start time plus this window is
     * still later than now blocks another accident message.
     */
    private static long MAX_DURATION_BETWEEN_ACCIDENT_DETECTIONS = 1*60*1000;

    public RoadSideHandlerService() {
        super("RoadSideHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            userID = intent.getStringExtra("KEY_CLUB_MEMBER_GUID");
            VIN = intent.getStringExtra("CURRENT_VIN");
            probability = intent.getFloatExtra(Utils.ACCIDENT_PROBABILITY_PERCENT, -1F);
            roadsideTypeNum = intent.getIntExtra("ROADSIDE_TYPE", -1);
            pointTypeNum = intent.getIntExtra("POINT_TYPE", -1);
        }

        Utils.saveToLog(LogTypeEnum.DEBUG, "RoadSideHandler.onHandleIntent() started. User: " + userID + ", VIN: " + VIN);

        try {
            messageDataType = MessageDataType.from(roadsideTypeNum);
            // When no trip is held in memory, it is rebuilt from the JSON saved under
            // CURRENT_TRIP_OBJECT, parsing dates with the given pattern, so the duplicate check
            // and updateCurrentTripObj see the saved trip.
            if (Utils.currentTripObj == null){
                Utils.currentTripObj = (TripObj) GSONUtilsClass.stringToObject(Utils.getPreferences_String(this,
                        "CURRENT_TRIP_OBJECT", ""), TripObj.class, "dd-MM-yyyy HH:mm:ss");
            }

            VehicleMessage vm = new VehicleMessage(messageDataType);
            Date now = new Date();

            vm.uID = userID;
            vm.VIN = VIN;
            vm.VehicleID = Utils.getPreferences_String(this, "KEY_CURRENT_GID", "");
            // Start and end are the same instant because the message reports a single moment, not
            // a span.
            vm.tripStartTime = now;
            vm.tripEndTime = now;
            if (probability != -1F){
                // The probability is sent as text with an "f" suffix, so 0.87 becomes "0.87f". The
                // flag is named after the enum constant.
                VehicleFlag vehicleFlag = new VehicleFlag(messageDataType.name(), messageDataType, probability +"f");
                ArrayList<VehicleFlag> vehicleFlags = new ArrayList<>();
                vehicleFlags.add(vehicleFlag);

                vm.VehicleFlags = vehicleFlags;
            }

            //Check if needed GPS data
            boolean enableGPS = Utils.getPreferences_Boolean(this, "KEY_ENABLE_GPS", true);
            // GPS is on unless the preference was explicitly set to false.
            if (enableGPS) {
                vm.GpsLocation = new GPSLocation(this, false).getLocationString();
            }

            boolean needToAddMessageToQueue = true;
            // Example: an accident point stamped 12:00:00 and a detection at 12:00:45 give
            // 12:01:00 > 12:00:45, so nothing is queued; at 12:01:05 the message is queued. Points
            // with a null start time never block a message. Only accident messages are checked,
            // and isAppAccidentDetection is set even when the message is dropped.
            if (messageDataType == MessageDataType.ROAD_SIDE_ACCIDENT_DETECTED && Utils.currentTripObj != null) {
                for (TripSinglePoint singlePoint : Utils.currentTripObj.getTripPoints()) {
                    if (singlePoint.getPointType() == PointType.ROAD_SIDE_ACCIDENT_DETECTED
                        && singlePoint.getPointStartTimeStamp() != null
                        && singlePoint.getPointStartTimeStamp().getTime() + MAX_DURATION_BETWEEN_ACCIDENT_DETECTIONS > System.currentTimeMillis()) {
                    needToAddMessageToQueue = false;
                    break;
                }
                }
                vm.isAppAccidentDetection = true;
            }

            //Add request to queue
            if (needToAddMessageToQueue) {
                addVehicleMessageToQUEUE(now, GSONUtilsClass.objectToString(vm), vm.messageType);

                // The point is added only after queuing and only when a trip exists. A failure
                // inside updateCurrentTripObj is logged there and does not undo the queued
                // message.
                if (Utils.currentTripObj != null) {
                    updateCurrentTripObj(now, new GPSLocation(this, false));
                    Utils.saveToLog(LogTypeEnum.DEBUG, "RoadSideHandler: detected accident by phone");
                }
            }

        } catch (Exception ex) {
            // Any exception is logged and swallowed, so the service always finishes the Intent
            // normally.
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in RoadSideHandler: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Wraps the serialized message and its numeric type in a Bundle and hands it to
     * MainMessagesQueue as a roadside-result vehicle-message request, creating the queue first if
     * needed.
     */
    public void addVehicleMessageToQUEUE(Date timeStamp, String vehicleMessageJSON, int messageType) {

        try {
            String messageGSON = vehicleMessageJSON;
            int msgType = messageType;

            Bundle queueData=new Bundle();
            queueData.putString("VEHICLE_MESSAGE_GSON", messageGSON);
            queueData.putInt("VEHICLE_MESSAGE_TYPE", msgType);

            QueueElementObject obj = new QueueElementObject(RequestType.SEND_VEHICLE_MESSAGE, RequestAction.QUEUE_ACTION_VEHICLE_MESSAGE_ROAD_SIDE_RESULT, queueData);
            MainMessagesQueue.initIfNeedAndAddQueueElement(obj, this);


            // The metric timestamp is formatted with the device's default locale and time zone.
            Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_ACTION_SELECTED_ROAD_SIDE_REQUEST + ": " + new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()).format(timeStamp.getTime()) + " GMT");
        } catch (Exception ex) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in RoadSideHandler.addVehicleMessageToQUEUE: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Adds one point to Utils.currentTripObj, with the type from the intent's POINT_TYPE and time
     * now, then saves the trip to preferences. The caller must already have checked that the trip
     * is not null. With GPS off the point is placed at 0.0, 0.0.
     */
    public void updateCurrentTripObj(Date now, GPSLocation gpsData) {
        try {
            pointType = PointType.from(pointTypeNum);
            TripSinglePoint singlePoint = null;
            //Check if needed GPS data
            boolean enableGPS = Utils.getPreferences_Boolean(this, "KEY_ENABLE_GPS", true);
            if (enableGPS && gpsData != null) {
                singlePoint = new TripSinglePoint(now, now, pointType,
                    gpsData.getLocation().getLatitude(), gpsData.getLocation().getLongitude(),
                    "pointName", 0, this);
            } else {
                singlePoint = new TripSinglePoint(now, now, pointType, 0.0, 0.0, "pointName", 0, this);
            }
            // Adding the point before saving puts it in the saved copy, which the next accident
            // check scans.
            Utils.currentTripObj.addPoint(singlePoint);
            TripUtils.saveCurrentTripObjToPref(this);
        }
        catch (Exception ex) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in RoadSideHandler.updateCurrentTripObj: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
