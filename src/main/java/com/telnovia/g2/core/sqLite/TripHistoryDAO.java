/*
 * Stores and updates driving-trip records in the SQLite table statistics_trips_info, and hands
 * finished trips to the app's message queue for upload. A trip row is created by insertStartTrip
 * with status PRE_PROCESSED. Its distance and duration are refreshed by saveTripStatusReport, and
 * saveTripObjectToSQLiteDB completes it with status UNPROCESSED, stores its JSON and queues a
 * STORE_TRIP request. Later, updateServerTripId records the server's id for the row,
 * getUnprocessedTrips claims rows by marking them IN_PROGRESS, and updateTripFromServer writes the
 * server's results. Rows marked NOT_STORED_IN_SERVER by updateNotStoredTrips are re-queued by
 * retryStoreTrips, a limited number of times. Every database call opens a new SQLiteDBHelper
 * rather than sharing a connection, and most methods are static synchronized, so those calls run
 * one at a time.
 */
package com.telnovia.g2.core.sqLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.telnovia.g2.core.MainMessagesQueue;
import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.TripSinglePoint;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.PointType;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.enums.TripProcessStatus;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.TripData;
import com.telnovia.utilsCommon.UtilsCommon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * All members are static. Reads choose the vehicle from preferences in the order KEY_CURRENT_GID,
 * CURRENT_VIN, KEY_CURRENT_UnitID, and choose the time window from TRIP_HISTORY_FILTER.
 */
public class TripHistoryDAO {

    /**
     * Exclusive upper bound on the RetryNumber column checked by retryStoreTrips. Each successful
     * retry pass adds one to RetryNumber, so a row whose count has reached 2 is no longer
     * selected.
     */
    private static final int MAX_RETRY_NUMBERS = 2;

    /**
     * Does not touch the database. It packs the JSON, vehicle id and trip id into a Bundle under
     * the QUEUE_STORE_TRIP_* keys and enqueues a STORE_TRIP element with QUEUE_NO_ACTION, so the
     * actual upload happens whenever the queue processes it. Any exception while enqueueing is
     * logged and swallowed, so callers cannot tell whether the trip was queued.
     */
    private static void storeTrip(String json, String vehicleId, long tripId, Context context) {
        try {
            Utils.saveToLog(LogTypeEnum.DEBUG, "Starting TripHistoryDAO.storeTrip() ");

            Bundle params = new Bundle();
            params.putString("QUEUE_STORE_TRIP_JSON", json);
            params.putString("QUEUE_STORE_TRIP_VEHICLE_ID", vehicleId);
            params.putLong("QUEUE_STORE_TRIP_TRIP_ID", tripId);
            MainMessagesQueue.initIfNeedAndAddQueueElement(
                    new QueueElementObject(RequestType.STORE_TRIP,
                            RequestAction.QUEUE_NO_ACTION, params),
                    context);

        } catch(Exception e){
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in TripHistoryDAO.storeTrip(): " + e.getMessage());
        }

    }

    /**
     * Deletes the row whose local id equals tripId. Returns true only when at least one row was
     * removed, and false when no row matched or the delete threw.
     */
    public synchronized static boolean deleteTripFromSQLiteDB(int tripId, Context context) {
        boolean result = true;
        SQLiteDBHelper sqLiteDBHelper = null;
        SQLiteDatabase db = null;
        try {
            // create or open database
            sqLiteDBHelper = new SQLiteDBHelper(context);
            db = sqLiteDBHelper.getWritableDatabase();

            // tripId is an int, so it is formatted straight into the clause without quoting. For
            // example, 17 becomes "id =17;".
            String deleteQuery = String.format("id =%s;", tripId);

            int rowsDeleted = db.delete("statistics_trips_info", deleteQuery, null);

            if (rowsDeleted > 0) {
                Utils.saveToLog(LogTypeEnum.DEBUG, " TripHistoryDAO.deleteTripFromSQLiteDB: row deleted");
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, " TripHistoryDAO.deleteTripFromSQLiteDB: *** row was not deleted! ***");
                result = false;
            }

        } catch (Exception ex) {
            result = false;
            ex.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in TripHistoryDAO.deleteTripFromSQLiteDB: " + ex.getMessage());
        } finally {
            // db is non-null only once the helper has opened it, so the database and the helper
            // are closed together on both the success and the failure path.
            if (db != null) {
                db.close();
                sqLiteDBHelper.close();
            }
        }

