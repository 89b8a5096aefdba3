/*
 * On each connectivity broadcast, refreshes the internet status, starts the network check service,
 * then sets the shared Utils.isConnected flag from NetworkUtil's result. When offline it
 * broadcasts ACTION_NO_INTERNET; when online and Utils.messagesQueue holds items it starts
 * QueueProcessingService to send them. Last, it stores the readable status text in
 * Utils.networkStatus.
 */
package com.telnovia.g2.core.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnovia.g2.core.QueueProcessingService;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.NetworkUtil;
import com.telnovia.g2.core.utils.Utils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Action of the broadcast this receiver sends when there is no connection.
     */
    public static final String ACTION_NO_INTERNET = "ACTION_NO_INTERNET";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Utils.getInternetStatus(context);


        Utils.startNetworkCheckIntentService(context);

        if (NetworkUtil.getConnectivityStatus(context) == Utils.TYPE_NOT_CONNECTED) {
            Utils.isConnected = false;
            Utils.saveToLog(LogTypeEnum.DEBUG, "NetworkChangeReceiver.onReceive(): connRes = TYPE_NOT_CONNECTED");

            context.sendBroadcast(new Intent(ACTION_NO_INTERNET));

        } else {
            Utils.isConnected = true;
            // Queue processing starts only if the queue exists and holds at least one item; a null
            // or empty queue leaves nothing to send.
            if (Utils.messagesQueue != null && Utils.messagesQueue.getQueue().size() > 0) {

                Utils.isConnected = true;

                Utils.saveToLog(LogTypeEnum.DEBUG, "NetworkChangeReceiver.onReceive(): connRes = TYPE_CONNECTED. Need to process Queue");

                Intent service = new Intent(context, QueueProcessingService.class);
                context.startService(service);
            }
        }

        // The status text is read again from the context rather than derived from the check above.
        Utils.networkStatus = NetworkUtil.getConnectivityStatusString(context);

    }
}
