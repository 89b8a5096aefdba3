/*
 * Handles cloud push intents. Each one's JSON "data" extra is deserialized into a
 * MessageFromCloud, and the code dispatches first on its MessageType and then, for the
 * system-event families, on its EventID. A message can lead to a notification, a change to shared
 * state, or the start of another service. The shared state is the static fields on Utils, the
 * preferences and the SQLite vehicle and trip tables. onCreate prepares that static state once per
 * service instance, and then onHandleIntent runs for each queued intent on the IntentService
 * worker thread. onHandleIntent always ends by releasing the wake lock held by
 * GcmBroadcastReceiver.
 */
package com.telnovia.g2.core.comm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.telnovia.deserializer.FpMessagesDeserializer;
import com.telnovia.g2.core.FileSystem;
import com.telnovia.g2.core.MainActivity;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.UploadLogFileService;
import com.telnovia.g2.core.enums.AccidentSensitivityType;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.MetricTypes;
import com.telnovia.g2.core.enums.SystemEvents;
import com.telnovia.g2.core.receivers.KeepALiveBroadcastReceiver;
import com.telnovia.g2.core.sqLite.TripHistoryDAO;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.DownloadImageTask;
import com.telnovia.g2.core.utils.NotificationHelper;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.MessageFromCloud;
import com.telnovia.utilsCommon.UtilsCommon;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.util.Arrays;

/**
 * Each intent is handled in turn on one background thread, so parseMsgsFromCloud and its helpers
 * may do file and database work directly without blocking the UI.
 */
public class GcmIntentService extends IntentService {

    /**
     * Created in onCreate, which runs on the main thread, so this Handler is bound to the main
     * looper rather than to the worker thread.
     */
    Handler mHandler = null;

    /**
     * The name passed to IntentService is used to name its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }


    /**
     * Runs once before any intent is handled, so the Utils statics read later (storage root,
     * preferences, network state, message queue) are set up before parseMsgsFromCloud touches
     * them.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Initialisation must precede the Handler and every onHandleIntent call, because the
        // handlers below rely on Utils logging and preferences being ready.
        initSystem(this);
        mHandler = new Handler();
    }

    /**
     * Fills the static Utils state that this service shares with the rest of the app: storage
     * root, preferences file, internet status and the message queue.
     */
    private void initSystem(Context context) {
        // All four steps run inside one try block, so an exception in an earlier step skips the
        // later ones; the failure is only logged and the service still starts.
        try {
            // Check storage
            //check SD card or sys path exists

            Utils.storageRoot = Utils.checkStorage(context);

            //read Preferences File Object
            Utils.SetPreferencesFile(context);

            //Get Internet status
            Utils.getInternetStatus(context);

            //init messages queue object
            if (Utils.messagesQueue == null) {
                // The queue is created only when it is still null, so a later service instance
                // reuses the queue that another component or an earlier run already built.
                Utils.initMessageQueue(this);
            }

        } catch (Exception e){
            // Only the exception message is logged here, with no stack trace, and onCreate carries
            // on as normal.
            Utils.saveToLog(LogTypeEnum.EXCEPTION,"EXCEPTION in  GcmIntentService.onCreate():initSystem(): " +e.getMessage());
        }
    }


    /**
     * Called once per delivered intent. Only ordinary messages that have a non-null "data" string
     * reach parseMsgsFromCloud; send-error and deleted notices are just logged, and any other
     * message type is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // getExtras may return null when the intent carries no extras; the null check below covers
        // that case before anything is read.
        Bundle extras = intent.getExtras();
        // The message type is taken from the same intent that the broadcast receiver handed over,
        // which GoogleCloudMessaging uses to classify it.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // A send error is only logged; the service neither retries nor tells the user.
                Utils.saveToLog(LogTypeEnum.DEBUG,"GcmIntentService.onHandleIntent : GoogleCloudMessaging MESSAGE_TYPE_SEND_ERROR");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // A deleted notice means pending messages were dropped on the server side. Only a
                // log line is written, with no resync.
                Utils.saveToLog(LogTypeEnum.DEBUG,"GcmIntentService.onHandleIntent : GoogleCloudMessaging MESSAGE_TYPE_DELETED");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // The cloud payload arrives as a JSON string under the "data" key, and that string
                // is what the deserializer consumes.
                String dataJsonObject  = extras.getString("data");
                if (dataJsonObject != null) {
                    // parseMsgsFromCloud catches its own exceptions, so a malformed payload cannot
                    // stop the wake-lock release that follows.
                    this.parseMsgsFromCloud(dataJsonObject );
                }
                else{
                    // A message with no "data" key is logged as an exception and then dropped.
                    Utils.saveToLog(LogTypeEnum.EXCEPTION,"GcmIntentService.onHandleIntent : dataJsonObject is null");
                }

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    /**
     * Put the message into a notification and post it.
     */
    private void sendNotification(String msg) {
        // Posts a plain text notification used by the engine-light and error-code cases to echo
        // the received message type and VIN.
        NotificationManager mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 and flags 0. Tapping the notification opens MainActivity with no extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        // BigTextStyle lets a multi-line text, such as the VIN line followed by the message-type
        // line, expand fully instead of being cut to one line.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_warning)
                        .setContentTitle("GCM Notification")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        // Without a content intent, tapping the notification would do nothing.
        mBuilder.setContentIntent(contentIntent);

        if (mNotificationManager != null)
        {
            // The id is fixed, so each new call replaces the earlier notification from this method
            // rather than stacking another one.
            mNotificationManager.notify(1972, mBuilder.build());
        }
    }


