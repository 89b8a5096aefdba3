/*
 * Holds string keys for metric records as public static fields of one class, grouped by comment
 * headings and by name prefix: menu selections, user actions and settings changes, big-circle
 * clicks, running totals, trip and section selections, point redemptions and point-earning events.
 * Each value is the exact text of its own field name, so the string used at runtime and the Java
 * identifier read the same. There are no methods, and callers read the fields directly through the
 * class name.
 */
package com.telnovia.g2.core.enums;

/**
 * Only static fields are declared, so nothing here depends on an instance, although the implicit
 * public constructor still allows one to be created.
 */
public class MetricTypes {

//    Menu
public static String METRIC_MENU_SELECTED_ROAD_SIDE_REQUEST                 ="METRIC_MENU_SELECTED_ROAD_SIDE_REQUEST";
    /**
     * Each value copies its field name character for character, so renaming a field without
     * editing its string would make the two read differently.
     */
    public static String METRIC_MENU_SELECTED_MEMBER_CARD                       ="METRIC_MENU_SELECTED_MEMBER_CARD";
    public static String METRIC_MENU_SELECTED_ADD_CAR                           ="METRIC_MENU_SELECTED_ADD_CAR";
    public static String METRIC_MENU_SELECTED_ADD_CAR_TO_DRIVER                 ="METRIC_MENU_SELECTED_ADD_CAR_TO_DRIVER";
    public static String METRIC_MENU_SELECTED_VIN_SELECT                        ="METRIC_MENU_SELECTED_VIN_SELECT";
    public static String METRIC_MENU_SELECTED_SETTINGS                          ="METRIC_MENU_SELECTED_SETTINGS";
    public static String METRIC_MENU_SELECTED_CREATE_TRIPS_REPORT               ="METRIC_MENU_SELECTED_CREATE_TRIPS_REPORT";

    /**
     * The blank line splits the menu keys into two runs. This second run (debug log, simulated
     * error codes and engine light, engine light reset, log out, profile) still falls under the
     * Menu heading.
     */
    public static String METRIC_MENU_SELECTED_SEND_DEBUG_LOG                    ="METRIC_MENU_SELECTED_SEND_DEBUG_LOG";
    public static String METRIC_MENU_SELECTED_SIMULATE_ERROR_CODES              ="METRIC_MENU_SELECTED_SIMULATE_ERROR_CODES";
    public static String METRIC_MENU_SELECTED_SIMULATE_ENGINE_LIGHT             ="METRIC_MENU_SELECTED_SIMULATE_ENGINE_LIGHT";
    public static String METRIC_MENU_SELECTED_RESET_ENGINE_LIGHT                ="METRIC_MENU_SELECTED_RESET_ENGINE_LIGHT";
    public static String METRIC_MENU_SELECTED_LOG_OUT                           ="METRIC_MENU_SELECTED_LOG_OUT";
    public static String METRIC_MENU_SELECTED_MEMBER_PROFILE                    ="METRIC_MENU_SELECTED_MEMBER_PROFILE";

//    USER ACTIONS
    public static String METRIC_USER_ACTION_MEMBER_CARD_EMAIL_CLUB              ="METRIC_USER_ACTION_MEMBER_CARD_EMAIL_CLUB";
    /**
     * Member card keys, one per action in the name: email, call, schedule an appointment, navigate
     * to the location and browse the web site.
     */
    public static String METRIC_USER_ACTION_MEMBER_CARD_CALL_CLUB               ="METRIC_USER_ACTION_MEMBER_CARD_CALL_CLUB";
    public static String METRIC_USER_ACTION_MEMBER_CARD_SCEHDULE_APPOINTMENT    ="METRIC_USER_ACTION_MEMBER_CARD_SCEHDULE_APPOINTMENT";
    public static String METRIC_USER_ACTION_MEMBER_CARD_NAVIGATE_TO_CLUB_LOCATION ="METRIC_USER_ACTION_MEMBER_CARD_NAVIGATE_TO_CLUB_LOCATION";
    public static String METRIC_USER_ACTION_MEMBER_CARD_BROWSE_CLUB_WEB_SITE       ="METRIC_USER_ACTION_MEMBER_CARD_BROWSE_CLUB_WEB_SITE";

