/*
 * Defines the app's SQLite database, TelnoviaDB at schema version 16, with three tables: trip
 * statistics, vehicle profiles and benefits. A fresh install gets the full current schema from
 * onCreate. An existing database is brought forward by onUpgrade, which runs each numbered step
 * above the stored version in ascending order inside one transaction. Both paths must end with the
 * same columns, so a schema change needs a higher version, a new step in onUpgrade and the same
 * change in onCreate. onDowngrade leaves a newer database as it is.
 */
package com.telnovia.g2.core.sqLite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class SQLiteDBHelper extends SQLiteOpenHelper {
    public SQLiteDBHelper(Context context) {
        // SQLiteOpenHelper compares 16 with the version stored in the file. A higher stored value
        // calls onDowngrade, and a lower one calls onUpgrade with that old value. No cursor
        // factory is passed, so default cursors are used.
        super(context, "TelnoviaDB", null, 16);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        try{



            // The three creates commit together. On an exception the error is logged, and
            // endTransaction in finally ends the transaction without it being marked successful.
            sqLiteDatabase.beginTransaction();
            //TRIPS
            sqLiteDatabase.execSQL(          "CREATE TABLE IF NOT EXISTS statistics_trips_info (" +


                            "    id INTEGER PRIMARY KEY autoincrement," +
                            "    tripName TEXT," +
                            "    vehicleId TEXT," +
                            "    VIN TEXT," +
                            "    unitID TEXT," +
                            "    totalDistance INTEGER," +
                            "    tripDuration TEXT," +
                            "    tripResult INTEGER," +
                            "    tripRoadSide BOOLEAN," +
                            "    tripStart TEXT," +
                            "    MPHavg INTEGER," +
                            "    trueMPG REAL," +
                            "    tripType TEXT," +
                            "    tripFreeDescription TEXT," +
                            "    fromLocation TEXT," +
                            "    tripEnd TEXT," +
                            "    toLocation TEXT," +
                            "    maxSpeed INTEGER," +
                            "    avgSpeed INTEGER," +
                            "    efficiency INTEGER," +
                            "    problemTime TEXT," +
                            "    problemLocation TEXT," +
                            "    TripJson TEXT," +
                            "    ProcessStatus INTEGER DEFAULT 0," +
                            "    StartProcessTime TEXT," +
                            "    RetryNumber INTEGER DEFAULT 0," +
                            "    serverId INTEGER DEFAULT 0" +
                            ");");

            // An upgraded database has the same set of columns, but in a different order because
            // later columns are appended by ALTER TABLE. Only access by column name behaves the
            // same on both paths.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS vehicleprofile (" +
                            //Table fields
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "vehicleId text," +
                            "VIN text," +
                            "CarUnitID text," +
                            "OEM text," +
                            "Model text," +
                            "Year text," +
                            "PIDConfig text," +
                            "GTCConfig text," +
                            "CodeResetStatus text," +
                            "EngineResetStatus text," +
                            "LicensePlate text," +
                            "Image text," +
                            "IsOwner text," +
                            "LastVMReportDate text," +
                            "LastVMEngineLight boolean," +
                            "LastVMErrorCodes text," +
                            "TestExpirationDate text," +
                            "InsuranceExpirationDate text, " +
                            "IsStartStopUnit boolean, " +
                            "IsNoCan boolean, " +
                            "IsNeedHWOdometerUpdate boolean," +
                            "Trim text," +
                            "VehicleMakeID integer," +
                            "VehicleModelID integer," +
                            "VehicleTrimToYearID integer," +
                            "VehicleYearID integer," +
                            "Trips integer," +
                            "MPHavg integer," +
                            "MilesPerTripAvg integer," +
                            "IdleMinuts integer," +
                            "IdleOfTripsPerc integer," +
                            "IdleMinutsPerTripAvg integer," +
                            "EngineLoad integer," +
                            "IsMilesCalculated integer," +
                            "DefaultPeriod integer," +
                            "DefaultDistance integer," +
                            "TripsDuration integer," +
                            "TripsMiles integer," +
                            "IsSyntheticOil boolean," +
                            "AccAvg integer," +
                            "CalculatedNextServicePeriod integer," +
                            "LastTreatmentDate text," +
                            "CalculatedNextServiceDate text," +
                            "LastTreatmentDistance text," +
                            "CalculatedNextServiceDistance text," +
                            "IfWasPreventivePush boolean," +
                            "ReceivedPreventivePushDate text, " +
                            "ReceivedPreventivePushKm integer, " +
                            "IsHasSniffingOdometer boolean," +

                            "VehicleDeviceID integer," +
                            "IgnoredObdCodes text"+
                            ");");

            // id is a plain integer primary key without autoincrement, so BenefitsDAO supplies
            // each id itself. BenefitsDAO's positional "insert into benefits values" relies on
            // these seven columns staying in this order.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS benefits (" +
                            "id integer primary key," +
                            "clubID text," +
                            "typeID integer," +
                            "dataTypeID integer," +
                            "data text," +
                            "dateEntered text," +
                            "dateExpired text);");

            sqLiteDatabase.setTransactionSuccessful();
        }catch (Exception e){
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in SQLiteDBHelper.onCreate()" + e.getMessage());
        }
        
        finally {
            
            sqLiteDatabase.endTransaction();
            
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // SQLiteOpenHelper calls onUpgrade only when the new version is higher, so on that path
        // this guard always holds.
        if (newVersion > oldVersion) {
            try {
                // All steps share one transaction, so the database either reaches the full version
                // 16 schema or keeps its old one.
                sqLiteDatabase.beginTransaction();

                // A database older than 5 may lack vehicleprofile. It is created without
                // IsStartStopUnit or any column that later blocks add, and IsStartStopUnit is then
                // added at once so the following ALTERs start from the expected shape. If the
                // table already exists, the CREATE does nothing.
                if (oldVersion < 5) {
                    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS vehicleprofile (" +
                            //Table fields
                            "id integer primary key autoincrement," +
                            "vehicleId text," +
                            "VIN text," +
                            "CarUnitID text," +
                            "OEM text," +
                            "Model text," +
                            "Year text," +
                            "PIDConfig text," +
                            "GTCConfig text," +
                            "CodeResetStatus text," +
                            "EngineResetStatus text," +
                            "LicensePlate text," +
                            "Image text," +
                            "IsOwner text," +
                            "LastVMReportDate text," +
                            "LastVMEngineLight boolean," +
                            "LastVMErrorCodes text," +
                            "TestExpirationDate text," +
                            "InsuranceExpirationDate text, " +

                            "Trips integer," +
                            "MPHavg integer," +
                            "MilesPerTripAvg integer," +
                            "IdleMinuts integer," +
                            "IdleOfTripsPerc integer," +
                            "IdleMinutsPerTripAvg integer," +
                            "EngineLoad integer," +
                            "IsMilesCalculated integer," +
                            "DefaultPeriod integer," +
                            "DefaultDistance integer," +
                            "TripsDuration integer," +
                            "TripsMiles integer," +
                            "IsSyntheticOil boolean," +
                            "AccAvg integer," +
                            "CalculatedNextServicePeriod integer," +
                            "LastTreatmentDate text," +
                            "CalculatedNextServiceDate text," +
                            "LastTreatmentDistance text," +
                            "CalculatedNextServiceDistance text," +
                            "IfWasPreventivePush boolean," +
                            "ReceivedPreventivePushDate text, " +
                            "ReceivedPreventivePushKm integer" +
                            ");");

                    sqLiteDatabase.execSQL("ALTER TABLE vehicleprofile" +
                            " ADD IsStartStopUnit boolean;");
                }

                if(oldVersion < 6){
                    sqLiteDatabase.execSQL("ALTER TABLE vehicleprofile" +
                            " ADD  IsNoCan boolean;");
                }

                if(oldVersion < 7){
                    sqLiteDatabase.execSQL("ALTER TABLE vehicleprofile" +
                            " ADD  IsNeedHWOdometerUpdate boolean;");
                }

                if(oldVersion < 8){
                    sqLiteDatabase.execSQL("ALTER TABLE vehicleprofile" +
                            " ADD  Trim text;");

                    sqLiteDatabase.execSQL("ALTER TABLE vehicleprofile" +
                            " ADD  VehicleMakeID integer;");

                    sqLiteDatabase.execSQL("ALTER TABLE vehicleprofile" +
                            " ADD  VehicleModelID integer;");

                    sqLiteDatabase.execSQL("ALTER TABLE vehicleprofile" +
                            " ADD  VehicleTrimToYearID integer;");

                    sqLiteDatabase.execSQL("ALTER TABLE vehicleprofile" +
                            " ADD  VehicleYearID integer;");
                }
                if (oldVersion < 9) {
                    // onUpgrade never creates statistics_trips_info, so these ALTERs need the
                    // table to exist in the old database. If it is missing the statement throws
                    // and the whole upgrade rolls back.
                    sqLiteDatabase.execSQL("ALTER TABLE statistics_trips_info" +
                            " ADD  VIN text;");
                    sqLiteDatabase.execSQL("ALTER TABLE statistics_trips_info" +
                            " ADD  unitID text;");
                }

                if (oldVersion < 10) {
                    sqLiteDatabase.execSQL("ALTER TABLE vehicleprofile" +
                            " ADD  IsHasSniffingOdometer boolean;");
                }

                if (oldVersion < 11) {
                    // Same definition as in onCreate, so upgraded and fresh databases share the
                    // column layout that BenefitsDAO writes by position.
                    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS benefits (" +
                            "id integer primary key," +
                            "clubID text," +
                            "typeID integer," +
                            "dataTypeID integer," +
                            "data text," +
                            "dateEntered text," +
                            "dateExpired text);");
                }

                if (oldVersion < 12) {
                    // A plain text replace over each stored trip JSON: every occurrence of the
                    // substring mTimeStamp becomes mTime, including inside longer keys or values.
                    sqLiteDatabase.execSQL("update statistics_trips_info set TripJson = replace(TripJson, 'mTimeStamp', 'mTime');");
                }

                // Worked example of the final replace chain on one stored value: "p":"[{\"a\":1}]"
                // loses the quote after ] and the quote before [, then \" becomes ", giving
                // "p":[{"a":1}].
                if (oldVersion < 13) {
                    sqLiteDatabase.execSQL("ALTER TABLE statistics_trips_info" +
                            " ADD ProcessStatus integer default 0;");

                    sqLiteDatabase.execSQL("ALTER TABLE statistics_trips_info" +
                            " ADD StartProcessTime text;");


                    sqLiteDatabase.execSQL("ALTER TABLE statistics_trips_info" +
                            " ADD RetryNumber integer default 0;");

                    // Every trip present when this step runs gets ProcessStatus 2. Rows inserted
                    // later start at the column default 0.
                    sqLiteDatabase.execSQL("update statistics_trips_info set ProcessStatus = 2;");

                    // Turn JSON arrays stored as quoted strings back into plain arrays and unescape quotes
                    sqLiteDatabase.execSQL("update statistics_trips_info set TripJson = replace(replace(replace(TripJson, ']\"', ']'), '\"[', '['), '\\\"', '\"');");
                }

                if (oldVersion < 14) {
                    sqLiteDatabase.execSQL("ALTER TABLE vehicleprofile" +
                            " ADD VehicleDeviceID integer;");
                }

                // Existing trips get serverId 0, the same default as in onCreate.
                if (oldVersion < 15) {
                    sqLiteDatabase.execSQL("ALTER TABLE statistics_trips_info" +
                            " ADD serverId INTEGER DEFAULT 0;");
                }
                if (oldVersion < 16) {
                    sqLiteDatabase.execSQL("ALTER TABLE vehicleprofile" +
                            " ADD IgnoredObdCodes text;");
                }

                // Only reached when every step succeeded. Otherwise endTransaction below discards
                // all of them, and the error is passed on so that opening the database fails.
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in SQLiteDBHelper.onUpgrade()" + e.getMessage());
                // SQLiteOpenHelper records the new version only after onUpgrade returns normally.
                // After a rethrow the stored version stays the same, so the same steps run again
                // on the next open.
                throw e;
            } finally {
                // endTransaction commits only if setTransactionSuccessful was reached and
                // otherwise rolls back every step.
                sqLiteDatabase.endTransaction();
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
