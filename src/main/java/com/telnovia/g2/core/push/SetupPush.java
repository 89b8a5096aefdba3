/*
 * Obtains a Google Cloud Messaging registration ID for the device, caches it in app preferences
 * together with the app version code it was obtained under, and hands off to a service that sends
 * the key to the backend. init is the entry point. It first requires Google Play services, then
 * reuses a cached ID if the stored version matches, or registers on a background thread when none
 * is cached. The gcm and regId fields are shared between init and the background task, and two
 * preference counters track registration and upload retries.
 */
package com.telnovia.g2.core.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.user.profile.AndroidSendAppKeyService;
import com.telnovia.g2.core.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Класс SetupPush работает с GCM (google cloud messages). В private void registerInBackground() мы в фоновом потоке регистрируемся в сервисе GCM
 * и получаем для нашего устройства уникальный key и сохраняем его в настройках приложения
 */
public class SetupPush {

    /**
     * Used for preferences, the Play services check, package lookup and starting the upload
     * service; the background task also reads it after the constructor returns.
     */
    private Context mContext = null;
    /**
     * An empty member ID suppresses the backend upload in sendRegistrationIdToBackend.
     */
    private String mUserID = "";

    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String AppRegIDKEY = "AppRegID";
    /**
     * Preference key holding the version code that was current when the ID was stored.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private GoogleCloudMessaging gcm = null;
    /**
     * Written by init and by the background register call, then read in onPostExecute on the main
     * thread.
     */
    private String regId = "";

    /**
     * The message queue is initialised here so it is ready before init logs or starts services.
     */
    public SetupPush(Context context, String MemberID) {
        this.mContext = context;
        this.mUserID = MemberID;
        Utils.initMessageQueue(context);
    }

