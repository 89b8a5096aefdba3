/*
 * Tracks one vehicle trip from start to end and turns its readings into distance, speed and alert
 * results. The constructor opens the trip with a start time and a trip-start status. While the
 * trip runs, points are appended with addPoint, GPS segments add to a no-CAN distance, and
 * updateTripStatus refreshes the elapsed time. One of the end methods then records the end time,
 * duration and end odometer and calls calculateCurrentDistance, which picks the distance source.
 * setTripStats reads the points' error codes and types to build alert statistics and component
 * colours, and the inner Duration class splits elapsed time and can move this trip's start time
 * forward.
 */
package com.telnovia.g2.core.obd2;

import android.location.Location;

import com.telnovia.g2.core.ErrorCodes;
import com.telnovia.g2.core.TripSinglePoint;
import com.telnovia.g2.core.alerts.AlertStatistics;
import com.telnovia.g2.core.alerts.AlertTestedComponents;
import com.telnovia.g2.core.alerts.AlertType;
import com.telnovia.g2.core.enums.ComponentStatus;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.PointType;
import com.telnovia.g2.core.enums.TripResult;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

 @SuppressWarnings("ALL")
public class TripObj {

    /**
     * Stays 0 until setTripID is called; the constructor does not assign it.
     */
    private int tripID = 0;
    private String VIN = "";
    private String unitID = "";

    /**
     * Created empty by the constructor; setTripPoints can replace it with any list or null, and
     * addPoint creates a new list when it finds null.
     */
    private LinkedList<TripSinglePoint> tripPoints = null;

    private Date startTimeStamp = null;
    /**
     * Null until setEndTimeStamp or an end method runs; endThisMissingTrip uses whatever was set
     * before it.
     */
    private Date endTimeStamp = null;

    private ErrorCodes errorCodes = null;

    private int     odometerStart           = 0;        //odometer on start trip
    /**
     * Set only by the two-argument setOdometerStart, so it stays 0 after the constructor; odometer
     * differences count only when this matches the end ECU number.
     */
    private int     odometerStartECUNumber  = 0;
    private int     odometerEnd             = 0;        //odometer on end trip
    /**
     * Set only by the two-argument setOdometerEnd, which every end method taking a packet uses.
     */
    private int     odometerEndTripECUNumber= 0;

    private int     engineOnTime            = 0;
    private int     stopTime                = 0;
    /**
     * Overwritten in endThisTripBeforeAutoEndTimer2 from the current trip's count plus the
     * packet's stops.
     */
    private int     stopsCount              = 0;

    /**
     * Either set from outside, merged as a weighted average in endThisTripBeforeAutoEndTimer2, or
     * recomputed by calculateAvgSpeed for no-CAN trips.
     */
    private int     avgSpeed   = 0;
    private int     maxSpeed   = 0;

    private int     fuelOnStart = 0;       //// fuel on start trip
    private int     fuelOnEnd   = 0;       //// fuel on end trip

    /**
     * A zero Duration from the constructor; each setTripDuration call builds a new one rather than
     * changing the old one.
     */
    private Duration        tripDuration = null;

    private AlertTestedComponents    tripAlertTestedComponents = null;

    private AlertStatistics          tripAlertStatistics = null;

    private int trueMPG     = 0;
    private int efficiency  = 0;

    private String tripType = "";
    private String tripFreeDescription = "";

    /**
     * Written by calculateCurrentDistance and endThisTripDemos, and read by calculateAvgSpeed and
     * by setTripStats for no-CAN trips.
     */
    private int totalDistance = 0;

    /**
     * Only stored and returned here; no calculation in this class reads it.
     */
    private int totalDirectionalApiDistance = 0;
    /**
     * Kept as a float so many short GPS segments keep their fractions; it is rounded only when
     * copied into totalDistance.
     */
    private float noCanTotalDistance = 0;



    /**
     * MESSAGE_TRIP_START from the constructor; every end method except
     * endThisTripBeforeAutoEndTimer7 switches it to MESSAGE_TRIP_END.
     */
    private MessageDataType tripStatus;

    private boolean engineLightOn = false;

    private int odometerCurrent = 0;

    /**
     * When present and flagged, setTripStats marks the service component yellow.
     */
    private PreventivePushStatus    preventivePushStatus;

    /**
     * Read by setTripStats to use the GPS total; calculateCurrentDistance goes by the packet's own
     * no-CAN flag instead.
     */
    private boolean  isNoCan = false;

    /**
     * Read and written through getStayTimeStampStart and setStayTimeStampStart; nothing else in
     * this class uses it.
     */
    private long stopTimeTimeStampStart = 0;

