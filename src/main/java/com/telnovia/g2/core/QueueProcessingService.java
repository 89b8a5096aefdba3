/*
 * Drains the shared Utils.messagesQueue of server requests on an IntentService worker thread, once
 * the phone is online and a TelnoviaClient is held in fpc. On each pass the head element's
 * requestType picks a handler. The handler unpacks the element's Bundle, calls the client, updates
 * shared Utils state, SQLite or preferences, and broadcasts a result Intent for the screen that
 * asked. A success removes the head. A failure either drops it, or leaves it at the head with one
 * more retry counted and ends the pass, so later requests wait for the next intent. When a pass
 * leaves the queue empty, the first stored end-trip message is queued again.
 */
package com.telnovia.g2.core;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.AddAnotherCar.AddAnotherCar;
import com.telnovia.g2.core.enums.BeaconType;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.sqLite.BenefitsDAO;
import com.telnovia.g2.core.sqLite.TripHistoryDAO;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.user.fusepoints.UserFusepointsEventEnum;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.RetryEndTripUtils;
import com.telnovia.g2.core.utils.TripUtils;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubInfoForMemberContract;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.MemberPreferredFunctionsContractToMember;
import com.telnovia.messages.MemberProfileMobileSettingsContract;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.MessageFromCloud;
import com.telnovia.messages.Ticket.Ticket;
import com.telnovia.messages.TripData;
import com.telnovia.messages.VehicleMakesContract;
import com.telnovia.messages.VehicleMessage;
import com.telnovia.messages.VehicleModelsContract;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.messages.benefits.Benefit;
import com.telnovia.utilsCommon.UtilsCommon;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Queue;

/**
 * Extends IntentService, so onHandleIntent runs on a single background worker thread and handles
 * queued intents one at a time, in the order they arrive.
 */
public class QueueProcessingService extends IntentService {

	/**
	 * The delay before retryStoreTrips runs after a trips-data fetch, in milliseconds: 10000 ms is
	 * 10 seconds.
	 */
	private static final long STORE_TRIP_DELAY = 10000L;

	public QueueProcessingService() {
		// The name passed to the IntentService constructor is used to name its worker thread.
		super("QueueProcessingService");
	}

	/**
	 * The client that every request handler uses. It is set in onCreate, or in onHandleIntent if
	 * it was still null there, and it is never reset to null. The queue is only processed while it
	 * is non-null, so the fpc null checks inside the handlers do not trigger during a pass started
	 * from onHandleIntent.
	 */
	private TelnoviaClient fpc = null;

	/**
	 * These are read from preferences once per service instance, in onCreate. Each one is an empty
	 * string when nothing is stored.
	 */
	String userID = "", password = "", VIN = "";

	@Override
	public void onCreate() {
		super.onCreate();

		// The member id is read from the GUID key first. The older ID key is only consulted when
		// that comes back empty.
		userID = Utils.getPreferences_String(this, "KEY_CLUB_MEMBER_GUID",
				"");
		if (UtilsCommon.isEmpty(userID)) {
			// legacy
			userID = Utils.getPreferences_String(this, "KEY_CLUB_MEMBER_ID",
					"");
			if (!UtilsCommon.isEmpty(userID)) {
				// Copies a legacy id that was found into the GUID key, so later instances read it
				// directly and skip this fallback.
				Utils.setPreferences_String(this, "KEY_CLUB_MEMBER_GUID", userID);
			}
		}
		password = Utils.getPreferences_String(this,
				"KEY_CLUB_MEMBER_PASSWORD", "");

		VIN = Utils.getPreferences_String(this, "CURRENT_VIN", "");

		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.onCreate(): User: " + userID
						+ ", VIN: " + VIN);