    /**
     * Turns the JSON payload into a MessageFromCloud and runs exactly one case of the switch. Any
     * exception thrown from deserialization through the chosen branch is caught at the bottom and
     * logged, so it never reaches onHandleIntent.
     */
    protected void parseMsgsFromCloud(String dataJsonObject ) {

        // A new deserializer is made for each message; this method keeps no parser state between
        // calls.
        FpMessagesDeserializer deserializer = new FpMessagesDeserializer();
        try {
            // A null result is skipped without logging; only thrown exceptions leave a trace in
            // the log.
            MessageFromCloud mfcObj = deserializer.MessageFromCloudDeserialize(dataJsonObject);
            if (mfcObj != null) {
                // Read once up front. The event-family cases compare it against SystemEvents
                // numeric values to pick a sub-branch, and it is also included in their debug log
                // lines.
                int eventID = mfcObj.EventID;
                // Title and Text are normalised from null or empty to "" before any branch runs.
                // For example, a null Title becomes "", so performResetEngineLight can safely test
                // equals("") and the sensitivity branch can call toLowerCase without a
                // NullPointerException.
                if (Utils.isStringNullOrEmpty(mfcObj.Title)) {
                    mfcObj.Title = "";
                }
                if (Utils.isStringNullOrEmpty(mfcObj.Text)) {
                    mfcObj.Text = "";
                }



                // This prefix is shared by every sendNotification call below, giving the text
                // "Message Received for VIN: <vin>" followed by a newline and the message type.
                String logText = "Message Received for VIN: " + mfcObj.VIN;
                logText += "\n";
                // Converts the raw MessageType field into the enum this switch uses. A value that
                // matches no case falls through to default and does nothing.
                MessageDataType type = MessageDataType.from(mfcObj.MessageType);
                switch (type) {
                    // The two plain reset types and the two PUSH_RESET types all do the same work.
                    // Each posts the debug notification and then the reset-engine-light
                    // notification, so the user sees two notifications.
                    case ResetErrorCodes:
                    {
                        sendNotification(logText + "MessageType: " + "ResetErrorCodes");

                        performResetEngineLight(mfcObj.Title, mfcObj.Text, mfcObj.VIN);

                        break;
                    }

                    // This is the same handling as ResetErrorCodes; only the type label in the
                    // debug notification differs.
                    case ResetEngineLight:
                    {
                        sendNotification(logText + "MessageType: " + "ResetEngineLight");

                        performResetEngineLight(mfcObj.Title, mfcObj.Text, mfcObj.VIN);

                        break;
                    }

                    // The debug text says "MessageDataType.PUSH_RESET" for both push reset
                    // variants, so the notification does not tell this case apart from
                    // PUSH_RESET_ENGINE_LIGHT.
                    case PUSH_RESET_ERROR_CODE:
                    {
                        sendNotification(logText + "MessageType: " + "MessageDataType.PUSH_RESET");
                        performResetEngineLight(mfcObj.Title, mfcObj.Text, mfcObj.VIN);

                        break;
                    }

                    // This is the same handling as PUSH_RESET_ERROR_CODE, including the identical
                    // debug label.
                    case PUSH_RESET_ENGINE_LIGHT:
                    {
                        sendNotification(logText + "MessageType: " + "MessageDataType.PUSH_RESET");
                        performResetEngineLight(mfcObj.Title, mfcObj.Text, mfcObj.VIN);

                        break;
                    }

                    // Requests an upload of the local debug log. The Text field carries the erase
                    // option instead of notification text.
                    case PUSH_SEND_LOG_FILE:
                    {
                        // Only an exact, case-sensitive "ERASE" sets the flag. For example,
                        // "erase" or "ERASE " still sends the log but keeps the file. Text is
                        // never null here because it was normalised above.
                        boolean eraseAfterSend = mfcObj.Text.equals("ERASE");
                        // The upload itself happens in UploadLogFileService; this call only writes
                        // extra log lines and starts that service.
                        doSendLogToServer(eraseAfterSend);
                        break;
                    }

                    // The Bluetooth-reminder notifications are keyed by VIN and carry the current
                    // trip object from Utils, unlike the system-event notifications below, which
                    // pass vehicleID and no trip.
                    case PUSH_TURN_BT_ON_RETENTION:
                    {
                        // The large image is decoded from resources on every call, with no
                        // caching, because each notification needs its own Bitmap argument.
                        Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                        // The trailing type tells NotificationHelper which reminder this is; the
                        // boolean is passed as true on every call in this class.
                        NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.VIN,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,Utils.currentTripObj,MessageDataType.PUSH_TURN_BT_ON_RETENTION,true);
                        break;
                    }

                    // This matches the retention reminder except for the type passed to
                    // NotificationHelper, which selects the QRT-report variant.
                    case PUSH_TURN_BT_ON_QRT_REPORT:
                    {
                        Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                        NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.VIN,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,Utils.currentTripObj,MessageDataType.PUSH_TURN_BT_ON_QRT_REPORT,true);
                        break;
                    }

                    // This uses the preventive artwork and vehicleID with no trip, the same
                    // parameter shape as the maintenance events below.
                    case PUSH_PREVENTIVE:
                    {
                        Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                        NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_PREVENTIVE,true);
                        break;
                    }

                    // No notification is shown; the member profile is simply pulled again from the
                    // server.
                    case PUSH_MEMBER_PROFILE_UPDATED:
                    {
                        Utils.saveToLog(LogTypeEnum.DEBUG,"GcmIntentService.parseMsgsFromCloud(): PUSH_MEMBER_PROFILE_UPDATED");
                        // The refreshed profile is fetched through Utils, so whatever state that
                        // call updates becomes visible to the rest of the app.
                        Utils.getMemberProfileFromServer(this);
                        break;
                    }

                    // This works like the profile refresh but reloads the member's vehicle list.
                    case PUSH_MEMBER_VEHICLES_UPDATED:
                    {
                        Utils.saveToLog(LogTypeEnum.DEBUG,"GcmIntentService.parseMsgsFromCloud(): PUSH_MEMBER_VEHICLES_UPDATED");
                        Utils.getMemberVehiclesFromServer(this);
                        break;
                    }


                    // Retention events show the Bluetooth artwork. An eventID that matches no
                    // branch only produces the log line above.
                    case PUSH_SYS_EVT_RETENTION:
                    {
                        Utils.saveToLog(LogTypeEnum.DEBUG,"GcmIntentService.parseMsgsFromCloud(): PUSH_SYS_EVT_RETENTION, eventID: "+String.valueOf(eventID));
                        // Most retention sub-events pass vehicleID with no trip object and the
                        // PUSH_SYS_EVT_RETENTION type. Only the two BluetoothNotActive branches
                        // differ.
                        if (eventID == SystemEvents.RetentionLevel1.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_RETENTION,true);
                        }

                        else if (eventID == SystemEvents.RetentionLevel2.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_RETENTION,true);
                        }
                        else if (eventID == SystemEvents.RetentionFinal.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_RETENTION,true);
                        }

                        else if (eventID == SystemEvents.RetentionCall.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_RETENTION,true);
                        }
                        else if (eventID == SystemEvents.RetentionBluetoothNotActivePushFirst.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            // The first Bluetooth-inactive push is mapped to the same notification
                            // as a PUSH_TURN_BT_ON_RETENTION message: keyed by VIN, with the
                            // current trip attached.
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.VIN,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,Utils.currentTripObj,MessageDataType.PUSH_TURN_BT_ON_RETENTION,true);
                        }
                        else if (eventID == SystemEvents.RetentionBluetoothNotActivePushSecond.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            // The second Bluetooth-inactive push reuses the
                            // PUSH_TURN_BT_ON_QRT_REPORT notification shape, which separates it
                            // from the first push.
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.VIN,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,Utils.currentTripObj,MessageDataType.PUSH_TURN_BT_ON_QRT_REPORT,true);
                        }
                        else if (eventID == SystemEvents.RetentionFollowUp.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_RETENTION,true);
                        }
                        else if (eventID == SystemEvents.RetentionReview.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_RETENTION,true);
                        }

                        else if (eventID == SystemEvents.RetentionMonthly.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_RETENTION,true);
                        }
                        else if (eventID == SystemEvents.RetentionCustom.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_RETENTION,true);
                        }
                        else if (eventID == SystemEvents.KeepALive.getNumVal())
                        {
                            // KeepALive here only shows a retention-style notification. The actual
                            // keep-alive send is triggered by SendKeepALive in the FUSEPOINTS
                            // family.
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_RETENTION,true);
                        }
                        else if (eventID == SystemEvents.AppUpdate.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            // App-update messages use the overload that takes the whole
                            // MessageFromCloud, so NotificationHelper can read fields beyond
                            // title, text and id.
                            NotificationHelper.showNotification(this,mfcObj,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,true);
                        }
                        // The break is reached whichever sub-branch ran, including when none
                        // matched, so control never falls into the member case.
                        break;
                    }

                    // Member events mostly show the Bluetooth-art notification tagged
                    // PUSH_SYS_EVT_MEMBER. MembershipSuspended instead runs the full suspension
                    // cleanup.
                    case PUSH_SYS_EVT_MEMBER:
                    {
                        Utils.saveToLog(LogTypeEnum.DEBUG,"GcmIntentService.parseMsgsFromCloud(): PUSH_SYS_EVT_MEMBER, eventID: "+String.valueOf(eventID));
                        if (eventID == SystemEvents.MemberRegistration.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MEMBER,true);
                        }
                        else if (eventID == SystemEvents.RegisterByApp.getNumVal()) {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MEMBER,true);
                        }
                        else if (eventID == SystemEvents.WelcomeCar.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MEMBER,true);
                        }
                        else if (eventID == SystemEvents.ResendClubAppLink.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MEMBER,true);
                        }
                        else if (eventID == SystemEvents.MembershipSuspended.getNumVal())
                        {
                            String m_title = mfcObj.Title;
                            String m_text = mfcObj.Text;
                            // This is the same cleanup as the PUSH_MEMBERSHIP_SUSPENDED message
                            // type, so either route clears registration, vehicles and trips.
                            doSuspendMember(m_title, m_text);
                        }
                        break;
                    }

                    // Club events all show the same artwork and type and differ only in the title
                    // and text sent by the cloud. Unknown eventIDs are only logged.
                    case PUSH_SYS_EVT_CLUB:
                    {
                        Utils.saveToLog(LogTypeEnum.DEBUG, "GcmIntentService.parseMsgsFromCloud(): PUSH_SYS_EVT_CLUB, eventID: " + String.valueOf(eventID));
                        // Each recognised club eventID gets its own branch even though every
                        // branch makes the same call; an eventID outside this list shows nothing.
                        if (eventID == SystemEvents.Introduction.getNumVal()) {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(), R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this, mfcObj.Title, mfcObj.Text, mfcObj.vehicleID, R.drawable.notification_turn_on_bluetooth_small, imageExpanded, null, MessageDataType.PUSH_SYS_EVT_CLUB, true);
                        } else if (eventID == SystemEvents.Invitation.getNumVal()) {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(), R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this, mfcObj.Title, mfcObj.Text, mfcObj.vehicleID, R.drawable.notification_turn_on_bluetooth_small, imageExpanded, null, MessageDataType.PUSH_SYS_EVT_CLUB, true);
                        } else if (eventID == SystemEvents.FollowUpInvitation.getNumVal()) {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(), R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this, mfcObj.Title, mfcObj.Text, mfcObj.vehicleID, R.drawable.notification_turn_on_bluetooth_small, imageExpanded, null, MessageDataType.PUSH_SYS_EVT_CLUB, true);
                        } else if (eventID == SystemEvents.MounthlyReport.getNumVal()) {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(), R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this, mfcObj.Title, mfcObj.Text, mfcObj.vehicleID, R.drawable.notification_turn_on_bluetooth_small, imageExpanded, null, MessageDataType.PUSH_SYS_EVT_CLUB, true);
                        } else if (eventID == SystemEvents.HappyBDay.getNumVal()) {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(), R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this, mfcObj.Title, mfcObj.Text, mfcObj.vehicleID, R.drawable.notification_turn_on_bluetooth_small, imageExpanded, null, MessageDataType.PUSH_SYS_EVT_CLUB, true);
                        } else if (eventID == SystemEvents.Custom.getNumVal()) {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(), R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this, mfcObj.Title, mfcObj.Text, mfcObj.vehicleID, R.drawable.notification_turn_on_bluetooth_small, imageExpanded, null, MessageDataType.PUSH_SYS_EVT_CLUB, true);
                        } else if (eventID == SystemEvents.EndOfIinsurancePeriod.getNumVal()) {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(), R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this, mfcObj.Title, mfcObj.Text, mfcObj.vehicleID, R.drawable.notification_turn_on_bluetooth_small, imageExpanded, null, MessageDataType.PUSH_SYS_EVT_CLUB, true);
                        } else if (eventID == SystemEvents.EndOfCertificationPeriod.getNumVal()) {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(), R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this, mfcObj.Title, mfcObj.Text, mfcObj.vehicleID, R.drawable.notification_turn_on_bluetooth_small, imageExpanded, null, MessageDataType.PUSH_SYS_EVT_CLUB, true);
                        } else if (eventID == SystemEvents.MembershipAnniversary.getNumVal()) {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(), R.drawable.notification_turn_on_bluetooth_big);
                            NotificationHelper.showNotification(this, mfcObj.Title, mfcObj.Text, mfcObj.vehicleID, R.drawable.notification_turn_on_bluetooth_small, imageExpanded, null, MessageDataType.PUSH_SYS_EVT_CLUB, true);
                        }
                        break;
                    }

                    // Maintenance events use the preventive artwork. A few sub-events also set or
                    // clear the vehicle's preventive push status in SQLite, which is keyed by
                    // vehicleID.
                    case PUSH_SYS_EVT_MAINTENANCE:
                    {
                        Utils.saveToLog(LogTypeEnum.DEBUG,"GcmIntentService.parseMsgsFromCloud(): PUSH_SYS_EVT_MAINTENANCE, eventID: "+String.valueOf(eventID));
                        // OBD, roadside and card-progress events only notify, using the
                        // PUSH_SYS_EVT_MAINTENANCE type.
                        if (eventID == SystemEvents.OBD.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MAINTENANCE,true);
                        }
                        else if (eventID == SystemEvents.RoadsideEventType1.getNumVal()) {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MAINTENANCE,true);
                        }
                        else if (eventID == SystemEvents.RoadsideEventType2.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MAINTENANCE,true);
                        }
                        else if (eventID == SystemEvents.RoadsideEventType3.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MAINTENANCE,true);
                        }
                        else if (eventID == SystemEvents.Preventive.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            // A Preventive event is notified as PUSH_PREVENTIVE and then sets the
                            // stored preventive status to true; the CardClosed branches below set
                            // it back to false.
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_PREVENTIVE,true);
                            // set vehicle preventive push status
                            VehicleProfileDAO.updateVehicleProfilePreventivePushStatusColSQLiteDB(mfcObj.vehicleID,true,this);
                        }
                        else if (eventID == SystemEvents.EventCardOpened.getNumVal())
                        {
                            // Card opened, passed and closed, and the bank-transfer events, each
                            // post one maintenance-tagged notification with no local state change.
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MAINTENANCE,true);
                        }
                        else if (eventID == SystemEvents.EventCardPassed.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MAINTENANCE,true);
                        }
                        else if (eventID == SystemEvents.EventCardClosed.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MAINTENANCE,true);
                        }
                        else if (eventID == SystemEvents.RoadsideEventType4.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MAINTENANCE,true);
                        }
                        else if (eventID == SystemEvents.RoadsideEventType5.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MAINTENANCE,true);
                        }
                        else if (eventID == SystemEvents.DiscoveryContact.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MAINTENANCE,true);
                        }
                        else if (eventID == SystemEvents.SelfHandled.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MAINTENANCE,true);
                        }
                        else if (eventID == SystemEvents.OnHold.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MAINTENANCE,true);
                        }
                        else if (eventID == SystemEvents.EventCardPassedToBank.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MAINTENANCE,true);
                        }
                        else if (eventID == SystemEvents.RoadSideEventCardPassedToBank.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MAINTENANCE,true);
                        }
                        else if (eventID == SystemEvents.PriventiveEventCardClosed.getNumVal())
                        {
                            // clear vehicle preventive push status
                            VehicleProfileDAO.updateVehicleProfilePreventivePushStatusColSQLiteDB(mfcObj.vehicleID,false,this);
                        }
                        else if (eventID == SystemEvents.CardClosed.getNumVal())
                        {
                            // A generic CardClosed both notifies and clears the preventive status.
                            // A preventive card closing clears the status silently, with no
                            // notification.
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_MAINTENANCE,true);
                            // clear vehicle preventive push status
                            VehicleProfileDAO.updateVehicleProfilePreventivePushStatusColSQLiteDB(mfcObj.vehicleID,false,this);
                        }
                        else if (eventID == SystemEvents.ResetEngineLight.getNumVal())
                        {
                            // The maintenance reset-engine-light event posts a PUSH_PREVENTIVE
                            // notification, and performResetEngineLight then sets the cloud flag
                            // and posts its own reminder, so two notifications appear.
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_PREVENTIVE,true);
                            // The VIN is taken from the message for this call, while the
                            // notification just above is keyed by vehicleID.
                            performResetEngineLight(mfcObj.Title, mfcObj.Text, mfcObj.VIN);
                        }
                        else if (eventID == SystemEvents.ScheduleRequest.getNumVal())
                        {
                            // Schedule and acknowledgement requests are tagged PUSH_PREVENTIVE
                            // rather than PUSH_SYS_EVT_MAINTENANCE, so NotificationHelper treats
                            // them like preventive pushes.
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_PREVENTIVE,true);
                        }
                        else if (eventID == SystemEvents.ACKRequest.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_PREVENTIVE,true);
                        }
                        // Like the other families, an unmatched maintenance eventID leaves only
                        // the debug log line.
                        break;
                    }

                    // This family mixes points awards with control commands. Only Awards shows a
                    // notification; the other two branches change device behaviour without telling
                    // the user.
                    case PUSH_SYS_EVT_FUSEPOINTS:
                    {
                        Utils.saveToLog(LogTypeEnum.DEBUG,"GcmIntentService.parseMsgsFromCloud(): PUSH_SYS_EVT_FUSEPOINTS, eventID: "+String.valueOf(eventID));
                        // Awards reuses the preventive artwork with the PUSH_SYS_EVT_FUSEPOINTS
                        // type.
                        if (eventID == SystemEvents.Awards.getNumVal())
                        {
                            Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(),R.drawable.notification_preventive_big);
                            NotificationHelper.showNotification(this,mfcObj.Title,mfcObj.Text,mfcObj.vehicleID,R.drawable.notification_preventive_small,imageExpanded,null,MessageDataType.PUSH_SYS_EVT_FUSEPOINTS,true);
                        }
                        else if (eventID == SystemEvents.SendKeepALive.getNumVal()) {
                            // A cloud-triggered keep-alive. It is logged so the debug log shows
                            // that the push, not a local timer, caused it.
                            Utils.saveToLog(LogTypeEnum.DEBUG, "GcmIntentService send keepALive");
                            // Sends a keep-alive at once through the same static helper the
                            // keep-alive receiver uses.
                            KeepALiveBroadcastReceiver.sendKeepALive(this);
                            // Also starts the BLE scanner service with the keep-alive action
                            // string, so scanning resumes when the push arrives.
                            Utils.startBleScannerService(this, "com.telnovia.g2.core.ble.keepAlive");
                        }
                        else if (eventID == SystemEvents.UpdateSensitivityLevel.getNumVal()){
                            // For this event the Title field carries the sensitivity level name,
                            // not display text.
                            Utils.saveToLog(LogTypeEnum.DEBUG, "GcmIntentService change accident sensitivity level to " + mfcObj.Title);

                            // The match ignores case, so "High" or "HIGH" both select HIGH. Title
                            // cannot be null here because it was normalised to "" above.
                            switch(mfcObj.Title.toLowerCase()){
                                case "low":
                                    Utils.setAccidentSensitivityMode(this, AccidentSensitivityType.LOW);
                                    break;
                                case "medium":
                                    Utils.setAccidentSensitivityMode(this, AccidentSensitivityType.MEDIUM);
                                    break;
                                case "high":
                                    Utils.setAccidentSensitivityMode(this, AccidentSensitivityType.HIGH);
                                    break;
                                // An unrecognised level, including an empty Title, is only logged,
                                // and the stored sensitivity mode is left unchanged.
                                default:
                                    Utils.saveToLog(LogTypeEnum.DEBUG, "GcmIntentService change accident sensitivity unknown level");
                            }
                        }
                        break;
                    }

                    // A dedicated message type for suspension; it runs the same cleanup as the
                    // MembershipSuspended member event.
                    case PUSH_MEMBERSHIP_SUSPENDED:
                    {
                        Utils.saveToLog(LogTypeEnum.DEBUG,"GcmIntentService.parseMsgsFromCloud(): PUSH_MEMBERSHIP_SUSPENDED, eventID: "+String.valueOf(eventID));
                        String m_title = mfcObj.Title;
                        String m_text = mfcObj.Text;
                        // The title and text go straight through to the suspension notification
                        // without a default; they may be "" after normalisation.
                        doSuspendMember(m_title, m_text);
                        break;
                    }

                    // Message types with no case here are dropped without any log entry.
                    default:
                    {
                        break;
                    }
                }
            }
        } catch(Exception e){
            // The stack trace goes only to the system output; the app log gets just the message
            // text on the next line.
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in GcmIntentService.parseMsgsFromCloud: " + e.getMessage());
        }
    }

    /**
     * Shows a suspension notice with the club logo and then removes the member's local data. The
     * steps run in this order: pick the image, notify, clear the registered flag in memory and
     * preferences, delete all vehicles, delete all trips, and blank the about text.
     */
    private void doSuspendMember(String m_title, String m_text) {
        // This log line marks the start of the suspension, so later empty vehicle and trip tables
        // can be traced back to it.
        Utils.saveToLog(LogTypeEnum.DEBUG, "GcmIntentService.doSuspendMember()");

        // The image comes from the first available source: the static cached bitmap, then the logo
        // file on disk, then the app icon.
        Bitmap imageExpanded = null;
        // The cached bitmap is reused across calls and across other components that share Utils,
        // so the disk file is only read while the cache is still empty.
        if (Utils.HAMBURGER_CLUB_ICON_BITMAP == null)
        {
            FileSystem fileSystem = new FileSystem(this);
            // The root path is set up before it is read. The file path below is built by appending
            // the file name directly to the returned root.
            fileSystem.initRootPath();
            String savePathToFile = fileSystem.getRootPathTelnovia();
            // The name is appended with no separator, so the root path must already end with one
            // for the file to be found.
            savePathToFile += "BrowserLogo.png";
            File browserLogoFile = new File(savePathToFile);
            // No logo on disk means either a download is started or the app icon is used; in both
            // cases this notification shows the app icon.
            if (!browserLogoFile.exists())
            {
                if (Utils.clubInfoForMember != null && !UtilsCommon.isEmpty(Utils.clubInfoForMember.BrowserLogo))
                {
                    //1. Download club logo
                    imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(), R.drawable.app_icon);
                    // The download runs asynchronously and cannot finish before the notification
                    // below, so only later suspensions can pick up the downloaded logo.
                    DownloadImageTask downloadImageTask = new DownloadImageTask(null, "BrowserLogo", Utils.HAMBURGER_CLUB_ICON_BITMAP, this);
                    // The argument is the club's BrowserLogo value from the member's club info,
                    // already checked non-empty above.
                    downloadImageTask.execute(Utils.clubInfoForMember.BrowserLogo);
                }
                else
                {
                    // With no club info or no logo address, the app icon is used and no download
                    // is attempted.
                    imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(), R.drawable.app_icon);
                }
            }
            else {
                // The file exists, so it is decoded and cached for later calls; if decoding yields
                // null, the cache stays null and no notification is shown.
                imageExpanded = Utils.readBitmapFromFile(savePathToFile);
                Utils.HAMBURGER_CLUB_ICON_BITMAP = imageExpanded;
            }
        }
        else {
            // The cached bitmap goes straight to the notification with no check against the file
            // on disk.
            imageExpanded = Utils.HAMBURGER_CLUB_ICON_BITMAP;
        }

        // Only a null image skips the notice. The data cleanup below runs either way.
        if (imageExpanded != null)
        {
            // The id argument is empty because suspension concerns the member, not a particular
            // vehicle.
            NotificationHelper.showNotification(this,m_title,m_text,"",R.drawable.action_club_info_icon,imageExpanded,null,MessageDataType.PUSH_MEMBERSHIP_SUSPENDED,true);
        }
        // 1. set club member as not registered

        Utils.memberIsAlreadyRegistered = false;
        // The in-memory flag above and this stored preference are both cleared, so running code
        // and the next app start both see the member as unregistered.
        Utils.setPreferences_Boolean(this, "KEY_CLUB_MEMBER_IS_REGISTERED", false);

        // 2. deleteALLVehiclesFromSQLiteDB
        VehicleProfileDAO.deleteALLVehiclesFromSQLiteDB(this);

        // 3. deleteALLTripsFromSQLiteDB
        TripHistoryDAO.deleteAllTripsFromSQLiteDB(this);

        // The about text is blanked, so stale club information is not shown after suspension.
        Utils.setPreferences_String(this, "ABOUT_STRING", "");
    }


    /**
     * Send log file to server for analyses
     * @param eraseAfterSend
     */
    private void doSendLogToServer(boolean eraseAfterSend) {
        // Writes diagnostic lines into the log before starting the upload, so the uploaded file
        // already contains the version, the settings snapshot and the time zone.
        try {
            // The start marker lets the later diagnostic lines in the log be tied to this
            // cloud-triggered send.
            Utils.saveToLog(LogTypeEnum.DEBUG,"Starting GcmIntentService.doSendLog()");
            // Logs the app version, which is read into Utils.VersionName for the version label
            // below.
            Utils.logAppVersion(this);
            Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_MENU_SELECTED_SEND_DEBUG_LOG);

            // The version line is prefixed with the localised "about" label, so the text matches
            // what the about screen shows.
            Utils.saveToLog(LogTypeEnum.DEBUG,getString(R.string.about_app_version_label)+" "+Utils.VersionName);

            //add user settings to debug log
            Utils.saveToLog(LogTypeEnum.DEBUG,"KEY_SHOW_DAY_TO_DAY_ALERTS: "+ Utils.getPreferences_Boolean(this, "SHOW_DAY_TO_DAY_ALERTS", false));
            // Each setting is logged with the same default the app uses when it is unset, so the
            // log shows the value in effect even when nothing was stored.
            Utils.saveToLog(LogTypeEnum.DEBUG,"KEY_SHOW_ERROR_ALERTS: "+Utils.getPreferences_Boolean(this,"SHOW_ERROR_ALERTS",true));
            Utils.saveToLog(LogTypeEnum.DEBUG,"KEY_ENABLE_AUDIO_ON_HANDS_FREE: "+Utils.getPreferences_Boolean(this,"KEY_ENABLE_AUDIO_ON_HANDS_FREE",false));
            Utils.saveToLog(LogTypeEnum.DEBUG,"KEY_SHOW_EARNED_FUSEPOINTS_DIALOG: "+Utils.getPreferences_Boolean(this,"KEY_SHOW_EARNED_FUSEPOINTS_DIALOG",true));
            Utils.saveToLog(LogTypeEnum.DEBUG,"KEY_ENABLE_GPS: "+Utils.getPreferences_Boolean(this,"KEY_ENABLE_GPS",true));
            Utils.saveToLog(LogTypeEnum.DEBUG,"KEY_DISTANCE_UNIT_KM: "+Utils.getPreferences_Boolean(this,"KEY_DISTANCE_UNIT_KM",true));
            Utils.saveToLog(LogTypeEnum.DEBUG,"KEY_SMS_HANDLE_WHILE_DRIVING: "+Utils.getPreferences_Boolean(this,"SMS_WHILE_DRIVING",true));
            Utils.saveToLog(LogTypeEnum.DEBUG,"KEY_SMS_AUTO_ANSWER_TEXT: "+Utils.getPreferences_String(this,"SMS_AUTO_ANSWER_TEXT","NONE"));
            Utils.saveToLog(LogTypeEnum.DEBUG,"KEY_ENABLE_ACCIDENT_DETECT: "+Utils.getPreferences_Boolean(this,"KEY_ENABLE_ACCIDENT_DETECT",true));
            Utils.saveToLog(LogTypeEnum.DEBUG,"KEY_ENABLE_EMERGENCY_CONTACTS: "+Utils.getPreferences_Boolean(this,"KEY_ENABLE_EMERGENCY_CONTACTS",true));
            Utils.saveToLog(LogTypeEnum.DEBUG,"KEY_PERMIT_SMS_FROM_CLUB: "+Utils.getPreferences_Boolean(this,"KEY_PERMIT_SMS_FROM_CLUB",true));
            Utils.saveToLog(LogTypeEnum.DEBUG,"KEY_PERMIT_EMAIL_FROM_CLUB: "+Utils.getPreferences_Boolean(this,"KEY_PERMIT_EMAIL_FROM_CLUB",true));
            Utils.saveToLog(LogTypeEnum.DEBUG,"KEY_PERMIT_STORE_TRIPS: "+Utils.getPreferences_Boolean(this,"KEY_PERMIT_STORE_TRIPS",true));

            // The time zone is recorded so timestamps in the uploaded log can be read against
            // local time.
            Utils.saveToLog(LogTypeEnum.DEBUG,Utils.getCurrentTimeZone());

            // The path comes from Utils, which the logging calls above write to; if the file is
            // missing, nothing is uploaded.
            File logFile = new File(Utils.logFilePath);
            if (logFile.exists())
            {
                // The bundle keys must match what UploadLogFileService reads: the path under
                // DEBUG_LOG_MESSAGE and the erase choice under DEBUG_LOG_ERASE_FILE_FLAG.
                Bundle logMessageBundle = new Bundle();
                logMessageBundle.putString("DEBUG_LOG_MESSAGE",Utils.logFilePath);
                // Erasing is left to UploadLogFileService; this method never deletes the file
                // itself.
                logMessageBundle.putBoolean("DEBUG_LOG_ERASE_FILE_FLAG",eraseAfterSend);
                Intent eventIntent = new Intent(this,UploadLogFileService.class);
                eventIntent.putExtras(logMessageBundle);
                // The upload runs in another service, so this method returns at once and does not
                // learn whether the upload succeeded.
                this.startService(eventIntent);
            }
            else
            {
                // A missing log file is logged, which creates it again through the Utils logger
                // but does not start an upload.
                Utils.saveToLog(LogTypeEnum.DEBUG,"GcmIntentService.doSendLog(): Log file does not exist");
            }
        }
        catch (Exception e)
        {
            // A failure while gathering settings or starting the service is only logged; the
            // message and the full stack trace are written as two entries.
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in GcmIntentService.doSendLog(): " +e.getMessage());
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in GcmIntentService.doSendLog() StackTrace: " +Arrays.toString(e.getStackTrace()));
        }

    }

    /**
     * Flag that the cloud requested a "Reset Engine Light" and show a notification for it.
     *
     * @param m_title notification title, defaults to the reset engine light label when empty
     * @param m_text notification text
     * @param full_vin vehicle VIN
     */
    private void performResetEngineLight(String m_title, String m_text, final String full_vin) {
        // Called from the reset message types and from the maintenance ResetEngineLight event.
        Utils.saveToLog(LogTypeEnum.DEBUG,"GcmIntentService.performResetEngineLight()");
        // Sets the static flag in Utils for other components to read; nothing in this class clears
        // it.
        Utils.cloudSentResetEngineLight = true;
        // Title has been normalised to "" by the caller, so this test covers both a null and an
        // empty title.
        if (m_title.equals(""))
        {
            // An empty title is replaced with the localised reset-engine-light label, so the
            // notification never shows an empty heading.
            m_title = getString(R.string.action_reset_engine_light);
        }

        Bitmap imageExpanded = BitmapFactory.decodeResource(GcmIntentService.this.getResources(), R.drawable.notification_turn_on_bluetooth_big);
        // The notification reuses the Bluetooth retention type and the current trip from Utils, so
        // NotificationHelper handles it like a Bluetooth reminder for that VIN.
        NotificationHelper.showNotification(this,m_title,m_text,full_vin,R.drawable.notification_turn_on_bluetooth_small,imageExpanded,Utils.currentTripObj, MessageDataType.PUSH_TURN_BT_ON_RETENTION,true);
    }


}
