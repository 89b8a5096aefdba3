/*
 * Holds an in-memory first-in, first-out queue of QueueElementObject requests and starts
 * QueueProcessingService each time one is added, so the service can reach pending work through
 * getQueue(). Outside callers use the static initIfNeedAndAddQueueElement, which creates the
 * shared instance kept in Utils.messagesQueue on first use and then adds to it. Before the service
 * is started, vehicle trip-end messages are also copied into a separate retry store via
 * RetryEndTripUtils, unless the application beacon mode is YOTI. Of the string constants, only
 * VEHICLE_MESSAGE_TYPE is read in this file.
 */
package com.telnovia.g2.core;

import android.content.Context;
import android.content.Intent;

import com.telnovia.g2.core.enums.BeaconType;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.utils.RetryEndTripUtils;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;

import java.util.LinkedList;
import java.util.Queue;

public class MainMessagesQueue {

    /**
     * Left null by its initializer and set by initQueue in the constructor; a LinkedList has no
     * capacity bound, so add returns true unless it throws.
     */
    private Queue<QueueElementObject> messagesQueueList = null;
    public static final int MAX_RETRY_NUMBER = 5;
    public static final int MAX_END_TRIP_RETRY_NUMBER = 8;

    /**
     * Keys for Intent and Bundle extras; VEHICLE_MESSAGE_TYPE is looked up as an int key by
     * isRetryEndTripRequest.
     */
    public static final String QUEUE_MESSAGE_TYPE = "QUEUE_MESSAGE_TYPE";
    public static final String VEHICLE_MESSAGE_GSON = "VEHICLE_MESSAGE_GSON";
    public static final String VEHICLE_MESSAGE_TYPE = "VEHICLE_MESSAGE_TYPE";
    public static final String ACCIDENT_DATA_HW_EXTRA = "ACCIDENT_DATA_HW_EXTRA";
    public static final String ACCIDENT_HW_TIME_STAMP_EXTRA = "ACCIDENT_HW_TIME_STAMP_EXTRA";
    public static final String QUEUE_ACTION = "QUEUE_ACTION";
    public static final String QUEUE_ACTION_CONNECTION_ERROR = "QUEUE_ACTION_CONNECTION_ERROR";
    public static final String QUEUE_MESSAGE_RESULT = "QUEUE_MESSAGE_RESULT";


    public static final String USER_PHONE_NUMBER = "USER_PHONE_NUMBER";

    /**
     * Used to start QueueProcessingService, to read the beacon mode and to reach the retry store,
     * so it must be non-null before any element is added.
     */
    Context context = null;

