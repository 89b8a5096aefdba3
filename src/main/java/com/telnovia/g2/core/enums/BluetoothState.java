package com.telnovia.g2.core.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Ids run from 0 to 2. from() and getById() return null for any other id.
 */
public enum BluetoothState {

    WAS_TURNED_OFF(0),
    WAS_TURNED_ON(1),
    FATAL_ERROR(2);

    private static final Map<Integer, BluetoothState> _map = new HashMap<Integer, BluetoothState>();

    // populate the reverse lookup map
    static {
        // Filled once at class initialisation. A duplicate numVal would replace the earlier entry.
        for (BluetoothState state : BluetoothState.values()) {
            _map.put(state.numVal, state);
        }
    }

    // The numeric representation of the enum
    private int numVal;

    BluetoothState() {
    }

    BluetoothState(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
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

        BluetoothState selectedEnum = null;

        for (BluetoothState state : BluetoothState.values()) {
            if (state.getNumVal() == Id) {
                selectedEnum = state;
                break;
            }
        }

        if (null == selectedEnum) {
            return null;
        }
        return selectedEnum.name();
    }

    public static BluetoothState from(int Id) {
        if (_map.containsKey(Id)) {
            return _map.get(Id);
        }
        return null;
    }
}
