/*
 * Gives each kind of trip point a fixed code from 0 to 12 and converts codes back to constants.
 * getById scans every constant and returns the matching name, while from reads a map filled once
 * by the static block. Both return null for a code no constant holds.
 */
package com.telnovia.g2.core.enums;

import java.util.HashMap;
import java.util.Map;

public enum PointType {
    START_TRIP(0),
    MID_TRIP(1),
    END_TRIP(2),
    WARNING(3),
    ERROR(4),
    ROAD_SIDE_STRESS(5),
    ROAD_SIDE_STRESS_HW(6),
    ROAD_SIDE_ACCIDENT_DETECTED(7),
    ROAD_SIDE_UNCOMMON_STOP(8),
    ROAD_SIDE_IRREGULAR_LOCATION(9),
    ROAD_SIDE_SENSORS(10),
    ROAD_SIDE_OTHER(11),
    MESSAGE_ROAD_SIDE_REQUEST(12);

    private int numVal;
    private static final Map<Integer, PointType> _map = new HashMap<Integer, PointType>();

    PointType() {
    }

    PointType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Returns the same number as getNumVal, boxed to an Integer because the return type is Object.
     */
    public Object getVal() {
        return numVal;
    }

    public static String getById(int id) {
        PointType[] myTypes = PointType.values();
        for (PointType pointType : myTypes) {
            if (pointType.getNumVal() == id) {
                return pointType.name();
            }
        }
        return null;
    }

    static {
        for (PointType pointType : PointType.values()) {
            _map.put(pointType.getNumVal(), pointType);
        }
    }

    /**
     * Example: from(5) returns ROAD_SIDE_STRESS, while from(13) finds no key and returns null.
     */
    public static PointType from(int numVal) {
        if (_map.containsKey(numVal))
            return _map.get(numVal);
        else return null;
    }
}
