package com.telnovia.g2.core;

import java.util.Date;

/**
 * Holds summary figures for one trip plus an inner Duration that splits the span between start and
 * end into hours, minutes and seconds. The counters are plain fields set through setters; stop
 * count and stop minutes can also be accumulated with the add methods.
 */
public class TripStatistics
{
	private int tripMiles= 0;
	private int tripMinutes= 0;
	private int tripStops= 0;
	private int tripStopMinutes= 0;
	private double tripTrueMPG= 0;
	private int tripEfficiency= 0;
	private int tripAvgSpeed= 0;
	private Duration tripDuration=null;
	private int tripMaxSpeed =0;
	
	/**
	 * Average speed and max speed keep their field default of 0, and tripDuration stays null, so
	 * getTripDuration returns null until a duration is set.
	 */
	public TripStatistics()
	{
		this.setTripMiles(0);
		this.setTripMinutes(0);
		this.setTripStopsCount(0);
		this.setTripStopMinutes(0);
		this.setTripTrueMPG(0);
		this.setTripEfficiency(0);
	}
	
	public TripStatistics(int tripMiles, int tripMinutes, int tripStops,
			int tripStopMinutes, int tripMaxSpeed, int tripAvgSpeed,
			double tripTrueMPG,int tripEfficiency,
			Date trip_Start, Date trip_End)
	{
		this.setTripMiles(tripMiles);
		this.setTripMinutes(tripMinutes);
		this.setMaxSpeed(tripMaxSpeed);
		this.setTripTrueMPG(tripTrueMPG);
		this.setTripEfficiency(tripEfficiency);

		this.setTripStopsCount(tripStops);
		this.setTripStopMinutes(tripStopMinutes);

		this.setTripAvgSpeed(tripAvgSpeed);

		// Passing a null start or end date throws NullPointerException inside Duration.
		this.setTripDuration(new Duration(trip_Start, trip_End));
	}

	public int getMaxSpeed()
	{
		return this.tripMaxSpeed;
	}
	public int getTripMiles() {
		return tripMiles;
	}

	public void setTripMiles(int tripMiles) {
		this.tripMiles = tripMiles;
	}

	public int getTripMinutes() {
		return tripMinutes;
	}

	public void setTripMinutes(int tripMinutes) {
		//set value
		this.tripMinutes = tripMinutes;
	}

	public int getTripStopsCount() {
		return tripStops;
	}

	public void setTripStopsCount(int tripStops)
	{
		this.tripStops = tripStops;
	}
	
	public void setMaxSpeed(int MaxSpeed)
	{
		this.tripMaxSpeed = MaxSpeed;
	}
	
	/**
	 * Adds to the current count rather than replacing it, so repeated calls accumulate; negative
	 * values subtract.
	 */
	public void addTripStopCount(int count)
	{
		this.tripStops+= count;
	}
	 
	public int getTripStopMinutes()
	{
		return tripStopMinutes;
	}

	public void setTripStopMinutes(int tripStopMinutes)
	{
		this.tripStopMinutes = tripStopMinutes;
	}
	
	public void addTripStopMinutes(int minutes)
	{
		this.tripStopMinutes += minutes;
	}
	 
	public double getTripTrueMPG()
	{
		return tripTrueMPG;
	}

	public void setTripTrueMPG(double tripTrueMPG)
	{
		this.tripTrueMPG = tripTrueMPG;
	}

	public int getTripEfficiency()
	{
		return tripEfficiency;
	}

	public void setTripEfficiency(int tripEfficiency)
	{
		this.tripEfficiency = tripEfficiency;
	}

	public int getTripAvgSpeed()
	{
		return tripAvgSpeed;
	}

	public void setTripAvgSpeed(int tripAvgSpeed)
	{
		this.tripAvgSpeed = tripAvgSpeed;
	}
	
	/**
	 * Replaces any earlier duration; the same null rules as the constructor apply to the dates.
	 */
	public void setTripDuration(Date trip_Start, Date trip_End)
	{
		this.tripDuration = new Duration(trip_Start, trip_End);
	}
	
	public Duration getTripDuration()
	{
		return tripDuration;
	}
	
	public void setTripDuration(Duration value)
	{
		this.tripDuration = value;
	}
	
	class Duration
	{
		long difference=0;
		int secs=0;
		int mins=0;
		int hours=0;
		
		//constructor
		Duration(Date trip_Start, Date trip_End)
		{
			//calculate trip_Start and trip_End difference, secs, mins and hours:
			difference = trip_End.getTime() - trip_Start.getTime();

			// difference is end minus start, and Java's / and % keep the sign, so an end before the
			// start gives negative parts. Example: 3,725,000 ms gives 3725 s and 62 min, so secs
			// 5, mins 2, hours 1.
			long elapsedSeconds = difference / 1000;
			long elapsedMinutes = elapsedSeconds / 60;

			this.secs = (int)(elapsedSeconds % 60);	//seconds
			this.mins = (int)(elapsedMinutes % 60);	//minutes
			// Hours wrap at 24 and days are dropped. Example: 90,000,000 ms is 1500 minutes,
			// giving mins 0 and hours 25 % 24 = 1.
			this.hours = (int)((elapsedMinutes / 60) % 24);	//hours
		}
	}	
}
