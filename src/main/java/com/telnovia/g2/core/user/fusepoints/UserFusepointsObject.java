/*
 * Groups a user's redeemed, penalty and credit records and defines the action and extra keys that
 * the service, receiver and activity share. handleEvent turns an event into credit points. It adds
 * the matching PointStatics amount to a FusepointsCredits counter, which also refreshes the total
 * and the percentages. It then logs a metric and returns the points added. All three parts start
 * null and must be set before use; handleEvent needs the credits part.
 */
package com.telnovia.g2.core.user.fusepoints;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.MetricTypes;
import com.telnovia.g2.core.utils.Utils;

public class UserFusepointsObject 
{
	//constants
	public static final String CLUB_FUSEPOINTS_ACTION = "CLUB_FUSEPOINTS_ACTION";
	public static final String CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE = "CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE";
	public static final String CLUB_FUSEPOINTS_ACTION_NEGATIVE_TYPE = "CLUB_FUSEPOINTS_ACTION_NEGATIVE_TYPE";
	
	//variables
	private FusepointsRedeemed fusepointsRedeemed = null;
	private FusepointsPenalties fusepointsPenalties = null;
	private FusepointsCredits fusepointsCredits = null;
	
	public UserFusepointsObject()
	{		
	}
	
	public FusepointsRedeemed getFusepointsRedeemed() 
	{
		return fusepointsRedeemed;
	}
	
	public void setFusepointsRedeemed(FusepointsRedeemed fusepointsRedeemed) 	
	{
		this.fusepointsRedeemed = fusepointsRedeemed;
	}
	
	public FusepointsPenalties getFusepointsPenalties() 
	{
		return fusepointsPenalties;
	}
	
	public void setFusepointsPenalties(FusepointsPenalties fusepointsPenalties) 
	{
		this.fusepointsPenalties = fusepointsPenalties;
	}
	
	public FusepointsCredits getFusepointsCredits() 
	{
		return fusepointsCredits;
	}
	
	public void setFusepointsCredits(FusepointsCredits fusepointsCredits) 
	{
		this.fusepointsCredits = fusepointsCredits;
	}

	/**
	 * Returns the points added, or 0 for UNDEFINED. A null eventEnum makes the switch throw
	 * NullPointerException, and so does a null credits part on any positive event. In the receiver
	 * either exception is caught, and the object is not saved.
	 */
	public int handleEvent(UserFusepointsEventEnum eventEnum)
	{
		//handle POSITIVE ENUM event
		int eventValue = 0;
		
		switch (eventEnum) 
		{
			case POSITIVE_TRIP_END_EVENT:
				// Example: with a prior trip-end count of 4, this adds POSITIVE_TRIP_END (2),
				// giving 6. The credit total and the percentages are recomputed, and the method
				// returns 2.
				getFusepointsCredits().addVehicleMessagesTripEndCount(PointStatics.POSITIVE_TRIP_END);
				eventValue = PointStatics.POSITIVE_TRIP_END;
				Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_FUSEPOINTS_POSITIVE_TRIP_END_EVENT + " (" + PointStatics.POSITIVE_TRIP_END + ")");
				break;
		
			case POSITIVE_TEXT_BLOCKED_EVENT:
				getFusepointsCredits().addTextsBlockedCount(PointStatics.POSITIVE_TEXT_BLOCKED);
				eventValue = PointStatics.POSITIVE_TEXT_BLOCKED;
				Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_FUSEPOINTS_POSITIVE_TEXT_BLOCKED_EVENT + " (" + PointStatics.POSITIVE_TEXT_BLOCKED + ")");
				break;
			
			case POSITIVE_NOTIFICATION_PICKED_EVENT:
				getFusepointsCredits().addNotificationPickCount(PointStatics.POSITIVE_NOTIFICATION_PICKED);
				eventValue = PointStatics.POSITIVE_NOTIFICATION_PICKED;
				Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_FUSEPOINTS_POSITIVE_NOTIFICATION_PICKED_EVENT + " (" + PointStatics.POSITIVE_NOTIFICATION_PICKED + ")");
				
				break;
			
			case POSITIVE_ROAD_SIDE_REQUESTED_EVENT:
				getFusepointsCredits().addRoadSideRequestsCount(PointStatics.POSITIVE_ROAD_SIDE_REQUESTED);
				eventValue = PointStatics.POSITIVE_ROAD_SIDE_REQUESTED;
				Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_FUSEPOINTS_POSITIVE_ROAD_SIDE_REQUESTED_EVENT + " (" + PointStatics.POSITIVE_ROAD_SIDE_REQUESTED + ")");
				
				break;
				
			case POSITIVE_ERROR_CODE_EVENT:
				getFusepointsCredits().addCarErrorsReportedCount(PointStatics.POSITIVE_ERROR_CODE);
				eventValue = PointStatics.POSITIVE_ERROR_CODE;
				Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_FUSEPOINTS_POSITIVE_POSITIVE_ERROR_CODE_EVENT + " (" + PointStatics.POSITIVE_ERROR_CODE + ")");
				break;
		
			// UNDEFINED ends up here, so no counter changes and no metric is logged.
			default:
				break;
		}
		
		return eventValue;
	}
}
