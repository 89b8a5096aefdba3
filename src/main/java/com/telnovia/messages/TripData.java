/*
 * Describes one recorded trip of a vehicle: identifiers, start and end times and locations, speed,
 * duration, distance and result figures, the ECU number, and route and event points kept as
 * strings. The fields are public and are also exposed through getters. The constructor starts
 * every string empty, every number at zero and both times as null.
 */
package com.telnovia.messages;

import java.util.Date;

public class TripData
{
    public long    id;                      //database message id
    public int     tripId;                  //custom trip id
    public String  vehicleId;		         //vehicle Id
    public String  vin;
    public String  unitId;		             //unit ID
    public Date    tripStartTime;			 //trip start time
    public Date    tripEndTime;		     //trip end time
    public String  tripStartLocation;       //trip start location
    public String  tripEndLocation;	     //trip end point
    public int     tripAverageSpeed;
    public int     tripMaxSpeed;
    public int     tripResult;
    /**
     * Duration and distance are plain ints, and no unit is fixed here; callers must agree on one.
     */
    public int     tripDuration;
    public int     tripDistance;
    public int     ecuNumber;
    public String  tripRoutePoints;		 //trip route points
    public String  tripEventPoints;		 //trip event points

    /**
     * Each getter returns its public field directly; getEcuNmuber keeps that exact spelling, so
     * callers must use it as written.
     */
    public long   getId(){return id;}
    public int    getTripId(){return tripId;}
    public String getVehicleId(){return vehicleId;}
    public String getVin(){return vin;}
    public String getUnitId(){return unitId;}
    public Date   getTripStartTime(){return tripStartTime;}
    public Date   getTripEndTime(){return tripEndTime;}
    public String getTripStartLocation(){return tripStartLocation;}
    public String getTripEndLocation(){return tripEndLocation;}
    public int    getTripAverageSpeed(){return tripAverageSpeed;}
    public int    getTripMaxSpeed(){return tripMaxSpeed;}
    public int    getTripResult(){return tripResult;}
    public int    getTripDuration(){return tripDuration;}
    public int    getTripDistance(){return tripDistance;}
    public int    getEcuNmuber(){return ecuNumber;}
    public String getTripRoutePoints(){return tripRoutePoints;}
    public String getTripEventPoints(){return tripEventPoints;}


    public TripData()
    {
        id					= 0;
        tripId				= 0;
        vehicleId			= "";
        vin                 = "";
        unitId				= "";
        // Times start null, unlike the strings, so code reading them must check for null first.
        tripStartTime		= null;
        tripEndTime			= null;
        tripStartLocation	= "";
        tripEndLocation		= "";
        tripAverageSpeed	= 0;
        tripMaxSpeed        = 0;
        tripResult			= 0;
        tripDuration       	= 0;
        tripDistance		= 0;
        ecuNumber           =0;
        tripRoutePoints		= "";
        tripEventPoints		= "";
    }
}
