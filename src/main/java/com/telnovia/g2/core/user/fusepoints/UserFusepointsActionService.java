/*
 * Relays a positive fusepoints event on the IntentService worker thread. If the incoming intent
 * carries the positive-type extra, the service rebroadcasts it as CLUB_FUSEPOINTS_ACTION with the
 * same int extra, and UserFusepointsBroadcastReceiver then applies it. An intent without that
 * extra is dropped with no log. A null intent or any exception is only logged.
 */
package com.telnovia.g2.core.user.fusepoints;

import android.app.IntentService;
import android.content.Intent;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class UserFusepointsActionService extends IntentService {

	public UserFusepointsActionService() 
	{
		super("UserFusepointsActionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		try 
		{
		
			if (null != intent)
			{
				if (intent.hasExtra(UserFusepointsObject.CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE))
				{
					// If the extra exists but is not an int, this yields -1.
					// UserFusepointsEventEnum.from maps -1 to UNDEFINED, and handleEvent awards
					// nothing for UNDEFINED.
					int positiveEventType = intent.getIntExtra(UserFusepointsObject.CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE, -1);
				
					Intent broadcast = new Intent (UserFusepointsObject.CLUB_FUSEPOINTS_ACTION);
					broadcast.putExtra(UserFusepointsObject.CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE, positiveEventType);
								
					sendBroadcast(broadcast);
				
					// This logs the extra's key name, not the event value that was sent.
					Utils.saveToLog(LogTypeEnum.DEBUG, "UserFusepointsActionService.onHandleIntent(): Broadcast sent: " + UserFusepointsObject.CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE);
				}
			}
			else
			{
				Utils.saveToLog(LogTypeEnum.DEBUG, "UserFusepointsActionService.onHandleIntent(): intent == null");
			}
		} 
		catch (Exception e) 
		{
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in UserFusepointsActionService.onHandleIntent(): " + e.getMessage());
		}
	}

}
