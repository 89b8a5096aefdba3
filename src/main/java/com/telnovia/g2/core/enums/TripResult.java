/*
 * Codes the outcome of a trip as 0, 1 or 2, and converts codes back to constants either by a name
 * scan or by a map built once when the enum loads.
 */
package com.telnovia.g2.core.enums;

import java.util.HashMap;
import java.util.Map;

public enum TripResult {
    SUCCESS(0),
    WARNING(1),
    ENGINE_LIGHT(2);

    private int numVal;
    private final static Map<Integer, TripResult> _map = new HashMap<Integer, TripResult>();

    TripResult() {
    }

    TripResult(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    public Object getVal() {
        return numVal;
    }


    public static String getById(int id) {
        TripResult[] myTypes = TripResult.values();
        for (TripResult pointType : myTypes) {
            if (pointType.getNumVal() == id) {
                return pointType.name();
            }
        }
        return null;
    }

    static {
        for (TripResult tripResult : TripResult.values()) {
            _map.put(tripResult.getNumVal(), tripResult);
        }
    }

    /**
     * from(2) yields ENGINE_LIGHT, and any code outside 0 to 2 yields null.
     */
    public static TripResult from(int numVal) {
        return _map.containsKey(numVal) ? _map.get(numVal) : null;

    }
}
