/*
 * Lists request kinds, each with a numeric code and a retry flag, and maps codes back to
 * constants. Once the constants exist, the static block copies every one into _map under its code.
 * from answers with a map lookup, and getById answers with a linear scan that yields the name;
 * both return null for an unknown code.
 */
package com.telnovia.g2.core.enums;

import java.util.HashMap;
import java.util.Map;

public enum RequestType {
    /**
     * The second argument sets isRetryRequest; only this constant, the next two and
     * GET_CLUB_MEMBER_INFO pass true.
     */
    GET_USER_ID_BY_PHONE(0, true),
    SEND_VEHICLE_MESSAGE(1, true),
    SEND_RETRY_VEHICLE_MESSAGE(2, true),

    GET_OBD_ERROR_DESCRIPTION(3, false),
    DELETE_VEHICLE(4, false),
    STORE_TRIP(5, false),
    UPDATE_INSURANCE_OR_TEST(6, false),
    UPDATE_ODOMETER(7, false),
    UPDATE_IS_NO_CAN(8, false),
    UPDATE_CLUB_MEMBER_INFO(9, false),
    UPDATE_CLUB_MEMBER_MOBILE_SETTINGS(10, false),
    ADD_VEHICLE(11, false),
    UPDATE_VEHICLE(12, false),
    UPDATE_VEHICLE_IMAGE(13, false),
    GET_CLUB_MEMBER_INFO(14, true),
    GET_CLUB_PROFILE(15, false),
    GET_MEMBER_VEHICLES(16, false),
    GET_VEHICLES_BY_UNIT_ID_OR_VIN(17, false),
    GET_MEMBER_PREFERRED_FUNCTIONS(18, false),
    GET_ABOUT_INFO(19, false),
    UPDATE_MEMBER_BEHAVIOR_ANALYTICS(20, false),
    GET_CLUB_MEMBER_NOTIFICATION_MESSAGES(21, false),
    SEND_ACCIDENT_DATA_HW(22, false),
    ADD_OR_UPDATE_APPOINTMENT(23, false),
    GET_OEMS(24, false),
    GET_YEARS(25, false),
    GET_MODELS(26, false),
    /**
     * Codes jump from 26 to 29, so from(27) and from(28) return null, and getById also returns
     * null for them.
     */
    SEND_ROADSIDE_RECORD_ATTACHMENTS(29, false),
    GET_BENEFITS(30, false),
    ADD_DRIVER_TO_VEHICLE(31, false),
    GET_TRIPS_DATA(32, false),
    UPDATE_USER_APP_VERSION(33, false),
    IS_USER_APP_UPDATE_AVAILABLE(34, false),
    GET_MEMBER_INFO_BY_PHONE(35, false);




    /**
     * Keyed by numVal. If two constants ever shared a code, put would keep the later one while
     * getById would still return the earlier name.
     */
    private static final Map<Integer, RequestType> _map = new HashMap<Integer, RequestType>();
    private int numVal;
    private boolean isRetryRequest;

    RequestType(int numVal, boolean isRetryRequest) {
        this.numVal = numVal;
        this.isRetryRequest = isRetryRequest;
    }

    public int getNumVal() {
        return numVal;
    }

    public boolean isRetryRequest() {
        return isRetryRequest;

    }

    public static String getById(int id) {
        RequestType[] myTypes = RequestType.values();
        for (RequestType pointType : myTypes) {
            if (pointType.getNumVal() == id) {
                return pointType.name();
            }
        }
        return null;
    }

    static {
        for (RequestType requestType : RequestType.values()) {
            _map.put(requestType.getNumVal(), requestType);
        }
    }

    public static RequestType from(int numVal) {
        if (_map.containsKey(numVal))
            return _map.get(numVal);
        else return null;
    }
}
