/*
 * Holds one set of trip statistics (a double MPG figure and int miles, recorded time and trip
 * counts) with plain getters and setters, plus text getters that turn each value into a display
 * string. The recorded-time text reads HoursRecordedValue as a count of minutes and renders it as
 * hours:minutes.
 */
package com.telnovia.g2.core.sqLite;

public class TripsStatisticsSQLObj
{
	private double MPGValue = 0;
	private int MilesRecordedValue = 0;
	private int HoursRecordedValue = 0;
	private int TripsValue = 0;

	public TripsStatisticsSQLObj()
	{
	}

	public double getMPGValue()
	{
		return MPGValue;
	}

	public void setMPGValue(double mPGValue)
	{
		MPGValue = mPGValue;
	}

	public int getMilesRecordedValue()
	{
		return MilesRecordedValue;
	}

	public void setMilesRecordedValue(int milesRecordedValue)
	{
		MilesRecordedValue = milesRecordedValue;
	}

	public int getHoursRecordedValue()
	{
		return HoursRecordedValue;
	}

	public void setHoursRecordedValue(int hoursRecordedValue)
	{
		HoursRecordedValue = hoursRecordedValue;
	}

	public int getTripsValue()
	{
		return TripsValue;
	}

	public void setTripsValue(int tripsValue)
	{
		TripsValue = tripsValue;
	}

	public String getMPGValueText()
	{
		return String.valueOf(MPGValue);
	}

	public String getMilesRecordedValueText()
	{
		return String.valueOf(MilesRecordedValue);
	}

	public String getHoursRecordedValueText()
	{
		// Example: 125 gives hours 2 and minutes 5, and 130 gives 2 and 10. Negative input keeps
		// its sign in both parts, so -5 gives hours 0 and minutes -5, and -65 gives -1 and -5.
		int hours = HoursRecordedValue / 60; // since both are ints, you get an
		// int
		int minutes = HoursRecordedValue % 60;
		// Minutes from 0 to 9 take the ":0" branch, so 125 gives "2:05" and 130 gives "2:10". A
		// negative part prints as "--", so -5 gives "0:--" and -65 gives "--:--".
		return String.valueOf(minutes >= 0 && minutes < 10 ? "" + (hours >= 0 ? hours : "--") + ":0" + (minutes >= 0 ? minutes : "--")
				: "" + (hours >= 0 ? hours : "--") + ":" + (minutes >= 0 ? minutes : "--"));
	}

	public String getTripsValueText()
	{
		return String.valueOf(TripsValue);
	}
}
