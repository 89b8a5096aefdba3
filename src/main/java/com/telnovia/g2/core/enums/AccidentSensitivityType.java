package com.telnovia.g2.core.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * numVal is the id used by from() and getById(). levelLimit per level: LOW is 1400, MEDIUM is
 * 1000, HIGH is 0.
 */
public enum AccidentSensitivityType {
    LOW(0, 1400), MEDIUM(1, 1000), HIGH(2, 0);

    private static final Map<Integer, AccidentSensitivityType> _map = new HashMap<Integer, AccidentSensitivityType>();

    // populate the reverse lookup map
    static {
        for (AccidentSensitivityType type : AccidentSensitivityType.values()) {
            _map.put(type.numVal, type);
        }
    }
    // The numeric representation of the enum
    private int numVal;
    private int levelLimit;

    /**
     * A constant built this way would get numVal 0 and levelLimit 0, clashing with LOW in the map.
     */
    AccidentSensitivityType() {
    }

    AccidentSensitivityType(int numVal, int limit) {
        this.numVal = numVal;
        this.levelLimit = limit;
    }

    public int getNumVal() {
        return numVal;
    }

    public int getLevelLimit() {
        return levelLimit;
    }

    /**
     * Returns numVal boxed as an Integer.
     */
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

        AccidentSensitivityType selectedEnum = null;

        for (AccidentSensitivityType accidentSensitivity : AccidentSensitivityType.values()) {
            if (accidentSensitivity.getNumVal() == Id) {
                selectedEnum = accidentSensitivity;
                break;
            }
        }

        if (null == selectedEnum) {
            return null;
        }
        return selectedEnum.name();
    }

    /**
     * Returns null for an unknown id, e.g. from(3). getById does the same match by scanning
     * values() and returns the name.
     */
    public static AccidentSensitivityType from(int Id) {
        if (_map.containsKey(Id)) {
            return _map.get(Id);
        }
        return null;
    }
}