    /**
     * Distance reported by the packet, checked against the odometer difference in
     * estimateTripDistance.
     */
    private int tripAbsoluteDistance = 0;

    public LinkedList<Location> listLocsToDraw = null;

    /**
     * Stays null until setListDetectedActivities is called; the constructor does not create it.
     */
    public LinkedList<DetectedActivity> listDetectedActivities = null;

    public LinkedList<Location> getListLocsToDraw() {
        return listLocsToDraw;
    }

    public void setListLocsToDraw(LinkedList<Location> listLocsToDraw) {
        this.listLocsToDraw = listLocsToDraw;
    }

    public void setListDetectedActivities(LinkedList<DetectedActivity> listDetectedActivities) {
        this.listDetectedActivities = listDetectedActivities;
    }

    /**
     * Static, so one value is shared by every TripObj; no code in this class reads or writes it.
     */
    public static Date  lastPacketDate = null;

    /**
     * timeToSubstractFromCurrentTS is in seconds and moves the start back from now; for example 90
     * puts the start 90 seconds before construction, and 0 keeps the current time.
     */
    public TripObj(String VIN, int odometerStart, int fuelOnStart, boolean isNoCan, int timeToSubstractFromCurrentTS) throws Exception
    {
        this.VIN = VIN;
        tripPoints = new LinkedList<>();
        startTimeStamp = new Date();

        if(timeToSubstractFromCurrentTS!=0)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(startTimeStamp);
            cal.add(Calendar.SECOND, -timeToSubstractFromCurrentTS);
            startTimeStamp = cal.getTime();
        }
        this.odometerStart = odometerStart;
        this.fuelOnStart = fuelOnStart;
        this.tripStatus = MessageDataType.MESSAGE_TRIP_START;

        // Start against start gives a zero duration, so getTripDuration is non-null before any end
        // method runs.
        this.tripDuration = new Duration(startTimeStamp, startTimeStamp);

        this.isNoCan = isNoCan;
        listLocsToDraw = new LinkedList();

