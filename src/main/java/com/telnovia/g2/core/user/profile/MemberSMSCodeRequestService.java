/*
 * Asks the server to send an SMS code to a phone number for the current club, on the IntentService
 * worker thread. The phone number comes from the intent. Each handled intent ends in exactly one
 * broadcast, whose result is empty on success and otherwise holds the server's text, exception
 * text, or the connection-error text.
 */
package com.telnovia.g2.core.user.profile;

import android.app.IntentService;
import android.content.Intent;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class MemberSMSCodeRequestService extends IntentService {
    public static final String ACTION_MEMBER_REQUEST_SMS_CODE = "ACTION_MEMBER_REQUEST_SMS_CODE";
    public static final String MEMBER_REQUEST_SMS_CODE_MESSAGE_RESULT = "MEMBER_REQUEST_SMS_CODE_MESSAGE_RESULT";
    private TelnoviaClient fpc = null;
    /**
     * Fields outlive a single intent; each run reassigns result on every path before it is
     * broadcast.
     */
    String phoneNum = "", memberPassword = "", result = "";

    public MemberSMSCodeRequestService() {
        super("MemberSMSCodeRequestService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                // Null when the extra is absent; it is passed to the server unchanged.
                phoneNum = intent.getStringExtra("CLUB_MEMBER_PHONE_NUMBER");
                memberPassword = intent.getStringExtra("KEY_CLUB_MEMBER_PASSWORD");
            }

            Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSMSCodeRequestService.onHandleIntent() started. Phone number: " + phoneNum);

            if (Utils.isConnected) {
                fpc = Utils.getTelnoviaClient(this);

                if (fpc != null) {
                    try {
                        // The club is chosen by Utils.CURRENT_CLUB_ID. An empty return is treated
                        // as success.
                        result = fpc.getSmsKeyByPhoneNum(phoneNum, Utils.CURRENT_CLUB_ID);
                    } catch (Exception ex) {
                        // Falls back to toString() when the message is null, so result is never
                        // null and is treated as a failure below.
                        result = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in MemberSMSCodeRequestService.onHandleIntent(): fpc.GetSmsKey: " + ex.getMessage());
                    }

                    // With the literal first, a null result does not throw and counts as a
                    // failure.
                    if ("".equals(result))
                        Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSMSCodeRequestService.onHandleIntent(): SMS code request OK");
                    else {
                        Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSMSCodeRequestService.onHandleIntent(): SMS code request failed");
                    }
                } else {
                    Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSMSCodeRequestService.onHandleIntent(): fpc = null");
                    // A missing client is reported to the requester as an internet error.
                    result = getString(R.string.internet_error);
                }
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSMSCodeRequestService.onHandleIntent(): Phone not connected. cannot process queue");
                result = getString(R.string.internet_error);
            }
            // The broadcast carries an empty string on success and error text otherwise. If an
            // exception is caught below, its text is sent.
            sendBroadcastToRequester(ACTION_MEMBER_REQUEST_SMS_CODE, result);
        } catch (Exception e) {
            // Same null fallback as above, so the requester always gets a non-null string.
            result = e.getMessage() != null ? e.getMessage() : e.toString();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION MemberSMSCodeRequestService.onHandleIntent(): " + e.getMessage());
            sendBroadcastToRequester(ACTION_MEMBER_REQUEST_SMS_CODE, result);
        }
    }

    /**
     * Every broadcast uses the same extra key, so receivers read one key for both success and
     * failure.
     */
    private void sendBroadcastToRequester(String action, String message) {
        Intent intent = new Intent(action);
        intent.putExtra(MEMBER_REQUEST_SMS_CODE_MESSAGE_RESULT, message);
        sendBroadcast(intent);
    }
}
