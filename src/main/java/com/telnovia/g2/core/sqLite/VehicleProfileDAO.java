/*
 * Stores and reads vehicle profiles in the vehicleprofile table of the app's SQLite database,
 * mapping each VehicleProfile field and its nested preventive-maintenance data to a column of the
 * same name and back. Each public method is static and synchronized on the class and opens its own
 * helper and database for the call. Rows are located by vehicle id first, then unit id, then VIN,
 * through getWhereString or an inline copy of that order, and every value spliced into SQL text
 * goes through escapeSql. Profile dates are kept as text in one shared timestamp pattern, with an
 * empty string standing for no date, while the preventive push day is kept as a date-only string.
 * The save path reads the stored row first to choose between insert and update and to decide
 * whether the preventive push fields are reset, and most methods log failures rather than throwing
 * them.
 */
package com.telnovia.g2.core.sqLite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.obd2.PreventivePushStatus;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.utilsCommon.UtilsCommon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * All members are static, and the class holds no state besides the shared date formatter.
 */
public class VehicleProfileDAO {

    /**
     * Pattern for every full timestamp column written and parsed here. SimpleDateFormat is not
     * thread-safe, but this field is private and each use sits inside a class-synchronized method,
     * so only one thread uses it at a time. It formats and parses in the device's default time
     * zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Inserts the vehicle into the SQLite database, or updates it if it is already stored.
     * A null vehicle is only logged.
     */
    public synchronized static void saveVehicleProfileToSQLiteDB(final VehicleProfile vehicleProfile, final Context context) {
        if (vehicleProfile != null) {
            // Collects one column per profile field, and it serves both the insert and the update
            // below.
            ContentValues values = new ContentValues();

            // Stays true unless a stored row is found, and it then picks insert or update once the
            // values are built.
            boolean isNewVehicle = true;
            // The lookup runs before the VIN is normalized below, so a null VIN reaches the key
            // search as null. The stored row found here, or null, decides insert versus update and
            // supplies the keys for reading the current push state.
            VehicleProfile profileFromDB = loadSingleVehicleProfileFromDB(vehicleProfile.ID, vehicleProfile.VIN, vehicleProfile.CarUnitID, context);
            try {
                // The null VIN is replaced on the caller's own object, so after this call the
                // passed profile holds an empty VIN and the VIN column is not written as NULL.
                if (vehicleProfile.VIN == null) {
                    vehicleProfile.VIN = "";
                }
                // ContentValues stores Java booleans as 1 or 0, and the loaders turn them back
                // into booleans with == 1.
                values.put("vehicleId", vehicleProfile.ID);
                values.put("VIN", vehicleProfile.VIN);
                values.put("CarUnitID", vehicleProfile.CarUnitID);
                values.put("OEM", vehicleProfile.OEM);
                values.put("Model", vehicleProfile.Model);
                values.put("Year", vehicleProfile.Year);
                values.put("PIDConfig", vehicleProfile.PIDConfig);
                values.put("GTCConfig", vehicleProfile.GTCConfig);
                values.put("CodeResetStatus", vehicleProfile.CodeResetStatus);
                values.put("EngineResetStatus", vehicleProfile.EngineResetStatus);
                values.put("LicensePlate", vehicleProfile.LicensePlate);
                values.put("Image", vehicleProfile.Image);
                values.put("IsOwner", vehicleProfile.IsOwner);
                // A missing date is written as an empty string rather than NULL. The loaders parse
                // a date column only when its text is non-empty, so a null date comes back as
                // null.
                if (vehicleProfile.LastVMReportDate != null) {
                    values.put("LastVMReportDate", dateFormat.format(vehicleProfile.LastVMReportDate));
                } else {
                    values.put("LastVMReportDate", "");
                }
                values.put("LastVMEngineLight", vehicleProfile.LastVMEngineLight);
                values.put("LastVMErrorCodes", vehicleProfile.LastVMErrorCodes);

                if (vehicleProfile.TestExpirationDate != null) {
                    values.put("TestExpirationDate", dateFormat.format(vehicleProfile.TestExpirationDate));
                } else {
                    values.put("TestExpirationDate", "");
                }
                if (vehicleProfile.InsuranceExpirationDate != null) {
                    values.put("InsuranceExpirationDate", dateFormat.format(vehicleProfile.InsuranceExpirationDate));
                } else {
                    values.put("InsuranceExpirationDate", "");
                }
                values.put("IsStartStopUnit", vehicleProfile.IsStartStopUnit);
                values.put("IsNoCan", vehicleProfile.IsNoCan);
                values.put("IsNeedHWOdometerUpdate", vehicleProfile.IsNeedHWOdometerUpdate);
                values.put("Trim", vehicleProfile.Trim);
                values.put("VehicleMakeID", vehicleProfile.VehicleMakeID);
                values.put("VehicleModelID", vehicleProfile.VehicleModelID);
                values.put("VehicleTrimToYearID", vehicleProfile.VehicleTrimToYearID);
                values.put("VehicleYearID", vehicleProfile.VehicleYearID);
                values.put("IsHasSniffingOdometer", vehicleProfile.IsHasSniffingOdometer);
                values.put("VehicleDeviceID", vehicleProfile.VehicleDeviceID);
                values.put("IgnoredObdCodes", vehicleProfile.IgnoredObdCodes);

                // The preventive contract fields are read without a null check, so the profile
                // must carry a non-null vehicleDetailsPreventiveContract. Otherwise the outer
                // catch logs the exception and nothing is written.
                values.put("Trips", vehicleProfile.vehicleDetailsPreventiveContract.Trips);
                values.put("MPHavg", vehicleProfile.vehicleDetailsPreventiveContract.MPHavg);
                values.put("MilesPerTripAvg", vehicleProfile.vehicleDetailsPreventiveContract.MilesPerTripAvg);
                values.put("IdleMinuts", vehicleProfile.vehicleDetailsPreventiveContract.IdleMinuts);
                values.put("IdleOfTripsPerc", vehicleProfile.vehicleDetailsPreventiveContract.IdleOfTripsPerc);
                values.put("IdleMinutsPerTripAvg", vehicleProfile.vehicleDetailsPreventiveContract.IdleMinutsPerTripAvg);
                values.put("EngineLoad", vehicleProfile.vehicleDetailsPreventiveContract.EngineLoad);
                values.put("IsMilesCalculated", vehicleProfile.vehicleDetailsPreventiveContract.IsMilesCalculated);
                values.put("DefaultPeriod", vehicleProfile.vehicleDetailsPreventiveContract.DefaultPeriod);
                values.put("DefaultDistance", vehicleProfile.vehicleDetailsPreventiveContract.DefaultDistance);
                values.put("TripsDuration", vehicleProfile.vehicleDetailsPreventiveContract.TripsDuration);
                values.put("TripsMiles", vehicleProfile.vehicleDetailsPreventiveContract.TripsMiles);

                values.put("IsSyntheticOil", vehicleProfile.vehicleDetailsPreventiveContract.IsSyntheticOil);
                values.put("AccAvg", vehicleProfile.vehicleDetailsPreventiveContract.AccAvg);
                values.put("CalculatedNextServicePeriod", vehicleProfile.vehicleDetailsPreventiveContract.CalculatedNextServicePeriod);


                // The contract dates follow the same empty-string convention as the profile dates
                // above.
                if (vehicleProfile.vehicleDetailsPreventiveContract.LastTreatmentDate != null) {
                    values.put("LastTreatmentDate", dateFormat.format(vehicleProfile.vehicleDetailsPreventiveContract.LastTreatmentDate));
                } else {
                    values.put("LastTreatmentDate", "");
                }
                if (vehicleProfile.vehicleDetailsPreventiveContract.CalculatedNextServiceDate != null) {
                    values.put("CalculatedNextServiceDate", dateFormat.format(vehicleProfile.vehicleDetailsPreventiveContract.CalculatedNextServiceDate));
                } else {
                    values.put("CalculatedNextServiceDate", "");
                }
                // Both distances are put as numbers here, and the loaders read them back as text
                // and parse them with Integer.parseInt.
                values.put("LastTreatmentDistance", vehicleProfile.vehicleDetailsPreventiveContract.LastTreatmentDistance);
                values.put("CalculatedNextServiceDistance", vehicleProfile.vehicleDetailsPreventiveContract.CalculatedNextServiceDistance);

                // For an existing row the push columns stay out of values unless a reset is due,
                // so the update keeps whatever push state is already stored.
                if (profileFromDB != null) {
                    // vehicleID is passed as null, so the push state is looked up by the stored
                    // row's unit id and falls back to its VIN.
                    PreventivePushStatus status = getPreventivePushStatusFromSQLite(null, profileFromDB.VIN, profileFromDB.CarUnitID, context);

                    // The reset happens only when a push was recorded with a day and the new last
                    // treatment is later than noon of that day. The push day is stored as
                    // yyyy-MM-dd, so " 12:00:00" is appended to make it fit the shared pattern. A
                    // treatment at 08:00 on the push day is before noon and keeps the push, while
                    // one at 15:00 that day, or on any later day, clears it.
                    if (!status.getReceivedPreventivePushDate().equals("")
                            && status.isIfWasPreventivePush()
                            && vehicleProfile.vehicleDetailsPreventiveContract.LastTreatmentDate != null
                            && dateFormat.parse(status.getReceivedPreventivePushDate() + " 12:00:00").before(vehicleProfile.vehicleDetailsPreventiveContract.LastTreatmentDate)) {
                        values.put("IfWasPreventivePush", false);
                        values.put("ReceivedPreventivePushDate", "");
                        values.put("ReceivedPreventivePushKm", 0);
                    }

                    // Reached whether or not a reset was applied, so any stored row leads to an
                    // update.
                    isNewVehicle = false;
                } else {
                    // A new row starts with no push recorded: the flag is false, the day is empty
                    // and the distance is zero, the same values a cleared push gets.
                    values.put("IfWasPreventivePush", false);
                    values.put("ReceivedPreventivePushDate", "");
                    values.put("ReceivedPreventivePushKm", 0);

                }


                SQLiteDatabase db = null;
                // A fresh helper is built per call and closed in finally together with the
                // database.
                SQLiteDBHelper databaseHelper = new SQLiteDBHelper(context);
                try {
                    db = databaseHelper.getWritableDatabase();
                    // The write runs in a transaction. If anything throws before
                    // setTransactionSuccessful, endTransaction in finally rolls the write back.
                    db.beginTransaction();
                    // Keeps -1 on the update path, where it is never set, and it is only used in
                    // the insert log line.
                    long id = -1;
                    if (!isNewVehicle) {
                        // The update uses the same key order as the lookup, with the profile's own
                        // ID and the now non-null VIN, so it changes the rows that match the first
                        // non-empty key.
                        String selectQuery = getWhereString(vehicleProfile.ID, vehicleProfile.VIN, vehicleProfile.CarUnitID);
                        // count is only logged, and an update that matches no row does not fall
                        // back to an insert.
                        int count = db.update("vehicleprofile", values, selectQuery, null);
                        Utils.saveToLog(LogTypeEnum.DEBUG, "VehicleProfileDAO.saveVehicleProfileToSQLiteDB row updated in DB(vehicleprofile), count " +
                                count + " VehicleId: " + vehicleProfile.ID);
                    } else {
                        // insert returns the new row id, or -1 when the insert fails, and the
                        // value is only logged.
                        id = db.insert("vehicleprofile", null, values);

                        Utils.saveToLog(LogTypeEnum.DEBUG, "VehicleProfileDAO.saveVehicleProfileToSQLiteDB row inserted to DB(vehicleprofile), ID = " +
                                id + " VehicleId: " + vehicleProfile.ID);
                    }
                    // The transaction is marked successful before the preference step. A failure
                    // in that step is still logged by the catch below, and the row write still
                    // commits at endTransaction.
                    db.setTransactionSuccessful();

                    // The preference defaults to true, so the first save of a profile with a
                    // non-empty unit id, whether insert or update, clears the flag and starts the
                    // BLE scanner service. While the flag stays false, later saves skip this
                    // block.
                    if (Utils.getPreferences_Boolean(context, "FIRST_TIME_UNIT_ID_INSERTED", true)) {
                        Utils.saveToLog(LogTypeEnum.DEBUG, "KEY_FIRST_TIME_UNIT_ID_INSERTED = true");
                        if (vehicleProfile.CarUnitID != null && !vehicleProfile.CarUnitID.isEmpty()) {
                            Utils.setPreferences_Boolean(context, "FIRST_TIME_UNIT_ID_INSERTED", false);
                            Utils.saveToLog(LogTypeEnum.DEBUG, "KEY_FIRST_TIME_UNIT_ID_INSERTED -> startBleScannerService");
                            Utils.startBleScannerService(context);
                        }
                    }

                } catch (Exception e) {
                    // Catches database and preference failures, and it runs before finally ends
                    // the transaction.
                    Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in VehicleProfileDAO.saveVehicleProfileToSQLiteDB:  " + e.getMessage());
                } finally {
                    // endTransaction must come before close, and both are skipped when the
                    // database could not be opened.
                    if (db != null) {
                        db.endTransaction();
                        db.close();
                        databaseHelper.close();
                    }
                }
            } catch (Exception e) {
                // Catches failures while building values, such as parsing the stored push day.
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in VehicleProfileDAO.saveVehicleProfileToSQLiteDB:  " + e.getMessage());
            }
        } else {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in VehicleProfileDAO.saveVehicleProfileToSQLiteDB: vehicleProfile is null");
        }

    }