        Utils.saveToLog(LogTypeEnum.DEBUG, "TripObj.TripObj(): New object created.: " + startTimeStamp.toString());
    }

    /**
     * Returns false and adds nothing for a null point; a list cleared to null by setTripPoints is
     * recreated, and any exception is logged and reported as false.
     */
    public boolean addPoint(TripSinglePoint tripSinglePoint) {
        boolean result = false;

        try
        {
            if( null!=tripSinglePoint )
            {
                if( null==tripPoints )
                {
                    tripPoints = new LinkedList();
                    tripPoints.add(tripSinglePoint);
                } else {

                    tripPoints.add(tripSinglePoint);
                }

                result = true;
            }

        } catch (Exception e)
            {
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in TripObj.addPoint(): " + e.getMessage());
            }

        return result;
    }

    /**
     * @return the tripID
     */
    public int getTripID() {
        return tripID;
    }

    /**
     * @param tripID the tripID to set
     */
    public void setTripID(int tripID) {
        this.tripID = tripID;
    }

    /**
     * @return the vIN
     */
    public String getVIN() {
        return VIN;
    }

    /**
     * @param VIN the vIN to set
     */
    public void setVIN(String VIN) {
        this.VIN = VIN;
    }

    /**
     * @return the tripPoints
     */
    public LinkedList<TripSinglePoint> getTripPoints() {
        return tripPoints;
    }

    /**
     * @param tripPoints the tripPoints to set
     */
    public void setTripPoints(LinkedList<TripSinglePoint> tripPoints) {
        // Stores the caller's list itself, so later addPoint calls append to that same list.
        this.tripPoints = tripPoints;
    }


    /**
     * @return the startTimeStamp
     */
    public Date getStartTimeStamp() {
        return startTimeStamp;
    }

    /**
     * @param startTimeStamp the startTimeStamp to set
     */
    public void setStartTimeStamp(Date startTimeStamp) {
        this.startTimeStamp = new Date();
        // Keeps a clone, so later changes to the caller's Date do not move the trip start; a null
        // argument throws NullPointerException.
        this.startTimeStamp = (Date)startTimeStamp.clone();
    }

    /**
     * @return the endTimeStamp
     */
    public Date getEndTimeStamp() {
        return endTimeStamp;
    }

    /**
     * @param endTimeStamp the endTimeStamp to set
     */
    public void setEndTimeStamp(Date endTimeStamp) {
        this.endTimeStamp = new Date();
        // Keeps a clone, as setStartTimeStamp does; a null argument throws NullPointerException.
        this.endTimeStamp = (Date)endTimeStamp.clone();
    }

    /**
     * Reads totalDistance and the current tripDuration, so both must be set first;
     * calculateCurrentDistance calls it for no-CAN trips right after setting totalDistance.
     */
    public void calculateAvgSpeed()
    {
        TripObj.Duration duration = getTripDuration();
        // Seconds are ignored. For example, totalDistance 30 over 0h 45m gives 30 / 0.75 = 40. A
        // duration under one minute makes the divisor 0.0, and the average speed is then 0.
        double dTotalDistanceHours = (double)duration.hours + ((double)duration.mins/60.0);
        avgSpeed = dTotalDistanceHours > 0 ? (int)(Math.round((double)totalDistance/dTotalDistanceHours)) : 0;
    }

    /**
     * Location.distanceTo gives metres, divided by 1000 here, so 2500 m adds 2.5; a null location
     * adds 0, and totalDistance is unchanged until calculateCurrentDistance runs.
     */
    public void calculateDistanceByGPSLocations(Location startLocation, Location currentLocation)
    {
        float distance = 0;
        if(startLocation!=null && currentLocation!=null)
            distance = startLocation.distanceTo(currentLocation)/1000f;
        noCanTotalDistance += distance;
    }

    /**
     * The end time is set before the duration, and calculateCurrentDistance runs last so it sees
     * the new end odometer, absolute distance, duration and average speed.
     */
    public void endThisTripBeforeAutoEndTimer2(Date currentPacketDate, OBD2Packet packet, boolean firstPacketInTrip)
    {
        setTripStatus(MessageDataType.MESSAGE_TRIP_END);

        // Stop count and absolute distance are read from Utils.currentTripObj, while the setters
        // act on this object. The count is that trip's count plus the packet's stops plus 1.
        int previousStops = Utils.currentTripObj.getStopsCount();
        setStopsCount(previousStops+packet.getNumberOfStops()+1);
        if(previousStops != 0)
        {
            // The running average weights the stored average by the earlier stop count and the
            // packet average by the stops it adds. For example, 40 over 2 stops and 50 over 1 stop
            // gives 43.
            int tmp = getAvgSpeed() * previousStops + packet.getAvgSpeed() * (getStopsCount() - previousStops);
            setAvgSpeed(tmp / getStopsCount());
        } else
        {
            setAvgSpeed(packet.getAvgSpeed());
        }
        setOdometerEnd(packet.getOdometer(), packet.getOdometerECUNumber());
        // The absolute distance is summed, the current trip's plus the packet's, not replaced as
        // in endThisTrip.
        setTripAbsoluteDistance(Utils.currentTripObj.getTripAbsoluteDistance() + packet.getTripAbsoluteDistance());
        setEndTimeStamp(currentPacketDate);
        setTripDuration(getEndTimeStamp(), getStartTimeStamp());
        calculateCurrentDistance(firstPacketInTrip, packet);
        Utils.saveToLog(LogTypeEnum.DEBUG, "endThisTripBeforeAutoEndTimer2 ");
    }

    /**
     * Leaves tripStatus unchanged; on the first packet of a trip the stored absolute distance is
     * kept rather than taken from the packet.
     */
    public void endThisTripBeforeAutoEndTimer7(Date currentPacketDate, boolean firstPacketInTrip, OBD2Packet packet)
    {
        setEndTimeStamp(currentPacketDate);
        setTripDuration(getEndTimeStamp(), getStartTimeStamp());
        setOdometerEnd(packet.getOdometer(), packet.getOdometerECUNumber());
        if(!firstPacketInTrip)
            setTripAbsoluteDistance(packet.getTripAbsoluteDistance());
        calculateCurrentDistance(firstPacketInTrip, packet);
        Utils.saveToLog(LogTypeEnum.DEBUG, "TripObj.endThisTripBeforeAutoEndTimer7()");
    }

    /**
     * Same steps as endThisTripBeforeAutoEndTimer7, but it also sets the trip-end status and
     * accepts a null date.
     */
    void endPreviousThisTrip(Date currentPacketDate, boolean firstPacketInTrip, OBD2Packet packet)
    {
        setTripStatus(MessageDataType.MESSAGE_TRIP_END);

        // A null packet date falls back to the current time so the duration can still be computed.
        if (currentPacketDate==null) {
            currentPacketDate = new Date();
        }

        setEndTimeStamp(currentPacketDate);

        setTripDuration(getEndTimeStamp(), getStartTimeStamp());
        setOdometerEnd(packet.getOdometer(), packet.getOdometerECUNumber());

        if(!firstPacketInTrip) {
            setTripAbsoluteDistance(packet.getTripAbsoluteDistance());
        }

        calculateCurrentDistance(firstPacketInTrip, packet);
        Utils.saveToLog(LogTypeEnum.DEBUG, "TripObj.endPreviousThisTrip()");
    }


    /**
     * Uses the stored odometer values and average speed, with no packet and no ECU-number check;
     * firstPacketInTrip is only logged by estimateTripDistance.
     */
    public void endThisTripDemos(Date currentPacketDate, boolean firstPacketInTrip) {
        setTripStatus(MessageDataType.MESSAGE_TRIP_END);

        setEndTimeStamp(currentPacketDate);
        setTripDuration(getEndTimeStamp(), getStartTimeStamp());
        totalDistance = estimateTripDistance(getOdometerEnd() - getOdometerStart(),
                getTripDuration(),
                getAvgSpeed(),
                firstPacketInTrip);
        Utils.saveToLog(LogTypeEnum.DEBUG, "TripObj.endThisTripDemos ");
    }

    /**
     * Needs both timestamps set beforehand; if the end is null, Duration catches the exception and
     * the duration stays at zero.
     */
    public void endThisMissingTrip()
    {
        setTripStatus(MessageDataType.MESSAGE_TRIP_END);
        setTripDuration(getEndTimeStamp(), getStartTimeStamp());
    }

    /**
     * The duration is measured against the wall clock, not a packet time, and the status stays as
     * it is; distance is recomputed only when showPopUp is true.
     */
    public void updateTripStatus(OBD2Packet packet, boolean firstPacketInTrip, boolean showPopUp)
    {
        setTripDuration(new Date(System.currentTimeMillis()), getStartTimeStamp());
        if (showPopUp)
            calculateCurrentDistance(firstPacketInTrip, packet);
    }

    /**
     * Always replaces the absolute distance with the packet's value, even on a trip's first
     * packet.
     */
    public void endThisTrip(Date currentPacketDate, boolean firstPacketInTrip, OBD2Packet packet)
    {
        setTripStatus(MessageDataType.MESSAGE_TRIP_END);

        setOdometerEnd(packet.getOdometer(), packet.getOdometerECUNumber());
        setTripAbsoluteDistance(packet.getTripAbsoluteDistance());
        setEndTimeStamp(currentPacketDate);
        setTripDuration(getEndTimeStamp(), getStartTimeStamp());
        calculateCurrentDistance(firstPacketInTrip, packet);
        Utils.saveToLog(LogTypeEnum.DEBUG, "TripObj.endThisTrip()");
    }

    /**
     * Three paths: a CAN packet with a sniffed odometer takes end minus start directly; a CAN
     * packet without one goes through estimateTripDistance; a no-CAN packet takes the rounded GPS
     * sum, for example 12.6 gives 13, and then recomputes the average speed.
     */
    private void calculateCurrentDistance(boolean firstPacketInTrip, OBD2Packet packet)
    {
        int odometerdistance = 0;
        // When the ECU numbers differ, the odometer difference stays 0, so estimateTripDistance
        // falls back to the absolute distance or to speed times time.
        boolean isOdometerNumberEquals = getOdometerEndECUNumber() == getOdometerStartECUNumber();
        if (isOdometerNumberEquals)
        {
            odometerdistance = getOdometerEnd() - getOdometerStart();
        } else
        {
            Utils.saveToLog(LogTypeEnum.DEBUG, "chang in mileage ecu number");
        }

        // Decided by the packet's flag, not by this object's isNoCan field.
        if (!packet.isNoCANVehicle())
        {
            if(packet.isHasSniffingOdometer()) {
                totalDistance = getOdometerEnd() - getOdometerStart();
            } else {
                totalDistance = estimateTripDistance(odometerdistance, getTripDuration(), getAvgSpeed(), firstPacketInTrip);
            }
        } else
        {
            totalDistance = Math.round(noCanTotalDistance);
            calculateAvgSpeed();
        }
    }

    /**
     * Chooses the distance from the odometer difference, the absolute distance, or average speed
     * times duration; firstPacketInTrip only appears in the log, and any exception gives 0.
     */
    private int estimateTripDistance(int iOdometerTripDistance,
                                     Duration duration,
                                     int avgTripSpeed,
                                     boolean firstPacketInTrip
                                     )
    {
        int result = 0;

        try
        {
            Utils.saveToLog(LogTypeEnum.DEBUG, "TripObj.estimateTripDistance()"
                            + iOdometerTripDistance + " "
                            + duration.hours + (double)duration.mins/60.0 + " "
                            + avgTripSpeed + " "
                            + firstPacketInTrip
            );

            result = iOdometerTripDistance;

            // When both are positive, the absolute distance wins if it lies within the tolerance;
            // for example 50 against 53 has a tolerance of 5, a gap of 3, and gives 50, while 50
            // against 60 keeps 60.
            if (tripAbsoluteDistance > 0 && iOdometerTripDistance > 0)
            {
                // Integer division drops fractions, so an absolute distance of 25 gives 2.
                int checkingAmplitude = tripAbsoluteDistance*10/100;        /*10% */

                // A floor of 2 keeps short trips from needing an exact match; for example 15 gives
                // 1, which is raised to 2.
                if (checkingAmplitude <= 2)
                {
                    checkingAmplitude = 2;
                }

                if (Math.abs(iOdometerTripDistance - tripAbsoluteDistance) <= checkingAmplitude)
                {
                    result = tripAbsoluteDistance;
                }
            }
            else if (iOdometerTripDistance <= 0 && tripAbsoluteDistance > 0)
            {
                result = tripAbsoluteDistance;
            }
            else if (iOdometerTripDistance > 0 && tripAbsoluteDistance <= 0)
            {
                result = iOdometerTripDistance;
            }
            else {
                double tmp = (double)duration.hours + ((double)duration.mins/60.0);
                tmp = (double)avgTripSpeed*tmp;
                result = (int)Math.round(tmp);
            }

            Utils.saveToLog(LogTypeEnum.DEBUG, "DEBUG in TripObj.estimateTripDistance(): " + result);

        } catch (Exception e)
        {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in TripObj.estimateTripDistance(): estimateTripDistance = " + e.getMessage());
            result = 0;
        }

        return result;
    }

    /**
     * @return the errorCodes
     */
    public ErrorCodes getErrorCodes() {
        return errorCodes;
    }

    /**
     * @param errorCodes the errorCodes to set
     */
    public void setErrorCodes(ErrorCodes errorCodes) {
        this.errorCodes = errorCodes;
    }

    /**
     * @return the odometerStart
     */
    public int getOdometerStart() {
        return odometerStart;
    }

    /**
     * @param odometerStart the odometerStart to set
     */
    public void setOdometerStart(int odometerStart, int odometerStartECU) {
        this.odometerStart = odometerStart;
        odometerStartECUNumber = odometerStartECU;
    }

    public void setOdometerStart(int odometerStart) {
        this.odometerStart = odometerStart;
    }

    /**
     * @return the odometerEnd ECU number
     */
    public int getOdometerEndECUNumber()
    {
        return odometerEndTripECUNumber;
    }
    public int getOdometerStartECUNumber()
    {
        return odometerStartECUNumber;
    }

    public int getOdometerEnd() {
        return odometerEnd;
    }

    /**
     * @param odometerEnd the odometerEnd to set
     */
    public void setOdometerEnd(int odometerEnd, int odometerEndECU) {
        this.odometerEnd = odometerEnd;
        odometerEndTripECUNumber = odometerEndECU;
    }
    public void setOdometerEnd(int odometerEnd) {
        this.odometerEnd = odometerEnd;
    }

    /**
     * @return the engineOnTime
     */
    public int getEngineOnTime() {
        return engineOnTime;
    }

    /**
     * @param engineOnTime the engineOnTime to set
     */
    public void setEngineOnTime(int engineOnTime) {
        this.engineOnTime = engineOnTime;
    }

    /**
     * @return the stopTime
     */
    public int getStopTime() {
        return stopTime;
    }

    /**
     * @param stopTime the stopTime to set
     */
    public void setStopTime(int stopTime) {
        this.stopTime = stopTime;
    }

    /**
     * @return the stopsCount
     */
    public int getStopsCount() {
        return stopsCount;
    }

    /**
     * @param stopsCount the stopsCount to set
     */
    public void setStopsCount(int stopsCount) {
        this.stopsCount = stopsCount;
    }

    /**
     * @return the avgSpeed
     */
    public int getAvgSpeed() {
        return avgSpeed;
    }

    /**
     * @param avgSpeed the avgSpeed to set
     */
    public void setAvgSpeed(int avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    /**
     * @return the maxSpeed
     */
    public int getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * @param maxSpeed the maxSpeed to set
     */
    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    /**
     * @return the fuelOnStart
     */
    public int getFuelOnStart() {
        return fuelOnStart;
    }

    /**
     * @param fuelOnStart the fuelOnStart to set
     */
    public void setFuelOnStart(int fuelOnStart) {
        this.fuelOnStart = fuelOnStart;
    }

    /**
     * @return the fuelOnEnd
     */
    public int getFuelOnEnd() {
        return fuelOnEnd;
    }

    /**
     * @param fuelOnEnd the fuelOnEnd to set
     */
    public void setFuelOnEnd(int fuelOnEnd) {
        this.fuelOnEnd = fuelOnEnd;
    }

    /**
     * @return the trueMPG
     */
    public int getTrueMPG() {
        return trueMPG;
    }

    /**
     * @param trueMPG the trueMPG to set
     */
    public void setTrueMPG(int trueMPG) {
        this.trueMPG = trueMPG;
    }

    /**
     * @return the efficiency
     */
    public int getEfficiency() {
        return efficiency;
    }

    /**
     * @param efficiency the efficiency to set
     */
    public void setEfficiency(int efficiency) {
        this.efficiency = efficiency;
    }


    /**
     * Formats the start time as day-month-year with 24-hour time in the device's default locale.
     */
    public String getTripName(){
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        return sdfDate.format(getStartTimeStamp());
    }

    public MessageDataType getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(MessageDataType tripStatus) {
        this.tripStatus = tripStatus;
    }

    public Duration getTripDuration() {
        return tripDuration;
    }

    public void setTripDuration(Duration tripDuration) {
        this.tripDuration = tripDuration;
    }

    /**
     * The end date comes first; swapping the arguments gives negative Duration fields.
     */
    public void setTripDuration(Date endDate, Date startDate) {
        this.tripDuration = new Duration(endDate, startDate);
    }

    /**
     * Looks only at the last point, which must exist: an empty list makes getLast throw
     * NoSuchElementException.
     */
    public TripResult GetLastPointResult()
    {
        TripResult tripResult = TripResult.SUCCESS;
        TripSinglePoint singlePoint = tripPoints.getLast();

        ErrorCodes errorCodes = singlePoint.getErrorCodes();

            if (errorCodes != null) {

                if (errorCodes.isEngineLight())
                    tripResult = TripResult.ENGINE_LIGHT;

                // Checked after the engine light, so a warning replaces ENGINE_LIGHT when both
                // hold on the last point.
                if (errorCodes.getErrorCodeElement() != null && errorCodes.getErrorCodeElement().size() > 0) {
                    tripResult = TripResult.WARNING;
                }
            }

        return tripResult;
    }


    /**
     * Scans all points and skips those without error codes; an engine light on any point returns
     * ENGINE_LIGHT at once, otherwise any non-empty error list gives WARNING.
     */
    public TripResult getTripResult()
    {
        TripResult tripResult = TripResult.SUCCESS;

        for (TripSinglePoint singlePoint : tripPoints) {
            ErrorCodes errorCodes = singlePoint.getErrorCodes();

            if (errorCodes == null)
                continue;

            if (errorCodes.isEngineLight()) {
                tripResult = TripResult.ENGINE_LIGHT;
                break;
            }

            if (errorCodes.getErrorCodeElement() != null && errorCodes.getErrorCodeElement().size() > 0) {
                tripResult = TripResult.WARNING;
            }
        }

        return tripResult;
    }

    /**
     * Call after the duration and distances are final; the distance is always estimated with
     * firstPacketInTrip false, which only affects the log.
     */
    public void setTripStats() {
        int iOdometerDifference = 0;
        boolean isOdometerEqual = getOdometerEndECUNumber() == getOdometerStartECUNumber();

        if (isOdometerEqual)
        {
            iOdometerDifference = getOdometerEnd() - getOdometerStart();
        } else
        {
            Utils.saveToLog(LogTypeEnum.DEBUG, "chang in mileage ecu number");
        }

        iOdometerDifference = estimateTripDistance(iOdometerDifference, getTripDuration(), getAvgSpeed(), false);

        // The trip-level errorCodes field picks the branch, but the colours inside it come from
        // the points' codes through getTripResult.
        if  (errorCodes!=null)
        {

            switch (getTripResult()) {
                case SUCCESS:
                    tripAlertStatistics = new AlertStatistics(new Date(), iOdometerDifference, AlertType.PASS, PointType.START_TRIP, getTripDuration());

                    tripAlertTestedComponents = new AlertTestedComponents(ComponentStatus.GREEN, ComponentStatus.GREEN,
                            ComponentStatus.GREEN, ComponentStatus.GREEN,
                            ComponentStatus.GREEN, ComponentStatus.GREEN,
                            ComponentStatus.GREEN);

                    break;
                case ENGINE_LIGHT:
                    tripAlertStatistics = new AlertStatistics(new Date(), iOdometerDifference, AlertType.FAIL, PointType.START_TRIP, getTripDuration());

                    tripAlertTestedComponents = new AlertTestedComponents(ComponentStatus.RED, ComponentStatus.GREEN,
                            ComponentStatus.GREEN, ComponentStatus.GREEN,
                            ComponentStatus.GREEN, ComponentStatus.GREEN,
                            ComponentStatus.GREEN);

                    break;
                case WARNING:
                    tripAlertStatistics = new AlertStatistics(new Date(), iOdometerDifference, AlertType.ALERT, PointType.START_TRIP, getTripDuration());

                    tripAlertTestedComponents = new AlertTestedComponents(ComponentStatus.YELLOW, ComponentStatus.GREEN,
                            ComponentStatus.GREEN, ComponentStatus.GREEN,
                            ComponentStatus.GREEN, ComponentStatus.GREEN,
                            ComponentStatus.GREEN);
                    break;
                // Handles any other result the same way as SUCCESS.
                default:
                    tripAlertStatistics = new AlertStatistics(new Date(), iOdometerDifference, AlertType.PASS, PointType.START_TRIP, getTripDuration());

                    tripAlertTestedComponents = new AlertTestedComponents(ComponentStatus.GREEN, ComponentStatus.GREEN,
                            ComponentStatus.GREEN, ComponentStatus.GREEN,
                            ComponentStatus.GREEN, ComponentStatus.GREEN,
                            ComponentStatus.GREEN);
                    break;
            }

        } else {

            ComponentStatus status = ComponentStatus.GREEN;
            int distance = iOdometerDifference;

            // For no-CAN trips the GPS-based totalDistance replaces the odometer estimate, and the
            // first component is shown as disabled.
            if(isNoCan)
            {
                distance = totalDistance;
                status = ComponentStatus.DISABLE;
            }
            tripAlertStatistics = new AlertStatistics(new Date(), distance, AlertType.PASS, PointType.START_TRIP, getTripDuration());

            tripAlertTestedComponents = new AlertTestedComponents(status, ComponentStatus.GREEN,
                    ComponentStatus.GREEN, ComponentStatus.GREEN,
                    ComponentStatus.GREEN, ComponentStatus.GREEN,
                    ComponentStatus.GREEN);
        }

        // Exceptions here are logged and swallowed, so the point scan below still runs.
        try {
            if (getPreventivePushStatus() != null) {
                if (getPreventivePushStatus().isIfWasPreventivePush() && tripAlertTestedComponents != null) {
                    tripAlertTestedComponents.setService(ComponentStatus.YELLOW);
                }
            }
        } catch (Exception e)
        {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in TripObj.setTripStats(): " + e.getMessage());
            e.printStackTrace();
        }

        // Refers to the same list as tripPoints, not a copy, so the loop bound and the reads
        // agree.
        LinkedList<TripSinglePoint> pointsCopy = getTripPoints();
        if (pointsCopy != null) {
            if (pointsCopy.size() > 0)
            {
                for (int i = 0; i <tripPoints.size(); i++)
                {
                    TripSinglePoint point = pointsCopy.get(i);
                    if (point == null)
                        continue;

                    // Both branches above assign tripAlertTestedComponents, so it is non-null
                    // here; these checks only raise accident to red and stress to yellow, and no
                    // later point clears them.
                    if (pointsCopy.get(i).getPointType() == PointType.ROAD_SIDE_ACCIDENT_DETECTED)
                        tripAlertTestedComponents.setAccident(ComponentStatus.RED);

                    if (pointsCopy.get(i).getPointType() == PointType.ROAD_SIDE_STRESS ||
                            pointsCopy.get(i).getPointType() == PointType.ROAD_SIDE_STRESS_HW ||
                            pointsCopy.get(i).getPointType() == PointType.MESSAGE_ROAD_SIDE_REQUEST)
                        tripAlertTestedComponents.setStress(ComponentStatus.YELLOW);
                }
            }
        }
    }

    /**
     * @return the tripAlertTestedComponents
     */
    public AlertTestedComponents getTripAlertTestedComponents() {
        return tripAlertTestedComponents;
    }

    /**
     * @param tripAlertTestedComponents the tripAlertTestedComponents to set
     */
    public void setTripAlertTestedComponents(
            AlertTestedComponents tripAlertTestedComponents) {
        this.tripAlertTestedComponents = tripAlertTestedComponents;
    }

    /**
     * @return the tripType
     */
    public String getTripType() {
        return tripType;
    }

    /**
     * @param tripType the tripType to set
     */
    public void setTripType(String tripType) {
        this.tripType = tripType;
    }

    /**
     * @return the tripFreeDescription
     */
    public String getTripFreeDescription() {
        return tripFreeDescription;
    }

    /**
     * @param tripFreeDescription the tripFreeDescription to set
     */
    public void setTripFreeDescription(String tripFreeDescription) {
        this.tripFreeDescription = tripFreeDescription;
    }

    /**
     * @return the totalDistance
     */
    public int getTotalDistance() {
        return totalDistance;
    }

    /**
     * @param totalDistance the totalDistance to set
     */
    public void setTotalDistance(int totalDistance) {
        this.totalDistance = totalDistance;
    }

    /**
     * @return the tripAlertStatistics
     */
    public AlertStatistics getAlertStatistics() {
        return tripAlertStatistics;
    }

    /**
     * @param tripAlertStatistics the tripAlertStatistics to set
     */
    public void setAlertStatistics(AlertStatistics tripAlertStatistics) {
        this.tripAlertStatistics = tripAlertStatistics;
    }

    public boolean isEngineLightOn() {
        return engineLightOn;
    }

    public void setEngineLightOn(boolean engineLightOn) {
        this.engineLightOn = engineLightOn;
    }

    public int getOdometerCurrent() {
        return odometerCurrent;
    }

    public void setOdometerCurrent(int odometerCurrent) {
        this.odometerCurrent = odometerCurrent;
    }

    public String getUnitID() {
        return unitID;
    }

    public int getTripAbsoluteDistance() {
        return tripAbsoluteDistance;
    }

    public void setTripAbsoluteDistance(int tripAbsoluteDistance) {
        this.tripAbsoluteDistance = tripAbsoluteDistance;
    }

    public void setUnitID(String unitID) {
        this.unitID = unitID;
    }

    public PreventivePushStatus getPreventivePushStatus() {
        return preventivePushStatus;
    }

    public void setPreventivePushStatus(PreventivePushStatus preventivePushStatus) {
        this.preventivePushStatus = preventivePushStatus;
    }

    /**
     * An inner, non-static class, so its constructor can reset the enclosing trip's
     * startTimeStamp; hours come out 0 to 23 and minutes and seconds 0 to 59 because of the modulo
     * steps.
     */
    public class Duration {

        public int secs = 0;
        public int mins = 0;
        public int hours = 0;
        long difference = 0;

        /**
         * Subtracts one date from another to find the amount of time difference in between.
         * @param d1 one date to subtract
         * @param d2 the other date to subtract
         */
        Duration(Date d1, Date d2) {
            try {
                difference = d1.getTime() - d2.getTime();

                // Twelve hours is 43,200,000 ms, which fits in an int.
                int iMaxExpectedTripDuration =  (int)TimeUnit.HOURS.toMillis(12) /*43200000*/;

                // Applied once: a 26 h gap becomes 14 h, and the trip start moves 12 h later than
                // d2.
                if(difference > iMaxExpectedTripDuration) {
                    Utils.saveToLog(LogTypeEnum.DEBUG, "TripObj.Duration: Wrong startTimeStamp: " + d2.toString() + " difference: " + difference + " ms");
                    difference -= iMaxExpectedTripDuration;
                    startTimeStamp = new Date(d2.getTime() + iMaxExpectedTripDuration);
                    Utils.saveToLog(LogTypeEnum.DEBUG, "TripObj.Duration: startTimeStamp after correction: " + startTimeStamp.toString() + " difference: " + difference + " ms");
                }

                // For example 5,025,000 ms gives 1 h 23 min 45 s; a negative difference yields
                // negative fields because Java's remainder keeps the sign.
                long diffSeconds = difference / 1000 % 60;
                long diffMinutes = difference / (60 * 1000) % 60;
                long diffHours = difference / (60 * 60 * 1000) % 24;
                this.secs = (int) diffSeconds;
                this.mins = (int) diffMinutes;
                this.hours = (int) diffHours;
            } catch (Exception e)
            {
                // On failure, such as a null date, every field keeps its 0 default.
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "TripObj.Duration: " + e.getMessage());
            }
        }

    }

    public boolean isNoCan() {
        return isNoCan;
    }

    public void setNoCan(boolean noCan) {
        isNoCan = noCan;
    }

    public long getStayTimeStampStart() {
        return stopTimeTimeStampStart;
    }

    public void setStayTimeStampStart(long stopTimeTimeStampStart) {
        this.stopTimeTimeStampStart = stopTimeTimeStampStart;
    }

    public float getNoCanTotalDistance() {
        return noCanTotalDistance;
    }

    public int getTotalDirectionalApiDistance() {
        return totalDirectionalApiDistance;
    }

    public void setTotalDirectionalApiDistance(int totalDirectionalApiDistance) {
        this.totalDirectionalApiDistance = totalDirectionalApiDistance;
    }
}
