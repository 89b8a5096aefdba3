/*
 * Handles incoming text messages. It joins the body of every PDU in the broadcast and forwards the
 * text to ProcessIncomingSMSService. When a trip is in progress and the SMS_WHILE_DRIVING
 * preference is on, it also texts the sender an auto-answer and reports a blocked-text event to
 * UserFusepointsActionService. The trip and the club profile come from the shared Utils fields, or
 * from JSON saved in preferences, and whatever is loaded is cached back into Utils.
 * Utils.countSmsToSenderPerTrip allows one reply per sender. Forwarding and auto-answer each have
 * their own try/catch, so a failure in forwarding does not stop the auto-answer stage.
 */
package com.telnovia.g2.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.telnovia.g2.core.ProcessIncomingSMSService;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.user.fusepoints.UserFusepointsActionService;
import com.telnovia.g2.core.user.fusepoints.UserFusepointsEventEnum;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubInfoForMemberContract;
import com.telnovia.utilsCommon.UtilsCommon;

public class IncomingSmsReceiver extends BroadcastReceiver
{
    /**
     * Obtained once, when the receiver is built, and used only to send the auto-answer.
     */
    final SmsManager sms = SmsManager.getDefault();

    @Override
    public void onReceive(Context context, Intent intent)
    {

        // Retrieves a map of extended data from the intent.
        final Bundle bundle = intent.getExtras();

        Utils.saveToLog(LogTypeEnum.DEBUG, "Start IncomingSmsReceiver.onReceive()");

        try
        {
            if (bundle != null)
            {
                // This placeholder stays in place when the bundle carries no PDUs, and it then
                // flows into the auto-answer checks below.
                String senderPhoneNumber = "1";

                try
                {
                    final Object[] pdusArr = (Object[]) bundle.get("pdus");
                    String message = "";
                    // A long text arrives split over several PDUs. The bodies are appended in
                    // order, so "Hel" then "lo" gives "Hello". The sender kept is the one from the
                    // last PDU.
                    for (int i = 0; i < (pdusArr != null ? pdusArr.length : 0); i++)
                    {
                        SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusArr[i]);
                        senderPhoneNumber = currentMessage.getDisplayOriginatingAddress();
                        message += currentMessage.getDisplayMessageBody();
                    } // for loop

                    //send message to processing service
                    if (pdusArr != null)
                    {
                        Intent processingServiceIntent = new Intent(context, ProcessIncomingSMSService.class);
                        processingServiceIntent.putExtra("INCOMING_SMS_STRING", message);
                        context.startService(processingServiceIntent);
                    }
                }

                catch (Exception e) {
                    Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in IncomingSmsReceiver.onReceive(): " + e.getMessage());
                }

                try {

                    //check if we are while driving
                    if(Utils.currentTripObj == null)
                    {
                        String tripObjectStr = Utils.getPreferences_String(context, "CURRENT_TRIP_OBJECT", "");
                        if(UtilsCommon.isEmpty(tripObjectStr) == false)
                        {
                            Utils.currentTripObj = (TripObj) GSONUtilsClass.stringToObject(tripObjectStr, TripObj.class, "dd-MM-yyyy HH:mm:ss");
                        }
                    }

                    if(Utils.currentTripObj != null)
                    {
                        //our driving mode is enabled and we are currently driving
                        if(Utils.getPreferences_Boolean(context, "SMS_WHILE_DRIVING", true))
                        {
                            String clubPhoneNumber = null;

                            // The club profile comes from the cache, or else from saved JSON. With
                            // neither, clubPhoneNumber stays null, so no reply is sent below, but
                            // the points event still starts.
                            if (Utils.clubInfoForMember == null)
                            {
                                String clubInfo_str = Utils.getPreferences_String(context, "KEY_CLUB_PROFILE_OBJECT", "");
                                if (clubInfo_str == null || clubInfo_str.equals("")) {
                                    //no saved club profile
                                } else {
                                    Utils.clubInfoForMember = (ClubInfoForMemberContract) GSONUtilsClass.stringToObject(clubInfo_str, ClubInfoForMemberContract.class);
                                    clubPhoneNumber = Utils.clubInfoForMember.MainPhoneNumber;
                                }

                            }
                            else {
                                clubPhoneNumber = Utils.clubInfoForMember.MainPhoneNumber;
                            }

                            // For US clubs the stored number is cut down to digits. For example
                            // "(555) 123-4567" becomes "5551234567", so the contains check below
                            // matches a sender shown as "+15551234567".
                            if(clubPhoneNumber != null)
                                if (Utils.clubInfoForMember.Country.equalsIgnoreCase("US"))
                                    clubPhoneNumber = clubPhoneNumber.replaceAll("[^0-9]","");

                            String autoAnswerText = Utils.getPreferences_String(context, "SMS_AUTO_ANSWER_TEXT", context.getString(R.string.preferences_sms_auto_answer_while_driving_text));

                            // The reply is skipped for the fixed number, for a sender whose number
                            // appears in the club's English name, and for a sender whose number
                            // contains the club number.
                            if (clubPhoneNumber != null && senderPhoneNumber.equals("+12025550100") == false &&
                                    Utils.clubInfoForMember.ClubNameEng.contains(senderPhoneNumber) == false
                                    && senderPhoneNumber.contains(clubPhoneNumber) == false
                                ) // do not answer telnovia incoming text or club incoming text
                            {

                                // The set holds the senders already answered during this trip. The
                                // add runs after the send, so if sendTextMessage throws, the
                                // sender is not recorded and can still be answered on a later
                                // text.
                                if (!Utils.countSmsToSenderPerTrip.contains(senderPhoneNumber))
                                {
                                    sms.sendTextMessage(senderPhoneNumber, null, autoAnswerText, null, null);
                                    Utils.countSmsToSenderPerTrip.add(senderPhoneNumber);
                                    Utils.saveToLog(LogTypeEnum.DEBUG, "IncomingSmsReceiver.onReceive():  Sent  auto answer sms to sender: " + senderPhoneNumber);
                                }
                                else
                                    Utils.saveToLog(LogTypeEnum.DEBUG, "IncomingSmsReceiver.onReceive(): We don't send more than 1 auto answer sms to same sender: " + senderPhoneNumber);
                            }

                            // Starts for every text received while driving with the preference on,
                            // whether or not a reply went out. The event is passed as its enum
                            // ordinal, so reordering UserFusepointsEventEnum changes the number
                            // the service receives.
                            Intent cafIntent = new Intent(context, UserFusepointsActionService.class);
                            cafIntent.putExtra("CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE", UserFusepointsEventEnum.POSITIVE_TEXT_BLOCKED_EVENT.ordinal());
                            context.startService(cafIntent);
                        }
                    }

                }
                catch (Exception e)
                {
                    Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in IncomingSmsReceiver.onReceive() Main TryCatch: " + e.getMessage());
                }

            }

        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in IncomingSmsReceiver.onReceive() Main TryCatch: " + e.getMessage());

        }

    }
}
