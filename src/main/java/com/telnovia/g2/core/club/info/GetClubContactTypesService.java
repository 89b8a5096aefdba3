/*
 * Fetches a ticket as XML from the server through the shared client and broadcasts it under
 * ACTION_GET_CLUB_CONTACT_TYPES_FROM_SERVER. The request needs the connected flag, a client, and a
 * member ID in Utils.memberProfileObject; the group ID comes from preferences and defaults to
 * empty. IntentService handles intents one at a time on a worker thread, so the two-second wait
 * below blocks only that thread.
 */
package com.telnovia.g2.core.club.info;

import android.app.IntentService;
import android.content.Intent;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.utilsCommon.UtilsCommon;

public class GetClubContactTypesService extends IntentService {

    public final static String ACTION_GET_CLUB_CONTACT_TYPES_FROM_SERVER = "ACTION_GET_CLUB_CONTACT_TYPES_FROM_SERVER";
    public final static String EXTRA_CLUB_CONTACT_TYPES_FROM_SERVER = "EXTRA_CLUB_CONTACT_TYPES_FROM_SERVER";


    public GetClubContactTypesService() {
        super("GetClubContactTypesService");

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Utils.saveToLog(LogTypeEnum.DEBUG,"GetClubContactTypesService.onHandleIntent() started.");
            // Stays null when offline, with no client, with no member ID, or when the request
            // throws; the broadcast still goes out carrying null.
            String ticketXMLResult = null;
            if (Utils.isConnected ) {
                TelnoviaClient fpc = Utils.getTelnoviaClient(GetClubContactTypesService.this);
                if (fpc != null) {
                    try {
                        boolean validBool = false;
                        // The acknowledge flag stays false when the intent is null or the extra is
                        // absent.
                        if( intent!=null && intent.getBooleanExtra("IS_ACKNOWLEDGE_TICKET", false) ) {
                            validBool = true;
                        }

                        if (Utils.memberProfileObject != null && !UtilsCommon.isEmpty(Utils.memberProfileObject.ID)) {
                             ticketXMLResult =  fpc.getTicket(Utils.memberProfileObject.ID, Utils.getPreferences_String(GetClubContactTypesService.this, "KEY_CURRENT_GID", ""), validBool);
                        } else {
                            // Wait for the member ID to become available
                            Utils.saveToLog(LogTypeEnum.DEBUG,"GetClubContactTypesService.onHandleIntent(): Utils.memberProfileObject.ID = null");
                            // One retry only: if the ID is still missing after 2000 ms, no request
                            // is made.
                            Thread.sleep(2000L);

                            if (Utils.memberProfileObject != null && !UtilsCommon.isEmpty(Utils.memberProfileObject.ID)) {
                                ticketXMLResult =  fpc.getTicket(Utils.memberProfileObject.ID, Utils.getPreferences_String(GetClubContactTypesService.this, "KEY_CURRENT_GID", ""), validBool);
                            }
                        }

                    }
                    catch (Exception e) {
                        Utils.saveToLog(LogTypeEnum.EXCEPTION,"EXCEPTION in GetClubContactTypesService.onHandleIntent(): " + e.getMessage());
                    }

                } else Utils.saveToLog(LogTypeEnum.DEBUG, "GetClubContactTypesService.onHandleIntent(): fpc = null");
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "GetClubContactTypesService.onHandleIntent(): Phone not connected. cannot process queue");

            }

            // Sent whatever the outcome of the inner steps, so listeners should treat a null extra
            // as no result.
            sendBroadcastToRequester(GetClubContactTypesService.ACTION_GET_CLUB_CONTACT_TYPES_FROM_SERVER, ticketXMLResult);

        }catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION,"EXCEPTION in GetClubContactTypesService.onHandleIntent(): " + e.getMessage());
        }
    }

    private void sendBroadcastToRequester(String do_action, String ticketXMLResult ) {

        Intent broadcastIntent = new Intent(do_action);
        broadcastIntent.putExtra(EXTRA_CLUB_CONTACT_TYPES_FROM_SERVER, ticketXMLResult);
        sendBroadcast(broadcastIntent);
    }


}
