/*
 * Handles the Play Store install-referrer broadcast. It searches the ampersand-separated referrer
 * string for a RegToken parameter and starts MemberRegistrationService with its value.
 */
package com.telnovia.g2.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.user.profile.MemberRegistrationService;
import com.telnovia.g2.core.utils.Utils;

/**
 * receiver for r=Referral google play code
 */
public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Any other action, or no action, is ignored.
        if (action != null && action.equals("com.android.vending.INSTALL_REFERRER"))
        {
            try
            {

                String referrerString = intent.getStringExtra("referrer");

                // For "utm_source=x&RegToken=abc" the parts are "utm_source=x" and "RegToken=abc",
                // and the token becomes "abc". The value is used as it stands, with no URL
                // decoding.
                String[] params = referrerString.split("&");
                String regToken = "";
                for(int i=0; i<params.length; i++)
                {
                    // The match is case-sensitive and checks only the start of each parameter.
                    // Only the first RegToken starts registration, and if none is found no service
                    // starts.
                    if(params[i].startsWith("RegToken="))
                    {
                        regToken = params[i].substring(("RegToken=").length());

                        //after install of application we run MemberRegistrationService
                        Intent msgRegIntent = new Intent(context, MemberRegistrationService.class);
                        msgRegIntent.putExtra("KEY_REG_TOKEN", regToken);
                        context.startService(msgRegIntent);

                        break;
                    }
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
                // Errors are shown to the user as a long toast as well as written to the log.
                Toast.makeText(context, "Exception in ReferrerReceiver.onReceive(): " + ex.getMessage(), Toast.LENGTH_LONG).show();
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in ReferrerReceiver.onReceive() " + ex.getMessage());
            }
        }
    }
}
