/*
 * Holds the point amounts as static fields. UserFusepointsObject.handleEvent adds each POSITIVE
 * amount to its matching FusepointsCredits counter. None of the fields is final, so any code can
 * reassign them at runtime.
 */
package com.telnovia.g2.core.user.fusepoints;

public class PointStatics 
{
	//positive statics
	public static int POSITIVE_TRIP_END = 2;
	public static int POSITIVE_TEXT_BLOCKED = 1;
	public static int POSITIVE_NOTIFICATION_PICKED = 2;
	public static int POSITIVE_ROAD_SIDE_REQUESTED = 5;
	public static int POSITIVE_ERROR_CODE = 10;
	
	public static int REDEEM_POINTS_COUPON = 100;
	public static int REDEEM_POINTS_TREE = 20;
	public static int REDEEM_POINTS_TREE_BLACK = 25;
}
