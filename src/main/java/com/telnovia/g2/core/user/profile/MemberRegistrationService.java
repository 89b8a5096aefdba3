/*
 * Registers a club member from a registration token, on the IntentService worker thread. The token
 * comes from the intent. A password is reused from preferences, or created and stored on first
 * use. The server is asked for the member's profile by token, and on success the profile is
 * persisted, the member logs in, and club info is fetched and stored. Results go out as
 * broadcasts: a login error on the sign-in action, then one final message on the register action.
 * The fetched profile and club info are kept in the static fields Utils.memberProfileObject and
 * Utils.clubInfoForMember.
 */
package com.telnovia.g2.core.user.profile;

import android.app.IntentService;
import android.content.Intent;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.Utils;

public class MemberRegistrationService extends IntentService {
    /**
     * Client obtained from Utils for each handled intent; while it is null, none of the server
     * steps run.
     */
    private TelnoviaClient fpc = null;
    /**
     * Action of the final broadcast. Its extra holds the success text, exception text, the
     * connection-error text, or an empty string when nothing set a message.
     */
    public static final String ACTION_REGISTER_MEMBER = "ACTION_REGISTER_MEMBER";
    public static final String REGISTER_MEMBER_MESSAGE_RESULT = "REGISTER_MEMBER_MESSAGE_RESULT";
    /**
     * Action sent only when login returns non-empty text; that text travels under
     * ACTION_REGISTER_MEMBER_SIGN_IN_RESULT, and the register broadcast still follows.
     */
    public static final String ACTION_REGISTER_MEMBER_SIGN_IN = "ACTION_REGISTER_MEMBER_SIGN_IN";
    public static final String ACTION_REGISTER_MEMBER_SIGN_IN_RESULT = "ACTION_REGISTER_MEMBER_SIGN_IN_RESULT";
    /**
     * IntentService handles one intent at a time, so these are overwritten per intent; a null
     * intent leaves the previous values in place.
     */
    String regToken = "", memberPassword = "";

    public MemberRegistrationService() {
        super("MemberRegistrationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                regToken = intent.getStringExtra("KEY_REG_TOKEN");
                // The password lives in preferences across runs, so later registrations log in
                // with the same one.
                memberPassword = Utils.getPreferences_String(this, "KEY_CLUB_MEMBER_PASSWORD", "");
                if (memberPassword.equals("")) {
                    // Generated only when none is stored, with 10 passed as the argument. It is
                    // read back afterwards so the in-memory copy equals what was saved.
                    Utils.setPreferences_String(this, "KEY_CLUB_MEMBER_PASSWORD", Utils.generatePassword(10));
                    memberPassword = Utils.getPreferences_String(this, "KEY_CLUB_MEMBER_PASSWORD", "");
                }
            }

            Utils.saveToLog(LogTypeEnum.DEBUG, "MemberRegistrationService.onHandleIntent() started. regToken: " + regToken);
            String message = "";
            // Set before the client is obtained below, so every run starts with the active URL
            // preference pointing at the production value.
            Utils.setPreferences_String(this, Utils.API_ACTIVE_URL, Utils.API_URL_PRODUCTION);

            if (Utils.isConnected) {
                fpc = Utils.getTelnoviaClient(this);

                if (fpc != null) {
                    try {
                        Utils.memberProfileObject = fpc.getUserByRegToken(regToken, memberPassword);
                    } catch (Exception ex) {
                        // Keeps the exception text as the final message, and clearing the profile
                        // skips the login branch.
                        message = ex.getMessage();
                        Utils.memberProfileObject = null;
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION MemberRegistrationService.onHandleIntent(): fpc.GetUserByRegToken() " + ex.getMessage());
                    }

                    if (Utils.memberProfileObject != null) {
                        // Stored before login, so the GUID, profile JSON and registered flag
                        // remain saved even if login fails.
                        Utils.setPreferences_String(this, "KEY_CLUB_MEMBER_GUID", Utils.memberProfileObject.ID);
                        Utils.setPreferences_String(this, "KEY_MEMBER_PROFILE_OBJECT", GSONUtilsClass.objectToString(Utils.memberProfileObject));
                        Utils.setPreferences_Boolean(this, "KEY_CLUB_MEMBER_IS_REGISTERED", true);

                        // The code treats an empty return as success and any other text as the
                        // error to report.
                        String result = fpc.versionLogin(Utils.memberProfileObject.ID, memberPassword, "", "3.0.89.07");
                        if (result.equals("")) {
                            Utils.saveToLog(LogTypeEnum.DEBUG, "MemberRegistrationService.onHandleIntent(): fpc.Login success. new sessionID: " + fpc.getSessionID());
                            // These follow only a successful login, in this order.
                            Utils.initDeviceParams(this);
                            Utils.registerToGcmIfNeeded(this);
                            Utils.setUserInfoToServer(Utils.memberProfileObject, this);

                            try {
                                Utils.clubInfoForMember = fpc.getClubInfoForMember();
                            } catch (Exception e) {
                                // A club-info failure leaves its exception text as the final
                                // message.
                                message = e.getMessage();
                                Utils.clubInfoForMember = null;
                            }

                            if (Utils.clubInfoForMember != null) {
                                Utils.setPreferences_String(this, "KEY_CLUB_PROFILE_OBJECT", GSONUtilsClass.objectToString(Utils.clubInfoForMember));
                                // Success text is set only when club info arrived; otherwise the
                                // message stays empty or holds exception text.
                                message = getString(R.string.member_registered_confirm_success);
                            }
                        } else {
                            Utils.saveToLog(LogTypeEnum.DEBUG, "MemberRegistrationService.onHandleIntent() failed: " + result);
                            // Here the message is normally still empty, because a profile arrived
                            // without an exception, so the register broadcast carries "".
                            sendBroadcastToRequester(ACTION_REGISTER_MEMBER_SIGN_IN, ACTION_REGISTER_MEMBER_SIGN_IN_RESULT, result);
                        }
                    } else {
                        Utils.saveToLog(LogTypeEnum.DEBUG, "MemberRegistrationService.onHandleIntent() failed: Utils.memberProfileObject = null: " + message);
                    }
                } else {
                    Utils.saveToLog(LogTypeEnum.DEBUG, "MemberRegistrationService.onHandleIntent(): fpc = null");
                }
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "MemberRegistrationService.onHandleIntent(): Phone not connected. cannot process queue");
                message = getString(R.string.internet_error);
            }

            // Sent on every path except when an exception reaches the outer catch; then the
            // catch sends the reply.
            sendBroadcastToRequester(ACTION_REGISTER_MEMBER, REGISTER_MEMBER_MESSAGE_RESULT, message);
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION MemberRegistrationService.onHandleIntent(): " + e.getMessage());
            // Exception text reported on the register action; if getMessage() is null, the extra
            // is null.
            sendBroadcastToRequester(ACTION_REGISTER_MEMBER, REGISTER_MEMBER_MESSAGE_RESULT, e.getMessage());
        }
    }

    /**
     * Builds an intent with one string extra and sends an unrestricted broadcast, so any receiver
     * registered for the action gets it.
     */
    private void sendBroadcastToRequester(String action, String key, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        sendBroadcast(intent);
    }
}
