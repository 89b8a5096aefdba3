/*
 * Reacts to ACTION_SIGN_IN result broadcasts. When the SIGN_IN_MESSAGE_RESULT extra equals the
 * sign_in_ok string, it checks Utils.messagesQueue and starts QueueProcessingService only if the
 * queue holds at least one message. Any other result is only logged, and broadcasts with another
 * action or none are ignored.
 */
package com.telnovia.g2.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnovia.g2.core.QueueProcessingService;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

/**
 * This receiver handles sign in result broadcasts.
 */

public class SignInBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Set to the incoming context on each onReceive. It is used for the string lookup and to start
     * the service.
     */
    Context mContext = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        mContext = context;

        String action = intent.getAction();
        if(action != null)
        {

            try
            {
                if (action.equals("ACTION_SIGN_IN"))
                {
                    String resultVal = intent.getStringExtra("SIGN_IN_MESSAGE_RESULT");

                    //handle error case
                    if(resultVal.equals(mContext.getString(R.string.sign_in_ok)) == false)
                    {
                        Utils.saveToLog(LogTypeEnum.DEBUG, "SignInBroadcastReceiver.onReceive(): msg = " + resultVal);
                    }
                    else {
                        // run queue processing service
                        if(Utils.messagesQueue != null)
                        {
                            // An empty queue skips the service start, so a sign-in with nothing
                            // queued does no further work.
                            int msgCount = Utils.messagesQueue.getQueue().size();

                            Utils.saveToLog(LogTypeEnum.DEBUG, "SignInBroadcastReceiver.onReceive(): Utils.messagesQueue size is:" + String.valueOf(msgCount));

                            if(msgCount > 0)
                            {
                                Utils.saveToLog(LogTypeEnum.DEBUG, "SignInBroadcastReceiver.onReceive(): starting QueueProcessingService.class");

                                Intent messagesIntent = new Intent(mContext, QueueProcessingService.class);
                                mContext.startService(messagesIntent);
                            }
                            else
                                Utils.saveToLog(LogTypeEnum.DEBUG, "SignInBroadcastReceiver.onReceive(): NOT starting QueueProcessingService.class");

                        }
                        else
                        {
                            Utils.saveToLog(LogTypeEnum.DEBUG, "SignInBroadcastReceiver.onReceive(): Utils.messagesQueue is null");
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in SignInBroadcastReceiver.onReceive(): " + ex.getMessage());
            }
        }
    }

}
