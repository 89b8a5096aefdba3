/*
 * Tracks five credit counters, their running total, and each counter's integer share of that
 * total. Each add method increments one counter, recomputes the sum with calcSumTotal, and passes
 * it to setTotalCreditCount, which calls calcPercent. That way every add refreshes both the total
 * and all the percentages. The plain counter and percent setters change only their own field, so
 * total and percents stay stale until the next add or setTotalCreditCount call.
 */
package com.telnovia.g2.core.user.fusepoints;

public class FusepointsCredits
{
	//constants
	public static int HIGH_PERCENT_VALUE = 40;
	public static int LOW_PERCENT_VALUE = 20;
	
	//variables
	private int vehicleMessagesTripEndCount = 0;
	private int textsBlockedCount = 0;
	private int notificationPickCount = 0;
	private int roadSideRequestsCount = 0;
	private int carErrorsReportedCount = 0;
	
	/**
	 * After any add method this equals calcSumTotal(). setTotalCreditCount can store any other
	 * value, and the percentages are then computed against that value.
	 */
	private int totalCreditCount = 0;

	/**
	 * These are whole percentages, truncated by integer division, so together they can total less
	 * than 100. Example: counts of 1, 1 and 1 out of a total of 3 give 33 each, which sums to 99.
	 */
	private int vehicleMessagesTripEndCountPercent = 0;
	private int textsBlockedCountPercent = 0;
	private int notificationPickCountPercent = 0;
	private int roadSideRequestsCountPercent = 0;
	private int carErrorsReportedCountPercent = 0;

	public int getTextsBlockedCount() 
	{
		return textsBlockedCount;
	}

	/**
	 * Like the other plain counter setters, this leaves totalCreditCount and the percentages
	 * unchanged. Call setTotalCreditCount(calcSumTotal()) afterwards to bring them back in line.
	 */
	public void setTextsBlockedCount(int textsBlockedCount) 
	{
		this.textsBlockedCount = textsBlockedCount;
	}

	public int getNotificationPickCount() 
	{
		return notificationPickCount;
	}

	public void setNotificationPickCount(int notificationPickCount) 
	{
		this.notificationPickCount = notificationPickCount;
	}

	public int getRoadSideRequestsCount() 
	{
		return roadSideRequestsCount;
	}

	public void setRoadSideRequestsCount(int roadSideRequestsCount) 
	{
		this.roadSideRequestsCount = roadSideRequestsCount;
	}

	public int getCarErrorsReportedCount() 
	{
		return carErrorsReportedCount;
	}

	public void setCarErrorsReportedCount(int carErrorsReportedCount) 
	{
		this.carErrorsReportedCount = carErrorsReportedCount;
	}
	
	public int getVehicleMessagesTripEndCount() 
	{
		return vehicleMessagesTripEndCount;
	}

	public void setVehicleMessagesTripEndCount(int vehicleMessagesTripEndCount) 
	{
		this.vehicleMessagesTripEndCount = vehicleMessagesTripEndCount;
	}
	
	/**
	 * Example: a count of 4 plus 2 becomes 6. The total is then resummed from all five counters
	 * and the percentages are recomputed. A negative argument lowers the count.
	 */
	public void addVehicleMessagesTripEndCount(int _vehicleMessagesTripEndCount)
	{
		vehicleMessagesTripEndCount = vehicleMessagesTripEndCount + _vehicleMessagesTripEndCount;
		setTotalCreditCount(calcSumTotal());
	}
	
	public void addTextsBlockedCount(int _textsBlockedCount)
	{
		textsBlockedCount = textsBlockedCount + _textsBlockedCount;
		setTotalCreditCount(calcSumTotal());
	}
	
	public void addNotificationPickCount(int _notificationPickCount)
	{
		notificationPickCount = notificationPickCount + _notificationPickCount;
		setTotalCreditCount(calcSumTotal());
	}
	
	public void addRoadSideRequestsCount(int _roadSideRequestsCount)
	{
		roadSideRequestsCount = roadSideRequestsCount + _roadSideRequestsCount;
		setTotalCreditCount(calcSumTotal());
	}
	
	public void addCarErrorsReportedCount(int _carErrorsReportedCount)
	{
		carErrorsReportedCount = carErrorsReportedCount + _carErrorsReportedCount;
		setTotalCreditCount(calcSumTotal());
	}
	
	public int getTotalCreditCount() 
	{
		return totalCreditCount;
	}

	/**
	 * Setting the total always triggers a recomputation of all five percentages from the current
	 * counters.
	 */
	public void setTotalCreditCount(int totalCreditCount) 
	{
		this.totalCreditCount = totalCreditCount;
		calcPercent();
	}

	public int calcSumTotal()
	{//calculate total for all credits
		// The sum is plain int addition, so a total beyond Integer.MAX_VALUE wraps to a negative
		// number.
		return vehicleMessagesTripEndCount + textsBlockedCount + notificationPickCount + roadSideRequestsCount + carErrorsReportedCount;
	}
	
	public int getVehicleMessagesTripEndCountPercent() 
	{
		return vehicleMessagesTripEndCountPercent;
	}

	/**
	 * Any value set through these percent setters is overwritten at the next calcPercent call.
	 */
	public void setVehicleMessagesTripEndCountPercent(int vehicleMessagesTripEndCountPercent) 
	{
		this.vehicleMessagesTripEndCountPercent = vehicleMessagesTripEndCountPercent;
	}

	public int getTextsBlockedCountPercent() 
	{
		return textsBlockedCountPercent;
	}

	public void setTextsBlockedCountPercent(int textsBlockedCountPercent) 
	{
		this.textsBlockedCountPercent = textsBlockedCountPercent;
	}

	public int getNotificationPickCountPercent() 
	{
		return notificationPickCountPercent;
	}

	public void setNotificationPickCountPercent(int notificationPickCountPercent) 
	{
		this.notificationPickCountPercent = notificationPickCountPercent;
	}

	public int getRoadSideRequestsCountPercent() 
	{
		return roadSideRequestsCountPercent;
	}

	public void setRoadSideRequestsCountPercent(int roadSideRequestsCountPercent) 
	{
		this.roadSideRequestsCountPercent = roadSideRequestsCountPercent;
	}

	public int getCarErrorsReportedCountPercent() 
	{
		return carErrorsReportedCountPercent;
	}

	public void setCarErrorsReportedCountPercent(int carErrorsReportedCountPercent) 
	{
		this.carErrorsReportedCountPercent = carErrorsReportedCountPercent;
	}

	public void calcPercent()
	{
		// When the total is zero or negative, nothing is computed and the percentages keep their
		// previous values. Example: trip-end 6 and texts-blocked 2 with a total of 8 give 6*100/8
		// = 75 and 2*100/8 = 25. Each counter times 100 must stay within int range.
		if (totalCreditCount > 0)
		{
			vehicleMessagesTripEndCountPercent = (vehicleMessagesTripEndCount * 100) / totalCreditCount;
			textsBlockedCountPercent = (textsBlockedCount * 100) / totalCreditCount;
			notificationPickCountPercent = (notificationPickCount * 100) / totalCreditCount;
			roadSideRequestsCountPercent = (roadSideRequestsCount * 100) / totalCreditCount;
			carErrorsReportedCountPercent = (carErrorsReportedCount * 100) / totalCreditCount;
		}
	}
}