    /**
     * Two settings keys carry the BIG_CIRCLE prefix. The day-to-day and error alert pair appears
     * again below with the APP_SETTINGS prefix as separate strings, so the two sets never compare
     * equal.
     */
    public static String METRIC_USER_ACTION_BIG_CIRCLE_SETTINGS_DAY_TO_DAY_ALERT   ="METRIC_USER_ACTION_BIG_CIRCLE_SETTINGS_DAY_TO_DAY_ALERT";
    public static String METRIC_USER_ACTION_BIG_CIRCLE_SETTINGS_ERROR_ALERT        ="METRIC_USER_ACTION_BIG_CIRCLE_SETTINGS_ERROR_ALERT";
    /**
     * Unlike its neighbours, this key has no USER_ACTION part, so selecting these strings by that
     * prefix leaves it out.
     */
    public static String METRIC_APP_STARTED_FROM_HOME                               ="METRIC_APP_STARTED_FROM_HOME";
    public static String METRIC_USER_ACTION_APP_SETTINGS_DAY_TO_DAY_ALERT         ="METRIC_USER_ACTION_APP_SETTINGS_DAY_TO_DAY_ALERT";
    public static String METRIC_USER_ACTION_APP_SETTINGS_ERROR_ALERT               ="METRIC_USER_ACTION_APP_SETTINGS_ERROR_ALERT";
    public static String METRIC_USER_ACTION_APP_SETTINGS_ENABLE_AUDIO_ON_HANDS_FREE ="METRIC_USER_ACTION_APP_SETTINGS_ENABLE_AUDIO_ON_HANDS_FREE";
    public static String METRIC_USER_ACTION_APP_SETTINGS_ENABLE_EMERGENCY_CONTACTS ="METRIC_USER_ACTION_APP_SETTINGS_ENABLE_EMERGENCY_CONTACTS";
    public static String METRIC_USER_ACTION_APP_SETTINGS_ENABLE_ONGOING_NOTIFICATION ="METRIC_USER_ACTION_APP_SETTINGS_ENABLE_ONGOING_NOTIFICATION";
    public static String METRIC_USER_ACTION_APP_SETTINGS_ENABLE_GPS               ="METRIC_USER_ACTION_APP_SETTINGS_ENABLE_GPS";
    public static String METRIC_USER_ACTION_TERMS_OF_USE                           ="METRIC_USER_ACTION_TERMS_OF_USE";
    public static String METRIC_USER_ACTION_HELP                                   ="METRIC_USER_ACTION_HELP";

    /**
     * More APP_SETTINGS keys, one per setting named: SMS handling while driving, accident
     * detection, the fuse points dialog, club SMS and email permission, storing trips and distance
     * units.
     */
    public static String METRIC_USER_ACTION_APP_SETTINGS_HANDLE_SMS_WHILE_DRIVING  ="METRIC_USER_ACTION_APP_SETTINGS_HANDLE_SMS_WHILE_DRIVING";
    public static String METRIC_USER_ACTION_APP_SETTINGS_KEY_DISABLE_ACCIDENT_DETECT ="METRIC_USER_ACTION_APP_SETTINGS_KEY_DISABLE_ACCIDENT_DETECT";
    public static String METRIC_USER_ACTION_APP_SETTINGS_SHOW_FUSEPOINTS_DIALOG   ="METRIC_USER_ACTION_APP_SETTINGS_SHOW_FUSEPOINTS_DIALOG";
    public static String METRIC_USER_ACTION_APP_SETTINGS_PERMIT_CLUB_SMS           ="METRIC_USER_ACTION_APP_SETTINGS_PERMIT_CLUB_SMS";
    public static String METRIC_USER_ACTION_APP_SETTINGS_PERMIT_CLUB_EMAIL         ="METRIC_USER_ACTION_APP_SETTINGS_PERMIT_CLUB_EMAIL";
    public static String METRIC_USER_ACTION_APP_SETTINGS_PERMIT_STORE_TRIPS        ="METRIC_USER_ACTION_APP_SETTINGS_PERMIT_STORE_TRIPS";
    public static String METRIC_USER_ACTION_APP_SETTINGS_DISTANCE_UNITS            ="METRIC_USER_ACTION_APP_SETTINGS_DISTANCE_UNITS";

