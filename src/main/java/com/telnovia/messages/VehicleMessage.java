/*
 * Collects one report from a vehicle: club, user and vehicle identifiers, a numeric message type,
 * trip figures, odometer readings, battery voltage, error codes, a list of VehicleFlag entries and
 * a GPS string. Both constructors set the type and then stamp messageSent with the current time
 * through Init. Flags are appended with AddFlag, and IsEngineLightOn and GetVehicleFlag scan that
 * list for a flag whose name is the decimal string of ENGINE_LIGHT's or EngineLightOn's value.
 * Error codes containing '@' count as old, and GetNewErrorCodes returns the rest.
 */
package com.telnovia.messages;

import com.telnovia.deserializer.VehicleFlag;
import com.telnovia.utilsCommon.UtilsCommon;

import java.util.ArrayList;
import java.util.Date;

public class VehicleMessage
{
    public String ClubID = "";
    public String uID = "";

    public String VehicleID = "";
    public String VIN = "";
    public String UnitID = "";

    public int messageType = MessageDataType.UNDEFINED.Value;
    public  Date messageSent = null; // when message sent
    public Date tripStartTime = null;   //trip start time
    public Date tripEndTime = null;     //trip end time
    public int tripDuration = 0;
    public int tripDistance = 0;
    public int tripAverageSpeed = 0;

    public int  accumulatedOdometer = 0; // accumulated odometer for HW
    public boolean IsHasSniffingOdometer = false;

    public int        ecuOdometer = -1; //odometer from ECU
    public int        odometerEcuNumber = 0; //number of ECU from which odometer has been received
    public int        odometer = 0;
    public int        batteryVoltage = 0;
    public boolean isManualOdometerUpdate = false;
    public boolean isAppAccidentDetection = false;

    /**
     * Lists start empty rather than null, so the Add methods can append at once; the null checks
     * in GetNewErrorCodes and GetCurrentCodes matter only if a caller assigns null to errorCodes.
     */
    public ArrayList<String> errorCodes = new ArrayList<String>();
    public ArrayList<VehicleFlag> VehicleFlags = new ArrayList<VehicleFlag>();
    public String GpsLocation = "";
    public Object customObject = null;
    public ArrayList<String> DataArray = new ArrayList<String>();

    /**
     * With no argument the type becomes MESSAGE_TRIP_ON_GOING, replacing the UNDEFINED field
     * default.
     */
    public VehicleMessage()
    {
        setMessageType( MessageDataType.MESSAGE_TRIP_ON_GOING );
        Init();
    }

    public VehicleMessage( MessageDataType type )
    {
        setMessageType( type );
        Init();
    }

    private void Init()
    {
        messageSent = UtilsCommon.CurrentTime();
    }


    public void setMessageType( MessageDataType type)
    {
        // A null type throws NullPointerException when Value is read.
        messageType = type.Value;
    }

    public void AddErrorCode( String errorCode )
    {
        errorCodes.add( errorCode );
    }

    public void AddFlag(String name, MessageDataType type,Object value)
    {
        VehicleFlag flag =  new VehicleFlag( name, type, value );
        VehicleFlags.add( flag );
    }

    public void AddFlag( MessageDataType nameType, MessageDataType type, Object value)
    {
        VehicleFlag flag =  new VehicleFlag( nameType, type, value );
        VehicleFlags.add( flag );
    }

    static public VehicleMessage testMessage( String _clubID, String _uID, String vin )
    {
        Date d = UtilsCommon.CurrentTime();

        // messageSent comes from the constructor's own clock read, so it can differ slightly from
        // d, which is used for both trip times.
        VehicleMessage st = new VehicleMessage(MessageDataType.MESSAGE_TRIP_ON_GOING);
        st.uID =  _uID;
        st.ClubID = _clubID;
        st.VIN = vin;
        st.tripStartTime = d;   //trip start time
        st.tripEndTime = d;     //trip end time
        // Fixed sample figures: duration 1, distance 2, average speed 3.
        st.tripDuration = 1;
        st.tripDistance = 2;
        st.tripAverageSpeed = 3;
        return st;
    }

    public void EngineLightOn()
    {
        // Appends a new flag on each call without removing earlier engine-light flags, so
        // IsEngineLightOn reads whichever matching flag comes first.
        AddFlag( MessageDataType.ENGINE_LIGHT, MessageDataType.BOOLEAN, Boolean.valueOf(true) );
    }
    public boolean IsEngineLightOn()
    {
        return IsEngineLightOn( VehicleFlags );
    }

    /**
     * Returns the value of the first flag named after either engine-light code, cast to Boolean,
     * or false when none matches. A non-Boolean value throws ClassCastException, and a null value
     * throws when unboxed. Example: flags [ENGINE_LIGHT=false, ENGINE_LIGHT=true] yield false.
     */
    boolean IsEngineLightOn( ArrayList<VehicleFlag> vFlags)
    {
        for( int i=0; i<vFlags.size(); i++ )
        {
            VehicleFlag vFlag = vFlags.get(i);
            if( vFlag.n.equals( Integer.toString(    MessageDataType.ENGINE_LIGHT.Value )) ||
                vFlag.n.equals( Integer.toString(    MessageDataType.EngineLightOn.Value)) )
                return   (Boolean) vFlag.v;
        }
        return false;
    }

    /**
     * Returns the first flag named by the decimal value of ENGINE_LIGHT or EngineLightOn, or null
     * when the list holds neither.
     */
    public VehicleFlag GetVehicleFlag( MessageDataType engineLightType )
    {
        for( int i=0; i<VehicleFlags.size(); i++ )
        {
            VehicleFlag vFlag = VehicleFlags.get(i);
            if( vFlag.n.equals( Integer.toString(    MessageDataType.ENGINE_LIGHT.Value )) ||
                    vFlag.n.equals( Integer.toString(    MessageDataType.EngineLightOn.Value)) )
                return vFlag;
        }
        return null;
    }

   public ArrayList<String> GetNewErrorCodes()
   {
        ArrayList<String> result = new ArrayList<String> ();
        if( errorCodes != null )
        {
            for (int i = 0; i < errorCodes.size(); i++ )
            {
                String errCode = errorCodes.get(i);
                if( !IsOldErrorCode( errCode ))
                    result.add( errCode );
            }

        }
        return result;
    }

    /**
     * Passes each code through ErrorCode, which returns its input unchanged, and keeps those
     * UtilsCommon.isEmpty does not report as empty; unlike GetNewErrorCodes, codes with '@' stay
     * in the result.
     */
    public ArrayList<String> GetCurrentCodes()
    {
        ArrayList<String> result = new ArrayList<String>();

        if( errorCodes != null )
        {
            for (int i = 0; i < errorCodes.size(); i++)
            {
                String errCode = errorCodes.get(i);
                errCode = ErrorCode( errCode );
                if( !UtilsCommon.isEmpty( errCode ))
                    result.add( errCode );
            }
        }
        return  result;
    }


    static public boolean IsOldErrorCode( String errorCode )
    {
        // A null code throws NullPointerException here, so errorCodes must not hold nulls when
        // GetNewErrorCodes runs.
        return  errorCode.contains("@");
    }

    static public String ErrorCode( String errorCode )
    {
        return errorCode;
    }

    static public String OldErrorCode( String errorCode )
    {
        return errorCode;
    }
}
