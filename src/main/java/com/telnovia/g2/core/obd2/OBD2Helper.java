/*
 * Routes decoded OBD2 packets from the vehicle unit into the app's trip tracking and server
 * messaging. Non-ping packets are handed to OBD2PacketService in an Intent. updateTripObj then
 * classifies each packet with getMessageDataType and merges its statistics into the shared
 * Utils.currentTripObj, reloading that object from preferences when it is null. It then runs the
 * trip start, status report or trip end handling and saves the trip object back to preferences.
 * Those handlers add trip points, start or stop AccidentDetectService, raise notifications and the
 * circle screen when the error level rises, and store finished trips. getVehicleMessage and
 * addVehicleMessageToQueue build and queue the server message. State between packets lives in
 * static Utils fields such as currentTripObj, listLocsToDraw and LastErrorState, so each call's
 * outcome depends on the packets handled before it.
 */
package com.telnovia.g2.core.obd2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.telnovia.g2.core.CallClubOnStressDialogActivity;
import com.telnovia.g2.core.CircleScreenActivity;
import com.telnovia.g2.core.ErrorCodes;
import com.telnovia.g2.core.MainMessagesQueue;
import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.TripSinglePoint;
import com.telnovia.g2.core.enums.BeaconType;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.MetricTypes;
import com.telnovia.g2.core.enums.PointType;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.location.GPSLocation;
import com.telnovia.g2.core.roadside.AccidentDetectService;
import com.telnovia.g2.core.sqLite.TripHistoryDAO;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.NotificationHelper;
import com.telnovia.g2.core.utils.TripUtils;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleMessage;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.utilsCommon.UtilsCommon;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class OBD2Helper
{
	/**
	 * Bundle keys for the extras handed to CircleScreenActivity by startCircleScreenActivity.
	 */
	public static final String TRIP_RESULT_KEY = "TRIP_RESULT_KEY";
	public static final String TRIP_STAGE_KEY = "TRIP_STAGE_KEY";
	public static final String TRIP_DURATION_KEY = "TRIP_DURATION_KEY";
	/**
	 * The string value has no underscore between TRIP and END, unlike the constant's name, so
	 * other code must use this constant and not retype the key.
	 */
	public static final String OBD2_TRIP_END_ALARM_MANAGER_IS_RUN = "OBD2_TRIPEND_ALARM_MANAGER_IS_RUN";
	private static final String VIN_KEY = "VIN_KEY";
	
	/**
	 * Keys under which startOBD2PacketService attaches the packet and its two flags to the
	 * OBD2PacketService intent.
	 */
	final static String OBD2_PACKET_EXTRA_NAME = "obd2PacketExtraName";
	final static String OBD2_PACKET_EXTRA_IS_AUTO_TRIP_END = "OBD2_PACKET_EXTRA_IS_AUTO_TRIP_END";
	final static String OBD2_PACKET_EXTRA_FULL_UNIT_ID = "OBD2_PACKET_EXTRA_FULL_UNIT_ID";
	static boolean isStartStopRun = false;
	/**
	 * Passes an empty fullUnitId, meaning no full unit id is known for this packet.
	 */
	public static void startOBD2PacketService(Context context, OBD2Packet obd2Packet, boolean isAutoTripEnd)
	{
		startOBD2PacketService(context, obd2Packet, isAutoTripEnd, "");
	}

	static void startOBD2PacketService(Context context, OBD2Packet obd2Packet, boolean isAutoTripEnd, String fullUnitId)
	{
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.startOBD2PacketService()");
		//если это не был статус пинг, запускаем сервис обработки. иначе - ничего не делаем
		if (obd2Packet.getEventType() != MessageDataType.MESSAGE_STATUS_HW_PING)
		{
			Intent OBD2PacketServiceIntent = new Intent(context, OBD2PacketService.class);
			
			
			// The packet goes in through Utils.setIntentExtraObject, so it must be read back with
			// Utils.getIntentExtraObject and the same key, as
			// checkIfOBD2PacketPassedAndstartOBD2PacketService does.
			Utils.setIntentExtraObject(OBD2PacketServiceIntent, OBD2_PACKET_EXTRA_NAME, obd2Packet);
			
			OBD2PacketServiceIntent.putExtra(OBD2_PACKET_EXTRA_IS_AUTO_TRIP_END, isAutoTripEnd);
			OBD2PacketServiceIntent.putExtra(OBD2_PACKET_EXTRA_FULL_UNIT_ID, fullUnitId);
			
			context.startService(OBD2PacketServiceIntent);
		}
		else
		{
			Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.startOBD2PacketService() MESSAGE_STATUS_HW_PING: don't start servise and sent to server!");
		}
	}

	/**
	 * Forwards a packet carried in an incoming intent to the processing service, with
	 * isAutoTripEnd false and no full unit id. When the intent has no packet extra, nothing
	 * happens.
	 */
	public static void checkIfOBD2PacketPassedAndstartOBD2PacketService(Context context, Intent intent)
	{
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.checkIfOBD2PacketPassedAndstartOBD2PacketService()");
		
		OBD2Packet obd2Packet = Utils.getIntentExtraObject(intent, OBD2_PACKET_EXTRA_NAME, OBD2Packet.class);
		
		if (obd2Packet != null)
		{
			startOBD2PacketService(context, obd2Packet, false);
		}
	}
	
	
	/**
	 * The car's data does not travel in the broadcast intent. It is put in the static
	 * Utils.MessageFromOBDPserviceMap, which is replaced on every call, so receivers must read the
	 * map, and a second call overwrites what the first one stored. The action name depends on
	 * Utils.isTechMode.
	 */
	static void broadcastNewCar(Context context, OBD2Packet obd2Packet, String fullUnitId)
	{
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.broadcastNewCar()"
				+"; fullUnitId ->"+fullUnitId+"; isTechMode ->"+Utils.isTechMode);
		Intent newCarActionIntent;
		if(Utils.isTechMode)
		{
			newCarActionIntent = new Intent("MESSAGE_ADD_NEW_CAR_NEW");
		}
		else
		{
			newCarActionIntent = new Intent("MESSAGE_ADD_NEW_CAR");
		}

		Utils.MessageFromOBDPserviceMap = new HashMap<>();
		// A null VIN is stored as an empty string so receivers never get null for this key.
		Utils.MessageFromOBDPserviceMap.put("VIN", obd2Packet.getVinString() == null ? "" : obd2Packet.getVinString());
		// A non-empty fullUnitId wins over the short unit id that the packet carries.
		Utils.MessageFromOBDPserviceMap.put("CarUnitID", UtilsCommon.isEmpty(fullUnitId) ? 
				obd2Packet.getUnitID() : fullUnitId);

		Utils.MessageFromOBDPserviceMap.put("isNoCan", obd2Packet.isNoCANVehicle());
		Utils.MessageFromOBDPserviceMap.put("isHasSniffingOdometer", obd2Packet.isHasSniffingOdometer());
		Utils.MessageFromOBDPserviceMap.put("accumulatedOdometer", obd2Packet.getAccumulatedOdometer());
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2PacketService broadcastNewCar. isHasSniffingOdometer: "+obd2Packet.isHasSniffingOdometer()+
				" accumulatedOdometer: "+obd2Packet.getAccumulatedOdometer());
		
		Utils.MessageFromOBDPserviceMap.put("EventType", obd2Packet.getEventType());
		
		context.sendBroadcast(newCarActionIntent);
	}

	/**
	 * An accident alert turns any type except trip start and trip end into
	 * ROAD_SIDE_ACCIDENT_DETECTED. For example, a STATUS_REPORT with an alert becomes an accident,
	 * while a TRIP_END with an alert stays TRIP_END. Any exception, such as a null packet, yields
	 * UNDEFINED.
	 */
	static MessageDataType getMessageDataType(OBD2Packet obd2Packet)
	{
		MessageDataType messageDataType = MessageDataType.UNDEFINED;
		try
		{
			messageDataType = obd2Packet.getEventType();
			if(messageDataType != MessageDataType.MESSAGE_TRIP_START && messageDataType != MessageDataType.MESSAGE_TRIP_END && obd2Packet.hasAccidentAlert() == true)
			{
				messageDataType = MessageDataType.ROAD_SIDE_ACCIDENT_DETECTED;
			}
		}
		catch (Exception e)
		{
			messageDataType = MessageDataType.UNDEFINED;
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in OBD2Helper.getMessageDataType(): "+e.getMessage());
		}

		return messageDataType;
	}

	/**
	 * The order matters: packet statistics are merged into the trip first, then the type-specific
	 * handler runs, and last the trip object is saved to preferences. UNDEFINED and other
	 * unhandled types get only the merge and the save. Accidents are handled exactly like status
	 * reports.
	 */
	public static void updateTripObj(OBD2Packet obd2Packet, Context context, boolean isAutoTripEnd, boolean isOnlyFakeState)
	{
		MessageDataType messageDataType = getMessageDataType(obd2Packet);
		updateTripObjCommonBeforeUpdateTrip(obd2Packet, isOnlyFakeState, context);

		switch (messageDataType)
		{
			case MESSAGE_TRIP_START:
			{
				Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.updateTripObj(): MESSAGE_TRIP_START");
				updateTripStart(obd2Packet, context);
				break;
			}
			case MESSAGE_STATUS_REPORT:
			{
				Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.updateTripObj(): MESSAGE_STATUS_REPORT");
				updateTripStatusReport(obd2Packet, context, isOnlyFakeState);
				break;
			}
			case ROAD_SIDE_ACCIDENT_DETECTED:
			{
				Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.updateTripObj(): ROAD_SIDE_ACCIDENT_DETECTED");
				updateTripStatusReport(obd2Packet, context, isOnlyFakeState);
				break;
			}
			case MESSAGE_TRIP_END:
			{
				Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.updateTripObj(): MESSAGE_TRIP_END");
				updateTripEnd(obd2Packet, context, isAutoTripEnd, isOnlyFakeState);
				break;
			}
			default:
			{
				break;
			}
		}

		updateTripObjCommonAfterUpdateTrip(context);
	}

	private static void updateTripObjCommonBeforeUpdateTrip(OBD2Packet obd2Packet, boolean isOnlyFakeState, Context context)
	{
		// Lazily restores the trip from the JSON stored under CURRENT_TRIP_OBJECT, using the same
		// date format used when it is read back elsewhere in this class. If nothing is stored, the
		// object stays null and no statistics are merged.
		if (Utils.currentTripObj == null)
		{
			String currentTripObjJson = Utils.getPreferences_String(context, "CURRENT_TRIP_OBJECT", "");
			if (!UtilsCommon.isEmpty(currentTripObjJson))
			{
				Utils.currentTripObj = (TripObj) GSONUtilsClass.stringToObject(currentTripObjJson, TripObj.class, "dd-MM-yyyy HH:mm:ss");
			}
		}
		
		if (Utils.currentTripObj != null)
		{
			Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.updateTripObjCommonBeforeUpdateTrip()");
			// No-CAN vehicles skip every statistic, so only the unit id is copied for them.
			if (!obd2Packet.isNoCANVehicle())
			{
				// Error codes are replaced only when the packet carries some; a null array keeps
				// the trip's previous codes.
				if (obd2Packet.getErrorCodes() != null)
				{
					Utils.currentTripObj.setErrorCodes(new ErrorCodes(obd2Packet.getErrorCodes(), context, obd2Packet.isEngineLightIsOn()));
				}
				
				
				
				// In normal mode the packet's figures simply overwrite the trip's. In fake-state
				// mode they are combined instead: max speed keeps the larger value, stops and stop
				// time are summed, and the odometer is still overwritten.
				if (!isOnlyFakeState)
				{
					// статистика
					Utils.currentTripObj.setEngineLightOn(obd2Packet.isEngineLightIsOn());
					Utils.currentTripObj.setMaxSpeed(obd2Packet.getMaxSpeed());
					Utils.currentTripObj.setAvgSpeed(obd2Packet.getAvgSpeed());
					Utils.currentTripObj.setOdometerCurrent(obd2Packet.getOdometer());
					Utils.currentTripObj.setStopsCount(obd2Packet.getNumberOfStops());
					Utils.currentTripObj.setStopTime(obd2Packet.getStopTime());
				}
				else
				{
					if (Utils.currentTripObj.isEngineLightOn() != obd2Packet.isEngineLightIsOn())
					{
						Utils.currentTripObj.setEngineLightOn(obd2Packet.isEngineLightIsOn());
					}
					
					if (Utils.currentTripObj.getMaxSpeed() < obd2Packet.getMaxSpeed())
					{
						Utils.currentTripObj.setMaxSpeed(obd2Packet.getMaxSpeed());
					}
					
					// End-of-trip packets leave the stop count and average speed untouched in
					// fake-state mode.
					if (!obd2Packet.isEndOfTrip())
					{
						Utils.currentTripObj.setStopsCount(Utils.currentTripObj.getStopsCount() + obd2Packet.getNumberOfStops());
						
						if (Utils.currentTripObj.getStopsCount() != 0)
						{
							int avgSpeed;

							// In fake-state mode the stored average and the packet's average are
							// weighted by their stop counts and divided by the running stop count.
							// For example, stored 40 and packet 50, one stop each, give 45. With a
							// stop count of 0 the packet's value is taken as is.
							avgSpeed = Utils.currentTripObj.getAvgSpeed() * (Utils.currentTripObj.getStopsCount() - obd2Packet.getNumberOfStops())
									+ obd2Packet.getAvgSpeed() * obd2Packet.getNumberOfStops();
							// Integer division truncates. For example, stored average 40 with the
							// running count now 3 and a packet average of 45 over 2 stops gives
							// (40*1 + 45*2) / 3 = 130 / 3 = 43.
							Utils.currentTripObj.setAvgSpeed(avgSpeed / Utils.currentTripObj.getStopsCount());
						}
						else
						{
							Utils.currentTripObj.setAvgSpeed(obd2Packet.getAvgSpeed());
						}
					}
					
					Utils.currentTripObj.setOdometerCurrent(obd2Packet.getOdometer());
					
					Utils.currentTripObj.setStopTime(Utils.currentTripObj.getStopTime() + obd2Packet.getStopTime());
				}
			}
			
			// Runs for no-CAN vehicles too, so the unit id always follows the latest packet.
			Utils.currentTripObj.setUnitID(obd2Packet.getUnitID());
		}
		else
		{
			Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.updateTripObjCommonBeforeUpdateTrip(): Utils.currentTripObj==null");
		}
	}

	/**
	 * Called after every packet type, including unhandled ones, so the preferences copy tracks
	 * each in-memory change.
	 */
	private static void updateTripObjCommonAfterUpdateTrip(Context context)
	{
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.updateTripObjCommonAfterUpdateTrip()");
		TripUtils.saveCurrentTripObjToPref(context);
	}


	/**
	 * The message is serialised to JSON with its numeric type alongside and queued as
	 * SEND_VEHICLE_MESSAGE. initIfNeedAndAddQueueElement creates the queue first when needed.
	 */
	public static void addVehicleMessageToQueue(VehicleMessage vehicleMessage, Context context)
	{
		Bundle data = new Bundle();

		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.addVehicleMessageToQueue()");
		data.putString("VEHICLE_MESSAGE_GSON", GSONUtilsClass.objectToString(vehicleMessage));
		data.putInt("VEHICLE_MESSAGE_TYPE", vehicleMessage.messageType);

		QueueElementObject queueElementObject = new QueueElementObject(RequestType.SEND_VEHICLE_MESSAGE, RequestAction.QUEUE_ACTION_VEHICLE_MESSAGE_STATUS_REPORT_RESULT, data);

		MainMessagesQueue.initIfNeedAndAddQueueElement(queueElementObject, context);
	}

	/**
	 * Every caller in this class passes its error-escalation flag as isNoCAN. The screen opens
	 * only while the phone is idle, and then either when that flag is set, or when day-to-day
	 * alerts are enabled, the trip status is not STATUS_REPORT and the packet is not fake-state.
	 */
	private static void startCircleScreenActivity(Context context, TripObj currentTripObj, boolean isNoCAN, boolean isOnlyFakeState)
	{
		if (currentTripObj != null)
		{
			Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.startCircleScreenActivity()");
			
			Bundle data = new Bundle();
			
			// Enums travel as ordinals, so reordering TripResult or the status enum changes what
			// the receiver decodes.
			data.putInt(TRIP_RESULT_KEY, currentTripObj.getTripResult().ordinal());
			data.putInt(TRIP_STAGE_KEY, currentTripObj.getTripStatus().ordinal());
			// Duration is sent in minutes; for example, 1 hour 25 minutes gives 85.
			data.putInt(TRIP_DURATION_KEY, currentTripObj.getTripDuration().hours * 60 + currentTripObj.getTripDuration().mins);
			
			String vin = data.getString(VIN_KEY);
			
			data.putInt("AudioMessageType", currentTripObj.GetLastPointResult().getNumVal());

			boolean isShowDayToDayAlerts = Utils.getPreferences_Boolean(context, "SHOW_DAY_TO_DAY_ALERTS", false);
			
			if (Utils.phoneState == TelephonyManager.CALL_STATE_IDLE)
			{
				if (isNoCAN || ( isShowDayToDayAlerts && currentTripObj.getTripStatus() != MessageDataType.MESSAGE_STATUS_REPORT && !isOnlyFakeState))
				{
					Intent intent = new Intent(context, CircleScreenActivity.class);
					
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					intent.putExtras(data);
					
					context.startActivity(intent);
				}
			}
			else
			{
				Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.startCircleScreenActivity(): phoneState not idle ("+Utils.phoneState+")");
			}
		}
		else
		{
			Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.startCircleScreenActivity(): currentTripObj == null");
		}
	}

	private static TripSinglePoint getTripPoint(Context context, PointType pointType, OBD2Packet obd2Packet)
	{
		return getTripPoint(context, pointType, obd2Packet, null);
	}
	/**
	 * The timestamp starts as now. A fake-state packet moves it back by its start offset, so an
	 * offset of 120 gives two minutes earlier. END_TRIP points use TripObj.lastPacketDate when
	 * set, and a non-null custom date overrides all of these. Any exception makes the method
	 * return null, which callers pass straight to addPoint.
	 */
	private static TripSinglePoint getTripPoint(Context context, PointType pointType, OBD2Packet obd2Packet, Date customStartOrEndTimeStampDate)
	{
		try
		{
			// Get time & location
			Date timestamp = new Date();
			// Fake from previous information 
			 if(obd2Packet.getFakeState())
		        {
		        	Calendar cal = Calendar.getInstance();
		        	cal.setTime(timestamp);
		        	cal.add(Calendar.SECOND, - obd2Packet.getStartTimeOffsetSeconds());
		        	timestamp = cal.getTime();
		        }
			Date timestampPlusSeconds = null;

			if (pointType == PointType.END_TRIP)
			{
				if (TripObj.lastPacketDate != null)
				{
					timestamp = TripObj.lastPacketDate;
				}
			}

			if(customStartOrEndTimeStampDate != null)
			{
				timestamp = customStartOrEndTimeStampDate;
			}
			
			TripSinglePoint tripPoint;
			// With the KEY_ENABLE_GPS preference off (it defaults to on), the point gets
			// coordinates 0.0, 0.0 instead of Utils.lastKnownLocation.
			if(Utils.getPreferences_Boolean(context, "KEY_ENABLE_GPS", true))
			tripPoint = new TripSinglePoint(timestamp, timestampPlusSeconds, 
					pointType, Utils.lastKnownLocation.getLatitude(), Utils.lastKnownLocation.getLongitude(), "",
					obd2Packet.getOdometer(), context);
			else
			 tripPoint = new TripSinglePoint(timestamp, timestampPlusSeconds,
						pointType, 0.0, 0.0, "",
						obd2Packet.getOdometer(), context);
			Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.getTripPoint() Coordinates: " + Utils.lastKnownLocation.getLatitude() + ", " + Utils.lastKnownLocation.getLongitude());
			// Each point keeps the packet's error codes, which addedStartEndExtraPoints later
			// inspects on the first and last points.
			tripPoint.setErrorCodes(new ErrorCodes(obd2Packet.getErrorCodes(), context, obd2Packet.isEngineLightIsOn()));

			return tripPoint;
		}
		catch (Exception e)
		{
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in OBD2Helper.getTripPoint(): "+e.getMessage());

			return null;
		}
	}

	private static void updateTripStart(OBD2Packet obd2Packet, Context context)
	{
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.updateTripStart()");

		// Clears and saves the location list, and resets the activity list and the per-trip SMS
		// set, so nothing carries over from the previous trip.
		Utils.listLocsToDraw = null;

		TripUtils.saveTripListOfLocations(context);
		
		Utils.listDetectedActivities = new LinkedList<>();
		Utils.countSmsToSenderPerTrip = new HashSet<String>();
		boolean isNotifyOnObdError;
		// A fake-state start is judged like a status report, so LastErrorState is not reset and a
		// notification appears only if the error level rose since the last packet.
		if(obd2Packet.getFakeState())
		 isNotifyOnObdError = isChangeInErrorStatus(obd2Packet, MessageDataType.MESSAGE_STATUS_REPORT, context);
		else
		
		 isNotifyOnObdError = isChangeInErrorStatus(obd2Packet, MessageDataType.MESSAGE_TRIP_START, context);

		

		if (isNotifyOnObdError)
		{
			notifyLocallyIfNeeded(obd2Packet, context, MessageDataType.MESSAGE_TRIP_START);
		}

		if (Utils.currentTripObj != null)
		{

			// The start point is added and the start odometer recorded, with distance reset to 0,
			// only when a trip object exists or could be restored.
			TripSinglePoint tripPoint = getTripPoint(context, getPointType(obd2Packet, context), obd2Packet);

			Utils.currentTripObj.addPoint(tripPoint);
			Utils.currentTripObj.setOdometerStart(obd2Packet.getOdometer(), obd2Packet.getOdometerECUNumber());
			Utils.currentTripObj.setTotalDistance(0);
		}

		// начат trip. запускаем сервис обработки тряски

		startAccidentService(context);
		
		
		context.sendBroadcast(new Intent("MESSAGE_REFRESH_VIEW"));

		// The escalation flag decides, together with the day-to-day alert setting, whether the
		// circle screen opens.
		startCircleScreenActivity(context, Utils.currentTripObj, isNotifyOnObdError, obd2Packet.getFakeState());
	}

	private static void startAccidentService(Context context)
	{
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.startAccidentService()");
		
		// Accident detection is on unless the KEY_ENABLE_ACCIDENT_DETECT preference is false.
		if(Utils.getPreferences_Boolean(context, "KEY_ENABLE_ACCIDENT_DETECT", true))
		{
			
			// The service is started only when the status map exists and its flag is absent or
			// false. If the map itself is null, nothing is started.
			if (Utils.isAccidentDetectServiceRun != null &&
					(Utils.isAccidentDetectServiceRun.get("IS_ACCIDENT_DETECT_SERVICE_RUN")==null ||
					Utils.isAccidentDetectServiceRun.get("IS_ACCIDENT_DETECT_SERVICE_RUN") == false))
			{
				Intent startBackgroundServiceAccidentDetectIntent = new Intent();
				startBackgroundServiceAccidentDetectIntent.setClass(context, AccidentDetectService.class);
				context.startService(startBackgroundServiceAccidentDetectIntent);
			}
			
			
		}
	}
	
	private static void stopAccidentService(Context context)
	{
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.stopAccidentService()");
		
		// A stop is attempted only when the map says the service runs; stopService returns false
		// when the service was not running.
		if (Utils.isAccidentDetectServiceRun != null &&
				(Utils.isAccidentDetectServiceRun.get("IS_ACCIDENT_DETECT_SERVICE_RUN")!=null &&
				Utils.isAccidentDetectServiceRun.get("IS_ACCIDENT_DETECT_SERVICE_RUN")))
		{
			Intent stopBackgroundServiceAccidentDetectIntent = new Intent();
			stopBackgroundServiceAccidentDetectIntent.setClass(context, AccidentDetectService.class);

			if (context.stopService(stopBackgroundServiceAccidentDetectIntent))
			{
				Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.stopAccidentService(): AccidentDetectService stopped");
			}
			else
			{
				Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.stopAccidentService(): AccidentDetectService not running or did not stop");
			}
		}
	}

	private static void updateTripStatusReport(OBD2Packet obd2Packet, Context context, boolean isOnlyFakeState)
	{
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.updateTripStatusReport()");
		
		if (Utils.currentTripObj != null)
		{
			// The status is set before updateTripStatus runs, and it may be changed to
			// ROAD_SIDE_ACCIDENT_DETECTED further down when the packet has an accident alert.
			Utils.currentTripObj.setTripStatus(MessageDataType.MESSAGE_STATUS_REPORT);
			Utils.currentTripObj.updateTripStatus(obd2Packet, isOnlyFakeState, true);
			TripHistoryDAO.saveTripStatusReport(Utils.currentTripObj, context);
		}

		// Escalation is measured against Utils.LastErrorState, which this call raises when it
		// notifies.
		boolean isNotifyOnObdError = isChangeInErrorStatus(obd2Packet, MessageDataType.MESSAGE_STATUS_REPORT, context);
		if (isNotifyOnObdError)
		{
			notifyLocallyIfNeeded(obd2Packet, context, MessageDataType.MESSAGE_STATUS_REPORT);
		}

		// Only an error escalation, a panic press or an accident alert adds a trip point here.
		// Plain status reports update statistics without adding a point.
		if (isNotifyOnObdError || obd2Packet.isPanicButtonPressed() || obd2Packet.hasAccidentAlert())
		{
			if (Utils.currentTripObj == null)
			{
				String currentTripObjJson = Utils.getPreferences_String(context, "CURRENT_TRIP_OBJECT", "");
				if (!UtilsCommon.isEmpty(currentTripObjJson))
				{
					Utils.currentTripObj = (TripObj) GSONUtilsClass.stringToObject(currentTripObjJson, TripObj.class, "dd-MM-yyyy HH:mm:ss");
				}
			}
			
			if (obd2Packet.hasAccidentAlert() && Utils.currentTripObj != null)
			{
				Utils.currentTripObj.setTripStatus(MessageDataType.ROAD_SIDE_ACCIDENT_DETECTED);
			}

			if (Utils.currentTripObj != null)
			Utils.currentTripObj.addPoint(getTripPoint(context, getPointType(obd2Packet, context), obd2Packet));                         

			// Neither accident nor panic gives the circle screen, panic alone gives the stress
			// dialog, and an accident alert shows neither screen from here.
			if (!obd2Packet.hasAccidentAlert() && !obd2Packet.isPanicButtonPressed())
			startCircleScreenActivity(context, Utils.currentTripObj, isNotifyOnObdError, obd2Packet.getFakeState());
			// A panic press sends a stress request: the member can call or navigate to the club meanwhile.
			else if (obd2Packet.isPanicButtonPressed())
			context.startActivity(new Intent(context, CallClubOnStressDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/**
	 * Returns true when any error code survives removal of the vehicle's ignored codes. The
	 * ignored list is comma-separated, with spaces stripped. For example, codes {P0300, P0420}
	 * with ignored "P0420, P0171" leave {P0300}, so the result is true. With no unit id or an
	 * empty ignore list, any code counts.
	 */
	private static boolean isNotifyOnObdError(OBD2Packet obd2Packet, Context context)
	{
		if (obd2Packet.getErrorCodes() != null && obd2Packet.getErrorCodes().length != 0)
		{
			if (UtilsCommon.isEmpty(obd2Packet.getUnitID()))
			{
				return true;
			}
			
			String ignoredCodes = VehicleProfileDAO.getVehicleIgnoredCodes(obd2Packet.getUnitID(), context);

			if (UtilsCommon.isEmpty(ignoredCodes))
			{
				return true;
			}
			
			
			// Duplicate codes in the packet collapse in the set, and matching is exact and
			// case-sensitive.
			HashSet<String> errorCodes = new HashSet<String>(Arrays.asList(obd2Packet.getErrorCodes()));
			
			
			for (String codeToIgnore : ignoredCodes.replace(" ", "").split(","))
			{
				errorCodes.remove(codeToIgnore);
			}

			return !errorCodes.isEmpty();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Same as isNotifyOnObdError(), but returns hashset of OBD Error codes instead of Boolean
	 * @param obd2Packet
	 * @param context
	 * @return hashset of errors that are not ignored, or null if there are no error codes
	 */
	private static HashSet<String> getFilteredObdError(OBD2Packet obd2Packet, Context context)
	{
		if (obd2Packet.getErrorCodes() != null && obd2Packet.getErrorCodes().length != 0)
		{
			if (UtilsCommon.isEmpty(obd2Packet.getUnitID()))
			{
				return new HashSet<String>(Arrays.asList(obd2Packet.getErrorCodes()));
			}
			
			String ignoredCodes = VehicleProfileDAO.getVehicleIgnoredCodes(obd2Packet.getUnitID(), context);

			if (UtilsCommon.isEmpty(ignoredCodes))
			{
				return new HashSet<String>(Arrays.asList(obd2Packet.getErrorCodes()));
			}
			
			
			HashSet<String> errorCodes = new HashSet<String>(Arrays.asList(obd2Packet.getErrorCodes()));
			
			
			// Same parsing as isNotifyOnObdError, so both methods always agree on which codes
			// remain.
			for (String codeToIgnore : ignoredCodes.replace(" ", "").split(","))
			{
				errorCodes.remove(codeToIgnore);
			}

			return errorCodes;
		}
		else
		{
			return null;
		}
	}

	private static void updateTripEnd(OBD2Packet obd2Packet, Context context, boolean isAutoTripEnd, boolean isOnlyFakeState)
	{
		// On an automatic end this stays null, since the trip's end time is not changed there.
		Date endTripDate = null;
		try
		{
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.updateTripEnd()");

		Utils.alreadyWarnedIncurrentTrip = false;
		if (Utils.currentTripObj != null)
		{
			//если срабатывание авто, время конца можно не менять
			if (!isAutoTripEnd)
			{
				// установка endTime trip'a
				 endTripDate = new Date();

				// Without a beacon the end is taken as 300000 - 30000 = 270000 ms, that is 4.5
				// minutes, before now. In beacon mode the stored beacon time is used when
				// positive, otherwise 600000 ms (10 minutes) ago. Other modes keep the current
				// time.
				if(Utils.getApplicationBeaconMode(context) == BeaconType.WITHOUT_BEACON_AND_YOTI)
				{
					//конец поездки: 5 минут назад плюс 30 секунд
					endTripDate = new Date(System.currentTimeMillis() - 300000 + 30000L);
				}
				else if(Utils.getApplicationBeaconMode(context) == BeaconType.BEACON)
				{
					//trip end with ibeacon
					long currentTripEndTimeStamp = Utils.getBeaconTripMapValue(context, Utils.currentTripObj.getUnitID());
					if(currentTripEndTimeStamp > 0)
					{
						endTripDate = new Date(currentTripEndTimeStamp);
					}
					else
					{
						//нет времени конца от маяка - берем 10 минут назад
						long corectedVal = System.currentTimeMillis() - 600000;
						endTripDate = new Date(corectedVal);
					}
				}

				// Location points later than the chosen end are dropped before the trip is closed,
				// so the drawn route stops at the end time.
				Utils.listLocsToDraw = removeLocationPointsAfterEndTime(endTripDate, context);
				Utils.currentTripObj.endThisTrip(endTripDate, isOnlyFakeState, obd2Packet);
			}

			//сохраняем в prefs
			Utils.currentTripObj.setListLocsToDraw(Utils.listLocsToDraw);
			Utils.currentTripObj.setListDetectedActivities(Utils.listDetectedActivities);
			String currentVIN = Utils.currentTripObj.getVIN();
			if (currentVIN == null)
			{
				currentVIN = "";
			}
			// A null VIN is stored as an empty string under CURRENT_VIN.
			Utils.setPreferences_String(context, "CURRENT_VIN", currentVIN);
		}
		}
		catch (Exception e)
		{
			e.getStackTrace();
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in OBD2Helper.updateTripEnd(): "+e.getMessage());
		}

		if (Utils.currentTripObj != null)
		{
			// In YOTI mode null is passed, so the end point falls back to TripObj.lastPacketDate
			// or now. Other modes use the computed end time, which is null on automatic ends.
			TripSinglePoint tripSinglePoint =getTripPoint(context, getPointType(obd2Packet, context), obd2Packet, 
			Utils.getApplicationBeaconMode(context) == BeaconType.YOTI? null : endTripDate);
			Utils.currentTripObj.addPoint(tripSinglePoint);

			// Works on the trip's point list, which now holds at least the end point.
			addedStartEndExtraPoints(Utils.currentTripObj.getTripPoints(), context);

			// Read preventive push status from SQLite Vehicle table
			String unitIdForPushStatus = obd2Packet.isWithoutBeacon() ? obd2Packet.getUnitID(): null;
			String fullUnitIdForPushStatus = obd2Packet.isWithoutBeacon()?null: obd2Packet.getUnitID();
			PreventivePushStatus pushStatus = VehicleProfileDAO.getPreventivePushStatusFromSQLite(
					unitIdForPushStatus, Utils.currentTripObj.getVIN(), fullUnitIdForPushStatus, context);
			Utils.currentTripObj.setPreventivePushStatus(pushStatus);
		}
		
		//trip end - остановили слушание локации
		Utils.StopGPSLocationUpdate(context);

		Utils.listLocsToDraw = null;
		TripUtils.saveTripListOfLocations(context);
		Utils.listDetectedActivities = new LinkedList<>();

		// Without a beacon the packet's unit id is the global vehicle id; otherwise the id is
		// looked up by VIN and unit id. The result is kept in the KEY_CURRENT_GID preference.
		String fullUnitId = obd2Packet.isWithoutBeacon() ? obd2Packet.getUnitID() : VehicleProfileDAO.getVehicleGIDbyVINFromSQLite(obd2Packet.getVinString(), obd2Packet.getUnitID(), context);
		String globalVehicleID = fullUnitId;
		Utils.setPreferences_String(context, "KEY_CURRENT_GID", globalVehicleID);

		
		// Storing trips is on unless KEY_PERMIT_STORE_TRIPS is false. The unit id column is left
		// blank in without-beacon mode.
		if (Utils.getPreferences_Boolean(context, "KEY_PERMIT_STORE_TRIPS", true))
		{
			TripHistoryDAO.saveTripObjectToSQLiteDB(Utils.currentTripObj, globalVehicleID, obd2Packet.getVinString(), obd2Packet.isWithoutBeacon()?"":obd2Packet.getUnitID(), context);
		}

		boolean isNotifyOnObdError = isChangeInErrorStatus(obd2Packet, MessageDataType.MESSAGE_TRIP_END, context);

		if (isNotifyOnObdError)
		{
			notifyLocallyIfNeeded(obd2Packet, context, MessageDataType.MESSAGE_TRIP_END);
		}

		// The accident service, started at trip start, is stopped for every trip end.
		stopAccidentService(context);

		context.sendBroadcast(new Intent("MESSAGE_REFRESH_VIEW"));


		// Automatic ends never open the circle screen, and a manual end always passes false as the
		// fake-state flag.
		if (!isAutoTripEnd)
		{
			startCircleScreenActivity(context, Utils.currentTripObj, isNotifyOnObdError, false);
		}
	}

	/**
	 * An engine light with at least one non-ignored code gives the critical notification;
	 * otherwise any non-ignored code gives the possible-problem one. An engine light whose codes
	 * are all ignored, or that has no codes, gives no notification.
	 */
	private static void notifyLocallyIfNeeded(OBD2Packet obd2Packet, Context context, MessageDataType messageDataType)
	{
		HashSet<String> errSet = getFilteredObdError(obd2Packet, context);
		if (obd2Packet.isEngineLightIsOn() && errSet != null && !errSet.isEmpty())
		{
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_engine_light_large);
			
			NotificationHelper.showNotification(
					context, 
					context.getString(R.string.notification_critical_car_problem),
					context.getString(R.string.notification_critical_car_problem), 
					"", 
					R.drawable.notification_engine_light_small, 
					largeIcon,
					Utils.currentTripObj,
					messageDataType,
					true);
		}
		else if (isNotifyOnObdError(obd2Packet, context))
		{
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_error_code_large);
			
			NotificationHelper.showNotification(
					context, 
					context.getString(R.string.notification_possible_car_problem),
					context.getString(R.string.notification_possible_car_problem), 
					"", 
					R.drawable.notification_error_code_small, 
					largeIcon,
					Utils.currentTripObj,
					messageDataType,
					true);
		}
	}

	/**
	 * удаляет точки после заданного времени
	 * @param endTime
	 * @param context
	 * @return 
	 */
	private static LinkedList<Location> removeLocationPointsAfterEndTime(Date endTime, Context context)
	{
		LinkedList<Location> locations = new LinkedList<Location>();

		if (Utils.listLocsToDraw != null)
		{
			for (Location loc : Utils.listLocsToDraw)
			{
				if (loc.getTime() <= endTime.getTime())
				{
					locations.add(loc);
				}
			}
		}

		TripUtils.saveTripListOfLocations(context);

		return locations;
	}

	/**
	 * The list must not be empty, since get(0) and getLast() are read unconditionally. A first or
	 * last point with error codes is copied as a WARNING point, or as an ERROR point when the
	 * engine light is set. The copy is inserted just after the first point or just before the
	 * last. For example, [S, M, E] with codes on both ends becomes [S, S', M, E', E].
	 */
	public static void addedStartEndExtraPoints(LinkedList<TripSinglePoint> points, Context context)
	{
		//Extra Points
		TripSinglePoint extraStartPoint = null;
		TripSinglePoint extraEndPoint = null;

		if (points.get(0).getErrorCodes() != null &&
				points.get(0).getErrorCodes().getErrorCodeElement() != null &&
				!points.get(0).getErrorCodes().getErrorCodeElement().isEmpty())
		{
			// The type given here is provisional; it is set again below from the engine light
			// flag.
			extraStartPoint = new TripSinglePoint(
					points.getFirst().getPointStartTimeStamp(),
					points.getFirst().getPointEndTimeStamp(),
					PointType.WARNING,
					points.getFirst().getPointLatitude(),
					points.getFirst().getPointLongitude(),
					points.getFirst().getPointName(),
					points.getFirst().getPointMileage(),
					context
					);
			extraStartPoint.setErrorCodes(points.getFirst().getErrorCodes());

			if (extraStartPoint.getErrorCodes().isEngineLight())
			{
				extraStartPoint.setPointType(PointType.ERROR);
			}
			else
			{
				extraStartPoint.setPointType(PointType.WARNING);
			}
		}
		if (points.getLast().getErrorCodes() != null &&
				points.getLast().getErrorCodes().getErrorCodeElement() != null &&
				!points.getLast().getErrorCodes().getErrorCodeElement().isEmpty())
		{
			extraEndPoint = new TripSinglePoint(
					points.getLast().getPointStartTimeStamp(),
					points.getLast().getPointEndTimeStamp(),
					PointType.WARNING,
					points.getLast().getPointLatitude(),
					points.getLast().getPointLongitude(),
					points.getLast().getPointName(),
					points.getLast().getPointMileage(),
					context
					);
			extraEndPoint.setErrorCodes(points.getLast().getErrorCodes());

			if (extraEndPoint.getErrorCodes().isEngineLight())
			{
				extraEndPoint.setPointType(PointType.ERROR);
			}
			else
			{
				extraEndPoint.setPointType(PointType.WARNING);
			}
		}

		if (extraStartPoint != null)
		{
			points.add(1, extraStartPoint);
		}

		if (extraEndPoint != null)
		{
			// Insertion happens after the start copy, so size()-1 still places this copy directly
			// before the original last point. A one-point list [P] becomes [P, end copy, start
			// copy].
			points.add(points.size() - 1, extraEndPoint);
		}
	}

	/**
	 * An accident alert outranks everything else. Otherwise the order is engine light (ERROR),
	 * then non-ignored codes (WARNING), then panic (stress). The end-of-trip and trip-start flags
	 * then override those, so an engine light at trip end still gives END_TRIP.
	 */
	public static PointType getPointType(OBD2Packet obd2Packet, Context context)
	{
		PointType pointType = PointType.MID_TRIP;

		if(obd2Packet.hasAccidentAlert())
		{
			pointType = PointType.ROAD_SIDE_ACCIDENT_DETECTED;
		}
		else
		{
			if (obd2Packet.isEngineLightIsOn())
			{
				pointType = PointType.ERROR;
			}
			else if (isNotifyOnObdError(obd2Packet, context))
			{
				pointType = PointType.WARNING;
			}
			else if (obd2Packet.isPanicButtonPressed())
			{
				pointType = PointType.ROAD_SIDE_STRESS_HW;
			}
			if (obd2Packet.isEndOfTrip())
			{
				pointType = PointType.END_TRIP;
			}
			else if (obd2Packet.isTripStart())
			{
				pointType = PointType.START_TRIP;
			}
		}
		return pointType;
	}

	/**
	 * Fills the message from the packet, the current trip and preferences. An exception is only
	 * logged, and the message filled so far is still returned.
	 */
	public static VehicleMessage getVehicleMessage(OBD2Packet obd2Packet, Context context)
	{
		MessageDataType messageDataType = getMessageDataType(obd2Packet);
		VehicleMessage vehicleMessage = new VehicleMessage(messageDataType);

		try
		{
			boolean isEngineLightIsOn = obd2Packet.isEngineLightIsOn();
			boolean isPanicButtonPressed = obd2Packet.isPanicButtonPressed();

			// Trip Collected Data
			vehicleMessage.tripAverageSpeed = obd2Packet.getAvgSpeed();
			vehicleMessage.tripDistance = Utils.currentTripObj == null ? 0 : Utils.currentTripObj.getTotalDistance();

			// A negative trip distance is sent as 0.
			if(vehicleMessage.tripDistance < 0)
			{
				vehicleMessage.tripDistance = 0;
			}
			
			vehicleMessage.IsHasSniffingOdometer = obd2Packet.isHasSniffingOdometer();
			vehicleMessage.accumulatedOdometer = obd2Packet.getAccumulatedOdometer();
			
			// YOTI mode sends the ECU odometer, the ECU number and the manual value
			// Utils.ManualLastUpdate. Beacon mode sends ECU number 1 and other modes 2, with the
			// odometer left at its default.
			if(Utils.getApplicationBeaconMode(context) == BeaconType.YOTI)
			{
			vehicleMessage.ecuOdometer = obd2Packet.getECUOdometer();
			vehicleMessage.odometerEcuNumber = obd2Packet.getOdometerECUNumber();
			vehicleMessage.odometer = Utils.ManualLastUpdate;
			}
			else
			{
				if(Utils.getApplicationBeaconMode(context) == BeaconType.BEACON)
				{
					vehicleMessage.odometerEcuNumber = 1;
				}
				else
				{
					vehicleMessage.odometerEcuNumber = 2;
				}
			}
			// The manual-update flag is read and then cleared, so it goes out on one message only.
			vehicleMessage.isManualOdometerUpdate = Utils.SendMenualMilesUpdate;

			Utils.SendMenualMilesUpdate = false;

			Date currentDate = new Date();
			Date tripStartTimeStamp;
			Date tripEndTimeStamp;
			
			// With no trip, start and end are both now and the duration is 0. A trip with no end
			// time also gives 0.
			tripStartTimeStamp = Utils.currentTripObj == null ? currentDate : Utils.currentTripObj.getStartTimeStamp();

			tripEndTimeStamp = Utils.currentTripObj != null ? Utils.currentTripObj.getEndTimeStamp() : currentDate;

			//Trip Meta Data
			vehicleMessage.tripStartTime = tripStartTimeStamp;
			vehicleMessage.tripEndTime = tripEndTimeStamp;

			// Trip Duration (Minutes)
			long duration = 0;
			if (tripEndTimeStamp != null)
			{
				duration = tripEndTimeStamp.getTime() - tripStartTimeStamp.getTime();
				
				// Twelve hours in ms is 43200000, which fits in an int. A longer span is reduced
				// by 12 hours once, and the start is moved forward to match. For example, 13 h 30
				// min becomes 90 minutes, and 30 h becomes 18 h.
				int maxDuration = (int) TimeUnit.HOURS.toMillis(12);
				if (duration > maxDuration)
				{
					Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.getVehicleMessage(): Wrong startTimeStamp: " + tripStartTimeStamp.toString() + " difference: " + duration + " ms");
					duration = duration - maxDuration;
					tripStartTimeStamp = new Date(tripStartTimeStamp.getTime() + maxDuration);
					vehicleMessage.tripStartTime = tripStartTimeStamp;
					Utils.saveToLog(LogTypeEnum.DEBUG, "OBD2Helper.getVehicleMessage(): startTimeStamp after correction: " + tripStartTimeStamp.toString() + " difference: " + duration + " ms");
				}
			}
			// Minutes are truncated, so 119 seconds gives 1.
			vehicleMessage.tripDuration = (int) TimeUnit.MILLISECONDS.toMinutes(duration);
			
			vehicleMessage.batteryVoltage = obd2Packet.getBatteryVoltage();
			vehicleMessage.uID = Utils.getPreferences_String(context, "KEY_CLUB_MEMBER_GUID", Utils.debugUserName);
			vehicleMessage.VIN = obd2Packet.getVinString();
			vehicleMessage.UnitID = obd2Packet.getUnitID();
			// Without a beacon the unit id is used as the vehicle id; otherwise it is looked up by
			// VIN and unit id.
			vehicleMessage.VehicleID = Utils.getApplicationBeaconMode(context) == BeaconType.WITHOUT_BEACON_AND_YOTI? obd2Packet.getUnitID(): VehicleProfileDAO.getVehicleGIDbyVINFromSQLite(vehicleMessage.VIN, vehicleMessage.UnitID, context);

			//Preventive Collected Data
			if (messageDataType == MessageDataType.MESSAGE_TRIP_END)
			{
				vehicleMessage.AddFlag(MessageDataType.PREVENTIVE_ODOMETR, MessageDataType.INTEGER, Integer.valueOf(obd2Packet.getOdometer()));
				vehicleMessage.AddFlag(MessageDataType.PREVENTIVE_IDLE_TIME, MessageDataType.INTEGER, Integer.valueOf(obd2Packet.getStopTime()));
				vehicleMessage.AddFlag(MessageDataType.PREVENTIVE_ACCELERATION_CAR_EVENTS, MessageDataType.INTEGER, Integer.valueOf(obd2Packet.getAcceleration()));
				vehicleMessage.AddFlag(MessageDataType.PREVENTIVE_ENGINE_LOAD, MessageDataType.INTEGER, Integer.valueOf(obd2Packet.getEngineLoad()));
			}

			//Add GPS only when enabled
			if(Utils.getPreferences_Boolean(context, "KEY_ENABLE_GPS", true)) {
				GPSLocation gpsLocation = new GPSLocation(context, false);
				vehicleMessage.GpsLocation = gpsLocation.getLocationString();
			}
		
			
			// Trouble codes
			if (isEngineLightIsOn)
			{
				vehicleMessage.EngineLightOn();
			}

			if (obd2Packet.getErrorCodes() != null)
			{
				for (String errorCode: obd2Packet.getErrorCodes())
				{
					// Only codes that pass ErrorCodes.isLetterOrDigit are sent.
					if (ErrorCodes.isLetterOrDigit(errorCode))
					{
						vehicleMessage.AddErrorCode(errorCode);
					}
				}
			}

			// Stress button
			if (isPanicButtonPressed)
			{
				// A panic press replaces the type chosen by getMessageDataType, including an
				// accident type.
				vehicleMessage.setMessageType(MessageDataType.ROAD_SIDE_STRESS_HW);
				Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_STRESS_BUTTON_HW);
			}

			// Reset odometer if the ECU number changed since the previous trip end
			if (obd2Packet.isEndOfTrip())
			{
				int currentECUNumber = obd2Packet.getOdometerECUNumber();
				// The stored value defaults to the current number, so the first trip end never
				// resets the odometer. The number is saved at every trip end for the next
				// comparison.
				int previousECUNumber = Utils.getPreferences_Integer(context, "KEY_TRIP_END_PREVIOUS_ECU_NUMBER", currentECUNumber);

				if (currentECUNumber != previousECUNumber)
				{
					vehicleMessage.odometer = 0;
				}

				Utils.setPreferences_Integer(context, "KEY_TRIP_END_PREVIOUS_ECU_NUMBER", currentECUNumber);
			}
			
			Utils.saveToLog(LogTypeEnum.DEBUG, "send vehicle message odo " + vehicleMessage.odometer + " ecuOdo "+vehicleMessage.ecuOdometer
					+ " ecuNo "+vehicleMessage.odometerEcuNumber + " "+ vehicleMessage.isManualOdometerUpdate);
		}
		catch (Exception e)
		{
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in OBD2Helper.getVehicleMessage(): " + e.getMessage());
		}

		return vehicleMessage;
	}

	/**
	 * Error levels are 0 for none, 1 for non-ignored codes and 2 for the engine light. At trip
	 * start it notifies for any level above 0 and first resets LastErrorState to 0. Otherwise it
	 * notifies only on a rise. For example, previous 1 and now 2 notifies and stores 2, while
	 * previous 2 and now 0 stays silent and keeps 2, so no later packet in that trip notifies
	 * again until the next start.
	 */
	private static boolean isChangeInErrorStatus(OBD2Packet obd2Packet, MessageDataType messageDataType, Context context)
	{
		int previousState = Utils.LastErrorState;
		int currentState;


		if (obd2Packet.isEngineLightIsOn())
		{
			currentState = 2;
		}
		else if (isNotifyOnObdError(obd2Packet, context))
		{
			currentState = 1;
		}
		else
		{
			currentState = 0;
		}


		boolean notify;
		//если новый трип - уведа когда были ошибки в самом начале
		if (messageDataType == MessageDataType.MESSAGE_TRIP_START)
		{
			notify = currentState > 0;
			Utils.LastErrorState = 0;
		}
		else
		{
			//если увеличилось количество состовляющих - например, появилась лампа или код ошибки
			notify = previousState < currentState;
		}

		if (notify)
		{
			Utils.LastErrorState = currentState;
		}

		return notify;
	}

	/**
	 * Обновляет свойство IsNoCan, но только если пришло значение true
	 * @param vin
	 * @param context
	 */
	static void updateIsNoCanFieldIsNeed(String vin, String fullUnitId, boolean isNoCAN,  Context context)
	{
		
		// The profile is looked up by VIN and full unit id. When none is found, nothing changes.
		VehicleProfile vehProfile = VehicleProfileDAO.loadSingleVehicleProfileFromDB(null, vin, fullUnitId, context);
		
		// Only a false-to-true change is saved and sent to the server as UPDATE_IS_NO_CAN with the
		// VIN and unit id, so a vehicle once marked no-CAN is never unmarked here.
		if (vehProfile != null && !vehProfile.IsNoCan && isNoCAN)
		{
			vehProfile.IsNoCan = true;
			VehicleProfileDAO.saveVehicleProfileToSQLiteDB(vehProfile, context);
			Bundle data = new Bundle();
			data.putString("VIN_NOCAN_UPDATE_EXTRA", vin);
			data.putString("UnitID_NOCAN_UPDATE_EXTRA", fullUnitId);
			QueueElementObject queueElementObject = new QueueElementObject(RequestType.UPDATE_IS_NO_CAN, RequestAction.QUEUE_NO_ACTION, data);
			MainMessagesQueue.initIfNeedAndAddQueueElement(queueElementObject, context);
		}
	}
}