    /**
     * Does nothing when Play services are unavailable. An empty cached ID, including one just
     * cleared by a version change, triggers background registration. Otherwise the ID is stored
     * again, which refreshes the saved version code, and the upload is attempted at once.
     */
    public void init() {

        if (checkPlayServices()) {

            gcm = GoogleCloudMessaging.getInstance(mContext);
            regId = getRegistrationId(mContext);

            if (regId.equals("")) {
                Utils.saveToLog(LogTypeEnum.DEBUG, "SetupPush.init regId is empty");
                registerInBackground();
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "SetupPush.init regId = " + regId);
                storeRegistrationId(mContext, regId);
                sendRegistrationIdToBackend();
            }
        }
    }

    /**
     * Returns true only when the check yields ConnectionResult.SUCCESS; any other code or an
     * exception gives false, with the code or message logged.
     */
    private boolean checkPlayServices() {

        boolean isPlayServicesAvailable = false;

        try {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);

            if (resultCode != ConnectionResult.SUCCESS) {
                Utils.saveToLog(LogTypeEnum.DEBUG, "SetupPush.checkPlayServices ConnectionResult is NOT SUCCESS: " + String.valueOf(resultCode));
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "SetupPush.checkPlayServices ConnectionResult is ConnectionResult.SUCCESS: " + String.valueOf(resultCode));
                isPlayServicesAvailable = true;
            }
        } catch (Exception ee) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in SetupPush.checkPlayServices(): " + ee.getMessage());
        }

        return isPlayServicesAvailable;
    }

    /**
     * Runs the blocking register call off the main thread and counts failures in a persisted retry
     * counter. onPostExecute stores and uploads the ID only when registration produced a non-empty
     * value.
     */
    private void registerInBackground() {

        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                String msg = "";

                // Each failure path below adds one, and the value is written back even on success,
                // when it is unchanged.
                int registrationRetryNumber = Utils.getPreferences_Integer(mContext, "KEY_GCM_REGISTRATION_RETRY_NUMBER", 0);

                try {
                    if (gcm == null) {
                        // Needed when the task runs without init having set gcm; uses the
                        // application context.
                        gcm = GoogleCloudMessaging.getInstance(mContext.getApplicationContext());
                    }

                    if (gcm != null) {
                        regId = gcm.register(SENDER_ID);
                        msg = "Device registered, registration ID=" + regId;

                        if (regId == null || regId.isEmpty()) {
                            Utils.saveToLog(LogTypeEnum.DEBUG, "SetupPush.registerInBackground.doInBackground: regId is null or empty");

                            ++registrationRetryNumber;
                        } else {
                            Utils.saveToLog(LogTypeEnum.DEBUG, "SetupPush.registerInBackground.doInBackground: " + regId);
                        }
                    }
                    else {
                        Utils.saveToLog(LogTypeEnum.DEBUG, "SetupPush.registerInBackground.doInBackground: gcm = null");
                        ++registrationRetryNumber;
                    }
                } catch (Exception ee) {
                    ++registrationRetryNumber;
                    msg = "Error :" + ee.getMessage();
                    Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in SetupPush.registerInBackground.doInBackground(): " + ee.getMessage());
                }

                Utils.setPreferences_Integer(mContext, "KEY_GCM_REGISTRATION_RETRY_NUMBER", registrationRetryNumber);
                return msg;
            }

            @Override
            protected void onPostExecute(Object msg) {
                // msg starts with "Error" only after an exception. A null or empty regId also
                // routes to the log branch, so an empty ID is never stored.
                if (!msg.toString().startsWith("Error") && regId != null && !regId.isEmpty()) {
                    storeRegistrationId(mContext, regId);
                    sendRegistrationIdToBackend();
                }
                else {
                    Utils.saveToLog(LogTypeEnum.DEBUG, "SetupPush.registerInBackground.onPostExecute: " + msg.toString());
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Starts the upload service only when a member ID is known and the persisted upload counter is
     * below 6: values 0 through 5 allow a start, 6 or more block it. The counter is only read
     * here.
     */
    private void sendRegistrationIdToBackend() {

        int KEY_GCM_SEND_KEY_TO_SERVER_RETRY_NUMBER = Utils.getPreferences_Integer(mContext, "KEY_GCM_SEND_KEY_TO_SERVER_RETRY_NUMBER", 0);
        Utils.saveToLog(LogTypeEnum.DEBUG, "SetupPush.sendRegistrationIdToBackend: mUserID = " + mUserID  + "; KEY_GCM_SEND_KEY_TO_SERVER_RETRY_NUMBER = " + KEY_GCM_SEND_KEY_TO_SERVER_RETRY_NUMBER);

        if (!mUserID.equals("")  &&  KEY_GCM_SEND_KEY_TO_SERVER_RETRY_NUMBER < 6)  {
            mContext.startService(new Intent(mContext, AndroidSendAppKeyService.class));
        }
    }

    /**
     * Saves the ID and the current version code together so getRegistrationId can later tell
     * whether the ID belongs to this build.
     */
    private void storeRegistrationId(Context context, String regId) {

        int appVersion = getAppVersion(mContext);

        Utils.setPreferences_String(context, AppRegIDKEY, regId);
        Utils.setPreferences_Integer(context, PROPERTY_APP_VERSION, appVersion);
    }

    /**
     * Returns "" when no ID is stored. If the stored version differs from the current one, the ID
     * is cleared in preferences and "" is returned; for example, stored 12 and current 13 gives
     * "". A missing version defaults to Integer.MIN_VALUE, which differs from any positive version
     * code, so that case is cleared too.
     */
    private static String getRegistrationId(Context context) {

        String registrationId = Utils.getPreferences_String(context, AppRegIDKEY, "");
        if (registrationId.equals("")) {
            Utils.saveToLog(LogTypeEnum.DEBUG, "SetupPush.getRegistrationId Registration not found. AppRegIDKEY is empty");
            return "";
        }

        int registeredVersion = Utils.getPreferences_Integer(context, PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            registrationId = "";
            Utils.setPreferences_String(context, AppRegIDKEY, registrationId);
        }

        return registrationId;
    }

    /**
     * A lookup failure is logged and rethrown as an unchecked exception, so callers get no
     * fallback value.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in SetupPush getAppVersion(): " + e.getMessage());
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
