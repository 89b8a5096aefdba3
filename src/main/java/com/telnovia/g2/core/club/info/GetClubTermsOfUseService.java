/*
 * Requests a club's terms of use from the server for the club ID in the CLUB_ID extra and
 * broadcasts the text under ACTION_GET_CLUB_TERMS_OF_USE_FROM_SERVER. Offline, the broadcast
 * carries the localized internet_error string instead. With no client, or when the request throws,
 * it carries an empty string. Intents are handled one at a time on the IntentService worker
 * thread.
 */
package com.telnovia.g2.core.club.info;

import android.app.IntentService;
import android.content.Intent;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class GetClubTermsOfUseService extends IntentService {

    public final static String ACTION_GET_CLUB_TERMS_OF_USE_FROM_SERVER = "ACTION_GET_CLUB_TERMS_OF_USE_FROM_SERVER";
    public final static String EXTRA_CLUB_TERMS_OF_USE_FROM_SERVER = "EXTRA_CLUB_TERMS_OF_USE_FROM_SERVER";

    public final static String CLUB_ID_KEY = "CLUB_ID";

    /**
     * Kept in fields, so each intent overwrites the client and club ID of the one before, and a
     * null intent reuses the previous club ID.
     */
    private TelnoviaClient fpc = null;
    String clubID = "";

    public GetClubTermsOfUseService() {
        super("GetClubTermsOfUseService");

    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if(intent!=null) {
                clubID = intent.getStringExtra(CLUB_ID_KEY);
            }

            Utils.saveToLog(LogTypeEnum.DEBUG,"GetClubTermsOfUseService.onHandleIntent() started.");
            // Default sent when no client is available or the request throws.
            String result = "";

            if (Utils.isConnected ) {
                fpc = Utils.getTelnoviaClient(GetClubTermsOfUseService.this);
                if (fpc != null) {
                    try {
                        result =  fpc.getClubTermsOfUse( clubID);

                    }
                    catch (Exception e) {
                        Utils.saveToLog(LogTypeEnum.EXCEPTION,"EXCEPTION in GetClubTermsOfUseService.onHandleIntent(): " + e.getMessage());
                    }
                }
                else Utils.saveToLog(LogTypeEnum.DEBUG, "GetClubTermsOfUseService.onHandleIntent(): fpc = null");
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "GetClubTermsOfUseService.onHandleIntent(): Phone not connected. cannot process queue");
                // Only the offline case sends a message text in place of terms content.
                result = getString(R.string.internet_error);
            }

            sendBroadcastToRequester(GetClubTermsOfUseService.ACTION_GET_CLUB_TERMS_OF_USE_FROM_SERVER, result);

        }catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION,"EXCEPTION in GetClubTermsOfUseService.onHandleIntent(): " + e.getMessage());
        }
    }


    private void sendBroadcastToRequester(String do_action, String clubTermsOfUseStr ) {

        Intent broadcastIntent = new Intent(do_action);
        broadcastIntent.putExtra(EXTRA_CLUB_TERMS_OF_USE_FROM_SERVER, clubTermsOfUseStr);
        sendBroadcast(broadcastIntent);
    }


}
