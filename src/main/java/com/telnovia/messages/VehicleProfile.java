/*
 * Public-field record of a registered vehicle: identifiers, make and model text, configuration
 * strings, reset statuses, last report date, engine light and error codes, expiry dates, unit
 * flags, catalog ids and ignored codes. Strings start empty, while dates and catalog ids start
 * null. Every instance gets its own VehicleDetailsPreventiveContract.
 */
package com.telnovia.messages;

import java.util.Date;

public class VehicleProfile
{
    public String ID = "" ;
    public String VIN = "" ;
    public String CarUnitID = "" ;
    public String OEM = "" ;
    public String Model = "" ;
    public String Year = "" ;
    public String PIDConfig = "" ;
    public String GTCConfig = "" ;
    public String CodeResetStatus = "";
    public String EngineResetStatus = "" ;
    public String LicensePlate = "" ;
    public String Image = "" ;
    /**
     * IsOwner is a string here, whereas VehicleProfileInfoModel keeps it as a boolean, so copying
     * between them needs a conversion.
     */
    public String IsOwner = "" ;
    public Date LastVMReportDate = null ;
    public boolean LastVMEngineLight = false ;
    public String LastVMErrorCodes = "" ;

    public Date TestExpirationDate  = null;
    public Date InsuranceExpirationDate = null;

    public boolean IsStartStopUnit = false;

    public boolean IsNoCan = false;
    public boolean IsNeedHWOdometerUpdate = false;

    public String Trim = "";
    public Integer VehicleMakeID = null; // Car Make Id
    public Integer VehicleModelID = null; // Car Model Id
    public Integer VehicleTrimToYearID = null; // Trim Year Id
    public Integer VehicleYearID = null; // Year Id

    public boolean IsHasSniffingOdometer = false;
    public boolean IsArchive = false;
    public int VehicleDeviceID = 0;

    public String IgnoredObdCodes = "" ;

    // preventive maintenance details of the vehicle
    public VehicleDetailsPreventiveContract vehicleDetailsPreventiveContract = new VehicleDetailsPreventiveContract();

}
