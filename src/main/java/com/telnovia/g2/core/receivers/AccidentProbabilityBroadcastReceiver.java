/*
 * Reacts to an accident-probability broadcast by reporting it to a roadside service, opening the
 * accident screen for the user, and texting up to two emergency contacts. onReceive ignores every
 * other action and calls the three steps in that order. The SMS step reads the contacts, the
 * message text and, optionally, the current address from preferences and a location helper.
 */
package com.telnovia.g2.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.PointType;
import com.telnovia.g2.core.location.AddressModel;
import com.telnovia.g2.core.location.TakeCurrentAddress;
import com.telnovia.g2.core.roadside.AccidentDetectScreenActivity;
import com.telnovia.g2.core.roadside.RoadSideHandlerService;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;
import com.telnovia.utilsCommon.UtilsCommon;

public class AccidentProbabilityBroadcastReceiver extends BroadcastReceiver {

    /**
     * Obtained once per receiver instance and reused for every message sendSMS sends.
     */
    final SmsManager sms = SmsManager.getDefault();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        float probabilityOfAccident;

        // Any other or missing action is ignored without logging.
        if(action!= null && action.equals(Utils.ACCIDENT_PROBABILITY)) {

            // -1.0f marks a broadcast that carried no probability extra; it is forwarded
            // unchanged.
            probabilityOfAccident = intent.getFloatExtra(Utils.ACCIDENT_PROBABILITY_PERCENT, -1.0f);

            Utils.saveToLog(LogTypeEnum.DEBUG,"AccidentProbabilityBroadcastReceiver.onReceive(): ACCIDENT_PROBABILITY_PERCENT = "  + probabilityOfAccident);

            sendMessageToServer(context, probabilityOfAccident);
            sendMessageToUser(context, probabilityOfAccident, intent.getStringExtra(Utils.ACCIDENT_TYPE));
            sendSMS(context);
        }

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver context
     * rather than from an activity. Only the accident type extra is passed on.
     */
    public void sendMessageToUser(Context context, float probabilityOfAccident, String accidentCase) {

        Intent intentDialog = new Intent(context, AccidentDetectScreenActivity.class);
        intentDialog.putExtra(Utils.ACCIDENT_TYPE, accidentCase);
        intentDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentDialog);

    }

    /**
     * Enum values are sent as ordinals, so the receiving service must map them back by position;
     * reordering those enum constants changes what is sent. The member GUID and VIN default to ""
     * when not stored.
     */
    public void sendMessageToServer(Context context, float probabilityOfAccident) {

        try {
            Intent intent = new Intent(context, RoadSideHandlerService.class);
            intent.putExtra("KEY_CLUB_MEMBER_GUID", Utils.getPreferences_String(context, "KEY_CLUB_MEMBER_GUID", ""));
            intent.putExtra("CURRENT_VIN", Utils.getPreferences_String(context, "CURRENT_VIN", ""));
            intent.putExtra("ROADSIDE_TYPE", MessageDataType.ROAD_SIDE_ACCIDENT_DETECTED.ordinal());
            intent.putExtra("POINT_TYPE", PointType.ROAD_SIDE_ACCIDENT_DETECTED.ordinal());
            intent.putExtra(Utils.ACCIDENT_PROBABILITY_PERCENT, probabilityOfAccident);
            context.startService(intent);

        } catch (Exception ee) {
            ee.getStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AccidentProbabilityBroadcastReceiver.sendMessageToServer(): " + ee.getMessage());
        }

    }

    public void sendSMS(Context context) {

        // The emergency-contact feature defaults to enabled when the preference was never set.
        boolean isEnable_Emergency_Contacts = Utils.getPreferences_Boolean(context, "KEY_ENABLE_EMERGENCY_CONTACTS", true);

        if (isEnable_Emergency_Contacts) {

            // Two fixed slots, one per stored contact. Each contact array is read with size 2, and
            // element 1 is used as the phone number.
            String[] emergencyContactsPhone = new String[2];

            emergencyContactsPhone[0] = Utils.GetPreferences_Array_String(context, "KEY_FIRST_EMERGENCY_CONTACTS", 2)[1];
            emergencyContactsPhone[1] = Utils.GetPreferences_Array_String(context, "KEY_SECOND_EMERGENCY_CONTACTS", 2)[1];

            TakeCurrentAddress tca;
            AddressModel parts = null;

            // GPS defaults to enabled. When it is disabled, parts stays null and the messages
            // carry only the configured text.
            boolean gpsIsEnable = Utils.getPreferences_Boolean(context, "KEY_ENABLE_GPS", true);

            if (gpsIsEnable) {
                tca = new TakeCurrentAddress(context);
                parts =  tca.getAddressModel();
            }

            for(String phone : emergencyContactsPhone) {

                // A slot is skipped when it is null, empty, or still equal to the default contact
                // placeholder string, so unset contacts are never texted.
                if (phone != null && !phone.equals(context.getString(R.string.default_emergency_contact_txt)) && !UtilsCommon.isEmpty(phone)) {

                    String smsText = "";
                    String smsTextMaps = "";

                    // With an address, the first message carries the map and route links and the
                    // second carries the street, city, country and cities. Without one, both
                    // messages are just the configured text, so the same text is sent twice.
                    if (parts != null) {
                        smsText = Utils.getPreferences_String(context, "KEY_SMS_EMERGENCY_AUTO_MESSAGE_TEXT", context.getString(R.string.preferences_sms_emergency_auto_message_text)) + " " + parts.getUrl() + " for route " + parts.getUrl_route();
                        smsTextMaps = Utils.getPreferences_String(context, "KEY_SMS_EMERGENCY_AUTO_MESSAGE_TEXT", context.getString(R.string.preferences_sms_emergency_auto_message_text)) + " I'm here: " + parts.getAddress() + " " + parts.getCity() + " " + parts.getCountry() + " " + parts.getCities();

                    } else {
                        smsText = Utils.getPreferences_String(context, "KEY_SMS_EMERGENCY_AUTO_MESSAGE_TEXT", context.getString(R.string.preferences_sms_emergency_auto_message_text));
                        smsTextMaps = Utils.getPreferences_String(context, "KEY_SMS_EMERGENCY_AUTO_MESSAGE_TEXT", context.getString(R.string.preferences_sms_emergency_auto_message_text));
                    }

                    // divideMessage splits long text into SMS-sized parts. Both sends share one
                    // try, so if the first throws, the second is skipped for that phone, but the
                    // loop still moves on to the next contact.
                    try {
                        sms.sendMultipartTextMessage(phone, null, sms.divideMessage(smsText), null, null); //Send map link
                        sms.sendMultipartTextMessage(phone, null, sms.divideMessage(smsTextMaps), null, null); //Send address text

                        Utils.saveToLog(LogTypeEnum.DEBUG, "AccidentProbabilityBroadcastReceiver: sent emergency sms to phone: " +  phone);
                    } catch (Exception ex) {
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "AccidentProbabilityBroadcastReceiver: cant sent emergency sms to phone: " +  phone);
                    }
                }
            }

        }
    }
}