    /**
     * Sets the IsDeleted column of the row whose vehicleId equals the profile's ID, and a null
     * profile does nothing. Only the ID is used as the key here, unlike the id, unit, VIN order of
     * the save path.
     */
    public synchronized static void updateVehicleProfileIsDeletedColSQLiteDB(final VehicleProfile vehicleLocal, boolean isDeleted, final Context context) {
        SQLiteDatabase sqliteDB = null;
        SQLiteDBHelper databaseHelper = new SQLiteDBHelper(context);
        if (vehicleLocal != null) {
            try {
                sqliteDB = databaseHelper.getWritableDatabase();
                sqliteDB.beginTransaction();
                // The boolean is formatted with %s, so the statement carries the word true or
                // false. The ID is quote-escaped because it is spliced into the SQL text.
                String updateQuery = String.format("UPDATE vehicleprofile SET IsDeleted = %s WHERE vehicleId= '%s';", isDeleted, escapeSql(vehicleLocal.ID));

                // execSQL runs inside the transaction, so a failure is rolled back by
                // endTransaction and logged.
                sqliteDB.execSQL(updateQuery);
                sqliteDB.setTransactionSuccessful();
            } catch (Exception e) {
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.updateVehicleProfileIsDeletedColSQLiteDB()" + e.getMessage());
            } finally {
                if (sqliteDB != null) {
                    sqliteDB.endTransaction();
                    sqliteDB.close();
                    databaseHelper.close();
                }
            }
        }
    }