        return result;
    }

    /**
     * Returns the TripJson column of the row with the given local id. It returns an empty string
     * when no row matches, when the cursor is null or when the query throws. It is not
     * synchronized, so it can run at the same time as the synchronized writers.
     */
    public static String selectTripJsonFromSQLiteDB(Integer tripId, Context context) {
        String json = "";
        SQLiteDBHelper sqLiteDBHelper = new SQLiteDBHelper(context);
        SQLiteDatabase db = null;

        try {
            // A null tripId is looked up as id 0 instead of failing on unboxing.
            int id = tripId != null ? tripId : 0;
            // create or open database
            db = sqLiteDBHelper.getReadableDatabase();

            String selectQuery = String.format("select TripJson  from statistics_trips_info where id =%s;", id);

            Cursor c = db.rawQuery(selectQuery, null);

            if (c != null) {
                // Only the first matching row is read; any others are ignored.
                if (c.moveToFirst()) {
                    int tripJsonIndex = c.getColumnIndex("TripJson");
                    json = c.getString(tripJsonIndex);
                }
                c.close();
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "Cursor is null");
            }
        } catch (Exception ex) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in TripHistoryDAO.selectTripJsonFromSQLiteDB: " + ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
                sqLiteDBHelper.close();
            }
        }

        return json;
    }

    /**
     * Serializes trip using the date pattern dd-MM-yyyy HH:mm:ss, the same pattern used when
     * stored JSON is parsed back. It then rewrites TripJson, tripType and tripFreeDescription on
     * row tripId in one statement. If serialization yields an empty string, nothing is written.
     */
    public synchronized static void updateTripJsonColSQLiteDB(TripObj trip, int tripId, Context context) {
        SQLiteDBHelper sqLiteDBHelper = new SQLiteDBHelper(context);
        SQLiteDatabase db = null;
        try {
            String tripJson = GSONUtilsClass.objectToString(trip, "dd-MM-yyyy HH:mm:ss");
            if (UtilsCommon.isEmpty(tripJson)) {
                return;
            }
            db = sqLiteDBHelper.getWritableDatabase();

            // If execSQL throws, setTransactionSuccessful is never reached, so endTransaction in
            // the finally block rolls the update back.
            db.beginTransaction();

            StringBuilder sqlStatement = new StringBuilder();
            sqlStatement.append("UPDATE statistics_trips_info SET TripJson = '%s'");
            sqlStatement.append(",tripType = '%s'");
            sqlStatement.append(", tripFreeDescription= '%s'");
            sqlStatement.append(" WHERE id= %s");

            // Single quotes are doubled so each value stays inside its SQL string literal. For
            // example, O'Hara is written as O''Hara. String.valueOf turns the type and description
            // into text before escaping.
            String query = String.format(sqlStatement.toString(),
                    tripJson.replace("'", "''"),
                    String.valueOf(trip.getTripType()).replace("'", "''"),
                    String.valueOf(trip.getTripFreeDescription()).replace("'", "''"),
                    tripId);

            db.execSQL(query);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in TripHistotyDAO.updateTripJsonColSQLiteDB()" + e.getMessage());
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Writes the server's computed results into row tripId, together with the server's JSON and a
     * process status chosen from the distance and duration. Nothing happens when json is empty,
     * because db then stays null and the finally block skips closing.
     */
    public synchronized static void updateTripFromServer(TripData serverTrip, String json, int tripId, Context context) {
        SQLiteDBHelper sqLiteDBHelper = new SQLiteDBHelper(context);
        SQLiteDatabase db = null;
        try {
            if (!UtilsCommon.isEmpty(json)) {
                db = sqLiteDBHelper.getWritableDatabase();
                db.beginTransaction();

                // Set the correct process status for the trip
                // Trips outside the accepted distance and duration range are marked as not valid
                boolean processedStatus = (serverTrip.getTripDistance() < 2000
                        && serverTrip.getTripDistance() > 2
                        && serverTrip.getTripDuration() > 2) ? true : false;
                TripProcessStatus processStatus = processedStatus? TripProcessStatus.PROCESSED: TripProcessStatus.NOT_VALID;

                StringBuilder sqlStatement = new StringBuilder();
                sqlStatement.append("UPDATE statistics_trips_info SET TripJson = '%s'");
                sqlStatement.append(", ProcessStatus = %d");
                sqlStatement.append(", totalDistance = %d");
                // SQLite divides the duration by 60.0, rounds and stores an integer. For example,
                // 150 gives 2.5, which rounds to 3, and 89 gives 1.48, which rounds to 1.
                // insertStartTrip and saveTripObjectToSQLiteDB store hours*60+mins in this same
                // column.
                sqlStatement.append(", tripDuration =  cast(round(%d / 60.0) as integer)");
                sqlStatement.append(", maxSpeed = %d");
                sqlStatement.append(", avgSpeed = %d");
                sqlStatement.append(", fromLocation = '%s'");
                sqlStatement.append(", toLocation = '%s'");
                sqlStatement.append(" WHERE id= %s");

                // The %d placeholders need integral arguments. A non-integral getter value would
                // make String.format throw, which the catch block logs without writing anything.
                String query = String.format(Locale.getDefault(),
                        sqlStatement.toString(),
                        json.replace("'", "''"),
                        processStatus.getNumVal(),
                        serverTrip.getTripDistance(),
                        serverTrip.getTripDuration(),
                        serverTrip.getTripMaxSpeed(),
                        serverTrip.getTripAverageSpeed(),
                        String.valueOf(serverTrip.getTripStartLocation()).replace("'", "''"),
                        String.valueOf(serverTrip.getTripEndLocation()).replace("'", "''"),
                        tripId);

                db.execSQL(query);

                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in TripHistotyDAO.updateTripJsonColSQLiteDB()" + e.getMessage());
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Creates the row at trip start with status PRE_PROCESSED and returns its row id. It returns
     * -1 when tripObj is null, when SQLiteDatabase.insert reports failure, or when an exception
     * occurs. Later updates locate the row by tripObj.getTripID(), so that id must equal the value
     * returned here.
     */
    public synchronized static long insertStartTrip(TripObj tripObj, String vehicleId, String VIN, String unitId, Context context) {
        ContentValues initialValues = new ContentValues();
        SQLiteDBHelper sqLiteDBHelper = null;
        SQLiteDatabase db = null;
        long result = -1;
        try {
            if (tripObj != null) {
                SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                initialValues.put("vehicleId", vehicleId);
                // A non-empty VIN argument wins, otherwise the trip's own VIN is used, and "" is
                // stored only when both are missing. For example, VIN null with trip VIN "ABC"
                // stores "ABC", while VIN "" with trip VIN "" stores the trip's "".
                if ((VIN == null || VIN.equals("")) && tripObj.getVIN() == null)
                    initialValues.put("VIN", "");
                else
                    initialValues.put("VIN", (VIN == null || VIN.equals("")) ? tripObj.getVIN() : VIN);
                initialValues.put("unitID", unitId);
                initialValues.put("totalDistance", tripObj.getTotalDistance());
                // Duration is stored in whole minutes. For example, 1 hour 25 minutes is stored as
                // 85.
                initialValues.put("tripDuration", tripObj.getTripDuration().hours * 60 + tripObj.getTripDuration().mins);
                // The yyyy-MM-dd HH:mm:ss format is one that SQLite's datetime() parses, which the
                // time-window filters in the read queries depend on.
                initialValues.put("tripStart", sfd.format(tripObj.getStartTimeStamp()));
                initialValues.put("ProcessStatus", TripProcessStatus.PRE_PROCESSED.getNumVal());

                Utils.saveToLog(LogTypeEnum.DEBUG, "TripHistotyDAO.insertStartTrip, tripStart: " + tripObj.getStartTimeStamp().toString() + ", " + sfd.format(tripObj.getStartTimeStamp()));

                // open database

                sqLiteDBHelper = new SQLiteDBHelper(context);
                db = sqLiteDBHelper.getWritableDatabase();

                db.beginTransaction();
                // insert new row
                result = db.insert("statistics_trips_info", null, initialValues);
                db.setTransactionSuccessful();

                Utils.saveToLog(LogTypeEnum.DEBUG, "TripHistotyDAO.insertStartTrip row inserted to DB(statistics_trips_info), ID = " + result);
            }

        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in TripHistotyDAO.saveTripObjectToSQLiteDB:  " + e.getMessage());
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
                sqLiteDBHelper.close();
            }
        }

        return result;
    }

    /**
     * Refreshes only totalDistance and tripDuration on the row whose id is tripObj.getTripID().
     * Every other column is left untouched, and a missing row is updated silently with no error.
     */
    public synchronized static void saveTripStatusReport(TripObj tripObj, Context context) {
        ContentValues initialValues = new ContentValues();
        SQLiteDBHelper sqLiteDBHelper = null;
        SQLiteDatabase db = null;
        try {
            if (tripObj != null) {
                initialValues.put("totalDistance", tripObj.getTotalDistance());
                initialValues.put("tripDuration", tripObj.getTripDuration().hours * 60 + tripObj.getTripDuration().mins);

                sqLiteDBHelper = new SQLiteDBHelper(context);
                db = sqLiteDBHelper.getWritableDatabase();
                db.beginTransaction();

                String whereClause = "id = ?";
                String[] whereArgs = {String.valueOf(tripObj.getTripID())};

                db.update("statistics_trips_info", initialValues, whereClause, whereArgs);

                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in TripHistotyDAO.saveTripStatusReport:  " + e.getMessage());
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
                sqLiteDBHelper.close();
            }
        }
    }

    /**
     * Completes the trip row at the end of a trip. It writes the summary columns, the problem
     * point, the full JSON and status UNPROCESSED with an update keyed by tripObj.getTripID(). It
     * then queues the JSON for upload through storeTrip. Because this is an update rather than an
     * insert, the row must already exist, normally from insertStartTrip.
     */
    public synchronized static void saveTripObjectToSQLiteDB(TripObj tripObj, String vehicleId, String VIN, String unitId, Context context) {
        ContentValues initialValues = new ContentValues();
        SQLiteDBHelper sqLiteDBHelper = null;
        SQLiteDatabase db = null;
        try {
            if (tripObj != null) {
                SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                // The JSON is serialized before any column is written, so the stored TripJson
                // reflects tripObj exactly as it was passed in.
                String tripJsonString = GSONUtilsClass.objectToString(tripObj, "dd-MM-yyyy HH:mm:ss");
                initialValues.put("tripName", tripObj.getTripName());
                initialValues.put("vehicleId", vehicleId);
                if ((VIN == null || VIN.equals("")) && tripObj.getVIN() == null)
                    initialValues.put("VIN", "");
                else
                    initialValues.put("VIN", (VIN == null || VIN.equals("")) ? tripObj.getVIN() : VIN);
                initialValues.put("unitID", unitId);
                initialValues.put("totalDistance", tripObj.getTotalDistance());
                initialValues.put("tripDuration", tripObj.getTripDuration().hours * 60 + tripObj.getTripDuration().mins);
                initialValues.put("tripResult", tripObj.getTripResult().getNumVal());
                // Starts as false and becomes true only when the point scan below finds a
                // road-side point.
                initialValues.put("tripRoadSide", false);
                LinkedList<TripSinglePoint> tripPoints = tripObj.getTripPoints();
                if (tripPoints != null && !tripPoints.isEmpty()) {
                    // Points are scanned in order. The first road-side point sets tripRoadSide,
                    // overwrites the problem location and time, and ends the scan. A WARNING or
                    // ERROR point fills the problem fields only if they are still empty, and the
                    // scan goes on. For example, [WARNING at 10:00, ROAD_SIDE_STRESS at 10:05]
                    // gives time 10:05 with road side true, while [ERROR at 9:00, WARNING at 9:30]
                    // gives time 9:00 with road side false.
                    for (TripSinglePoint tripSinglePoint : tripPoints) {
                        PointType type = tripSinglePoint.getPointType();
                        if (type == PointType.ROAD_SIDE_ACCIDENT_DETECTED || type == PointType.ROAD_SIDE_IRREGULAR_LOCATION || type == PointType.ROAD_SIDE_OTHER ||
                                type == PointType.ROAD_SIDE_SENSORS || type == PointType.ROAD_SIDE_STRESS || type == PointType.ROAD_SIDE_STRESS_HW ||
                                type == PointType.ROAD_SIDE_UNCOMMON_STOP || type == PointType.MESSAGE_ROAD_SIDE_REQUEST || type == PointType.WARNING ||
                                type == PointType.ERROR) {
                            if (type == PointType.WARNING || type == PointType.ERROR) {
                                if (initialValues.get("problemLocation") == null && initialValues.get("problemTime") == null) {
                                    if (tripSinglePoint.getAddressModel() != null)
                                        initialValues.put("problemLocation", tripSinglePoint.getAddressModel().getFullAdress());
                                    else
                                        initialValues.put("problemLocation", "");
                                    initialValues.put("problemTime", sfd.format(tripSinglePoint.getPointStartTimeStamp()));

                                }
                                continue;
                            }
                            initialValues.put("tripRoadSide", true);
                            if (tripSinglePoint.getAddressModel() != null)
                                initialValues.put("problemLocation", tripSinglePoint.getAddressModel().getFullAdress());
                            else
                                initialValues.put("problemLocation", "");
                            initialValues.put("problemTime", sfd.format(tripSinglePoint.getPointStartTimeStamp()));

                            break;
                        }
                    }
                    // When points existed but none matched, both problem columns are set to "".
                    // When the trip had no points, the keys are never added, so the update leaves
                    // those columns as they already are.
                    if (initialValues.get("problemLocation") == null)
                        initialValues.put("problemLocation", "");
                    if (initialValues.get("problemTime") == null)
                        initialValues.put("problemTime", "");
                }

                // MPHavg and avgSpeed are both filled from getAvgSpeed.
                initialValues.put("MPHavg", tripObj.getAvgSpeed());
                initialValues.put("maxSpeed", tripObj.getMaxSpeed());
                initialValues.put("avgSpeed", tripObj.getAvgSpeed());
                initialValues.put("trueMPG", tripObj.getTrueMPG());
                initialValues.put("efficiency", tripObj.getEfficiency());
                initialValues.put("tripStart", sfd.format(tripObj.getStartTimeStamp()));
                Utils.saveToLog(LogTypeEnum.DEBUG, "TripHistotyDAO.saveTripObjectToSQLiteDB, tripStart: " + tripObj.getStartTimeStamp().toString() + ", " + sfd.format(tripObj.getStartTimeStamp()));
                initialValues.put("tripEnd", sfd.format(tripObj.getEndTimeStamp()));

                // These text columns are reset to empty here. They are filled later by
                // updateTripJsonColSQLiteDB and updateTripFromServer.
                initialValues.put("tripType", "");
                initialValues.put("tripFreeDescription", "");
                initialValues.put("fromLocation", "");
                initialValues.put("toLocation", "");

                // UNPROCESSED makes the row eligible for getUnprocessedTrips once it also has a
                // serverId above 0.
                initialValues.put("ProcessStatus", TripProcessStatus.UNPROCESSED.getNumVal());

                initialValues.put("TripJson", tripJsonString);

                sqLiteDBHelper = new SQLiteDBHelper(context);
                db = sqLiteDBHelper.getWritableDatabase();
                db.beginTransaction();

                String whereClause = "id = ?";
                String[] whereArgs = {String.valueOf(tripObj.getTripID())};

                db.update("statistics_trips_info", initialValues, whereClause, whereArgs);

                db.setTransactionSuccessful();

                Utils.saveToLog(LogTypeEnum.DEBUG, "TripHistotyDAO.saveTripObjectToSQLiteDB row updated to DB(statistics_trips_info), ID = " + tripObj.getTripID());

                // A trip is queued only when vehicleId is non-null and differs from that fixed id.
                // retryStoreTrips applies the same test.
                if (vehicleId != null && !vehicleId.equals("000000000000000")){
                    // Drops the last character of the JSON, which closes the object, and appends
                    // vehicleId and tripId fields before closing it again. For example, {"a":1}
                    // with vehicle V7 and id 12 becomes {"a":1,"vehicleId":"V7","tripId":12}.
                    String json = tripJsonString.substring(0, tripJsonString.length() - 1) + ",\"vehicleId\":\"" + vehicleId +"\",\"tripId\":" + tripObj.getTripID() +  "}";
                    storeTrip(json, vehicleId, tripObj.getTripID(), context);
                }
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in TripHistotyDAO.saveTripObjectToSQLiteDB:  " + e.getMessage());
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
                sqLiteDBHelper.close();
            }
        }
    }

    /**
     * Returns the trip summaries for the current vehicle inside the chosen time window, newest id
     * first. Rows with status NOT_VALID are left out. It returns an empty list when nothing
     * matches or when the query throws.
     */
    public synchronized static ArrayList<TripSQLObj> loadTripsDataFromDB(Context context) {
        ArrayList<TripSQLObj> tripSQLObjs = new ArrayList<>();
        SQLiteDBHelper sqLiteDBHelper = null;
        SQLiteDatabase db = null;
        String whereClause = "";
        try {
            String vin = Utils.getPreferences_String(context, "CURRENT_VIN", "");
            String unitId = Utils.getPreferences_String(context, "KEY_CURRENT_UnitID", "");
            String gid = Utils.getPreferences_String(context, "KEY_CURRENT_GID", "");
            String[] whereArgs = null;

            // Only the first non-empty preference is used, in the order GID, VIN, unit id. If all
            // three are empty, no vehicle filter is applied.
            if (!UtilsCommon.isEmpty(gid)) {
                whereClause = "vehicleId = ? ";
                whereArgs = new String[]{gid};
            } else if (!UtilsCommon.isEmpty(vin)) {
                whereClause = " VIN = ? ";
                whereArgs = new String[]{vin};
            }else if (!UtilsCommon.isEmpty(unitId)) {
                whereClause = " unitID = ? ";
                whereArgs = new String[]{unitId};
            }
            // The status test is always appended, so the WHERE clause is never empty. For example,
            // gid "G1" gives "vehicleId = ?  AND  ProcessStatus != n ".
            String addition = whereClause.isEmpty() ? "" : " AND ";
            whereClause = whereClause + addition + " ProcessStatus != " + TripProcessStatus.NOT_VALID.getNumVal()+ " ";
            // create or open database
            sqLiteDBHelper = new SQLiteDBHelper(context);
            db = sqLiteDBHelper.getReadableDatabase();
            String tripsTableColumns = " id,tripName,vehicleId,totalDistance,tripDuration,tripResult,tripRoadSide,MPHavg,trueMPG,tripStart,tripType,tripFreeDescription,fromLocation, tripEnd, toLocation, maxSpeed , avgSpeed , efficiency, problemTime, problemLocation, ProcessStatus";
            // This unfiltered query is kept only when TRIP_HISTORY_FILTER holds a value other than
            // 0, 1 or 2.
            String selectQuery = String.format("select %s from statistics_trips_info where %s ORDER BY id DESC;", tripsTableColumns, whereClause);

            // 0 means since the start of today, 1 means the last 7 days and 2, the default, means
            // the last 30 days.
            int historyFilter = Utils.getPreferences_Integer(context, "TRIP_HISTORY_FILTER", 2);
            switch (historyFilter) {
                case 0:
                    selectQuery = String.format("select %s from statistics_trips_info where %s and datetime(tripStart) >= datetime('now','%s') ORDER BY id DESC;", tripsTableColumns, whereClause, "start of day");
                    break;

                case 1:
                    selectQuery = String.format("select %s from statistics_trips_info where %s and datetime(tripStart) > datetime('now','%s') ORDER BY id DESC;", tripsTableColumns, whereClause, "-7 days");
                    break;

                case 2:
                    selectQuery = String.format("select %s from statistics_trips_info where %s and datetime(tripStart) > datetime('now','%s') ORDER BY id DESC;", tripsTableColumns, whereClause, "-30 days");
                    break;
            }

            // whereArgs is null exactly when no vehicle preference was set, and in that case the
            // clause contains no ? placeholder.
            Cursor c = db.rawQuery(selectQuery, whereArgs);

            if (c != null) {
                if (c.moveToFirst()) {
                    // Column indexes are looked up once, before the loop, and reused for every
                    // row.
                    int id = c.getColumnIndex("id");
                    int tripName = c.getColumnIndex("tripName");
                    int vehicleId = c.getColumnIndex("vehicleId");
                    int totalDistance = c.getColumnIndex("totalDistance");
                    int tripDuration = c.getColumnIndex("tripDuration");
                    int tripResult = c.getColumnIndex("tripResult");
                    int tripRoadSide = c.getColumnIndex("tripRoadSide");
                    int MPHavg = c.getColumnIndex("MPHavg");
                    int trueMPG = c.getColumnIndex("trueMPG");
                    int tripStart = c.getColumnIndex("tripStart");
                    int tripType = c.getColumnIndex("tripType");
                    int tripFreeDescription = c.getColumnIndex("tripFreeDescription");
                    int processStatus = c.getColumnIndex("ProcessStatus");
                    int fromLocation = c.getColumnIndex("fromLocation");
                    int tripEnd = c.getColumnIndex("tripEnd");
                    int toLocation = c.getColumnIndex("toLocation");
                    int maxSpeed = c.getColumnIndex("maxSpeed");
                    int avgSpeed = c.getColumnIndex("avgSpeed");
                    int efficincy = c.getColumnIndex("efficiency");
                    int problemTime = c.getColumnIndex("problemTime");
                    int problemLocation = c.getColumnIndex("problemLocation");

                    do {
                        TripSQLObj trip = new TripSQLObj();
                        trip.setId(c.getInt(id));
                        trip.setTripName(c.getString(tripName));
                        trip.setVehicleId(c.getString(vehicleId));
                        trip.setTotalDistance(c.getInt(totalDistance));
                        trip.setTripDuration(c.getInt(tripDuration));
                        trip.setTripResult(c.getInt(tripResult));
                        // The boolean was stored through ContentValues as 1 or 0, so it is
                        // restored by comparing with 1.
                        trip.setTripRoadSide(c.getInt(tripRoadSide) == 1);
                        trip.setMPHavg(c.getInt(MPHavg));
                        trip.setMPGValue(c.getInt(trueMPG));
                        trip.setTripStart(c.getString(tripStart));
                        trip.setTripType(c.getString(tripType));
                        trip.setTripFreeDescription(c.getString(tripFreeDescription));
                        trip.setTripProcessStatus(c.getInt(processStatus));
                        trip.setFromLocation(c.getString(fromLocation));
                        trip.setTripEnd(c.getString(tripEnd));
                        trip.setToLocation(c.getString(toLocation));
                        trip.setMaxSpeed(c.getInt(maxSpeed));
                        trip.setAvgSpeed(c.getInt(avgSpeed));
                        trip.setEfficiency(c.getInt(efficincy));
                        trip.setProblemTime(c.getString(problemTime));
                        trip.setProblemLocation(c.getString(problemLocation));

                        tripSQLObjs.add(trip);
                    } while (c.moveToNext());
                }
                c.close();

            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "Cursor is null");
            }
        } catch (Exception ex) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in TripHistotyDAO.loadTripsDataFromDB:  " + ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
                sqLiteDBHelper.close();
            }
        }

        return tripSQLObjs;
    }

    /**
     * Computes totals for the current vehicle and time window: the sum of totalDistance, the sum
     * of tripDuration, the trip count and the average trueMPG. NOT_VALID rows are excluded. There
     * is no try/catch, so an exception from opening or querying the database reaches the caller.
     */
    public synchronized static TripsStatisticsSQLObj updateEntireHistoryStatisticsFromSQLiteDB(Context context) {
        TripsStatisticsSQLObj tripsStatisticsSQLObj = new TripsStatisticsSQLObj();
        String whereClause = "";
        String[] whereArgs = null;

        String vin = Utils.getPreferences_String(context, "CURRENT_VIN", "");
        String unitId = Utils.getPreferences_String(context, "KEY_CURRENT_UnitID", "");
        String gid = Utils.getPreferences_String(context, "KEY_CURRENT_GID", "");

        if (!UtilsCommon.isEmpty(gid)) {
            whereClause = "vehicleId = ? ";
            whereArgs = new String[]{gid};
        } else if (!UtilsCommon.isEmpty(vin)) {
            whereClause = "VIN = ? ";
            whereArgs = new String[]{vin};
        }else if (!UtilsCommon.isEmpty(unitId)) {
            whereClause = " unitID = ? ";
            whereArgs = new String[]{unitId};
        }

        SQLiteDBHelper sqLiteDBHelper = new SQLiteDBHelper(context);
        SQLiteDatabase db = sqLiteDBHelper.getReadableDatabase();

        int historyFilter = Utils.getPreferences_Integer(context, "TRIP_HISTORY_FILTER", 2);
        String period = "";
        // Filter 2 uses the start of the current month here, whereas loadTripsDataFromDB uses the
        // last 30 days for the same setting.
        switch (historyFilter) {
            case 0:
                period = "start of day";
                break;

            case 1:
                period = "-7 days";
                break;

            case 2:
                period = "start of month";
                break;
        }

        // The last placeholder is either a bare %s, which takes the empty period and adds nothing,
        // or the datetime clause, which takes the period. For example, filter 1 with gid G gives
        // "where ProcessStatus != n  and vehicleId = ?  and datetime(tripStart) >=
        // datetime('now','-7 days');".
        String selectQuery = String.format("select " +
                "sum(totalDistance) as MilesRecorded, sum(tripDuration) as HoursRecorded, count(id) as Trips," +
                " avg(trueMPG) as trueMPGavg from statistics_trips_info " +
                "where ProcessStatus != %d %s " +
                (period.isEmpty() ? "%s" : " and datetime(tripStart) >= datetime('now','%s');"), TripProcessStatus.NOT_VALID.getNumVal() , (whereClause.isEmpty() ? "" : " and " + whereClause), period);

        Cursor c = db.rawQuery(selectQuery, whereArgs);
        if (c != null) {
            // An aggregate query without GROUP BY returns one row even when nothing matches, with
            // count 0 in that case.
            if (c.moveToFirst()) {
                int milesColumn = c.getColumnIndex("MilesRecorded");
                int hoursColumn = c.getColumnIndex("HoursRecorded");
                int mpgColumn = c.getColumnIndex("trueMPGavg");
                int tripsColumn = c.getColumnIndex("Trips");

                tripsStatisticsSQLObj.setMPGValue(c.getDouble(mpgColumn));
                tripsStatisticsSQLObj.setMilesRecordedValue(c.getInt(milesColumn));
                tripsStatisticsSQLObj.setHoursRecordedValue(c.getInt(hoursColumn));
                tripsStatisticsSQLObj.setTripsValue(c.getInt(tripsColumn));


            }

            c.close();
        }
        db.close();
        sqLiteDBHelper.close();

        return tripsStatisticsSQLObj;
    }

    /**
     * Collects the points of the trips returned by loadTripsJsonsFromDB, which are at most the 10
     * newest PROCESSED trips in the window. It parses each stored JSON with the same date pattern
     * used to serialize it and concatenates all points into one array, newest trip first.
     */
    public synchronized static TripSinglePoint[] getArrayOfAllPointsInTripList(Context context) {
        // Get all the trips Jsons from the local DB
        ArrayList<String> jsons = loadTripsJsonsFromDB(context);
        List<TripSinglePoint> list = new ArrayList<>();

        String json;
        for (Object j : jsons) {
            json = (String) j;

            // The cast is needed because stringToObject returns Object.
            TripObj tripObj = (TripObj) GSONUtilsClass.stringToObject(json, TripObj.class, "dd-MM-yyyy HH:mm:ss");
            list.addAll(tripObj.getTripPoints());

        }

        return list.toArray(new TripSinglePoint[list.size()]);
    }


    /**
     * Returns the raw TripJson of at most the 10 newest PROCESSED rows for the current vehicle and
     * time window. Unlike loadTripsDataFromDB, it requires status PROCESSED, so only trips that
     * updateTripFromServer accepted are included.
     */
    private synchronized static ArrayList<String> loadTripsJsonsFromDB(Context context) {
        ArrayList<String> tripsJsons = new ArrayList<>();
        String whereClause = "";
        String[] whereArgs = null;

        String vin = Utils.getPreferences_String(context, "CURRENT_VIN", "");
        String unitId = Utils.getPreferences_String(context, "KEY_CURRENT_UnitID", "");
        String gid = Utils.getPreferences_String(context, "KEY_CURRENT_GID", "");

        if (!UtilsCommon.isEmpty(gid)) {
            whereClause = "vehicleId = ? ";
            whereArgs = new String[]{gid};
        } else if (!UtilsCommon.isEmpty(vin)) {
            whereClause = "VIN = ? ";
            whereArgs = new String[]{vin};
        }else if (!UtilsCommon.isEmpty(unitId)) {
            whereClause = " unitID = ? ";
            whereArgs = new String[]{unitId};
        }

        // The status test is always appended, so the WHERE clause is never empty.
        String addition = whereClause.isEmpty() ? "" : " AND ";
        whereClause = whereClause + addition + " ProcessStatus = " + TripProcessStatus.PROCESSED.getNumVal()+ " ";

        // create or open database
        SQLiteDBHelper sqLiteDBHelper = new SQLiteDBHelper(context);
        SQLiteDatabase db = sqLiteDBHelper.getReadableDatabase();
        String selectQuery = String.format("select id, TripJson from statistics_trips_info where  %s ORDER BY id DESC LIMIT 10;", whereClause);

        int historyFilter = Utils.getPreferences_Integer(context, "TRIP_HISTORY_FILTER", 2);
        switch (historyFilter) {
            case 0:
                selectQuery = String.format("select id, TripJson from statistics_trips_info where  %s and datetime(tripStart) >= datetime('now','%s') ORDER BY id DESC LIMIT 10;", whereClause, "start of day");
                break;

            case 1:
                selectQuery = String.format("select id, TripJson from statistics_trips_info where  %s and datetime(tripStart) > datetime('now','%s') ORDER BY id DESC LIMIT 10;", whereClause, "-7 days");
                break;

            case 2:
                // With the start of month modifier, 'now' moves to midnight on the first day of
                // the current month, so filter 2 here covers the current month rather than 30
                // days.
                selectQuery = String.format("select id, TripJson from statistics_trips_info where  %s and datetime(tripStart) > datetime('now','%s') ORDER BY id DESC LIMIT 10;", whereClause, "start of month");
                break;
        }

        Cursor c = db.rawQuery(selectQuery, whereArgs);

        if (c != null) {
            if (c.moveToFirst()) {
                int tripJson = c.getColumnIndex("TripJson");

                do {
                    String json = c.getString(tripJson);
                    tripsJsons.add(json);

                } while (c.moveToNext());

            }
            c.close();
        } else {
            Utils.saveToLog(LogTypeEnum.DEBUG, "Cursor is null");
        }
        db.close();
        sqLiteDBHelper.close();

        return tripsJsons;
    }


/**
 * Deletes every row of one vehicle using a bound argument. An empty vehicleId only logs a message
 * and leaves the table unchanged.
 */
public synchronized static void deleteAllTripsByVehicleIdFromSQLiteDB(String vehicleId, Context context) {
       SQLiteDBHelper sqLiteDBHelper = null;
        SQLiteDatabase db = null;
        try {
            if (!UtilsCommon.isEmpty(vehicleId)) {
                String whereClause = "vehicleId = ? ";

                // create or open database
                sqLiteDBHelper = new SQLiteDBHelper(context);
                db = sqLiteDBHelper.getWritableDatabase();

                long a = db.delete("statistics_trips_info", whereClause, new String[]{vehicleId});
                Utils.saveToLog(LogTypeEnum.DEBUG, a>0 ? " TripHistoryDAO.deleteTripsByVehicleFromSQLiteDB: row deleted" : " TripHistoryDAO.deleteTripsByVehicleFromSQLiteDB: *** row was not deleted! *** vehicleId: " + vehicleId);

                db.close();
                sqLiteDBHelper.close();
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, " TripHistoryDAO.deleteTripsByVehicleFromSQLiteDB: *** row was not deleted! *** vehicleId is Empty: " + vehicleId);
            }
        } catch(Exception ex){
            ex.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in TripHistoryDAO.deleteTripFromSQLiteDB: " + ex.getMessage());
        }

    }

    /**
     * A null WHERE clause makes delete remove every row and return the number removed. The method
     * therefore returns false when the table was already empty, as well as on an exception.
     */
    public synchronized static boolean deleteAllTripsFromSQLiteDB(Context context) {
        boolean result = false;
        SQLiteDBHelper sqLiteDBHelper = null;
        SQLiteDatabase db = null;
        try {
            // create or open database
            sqLiteDBHelper = new SQLiteDBHelper(context);
            db = sqLiteDBHelper.getWritableDatabase();

            int rowsDeleted = db.delete("statistics_trips_info", null, null);

            if (rowsDeleted > 0) {
                result = true;
                Utils.saveToLog(LogTypeEnum.DEBUG, " TripHistoryDAO.deleteAllTripsFromSQLiteDB: ALL trips where deleted");
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, " TripHistoryDAO.deleteAllTripsFromSQLiteDB: *** ALL trips where not deleted! ***");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in TripHistoryDAO.deleteTripFromSQLiteDB: " + ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
                sqLiteDBHelper.close();
            }
        }

        return result;
    }


    /**
     * Returns the row with the highest local id together with its TripJson. With MAX() as the only
     * aggregate, SQLite takes the bare TripJson column from the row holding that maximum. The
     * aggregate always yields one row, so null is returned only when the cursor is null or the
     * query throws.
     */
    public static TripJsonRowIdSQLObj selectLastTripJsonFromSQLiteDB(Context context) {
        TripJsonRowIdSQLObj obj = null;

        SQLiteDBHelper sqLiteDBHelper = new SQLiteDBHelper(context);
        SQLiteDatabase db = null;


        try {
            // create or open database
            db = sqLiteDBHelper.getReadableDatabase();

            String selectQuery = "select MAX(id) as mId, TripJson  from statistics_trips_info;";

            Cursor c = db.rawQuery(selectQuery, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    int tripJsonIndex = c.getColumnIndex("TripJson");
                    int mIdIndex = c.getColumnIndex("mId");

                    int tripId = c.getInt(mIdIndex);
                    String json = c.getString(tripJsonIndex);

                    obj = new TripJsonRowIdSQLObj();
                    obj.setRowId(tripId);
                    obj.setTripJson(json);
                }
                c.close();
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "Cursor is null");
            }
        } catch (Exception ex) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in TripHistoryDAO.selectLastTripJsonFromSQLiteDB: " + ex.getMessage());
        } finally {
            if (db != null) {
                db.close();
                sqLiteDBHelper.close();
            }
        }

        return obj;
    }

    /**
     * Returns a comma-separated list of serverIds for this vehicle that are waiting for
     * processing, and marks them IN_PROGRESS with the current local time. A row qualifies when its
     * serverId is above 0 and it is either UNPROCESSED or has been IN_PROGRESS for more than 60
     * minutes. An empty vehicleId returns "" without opening the database.
     */
    public static String getUnprocessedTrips(Context context, String vehicleId) {
        SQLiteDBHelper sqLiteDBHelper;
        SQLiteDatabase db = null;
        String query;
        StringBuilder ids = new StringBuilder();
        if (vehicleId.length() > 0) {
            sqLiteDBHelper = new SQLiteDBHelper(context);
            try {
                db = sqLiteDBHelper.getWritableDatabase();

                // The julianday difference is in days, so multiplying by 1440 gives minutes. For
                // example, StartProcessTime 10:00 and a current time of 11:05 give 65 minutes, so
                // that row is claimed again.
                query = String.format(Locale.getDefault(),
                        "select serverId from statistics_trips_info where serverId > 0 " +
                                "AND (ProcessStatus=%d or (ProcessStatus=%d and (julianday(datetime(CURRENT_TIMESTAMP, 'localtime')) - julianday(StartProcessTime)) * 1440.0  > 60)) and vehicleId=?;",
                        TripProcessStatus.UNPROCESSED.getNumVal(), TripProcessStatus.IN_PROGRESS.getNumVal());
                Cursor c = db.rawQuery(query, new String[]{vehicleId});
                if (c != null) {
                    if (c.moveToFirst()) {
                        int idColumnIndex = c.getColumnIndex("serverId");
                        do {
                            // A comma goes before every id except the first. For example,
                            // serverIds 31 and 40 give "31,40".
                            if (ids.length() > 0)
                                ids.append(",");
                            ids.append(String.valueOf(c.getInt(idColumnIndex)));
                        } while (c.moveToNext());
                    }

                    c.close();

                    // The collected ids become a literal IN list, while vehicleId stays a bound
                    // argument. When no rows were selected, the list is empty and SQLite's IN ()
                    // matches nothing.
                    query = String.format(Locale.getDefault(), "update statistics_trips_info set ProcessStatus=%d, StartProcessTime=datetime(CURRENT_TIMESTAMP, 'localtime') where vehicleId=? and serverId in (%s);",
                            TripProcessStatus.IN_PROGRESS.getNumVal(), ids.toString());
                    db.beginTransaction();
                    db.execSQL(query, new Object[]{vehicleId});
                    db.setTransactionSuccessful();
                } else {
                    Utils.saveToLog(LogTypeEnum.DEBUG, "Cursor is null");
                }
            } catch (Exception ex) {
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in TripHistoryDAO.getUnprocessedTrips: " + ex.getMessage());
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                    sqLiteDBHelper.close();
                }
            }
        }
        return ids.toString();
    }

    /**
     * Splits allTripsIds on commas and keeps the ids not contained in storedTripsIds, then marks
     * those rows NOT_STORED_IN_SERVER. Each piece must parse as an integer, and an empty string
     * makes Integer.parseInt throw out of this method. For example, "5,8,9" with stored {8}
     * updates ids 5 and 9.
     */
    public static void updateNotStoredTrips(String allTripsIds, HashSet<Integer> storedTripsIds, Context context) {
        StringBuilder notStoredTripsIds = new StringBuilder();
        for(String tripId : allTripsIds.split(",")) {
            if (!storedTripsIds.contains(Integer.parseInt(tripId))) {
                if (notStoredTripsIds.length() > 0)
                    notStoredTripsIds.append(",");
                notStoredTripsIds.append(tripId);
            }
        }

        // Nothing is updated when every id was stored.
        if (notStoredTripsIds.length() > 0) {
            updateNotStoredTrips(notStoredTripsIds.toString(), context);
        }
    }

    /**
     * Sets status NOT_STORED_IN_SERVER on the rows whose local id appears in notStoredTripsIds.
     * The string is placed directly in the IN list, so it must be comma-separated integers.
     * Exceptions are logged and the transaction is rolled back.
     */
    public static void updateNotStoredTrips(String notStoredTripsIds, Context context) {
        SQLiteDBHelper sqLiteDBHelper = new SQLiteDBHelper(context);
        SQLiteDatabase db = null;
        String query;
        try {
            db = sqLiteDBHelper.getWritableDatabase();
            db.beginTransaction();

            query = String.format(Locale.getDefault(), "UPDATE statistics_trips_info SET ProcessStatus = %d WHERE id in (%s)",
                    TripProcessStatus.NOT_STORED_IN_SERVER.getNumVal(),
                    notStoredTripsIds);

            db.execSQL(query);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in TripHistotyDAO.updateNotStoredTrips()" + e.getMessage());
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Re-queues upload of every row that is NOT_STORED_IN_SERVER and still under the retry limit.
     * It appends vehicleId and tripId to each JSON the same way saveTripObjectToSQLiteDB does. The
     * queued rows are then switched back to UNPROCESSED and their RetryNumber is incremented, so
     * each pass uses up one retry.
     */
    public static void retryStoreTrips(Context context){
        String json;
        int tripId;
        String vehicleId;
        SQLiteDBHelper sqLiteDBHelper = null;
        SQLiteDatabase db = null;
        String query;
        try {
            sqLiteDBHelper = new SQLiteDBHelper(context);
            db = sqLiteDBHelper.getWritableDatabase();

            // Select all trips that are in the state "NOT STORED IN SERVER" and have retries < MAX_RETRY_NUMBERS
            query = String.format(Locale.getDefault(),
                    "select id, vehicleId, TripJson from statistics_trips_info where RetryNumber < %d and ProcessStatus = %d;",
                    MAX_RETRY_NUMBERS, TripProcessStatus.NOT_STORED_IN_SERVER.getNumVal());
            Utils.saveToLog(LogTypeEnum.DEBUG, "retryStoreTrips selectQuery = " + query);
            Cursor c = db.rawQuery(query, null);
            if (c != null) {
                Utils.saveToLog(LogTypeEnum.DEBUG, "retryStoreTrips cursor size = " + c.getCount());
                if (c.moveToFirst()) {
                    StringBuilder notStoredTripsIds = new StringBuilder();
                    int idColumnIndex = c.getColumnIndex("id");
                    int vehicleColumnIndex = c.getColumnIndex("vehicleId");
                    int tripColumnIndex = c.getColumnIndex("TripJson");
                    do {
                        json = c.getString(tripColumnIndex);
                        vehicleId = c.getString(vehicleColumnIndex);
                        tripId = c.getInt(idColumnIndex);

                        // Rows with that fixed vehicle id are not queued, and they keep their
                        // status and retry count.
                        if (!vehicleId.equals("000000000000000")){

                            json = json.substring(0, json.length() - 1) + ",\"vehicleId\":\"" + vehicleId + "\",\"tripId\":" + tripId + "}";

                            // Each id is followed by a comma. The list is closed after the loop.
                            notStoredTripsIds.append(tripId).append(",");

                            storeTrip(json, vehicleId, tripId, context);
                        }

                    } while (c.moveToNext());

                    if (notStoredTripsIds.length() > 0){
                        // "-1" completes the list after the trailing comma. For example, ids 4 and
                        // 7 give "4,7,-1".
                        notStoredTripsIds.append("-1");

                        // The update has its own try block, so a failure there is logged, the
                        // cursor is still closed and the database is closed by the outer finally.
                        try{
                            db.beginTransaction();

                            query = String.format(Locale.getDefault(), "UPDATE statistics_trips_info SET ProcessStatus = %d ,RetryNumber = RetryNumber + 1 WHERE id in (%s)",
                                    TripProcessStatus.UNPROCESSED.getNumVal(),
                                    notStoredTripsIds.toString());

                            db.execSQL(query);
                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in TripHistoryDAO.retryStoreTrips update: " + e.getMessage());
                        }finally {
                           db.endTransaction();
                        }
                    }
                }
                c.close();
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "Cursor is null");
            }

        } catch(Exception ex){
            ex.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in TripHistoryDAO.retryStoreTrips: " + ex.getMessage());
        }finally {
            if (db != null) {
                db.close();
                sqLiteDBHelper.close();
            }
        }
    }

    /**
     * Stores the server-assigned id on the local row matching both localTripId and vehicleId. Once
     * serverId is above 0, an UNPROCESSED row becomes eligible for getUnprocessedTrips. There is
     * no catch block: an exception rolls back the transaction, closes the database and is rethrown
     * to the caller.
     */
    public static void updateServerTripId(long localTripId, String vehicleId, long serverId, Context context) {
        SQLiteDBHelper sqLiteDBHelper = new SQLiteDBHelper(context);
        SQLiteDatabase db = null;
        String query;
        try {
            db = sqLiteDBHelper.getWritableDatabase();
            db.beginTransaction();

            query = String.format(Locale.getDefault(), "UPDATE statistics_trips_info SET serverId = %d WHERE id = %d and vehicleId = ?",
                    serverId, localTripId);

            db.execSQL(query, new Object[]{vehicleId});

            db.setTransactionSuccessful();
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

}