    /**
     * Click keys for the big circle, one per state in the name: red, yellow, trip end and green.
     */
    public static String METRIC_USER_ACTION_BIG_CIRCLE_RED_CLICK   ="METRIC_USER_ACTION_BIG_CIRCLE_RED_CLICK";
    public static String METRIC_USER_ACTION_BIG_CIRCLE_YELLOW_CLICK   ="METRIC_USER_ACTION_BIG_CIRCLE_YELLOW_CLICK";
    public static String METRIC_USER_ACTION_BIG_CIRCLE_TRIP_END_CLICK ="METRIC_USER_ACTION_BIG_CIRCLE_TRIP_END_CLICK";
    public static String METRIC_USER_ACTION_BIG_CIRCLE_GREEN_CLICK ="METRIC_USER_ACTION_BIG_CIRCLE_GREEN_CLICK";

    /**
     * Keys naming two running totals, accumulated distance and trips per VIN; the string
     * identifies the figure, not its value.
     */
    public static String METRIC_TOTAL_ACCUMULATED_DISTANCE      ="METRIC_TOTAL_ACCUMULATED_DISTANCE";
    public static String METRIC_TOTAL_TRIPS_FOR_VIN             ="METRIC_TOTAL_TRIPS_FOR_VIN";

    public static String METRIC_SINGLE_TRIP_SELECTED            ="METRIC_SINGLE_TRIP_SELECTED";
    public static String METRIC_STRESS_BUTTON_HW            ="METRIC_STRESS_BUTTON_HW";
    /**
     * This is a different string from METRIC_MENU_SELECTED_ROAD_SIDE_REQUEST at the top, so a
     * roadside request chosen from actions and one chosen from the menu produce distinct keys.
     */
    public static String METRIC_ACTION_SELECTED_ROAD_SIDE_REQUEST            ="METRIC_ACTION_SELECTED_ROAD_SIDE_REQUEST";
    public static String METRIC_TRIP_HISTORY_FILTER             ="METRIC_TRIP_HISTORY_FILTER";


    /**
     * A deleted-trip key, followed by one key per app section selected: fuse points, trip history,
     * actions and map.
     */
    public static String METRIC_SINGLE_TRIP_DELETED           	="METRIC_SINGLE_TRIP_DELETED";
    public static String METRIC_APP_SELECTED_FUSEPOINTS         ="METRIC_APP_SELECTED_FUSEPOINTS";
    public static String METRIC_APP_SELECTED_TRIP_HISTORY       ="METRIC_APP_SELECTED_TRIP_HISTORY";
    public static String METRIC_APP_SELECTED_ACTIONS            ="METRIC_APP_SELECTED_ACTIONS";
    public static String METRIC_APP_SELECTED_MAP                ="METRIC_APP_SELECTED_MAP";

    /**
     * Redemption keys, one per reward in the name: tree, black tree and coupon.
     */
    public static String METRIC_FUSEPOINTS_REDEEM_TREE                          ="METRIC_FUSEPOINTS_REDEEM_TREE";
    public static String METRIC_FUSEPOINTS_REDEEM_BLACK_TREE                    ="METRIC_FUSEPOINTS_REDEEM_BLACK_TREE";
    public static String METRIC_FUSEPOINTS_REDEEM_COUPON                        ="METRIC_FUSEPOINTS_REDEEM_COUPON";

    /**
     * Point-earning event keys. Every value begins with METRIC_FUSEPOINTS_POSITIVE_ and ends with
     * _EVENT, so matching both affixes picks out exactly this group.
     */
    public static String METRIC_FUSEPOINTS_POSITIVE_TRIP_END_EVENT                          ="METRIC_FUSEPOINTS_POSITIVE_TRIP_END_EVENT";
    public static String METRIC_FUSEPOINTS_POSITIVE_TEXT_BLOCKED_EVENT                      ="METRIC_FUSEPOINTS_POSITIVE_TEXT_BLOCKED_EVENT";
    public static String METRIC_FUSEPOINTS_POSITIVE_ROAD_SIDE_REQUESTED_EVENT               ="METRIC_FUSEPOINTS_POSITIVE_ROAD_SIDE_REQUESTED_EVENT";
    public static String METRIC_FUSEPOINTS_POSITIVE_POSITIVE_ERROR_CODE_EVENT               ="METRIC_FUSEPOINTS_POSITIVE_POSITIVE_ERROR_CODE_EVENT";
    public static String METRIC_FUSEPOINTS_POSITIVE_NOTIFICATION_PICKED_EVENT               ="METRIC_FUSEPOINTS_POSITIVE_NOTIFICATION_PICKED_EVENT";
}
