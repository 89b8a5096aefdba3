/*
 * Handles CLUB_FUSEPOINTS_ACTION broadcasts. It maps the positive-type extra to a
 * UserFusepointsEventEnum and applies it to the shared Utils.userFusepointsObject. It then saves
 * that object, and after a successful save reloads it from its file, so the in-memory copy matches
 * what was stored. A negative-type extra leads to an empty branch and changes nothing. Every
 * exception is caught and logged.
 */
package com.telnovia.g2.core.user.fusepoints;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class UserFusepointsBroadcastReceiver extends BroadcastReceiver 
{
	public static final String ACTION_FUSEPOINTS_FILE_UPDATED = "ACTION_FUSEPOINTS_FILE_UPDATED";
	
		
	@Override
	public void onReceive(Context ctx, Intent intent) 
	{
		try 
		{		
			//get the correct action
			String action = intent.getAction();
			
			if (null != action)
			{	
				if (action.equals(UserFusepointsObject.CLUB_FUSEPOINTS_ACTION)) 
				{//user Fusepoints action detected
					Utils.saveToLog(LogTypeEnum.DEBUG, "UserFusepointsBroadcastReceiver.onReceive(). action: " + action);
					
					if (intent.hasExtra(UserFusepointsObject.CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE))
					{
						// A non-int value under this key falls back to 0 here. from(0) maps that
						// to POSITIVE_TRIP_END_EVENT, whereas the service's -1 fallback becomes
						// UNDEFINED.
						int positiveTypeValue = intent.getIntExtra(UserFusepointsObject.CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE, 0);
						
						UserFusepointsEventEnum fuseventEnum = UserFusepointsEventEnum.from(positiveTypeValue);
						
						// Without a loaded object the event is lost, apart from the log line.
						if (null != Utils.userFusepointsObject)
						{//handle event
							 Utils.userFusepointsObject.handleEvent(fuseventEnum);
							 
							 // The reload happens only on a successful save. If the save fails,
							 // the in-memory object keeps the applied points while the file does
							 // not.
							 if (Utils.saveUserFusepointsObject(ctx, Utils.userFusepointsObject))
							 {//userFusepointsObject saved to file							
						        // This replaces the shared reference with a freshly loaded
						        // instance, so any earlier holder of the old object no longer sees
						        // later changes.
						        Utils.userFusepointsObject = Utils.getUserFusepointsObject(ctx, Utils.getUserFusepointsObjectFile(ctx));
								
								Utils.saveToLog(LogTypeEnum.DEBUG, "UserFusepointsBroadcastReceiver.onReceive(). userFusepointsObject saved");
								
								Utils.getPreferences_Boolean(ctx, "KEY_SHOW_EARNED_FUSEPOINTS_DIALOG", true);
							 }
						}
						else
						{
							Utils.saveToLog(LogTypeEnum.DEBUG, "UserFusepointsBroadcastReceiver.onReceive(). Utils.userFusepointsObject == null");
						}
					}
					else if (intent.hasExtra(UserFusepointsObject.CLUB_FUSEPOINTS_ACTION_NEGATIVE_TYPE))
					{
						
					}
				}
			}
			else
			{
				// This case is logged at DEBUG level even though its message says EXCEPTION.
				Utils.saveToLog(LogTypeEnum.DEBUG, "EXCEPTION in UserFusepointsBroadcastReceiver.onReceive(): action == null");
			}
		} 
		catch (Exception e) 
		{
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in UserFusepointsBroadcastReceiver.onReceive(): " + e.getMessage());
		}
	}
}
