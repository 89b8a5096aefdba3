/*
 * Fetches the club list for a locale from the server on the IntentService worker thread and
 * broadcasts the outcome as a single string. onHandleIntent reads the locale extra, asks the
 * client from Utils for the list only when Utils.isConnected is set, and passes whatever string it
 * ends with to sendBroadcastToRequester. That method wraps the string in an
 * ACTION_GET_CLUB_LIST_OF_CLUBS_FROM_SERVER intent. Receivers can tell outcomes apart only by the
 * string itself: the server reply, the internet_error text, or an empty string.
 */
package com.telnovia.g2.core.club.info;

import android.app.IntentService;
import android.content.Intent;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class GetListOfClubsService extends IntentService
{
    private final static String TAG = "GetListOfClubsService";

    private TelnoviaClient fpc = null;

    public static final String ACTION_GET_CLUB_LIST_OF_CLUBS_FROM_SERVER = "ACTION_GET_CLUB_LIST_OF_CLUBS_FROM_SERVER";
    public static final String EXTRA_LIST_OF_CLUBS_FROM_SERVER = "EXTRA_LIST_OF_CLUBS_FROM_SERVER";

    public GetListOfClubsService ()
    {
        super("GetListOfClubs");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Kept as a field, so a null intent leaves the locale from the previous request in place.
     */
    String clubLocale = "";

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            if (intent != null)
            {
                clubLocale = intent.getStringExtra("CLUB_LOCALE_KEY");
            }

            Utils.saveToLog(LogTypeEnum.DEBUG, TAG + ".onHandleIntent() started.");

            // Stays empty when the client is null or getListOfClubs throws, and that empty string
            // is still broadcast.
            String result = "";

            if (Utils.isConnected)
            {
                fpc = Utils.getTelnoviaClient(this);

                if (fpc != null)
                {
                    try
                    {
                        result = fpc.getListOfClubs(clubLocale);
                    }
                    catch (Exception e)
                    {
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in " + TAG + ".onHandleIntent(): " + e.getMessage());
                    }
                }
                else
                {
                    Utils.saveToLog(LogTypeEnum.DEBUG, TAG + ".onHandleIntent(): fpc = null");
                }
            }
            else
            {
                Utils.saveToLog(LogTypeEnum.DEBUG, TAG + ".onHandleIntent(): Phone not connected. cannot process queue");
                // Offline, the broadcast carries this localized error text in the same extra a
                // server reply would use.
                result = getString(R.string.internet_error);
            }

            // No broadcast is sent if anything before this throws outside the inner try, because
            // control jumps to the outer catch.
            sendBroadcastToRequester (ACTION_GET_CLUB_LIST_OF_CLUBS_FROM_SERVER, result);
        }
        catch (Exception e)
        {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in " + TAG + ".onHandleIntent(): " + e.getMessage());
        }
    }

    private void sendBroadcastToRequester (String ACTION, String result)
    {
        Intent intent = new Intent(ACTION);
        intent.putExtra (EXTRA_LIST_OF_CLUBS_FROM_SERVER, result);
        sendBroadcast(intent);
    }
}
