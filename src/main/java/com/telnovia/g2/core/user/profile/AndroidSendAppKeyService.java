/*
 * Sends the device's stored app registration ID to the server on the IntentService worker thread,
 * along with the member ID and the device details held in Utils. It then records the outcome in
 * the boolean preference "KEY_IS_GCM_KEY_STORED_IN_SERVER". The send is attempted only when
 * Utils.isConnected is true, a client is returned and the stored ID is non-empty, and an
 * empty-string reply counts as success. An exception thrown during the send is logged and bumps a
 * retry counter kept in preferences.
 */
package com.telnovia.g2.core.user.profile;

import android.app.IntentService;
import android.content.Intent;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.RegAppIdMessage;
import com.telnovia.utilsCommon.UtilsCommon;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AndroidSendAppKeyService extends IntentService
{
    public AndroidSendAppKeyService()
    {
        super("AndroidSendAppKeyService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Starts false, so every path that does not reach an empty server reply ends up storing
        // false at the end of the method.
        boolean gcmDataSavedToServer = false;
        try
        {
            Utils.saveToLog(LogTypeEnum.DEBUG, "AndroidSendAppKeyService.onHandleIntent() started.");
            // The message is built before any connectivity check, so a null
            // Utils.memberProfileObject throws here. The outer catch handles it and the flag stays
            // false.
            RegAppIdMessage regAppIdMessage = new RegAppIdMessage(
                    Utils.memberProfileObject.ID,
                    Utils.getPreferences_String(this, "AppRegID",""),
                    Utils.deviceManufacturer,
                    Utils.AndroidType,
                    Utils.VersionName);

            if(Utils.isConnected)
            {
                TelnoviaClient fpc = Utils.getTelnoviaClient(this);
                if(fpc != null)
                {
                    if(!UtilsCommon.isEmpty(regAppIdMessage.RegId))
                    {
                        // The counter is read plus one but written back only in the exception path
                        // below. For example, a stored 2 becomes 3 after a failed send, while a
                        // success or a non-empty reply leaves it unchanged.
                        int gcmDataSavedToServerRetryNumber = Utils.getPreferences_Integer(this, "KEY_GCM_SEND_KEY_TO_SERVER_RETRY_NUMBER",0) + 1;
                        try
                        {
                            String setUserAppRegIdServerResponse = fpc.setUserAppRegId(regAppIdMessage);
                            // Only an empty reply means success; any other text is logged as the
                            // server's reason. A null reply would throw on equals and be handled
                            // like a failed send, incrementing the counter.
                            if(setUserAppRegIdServerResponse.equals(""))
                            {
                                Utils.saveToLog(LogTypeEnum.DEBUG, "AndroidSendAppKeyService.onHandleIntent(): App Reg ID registered on server");
                                gcmDataSavedToServer = true;
                            }
                            else
                            {
                                Utils.saveToLog(LogTypeEnum.DEBUG, "AndroidSendAppKeyService.onHandleIntent(): App Reg ID NOT registered on server: " + setUserAppRegIdServerResponse);
                            }

                        }
                        catch(Exception ex)
                        {
                            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION AndroidSendAppKeyService.onHandleIntent(): " + ex.getMessage() + "; retry number = " + gcmDataSavedToServerRetryNumber);
                            Utils.setPreferences_Integer(this, "KEY_GCM_SEND_KEY_TO_SERVER_RETRY_NUMBER", gcmDataSavedToServerRetryNumber);
                        }
                    }
                    else
                    {
                        Utils.saveToLog(LogTypeEnum.DEBUG, "ERROR regAppIdMessage or regAppIdMessage.RegId is NULL or empty: " + regAppIdMessage.RegId);
                    }
                }
                else
                {
                    Utils.saveToLog(LogTypeEnum.DEBUG, "AndroidSendAppKeyService.onHandleIntent(): fpc = null");
                }
            }
            else
            {
                Utils.saveToLog(LogTypeEnum.DEBUG, "AndroidSendAppKeyService.onHandleIntent(): Phone not connected. cannot process request");
            }
        }
        catch(Exception ex)
        {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION AndroidSendAppKeyService.onHandleIntent(): " + ex.getMessage());
        }
        // This runs after both catch blocks, so the preference is overwritten on every call,
        // including with false after any failure.
        Utils.setPreferences_Boolean(this, "KEY_IS_GCM_KEY_STORED_IN_SERVER", gcmDataSavedToServer);
    }
}
