/*
 * Builds and posts system notifications whose tap opens a screen chosen by message type. The first
 * showNotification maps a MessageDataType, plus an optional trip, to an Intent and a notification
 * ID. The second always targets MainActivity with the cloud message's event ID. Both hand a
 * configured builder to sendNotification, which wraps the Intent in a PendingIntent, adds sound if
 * asked and posts the result through NotificationManager.
 */
package com.telnovia.g2.core.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.telnovia.g2.core.AddAnotherCar.OBDInstallationActivity;
import com.telnovia.g2.core.MainActivity;
import com.telnovia.g2.core.alerts.RedAlertActivity;
import com.telnovia.g2.core.alerts.YellowAlertActivity;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.user.profile.MemberRegistrationActivity;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.MessageFromCloud;

public class NotificationHelper {
	// ----------------------------------------------------------------------------------------
	// Public Methods
	// ----------------------------------------------------------------------------------------
	public static void showNotification(Context context, String strTitle, String strMessage, String palleteGeneratedID, int drawableID, Bitmap largeIcon
										, TripObj trip, MessageDataType messageType, boolean bPlaySound) {
		Utils.saveToLog(LogTypeEnum.DEBUG, "NotificationHelper.showNotification()");

		// Auto-cancel removes the notification when it is tapped; BigTextStyle lets the full
		// message show when the notification is expanded.
		NotificationCompat.Builder mBuilder	=
				new NotificationCompat.Builder(context)
				.setSmallIcon(drawableID)										// resource for the small icon, which is displayed in the status bar
				.setLargeIcon(largeIcon)											// this is displayed when the notification show up in the taskbar 
				.setContentTitle(strTitle)
				.setAutoCancel(true)
				.setContentText(strMessage)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage)); 
		
		Intent 			requestIntent	= new Intent();
		// Every type except PREVENTIVE_ENGINE_LOAD keeps this ID, so a new notification replaces
		// the previous one instead of stacking. PREVENTIVE_ENGINE_LOAD switches to 1973 and keeps
		// its own slot.
		int 			notificationId 	= 1972; 									// Sets an ID for the notification, so it can be updated
		
		switch (messageType) {
		case MESSAGE_TRIP_START : 
			if (trip != null) {
				// Called before serializing, so whatever it sets on the trip is included in the
				// JSON passed as the src extra.
				trip.setTripStats();
				String strTrip	= GSONUtilsClass.objectToString(trip);	
				// An engine light that is on takes priority and opens the red alert. Otherwise any
				// non-null error-code value opens the yellow alert. With neither, or with no trip,
				// requestIntent stays empty.
				if (trip.isEngineLightOn()) {
					requestIntent.setClass(context, RedAlertActivity.class);
					requestIntent.setAction(Intent.ACTION_VIEW);
					requestIntent.putExtra("src", strTrip);
					// Start and status messages add inProcess true; the trip-end branch below does
					// not.
					requestIntent.putExtra("inProcess", true);
					
				} else if (trip.getErrorCodes() != null) {
					requestIntent.setClass(context, YellowAlertActivity.class);
					requestIntent.setAction(Intent.ACTION_VIEW);
					requestIntent.putExtra("src", strTrip);
					requestIntent.putExtra("inProcess", true);
				}
			}
			break;
		case MESSAGE_STATUS_REPORT : 
			if (trip != null) {
				trip.setTripStats();
				String strTrip	= GSONUtilsClass.objectToString(trip);	
				if (trip.isEngineLightOn()) {
					requestIntent.setClass(context, RedAlertActivity.class);
					requestIntent.setAction(Intent.ACTION_VIEW);
					requestIntent.putExtra("src", strTrip);
					requestIntent.putExtra("inProcess", true);
					
				} else if (trip.getErrorCodes() != null) {
					requestIntent.setClass(context, YellowAlertActivity.class);
					requestIntent.setAction(Intent.ACTION_VIEW);
					requestIntent.putExtra("src", strTrip);
					requestIntent.putExtra("inProcess", true);
				}
			}
			break;
		// Same alert choice as above, but without the inProcess extra.
		case MESSAGE_TRIP_END : 
			if (trip != null) {
				trip.setTripStats();
				String strTrip	= GSONUtilsClass.objectToString(trip);
				if (trip.isEngineLightOn()) {
					requestIntent.setClass(context, RedAlertActivity.class);
					requestIntent.setAction(Intent.ACTION_VIEW);
					requestIntent.putExtra("src", strTrip);					
				} else if (trip.getErrorCodes() != null) {
					requestIntent.setClass(context, YellowAlertActivity.class);
					requestIntent.setAction(Intent.ACTION_VIEW);
					requestIntent.putExtra("src", strTrip);					
				}
			}
			break;


			case PUSH_ADD_NEW_CAR:
				requestIntent.setClass(context, OBDInstallationActivity.class);
				requestIntent.setAction(Intent.ACTION_VIEW);
				break;

			case PUSH_MEMBERSHIP_SUSPENDED:
				requestIntent.setClass(context, MemberRegistrationActivity.class);
				requestIntent.setAction(Intent.ACTION_VIEW);
				break;

			case PUSH_TURN_BT_ON_RETENTION:
			case PUSH_TURN_BT_ON_QRT_REPORT:
				// Replaces the empty intent with the system Bluetooth-enable request, launched in
				// a new task.
				requestIntent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
				requestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				break;

			case PUSH_PREVENTIVE:
			// PreventiveScheduleFragment is a fragment: MainActivity opens it for CarGeneratedID
			requestIntent.setClass(context, MainActivity.class);
			requestIntent.setAction(Intent.ACTION_VIEW);
			requestIntent.putExtra("CarGeneratedID", palleteGeneratedID);
				break;

			case PUSH_SYS_EVT_MAINTENANCE:
				requestIntent.setClass(context, MainActivity.class);
				requestIntent.setAction(Intent.ACTION_VIEW);
				requestIntent.putExtra("isNotification", true);
				// CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task, finishing
				// any activities already in the app's task.
				requestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				break;
			case PUSH_SYS_EVT_CLUB:
				requestIntent.setClass(context, MainActivity.class);
				requestIntent.setAction(Intent.ACTION_VIEW);
				requestIntent.putExtra("isNotification", true);
				requestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				break;

			// Only the ID changes; requestIntent stays empty, as in the default case.
			case PREVENTIVE_ENGINE_LOAD:
				notificationId = 1973;
				break;
			// Other types post the notification with an empty Intent that names no activity.
			default:
				break;
		}

        sendNotification(context, bPlaySound, mBuilder, notificationId, requestIntent);

	}

	/**
	 * Every cloud message opens MainActivity with its EventID and uses notification ID 1972. It
	 * therefore replaces any notification from the first overload that uses that ID.
	 */
	public static void showNotification(Context context, MessageFromCloud msg, int drawableID, Bitmap largeIcon, boolean sound) {
		Utils.saveToLog(LogTypeEnum.DEBUG, "NotificationHelper.showNotification()");

		NotificationCompat.Builder mBuilder	=
				new NotificationCompat.Builder(context)
						.setSmallIcon(drawableID)										// resource for the small icon, which is displayed in the status bar
						.setLargeIcon(largeIcon)											// this is displayed when the notification show up in the taskbar
						.setContentTitle(msg.Title)
						.setAutoCancel(true)
						.setContentText(msg.Text)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(msg.Text));

		Intent requestIntent = new Intent();

		requestIntent.setClass(context, MainActivity.class);
		requestIntent.setAction(Intent.ACTION_VIEW);
		requestIntent.putExtra("EXTRA_KEY_NOTIFICATION_EVENT", msg.EventID);
		requestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		sendNotification(context, sound, mBuilder, 1972, requestIntent);
	}

	private static void sendNotification(Context context, boolean bPlaySound, NotificationCompat.Builder mBuilder, int notificationId, Intent requestIntent) {
		// Request code 0 with FLAG_UPDATE_CURRENT reuses an existing PendingIntent for an equal
		// Intent and overwrites its extras. Equality compares action, component, data and
		// categories, but not extras, so an older notification for the same screen opens with the
		// newest extras.
		PendingIntent pendingIntent	= PendingIntent.getActivity(context, 0, requestIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pendingIntent).setPriority(Notification.PRIORITY_HIGH); 	//The priority allows you to set how much your notification should interrupt the user.

		// Play sound ?
		if (bPlaySound) {
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);		// Notification sound.
			mBuilder.setSound(soundUri);
		}

		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This comes after the PRIORITY_HIGH set above, so PRIORITY_MAX is the value built into
		// the notification.
		mBuilder.setPriority(Notification.PRIORITY_MAX);

		// Builds the notification and issues it.
		Notification 	notification 	= mBuilder.build();

		// If the service is unavailable, the notification is silently dropped.
		if (null != mNotifyMgr) {
			mNotifyMgr.notify(notificationId, notification);
		}
	}

}
