/*
 * Holds a single running total of redeemed points; the add method accumulates into it and the
 * setter overwrites it.
 */
package com.telnovia.g2.core.user.fusepoints;

public class FusepointsRedeemed 
{
	private int redeemedValue = 0;

	public int getRedeemedValue() 
	{
		return redeemedValue;
	}

	public void setRedeemedValue(int redeemedValue) 
	{
		this.redeemedValue = redeemedValue;
	}
	
	/**
	 * A negative argument lowers the total.
	 */
	public void addRedeemedValue(int _redeemedValue)
	{
		redeemedValue = redeemedValue + _redeemedValue;
	}

}
