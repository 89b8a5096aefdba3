/*
 * Public-field record of a vehicle's maintenance figures: last treatment date and distance,
 * calculated next service period, date and distance, defaults, trip and idle statistics, battery
 * voltage and engine load. Numbers default to 0; dates and VehicleID default to null.
 */
package com.telnovia.messages;

import java.util.Date;

public class VehicleDetailsPreventiveContract {
    public String VehicleID;
    public int LastTreatmentDistance;
    public int CalculatedNextServicePeriod;
    public Date CalculatedNextServiceDate;
    public int CalculatedNextServiceDistance;
    public int DefaultDistance;
    public int DefaultPeriod;
    public int AccAvg;
    public int TripsMiles;
    public boolean IsSyntheticOil;
    public int Trips;
    public int TripsDuration;
    public int MilesPerTripAvg;
    public int IdleMinuts;
    public int MPHavg;
    public int IdleOfTripsPerc;
    public int IdleMinutsPerTripAvg;
    public int IsMilesCalculated;
    public Date LastTreatmentDate;
    public int BatteryVoltage;
    public int EngineLoad;
}
