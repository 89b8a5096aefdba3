package com.telnovia.g2.core.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * The ids 0 to 2 must stay unique, because the static map keeps only the last constant put for
 * each id.
 */
public enum BeaconType {

    YOTI(0), BEACON(1) ,WITHOUT_BEACON_AND_YOTI(2);

    private static final Map<Integer, BeaconType> _map = new HashMap<Integer, BeaconType>();

    // populate the reverse lookup map
    static {
        for (BeaconType type : BeaconType.values()) {
            _map.put(type.numVal, type);
        }
    }

    // The numeric representation of the enum
    private int numVal;

    /**
     * A constant built this way would get numVal 0, the same as YOTI.
     */
    BeaconType() {
    }

    BeaconType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    public Object getVal() {
        return numVal;
    }

    /**
     * Given a numeric value, this method returns the name of the corresponding enumerator.
     *
     * @param Id the numeric value of the enumerator to get.
     * @return the name of the enumerator requested, or null if none matches.
     */
    public static String getById(int Id) {

        BeaconType selectedEnum = null;

        for (BeaconType beaconStatus : BeaconType.values()) {
            if (beaconStatus.getNumVal() == Id) {
                selectedEnum = beaconStatus;
                break;
            }
        }

        if (null == selectedEnum) {
            return null;
        }
        return selectedEnum.name();
    }

    /**
     * Any id outside 0 to 2, e.g. from(5), returns null, so callers need a null check.
     */
    public static BeaconType from(int Id) {
        if (_map.containsKey(Id)) {
            return _map.get(Id);
        }
        return null;
    }
}
