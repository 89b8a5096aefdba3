/*
 * Plain mutable holder for one trip statistics record, with a getter and setter per field and no
 * other logic. Field names follow most columns of the statistics_trips_info table defined in
 * SQLiteDBHelper. The class has no VIN, unitID, TripJson, StartProcessTime, RetryNumber or
 * serverId fields, and some types differ from the column types, so any copy between the two must
 * convert values.
 */
package com.telnovia.g2.core.sqLite;

public class TripSQLObj {

    private String vehicleId;
    private String tripName;
    private int totalDistance;
    /**
     * Held as an int, while the tripDuration column is declared TEXT. This class fixes no unit for
     * the value.
     */
    private int tripDuration;
    private int id;
    private int tripResult;
    /**
     * SQLite has no separate boolean storage, so the BOOLEAN column it mirrors holds numbers
     * rather than true or false.
     */
    private boolean tripRoadSide;
    /**
     * The closest column is trueMPG, declared REAL, which fits this double. It starts at 0 until
     * set.
     */
    private double MPGValue = 0;
    private int MPHavg;
    /**
     * The string fields from here on start as "" rather than null, so their getters return an
     * empty string when never set. vehicleId and tripName have no initializer and return null
     * until set.
     */
    private String tripType = "";
    private String tripFreeDescription = "";
    private String tripStart = "";
    private String fromLocation = "";
    private String tripEnd = "";
    private String toLocation = "";
    /**
     * The speed and efficiency fields start at 0, which a getter cannot tell apart from a recorded
     * zero.
     */
    private int maxSpeed = 0;
    private int avgSpeed = 0;
    private int efficiency = 0;
    private String problemTime = "";
    private String problemLocation = "";

    /**
     * Starts at -1, which differs from both the column default 0 and the 2 written by the version
     * 13 upgrade, so a status that was never assigned can be told apart from a stored one.
     */
    private int tripProcessStatus = -1;

    public String getFromLocation() {
        return fromLocation;
    }

    public void setFromLocation(String fromLocation) {
        this.fromLocation = fromLocation;
    }

    public String getTripEnd() {
        return tripEnd;
    }

    public void setTripEnd(String tripEnd) {
        this.tripEnd = tripEnd;
    }

    public String getToLocation() {
        return toLocation;
    }

    public void setToLocation(String toLocation) {
        this.toLocation = toLocation;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public int getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(int avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public int getEfficiency() {
        return efficiency;
    }

    public void setEfficiency(int efficiency) {
        this.efficiency = efficiency;
    }

    public String getProblemTime() {
        return problemTime;
    }

    public void setProblemTime(String problemTime) {
        this.problemTime = problemTime;
    }

    public String getProblemLocation() {
        return problemLocation;
    }

    public void setProblemLocation(String problemLocation) {
        this.problemLocation = problemLocation;
    }

    public String getTripType() {
        return tripType;
    }

    public void setTripType(String tripType) {
        this.tripType = tripType;
    }

    public String getTripFreeDescription() {
        return tripFreeDescription;
    }

    public void setTripFreeDescription(String tripFreeDescription) {
        this.tripFreeDescription = tripFreeDescription;
    }

    public double getMPGValue() {
        return MPGValue;
    }

    public void setMPGValue(double MPGValue) {
        this.MPGValue = MPGValue;
    }

    public int getMPHavg() {
        return MPHavg;
    }

    public void setMPHavg(int MPHavg) {
        this.MPHavg = MPHavg;
    }

    public String getTripStart() {
        return tripStart;
    }

    public void setTripStart(String tripStart) {
        this.tripStart = tripStart;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTripName() {
        return tripName;
    }

    public void setTripName(String tripName) {
        this.tripName = tripName;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public int getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(int totalDistance) {
        this.totalDistance = totalDistance;
    }

    public int getTripDuration() {
        return tripDuration;
    }

    public void setTripDuration(int tripDuration) {
        this.tripDuration = tripDuration;
    }

    public int getTripResult() {
        return tripResult;
    }

    public void setTripResult(int tripResult) {
        this.tripResult = tripResult;
    }

    /**
     * The boolean getter uses the is prefix of the JavaBeans naming form rather than get.
     */
    public boolean isTripRoadSide() {
        return tripRoadSide;
    }

    public void setTripRoadSide(boolean tripRoadSide) {
        this.tripRoadSide = tripRoadSide;
    }

    public int getTripProcessStatus() {
        return tripProcessStatus;
    }

    public void setTripProcessStatus(int tripProcessStatus) {
        this.tripProcessStatus = tripProcessStatus;
    }
}
