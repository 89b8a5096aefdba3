package com.telnovia.g2.core.utils;

import android.content.Context;
import android.location.Location;

import com.telnovia.g2.core.TripSinglePoint;
import com.telnovia.g2.core.enums.BeaconType;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.obd2.OBD2Helper;
import com.telnovia.g2.core.obd2.OBD2Packet;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.sqLite.TripHistoryDAO;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.TripData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils class:<br>
 *    Trip related helper methods.
 */
public class TripUtils
{

    private static final String GET_DIRECTION_WITH_WAY_POINTS_URL = "https://maps.googleapis.com/maps/api/directions/json?";

    /**
     * Load and create new TripObj from cut-off trip
     *
     * @param context       The application context
     * @param withOutBackup currently unused
     */
    public static void loadCurrentTripObjFromPref(Context context, boolean withOutBackup)
    {
        try
        {
            // An object already in memory wins, and the saved string is read only when none is
            // loaded. On a parse failure the error is logged and the field stays as it was.
            if (Utils.currentTripObj == null)
            {
                Utils.currentTripObjString = Utils.getPreferences_String(context, "CURRENT_TRIP_OBJECT", "");
                // The date pattern must match the one used when saving, or the dates will not
                // round-trip.
                Utils.currentTripObj = (TripObj) GSONUtilsClass.stringToObject(Utils.currentTripObjString, TripObj.class, "dd-MM-yyyy HH:mm:ss");
            }
        }
        catch (Exception e)
        {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "OBD2PacketService loadCurrentTripObjFromPref(): " + e.getMessage());
        }
    }

    /**
     * save current Trip object to Preference
     *
     * @param context The application context
     */
    public static void saveCurrentTripObjToPref(Context context)
    {
        Utils.currentTripObjString = GSONUtilsClass.objectToString(Utils.currentTripObj, "dd-MM-yyyy HH:mm:ss");
        Utils.setPreferences_String(context, "CURRENT_TRIP_OBJECT", Utils.currentTripObjString);
    }

    /**
     * store current Trip locations to preferences
     *
     * @param context The application context
     */
    public static void saveTripListOfLocations(Context context)
    {
        // A null list is stored as null instead of being serialized.
        Utils.setPreferences_String(context, "KEY_LIST_OF_LOCATIONS", Utils.listLocsToDraw != null ? GSONUtilsClass.objectToString(Utils.listLocsToDraw, "dd-MM-yyyy HH:mm:ss") : null);
    }

    /**
     * Start trip if Start Trip Packet happened
     *
     * @param context The application context
     * @param gid  The device gid
     * @param packetObj  The trip start packet
     */
    public static void startTrip(Context context, String gid, OBD2Packet packetObj)
    {
        try
        {
            Utils.saveToLog(LogTypeEnum.DEBUG, "TripUtils.startTrip start");
            //start GPS update
            Utils.StartGPSLocationUpdate(context, true);
            Utils.currentTripObj = new TripObj(packetObj.getVinString(), packetObj.getOdometer(), packetObj.getFuel(), packetObj.isNoCANVehicle(), packetObj.getStartTimeOffsetSeconds());

            /**start trip: update table*/
            long tripId = TripHistoryDAO.insertStartTrip(Utils.currentTripObj, gid, packetObj.getVinString(), packetObj.getUnitID(), context);
            // The DB row id is narrowed to int. The TripObj has to exist before the insert, since
            // the insert stores it.
            Utils.currentTripObj.setTripID((int)tripId);
            OBD2Helper.updateTripObj(packetObj, context, false, VehicleProfileDAO.isStartStopVehicle(gid,"" ,"" , context));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // This runs outside the try, so the preferences and the vehicle message are written even
        // if trip creation threw.
        Utils.setPreferences_String(context, "CURRENT_VIN", packetObj.getVinString() == null ? "" : packetObj.getVinString());
        Utils.setPreferences_String(context, "KEY_CURRENT_UnitID", packetObj.getUnitID());
        Utils.setPreferences_String(context, "KEY_CURRENT_GID", gid);
        OBD2Helper.addVehicleMessageToQueue(OBD2Helper.getVehicleMessage(packetObj, context), context);
    }

    /**
     * Close trip if Stop Trip Packet happened
     *
     * @param context The application context
     * @param tripObj  The TripObj object with trip info
     * @param isAlift  true if the trip runs without beacon
     */
    public static void closeTrip(Context context, TripObj tripObj, boolean isAlift)
    {
        try
        {
            Utils.saveToLog(LogTypeEnum.DEBUG, "TripUtils.closeTrip start");
            Utils.loadListLocsToDraw(context);
            OBD2Packet packetObj = new OBD2Packet();
            packetObj.setTripStart(false);
            packetObj.setEndOfTrip(true);
            packetObj.setUnitID(tripObj.getUnitID());
            packetObj.setFuel(0);
            packetObj.setNoCANVehicle(true);
            packetObj.setEventType(MessageDataType.MESSAGE_TRIP_END);
            packetObj.setWithoutBeacon(isAlift);
            // The synthetic end packet uses odometer ECU 2 for trips without a beacon and 1
            // otherwise.
            packetObj.setOdometerEcuNumber(isAlift ? 2 : 1);
            OBD2Helper.updateTripObj(packetObj, context, false,VehicleProfileDAO.isStartStopVehicle("", "", tripObj.getUnitID(),context));
            OBD2Helper.addVehicleMessageToQueue(OBD2Helper.getVehicleMessage(packetObj, context), context);
            Utils.StopGPSLocationUpdate(context);
            Utils.sendKeepALiveToServer(context);

            /**update preferences*/
            Utils.setPreferences_String(context, "CURRENT_VIN", tripObj.getVIN() == null ? "" : tripObj.getVIN());
            // Without a beacon the unit ID is cleared and the GID takes the unit ID. With a beacon
            // the GID is looked up by VIN and unit.
            Utils.setPreferences_String(context, "KEY_CURRENT_UnitID", isAlift ? "" : tripObj.getUnitID());
            Utils.setPreferences_String(context, "KEY_CURRENT_GID", isAlift ? tripObj.getUnitID() :  VehicleProfileDAO.getVehicleGIDbyVINFromSQLite(tripObj.getVIN(), tripObj.getUnitID(), context));
            // The in-memory and saved trip are cleared only after the end message is queued and
            // GPS is stopped.
            Utils.currentTripObj = null;
            // Clearing the saved object stops a later loadCurrentTripObjFromPref from restoring
            // the closed trip.
            Utils.setPreferences_String(context, "CURRENT_TRIP_OBJECT", null);
            Utils.setPreferences_String(context, "KEY_LAST_OBD_PACKET_OBJECT", null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "TripUtils.closeTrip: " + e.getMessage());
        }
    }

    /**
     * In beacon mode, closes the current trip if its unit is marked to be closed
     *
     * @param context The application context
     */
    public static void closeTripIfNeeded(Context context)
    {
        if (Utils.getApplicationBeaconMode(context) == BeaconType.BEACON)
        {
            List<String> tripUnitIds = Utils.getTripNeededToClose(context);
            // The list of units to close must not be null. Each entry closes the trip only if it
            // matches the open trip's unit.
            if (!tripUnitIds.isEmpty())
            {
                Utils.saveToLog(LogTypeEnum.DEBUG, "trips to close: " + tripUnitIds.size());
                loadCurrentTripObjFromPref(context, false);
                boolean tripLoaded = Utils.currentTripObj != null;
                for (String unitId : tripUnitIds)
                {
                    if (tripLoaded)
                    {
                        // closeTrip sets Utils.currentTripObj to null, so unit IDs after the
                        // matching one are only removed from the map.
                        if (Utils.currentTripObj != null && unitId.equals(Utils.currentTripObj.getUnitID()))
                            closeTrip(context, Utils.currentTripObj, false);
                        // This removes the key even when the unit did not match the open trip.
                        // Nothing is removed while no trip is loaded.
                        Utils.removeBeaconTripMapKey(context, unitId);
                    }
                }
            }
        }
    }

    /**
     * Calculate url calling from origin to destination
     *
     * @param origin      indicates the origin like:"Miami+FL" or "35.663753,-121.181517"
     * @param destination indicates the destination like:"Orlando+FL" or "35.663753,-121.181517"
     * @param waypoints   indicates the list of strings of the Passing & by way
     * @return String url to call google maps to get directions
     */
    public static String getDirectionsUrl(String origin, String destination, List<String> waypoints)
    {
        try
        {
            // Origin of route
            String str_origin = "origin=" + origin;
            // Destination of route
            String str_dest = "&destination=" + destination;
            // Passing & by way
            StringBuilder waypointsReq = new StringBuilder();
            // A null waypoint list throws here, and the method returns null. Every waypoint, the
            // last included, is followed by "|".
            if (waypoints.size() > 0)
            {
                waypointsReq = new StringBuilder("&waypoints=");
                for (String point : waypoints)
                {
                    waypointsReq.append(point).append("|");
                }
            }

            // Sensor enabled
            String sensor = "sensor=false";
            // Building the parameters to the web service
            String parameters = str_origin + str_dest + "&" + sensor + waypointsReq;
            // Building the url to the web service
            return GET_DIRECTION_WITH_WAY_POINTS_URL + parameters;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Update trip stops, stop time and max speed
     *
     * @param mCurrentLocation The current Location
     */
    public static void updateTripStopsAndSpeed(Location mCurrentLocation)
    {
        // Only fixes with reported accuracy under 1200 m that pass the speed check against the
        // last known location change stops or max speed.
        if (Utils.isPointValidSpeed(Utils.lastKnownLocation, mCurrentLocation) && mCurrentLocation.getAccuracy() < 1200.0F)
        {//if device stop - update trip stops
            // A stop counts only on the change from moving to zero speed, so a run of zero-speed
            // fixes adds one stop.
            if (mCurrentLocation.getSpeed() == 0.0F && Utils.lastKnownLocation.getSpeed() != 0.0F)
            {
                Utils.currentTripObj.setStopsCount(Utils.currentTripObj.getStopsCount() + 1);
                Utils.currentTripObj.setStayTimeStampStart(System.currentTimeMillis());
            }
            //device moving again after a stop - update stay time
            if (mCurrentLocation.getSpeed() > 5 && Utils.lastKnownLocation.getSpeed() == 0.0F && Utils.currentTripObj.getStayTimeStampStart() != 0)
            {
                // Converts the stay to whole minutes, rounded half up. For example, 150000 ms
                // gives 2.5, which becomes 3 minutes. Both ends use the phone's clock, as
                // GPSUpdateService.stopLocationUpdates does.
                int stayTime = (int) Math.round(((1.0 * System.currentTimeMillis()) - Utils.currentTripObj.getStayTimeStampStart()) / 1000 / 60);
                Utils.currentTripObj.setStopTime(Utils.currentTripObj.getStopTime() + stayTime);
                Utils.currentTripObj.setStayTimeStampStart(0);
            }
            // Location speed is in m/s, so this converts it to km/h. For example, 10 m/s gives 36.
            int currentSpeed = Math.round(mCurrentLocation.getSpeed() * 3600.0f / 1000.0f);
            //save max speed to trip object;
            if (currentSpeed > Utils.currentTripObj.getMaxSpeed())
                Utils.currentTripObj.setMaxSpeed(currentSpeed);
        }
    }

    /**
     * Update trip distance
     *
     * @param mCurrentLocation The Location that will be used to calculate distance
     * @param context          The Application context
     */
    public static void updateTripDistanceNoBeacon(Location mCurrentLocation, Context context)
    {
        Location lastLocation = null;
        Utils.loadListLocsToDraw(context);
        if (Utils.listLocsToDraw.size() > 0)
        {
            lastLocation = Utils.listLocsToDraw.get(Utils.listLocsToDraw.size() - 1);
        }
        else
        {
            if (Utils.currentTripObj.getTripPoints() != null && Utils.currentTripObj.getTripPoints().size() > 0)
            {
                // With no drawn locations, the first trip point is the fallback. A point at
                // exactly 0,0 is treated as unset and gives no previous location.
                TripSinglePoint lastPoint = Utils.currentTripObj.getTripPoints().get(0);
                if (lastPoint.getPointLatitude() != 0 || lastPoint.getPointLongitude() != 0)
                {
                    // The fallback location gets speed 0 and accuracy 100 m so it can go through
                    // the same validity check as real fixes.
                    Location tmpLoc = createLocation(lastPoint.getPointLatitude(), lastPoint.getPointLongitude(), 0, 100.0F, lastPoint.getPointStartTimeStamp().getTime());
                    lastLocation = tmpLoc;
                }
            }
        }
        if (lastLocation != null)
        {
            if (Utils.isPointValidSpeed(lastLocation, mCurrentLocation) && mCurrentLocation.getAccuracy() < 1200.0F)
            {
                // Distance is added only between points that pass the speed and accuracy checks.
                Utils.currentTripObj.calculateDistanceByGPSLocations(lastLocation, mCurrentLocation);
                Utils.saveToLog(LogTypeEnum.DEBUG, "onLocationChanged: " + "noCanTotalDistance = " + Utils.currentTripObj.getNoCanTotalDistance());
            }
        }
    }


    /**
     * Update locations list
     *
     * @param mCurrentLocation The Location that will be added to list
     * @param context          The Application context
     */
    public static void updateTripLocationList(Location mCurrentLocation, Context context)
    {
        Utils.loadListLocsToDraw(context);

        // lastKnownLocation moves only for accepted fixes. The list is saved again even when the
        // fix is rejected.
        if (Utils.isPointValidSpeed(Utils.lastKnownLocation, mCurrentLocation) && mCurrentLocation.getAccuracy() < 1200.0F)
        {
            Utils.listLocsToDraw.add(mCurrentLocation);
            Utils.lastKnownLocation = mCurrentLocation;
        }
        saveTripListOfLocations(context);
    }

    /**
     * Create a new Location with gps params - latitude, longitude, speed, accuracy, time
     *
     * @param latitude  The LatLng latitude
     * @param longitude The LatLng longitude
     * @param speed     The gps location speed
     * @param accuracy  The gps location accuracy
     * @param time      The gps location time
     * @return Location The location that was created
     */
    private static Location createLocation(double latitude, double longitude, float speed, float accuracy, long time)
    {
        // The location is built by hand with an empty provider name.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }
    /**
     * Update the current trip object with data received from server (Trip Details response)
     *
     * @param tripResponse The server trip response object
     * @param tripObj The trip object
     */
    public static void updateTripObjectFromServerData(TripObj tripObj, TripData tripResponse){
        //get trip points from server data
        Gson gson = Utils.getLocationGson("dd-MM-yyyy HH:mm:ss");
        Type type = new TypeToken<LinkedList<TripSinglePoint>>(){}.getType();
        // Gson returns null for null input, so the trip points and drawn locations may be set to
        // null.
        LinkedList<TripSinglePoint> tripPoints= gson.fromJson(tripResponse.getTripEventPoints(), type);

        //get map points from server data
        type = new TypeToken<LinkedList<Location>>(){}.getType();
        LinkedList<Location> listLocsToDraw= gson.fromJson(tripResponse.getTripRoutePoints(), type);

        tripObj.setListLocsToDraw(listLocsToDraw);

        tripObj.setTripPoints(tripPoints);
        tripObj.setAvgSpeed(tripResponse.getTripAverageSpeed());
        tripObj.setMaxSpeed(tripResponse.getTripMaxSpeed());
        tripObj.setTotalDistance(tripResponse.getTripDistance());
    }

    /**
     * Update the current trip object string with data received from server (Trip Details response)
     *
     * @param tripResponse The server trip response object
     * @param currentTripObjStr The trip object string
     * @return the updated trip object string, or "" on error
     */
    public static String updateTripStringFromServerData(String currentTripObjStr, TripData tripResponse){
        try {
            JSONObject currentTripObjJson = new JSONObject(currentTripObjStr);
            // Missing route or event points become empty arrays. The keys below must match the
            // field names Gson writes for TripObj.
            JSONArray tripLocListJsonArray = new JSONArray(tripResponse.getTripRoutePoints()!=null?tripResponse.getTripRoutePoints():"[]");
            JSONArray tripPointsJsonArray = new JSONArray(tripResponse.getTripEventPoints()!=null?tripResponse.getTripEventPoints():"[]");
            currentTripObjJson.put("listLocsToDraw", tripLocListJsonArray);
            currentTripObjJson.put("tripPoints", tripPointsJsonArray);
            currentTripObjJson.put("avgSpeed", tripResponse.getTripAverageSpeed());
            currentTripObjJson.put("maxSpeed", tripResponse.getTripMaxSpeed());
            currentTripObjJson.put("totalDistance", tripResponse.getTripDistance());
            return currentTripObjJson.toString();
        }catch (JSONException e){
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception updateTripStringFromServerData: " + e.getMessage());
            // Malformed JSON in either input ends here and gives an empty string, not the
            // original.
            return "";
        }
    }

    /**
     * verify if gps last update is more than 2.5 min ago
     *
     * @param context The application context
     * @return boolean true - if more than 2.5 min passed
     */
    public static boolean isLongTimeSinceLastGpsLocationUpdate(Context context)
    {
        long lastChangeInterval = System.currentTimeMillis() - Utils.getPreferences_Long(context, "KEY_LAST_LOCATION_UPDATE", 0);
        // The threshold is 150000 ms. If no update was ever saved, the default of 0 makes the
        // interval huge, so this returns true.
        return lastChangeInterval > 60000 * 2.5;
    }

    /**
     * In beacon mode, closes the current trip if its unit is in the beacon trip map
     *
     * @param context The application context
     */
    public static void closeCurrentTripIfOpen(Context context)
    {
        if (Utils.getApplicationBeaconMode(context) == BeaconType.BEACON)
        {
            loadCurrentTripObjFromPref(context, false);
            if (Utils.currentTripObj != null)
            {
                String unitId = Utils.currentTripObj.getUnitID();

                if (Utils.beaconTripMapContains(context, unitId))
                    closeTrip(context, Utils.currentTripObj, false);
                // The unit's key is removed whether or not the trip was in the map.
                Utils.removeBeaconTripMapKey(context, unitId);
            }
        }
    }

    /**
     * update trip status (distance, mph etc.) in trip object with beacon
     *
     * @param context The application context
     */
    public static void updateTripStatus(Context context)
    {
        loadCurrentTripObjFromPref(context, false);
        if (Utils.currentTripObj != null)
        {
            Utils.currentTripObj.updateTripStatus(null, false, false);
            // Total distance is replaced by the no-CAN distance rounded to a whole number. For
            // example, 12.6 becomes 13.
            Utils.currentTripObj.setTotalDistance(Math.round(Utils.currentTripObj.getNoCanTotalDistance()));
            TripHistoryDAO.saveTripStatusReport(Utils.currentTripObj, context);
        }
    }
}