    /**
     * Returns the vehicleId of the first row matching the unit id, or the VIN when no unit id is
     * given, so the unit id comes before the VIN here. The result is an empty string when no row
     * matches or the query fails.
     */
    public synchronized static String getVehicleGIDbyVINFromSQLite(String vin, String unitID, final Context context) {
        String result = "";
        SQLiteDatabase sqLiteDatabase = null;
        SQLiteDBHelper databaseHelper = new SQLiteDBHelper(context);
        // The database is opened outside the try, so a failure to open reaches the caller instead
        // of being logged.
        sqLiteDatabase = databaseHelper.getReadableDatabase();

        try {
            String selectQuery = "";
            // Only one key is used: a non-empty unit id wins even if a VIN is also given.
            if (!UtilsCommon.isEmpty(unitID)) {
                selectQuery = String.format("SELECT vehicleId FROM vehicleprofile  WHERE CarUnitID= '%s';", escapeSql(unitID));
            } else if (!UtilsCommon.isEmpty(vin)) {
                selectQuery = String.format("SELECT vehicleId FROM vehicleprofile  WHERE  VIN ='%s';", escapeSql(vin));
            }

            if (sqLiteDatabase != null) {
                Cursor cursInfo = sqLiteDatabase.rawQuery(selectQuery, null);

                if (cursInfo != null) {
                    // Only the first matching row is read. When several rows share the key, which
                    // one comes first is up to SQLite.
                    if (cursInfo.moveToFirst()) {
                        int vehicleIdInd = cursInfo.getColumnIndex("vehicleId");
                        result = cursInfo.getString(vehicleIdInd);
                    }
                    cursInfo.close();
                }
            }

        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.getVehicleGIDbyVINFromSQLite()" + e.getMessage());
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
                databaseHelper.close();
            }
        }
        return result;
    }

    /**
     * Records or clears that a preventive push was received for the vehicle with this id, and an
     * empty id does nothing.
     */
    public synchronized static void updateVehicleProfilePreventivePushStatusColSQLiteDB(final String vehicleID, final boolean ifWasPreventivePush, final Context context) {
        SQLiteDatabase sqliteDB = null;
        SQLiteDBHelper databaseHelper = new SQLiteDBHelper(context);
        // A local date-only formatter, separate from the shared timestamp one, so the push day is
        // stored as yyyy-MM-dd. The save path appends a noon time before parsing that day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        if (!UtilsCommon.isEmpty(vehicleID)) {
            try {
                sqliteDB = databaseHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                sqliteDB.beginTransaction();

                // The flag is always written, and the day and distance below are set or cleared
                // along with it.
                values.put("IfWasPreventivePush", ifWasPreventivePush);
                if (ifWasPreventivePush) {

                    // The distance at push time comes from the in-memory list
                    // Utils.memberVehicles, not from the database. The first entry whose ID
                    // matches gives its TripsMiles, and 0 is stored when the list is null or
                    // nothing matches.
                    int LastTreatmentDistance = 0;
                    if (Utils.memberVehicles != null) {
                        for (int ind = 0; ind < Utils.memberVehicles.size(); ind++) {
                            if (vehicleID.equals(Utils.memberVehicles.get(ind).ID)) {
                                LastTreatmentDistance = Utils.memberVehicles.get(ind).vehicleDetailsPreventiveContract.TripsMiles;
                                break;
                            }
                        }
                    }
                    // The day is today's date in the device's default time zone.
                    values.put("ReceivedPreventivePushDate", dateFormat.format(new Date()));
                    values.put("ReceivedPreventivePushKm", LastTreatmentDistance);
                } else {
                    // Clearing gives the same values a new row gets on insert.
                    values.put("ReceivedPreventivePushDate", "");
                    values.put("ReceivedPreventivePushKm", 0);
                }
                // This is an update only, so no row is created when the id is not stored.
                sqliteDB.update("vehicleprofile", values, String.format("vehicleId ='%s'", escapeSql(vehicleID)), null);
                sqliteDB.setTransactionSuccessful();

            } catch (Exception e) {
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.updateVehicleProfileIsDeletedColSQLiteDB()" + e.getMessage());
            } finally {
                if (sqliteDB != null) {
                    sqliteDB.endTransaction();
                    sqliteDB.close();

                    databaseHelper.close();
                }
            }
        }
    }

    /**
     * Reads the push flag, day and distance for one vehicle, keyed by vehicle id, then unit id,
     * then VIN. When no key is given, no row matches or a read fails, the default of false, an
     * empty day and 0 is returned, so callers always get a non-null object.
     */
    public synchronized static PreventivePushStatus getPreventivePushStatusFromSQLite(String vehicleID, String VIN, String carUnitID, final Context
            context) {
        // This default is what callers see in every case where no stored row is read.
        PreventivePushStatus result = new PreventivePushStatus(false, "", 0);

        SQLiteDatabase sqLiteDatabase = null;
        SQLiteDBHelper databaseHelper = new SQLiteDBHelper(context);

        try {

            String selectQuery = "";
            // Only the first non-empty key builds a query, so a given VIN is ignored when an id or
            // unit id is present.
            if (!UtilsCommon.isEmpty(vehicleID)) {
                selectQuery = String.format("SELECT IfWasPreventivePush, ReceivedPreventivePushDate, ReceivedPreventivePushKm FROM vehicleprofile  WHERE vehicleId= '%s' ;", escapeSql(vehicleID));
            } else if (!UtilsCommon.isEmpty(carUnitID)) {
                selectQuery = String.format("SELECT IfWasPreventivePush, ReceivedPreventivePushDate, ReceivedPreventivePushKm FROM vehicleprofile  WHERE CarUnitID= '%s';", escapeSql(carUnitID));
            } else if (!UtilsCommon.isEmpty(VIN)) {
                selectQuery = String.format("SELECT IfWasPreventivePush, ReceivedPreventivePushDate, ReceivedPreventivePushKm FROM vehicleprofile  WHERE VIN= '%s' ;", escapeSql(VIN));
            }
            // The database is opened only when there is a key, so finally closes it only in that
            // case.
            if (!UtilsCommon.isEmpty(selectQuery)) {
                sqLiteDatabase = databaseHelper.getReadableDatabase();

                Cursor cursInfo = sqLiteDatabase.rawQuery(selectQuery, null);
                int IfWasPreventivePush, ReceivedPreventivePushDate, ReceivedPreventivePushKm;

                if (cursInfo != null) {
                    // Only the first matching row is read, and the rest are ignored.
                    if (cursInfo.moveToFirst()) {
                        IfWasPreventivePush = cursInfo.getColumnIndex("IfWasPreventivePush");
                        ReceivedPreventivePushDate = cursInfo.getColumnIndex("ReceivedPreventivePushDate");
                        ReceivedPreventivePushKm = cursInfo.getColumnIndex("ReceivedPreventivePushKm");

                        // The flag column holds 1 for true. Any other value, including NULL, which
                        // getInt reads as 0, gives false.
                        result.setIfWasPreventivePush(cursInfo.getInt(IfWasPreventivePush) == 1);
                        // A NULL day column is copied as null, not as an empty string.
                        result.setReceivedPreventivePushDate(cursInfo.getString(ReceivedPreventivePushDate));
                        result.setReceivedPreventivePushKm(cursInfo.getInt(ReceivedPreventivePushKm));
                    }
                    cursInfo.close();
                }
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.getPreventivePushStatusFromSQLite()" + e.getMessage());
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
                databaseHelper.close();
            }
        }
        return result;
    }

    /**
     * Returns the Image value of every row, one entry per row, with duplicates kept, sorted
     * descending as text. SQLite sorts NULL lowest, so rows without an image come last as null
     * entries. An empty table or a failure gives an empty list.
     */
    public synchronized static ArrayList<String> getVehicleImageURLsFromSQLite(final Context context) {
        SQLiteDBHelper databaseHelper = new SQLiteDBHelper(context);
        SQLiteDatabase sqLiteDatabase = null;
        ArrayList<String> result = new ArrayList<String>();
        try {
            sqLiteDatabase = databaseHelper.getReadableDatabase();
            String selectQuery = "SELECT Image from vehicleprofile ORDER BY Image DESC;";

            Cursor cursInfo = sqLiteDatabase.rawQuery(selectQuery, null);
            if (cursInfo != null) {
                // moveToFirst is false on an empty table, and the list then stays empty.
                if (cursInfo.moveToFirst()) {
                    int colInd = cursInfo.getColumnIndex("Image");
                    // The do-while reads the first row before advancing, so no row is skipped.
                    do {
                        result.add(cursInfo.getString(colInd));
                    } while (cursInfo.moveToNext());
                }
                cursInfo.close();
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.getVehicleGIDbyVINFromSQLite()" + e.getMessage());
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
                databaseHelper.close();
            }
        }
        return result;
    }

    /**
     * Returns the stored TripsMiles for this vehicle id, or 0 when no row matches or the read
     * fails.
     */
    public synchronized static int getVehicleOdometerFromSQLite(final Context context, final String vehicleId) {
        SQLiteDBHelper databaseHelper = new SQLiteDBHelper(context);
        SQLiteDatabase sqLiteDatabase = null;
        int result = 0;
        try {
            sqLiteDatabase = databaseHelper.getReadableDatabase();
            // The match is on vehicleId only, with no unit id or VIN fallback.
            String selectQuery = String.format("select TripsMiles from vehicleprofile where  vehicleId = '%s';", escapeSql(vehicleId));
            Cursor cursInfo = sqLiteDatabase.rawQuery(selectQuery, null);
            if (cursInfo != null) {
                if (cursInfo.moveToFirst()) {
                    // Column 0 is TripsMiles, the only selected column, and a NULL value reads as
                    // 0.
                    result = cursInfo.getInt(0);
                }
                cursInfo.close();
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.getVehicleGIDbyVINFromSQLite()" + e.getMessage());
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
                databaseHelper.close();
            }
        }
        return result;
    }

    /**
     * Returns true when at least one row has a non-null, non-empty unit id. Nothing here is
     * wrapped in a try, so a failure to open or query reaches the caller, and the database is
     * closed only on success.
     */
    public synchronized static boolean isUnitIdExistsInVehiclesFromSQLiteDB(final Context context) {
        SQLiteDatabase sqliteDB = null;
        SQLiteDBHelper databaseHelper = new SQLiteDBHelper(context);
        int numberOfCars = 0;
        sqliteDB = databaseHelper.getReadableDatabase();
        // The length test leaves out rows whose unit id is an empty string as well as NULL. For
        // example, three rows with unit ids NULL, '' and 'A1' count as one.
        String selectQuery = "select count(*) as numbercars from vehicleprofile where CarUnitID is not null and length(CarUnitID) > 0;";
        Cursor cursInfo = sqliteDB.rawQuery(selectQuery, null);
        if (cursInfo != null) {
            if (cursInfo.moveToFirst()) {
                // count(*) always returns exactly one row, so moveToFirst succeeds even on an
                // empty table and yields 0.
                numberOfCars = cursInfo.getInt(cursInfo.getColumnIndex("numbercars"));
            }
            cursInfo.close();
        }
        sqliteDB.close();

        databaseHelper.close();
        return numberOfCars > 0;
    }

    /**
     * Builds one profile per row, in the same descending Image order as
     * getVehicleImageURLsFromSQLite, using the same column mapping as
     * loadSingleVehicleProfileFromDB. Returns an empty list when the table is empty or the query
     * fails.
     */
    public synchronized static ArrayList<VehicleProfile> loadListVehicleProfilesFromDB(Context context) {
        ArrayList<VehicleProfile> vehicleProfileList = new ArrayList<VehicleProfile>();
        try {
            SQLiteDBHelper databaseHelper = new SQLiteDBHelper(context);
            // The database is opened writable, though this method only reads.
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            String selectQuery = "select * from vehicleprofile  ORDER BY Image DESC;";

            Cursor cursor = db.rawQuery(selectQuery, null);
            // The null-cursor branch only logs, and the empty list is returned.
            if (cursor == null) {
                // Cursor errored out
                Utils.saveToLog(LogTypeEnum.DEBUG, "Cursor is null");
            } else {
                if (cursor.moveToFirst()) {
                    // Get column indices
                    int vehicleId_colID = cursor.getColumnIndex("vehicleId");
                    int VIN_colID = cursor.getColumnIndex("VIN");
                    int CarUnitID_colID = cursor.getColumnIndex("CarUnitID");
                    int OEM_colID = cursor.getColumnIndex("OEM");
                    int Model_colID = cursor.getColumnIndex("Model");
                    int Year_colID = cursor.getColumnIndex("Year");
                    int PIDConfig_colID = cursor.getColumnIndex("PIDConfig");
                    int GTCConfig_colID = cursor.getColumnIndex("GTCConfig");
                    int CodeResetStatus_colID = cursor.getColumnIndex("CodeResetStatus");
                    int EngineResetStatus_colID = cursor.getColumnIndex("EngineResetStatus");
                    int LicensePlate_colID = cursor.getColumnIndex("LicensePlate");
                    int Image_colID = cursor.getColumnIndex("Image");
                    int IsOwner_colID = cursor.getColumnIndex("IsOwner");
                    int LastVMReportDate_colID = cursor.getColumnIndex("LastVMReportDate");
                    int LastVMEngineLight_colID = cursor.getColumnIndex("LastVMEngineLight");
                    int LastVMErrorCodes_colID = cursor.getColumnIndex("LastVMErrorCodes");
                    int TestExpirationDate_colID = cursor.getColumnIndex("TestExpirationDate");
                    int InsuranceExpirationDate_colID = cursor.getColumnIndex("InsuranceExpirationDate");
                    int StartStopVehicle_colID = cursor.getColumnIndex("IsStartStopUnit");
                    int NoCanVehicle_colID = cursor.getColumnIndex("IsNoCan");
                    int HWOdometerUpdate_colID = cursor.getColumnIndex("IsNeedHWOdometerUpdate");
                    int Trim_colId = cursor.getColumnIndex("Trim");
                    int VehicleMakeID_colId = cursor.getColumnIndex("VehicleMakeID");
                    int VehicleModelID_colId = cursor.getColumnIndex("VehicleModelID");
                    int VehicleTrimToYearID_colId = cursor.getColumnIndex("VehicleTrimToYearID");
                    int VehicleYearID_colId = cursor.getColumnIndex("VehicleYearID");
                    int IsHasSniffingOdometer_colId = cursor.getColumnIndex("IsHasSniffingOdometer");
                    int VehicleDeviceID_colId = cursor.getColumnIndex("VehicleDeviceID");
                    int IgnoredObdCodes_colId = cursor.getColumnIndex("IgnoredObdCodes");


                    int Trips_colId = cursor.getColumnIndex("Trips");
                    int MPHavg_colId = cursor.getColumnIndex("MPHavg");
                    int MilesPerTripAvg_colId = cursor.getColumnIndex("MilesPerTripAvg");
                    int IdleMinuts_colId = cursor.getColumnIndex("IdleMinuts");
                    int IdleOfTripsPerc_colId = cursor.getColumnIndex("IdleOfTripsPerc");
                    int IdleMinutsPerTripAvg_colId = cursor.getColumnIndex("IdleMinutsPerTripAvg");
                    int EngineLoad_colId = cursor.getColumnIndex("EngineLoad");
                    int IsMilesCalculated_colId = cursor.getColumnIndex("IsMilesCalculated");
                    int DefaultPeriod_colId = cursor.getColumnIndex("DefaultPeriod");
                    int DefaultDistance_colId = cursor.getColumnIndex("DefaultDistance");
                    int TripsDuration_colId = cursor.getColumnIndex("TripsDuration");
                    int TripsMiles_colId = cursor.getColumnIndex("TripsMiles");
                    int IsSyntheticOil_colId = cursor.getColumnIndex("IsSyntheticOil");
                    int AccAvg_colId = cursor.getColumnIndex("AccAvg");
                    int CalculatedNextServicePeriod_colId = cursor.getColumnIndex("CalculatedNextServicePeriod");
                    int LastTreatmentDate_colId = cursor.getColumnIndex("LastTreatmentDate");
                    int CalculatedNextServiceDate_colId = cursor.getColumnIndex("CalculatedNextServiceDate");
                    int LastTreatmentDistance_colId = cursor.getColumnIndex("LastTreatmentDistance");
                    int CalculatedNextServiceDistance_colId = cursor.getColumnIndex("CalculatedNextServiceDistance");

                    // Each pass maps the cursor's current row into a new profile.
                    do {
                        VehicleProfile current = null;
                        // Each row has its own try, so a row whose date or number text fails to
                        // parse is logged and left out, and the loop goes on to the next row.
                        try {
                            current = new VehicleProfile();

                            current.ID = cursor.getString(vehicleId_colID);
                            current.VIN = cursor.getString(VIN_colID);
                            current.CarUnitID = cursor.getString(CarUnitID_colID);
                            current.OEM = cursor.getString(OEM_colID);
                            current.Model = cursor.getString(Model_colID);
                            current.Year = cursor.getString(Year_colID);
                            current.PIDConfig = cursor.getString(PIDConfig_colID);
                            current.GTCConfig = cursor.getString(GTCConfig_colID);
                            current.CodeResetStatus = cursor.getString(CodeResetStatus_colID);
                            current.EngineResetStatus = cursor.getString(EngineResetStatus_colID);
                            current.LicensePlate = cursor.getString(LicensePlate_colID);
                            current.Image = cursor.getString(Image_colID);
                            current.IsOwner = cursor.getString(IsOwner_colID);

                            // Dates are parsed with the shared pattern only when the text is
                            // non-empty, matching the empty string the save path writes for a
                            // missing date.
                            if (!UtilsCommon.isEmpty(cursor.getString(LastVMReportDate_colID)))
                                current.LastVMReportDate = dateFormat.parse(cursor.getString(LastVMReportDate_colID));
                            // Integer flag columns become booleans by comparing with 1, so 0 and
                            // NULL both give false.
                            current.LastVMEngineLight = cursor.getInt(LastVMEngineLight_colID) == 1;
                            current.LastVMErrorCodes = cursor.getString(LastVMErrorCodes_colID);

                            if (!UtilsCommon.isEmpty(cursor.getString(TestExpirationDate_colID)))
                                current.TestExpirationDate = dateFormat.parse(cursor.getString(TestExpirationDate_colID));
                            if (!UtilsCommon.isEmpty(cursor.getString(InsuranceExpirationDate_colID)))
                                current.InsuranceExpirationDate = dateFormat.parse(cursor.getString(InsuranceExpirationDate_colID));

                            current.IsStartStopUnit = cursor.getInt(StartStopVehicle_colID) == 1;
                            current.IsNoCan = cursor.getInt(NoCanVehicle_colID) == 1;
                            current.IsNeedHWOdometerUpdate = cursor.getInt(HWOdometerUpdate_colID) == 1;
                            current.Trim = cursor.getString(Trim_colId);
                            // A stored 0, or NULL, which getInt reads as 0, becomes null for these
                            // id fields. For example, 0 becomes null and 7 stays 7.
                            current.VehicleMakeID = cursor.getInt(VehicleMakeID_colId) == 0 ? null : cursor.getInt(VehicleMakeID_colId);
                            current.VehicleModelID = cursor.getInt(VehicleModelID_colId) == 0 ? null : cursor.getInt(VehicleModelID_colId);
                            current.VehicleTrimToYearID = cursor.getInt(VehicleTrimToYearID_colId) == 0 ? null : cursor.getInt(VehicleTrimToYearID_colId);
                            current.VehicleYearID = cursor.getInt(VehicleYearID_colId) == 0 ? null : cursor.getInt(VehicleYearID_colId);
                            current.IsHasSniffingOdometer = cursor.getInt(IsHasSniffingOdometer_colId) == 1;
                            current.VehicleDeviceID = cursor.getInt(VehicleDeviceID_colId);
                            // A NULL IgnoredObdCodes becomes an empty string, so callers of the
                            // list never see null in this field.
                            current.IgnoredObdCodes = cursor.getString(IgnoredObdCodes_colId) == null ? "" : cursor.getString(IgnoredObdCodes_colId);

                            // The contract object is filled in place on the new profile, so the
                            // VehicleProfile constructor must supply it.
                            current.vehicleDetailsPreventiveContract.Trips = cursor.getInt(Trips_colId);
                            current.vehicleDetailsPreventiveContract.MPHavg = cursor.getInt(MPHavg_colId);
                            current.vehicleDetailsPreventiveContract.MilesPerTripAvg = cursor.getInt(MilesPerTripAvg_colId);
                            current.vehicleDetailsPreventiveContract.IdleMinuts = cursor.getInt(IdleMinuts_colId);
                            current.vehicleDetailsPreventiveContract.IdleOfTripsPerc = cursor.getInt(IdleOfTripsPerc_colId);
                            current.vehicleDetailsPreventiveContract.IdleMinutsPerTripAvg = cursor.getInt(IdleMinutsPerTripAvg_colId);
                            current.vehicleDetailsPreventiveContract.EngineLoad = cursor.getInt(EngineLoad_colId);
                            current.vehicleDetailsPreventiveContract.IsMilesCalculated = cursor.getInt(IsMilesCalculated_colId);
                            current.vehicleDetailsPreventiveContract.DefaultPeriod = cursor.getInt(DefaultPeriod_colId);
                            current.vehicleDetailsPreventiveContract.DefaultDistance = cursor.getInt(DefaultDistance_colId);
                            current.vehicleDetailsPreventiveContract.TripsDuration = cursor.getInt(TripsDuration_colId);

                            current.vehicleDetailsPreventiveContract.TripsMiles = cursor.getInt(TripsMiles_colId);

                            Utils.saveToLog(LogTypeEnum.DEBUG, "update miles: " + current.vehicleDetailsPreventiveContract.TripsMiles + "; unitID: " + current.CarUnitID);


                            current.vehicleDetailsPreventiveContract.IsSyntheticOil = cursor.getInt(IsSyntheticOil_colId) == 1;
                            current.vehicleDetailsPreventiveContract.AccAvg = cursor.getInt(AccAvg_colId);
                            current.vehicleDetailsPreventiveContract.CalculatedNextServicePeriod = cursor.getInt(CalculatedNextServicePeriod_colId);

                            if (!UtilsCommon.isEmpty(cursor.getString(LastTreatmentDate_colId)))
                                current.vehicleDetailsPreventiveContract.LastTreatmentDate = dateFormat.parse(cursor.getString(LastTreatmentDate_colId));
                            if (!UtilsCommon.isEmpty(cursor.getString(CalculatedNextServiceDate_colId)))
                                current.vehicleDetailsPreventiveContract.CalculatedNextServiceDate = dateFormat.parse(cursor.getString(CalculatedNextServiceDate_colId));
                            // The distances are read as text and parsed as int. Empty text leaves
                            // the field at its default, and text that is not an int drops the
                            // whole row through the catch below.
                            if (!UtilsCommon.isEmpty(cursor.getString(LastTreatmentDistance_colId)))
                                current.vehicleDetailsPreventiveContract.LastTreatmentDistance = Integer.parseInt(cursor.getString(LastTreatmentDistance_colId));
                            if (!UtilsCommon.isEmpty(cursor.getString(CalculatedNextServiceDistance_colId)))
                                current.vehicleDetailsPreventiveContract.CalculatedNextServiceDistance = Integer.parseInt(cursor.getString(CalculatedNextServiceDistance_colId));
                            // A profile is added only after every field has mapped without an
                            // exception.
                            vehicleProfileList.add(current);
                        } catch (Exception e) {
                            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.loadListVehicleProfilesFromDB(): " + e.getMessage());
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            // The cursor and database are closed after the loop, once all rows are read.
            db.close();

            databaseHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in VehicleProfileDAO.loadListVehicleProfilesFromDB: " + e.getMessage());
        }
        return vehicleProfileList;
    }

    /**
     * Delete specific vehicle from SQLite DB
     *
     * @param vehicleId VID
     */
    public synchronized static boolean deleteVehicleFromSQLiteDB(String vehicleVin, String carUnitId, String vehicleId, final Context context) {
        // Stays false unless the delete reports at least one removed row.
        boolean result = false;
        try {
            SQLiteDBHelper databaseHelper = new SQLiteDBHelper(context);
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            int count = 0;

            // The key order is vehicle id, then unit id, then VIN. Note that the parameters arrive
            // in the order VIN, unit id, id, and are reordered here.
            String selectQuery = getWhereString(vehicleId, vehicleVin, carUnitId);

            // When all three keys are empty, no delete is issued and the method returns false.
            if (!selectQuery.equals("")) {
                count = db.delete("vehicleprofile", selectQuery, null);
            }
            // Returns true whenever one or more rows were removed. A key shared by several rows
            // removes all of them.
            if (count > 0) {
                result = true;
                Utils.saveToLog(LogTypeEnum.DEBUG, " VehicleProfileDAO.deleteVehicleFromSQLiteDB: row deleted selectQuery: " + selectQuery);
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, " VehicleProfileDAO.deleteVehicleFromSQLiteDB: *** row was not deleted! *** selectQuery: " + selectQuery);
            }
            db.close();
            databaseHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in VehicleProfileDAO.deleteVehicleFromSQLiteDB: " + e.getMessage());
        }
        return result;
    }

    /**
     * Overwrites only the InsuranceExpirationDate of the row with this vehicle id. A null date is
     * stored as an empty string, which the loaders read back as null. An empty id does nothing.
     */
    public synchronized static void updateVehicleProfileInsuranceExpirationDate(final String vehicleID, final Date insuranceExpirationDate, final Context context) {
        SQLiteDatabase sqliteDB = null;
        SQLiteDBHelper databaseHelper = new SQLiteDBHelper(context);

        if (!UtilsCommon.isEmpty(vehicleID)) {
            try {
                sqliteDB = databaseHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                sqliteDB.beginTransaction();

                if (insuranceExpirationDate != null) {
                    // Uses the shared timestamp pattern, the same one the loaders parse with.
                    values.put("InsuranceExpirationDate", dateFormat.format(insuranceExpirationDate));
                } else {
                    values.put("InsuranceExpirationDate", "");
                }
                // This is an update only, so no row is created when the id is not stored.
                sqliteDB.update("vehicleprofile", values, String.format("vehicleId ='%s'", escapeSql(vehicleID)), null);
                sqliteDB.setTransactionSuccessful();

            } catch (Exception e) {
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.updateVehicleProfileInsuranceExpirationDate()" + e.getMessage());
            } finally {
                if (sqliteDB != null) {
                    sqliteDB.endTransaction();
                    sqliteDB.close();

                    databaseHelper.close();
                }
            }
        }
    }

    /**
     * Overwrites only the TestExpirationDate of the row with this vehicle id, using the same
     * empty-string convention for a null date. An empty id does nothing.
     */
    public synchronized static void updateVehicleProfileTestExpirationDate(final String vehicleID, final Date testExpirationDate, final Context context) {
        SQLiteDatabase sqliteDB = null;
        SQLiteDBHelper databaseHelper = new SQLiteDBHelper(context);

        if (!UtilsCommon.isEmpty(vehicleID)) {
            try {
                sqliteDB = databaseHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                sqliteDB.beginTransaction();

                if (testExpirationDate != null) {
                    values.put("TestExpirationDate", dateFormat.format(testExpirationDate));
                } else {
                    values.put("TestExpirationDate", "");
                }
                // The match is on vehicleId only, like the insurance date update above.
                sqliteDB.update("vehicleprofile", values, String.format("vehicleId ='%s'", escapeSql(vehicleID)), null);
                sqliteDB.setTransactionSuccessful();

            } catch (Exception e) {
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.updateVehicleProfileTestExpirationDate()" + e.getMessage());
            } finally {
                if (sqliteDB != null) {
                    sqliteDB.endTransaction();
                    sqliteDB.close();

                    databaseHelper.close();
                }
            }
        }
    }

    /**
     * Sets TripsMiles on the rows chosen by the id, unit id, VIN order of getWhereString. That
     * column is what getVehicleOdometerFromSQLite and both loaders read back.
     */
    public synchronized static void updateVehicleProfileMileage(String ID, String vin, String unitID, final int tripsMiles, final Context context) {
        SQLiteDatabase sqliteDB = null;
        SQLiteDBHelper databaseHelper = new SQLiteDBHelper(context);

        try {
            sqliteDB = databaseHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            sqliteDB.beginTransaction();

            values.put("TripsMiles", tripsMiles);
            String selectQuery = getWhereString(ID, vin, unitID);

            // The update is issued directly with the where text from getWhereString, with no check
            // here that a key was found.
            sqliteDB.update("vehicleprofile", values, selectQuery, null);
            sqliteDB.setTransactionSuccessful();
            // The log line is written after the transaction is marked successful, and the write
            // commits in finally.
            Utils.saveToLog(LogTypeEnum.DEBUG, "update DB miles: " + values + " " + selectQuery);
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.updateVehicleProfileMileage()" + e.getMessage());
        } finally {
            if (sqliteDB != null) {
                sqliteDB.endTransaction();
                sqliteDB.close();

                databaseHelper.close();
            }
        }
    }

    /**
     * Load single vehicle from SQLite DB, looked up by vehicle id, else unit id, else VIN
     *
     * @return the stored vehicle data, or null if none was given or found
     */
    public synchronized static VehicleProfile loadSingleVehicleProfileFromDB(String vehicleId, String vin, String carUnitID, final Context context) {
        // Stays null unless a row is found, and it is the return value in every path that reaches
        // the end.
        VehicleProfile vehicleProfile = null;

        try {
            // With no key at all, the method logs and returns null without opening the database.
            String selectQuery = getWhereString(vehicleId, vin, carUnitID);
            if (!selectQuery.equals("")) {
                selectQuery = "select * from vehicleprofile WHERE " + selectQuery + ";";
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "DEBUG in VehicleProfileDAO.loadSingleVehicleProfileFromDB() Empty data: vehicleID=" +
                        vehicleId + ", VIN=" + vin);
                return null;
            }

            SQLiteDatabase sqLiteDatabase = null;
            SQLiteDBHelper databaseHelper = null;
            try {
                databaseHelper = new SQLiteDBHelper(context);
                // A readable handle is enough, since this method only queries.
                sqLiteDatabase = databaseHelper.getReadableDatabase();

                Cursor cursInfo = sqLiteDatabase.rawQuery(selectQuery, null);

                // Indices are resolved before moveToFirst, and the same lookup serves the single
                // row read below.
                if (cursInfo != null) {
                    // Get column indices
                    int vehicleId_colID = cursInfo.getColumnIndex("vehicleId");
                    int VIN_colID = cursInfo.getColumnIndex("VIN");
                    int CarUnitID_colID = cursInfo.getColumnIndex("CarUnitID");
                    int OEM_colID = cursInfo.getColumnIndex("OEM");
                    int Model_colID = cursInfo.getColumnIndex("Model");
                    int Year_colID = cursInfo.getColumnIndex("Year");
                    int PIDConfig_colID = cursInfo.getColumnIndex("PIDConfig");
                    int GTCConfig_colID = cursInfo.getColumnIndex("GTCConfig");
                    int CodeResetStatus_colID = cursInfo.getColumnIndex("CodeResetStatus");
                    int EngineResetStatus_colID = cursInfo.getColumnIndex("EngineResetStatus");
                    int LicensePlate_colID = cursInfo.getColumnIndex("LicensePlate");
                    int Image_colID = cursInfo.getColumnIndex("Image");
                    int IsOwner_colID = cursInfo.getColumnIndex("IsOwner");
                    int LastVMReportDate_colID = cursInfo.getColumnIndex("LastVMReportDate");
                    int LastVMEngineLight_colID = cursInfo.getColumnIndex("LastVMEngineLight");
                    int LastVMErrorCodes_colID = cursInfo.getColumnIndex("LastVMErrorCodes");
                    int TestExpirationDate_colID = cursInfo.getColumnIndex("TestExpirationDate");
                    int InsuranceExpirationDate_colID = cursInfo.getColumnIndex("InsuranceExpirationDate");
                    int StartStopVehicle_colID = cursInfo.getColumnIndex("IsStartStopUnit");
                    int NoCanVehicle_colID = cursInfo.getColumnIndex("IsNoCan");
                    int HWOdometerUpdate_colID = cursInfo.getColumnIndex("IsNeedHWOdometerUpdate");
                    int Trim_colId = cursInfo.getColumnIndex("Trim");

                    int VehicleMakeID_colId = cursInfo.getColumnIndex("VehicleMakeID");
                    int VehicleModelID_colId = cursInfo.getColumnIndex("VehicleModelID");
                    int VehicleTrimToYearID_colId = cursInfo.getColumnIndex("VehicleTrimToYearID");
                    int VehicleYearID_colId = cursInfo.getColumnIndex("VehicleYearID");
                    int IsHasSniffingOdometer_colId = cursInfo.getColumnIndex("IsHasSniffingOdometer");
                    int VehicleDeviceID_colId = cursInfo.getColumnIndex("VehicleDeviceID");
                    int IgnoredObdCodes_colId = cursInfo.getColumnIndex("IgnoredObdCodes");

                    int Trips_colId = cursInfo.getColumnIndex("Trips");
                    int MPHavg_colId = cursInfo.getColumnIndex("MPHavg");
                    int MilesPerTripAvg_colId = cursInfo.getColumnIndex("MilesPerTripAvg");
                    int IdleMinuts_colId = cursInfo.getColumnIndex("IdleMinuts");
                    int IdleOfTripsPerc_colId = cursInfo.getColumnIndex("IdleOfTripsPerc");
                    int IdleMinutsPerTripAvg_colId = cursInfo.getColumnIndex("IdleMinutsPerTripAvg");
                    int EngineLoad_colId = cursInfo.getColumnIndex("EngineLoad");
                    int IsMilesCalculated_colId = cursInfo.getColumnIndex("IsMilesCalculated");
                    int DefaultPeriod_colId = cursInfo.getColumnIndex("DefaultPeriod");
                    int DefaultDistance_colId = cursInfo.getColumnIndex("DefaultDistance");
                    int TripsDuration_colId = cursInfo.getColumnIndex("TripsDuration");
                    int TripsMiles_colId = cursInfo.getColumnIndex("TripsMiles");
                    int IsSyntheticOil_colId = cursInfo.getColumnIndex("IsSyntheticOil");
                    int AccAvg_colId = cursInfo.getColumnIndex("AccAvg");
                    int CalculatedNextServicePeriod_colId = cursInfo.getColumnIndex("CalculatedNextServicePeriod");
                    int LastTreatmentDate_colId = cursInfo.getColumnIndex("LastTreatmentDate");
                    int CalculatedNextServiceDate_colId = cursInfo.getColumnIndex("CalculatedNextServiceDate");
                    int LastTreatmentDistance_colId = cursInfo.getColumnIndex("LastTreatmentDistance");
                    int CalculatedNextServiceDistance_colId = cursInfo.getColumnIndex("CalculatedNextServiceDistance");


                    // Only the first matching row is mapped. An empty result leaves vehicleProfile
                    // null, which saveVehicleProfileToSQLiteDB treats as a new vehicle.
                    if (cursInfo.moveToFirst()) {
                        vehicleProfile = new VehicleProfile();
                        vehicleProfile.ID = cursInfo.getString(vehicleId_colID);
                        vehicleProfile.VIN = cursInfo.getString(VIN_colID);
                        vehicleProfile.CarUnitID = cursInfo.getString(CarUnitID_colID);
                        vehicleProfile.OEM = cursInfo.getString(OEM_colID);
                        vehicleProfile.Model = cursInfo.getString(Model_colID);
                        vehicleProfile.Year = cursInfo.getString(Year_colID);
                        vehicleProfile.PIDConfig = cursInfo.getString(PIDConfig_colID);
                        vehicleProfile.GTCConfig = cursInfo.getString(GTCConfig_colID);
                        vehicleProfile.CodeResetStatus = cursInfo.getString(CodeResetStatus_colID);
                        vehicleProfile.EngineResetStatus = cursInfo.getString(EngineResetStatus_colID);
                        vehicleProfile.LicensePlate = cursInfo.getString(LicensePlate_colID);
                        vehicleProfile.Image = cursInfo.getString(Image_colID);
                        vehicleProfile.IsOwner = cursInfo.getString(IsOwner_colID);

                        // Same conversions as the list loader: empty date text stays null, integer
                        // flags become booleans via == 1, zero ids become null and a NULL
                        // ignored-codes value becomes an empty string.
                        if (!UtilsCommon.isEmpty(cursInfo.getString(LastVMReportDate_colID)))
                            vehicleProfile.LastVMReportDate = dateFormat.parse(cursInfo.getString(LastVMReportDate_colID));
                        vehicleProfile.LastVMEngineLight = cursInfo.getInt(LastVMEngineLight_colID) == 1;
                        vehicleProfile.LastVMErrorCodes = cursInfo.getString(LastVMErrorCodes_colID);
                        if (!UtilsCommon.isEmpty(cursInfo.getString(TestExpirationDate_colID)))
                            vehicleProfile.TestExpirationDate = dateFormat.parse(cursInfo.getString(TestExpirationDate_colID));
                        if (!UtilsCommon.isEmpty(cursInfo.getString(InsuranceExpirationDate_colID)))
                            vehicleProfile.InsuranceExpirationDate = dateFormat.parse(cursInfo.getString(InsuranceExpirationDate_colID));
                        vehicleProfile.IsStartStopUnit = cursInfo.getInt(StartStopVehicle_colID) == 1;
                        vehicleProfile.IsNoCan = cursInfo.getInt(NoCanVehicle_colID) == 1;
                        vehicleProfile.IsNeedHWOdometerUpdate = cursInfo.getInt(HWOdometerUpdate_colID) == 1;
                        vehicleProfile.Trim = cursInfo.getString(Trim_colId);
                        // For example, a stored 0 or NULL make id gives null, and 12 gives 12.
                        vehicleProfile.VehicleMakeID = cursInfo.getInt(VehicleMakeID_colId) == 0 ? null : cursInfo.getInt(VehicleMakeID_colId);
                        vehicleProfile.VehicleModelID = cursInfo.getInt(VehicleModelID_colId) == 0 ? null : cursInfo.getInt(VehicleModelID_colId);
                        vehicleProfile.VehicleTrimToYearID = cursInfo.getInt(VehicleTrimToYearID_colId) == 0 ? null : cursInfo.getInt(VehicleTrimToYearID_colId);
                        vehicleProfile.VehicleYearID = cursInfo.getInt(VehicleYearID_colId) == 0 ? null : cursInfo.getInt(VehicleYearID_colId);
                        vehicleProfile.IsHasSniffingOdometer = cursInfo.getInt(IsHasSniffingOdometer_colId) == 1;
                        vehicleProfile.VehicleDeviceID = cursInfo.getInt(VehicleDeviceID_colId);
                        vehicleProfile.IgnoredObdCodes = cursInfo.getString(IgnoredObdCodes_colId) == null ? "" : cursInfo.getString(IgnoredObdCodes_colId);

                        vehicleProfile.vehicleDetailsPreventiveContract.Trips = cursInfo.getInt(Trips_colId);
                        vehicleProfile.vehicleDetailsPreventiveContract.MPHavg = cursInfo.getInt(MPHavg_colId);
                        vehicleProfile.vehicleDetailsPreventiveContract.MilesPerTripAvg = cursInfo.getInt(MilesPerTripAvg_colId);
                        vehicleProfile.vehicleDetailsPreventiveContract.IdleMinuts = cursInfo.getInt(IdleMinuts_colId);
                        vehicleProfile.vehicleDetailsPreventiveContract.IdleOfTripsPerc = cursInfo.getInt(IdleOfTripsPerc_colId);
                        vehicleProfile.vehicleDetailsPreventiveContract.IdleMinutsPerTripAvg = cursInfo.getInt(IdleMinutsPerTripAvg_colId);
                        vehicleProfile.vehicleDetailsPreventiveContract.EngineLoad = cursInfo.getInt(EngineLoad_colId);
                        vehicleProfile.vehicleDetailsPreventiveContract.IsMilesCalculated = cursInfo.getInt(IsMilesCalculated_colId);
                        vehicleProfile.vehicleDetailsPreventiveContract.DefaultPeriod = cursInfo.getInt(DefaultPeriod_colId);
                        vehicleProfile.vehicleDetailsPreventiveContract.DefaultDistance = cursInfo.getInt(DefaultDistance_colId);
                        vehicleProfile.vehicleDetailsPreventiveContract.TripsDuration = cursInfo.getInt(TripsDuration_colId);
                        // TripsMiles is the column that updateVehicleProfileMileage overwrites and
                        // getVehicleOdometerFromSQLite reads.
                        vehicleProfile.vehicleDetailsPreventiveContract.TripsMiles = cursInfo.getInt(TripsMiles_colId);

                        Utils.saveToLog(LogTypeEnum.DEBUG, "update miles1: " + vehicleProfile.vehicleDetailsPreventiveContract.TripsMiles);
                        vehicleProfile.vehicleDetailsPreventiveContract.IsSyntheticOil = cursInfo.getInt(IsSyntheticOil_colId) == 1;
                        vehicleProfile.vehicleDetailsPreventiveContract.AccAvg = cursInfo.getInt(AccAvg_colId);
                        vehicleProfile.vehicleDetailsPreventiveContract.CalculatedNextServicePeriod = cursInfo.getInt(CalculatedNextServicePeriod_colId);

                        if (!UtilsCommon.isEmpty(cursInfo.getString(LastTreatmentDate_colId)))
                            vehicleProfile.vehicleDetailsPreventiveContract.LastTreatmentDate = dateFormat.parse(cursInfo.getString(LastTreatmentDate_colId));
                        if (!UtilsCommon.isEmpty(cursInfo.getString(CalculatedNextServiceDate_colId)))
                            vehicleProfile.vehicleDetailsPreventiveContract.CalculatedNextServiceDate = dateFormat.parse(cursInfo.getString(CalculatedNextServiceDate_colId));
                        // The distances are parsed from text, and an empty value leaves the
                        // contract's default in place.
                        if (!UtilsCommon.isEmpty(cursInfo.getString(LastTreatmentDistance_colId)))
                            vehicleProfile.vehicleDetailsPreventiveContract.LastTreatmentDistance = Integer.parseInt(cursInfo.getString(LastTreatmentDistance_colId));
                        if (!UtilsCommon.isEmpty(cursInfo.getString(CalculatedNextServiceDistance_colId)))
                            vehicleProfile.vehicleDetailsPreventiveContract.CalculatedNextServiceDistance = Integer.parseInt(cursInfo.getString(CalculatedNextServiceDistance_colId));
                    }
                    // The cursor is closed whether or not a row was found.
                    cursInfo.close();
                } else {
                    Utils.saveToLog(LogTypeEnum.DEBUG, "Cursor is null");
                }

            } catch (Exception e) {
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.loadSingleVehicleProfileFromDB(): " + e.getMessage());
                e.printStackTrace();
            } finally {
                // The database is closed only when it was opened. The helper is closed with it, so
                // a helper whose database never opened stays open.
                if (sqLiteDatabase != null) {
                    sqLiteDatabase.close();
                    databaseHelper.close();
                }
            }
        } catch (Exception e) {
            // The outer catch covers building the query, before any database is opened.
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.loadSingleVehicleProfileFromDB()" + e.getMessage());
        }
        return vehicleProfile;
    }

    /**
     * Delete all vehicles from SQLite DB
     */
    public synchronized static boolean deleteALLVehiclesFromSQLiteDB(final Context context) {
        boolean result = false;
        SQLiteDatabase db = null;
        SQLiteDBHelper databaseHelper = null;

        try {
            // A fresh helper, like every other method here.
            databaseHelper = new SQLiteDBHelper(context);
            db = databaseHelper.getWritableDatabase();
            // A null where clause removes every row in the table.
            int count = db.delete("vehicleprofile", null, null);

            // Returns true only when delete reported removed rows, and the result is logged either
            // way.
            if (count > 0) {
                result = true;
                Utils.saveToLog(LogTypeEnum.DEBUG, " VehicleProfileDAO.deleteVehicleFromSQLiteDB:  deleted ALL");
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, " VehicleProfileDAO.deleteVehicleFromSQLiteDB: *** ALL rows were not deleted! ***  ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in VehicleProfileDAO.deleteALLVehicleFromSQLiteDB: " + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
                databaseHelper.close();
            }
        }

        return result;
    }

    /**
     * Sets IsNeedHWOdometerUpdate on the rows chosen by the id, unit id, VIN order. The value is
     * stored as 1 or 0, and the loaders read it back with == 1.
     */
    public synchronized static void updateVehicleProfileHWOdometerUpdate(String vehicleId, String VIN, String unitId, boolean value, final Context context) {
        SQLiteDatabase sqliteDB = null;
        SQLiteDBHelper databaseHelper = new SQLiteDBHelper(context);

        try {
            sqliteDB = databaseHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            sqliteDB.beginTransaction();

            values.put("IsNeedHWOdometerUpdate", value);
            // The where text comes straight from getWhereString, with no check here that a key was
            // found.
            sqliteDB.update("vehicleprofile", values, getWhereString(vehicleId, VIN, unitId), null);
            sqliteDB.setTransactionSuccessful();
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.updateVehicleProfileHWOdometerUpdate()" + e.getMessage());
        } finally {
            if (sqliteDB != null) {
                sqliteDB.endTransaction();
                sqliteDB.close();

                databaseHelper.close();
            }
        }
    }

    // Where clause by vehicle id, else unit id, else VIN; empty if none is given
    private static String getWhereString(String vehicleId, String vin, String carUnitId) {
        String result = "";
        if (!UtilsCommon.isEmpty(vehicleId)) {
            // Each clause already ends in a semicolon. Callers either pass it as the where
            // argument of update or delete, or append it after WHERE.
            result = String.format("vehicleId ='%s';", escapeSql(vehicleId));
        } else if (!UtilsCommon.isEmpty(carUnitId)) {
            result = String.format("CarUnitID = '%s' ;", escapeSql(carUnitId));
        } else if (!UtilsCommon.isEmpty(vin)) {
            result = String.format("VIN ='%s';", escapeSql(vin));
        }
        return result;
    }

    // Doubles single quotes so a value cannot break out of a quoted SQL literal
    private static String escapeSql(String value) {
        // For example, O'Neil becomes O''Neil, and null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns true when a row matches the first non-empty key: an exact vehicle id, a suffix match
     * on the unit id, or an exact VIN. It selects the id column, not vehicleId, and only tests
     * whether any row came back.
     */
    public synchronized static boolean isVehicleExists(String vehicleId, String vin, String carUnitId, final Context context) {
        boolean result = false;

        String selectQuery = "";

        if (!UtilsCommon.isEmpty(vehicleId)) {
            selectQuery = String.format("vehicleId ='%s' ", escapeSql(vehicleId));
        } else if (!UtilsCommon.isEmpty(carUnitId)) {
            // Unit ids match if either one ends with the other. Given 'AB123', a stored '123'
            // matches because 'AB123' is like '%123', and a stored 'XXAB123' matches because it is
            // like '%AB123'. %% in the format yields a literal % in SQL, and SQLite's LIKE ignores
            // ASCII case, so a stored 'ab123' also matches. A NULL stored unit id makes both tests
            // NULL, so that row never matches.
            selectQuery = String.format("'%s' like '%%' || CarUnitID or CarUnitID like '%%%s'", escapeSql(carUnitId), escapeSql(carUnitId));
        } else if (!UtilsCommon.isEmpty(vin)) {
            selectQuery = String.format("VIN ='%s' ", escapeSql(vin));
        }

        // Only a non-empty condition is wrapped into a full SELECT, and otherwise the miss is
        // logged.
        if (!selectQuery.equals("")) {
            selectQuery = "select id from vehicleprofile WHERE " + selectQuery + ";";
        } else {
            Utils.saveToLog(LogTypeEnum.DEBUG, "DEBUG in VehicleProfileDAO.isVehicleExists() Empty data: vehicleID=" +
                    vehicleId + ", VIN=" + vin + ", CarUnitID= " + carUnitId);
        }

        SQLiteDatabase sqLiteDatabase = null;
        SQLiteDBHelper databaseHelper = null;
        try {
            databaseHelper = new SQLiteDBHelper(context);
            sqLiteDatabase = databaseHelper.getReadableDatabase();

            Cursor cursInfo = sqLiteDatabase.rawQuery(selectQuery, null);

            if (cursInfo != null) {
                // moveToFirst is true only when at least one row came back, so the result reports
                // existence without reading any value.
                result = cursInfo.moveToFirst();
                cursInfo.close();
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "VehicleProfileDAO.isVehicleExists Cursor is null");
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.isVehicleExists(): " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
                databaseHelper.close();
            }
        }

        return result;
    }


    /**
     * Returns the VehicleDeviceID of the first row whose unit id suffix-matches the given one,
     * using the same two-way LIKE test as isVehicleExists. Returns -1 when no row matches or the
     * query fails.
     */
    public synchronized static int getVehicleBeaconType(String carUnitId, final Context context) {
        int result = -1;

        // Unlike isVehicleExists there is no key fallback, so only the unit id is used.
        String selectQuery = String.format("select VehicleDeviceID from vehicleprofile WHERE '%s' like '%%' || CarUnitID or CarUnitID like '%%%s'", escapeSql(carUnitId), escapeSql(carUnitId));

        SQLiteDatabase sqLiteDatabase = null;
        SQLiteDBHelper databaseHelper = null;
        try {
            databaseHelper = new SQLiteDBHelper(context);
            sqLiteDatabase = databaseHelper.getReadableDatabase();

            Cursor cursInfo = sqLiteDatabase.rawQuery(selectQuery, null);

            if (cursInfo != null) {
                if (cursInfo.moveToFirst()) {
                    // A matched row holding NULL reads as 0 here, which is different from the -1
                    // returned when no row matches.
                    result = cursInfo.getInt(0);
                }
                cursInfo.close();
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "VehicleProfileDAO.getVehicleBeaconType Cursor is null");
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.getVehicleBeaconType(): " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
                databaseHelper.close();
            }
        }

        return result;
    }

    /**
     * Returns the IgnoredObdCodes of the first row whose unit id suffix-matches the given one.
     * Returns an empty string when nothing matches or the query fails, and null when the matched
     * row holds NULL.
     */
    public synchronized static String getVehicleIgnoredCodes(String carUnitId, final Context context) {
        String result = "";

        // The same two-way suffix test on the unit id as isVehicleExists and getVehicleBeaconType.
        String selectQuery = String.format("select IgnoredObdCodes from vehicleprofile WHERE '%s' like '%%' || CarUnitID or CarUnitID like '%%%s'", escapeSql(carUnitId), escapeSql(carUnitId));

        SQLiteDatabase sqLiteDatabase = null;
        SQLiteDBHelper databaseHelper = null;
        try {
            databaseHelper = new SQLiteDBHelper(context);
            sqLiteDatabase = databaseHelper.getReadableDatabase();

            Cursor cursInfo = sqLiteDatabase.rawQuery(selectQuery, null);

            if (cursInfo != null) {
                if (cursInfo.moveToFirst()) {
                    result = cursInfo.getString(0);
                }
                cursInfo.close();
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "VehicleProfileDAO.getVehicleIgnoredCodes Cursor is null");
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.getVehicleIgnoredCodes(): " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
                databaseHelper.close();
            }
        }

        return result;
    }


    /**
     * Counts rows that have a vehicle id other than the fixed literal passed to the format, and
     * that lack at least one of OEM, Model, Year or LicensePlate, where lacking means NULL or
     * empty. A row with OEM and Year set but Model empty counts once, however many fields it
     * lacks. Returns 0 on failure.
     */
    public synchronized static int countVehiclesNoData(final Context context) {
        int result = 0;

        SQLiteDatabase db = null;
        SQLiteDBHelper databaseHelper = null;
        try {
            // The OR groups are combined, so one empty field is enough for a row to be counted.
            String selectQuery = String.format("select COUNT(*) AS VehCount from vehicleprofile WHERE (vehicleId IS NOT NULL AND vehicleId != '%s') AND " +
                    "((OEM IS NULL OR OEM ='') OR (Model IS NULL OR Model ='') OR (Year IS NULL OR Year ='') OR (LicensePlate IS NULL OR LicensePlate ='')) ;", "000000000000000");

            databaseHelper = new SQLiteDBHelper(context);
            db = databaseHelper.getReadableDatabase();

            Cursor cursInfo = db.rawQuery(selectQuery, null);
            if (cursInfo != null) {
                if (cursInfo.moveToFirst()) {
                    // COUNT(*) always yields one row, so an empty table reads as 0.
                    result = cursInfo.getInt(cursInfo.getColumnIndex("VehCount"));
                }
                cursInfo.close();
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "Cursor is null");
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.countVehiclesNoData(): " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
                databaseHelper.close();
            }
        }

        return result;
    }

    /**
     * Fills in a missing VIN, or moves a stored VIN to a new unit id, given both values from the
     * caller. If either value is empty, nothing happens.
     */
    public synchronized static void updateVehicleProfileVINOrUnitId(String carUnitID, String vin, final Context context) {
        String updateSQL = "";
        boolean noVINinPacket = UtilsCommon.isEmpty(vin);

        VehicleProfile vehProfileFromSQlite = null;

        if (noVINinPacket || UtilsCommon.isEmpty(carUnitID)) {
            return; //Not valid input
        }

        // First case: the row found by unit id has a unit id but no VIN, so the caller's VIN is
        // written to it.
        vehProfileFromSQlite = loadSingleVehicleProfileFromDB(null, null, carUnitID, context);
        if (vehProfileFromSQlite != null && UtilsCommon.isEmpty(vehProfileFromSQlite.VIN) && !UtilsCommon.isEmpty(vehProfileFromSQlite.CarUnitID)) {
            //VIN is missing in SQLite for particular unitID, update
            vehProfileFromSQlite.VIN = vin;
            // The in-memory copy was changed just above, so the object later passed to
            // Utils.updateCar carries the new VIN.
            updateSQL = String.format("UPDATE vehicleprofile SET VIN = '%s' WHERE CarUnitID= '%s';", escapeSql(vin), escapeSql(carUnitID));
        } else {
            // Second case: look up by VIN and move that row to the new unit id, but only when the
            // stored unit id differs and does not already end with the given one. A stored 'XY123'
            // with a given '123' is left alone, while a given '456' replaces it. A stored NULL
            // unit id is also replaced.
            vehProfileFromSQlite = loadSingleVehicleProfileFromDB(null, vin, null, context);
            if (vehProfileFromSQlite != null && !UtilsCommon.isEmpty(vehProfileFromSQlite.VIN) &&
                    vin.equals(vehProfileFromSQlite.VIN) && !carUnitID.equals(vehProfileFromSQlite.CarUnitID)
                    && (vehProfileFromSQlite.CarUnitID == null || !vehProfileFromSQlite.CarUnitID.endsWith(carUnitID))) {
                vehProfileFromSQlite.CarUnitID = carUnitID;
                updateSQL = String.format("UPDATE vehicleprofile SET CarUnitID = '%s' WHERE VIN= '%s';", escapeSql(carUnitID), escapeSql(vin));
            }
        }

        // updateSQL is non-empty only in the two cases above. Each of them leaves
        // vehProfileFromSQlite non-null with a VIN, so the log line can read it.
        if (!updateSQL.equals("")) {
            Utils.saveToLog(LogTypeEnum.DEBUG, "VehicleProfileDAO.updateVehicleProfileVIN packet VIN: " + vin + ", packet UnitID: " + carUnitID + ", veh profile from SQlite VIN: " + vehProfileFromSQlite.VIN);

            SQLiteDatabase sqliteDB = null;
            SQLiteDBHelper databaseHelper = null;

            try {
                databaseHelper = new SQLiteDBHelper(context);
                sqliteDB = databaseHelper.getWritableDatabase();
                sqliteDB.beginTransaction();
                // The update matches by unit id or by VIN, so every row sharing that key is
                // changed.
                sqliteDB.execSQL(updateSQL);
                sqliteDB.setTransactionSuccessful();
                // Utils.updateCar receives the modified profile after the SQL has run, while the
                // transaction is still open. The write commits at endTransaction in finally.
                Utils.updateCar(vehProfileFromSQlite, context);
            } catch (Exception e) {
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.updateVehicleProfileVIN()" + e.getMessage());
            } finally {
                if (sqliteDB != null) {
                    sqliteDB.endTransaction();
                    sqliteDB.close();
                    databaseHelper.close();
                }
            }
        }
    }


    /**
     * Returns the stored IsStartStopUnit flag for the row chosen by the id, unit id, VIN order.
     * Returns false when no key is given, no row matches or the query fails.
     */
    public synchronized static boolean isStartStopVehicle(String vehicleId, String vin, String carUnitId, final Context context) {
        boolean result = false;

        String selectQuery = getWhereString(vehicleId, vin, carUnitId);

        if (!selectQuery.equals("")) {
            selectQuery = "select IsStartStopUnit from vehicleprofile WHERE " + selectQuery + ";";
        } else {
            Utils.saveToLog(LogTypeEnum.DEBUG, "DEBUG in VehicleProfileDAO.isStartStopVehicle() Empty data: vehicleID=" +
                    vehicleId + ", VIN=" + vin + ", CarUnitID= " + carUnitId);
        }

        SQLiteDatabase sqLiteDatabase = null;
        SQLiteDBHelper databaseHelper = null;
        try {
            databaseHelper = new SQLiteDBHelper(context);
            sqLiteDatabase = databaseHelper.getReadableDatabase();

            Cursor cursInfo = sqLiteDatabase.rawQuery(selectQuery, null);

            if (cursInfo != null) {
                if (cursInfo.moveToFirst()) {
                    // Only the value 1 counts as start-stop, so 0 and NULL both give false.
                    result = cursInfo.getInt(0) == 1;
                }
                cursInfo.close();
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "VehicleProfileDAO.isStartStopVehicle Cursor is null");
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.isVehicleExists(): " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
                databaseHelper.close();
            }
        }

        return result;
    }

    /**
     * Returns the smallest VehicleDeviceID across all rows; min skips NULL values, so rows with 3,
     * NULL and 1 give 1. ifnull turns the NULL that min gives on an empty table into 0, so 0 means
     * no rows or a failure, unlike getVehicleBeaconType, which returns -1.
     */
    public synchronized static int getBeaconType(final Context context) {
        int result = 0;
        SQLiteDBHelper databaseHelper = null;
        SQLiteDatabase db = null;
        try {
            databaseHelper = new SQLiteDBHelper(context);
            db = databaseHelper.getReadableDatabase();

            String selectQuery = "select ifnull(min(VehicleDeviceID), 0) from vehicleprofile;";

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The aggregate always yields one row, so moveToFirst succeeds even on an
                    // empty table.
                    result = cursor.getInt(0);
                }
                cursor.close();
            } else {
                // Cursor errored out
                Utils.saveToLog(LogTypeEnum.DEBUG, "VehicleProfileDAO.getBeaconType Cursor is null");
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in VehicleProfileDAO.getBeaconType(): " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
                databaseHelper.close();
            }
        }
        return result;
    }
}
