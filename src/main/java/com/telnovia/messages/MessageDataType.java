/*
 * Numbers the message, flag, event and push kinds the app handles, each constant carrying its int
 * code in Value. A static code-to-constant HashMap, built once when the class is initialized, lets
 * from turn a received code back into its constant with a single lookup.
 */
package com.telnovia.messages;

import java.util.HashMap;
import java.util.Map;

/**
 * Vehicle message, flag, event and push types. Value is the code on the wire; it equals the
 * ordinal, because ordinals sent in intents are read back through from.
 */
public enum MessageDataType {
    UNDEFINED(0),
    MESSAGE_TRIP_START(1),
    MESSAGE_TRIP_ON_GOING(2),
    MESSAGE_TRIP_END(3),
    MESSAGE_STATUS_REPORT(4),
    MESSAGE_STATUS_HW_PING(5),
    MESSAGE_ROAD_SIDE_REQUEST(6),
    MESSAGE_ENGINE_LIGHT_RESETED(7),
    ROAD_SIDE_STRESS(8),
    ROAD_SIDE_STRESS_HW(9),
    ROAD_SIDE_ACCIDENT_DETECTED(10),
    ROAD_SIDE_HELP(11),
    ACCIDENT_HELP(12),
    INTEGER(13),
    BOOLEAN(14),
    ENGINE_LIGHT(15),
    EngineLightOn(16),
    PREVENTIVE_ODOMETR(17),
    PREVENTIVE_IDLE_TIME(18),
    PREVENTIVE_ACCELERATION_CAR_EVENTS(19),
    PREVENTIVE_ENGINE_LOAD(20),
    ResetEngineLight(21),
    ResetErrorCodes(22),
    PUSH_RESET_ERROR_CODE(23),
    PUSH_RESET_ENGINE_LIGHT(24),
    PUSH_SEND_LOG_FILE(25),
    PUSH_TURN_BT_ON_RETENTION(26),
    PUSH_TURN_BT_ON_QRT_REPORT(27),
    PUSH_PREVENTIVE(28),
    PUSH_MEMBER_PROFILE_UPDATED(29),
    PUSH_MEMBER_VEHICLES_UPDATED(30),
    PUSH_SYS_EVT_RETENTION(31),
    PUSH_SYS_EVT_MEMBER(32),
    PUSH_SYS_EVT_CLUB(33),
    PUSH_SYS_EVT_MAINTENANCE(34),
    PUSH_SYS_EVT_FUSEPOINTS(35),
    PUSH_MEMBERSHIP_SUSPENDED(36),
    PUSH_ADD_NEW_CAR(37);

    public final int Value;
    /**
     * Filled by the static block below, which Java runs after all 38 constants are constructed, so
     * values() is complete by then.
     */
    private static final Map<Integer, MessageDataType> _map = new HashMap<Integer, MessageDataType>();

    MessageDataType(int value) {
        this.Value = value;
    }

    static {
        for (MessageDataType type : MessageDataType.values()) {
            // Keyed by Value, so a repeated code would leave only the later constant in the map;
            // the codes here run 0 to 37 with none repeated.
            _map.put(type.Value, type);
        }
    }

    /**
     * An unknown code gives null.
     */
    public static MessageDataType from(int code) {
        // The int is boxed to an Integer key: from(3) gives MESSAGE_TRIP_END, while from(38) or
        // from(-1) finds no entry.
        return _map.get(code);
    }
}
