/*
 * Numbers the processing states of a trip from -1 to 4 and turns a code back into a constant,
 * either by a name scan (getById) or through a map filled once in the static block (from).
 */
package com.telnovia.g2.core.enums;

import java.util.HashMap;
import java.util.Map;

public enum TripProcessStatus {
    PRE_PROCESSED(-1),
    UNPROCESSED(0),
    IN_PROGRESS(1),
    PROCESSED(2),
    NOT_STORED_IN_SERVER(3),
    NOT_VALID(4);

    private int numVal;
    private final static Map<Integer, TripProcessStatus> _map = new HashMap<Integer, TripProcessStatus>();

    TripProcessStatus() {
    }

    TripProcessStatus(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    public Object getVal() {
        return numVal;
    }


    public static String getById(int id) {
        TripProcessStatus[] myTypes = TripProcessStatus.values();
        for (TripProcessStatus pointType : myTypes) {
            if (pointType.getNumVal() == id) {
                return pointType.name();
            }
        }
        return null;
    }

    static {
        for (TripProcessStatus tripProcessStatus : TripProcessStatus.values()) {
            _map.put(tripProcessStatus.getNumVal(), tripProcessStatus);
        }
    }

    /**
     * from(-1) returns PRE_PROCESSED, while from(5) fails containsKey and returns null instead of
     * throwing.
     */
    public static TripProcessStatus from(int numVal) {
        return _map.containsKey(numVal) ? _map.get(numVal) : null;
    }
}