    /**
     * The field initializer has already set the queue to null when this runs, so the null check
     * passes and initQueue builds an empty list.
     */
    public MainMessagesQueue(Context context) {

        this.context = context;
        if (messagesQueueList == null) {
            if (initQueue()) {
                Utils.saveToLog(LogTypeEnum.DEBUG, "MainMessagesQueue initiated");
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "Error initiating MainMessagesQueue");
            }
        }
    }


    /**
     * Replaces the queue with a new empty list, dropping anything it held; addQueueElement calls
     * it again only if the queue is null.
     */
    private boolean initQueue() {
        messagesQueueList = new LinkedList<>();
        return true;
    }

    public static final String QUEUE_STORE_TRIP_JSON = "QUEUE_STORE_TRIP_JSON";
    public static final String QUEUE_STORE_TRIP_VEHICLE_ID = "QUEUE_STORE_TRIP_VEHICLE_ID";
    public static final String QUEUE_STORE_TRIP_TRIP_ID = "QUEUE_STORE_TRIP_TRIP_ID";



    public static final String QUEUE_MESSAGE_TYPE_STORE_TRIP = "QUEUE_MESSAGE_TYPE_STORE_TRIP";

    public static final String QUEUE_MESSAGE_TYPE_GET_OEMs_FROM_SERVER_MESSAGE = "QUEUE_MESSAGE_TYPE_GET_OEMs_FROM_SERVER_MESSAGE";
    public static final String QUEUE_MESSAGE_TYPE_GET_YEARs_FROM_SERVER_MESSAGE = "QUEUE_MESSAGE_TYPE_GET_YEARs_FROM_SERVER_MESSAGE";
    public static final String QUEUE_MESSAGE_TYPE_GET_MODELs_FROM_SERVER_MESSAGE = "QUEUE_MESSAGE_TYPE_GET_MODELs_FROM_SERVER_MESSAGE";
    public static final String QUEUE_MESSAGE_TYPE_GET_TRIMMs_FROM_SERVER_MESSAGE = "QUEUE_MESSAGE_TYPE_GET_TRIMMs_FROM_SERVER_MESSAGE";
    public static final String QUEUE_MESSAGE_TYPE_SET_PREVENTIVE_SCHEDULE_TO_SERVER_MESSAGE = "QUEUE_MESSAGE_TYPE_SET_PREVENTIVE_SCHEDULE_TO_SERVER_MESSAGE";

    public static final String EXTRA_KEY_ARCHIVED_PLATE = "EXTRA_KEY_ARCHIVED_PLATE";
    public static final String EXTRA_KEY_ARCHIVED_VEHICLE = "EXTRA_KEY_ARCHIVED_VEHICLE";
    public static final String EXTRA_MEMBER_BEHAVIOR_ANALYTIC_VALUES = "EXTRA_MEMBER_BEHAVIOR_ANALYTIC_VALUES";

    public static final String MEMBER_TRIP_LIST_EXTRA_CLUB_ID = "MEMBER_TRIP_LIST_EXTRA_CLUB_ID";
    public static final String MEMBER_TRIP_LIST_EXTRA_MEMBER_ID = "MEMBER_TRIP_LIST_EXTRA_MEMBER_ID";
    public static final String MEMBER_TRIP_LIST_EXTRA_VIN = "MEMBER_TRIP_LIST_EXTRA_VIN";
    public static final String MEMBER_TRIP_LIST_EXTRA_DATE_FROM = "MEMBER_TRIP_LIST_EXTRA_DATE_FROM";
    public static final String MEMBER_TRIP_LIST_EXTRA_DATE_TO = "MEMBER_TRIP_LIST_EXTRA_DATE_TO";

    public static final String RESULT_EXTRA_MEMBER_PREFERRED_FUNCTIONS = "RESULT_EXTRA_MEMBER_PREFERRED_FUNCTIONS";
    public static final String RESULT_EXTRA_CLUB_PROFILE = "RESULT_EXTRA_CLUB_PROFILE";
    public static final String RESULT_EXTRA_MEMBER_PROFILE = "RESULT_EXTRA_MEMBER_PROFILE";
    public static final String RESULT_EXTRA_MEMBER_VINS = "RESULT_EXTRA_MEMBER_VINS";
    public static final String RESULT_EXTRA_MEMBER_VINS_WITH_ARCH = "RESULT_EXTRA_MEMBER_VINS_WITH_ARCH";
    public static final String RESULT_EXTRA_CLUB_MEMBER_MESSAGES = "RESULT_EXTRA_CLUB_MEMBER_MESSAGES";
    public static final String RESULT_EXTRA_CLUB_TERMS_OF_USE_STRING = "RESULT_EXTRA_CLUB_TERMS_OF_USE_STRING";
    public static final String RESULT_EXTRA_OEMs = "RESULT_EXTRA_OEMs";
    public static final String RESULT_EXTRA_YEARs = "RESULT_EXTRA_YEARs";
    public static final String RESULT_EXTRA_MODELs = "RESULT_EXTRA_MODELs";
    public static final String RESULT_EXTRA_TRIMMs = "RESULT_EXTRA_TRIMMs";
    public static final String RESULT_EXTRA_SMS_REGISTRATION_REQUEST = "RESULT_EXTRA_SMS_REGISTRATION_REQUEST";
    public static final String RESULT_EXTRA_IF_SHOW_ADD_CAR_FORM = "RESULT_EXTRA_IF_SHOW_ADD_CAR_FORM";
    public static final String RESULT_EXTRA_MEMBER_PROFILE_MOBILE_SETTINGS = "RESULT_EXTRA_MEMBER_PROFILE_MOBILE_SETTINGS";
    public static final String RESULT_EXTRA_ABOUT_STRING = "RESULT_EXTRA_ABOUT_STRING";
    public static final String RESULT_EXTRA_ADD_CAR_TO_DRIVER = "RESULT_EXTRA_ADD_CAR_TO_DRIVER";
    public static final String RESULT_EXTRA_NEW_VIN = "RESULT_EXTRA_NEW_VIN";
    public static final String RESULT_EXTRA_UPDATED_VIN = "RESULT_EXTRA_UPDATED_VIN";
    public static final String RESULT_EXTRA_ACCIDENT_DATA_HW_EXTRA = "RESULT_EXTRA_ACCIDENT_DATA_HW_EXTRA";
    public static final String RESULT_EXTRA_UPDATED_VEHICLE_IMAGE = "RESULT_EXTRA_UPDATED_VEHICLE_IMAGE";
    public static final String RESULT_EXTRA_IS_FORCE_PROMPT = "RESULT_EXTRA_IS_FORCE_PROMPT";
    public static final String RESULT_EXTRA_MEMBER_TRIP_LIST_EXTRA = "RESULT_EXTRA_MEMBER_TRIP_LIST_EXTRA";
    public static final String RESULT_EDMUNDS_DATA = "RESULT_EDMUNDS_DATA";


    /**
     * Appends the element, logs, copies trip-end messages to the retry store and then starts the
     * service, in that order. A null element is only logged and still returns true, because result
     * keeps its initial value. An exception from the retry check or from startService returns
     * false even though the element is already in the queue.
     */
    private boolean addQueueElement(QueueElementObject elementObject) {
        boolean result = true;

        try {
            if (messagesQueueList == null)
                initQueue();

            if (elementObject != null) {
                result = this.messagesQueueList.add(elementObject);
                if (result) {
                    Utils.saveToLog(LogTypeEnum.DEBUG, "MainMessagesQueue.addQueueElement() object added to queue. type: " + elementObject.requestType + "; action: " + elementObject.requestAction);
                    Utils.saveToLog(LogTypeEnum.DEBUG, "MainMessagesQueue.addQueueElement() queue size is " + this.messagesQueueList.size());
                    // Runs before triggerQueue, so if it throws, the service is not started for
                    // this element and the caller gets false.
                    checkIfNeedToAddToRetryEndTrips(elementObject);
                    triggerQueue();
                } else {
                    Utils.saveToLog(LogTypeEnum.DEBUG, "MainMessagesQueue.addQueueElement() object NOT added to queue. action: " + elementObject.requestAction);
                }
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "MainMessagesQueue.addQueueElement() bundle is NULL");
            }
        } catch (Exception e) {
            result = false;
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "MainMessagesQueue.addQueueElement() error: " + e.getMessage());
        }

        return result;
    }


    /**
     * Copies the element to the retry store only when isRetryEndTripRequest accepts it; other
     * elements live only in the in-memory queue.
     */
    private void checkIfNeedToAddToRetryEndTrips(QueueElementObject elementObject){
        Utils.saveToLog(LogTypeEnum.DEBUG, "checkIfNeedToAddToRetryEndTrips start");
        if (isRetryEndTripRequest(elementObject, context)){
            RetryEndTripUtils.putElementInRetryEndTripQueue(context, elementObject);
        }
    }

    /**
     * Returns true only when the beacon mode is not YOTI, the request type is SEND_VEHICLE_MESSAGE
     * and the bundle's VEHICLE_MESSAGE_TYPE int equals MESSAGE_TRIP_END.Value. For example, that
     * trip-end message gives true in any other mode and false in YOTI mode, and a
     * SEND_VEHICLE_MESSAGE without the key gives false. Both elementObject and its bundle are
     * dereferenced, so a null bundle on a SEND_VEHICLE_MESSAGE throws; inside addQueueElement that
     * is caught and turned into false.
     */
    public static boolean isRetryEndTripRequest(QueueElementObject elementObject, Context context){
        Utils.saveToLog(LogTypeEnum.DEBUG, "isRetryEndTripRequest start");
        if (Utils.getApplicationBeaconMode(context) != BeaconType.YOTI) {
            if (elementObject.requestType == RequestType.SEND_VEHICLE_MESSAGE) {
                if (elementObject.bundle.containsKey(VEHICLE_MESSAGE_TYPE)) {
                    int vehicleMessageType = elementObject.bundle.getInt(VEHICLE_MESSAGE_TYPE);
                    if (vehicleMessageType == MessageDataType.MESSAGE_TRIP_END.Value) { // vehicle end trip messages are also kept for retry
                        return true;
                    }
                }
            }
        }

        return false;
    }
    /**
     * Accepts every SEND_RETRY_VEHICLE_MESSAGE outside YOTI mode without looking at the bundle,
     * unlike isRetryEndTripRequest, which checks the message type.
     */
    public static boolean isRetryRetryEndTripRequest(QueueElementObject elementObject, Context context){
        Utils.saveToLog(LogTypeEnum.DEBUG, "isRetryEndTripRequest start");
        if (Utils.getApplicationBeaconMode(context) != BeaconType.YOTI) {
            if (elementObject.requestType == RequestType.SEND_RETRY_VEHICLE_MESSAGE) {
                return true;
            }
        }

        return false;
    }

    /**
     * The explicit intent carries no extras, so the element is not handed to the service directly;
     * it is reachable only through the queue. Each successful add sends one more start request.
     */
    private void triggerQueue() {
        Intent intent = new Intent(this.context, QueueProcessingService.class);
        this.context.startService(intent);
    }

    /**
     * Creates the shared queue through Utils.initMessageQueue when Utils.messagesQueue is null,
     * then adds to it and returns addQueueElement's result. This is the entry point for adding,
     * since addQueueElement is private.
     */
    public static boolean initIfNeedAndAddQueueElement(QueueElementObject elementObject, Context context) {
        if (Utils.messagesQueue == null) {
            Utils.saveToLog(LogTypeEnum.DEBUG, "***** initIfNeedAndAddQueueElement  Utils.messagesQueue is null!!!");
            Utils.initMessageQueue(context);
        }

        return Utils.messagesQueue.addQueueElement(elementObject);
    }

    /**
     * Returns the live list rather than a copy, so a caller that polls or clears it changes this
     * queue directly.
     */
    public Queue<QueueElementObject> getQueue() {
        return messagesQueueList;
    }

}