		// Refreshes Utils.isConnected, and the very next check reads it, so this call must come
		// before that check.
		Utils.getInternetStatus(this);
		if (!Utils.isConnected) {
			// With no connection, fpc stays null and listeners get the connection-error broadcast.
			// onHandleIntent checks connectivity again for each intent, so this outcome is not
			// final.
			doProceed = false;
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"QueueProcessingService.onCreate(): Phone NOT connected to internet. cannot process queue");
			sendBroadcastError(getString(R.string.internet_error));
			return;
		} else {
			Utils.saveToLog(LogTypeEnum.DEBUG,
					"QueueProcessingService.onHandleIntent(): Phone is connected to internet. processing queue");
			// fpc is created once per service instance. If the phone was offline when onCreate
			// ran, onHandleIntent creates it for the first intent that finds the phone online.
			fpc = Utils.getTelnoviaClient(this);
			// getTelnoviaClient can return null. doProceed then stays false, and onHandleIntent
			// tries to create the client again.
			if (fpc == null) {
				Utils.saveToLog(LogTypeEnum.DEBUG,
						"QueueProcessingService.onCreate(): fpc is null");
				doProceed = false;
				return;
			} else {
				doProceed = true;
				Utils.saveToLog(LogTypeEnum.DEBUG,
						"QueueProcessingService.onCreate(): fpc OK");
			}

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Whether the current intent may process the queue. onHandleIntent sets it in both of its
	 * branches for every intent, so the value left by onCreate only lasts until the first intent
	 * arrives.
	 */
	boolean doProceed = false;

	@Override
	protected void onHandleIntent(Intent intent) {

		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.onHandleIntent()");

		// Connectivity is checked again for each intent because one service instance can handle
		// several intents after onCreate ran once. A missing fpc is created here, and the queue
		// is not processed while fpc is still null.
		Utils.getInternetStatus(this);
		if (!Utils.isConnected) {
			doProceed = false;
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"QueueProcessingService.onHandleIntent(): Phone NOT connected to internet. cannot process queue");
			sendBroadcastError(getString(R.string.internet_error));
		} else {
			if (fpc == null) {
				fpc = Utils.getTelnoviaClient(this);
			}
			doProceed = fpc != null;
		}

		if (doProceed) {
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"QueueProcessingService.onHandleIntent(): Phone connected to internet. app is signed-in. processing queue...");
			// Works on the static Utils.messagesQueue, the same object that triggerEndTripRetry
			// inspects and that MainMessagesQueue adds elements to.
			startProcessingQueue(Utils.messagesQueue);
		}
	}

	/**
	 * Sends broadcast with action of QUEUE_ACTION_CONNECTION_ERROR. This
	 * notifies the requester that his result is not possible due to internet
	 * connection error.
	 * 
	 * @param error
	 */
	private void sendBroadcastError(String error) {
		// Listeners match on this literal action string and read the localized error text from
		// QUEUE_MESSAGE_RESULT.
		Intent i = new Intent("QUEUE_ACTION_CONNECTION_ERROR");
		i.putExtra("QUEUE_MESSAGE_RESULT", error);
		sendBroadcast(i);
	}

	private void startProcessingQueue(MainMessagesQueue mQueue) {
		try {
			if (mQueue == null) {
				Utils.saveToLog(LogTypeEnum.DEBUG,
						"QueueProcessingService.startProcessingQueue(): queue is NULL");
				return;
			}
			// Elements are read with element() and removed with poll() only once the outcome is
			// known. A request that fails and is kept therefore stays at the head for the next
			// pass.
			Queue<QueueElementObject> queue = mQueue.getQueue();

			Utils.saveToLog(LogTypeEnum.DEBUG,
					"QueueProcessingService.startProcessingQueue(). queue size: "
							+ queue.size());

			// Cleared only when a retryable request fails and has to be tried again later. Every
			// other outcome goes on to the next head element in the same pass.
			boolean loopIt = true;
			while (!queue.isEmpty() && loopIt) {
				QueueElementObject objectInQueue = queue.element();
				boolean isResultOK = false;
				Bundle extras = objectInQueue.bundle;
				objectInQueue = queue.element();
				// Stays empty in the cases that return a boolean. This matters for the timeout
				// check after the switch, which only sees text put here by the string-returning
				// handlers.
				String result = "";

				Utils.saveToLog(
						LogTypeEnum.DEBUG,
						"QueueProcessingService.startProcessingQueue(). queue element type: "
								+ objectInQueue.requestType.toString());

				// Each case sets isResultOK. A request type that has no case leaves it false and
				// goes through the failure rules below.
				switch (objectInQueue.requestType) {
				case GET_USER_ID_BY_PHONE:
					// The reply is the found id, so an empty one is the failure.
					result = getUserID(extras);
					isResultOK = isResultNotEmpty(result, objectInQueue);
					break;
				case SEND_VEHICLE_MESSAGE:
					// Passing true makes the send broadcast the user-facing result and, for some
					// message types, a points event.
					result = sendVehicleMessage(extras, true);
					isResultOK = isResultEmpty(result, objectInQueue);
					// For an end-trip message that also sits in the retry store, the stored copy
					// is dropped on success. It is also dropped when retryNumber is already above
					// 8 at this check, which runs before this failure is counted. Otherwise the
					// copy is kept for sendFirstRetryEndTripElement.
					if (MainMessagesQueue.isRetryEndTripRequest(objectInQueue, this)) {
						Utils.saveToLog(LogTypeEnum.DEBUG, "QueueProcessingService.startProcessingQueue isRetryEndTripRequest -> true");
						if (isResultOK) {
							RetryEndTripUtils.retryEndTripQueueRemoveKey(this, objectInQueue);
						} else {
							if (objectInQueue.retryNumber > 8) {
								Utils.saveToLog(LogTypeEnum.DEBUG, "QueueProcessingService.startProcessingQueue retryNumber > MAX_END_TRIP_RETRY_NUMBER");
								RetryEndTripUtils.retryEndTripQueueRemoveKey(this, objectInQueue);
							}
						}
					}
					break;
				case SEND_RETRY_VEHICLE_MESSAGE:
					// Re-sends a stored end-trip message with no user broadcast. The stored copy
					// is removed on success or once retryNumber is above 8: for example, at 9 the
					// key is dropped even though this send failed.
					result = sendVehicleMessage(extras, false);
					isResultOK = isResultEmpty(result, objectInQueue);
					if (isResultOK || (objectInQueue.retryNumber > 8)) {
						RetryEndTripUtils.retryEndTripQueueRemoveKey(this, objectInQueue);
					}
					break;
				case GET_OBD_ERROR_DESCRIPTION:
					// The translation itself is the result, so an empty translation counts as a
					// failure.
					result = requestErrorCodeTranslateFromServer(extras);
					isResultOK = isResultNotEmpty(result, objectInQueue);
					break;
				case DELETE_VEHICLE:
					// Handlers that return a boolean log their outcome through logResult, because
					// no result string is checked for them.
					isResultOK = deleteVehicle(extras);
					logResult(isResultOK, objectInQueue);
					break;
				case STORE_TRIP:
					result = storeTrip(extras);
					isResultOK = isResultEmpty(result, objectInQueue);
					break;
				case UPDATE_INSURANCE_OR_TEST:
					// The three vehicle updates load the profile from SQLite using the queued
					// identifiers and send it. An empty reply from the server is success.
					result = updateVehicleInsuranceOrTest(extras);
					isResultOK = isResultEmpty(result, objectInQueue);
					break;
				case UPDATE_ODOMETER:
					result = updateVehicleOdometer(extras);
					isResultOK = isResultEmpty(result, objectInQueue);
					break;
				case UPDATE_IS_NO_CAN:
					result = updateVehicleIsNoCan(extras);
					isResultOK = isResultEmpty(result, objectInQueue);
					break;
				case UPDATE_CLUB_MEMBER_INFO:
					result = sendUserInfoToServer(extras);
					isResultOK = isResultEmpty(result, objectInQueue);

					break;
				case UPDATE_CLUB_MEMBER_MOBILE_SETTINGS:
					result = sendUserSettingsToServer(extras);
					isResultOK = isResultEmpty(result, objectInQueue);
					break;
				case ADD_VEHICLE:
					// The cases from here down to GET_CLUB_PROFILE work out success inside the
					// handler, and the handler also sends its own broadcast.
					isResultOK = addNewVINToClubMember(extras);
					break;
				case UPDATE_VEHICLE:
					isResultOK = updateVehicle(extras);
					break;
				case UPDATE_VEHICLE_IMAGE:
					// The whole element is passed in so the handler can run the same result check
					// and log line as the other cases.
					isResultOK = updateVehicleImage(objectInQueue);
					break;
				case GET_CLUB_MEMBER_INFO:
					isResultOK = requestMemberInfoFromServer();
					break;
				case GET_CLUB_PROFILE:
					isResultOK = requestClubProfileFromServer(objectInQueue);
					break;
				case GET_MEMBER_VEHICLES:
					// This call gets its own try. An exception then counts as a normal failure and
					// goes through the retry rules, instead of reaching the outer catch, which
					// would end the pass with no retry counted.
					try {
						isResultOK = requestMemberVinsFromServer();
					} catch (Exception e) {
						isResultOK = false;
						e.printStackTrace();
						Utils.saveToLog(LogTypeEnum.EXCEPTION,
								"MainMessagesQueue.GET_MEMBER_VEHICLES: "
										+ e.getMessage());
					}
					break;
				case GET_VEHICLES_BY_UNIT_ID_OR_VIN:
					try {
						isResultOK = getVehiclesByUnitIdOrVin(objectInQueue);
					} catch (Exception e) {
						isResultOK = false;
						e.printStackTrace();
						Utils.saveToLog(LogTypeEnum.EXCEPTION,
								"MainMessagesQueue.GET_VEHICLES_BY_UNIT_ID_OR_VIN: "
										+ e.getMessage());
					}
					break;
				case GET_MEMBER_PREFERRED_FUNCTIONS:
					try {
						isResultOK = requestMemberPreferredFunctionsFromServer();
					} catch (Exception e) {
						isResultOK = false;
						e.printStackTrace();
						Utils.saveToLog(LogTypeEnum.EXCEPTION,
								"MainMessagesQueue.GET_MEMBER_PREFERRED_FUNCTIONS: "
										+ e.getMessage());
					}
					break;
				case GET_ABOUT_INFO:
					// requestAboutFromServer returns null only when the call threw, so an empty
					// about text still counts as success here.
					result = requestAboutFromServer();
					isResultOK = isResultNotNull(result, objectInQueue);
					break;
				case UPDATE_MEMBER_BEHAVIOR_ANALYTICS:
					result = sendMemberBehaviorAnalyticsMessage(extras);
					isResultOK = isResultEmpty(result, objectInQueue);
					break;
				case GET_CLUB_MEMBER_NOTIFICATION_MESSAGES:
					// Any non-null array counts as success, including an empty one.
					MessageFromCloud[] messages = requestMemberMessagesFromServer();
					isResultOK = isResultNotNull(messages, objectInQueue);
					break;
				case SEND_ACCIDENT_DATA_HW:
					result = sendAccidentDataHWToServer(extras);
					isResultOK = isResultEmpty(result, objectInQueue);
					break;
				case ADD_OR_UPDATE_APPOINTMENT:
					result = sendSetPreventiveScheduleTicket(extras);
					isResultOK = isResultEmpty(result, objectInQueue);
					break;
				case GET_OEMS:
					try {
						// The queue counts any non-null array as success, while the broadcast
						// reports false for an empty one. For an empty reply the request is
						// removed even though the screen is told it failed.
						VehicleMakesContract[] makes = VehicleGetAllMakes();
						isResultOK = isResultNotNull(makes, objectInQueue);
					} catch (Exception e) {
						isResultOK = false;
						e.printStackTrace();
						Utils.saveToLog(LogTypeEnum.EXCEPTION,
								"MainMessagesQueue.GET_OEMS: "
										+ e.getMessage());
					}
					break;
				case GET_MODELS:
					try {
						VehicleModelsContract[] models = VehicleGetModels(extras);
						isResultOK = isResultNotNull(models, objectInQueue);
					} catch (Exception e) {
						isResultOK = false;
						e.printStackTrace();
						Utils.saveToLog(LogTypeEnum.EXCEPTION,
								"MainMessagesQueue.GET_MODELS: "
										+ e.getMessage());
					}
					break;
				case SEND_ROADSIDE_RECORD_ATTACHMENTS:
					isResultOK = sendRoadsideRecordAttachments(extras);
					logResult(isResultOK, objectInQueue);
					break;
				case GET_BENEFITS:
					isResultOK = GetAllBenefits();
					logResult(isResultOK, objectInQueue);
					break;
				case ADD_DRIVER_TO_VEHICLE:
					result = sendAddCarToDriverInServer(extras);
					isResultOK = isResultEmpty(result, objectInQueue);
					break;
				case GET_TRIPS_DATA:
					isResultOK = getTripsData(extras);
					logResult(isResultOK, objectInQueue);
					break;
				case UPDATE_USER_APP_VERSION:
					isResultOK = updateUserAppVersion(extras);
					logResult(isResultOK, objectInQueue);
					break;
				case IS_USER_APP_UPDATE_AVAILABLE:
					isResultOK = isAppUpdateAvailable(extras);
					logResult(isResultOK, objectInQueue);
					break;
				case GET_MEMBER_INFO_BY_PHONE:
					isResultOK = getMemberInfoByPhone(extras);
					logResult(isResultOK, objectInQueue);
					break;
				}
				// A success removes the head and the loop goes straight on to the next element.
				if (isResultOK) {
					queue.poll();
					continue;
				}
				// A request type that is not marked for retry is dropped after its first failed
				// attempt, and the pass continues with the next element.
				if (!objectInQueue.requestType.isRetryRequest()) {
					// Removing this request

					queue.poll();
					continue;
				}
				// Example for an ordinary request whose retryNumber starts at 0: six failures
				// raise it to 6, and at the seventh failure 6 > 5 holds, so it is dropped.
				// End-trip requests are dropped once the stored count is above 8.
				if (isRequestExceedsRetryNumber(objectInQueue)) {
					// Removing this request
					queue.poll();
					Utils.saveToLog(LogTypeEnum.DEBUG,
							"MainMessagesQueue."
									+ objectInQueue.requestType.toString()
									+ ": exceeded retry number -> polling request");
					continue;
				}

				if (result != null && result.contains("connect timed out")) {
					// in case the connection to server failed - not trying to
					// increase retryNumber times so we won't stuck queue for a
					// long time period.
					Utils.saveToLog(
							LogTypeEnum.DEBUG,
							"MainMessagesQueue. connect time out not increasing retry. retryNumber = "
									+ objectInQueue.retryNumber);
				} else {
					// The count is kept on the element itself, so it carries over to later passes
					// until the element is polled.
					objectInQueue.retryNumber++;
					Utils.saveToLog(LogTypeEnum.DEBUG,
							"MainMessagesQueue. retryNumber = "
									+ objectInQueue.retryNumber);
				}
				// the failed request stays in the queue for the next run
				loopIt = false;

			}
			// Runs whether the loop emptied the queue or stopped on a failure. triggerEndTripRetry
			// only acts when the queue is empty.
			triggerEndTripRetry();
		} catch (Exception e) {
			// An exception ends the pass without polling, so the head element is tried again on
			// the next intent and triggerEndTripRetry is skipped for this pass.
			e.printStackTrace();
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.startProcessingQueue(): "
							+ e.getMessage());
		}
	}

	private boolean getMemberInfoByPhone(Bundle extras) {
		String userPhone = extras.getString("USER_PHONE_NUMBER");
		ClubMemberContract memberContract = null;
		try {
			if (fpc != null && userPhone != null) {
				// The phone number is URL-encoded as UTF-8 before it is passed to the client.
				// getUserID passes the number through unencoded.
				userPhone = URLEncoder.encode(userPhone, "UTF-8");
				memberContract = fpc.getUserInfoByPhone(userPhone);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in QueueProcessingService.getMemberInfoByPhone(): " + e.getMessage());
		}
		// The broadcast goes out even when the lookup failed. A null contract becomes an empty
		// string in the extra.
		handleBroadcastForMemberContractAddDriver(memberContract);
		return memberContract != null;
	}

	private boolean getVehiclesByUnitIdOrVin(QueueElementObject objectInQueue) {
		boolean isResultOK;
		// Reset first so that the shared flag only reflects this request. Both branches below set
		// it to true before it is broadcast.
		Utils.ifShowAddCarForm = null;
		String vin = objectInQueue.bundle.getString("VIN_FOR_GET_CARS");
		String unitID = objectInQueue.bundle.getString("UNITID_FOR_GET_CARS");
		VehicleProfile[] vpArray = requestCarByVinsAndUnitIDFromServer(vin, unitID);

		// A null or empty reply is a failure, so the queue's retry rules apply, while the screen
		// still receives the flag.
		if (vpArray == null || vpArray.length == 0) {
			isResultOK = false;
			Utils.ifShowAddCarForm = true;
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"MainMessagesQueue.QUEUE_MESSAGE_TYPE_GET_CARS_FROM_SERVER_BY_UNITID_AND_VIN: requestMemberVinsAndUnitIDsFromServer  returned null");
		} else {
			isResultOK = true;
			Utils.ifShowAddCarForm = true;
			// newCars starts as every car the server returned. Cars are removed from it as they
			// are matched, and what remains is added to the member list.
			ArrayList<VehicleProfile> newCars = new ArrayList<>(Arrays.asList(vpArray));

			// iterate over a copy, known cars are removed from newCars
			for (VehicleProfile vpServer : new ArrayList<>(newCars)) {
				for (VehicleProfile vpClient : Utils.memberVehicles) {
					// A car whose ID is already in Utils.memberVehicles is not added a second
					// time.
					if (vpServer.ID.equals(vpClient.ID)) {
						newCars.remove(vpServer);
						break;
					}
				}
				if (!UtilsCommon.isEmpty(vin) && !UtilsCommon.isEmpty(vpServer.VIN)){
					// The car whose VIN equals the requested one is given the requested unit id,
					// saved to SQLite and added to the member list, and the scan over server cars
					// stops there.
					if (vpServer.VIN.equals(vin)) {
						newCars.remove(vpServer);
						vpServer.CarUnitID = unitID;
						VehicleProfileDAO.saveVehicleProfileToSQLiteDB(vpServer,
								this);
						Utils.memberVehicles.add(vpServer);
						Utils.ifShowAddCarForm = true;
						break;
					}
				}
			}

			// The remaining unknown cars are appended to the shared member list and saved one at a
			// time.
			if (Utils.ifShowAddCarForm && !newCars.isEmpty()) {
				Utils.memberVehicles.addAll(newCars);
				for (VehicleProfile vp : newCars) {
					VehicleProfileDAO.saveVehicleProfileToSQLiteDB(vp, this);
				}
			}

			// Called after Utils.memberVehicles may have grown, so the beacon mode is evaluated
			// against the updated list.
			Utils.setApplicationBeaconModeIfNeeded(this);

			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"MainMessagesQueue.QUEUE_MESSAGE_TYPE_GET_CARS_FROM_SERVER_BY_UNITID_AND_VIN: requestMemberVinsAndUnitIDsFromServer OK");
		}

		handleBroadcastForMemberVinsAndUnitIDsRequester(Utils.ifShowAddCarForm);
		return isResultOK;
	}

	/**
	 * Normalizes the add-vehicle reply. Null becomes the localized add-error text, so the caller
	 * can safely call isEmpty on it. An empty reply means success. Any other text is a server
	 * error and is passed on unchanged.
	 */
	private String checkNewVinResponse(String result) {

		if (result == null) {
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"MainMessagesQueue.QUEUE_MESSAGE_TYPE_ADD_NEW_VIN_MESSAGE: addNewVINToClubMember returned NULL");
			return getString(R.string.message_vin_added_error);
		} else if (result.equals("")) {
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"MainMessagesQueue.QUEUE_MESSAGE_TYPE_ADD_NEW_VIN_MESSAGE: addNewVINToClubMember OK");
		} else {
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"MainMessagesQueue.QUEUE_MESSAGE_TYPE_ADD_NEW_VIN_MESSAGE: addNewVINToClubMember FAILED: "
							+ result);
		}
		return result;
	}

	private void retryStoreTrips() {
		Utils.saveToLog(LogTypeEnum.DEBUG, "QueueProcessingService.retryStoreTrips(): started");
		// Runs on the main thread from the delayed runnable posted in getTripsData, not on the
		// queue's worker thread.
		TripHistoryDAO.retryStoreTrips(this);
	}

	private void handleBroadcastForVehicleMessageType(int messageType, String msg) {

		// messageType is the int carried in the VehicleMessage, mapped back to the enum here.
		// Types without a case send no broadcast at all.
		MessageDataType messageTypeEnum = MessageDataType.from(messageType);

		Intent i;
		switch (messageTypeEnum) {
		case UNDEFINED:
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"QueueProcessingService.startProcessingQueue(): UNDEFINED");
			break;
		case MESSAGE_TRIP_START:
			// An empty send result means the message went through. Any other text, such as an
			// exception message, is shown as the generic send-error string.
			if (msg.equals("")) {
				msg = getString(R.string.message_sent_success);
			} else {
				msg = getString(R.string.message_sent_error);
			}
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"QueueProcessingService.handleBroadcastForVehicleMessageType(): MESSAGE_TRIP_START: "
							+ msg);
			sendBroadcastToRequester(
					RequestAction.QUEUE_ACTION_VEHICLE_MESSAGE_STATUS_REPORT_RESULT
							.toString(), msg);
			break;
		case MESSAGE_TRIP_ON_GOING:
			if (msg.equals("")) {
				msg = getString(R.string.message_sent_success);
			} else {
				msg = getString(R.string.message_sent_error);
			}
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"QueueProcessingService.handleBroadcastForVehicleMessageType(): MESSAGE_TRIP_ON_GOING: "
							+ msg);
			sendBroadcastToRequester(
					RequestAction.QUEUE_ACTION_VEHICLE_MESSAGE_STATUS_REPORT_RESULT
							.toString(), msg);
			break;
		case MESSAGE_TRIP_END:
			if (msg.equals("")) {
				msg = getString(R.string.message_sent_success);
				// UserFusepoints
				i = new Intent("CLUB_FUSEPOINTS_ACTION");
				// The points event is sent as the enum's ordinal, so receivers depend on the order
				// of the UserFusepointsEventEnum constants.
				i.putExtra(
						"CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE",
						UserFusepointsEventEnum.POSITIVE_TRIP_END_EVENT
								.ordinal());
				sendBroadcast(i);
			} else {
				msg = getString(R.string.message_sent_error);
			}
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"QueueProcessingService.handleBroadcastForVehicleMessageType(): MESSAGE_TRIP_END: "
							+ msg);
			sendBroadcastToRequester(
					RequestAction.QUEUE_ACTION_VEHICLE_MESSAGE_STATUS_REPORT_RESULT
							.toString(), msg);
			break;
		case MESSAGE_STATUS_REPORT:
			if (msg.equals("")) {
				msg = getString(R.string.message_sent_success);
				// Points for a status report are granted only while the shared flag is unset. The
				// flag is set right after, so later successful reports in the same process earn
				// nothing.
				if (!Utils.alreadyGainedFusepointsForErrorReporting) {
					// UserFusepoints
					i = new Intent("CLUB_FUSEPOINTS_ACTION");
					i.putExtra(
							"CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE",
							UserFusepointsEventEnum.POSITIVE_ERROR_CODE_EVENT
									.ordinal());
					sendBroadcast(i);
					Utils.alreadyGainedFusepointsForErrorReporting = true;
				}
			} else {
				msg = getString(R.string.message_sent_error);
			}
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"QueueProcessingService.handleBroadcastForVehicleMessageType(): MESSAGE_STATUS_REPORT: "
							+ msg);
			sendBroadcastToRequester(
					RequestAction.QUEUE_ACTION_VEHICLE_MESSAGE_STATUS_REPORT_RESULT
							.toString(), msg);
			break;
		case MESSAGE_ROAD_SIDE_REQUEST:
			if (msg.equals("")) {
				msg = getString(R.string.message_road_side_ok);
				// UserFusepoints
				i = new Intent("CLUB_FUSEPOINTS_ACTION");
				i.putExtra(
						"CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE",
						UserFusepointsEventEnum.POSITIVE_ROAD_SIDE_REQUESTED_EVENT
								.ordinal());
				sendBroadcast(i);
			} else {
				msg = getString(R.string.message_road_side_error);
			}
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"QueueProcessingService.handleBroadcastForVehicleMessageType(): MESSAGE_ROAD_SIDE_REQUEST: "
							+ msg);
			sendBroadcastToRequester(
					RequestAction.QUEUE_ACTION_VEHICLE_MESSAGE_ROAD_SIDE_RESULT
							.toString(), msg);
			break;
		case ROAD_SIDE_STRESS:
			// The stress variants report through the same roadside result action and the same
			// points event as a plain roadside request.
			if (msg.equals("")) {
				msg = getString(R.string.message_road_side_ok);
				// UserFusepoints
				i = new Intent("CLUB_FUSEPOINTS_ACTION");
				i.putExtra(
						"CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE",
						UserFusepointsEventEnum.POSITIVE_ROAD_SIDE_REQUESTED_EVENT
								.ordinal());
				sendBroadcast(i);
			} else {
				msg = getString(R.string.message_road_side_error);
			}
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"QueueProcessingService.handleBroadcastForVehicleMessageType(): ROAD_SIDE_STRESS: "
							+ msg);
			sendBroadcastToRequester(
					RequestAction.QUEUE_ACTION_VEHICLE_MESSAGE_ROAD_SIDE_RESULT
							.toString(), msg);
			break;
		case ROAD_SIDE_STRESS_HW:
			if (msg.equals("")) {
				msg = getString(R.string.message_road_side_ok);
				// UserFusepoints
				i = new Intent("CLUB_FUSEPOINTS_ACTION");
				i.putExtra(
						"CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE",
						UserFusepointsEventEnum.POSITIVE_ROAD_SIDE_REQUESTED_EVENT
								.ordinal());
				sendBroadcast(i);
			} else {
				msg = getString(R.string.message_road_side_error);
			}
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"QueueProcessingService.handleBroadcastForVehicleMessageType(): ROAD_SIDE_STRESS_HW: "
							+ msg);
			sendBroadcastToRequester(
					RequestAction.QUEUE_ACTION_VEHICLE_MESSAGE_ROAD_SIDE_RESULT
							.toString(), msg);
			break;
		case MESSAGE_ENGINE_LIGHT_RESETED:
			if (msg.equals("")) {
				msg = getString(R.string.message_reset_engine_light_ok);
			} else {
				msg = getString(R.string.message_reset_engine_light_error);
			}
			// Unlike the other types, this log line leaves out the message text.
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"QueueProcessingService.startProcessingQueue(): MESSAGE_ENGINE_LIGHT_RESETED: msg not printed");
			sendBroadcastToRequester(
					RequestAction.QUEUE_ACTION_ENGINE_LIGHT_RESET_RESULT
							.toString(), msg);

			break;
		}
	}

	private void handleBroadcastForCodeTranslationMessageType(String code,
			String msg) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForCodeTranslationMessageType(): "
						+ msg);
		// The broadcast always carries the requested code. The translation is empty when the
		// lookup threw.
		sendBroadcastToErrorCodeRequester(
				RequestAction.QUEUE_ACTION_OBD_ERROR_CODE_DESCRIPTION_RESULT
						.toString(), code, msg);
	}

	/**
	 * The msg argument holds the vehicle id; it is sent as EXTRA_KEY_ARCHIVED_VEHICLE together
	 * with the plate and whether the move succeeded.
	 */
	private void handleBroadcastForVINMoveToArcihve(String plate, String msg, boolean moved) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForVINMoveToArcihve(): "
						+ msg);
		sendBroadcastToVINMoveToArchive(
				RequestAction.QUEUE_ACTION_DELETE_VEHICLE_RESULT.toString(), plate, msg, moved);
	}

	private void handleBroadcastForRoadsideRecordAttachments(boolean isSent) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForRoadsideRecordAttachments(): "
						+ isSent);
		sendBroadcastRoadsideRecordAttachments(
				RequestAction.QUEUE_ACTION_ROADSIDE_RECORD_ATTACHMENTS_RESULT
						.toString(), isSent);
	}

	private void handleBroadcastForBenefits(boolean isSuccess) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForBenefits(): "
						+ isSuccess);
		Intent i = new Intent(
				RequestAction.QUEUE_ACTION_GET_BENEFITS_RESULT.toString());
		// Success is sent as a boolean extra, unlike the text results used by most other
		// broadcasts.
		i.putExtra("QUEUE_MESSAGE_RESULT", isSuccess);
		sendBroadcast(i);
	}

	private void handleBroadcastForGetTripsData(boolean isSuccess) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForGetTripsData(): "
						+ isSuccess);
		Intent i = new Intent(
				RequestAction.QUEUE_ACTION_GET_TRIPS_DATA_RESULT.toString());
		i.putExtra("QUEUE_MESSAGE_RESULT", isSuccess);
		sendBroadcast(i);
	}

	private void handleBroadcastSetPreventiveScheduleDTO(String result) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastSetPreventiveScheduleDTO(): ");
		Intent i = new Intent(
				RequestAction.QUEUE_ACTION_ADD_OR_UPDATE_APPOINTMENT_RESULT
						.toString());
		// The raw server reply is sent. An empty reply is what the queue counts as success.
		i.putExtra("QUEUE_MESSAGE_RESULT", result);
		sendBroadcast(i);
	}

	private void handleBroadcastForAddingNewVIN(String VIN, String result) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForAddingNewVIN(): "
						+ "for VIN: " + VIN + ", result: " + result);
		// The VIN only appears in the log line. The broadcast carries just the normalized result
		// text.
		sendBroadcastNewVINRequester(
				RequestAction.QUEUE_ACTION_ADD_VEHICLE_RESULT.toString(), result);
	}

	private void handleBroadcastForUpdatingVIN(String id, String result) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForUpdatingVIN(): "
						+ "for ID: " + id + ", result: " + result);
		sendBroadcastUpdateVINRequester(
				RequestAction.QUEUE_ACTION_UPDATE_VEHICLE_RESULT.toString(), result);
	}

	private void handleBroadcastForUpdatingVehicleImage(String VIN, String result) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForUpdatingVehicleImage(): "
						+ "for VIN: " + VIN + ", result: " + result);
		sendBroadcastUpdateVehicleImageRequester(
				RequestAction.QUEUE_ACTION_UPDATE_VEHICLE_IMAGE_RESULT.toString(), result);
	}

	private void handleBroadcastForMemberContractRequester(
			ClubMemberContract memberProfileObject) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForMemberContractRequester()");
		sendBroadcastMemberProfileRequester(
				RequestAction.QUEUE_ACTION_GET_CLUB_MEMBER_INFO_RESULT.toString(),
				memberProfileObject);
	}

	private void handleBroadcastForMemberContractAddDriver(
			ClubMemberContract memberProfileObject) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForMemberContractAddDriver()");
		// Same payload as handleBroadcastForMemberContractRequester, but under the add-driver
		// action, so each screen receives only its own reply.
		sendBroadcastMemberProfileRequester(
				RequestAction.QUEUE_ACTION_GET_MEMBER_INFO_ADD_DRIVER_RESULT.toString(),
				memberProfileObject);
	}

	private void handleBroadcastForUpdatingMemberContractToServer(String result) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForUpdatingMemberContractToServer(): result: "
						+ result);
		sendBroadcastMemberProfileUpdatedOnServer(
				RequestAction.QUEUE_ACTION_UPDATE_MEMBER_INFO_RESULT.toString(), result);
	}

	private void handleBroadcastForAddCarToDriverInServer(String result) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForAddCarToDriverInServer(): result: "
						+ result);
		sendBroadcastAddCarToDriverInServer(
				RequestAction.QUEUE_ACTION_ADD_DRIVER_TO_VEHICLE_RESULT.toString(), result);
	}

	private void handleBroadcastForUpdatingMemberSettingsContractToServer(
            String result) {
		Utils.saveToLog(
						LogTypeEnum.DEBUG,
						"QueueProcessingService.handleBroadcastForUpdatingMemberSettingsContractToServer(): result: "
								+ result);
		sendBroadcastMemberProfileSettingsUpdatedOnServer(
                RequestAction.QUEUE_ACTION_UPDATE_MEMBER_MOBILE_SETTINGS_RESULT
						.toString(), result);
	}

	private void handleBroadcastForClubInfoRequester(
			ClubInfoForMemberContract clubInfoForMemberContractObject) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForClubInfoRequester()");
		sendBroadcastClubProfileRequester(
				RequestAction.QUEUE_ACTION_GET_CLUB_PROFILE_RESULT.toString(),
				clubInfoForMemberContractObject);
	}

	private void handleBroadcastForMemberMessagesRequester(
			MessageFromCloud[] messages) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForMemberMessagesRequester()");
		sendBroadcastMemberMessagesRequester(
				RequestAction.QUEUE_ACTION_GET_MEMBER_NOTIFICATION_MESSAGES_RESULT
						.toString(), messages);
	}

	private void handleBroadcastForMemberVinsRequester(
			VehicleProfile[] vpArray) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForMemberVinsRequester()");
		sendBroadcastMemberVinsRequester(
				RequestAction.QUEUE_ACTION_GET_MEMBER_VEHICLES_RESULT.toString(), vpArray);
	}

	private void handleBroadcastForMemberVinsAndUnitIDsRequester(
			boolean ifShowAddCarForm) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForMemberVinsAndUnitIDsRequester()");
		// Sends the shared add-car flag that getVehiclesByUnitIdOrVin has just set.
		sendBroadcastMemberVinsAndUnitIDsRequester(
				RequestAction.QUEUE_ACTION_GET_VEHICLES_BY_UNIT_ID_OR_VIN_RESULT
						.toString(), ifShowAddCarForm);
	}

	private void handleBroadcastForMemberPreferredFunctionsRequester(
			MemberPreferredFunctionsContractToMember[] mpfc) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForMemberPreferredFunctionsRequester()");
		sendBroadcastMemberPreferredFunctionsRequester(
				RequestAction.QUEUE_ACTION_GET_MEMBER_PREFERRED_FUNCTIONS_RESULT
						.toString(), mpfc);
	}

	private void handleBroadcastForAboutRequester(String aboutString) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForAboutRequester()");
		sendBroadcastAboutRequester(
				RequestAction.QUEUE_ACTION_GET_ABOUT_INFO_RESULT.toString(), aboutString);
	}

	private void handleBroadcastForMemberBehaviorAnalyticsMessageType(
			String msg) {
		Utils.saveToLog(
				LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForMemberBehaviorAnalyticsMessageType(): "
						+ ", result: " + msg);
		sendBroadcastToMemberBehaviorAnalyticsRequester(
				RequestAction.QUEUE_ACTION_UPDATE_MEMBER_BEHAVIOR_ANALYTICS_RESULT
						.toString(), msg);
	}

	private void handleBroadcastForAccidentDataHWMessageType(String msg) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForAccidentDataHWMessageType(): "
						+ ", result: " + msg);
		sendBroadcastAccidentDataHWRequester(
				RequestAction.QUEUE_ACTION_SEND_ACCIDENT_DATA_HW_TO_SERVER
						.toString(), msg);
	}

	private void handleBroadcastForOEMsRequester(final VehicleMakesContract[] makeObjects) {
		// The log line reuses the member-vehicles tag.
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForMemberVinsRequester()");

		Intent i = new Intent(RequestAction.QUEUE_ACTION_GET_OEMS_RESULT.toString());

		// The shared make list is replaced only on a non-empty reply; otherwise the previous list
		// is kept. The extra is the string true or false, not a boolean.
		if (makeObjects != null && makeObjects.length != 0) {
			AddAnotherCar.makesData.clear();
			AddAnotherCar.makesData.addAll(Arrays.asList(makeObjects));
			i.putExtra("RESULT_EXTRA_OEMs", "true");
		} else {
			i.putExtra("RESULT_EXTRA_OEMs", "false");
		}

		sendBroadcast(i);
	}

	private void handleBroadcastForModelsRequester(final VehicleModelsContract[] modelObjects) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"QueueProcessingService.handleBroadcastForModelsRequester()");

		Intent i = new Intent(RequestAction.QUEUE_ACTION_GET_MODELS_RESULT.toString());

		// Same pattern as the make list: models are replaced only on a non-empty reply, and the
		// extra is the string true or false.
		if (modelObjects != null && modelObjects.length != 0) {
			AddAnotherCar.modelsData.clear();
			AddAnotherCar.modelsData.addAll(Arrays.asList(modelObjects));
			i.putExtra("RESULT_EXTRA_MODELs", "true");
		} else {
			i.putExtra("RESULT_EXTRA_MODELs", "false");
		}

		sendBroadcast(i);
	}

	private VehicleMessage getVehicleMessageFromString(String vehicleMsgString) {
		VehicleMessage vm = null;
		try {
			// Parses the queued JSON. A parse exception is logged and null is returned, and
			// sendVehicleMessage then skips both the send and the broadcast.
			vm = (VehicleMessage) GSONUtilsClass.stringToObject(vehicleMsgString, VehicleMessage.class);
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.getVehicleMessageFromString(): "
							+ e.getMessage());
		}
		return vm;
	}

	/**
	 * Returns the client's reply, where empty means sent. responseToHandle is false for retried
	 * end-trip sends, which then skip the user broadcast and any points event.
	 */
	private String sendVehicleMessage(Bundle b, boolean responseToHandle) {
		String vmString = b.getString("VEHICLE_MESSAGE_GSON");
		VehicleMessage vm = getVehicleMessageFromString(vmString);

		String result = "";
		try {
			if (fpc != null && vm != null) {
				result = fpc.sendMessage(vm);
				Utils.saveToLog(
						LogTypeEnum.DEBUG,
						"QueueProcessingService.sendVehicleMessage(): "
								+ result);
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.sendVehicleMessage(): ");
			// If the exception has no message, its toString() is used, so the result is never null
			// here and the queue's connect-timeout check can read it.
			result = e.getMessage() != null ? e.getMessage() : e.toString();
		}
		if (vm != null) {
			if (responseToHandle) {
				handleBroadcastForVehicleMessageType(vm.messageType, result);
			}
		}
		return result;
	}

	private String getUserID(Bundle b) {
		String phoneNumber = b.getString("USER_PHONE_NUMBER");
		// Returns the id found for the phone, or empty when the call threw. The queue counts an
		// empty id as a failure.
		String userID = "";

		try {
			if (fpc != null && phoneNumber != null) {
				userID = fpc.getUserIdByPhone(phoneNumber);
				Utils.saveToLog(LogTypeEnum.DEBUG,
						"QueueProcessingService.getUserByPhone(): " + userID);
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.sendVehicleMessage(): ");
			userID = "";
		}
		return userID;
	}

	private String sendSetPreventiveScheduleTicket(Bundle b) {
		int preventiveOdometer = b.getInt("KEY_PREVENTIVE_ODOMETER", 0);
		// The ticket is read from the shared Utils.preventiveScheduleTicket when the request is
		// processed, not from the bundle. Only the odometer is queued, and it defaults to 0.
		Ticket preventiveScheduleTicketObject = Utils.preventiveScheduleTicket;

		String result = "";
		try {
			if (fpc != null && preventiveScheduleTicketObject != null) {
				result = fpc.insertOrUpdateAppointmentTicket(
						preventiveScheduleTicketObject, preventiveOdometer);
			}
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.sendSetPreventiveScheduleTicket(): "
							+ e.getMessage());
			result = e.getMessage();
		}
		handleBroadcastSetPreventiveScheduleDTO(result);
		return result;
	}

	private String requestErrorCodeTranslateFromServer(Bundle b) {
		String errorCodeStr = b.getString("ERROR_CODE_NUMBER");
		String msg = "";

		try {
			if (fpc != null && errorCodeStr != null) {
				msg = fpc.getErrorCodeExplanation(errorCodeStr);
			}
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.requestErrorCodeTranslateFromServer(): "
							+ e.getMessage());
			// An exception leaves an empty translation, which the queue counts as a failure.
			msg = "";
		}
		handleBroadcastForCodeTranslationMessageType(errorCodeStr, msg);
		return msg;
	}

	private String storeTrip(Bundle b) {

		String tripString = b.getString("QUEUE_STORE_TRIP_JSON");
		long tripID = b.getLong("QUEUE_STORE_TRIP_TRIP_ID");
		String vehicleId = b.getString("QUEUE_STORE_TRIP_VEHICLE_ID");
		String result = "";
		try {
			if (fpc != null) {
				result = fpc.storeTrip(tripString, new Date());
				if (!UtilsCommon.isEmpty(result) && result.matches("[0-9]+")) {
					// A purely numeric reply is the server's id for the trip. It is stored against
					// the local trip and vehicle, and the result is cleared so the queue sees
					// success. Example: reply 12345 leads to updateServerTripId(tripID, vehicleId,
					// 12345), and the result becomes empty.
					TripHistoryDAO.updateServerTripId(tripID, vehicleId, Long.parseLong(result), this);
					result = "";
				}
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.storeTrip(): "
							+ e.getMessage());
			// An exception message, whether null or not, fails isResultEmpty. A digit string too
			// long for a long also lands here, because parseLong throws on it.
			result = e.getMessage();
			// not storing this trip
			TripHistoryDAO.updateNotStoredTrips(String.valueOf(tripID), this);
		}
		return result;
	}

	private boolean deleteVehicle(Bundle b) {

		String vehicleId = b.getString("VehicleID_TO_ARCHIVE_EXTRA");
		String plate = b.getString("PLATE_TO_ARCHIVE_EXTRA");
		boolean removed = false;
		try {
			if (fpc != null) {
				// The boolean reply decides the queue outcome. It is broadcast together with the
				// plate and the vehicle id.
				removed = fpc.moveVINtoArchive(vehicleId, plate);
			}
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.deleteVehicle(): "
							+ e.getMessage());
		}

		handleBroadcastForVINMoveToArcihve(plate, vehicleId, removed);
		return removed;
	}

	private boolean sendRoadsideRecordAttachments(Bundle b) {
		VehicleMessage vehicleMessage;
		boolean isSent = false;
		try {
			String vehicleMessageString = b
					.getString("VEHICLE_MESSAGE_GSON");
			vehicleMessage = getVehicleMessageFromString(vehicleMessageString);
			if (fpc != null) {
				isSent = fpc.sendRoadsideRecordAttachments(vehicleMessage);
			}
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.sendRoadsideRecordAttachments(): "
							+ e.getMessage());
		}
		handleBroadcastForRoadsideRecordAttachments(isSent);
		return isSent;
	}

	private boolean GetAllBenefits() {
		Benefit[] benefitObjects = null;
		boolean isBenefitsExist = false;

		try {
			if (fpc != null) {
				benefitObjects = fpc.getAllBenefits();
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.GetAllBenefits(): "
							+ e.getMessage());
		}
		// An empty array still counts as success. A null reply or an exception fails, and then
		// neither the shared array nor SQLite is touched.
		if (benefitObjects != null) {
			isBenefitsExist = true;
			// adding benefits to Utils.benefits - array for all available
			// benefits
			synchronized (Utils.benefitsLock) {
				Utils.benefits = null;
				Utils.benefits = benefitObjects;
			}
			// adding all benefits to SQLite DB
			BenefitsDAO.insertBenefitsToSqliteDb(benefitObjects, this);
		}

		handleBroadcastForBenefits(isBenefitsExist);
		return isBenefitsExist;
	}

	private boolean getTripsData(Bundle b) {
		HashSet<Integer> enabledTripIds = new HashSet<>();
		TripData[] tripDataArray = null;
		// This local doProceed hides the field of the same name and only reports whether the
		// server answered.
		boolean doProceed = false;
		String tripIdsForServer = b.getString("KEY_TRIP_IDS");
		try {
			if (fpc != null) {
				tripDataArray = fpc.getTripsDataByServerId(tripIdsForServer);
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.getTripsData(): "
							+ e.getMessage());
		}

		if (tripDataArray != null) {
			doProceed = true;
			// Each returned trip is merged into its locally stored JSON. If the merge gives an
			// empty string, the stored JSON is kept. The trip is updated either way and its id is
			// recorded as returned.
			for (TripData td : tripDataArray) {
				String tripString = TripHistoryDAO
						.selectTripJsonFromSQLiteDB(td.getTripId(), this);
				String newTripString = TripUtils
						.updateTripStringFromServerData(tripString, td);
				if (!newTripString.isEmpty()) {
					tripString = newTripString;
				}
				TripHistoryDAO.updateTripFromServer(td, tripString,
						td.getTripId(), this);
				enabledTripIds.add(td.getTripId());
			}
			// Passes both the requested id list and the set of ids the server actually returned.
			TripHistoryDAO.updateNotStoredTrips(tripIdsForServer, enabledTripIds, this);
		}
		// retry storing trips on the main looper after a delay
		try {
			// The retry is posted even when the fetch failed. Because it uses the main looper, it
			// fires 10 seconds later, on the main thread and apart from this worker thread.
			Handler delayHandler = new Handler(getMainLooper());
			Runnable switchRunnable = new Runnable() {
				@Override
				public void run() {
					retryStoreTrips();
				}
			};
			delayHandler.postDelayed(switchRunnable, STORE_TRIP_DELAY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		handleBroadcastForGetTripsData(doProceed);
		return doProceed;
	}

	private String updateVehicleInsuranceOrTest(Bundle b) {
		String vin = b.getString("VIN_TEST_AND_INSURANCE_EXTRA");
		// Looks the profile up by VIN only; the other two keys are passed as null.
		VehicleProfile vp = VehicleProfileDAO.loadSingleVehicleProfileFromDB(
				vin, null, null, this);
		return updateVehicle(vp);
	}

	private String updateVehicleOdometer(Bundle b) {
		String gid = b.getString("GID_ODOMETER_UPDATE_EXTRA");
		String vin = b.getString("VIN_ODOMETER_UPDATE_EXTRA");
		String unitID = b.getString("UnitID_ODOMETER_UPDATE_EXTRA");
		// Looks the profile up using all three queued identifiers.
		VehicleProfile vp = VehicleProfileDAO.loadSingleVehicleProfileFromDB(
				gid, vin, unitID, this);
		return updateVehicle(vp);
	}

	private String updateVehicleIsNoCan(Bundle b) {
		String vin = b.getString("VIN_NOCAN_UPDATE_EXTRA");
		String unitID = b.getString("UnitID_NOCAN_UPDATE_EXTRA");
		VehicleProfile vp = VehicleProfileDAO.loadSingleVehicleProfileFromDB(
				null, vin, unitID, this);
		return updateVehicle(vp);
	}

	private boolean updateVehicle(Bundle b) {
		String result, vp_ID = "";
		String vpGSON = b.getString("VIN_INFO_OBJECT");
		// The result starts as a failure text, so a missing profile or an empty ID fails without
		// calling the server.
		result = "vehicle data is missing";
		VehicleProfile vp = (VehicleProfile) GSONUtilsClass.stringToObject(
				vpGSON, VehicleProfile.class);
		if (vp != null && !vp.ID.equals("")) {
			vp_ID = vp.ID;
			result = updateVehicle(vp);
		}
		// checkUpdateVehicleResponse turns null into the localized update error, so only an empty
		// result returns true.
		result = checkUpdateVehicleResponse(result);
		handleBroadcastForUpdatingVIN(vp_ID, result);
		return result.isEmpty();
	}

	private String checkUpdateVehicleResponse(String result) {

		if (result == null) {
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"MainMessagesQueue.QUEUE_MESSAGE_TYPE_UPDATE_ADD_CAR_VIN_MESSAGE: updateVehicle FAILED. updateVehicle returned NULL");
			return getString(R.string.message_vin_update_error);
		} else if (result.equals("")) {
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"MainMessagesQueue.QUEUE_MESSAGE_TYPE_UPDATE_ADD_CAR_VIN_MESSAGE:  updateVehicle OK");
		} else {
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"MainMessagesQueue.QUEUE_MESSAGE_TYPE_UPDATE_ADD_CAR_VIN_MESSAGE: updateVehicle FAILED: "
							+ result);
		}
		return result;
	}

	private boolean updateVehicleImage(QueueElementObject objectInQueue) {
		Bundle b = objectInQueue.bundle;
		String vpGSON = b.getString("VP_OBJECT");
		VehicleProfile vp = (VehicleProfile) GSONUtilsClass.stringToObject(vpGSON, VehicleProfile.class);
		String result = updateVehicle(vp);
		// Image updates use the same vehicle update call. The result is broadcast only on success;
		// a failure is left to the queue's retry rules.
		boolean success = isResultEmpty(result, objectInQueue);
		if (success) {
			handleBroadcastForUpdatingVehicleImage(vp.VIN, result);
		}
		return success;
	}

	private String updateVehicle(VehicleProfile vp) {
		String result = "";
		if (vp != null) {
			try {
				if (fpc != null && VIN != null) {
					// IgnoredObdCodes is cleared on the passed object itself before sending, so
					// that list is not part of the update.
					vp.IgnoredObdCodes = null;
					result = fpc.updateVehicle(vp);
				}
			} catch (Exception e) {
				Utils.saveToLog(LogTypeEnum.EXCEPTION,
						"EXCEPTION in QueueProcessingService.updateVehicle(): "
								+ e.getMessage());
				// The exception message becomes the result. It fails isResultEmpty even when it is
				// null.
				result = e.getMessage();
			}
		} else {
			// A missing local profile returns this fixed text, which the queue counts as a
			// failure.
			result = "vehicle not exists locally";
		}
		return result;
	}

	private String sendUserInfoToServer(Bundle b) {
		String result = "";
		try {
			String clubMemberInfoGSON = b
					.getString("CLUB_MEMBER_INFO_OBJECT");
			ClubMemberContract cmc = (ClubMemberContract) GSONUtilsClass
					.stringToObject(clubMemberInfoGSON, ClubMemberContract.class);
			// The SMS and email permissions come from preferences, defaulting to true, and replace
			// whatever the queued JSON held. requestMemberInfoFromServer writes these keys. A null
			// parsed contract throws on this field write, and the catch handles it.
			cmc.IsAutoSms = Utils.getPreferences_Boolean(this,
					"KEY_PERMIT_SMS_FROM_CLUB", true);
			cmc.IsAutoEmail = Utils.getPreferences_Boolean(
					this, "KEY_PERMIT_EMAIL_FROM_CLUB", true);

            if (fpc != null) {
				result = fpc.updateUser(cmc);
            }

		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.sendUserInfoToServer(): "
							+ e.getMessage());
			result = e.getMessage();
		}

		handleBroadcastForUpdatingMemberContractToServer(result);
		return result;
	}

	private String sendAddCarToDriverInServer(Bundle b) {
		String result = "";
		try {
			String clubMemberInfoGSON = b
					.getString("CLUB_MEMBER_INFO_OBJECT");
			String vehicleId = b.getString("KEY_VEHICLE_ID");
			// Built like sendUserInfoToServer, with the same preference overrides, but the
			// contract is sent together with the queued vehicle id.
			ClubMemberContract cmc = (ClubMemberContract) GSONUtilsClass
					.stringToObject(clubMemberInfoGSON, ClubMemberContract.class);
			cmc.IsAutoSms = Utils.getPreferences_Boolean(this,
					"KEY_PERMIT_SMS_FROM_CLUB", true);
			cmc.IsAutoEmail = Utils.getPreferences_Boolean(
					this, "KEY_PERMIT_EMAIL_FROM_CLUB", true);

            if (fpc != null) {
				result = fpc.addVehicleToDriver(cmc, vehicleId);
            }

		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.sendAddCarToDriverInServer(): "
							+ e.getMessage());
			result = e.getMessage();
		}

		handleBroadcastForAddCarToDriverInServer(result);
		return result;
	}

	private String sendUserSettingsToServer(Bundle b) {
		String result = "";
		try {
			String mobileSettingsGSON = b
					.getString(Utils.CLUB_MEMBER_MOBILE_SETTINGS_OBJECT);
			// The settings object is parsed from the bundle under the Utils key. The raw reply, or
			// the exception message, is broadcast afterwards.
			MemberProfileMobileSettingsContract mpmsc = (MemberProfileMobileSettingsContract) GSONUtilsClass
					.stringToObject(mobileSettingsGSON,
                            MemberProfileMobileSettingsContract.class);
            if (fpc != null && mpmsc != null) {
				result = fpc.updateUserSettings(mpmsc);
            }
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"Exception in QueueProcessingService.sendUserSettingsToServer(): "
							+ e.getMessage());
			result = e.getMessage();
		}

		handleBroadcastForUpdatingMemberSettingsContractToServer(result);
		return result;
	}

	private boolean addNewVINToClubMember(Bundle b) {
		String result = "";
		String vp_VIN = "";
		try {
			String vehicleInfoGSON = b.getString("VIN_INFO_OBJECT");
			VehicleProfile vp = (VehicleProfile) GSONUtilsClass.stringToObject(
					vehicleInfoGSON, VehicleProfile.class);
			if (fpc != null && vp != null) {
				// vp_VIN stays empty unless a send is attempted, and it only appears in the
				// broadcast helper's log line.
				vp_VIN = vp.VIN;
				result = fpc.addVehicle(vp);
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.addNewVINToClubMember(): "
							+ e.getMessage());
			result = e.getMessage();
		}
		// A null result is turned into the localized error text, so the isEmpty call below is
		// reached with a non-null string.
		result = checkNewVinResponse(result);
		handleBroadcastForAddingNewVIN(vp_VIN, result);
		return result.isEmpty();

	}

	private boolean isAppUpdateAvailable(Bundle b) {
		boolean isUpdateAvailable = false;
		try {
			// Only an exception counts as a failure. The broadcast goes out only when an update is
			// available, and it carries the queued force-prompt flag, which defaults to false.
			if (fpc != null)
				isUpdateAvailable = fpc.isAppUpdateAvailable("3.0.89.07", 1);

			if (isUpdateAvailable) {
				boolean isForcePrompt = b.getBoolean("KEY_IS_APP_UPDATE_FORCE_PROMPT", false);
				sendBroadcastAppUpdateAvailable(
						RequestAction.QUEUE_ACTION_APP_UPDATE_AVAILABLE.toString(),
						isForcePrompt);
			}
			// the request succeeded, whether or not an update is available
			return true;
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.isAppUpdateAvailable(): "
							+ e.getMessage());
			return false;
		}
	}

	private boolean updateUserAppVersion(Bundle b) {
		String result = "";
		try {
			String clubMemberId = b.getString("KEY_CLUB_MEMBER_ID");
			if (fpc != null)
				result = fpc.updateUserAppVersion(clubMemberId, "3.0.89.07", 1);
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.updateUserAppVersion(): "
							+ e.getMessage());
			result = e.getMessage();
		}

		// An empty reply is success. An exception message fails, and so does a null one.
		return result != null && result.isEmpty();
	}

    private boolean requestMemberInfoFromServer() {
		ClubMemberContract memberProfileContract = null;
		boolean isResultOK = false;
		try {
			if (fpc != null) {
                memberProfileContract = fpc.getUser();
            }
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.requestMemberInfoFromServer(): "
							+ e.getMessage());
		}
		if (memberProfileContract != null) {
			isResultOK = true;
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"MainMessagesQueue.QUEUE_MESSAGE_TYPE_GET_CLUB_MEMBER_INFO_FROM_SERVER_MESSAGE: requestMemberInfoFromServer OK");

			// On success the profile is kept in Utils.memberProfileObject and as JSON in
			// preferences. Its SMS and email flags are written to the keys that
			// sendUserInfoToServer and sendAddCarToDriverInServer read back.
			Utils.memberProfileObject = memberProfileContract;
			Utils.setPreferences_String(this,
					"KEY_MEMBER_PROFILE_OBJECT",
					GSONUtilsClass.objectToString(memberProfileContract));
			Utils.setPreferences_Boolean(this, "KEY_PERMIT_SMS_FROM_CLUB",
					Utils.memberProfileObject.IsAutoSms);
			Utils.setPreferences_Boolean(this,
					"KEY_PERMIT_EMAIL_FROM_CLUB",
					Utils.memberProfileObject.IsAutoEmail);
			Utils.updateAppVersionIfNeeded(this);
		} else {
			isResultOK = false;
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"MainMessagesQueue.QUEUE_MESSAGE_TYPE_GET_CLUB_MEMBER_INFO_FROM_SERVER_MESSAGE: requestMemberInfoFromServer FAILED. returned null");
		}
		// The broadcast is sent on failure too. A null contract arrives as empty text.
		handleBroadcastForMemberContractRequester(memberProfileContract);
		return isResultOK;
	}

	private boolean requestClubProfileFromServer(QueueElementObject objectInQueue) {
		ClubInfoForMemberContract clubInfoForMemberContract = null;
		boolean isResultOK = false;
		try {
			if (fpc != null) {
                clubInfoForMemberContract = fpc.getClubInfoForMember();
            }
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.requestClubProfileFromServer(): "
							+ e.getMessage());
		}
		// The club info is stored in the shared field only when it is non-null. On failure the
		// broadcast carries empty text.
		if (isResultNotNull(clubInfoForMemberContract, objectInQueue)) {
			isResultOK = true;
			Utils.clubInfoForMember = clubInfoForMemberContract;
		}
		handleBroadcastForClubInfoRequester(clubInfoForMemberContract);
		return isResultOK;
	}

	private MessageFromCloud[] requestMemberMessagesFromServer() {
		// Pulling only the first 10 messages
		MessageFromCloud[] messages = null;
		try {
			if (fpc != null) {
				messages = fpc.getPushMessagesForMember(0, 10);
			}
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.requestMemberMessagesFromServer(): "
							+ e.getMessage());
		}
		handleBroadcastForMemberMessagesRequester(messages);
		return messages;
	}

	private String requestAboutFromServer() {
		// The result is empty when fpc is null and null when the call threw. The broadcast passes
		// either one on as the about text.
		String result = "";
		try {
			if (fpc != null) {
				result = fpc.getAbout();
			}
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.requestAboutFromServer(): "
							+ e.getMessage());
			result = null;
		}
		handleBroadcastForAboutRequester(result);
		return result;
	}

	private boolean requestMemberVinsFromServer() {
		boolean isResultOK = false;

		try {
			if (fpc != null) {
                VehicleProfile[] vehicleArray = fpc.getAllMemberVins();
                // A null server list is treated as no vehicles. Utils.memberVehicles is then
                // replaced by an empty list, and the Utils steps below still run.
                if (vehicleArray == null) {
                    Utils.saveToLog(LogTypeEnum.DEBUG, "MainMessagesQueue.QUEUE_MESSAGE_TYPE_GET_MEMBER_VINS_FROM_SERVER_MESSAGE: returned null --> empty list");
                    vehicleArray = new VehicleProfile[0];
                }
                // The in-memory list is replaced before the default-car check and the SQLite steps
                // run.
                Utils.memberVehicles = new ArrayList<>(Arrays.asList(vehicleArray));
                Utils.checkDefaultCarIdNotEmpty(this);
                Utils.removeDeletedFromWebMemberVehiclesFromSQLiteDB(this);
                Utils.saveMemberVehiclesToSQLiteDB(this);
                Utils.setApplicationBeaconModeIfNeeded(this);

                Utils.saveToLog(LogTypeEnum.DEBUG, "MainMessagesQueue.QUEUE_MESSAGE_TYPE_GET_MEMBER_VINS_FROM_SERVER_MESSAGE: requestMemberVinsFromServer OK");
                handleBroadcastForMemberVinsRequester(vehicleArray);
                isResultOK = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Utils.saveToLog(LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.requestMemberVinsFromServer(): "
							+ e.getMessage());
			// Any exception returns false and sends no broadcast.
			return false;
		}

		return isResultOK;
	}

	private VehicleProfile[] requestCarByVinsAndUnitIDFromServer(String vin, String unitID) {
		// Returns null when the call threw. The caller treats null and an empty array the same
		// way.
		VehicleProfile[] vpArray = null;
		try {
			if (fpc != null) {
				vpArray = fpc.getAllCarByVinsAndUnitIDFromServer(vin, unitID);
			}
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.requestCarByVinsAndUnitIDFromServer(): "
							+ e.getMessage());
		}
		return vpArray;
	}

	private boolean requestMemberPreferredFunctionsFromServer() {
		boolean isResultOK;
		MemberPreferredFunctionsContractToMember[] mpfc = null;
		try {
			if (fpc != null) {
				mpfc = fpc.getMemberPreferredFunctions();
			}
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.requestMemberPreferredFunctionsFromServer(): "
							+ e.getMessage());
		}

		if (mpfc != null) {
			isResultOK = true;
			// On success the array is kept in Utils and also stored as Gson JSON in preferences
			// under its key.
			Utils.MemberPreferredFunctionsContractArray = mpfc;

			String json = new Gson().toJson(mpfc);
			Utils.setPreferences_String(this,
					"MEMBERP_REFERRED_FUNCTIONS_CONTRACT_ARRAY", json);

			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"MainMessagesQueue.GET_MEMBER_PREFERRED_FUNCTIONS: requestMemberPreferredFunctionsFromServer OK");
		} else {
			isResultOK = false;
			Utils.saveToLog(
					LogTypeEnum.DEBUG,
					"MainMessagesQueue.GET_MEMBER_PREFERRED_FUNCTIONS: requestMemberPreferredFunctionsFromServer FAILED. returned null");
		}
		handleBroadcastForMemberPreferredFunctionsRequester(mpfc);
		return isResultOK;
	}

	private String sendMemberBehaviorAnalyticsMessage(Bundle b) {
		String result = "";
		try {
			// The type code and value come straight from the bundle. getInt gives 0 when the type
			// is missing.
			int messageType = b
					.getInt("KEY_MEMBER_BEHAVIOR_ANALYTICS_TYPE");
			String messageValue = b
					.getString("KEY_MEMBER_BEHAVIOR_ANALYTICS_VALUE");
			if (fpc != null) {
				result = fpc.setMemberBehaviorAnalytics(messageType,
						messageValue);
			}
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.sendMemberBehaviorAnalyticsMessage(): "
							+ e.getMessage());
			result = e.getMessage();
		}
		handleBroadcastForMemberBehaviorAnalyticsMessageType(result);
		return result;
	}

	private String sendAccidentDataHWToServer(Bundle b) {
		// With no queued bytes the result stays this non-empty text, so the request fails and no
		// broadcast is sent.
		String result = "data is empty";
		byte[] accidentData = b.getByteArray("ACCIDENT_DATA_HW_EXTRA");
		long accidentDataTime = b.getLong("ACCIDENT_HW_TIME_STAMP_EXTRA");

		if (accidentData != null) {
			int size = accidentData.length;
			try {
				if (fpc != null) {
					// The vehicle GID is read from preferences when the request is sent, empty by
					// default. The size passed along is the array length.
					String vehicleGID = Utils.getPreferences_String(this,
							"KEY_CURRENT_GID", "");
					result = fpc.updateVehicleAccident(vehicleGID,
							accidentData, size, accidentDataTime);
				}
			} catch (Exception e) {
				Utils.saveToLog(
						LogTypeEnum.EXCEPTION,
						"EXCEPTION in QueueProcessingService.sendAccidentDataHWToServer(): "
								+ e.getMessage());
				result = e.getMessage();
			}
			handleBroadcastForAccidentDataHWMessageType(result);
		}
		return result;
	}

	private VehicleMakesContract[] VehicleGetAllMakes() {
		VehicleMakesContract[] makeObjects = null;
		try {
			if (fpc != null) {
				makeObjects = fpc.getAllVehicleMakes();
			}
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.VehicleGetAllMakes(): "
							+ e.getMessage());
		}
		// The broadcast helper decides what the screen is told, even when makeObjects is null.
		handleBroadcastForOEMsRequester(makeObjects);
		return makeObjects;
	}

	private VehicleModelsContract[] VehicleGetModels(Bundle b) {
		// Make and year ids are read under AddAnotherCar's keys, and are 0 when absent.
		int makeId = b.getInt(AddAnotherCar.KEY_OEM_TYPE);
		int yearId = b.getInt(AddAnotherCar.KEY_YEAR_TYPE);
		VehicleModelsContract[] modelObjects = null;
		try {
			if (fpc != null) {
				modelObjects = fpc.getVehicleModels(makeId, yearId);
			}
		} catch (Exception e) {
			Utils.saveToLog(
					LogTypeEnum.EXCEPTION,
					"EXCEPTION in QueueProcessingService.VehicleGetModels(): "
							+ e.getMessage());
		}
		handleBroadcastForModelsRequester(modelObjects);
		return modelObjects;
	}

	/**
	 * The generic result broadcast: the text goes under QUEUE_MESSAGE_RESULT on the given action.
	 */
	private void sendBroadcastToRequester(String requestStr, String result) {
		Intent i = new Intent(requestStr);
		i.putExtra("QUEUE_MESSAGE_RESULT", result);
		sendBroadcast(i);
	}

	private void sendBroadcastToErrorCodeRequester(String requestStr,
			String errorCodeString, String errorCodeTranslationString) {
		Intent i = new Intent(requestStr);
		i.putExtra("ERROR_CODE_NUMBER", errorCodeString);
		i.putExtra("ERROR_CODE_TRANSLATION",
				errorCodeTranslationString);
		sendBroadcast(i);
	}

	private void sendBroadcastToVINMoveToArchive(String requestStr, String plate,
			String vehicleId, boolean isArchive) {
		Intent i = new Intent(requestStr);
		// The outcome is a boolean extra, while the vehicle id and plate are strings.
		i.putExtra("QUEUE_MESSAGE_RESULT", isArchive);
		i.putExtra("EXTRA_KEY_ARCHIVED_VEHICLE", vehicleId);
		i.putExtra("EXTRA_KEY_ARCHIVED_PLATE", plate);
		sendBroadcast(i);
	}

	private void sendBroadcastRoadsideRecordAttachments(String requestStr,
			boolean isSent) {
		Intent i = new Intent(requestStr);
		i.putExtra("QUEUE_MESSAGE_RESULT", isSent);
		sendBroadcast(i);
	}

	private void sendBroadcastToMemberBehaviorAnalyticsRequester(
			String requestStr, String result) {
		Intent i = new Intent(requestStr);
		i.putExtra("KEY_MEMBER_BEHAVIOR_ANALYTICS_VALUE", result);
		sendBroadcast(i);
	}

	private void sendBroadcastNewVINRequester(String requestStr, String result) {
		Intent i = new Intent(requestStr);
		i.putExtra("RESULT_EXTRA_NEW_VIN", result);
		sendBroadcast(i);
	}

	private void sendBroadcastUpdateVINRequester(String requestStr, String result) {
		Intent i = new Intent(requestStr);
		i.putExtra("RESULT_EXTRA_UPDATED_VIN", result);
		sendBroadcast(i);
	}

	private void sendBroadcastUpdateVehicleImageRequester(String requestStr, String result) {
		Intent i = new Intent(requestStr);
		i.putExtra("RESULT_EXTRA_UPDATED_VEHICLE_IMAGE", result);
		sendBroadcast(i);
	}

	private void sendBroadcastMemberProfileRequester(String requestStr,
			ClubMemberContract memberProfileContractObject) {
		String _result = null;
		// A null contract is sent as empty text, so receivers should test for empty rather than
		// null.
		if (memberProfileContractObject != null)
			_result = GSONUtilsClass.objectToString(memberProfileContractObject);
		else
			_result = "";
		Intent i = new Intent(requestStr);
		i.putExtra("RESULT_EXTRA_MEMBER_PROFILE", _result);
		sendBroadcast(i);
	}

	private void sendBroadcastMemberProfileUpdatedOnServer(String requestStr,
			String result) {
		Intent i = new Intent(requestStr);
		i.putExtra("RESULT_EXTRA_MEMBER_PROFILE", result);
		sendBroadcast(i);
	}

	private void sendBroadcastAddCarToDriverInServer(String requestStr,
			String result) {
		Intent i = new Intent(requestStr);
		i.putExtra("RESULT_EXTRA_ADD_CAR_TO_DRIVER", result);
		sendBroadcast(i);
	}

	private void sendBroadcastMemberProfileSettingsUpdatedOnServer(
			String requestStr, String result) {
		Intent i = new Intent(requestStr);
		i.putExtra("RESULT_EXTRA_MEMBER_PROFILE_MOBILE_SETTINGS",
				result);
		sendBroadcast(i);
	}

	private void sendBroadcastClubProfileRequester(String requestStr,
			ClubInfoForMemberContract clubInfoForMemberContractObject) {
		String _result = null;
		if (clubInfoForMemberContractObject != null)
			_result = GSONUtilsClass
					.objectToString(clubInfoForMemberContractObject);
		else
			_result = "";
		Intent i = new Intent(requestStr);
		i.putExtra("RESULT_EXTRA_CLUB_PROFILE", _result);
		sendBroadcast(i);
	}

	private void sendBroadcastMemberMessagesRequester(String requestStr,
			MessageFromCloud[] messages) {
		String _result;
		String errorMsgFetchingFromServer = getString(R.string.memebr_club_messages_result_error);
		// On failure the extra holds the localized error message instead of JSON, in the same
		// extra, so receivers must tell the two apart.
		if (messages != null)
			_result = GSONUtilsClass.objectToString(messages);
		else
			_result = errorMsgFetchingFromServer;

		Intent i = new Intent(requestStr);
		i.putExtra("RESULT_EXTRA_CLUB_MEMBER_MESSAGES", _result);
		sendBroadcast(i);
	}

	private void sendBroadcastMemberVinsRequester(String requestStr,
			VehicleProfile[] vpArray) {
		String _result = "";
		// Sends ok for any non-null array. Its only caller never passes null, because a null
		// server reply is replaced with an empty array first.
		if (vpArray != null)
			_result = "ok";
		Intent i = new Intent(requestStr);
		i.putExtra("RESULT_EXTRA_MEMBER_VINS", _result);
		sendBroadcast(i);
	}

	private void sendBroadcastMemberVinsAndUnitIDsRequester(String requestStr,
			boolean ifShowAddCarForm) {
		Intent i = new Intent(requestStr);
		i.putExtra("RESULT_EXTRA_IF_SHOW_ADD_CAR_FORM",
				ifShowAddCarForm);
		sendBroadcast(i);
	}

	private void sendBroadcastMemberPreferredFunctionsRequester(
			String requestStr, MemberPreferredFunctionsContractToMember[] mpfc) {

		String _result;
		// Inverted convention here: empty text means success and error means failure.
		if (mpfc != null)
			_result = "";
		else
			_result = "error";
		Intent i = new Intent(requestStr);
		i.putExtra("RESULT_EXTRA_MEMBER_PREFERRED_FUNCTIONS",
				_result);
		sendBroadcast(i);
	}

	private void sendBroadcastAboutRequester(String requestStr,
			String aboutString) {

		Intent i = new Intent(requestStr);
		i.putExtra("RESULT_EXTRA_ABOUT_STRING", aboutString);
		sendBroadcast(i);
	}

	private void sendBroadcastAccidentDataHWRequester(String requestStr,
			String accidentDataStr) {

		Intent i = new Intent(requestStr);
		i.putExtra("RESULT_EXTRA_ACCIDENT_DATA_HW_EXTRA",
				accidentDataStr);
		sendBroadcast(i);
	}

	private void sendBroadcastAppUpdateAvailable(String requestStr,
			boolean isForcePrompt) {

		Intent i = new Intent(requestStr);
		i.putExtra("RESULT_EXTRA_IS_FORCE_PROMPT", isForcePrompt);
		sendBroadcast(i);
	}

	private boolean isResultEmpty(String result,
			QueueElementObject objectInQueue) {
		boolean isResultOK = false;
		// Success check for handlers whose reply is empty when all went well. Null fails.
		if (result != null && result.isEmpty()) {
			isResultOK = true;
		}
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"MainMessagesQueue." + objectInQueue.requestType.toString()
						+ ": " + (isResultOK ? "OK" : "FAILED"));
		return isResultOK;
	}

	private boolean isResultNotEmpty(String result,
			QueueElementObject objectInQueue) {
		boolean isResultOK = false;
		// Success check for lookups whose reply is the data itself. Null or empty fails.
		if (result != null && !result.equals("")) {
			isResultOK = true;
		}
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"MainMessagesQueue." + objectInQueue.requestType.toString()
						+ ": " + (isResultOK ? "OK" : "FAILED"));
		return isResultOK;
	}

	private void logResult(boolean result, QueueElementObject objectInQueue) {
		Utils.saveToLog(LogTypeEnum.DEBUG,
				"MainMessagesQueue." + objectInQueue.requestType.toString()
						+ ": " + (result ? "OK" : "FAILED"));
	}

	private boolean isResultNotNull(Object result,
			QueueElementObject objectInQueue) {
		boolean isResultOK;
		// Success check for handlers returning an object or array. Emptiness is not checked, so an
		// empty array passes.
		if (result != null) {
			isResultOK = true;
			Utils.saveToLog(LogTypeEnum.DEBUG,
					"MainMessagesQueue."
							+ objectInQueue.requestType.toString() + ": OK");
		} else {
			isResultOK = false;
			Utils.saveToLog(LogTypeEnum.DEBUG,
					"MainMessagesQueue."
							+ objectInQueue.requestType.toString() + ": FAILED");
		}
		return isResultOK;
	}

    public void triggerEndTripRetry() {
        Utils.saveToLog(LogTypeEnum.DEBUG, "triggerEndTripRetry started");
        // Acts only when the beacon mode is not YOTI and the main queue is missing or empty, so a
        // stored end-trip message never goes ahead of pending work. It then queues the first
        // stored message, if there is one.
        if (Utils.getApplicationBeaconMode(this) != BeaconType.YOTI
                && (Utils.messagesQueue == null
                || Utils.messagesQueue.getQueue() == null
                || Utils.messagesQueue.getQueue().isEmpty())) {
            if (!RetryEndTripUtils.isRetryEndTripQueueEmpty(this)) {
                sendFirstRetryEndTripElement();
            }
        }
    }

    private void sendFirstRetryEndTripElement () {
        Utils.saveToLog(LogTypeEnum.DEBUG, "sendFirstRetryEndTripElement started");
        // Peeks without removing. The stored copy stays until a SEND_RETRY_VEHICLE_MESSAGE pass
        // removes it on success or once retryNumber is above 8.
        QueueElementObject queueElementObject = RetryEndTripUtils.retryEndTripQueuePeek(this);
        if (queueElementObject != null) {
            // The type is rewritten so the element goes through the retry case, which sends no
            // user broadcast.
            queueElementObject.requestType = RequestType.SEND_RETRY_VEHICLE_MESSAGE;
            queueElementObject.requestAction = RequestAction.QUEUE_NO_ACTION;
            MainMessagesQueue.initIfNeedAndAddQueueElement(queueElementObject, this);
        }
    }

    private boolean isRequestExceedsRetryNumber(QueueElementObject objectInQueue) {
        Utils.saveToLog(LogTypeEnum.DEBUG, "isRequestExceedsRetryNumber started");
        // Ordinary requests are dropped once the stored retryNumber is above 5. End-trip and
        // retried end-trip requests are dropped once it is above 8. The count is checked before
        // this failure is added to it.
        if (!MainMessagesQueue.isRetryEndTripRequest(objectInQueue, this)
                && !MainMessagesQueue.isRetryRetryEndTripRequest(objectInQueue, this)) {
            return objectInQueue.retryNumber > 5;
        } else {
            return objectInQueue.retryNumber > 8;
        }
    }
}
