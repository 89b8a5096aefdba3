/*
 * Keeps two penalty counters and their total. Each add method increments one counter and then
 * stores calcSumTotal() in totalPenaltiesCount. The plain setters and setTotalPenaltiesCount do no
 * recomputation, so the total can drift from the counters until the next add.
 */
package com.telnovia.g2.core.user.fusepoints;

public class FusepointsPenalties 
{
	private int ThreeDaysLapValue = 0;
	private int daysWithNoMessagesValue = 0;
	private int totalPenaltiesCount = 0;

	public int getThreeDaysLapValue() 
	{
		return ThreeDaysLapValue;
	}
	
	public void setThreeDaysLapValue(int threeDaysLapValue) 
	{
		ThreeDaysLapValue = threeDaysLapValue;
	}
	
	public int getDaysWithNoMessagesValue() 
	{
		return daysWithNoMessagesValue;
	}
	
	public void setDaysWithNoMessagesValue(int daysWithNoMessagesValue) 
	{
		this.daysWithNoMessagesValue = daysWithNoMessagesValue;
	}

	public int getTotalPenaltiesCount() 
	{
		return totalPenaltiesCount;
	}
	
	/**
	 * Example: a value of 1 plus 3 becomes 4, and the total becomes 4 plus the current
	 * days-without-messages value.
	 */
	public void addThreeDaysLapCount(int _ThreeDaysLapValue)
	{
		ThreeDaysLapValue = ThreeDaysLapValue + _ThreeDaysLapValue;
		setTotalPenaltiesCount(calcSumTotal());
	}	
	
	public void addDaysWithNoMessagesValue(int _daysWithNoMessagesValue)
	{
		daysWithNoMessagesValue = daysWithNoMessagesValue + _daysWithNoMessagesValue;
		setTotalPenaltiesCount(calcSumTotal());
	}
	
	public void setTotalPenaltiesCount(int totalPenaltiesCount) {
		this.totalPenaltiesCount = totalPenaltiesCount;
	}

	public int calcSumTotal()
	{//calculate total for all penalties
		return ThreeDaysLapValue + daysWithNoMessagesValue;
	}
}
