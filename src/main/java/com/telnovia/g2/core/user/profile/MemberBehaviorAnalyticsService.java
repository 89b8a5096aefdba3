/*
 * Turns each incoming intent's analytics type and value into a request on MainMessagesQueue,
 * running on the IntentService worker thread. The two extras are copied into a Bundle under the
 * same keys they arrived with. That Bundle is queued with the member-behavior-analytics request
 * type and result action, and any exception is logged rather than thrown.
 */
package com.telnovia.g2.core.user.profile;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.telnovia.g2.core.MainMessagesQueue;
import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.utils.Utils;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class MemberBehaviorAnalyticsService extends IntentService
{

    /**
     * The same keys serve both as incoming intent extras and as the keys of the queued Bundle, so
     * whatever reads the queued request sees the names the sender used.
     */
    public static final String KEY_MEMBER_BEHAVIOR_ANALYTICS_TYPE = "KEY_MEMBER_BEHAVIOR_ANALYTICS_TYPE";
    public static final String KEY_MEMBER_BEHAVIOR_ANALYTICS_VALUE = "KEY_MEMBER_BEHAVIOR_ANALYTICS_VALUE";

    public MemberBehaviorAnalyticsService()
    {
        super("MemberBehaviorAnalyticsService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            Utils.saveToLog(LogTypeEnum.DEBUG, "MemberBehaviorAnalyticsService.onHandleIntent() started.");
            if(intent != null)
            {
                // A missing type extra becomes 0, and a missing value extra becomes null, which is
                // still put into the Bundle.
                int mbaType = intent.getIntExtra(KEY_MEMBER_BEHAVIOR_ANALYTICS_TYPE, 0);
                String mbaValue = intent.getStringExtra(KEY_MEMBER_BEHAVIOR_ANALYTICS_VALUE);
                Bundle mbaQueueRequestAditionalParams = new Bundle();
                mbaQueueRequestAditionalParams.putInt(KEY_MEMBER_BEHAVIOR_ANALYTICS_TYPE, mbaType);
                mbaQueueRequestAditionalParams.putString(KEY_MEMBER_BEHAVIOR_ANALYTICS_VALUE, mbaValue);

                // The context passed here is this service. The queue is created on first use if
                // needed, and this call only enqueues the request without waiting for its result.
                MainMessagesQueue.initIfNeedAndAddQueueElement(new QueueElementObject(RequestType.UPDATE_MEMBER_BEHAVIOR_ANALYTICS, RequestAction.QUEUE_ACTION_UPDATE_MEMBER_BEHAVIOR_ANALYTICS_RESULT, mbaQueueRequestAditionalParams), this);

            }
        }
        catch (Exception ex)
        {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION MemberBehaviorAnalyticsService.onHandleIntent(): " + ex.getMessage());
        }
    }
}
