/*
 * Creates three ready-made trips for a training car and stores them in the local trip history. The
 * IntentService runs generatedTripForDemoCar on its worker thread. That method builds each trip
 * through generatedNewTrip with times set relative to now, then stores the training VIN and unit
 * GID in preferences and broadcasts a view refresh. generatedNewTrip builds a TripObj from a start
 * point, an optional middle alert point and an end point, then writes it through TripHistoryDAO.
 * Both methods are static synchronized, so they share the class lock and two demo builds cannot
 * run at the same time.
 */
package com.telnovia.g2.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.PointType;
import com.telnovia.g2.core.obd2.OBD2Helper;
import com.telnovia.g2.core.obd2.PreventivePushStatus;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.sqLite.TripHistoryDAO;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DemoTripsCreateService extends IntentService {

	Context context;


	public DemoTripsCreateService() {
		super("DemoTripsCreateService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept for onHandleIntent, which passes the service as the context for the database and
		// preference writes.
		context = DemoTripsCreateService.this;
	}

	/**
	 * Builds the demo trips off the main thread; started when training mode is enabled.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		generatedTripForDemoCar(context);
	}


	/**
	 * Dates are offsets from now in milliseconds. Trip 1 starts 2 h ago, has its alert 30 min ago
	 * and ends 40 min from now, with the odometer going from 91550 to 91783. Trip 2 runs from 262
	 * to 140 min ago. Trip 3 has no middle point and runs from 578 to 429 min ago. A trip that
	 * fails to save is logged, and the remaining trips are still created.
	 */
	public static synchronized void generatedTripForDemoCar(Context context) {
		Utils.saveToLog(LogTypeEnum.DEBUG, "DemoTripsCreateService.generatedTripForDemoCar: START  ");

		//  trip 1
		generatedNewTrip(new Date(new Date().getTime() - 2 * 60 * 60 * 1000), new Date(new Date().getTime() - 30 * 60 * 1000), new Date(new Date().getTime() + 40 * 60 * 1000), 60, 103, 87, "0", 4, 8, 91783, 91550, 9600 * 1000, 32.81841, 34.9885, 32.066158, 34.777819, true, true, true, true, context);
		//   trip 2
		generatedNewTrip(new Date(new Date().getTime() - 82 * 60 * 1000 - 3 * 60 * 60 * 1000), new Date(new Date().getTime() - 22 * 60 * 1000 - 3 * 60 * 60 * 1000), new Date(new Date().getTime() - 140 * 60 * 1000), 60, 99, 80, "0", 3, 7, 92000, 91783, 82 * 60 * 1000, 32.81841, 34.9885, 32.066158, 34.777819, true, false, true, false, context);
		//   trip 3
		generatedNewTrip(new Date(new Date().getTime() - 149 * 60 * 1000 - 429 * 60 * 1000), null, new Date(new Date().getTime() - 429 * 60 * 1000), 50, 125, 92, "0", 5, 6, 91550, 91321, 149 * 60 * 1000, 32.066158, 34.777819, 32.81841, 34.9885, false, false, false, false, context);
		// Sets the current VIN and GID to the same values the trip rows are saved under.
		Utils.setPreferences_String(context, "CURRENT_VIN", "TrainingCarTelnoviaVIN");
		Log.d("KEY_CURRENT_GID 4", "set to: 000000000000000");
		Utils.setPreferences_String(context, "KEY_CURRENT_GID", "000000000000000");
		Utils.saveToLog(LogTypeEnum.DEBUG, "DemoTripsCreateService.generatedTripForDemoCar: END");
		// generatedNewTrip has already broadcast after each trip; this last broadcast follows the
		// preference changes.
		context.sendBroadcast(new Intent("MESSAGE_REFRESH_VIEW"));
	}


	/**
	 * Returns true only when both database writes succeed, and false on any exception. The refresh
	 * broadcast is sent after success and failure alike.
	 */
	public static synchronized boolean generatedNewTrip(Date startDate, Date middleDate, Date endDate,
														int fuelTankSize, int maxSpeed, int avgSpeed,
														String unitID, int stopsCount, int stopTime,
														int odometer_trip_end, int odometer_trip_start, long tripDurationMillis,
														double lang_trip_start, double longit_trip_start,
														double lang_trip_end, double longit_trip_end,
														boolean isErrorCodesList, boolean isEngineLightOn, boolean isMiddlePointsExist,
														boolean isPreventivePushExist, Context context) {
		boolean result = false;

		try {
			// The trip opens at odometer_trip_start; the setters below then fix the start and end
			// readings.
			TripObj tripOBj = new TripObj("TrainingCarTelnoviaVIN", odometer_trip_start, fuelTankSize, false, 0);
			tripOBj.addPoint(new TripSinglePoint(startDate, null, PointType.START_TRIP, lang_trip_start, longit_trip_start, "", odometer_trip_start, context));
			tripOBj.setUnitID("0");
			tripOBj.setEngineLightOn(false);
			tripOBj.setMaxSpeed(maxSpeed);
			tripOBj.setAvgSpeed(avgSpeed);
			tripOBj.setTrueMPG(33);
			tripOBj.setOdometerCurrent(odometer_trip_start);
			tripOBj.setUnitID(unitID);
			tripOBj.setStopsCount(stopsCount);
			tripOBj.setStopTime(stopTime);
			tripOBj.setOdometerEnd(odometer_trip_end);
			tripOBj.setOdometerStart(odometer_trip_start);
			tripOBj.setStartTimeStamp(startDate);

			// The middle point sits 50 below the end odometer and is ERROR when isEngineLightOn is
			// set, WARNING otherwise. middleDate must be supplied whenever this flag is true.
			if (isMiddlePointsExist) {
				tripOBj.addPoint(new TripSinglePoint(middleDate, null, isEngineLightOn ? PointType.ERROR : PointType.WARNING, 32.323975, 34.867466, "", odometer_trip_end - 50, context));
			}

			TripSinglePoint endPoint = new TripSinglePoint(endDate, null, PointType.END_TRIP, lang_trip_end, longit_trip_end, "", odometer_trip_end, context);
			// The same three codes go on both the end point and the trip, with their engine light
			// taken from isEngineLightOn, while the trip's own flag stays false.
			if (isErrorCodesList) {
				String[] sendSavedCodesArray = {"P0101", "P0102", "P0103"};
				ErrorCodes errorCodes = new ErrorCodes(sendSavedCodesArray, context, true);
				errorCodes.setEngineLight(isEngineLightOn);
				endPoint.setErrorCodes(errorCodes);
				tripOBj.setErrorCodes(errorCodes);
			}
			// Points are added in time order: start, optional middle, end.
			tripOBj.addPoint(endPoint);

			// The trip is ended at endDate before its point list is handed to
			// OBD2Helper.addedStartEndExtraPoints.
			tripOBj.endThisTripDemos(endDate, false);
			OBD2Helper.addedStartEndExtraPoints(tripOBj.getTripPoints(), context);

			try {
				// A status without a push is saved unless isPreventivePushExist is set. In that
				// case the vehicle profile is flagged and the status records the current time,
				// formatted as dd-MM-yyyy HH:mm:ss, together with the start odometer.
				PreventivePushStatus receivedPushStatusFromLocalCache = new PreventivePushStatus();
				if (isPreventivePushExist) {
					// save to car profile that it wait for preventive maintanace check
					VehicleProfileDAO.updateVehicleProfilePreventivePushStatusColSQLiteDB("TrainingCarTelnoviaVIN", true, context);
					receivedPushStatusFromLocalCache.setIfWasPreventivePush(true);
					SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
					Date currentDate = new Date();
					receivedPushStatusFromLocalCache.setReceivedPreventivePushDate(dateTimeFormatter.format(currentDate));
					receivedPushStatusFromLocalCache.setReceivedPreventivePushKm(odometer_trip_start);
				}
				tripOBj.setPreventivePushStatus(receivedPushStatusFromLocalCache);
				// the row that saveTripObjectToSQLiteDB updates (the unit's trips get it at trip start)
				tripOBj.setTripID((int) TripHistoryDAO.insertStartTrip(tripOBj, "000000000000000", "TrainingCarTelnoviaVIN", "0", context));
				TripHistoryDAO.saveTripObjectToSQLiteDB(tripOBj, "000000000000000", "TrainingCarTelnoviaVIN", "0", context);
				result = true;

			} catch (Exception ex) {
				result = false;
				Utils.saveToLog(LogTypeEnum.EXCEPTION, "DemoTripsCreateService in Utils.generatedTripForDemoCar: " + ex.getMessage());
			}
		} catch (Exception ex) {
			result = false;
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in DemoTripsCreateService.generatedTripForDemoCar:  " + ex.getMessage());
		}

		Utils.saveToLog(LogTypeEnum.DEBUG, "OneTrip DemoTripsCreateService.generatedTripForDemoCar: END");
		context.sendBroadcast(new Intent("MESSAGE_REFRESH_VIEW"));

		return result;
	}
}
