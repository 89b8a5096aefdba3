/*
 * Plain mutable holder for an ECU number with its current and total mileage, all starting at zero.
 */
package com.telnovia.g2.core.utils;

public class CarEcuMilesData {
	// ----------------------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------------------
	public int	ECUNumber		= 0;
	public int	CurrentMiles	= 0;
	public int	TotalMiles		= 0;
		
	public CarEcuMilesData (){	}
}
