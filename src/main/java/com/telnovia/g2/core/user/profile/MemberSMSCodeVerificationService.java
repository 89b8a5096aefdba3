/*
 * Verifies an SMS code and completes the member's sign-in, then stores club branding, audio and
 * member data. The phone number, password and code from the intent, plus stored name and e-mail,
 * go to the server, which returns the member profile. A 60-second CountDownTimer built in onCreate
 * guards that call. If the timer finishes first, it clears doContinue and sets the timeout text,
 * so every later step is skipped. After a successful login the service stores the profile,
 * registers terms acceptance, fetches club info, downloads images and audio into the app's file
 * root, and then loads vehicles and preferred functions. Each run ends with one broadcast of
 * resultTxt.
 */
package com.telnovia.g2.core.user.profile;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CountDownTimer;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.FileSystem;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MemberSMSCodeVerificationService extends IntentService {
    public static final String ACTION_MEMBER_VERIFY_SMS_CODE = "ACTION_MEMBER_VERIFY_SMS_CODE";
    public static final String MEMBER_VERIFY_SMS_CODE_MESSAGE_RESULT = "MEMBER_VERIFY_SMS_CODE_MESSAGE_RESULT";
    private TelnoviaClient fpc = null;
    /**
     * Fields keep their values between intents until reassigned; resultTxt is the text finally
     * broadcast.
     */
    String phoneNum = "", memberID = "", memberPassword = "", smsCode = "", firstName = "", lastName = "", eMail = "", resultTxt = "";
    /**
     * Built once per service instance and reused: started before the server call, cancelled after
     * it and in onDestroy.
     */
    CountDownTimer countDownTimer = null;
    /**
     * Volatile because the timer, created in onCreate, runs onFinish on the main thread, while
     * onHandleIntent reads the flag on the worker thread.
     */
    volatile boolean doContinue = true;

    public MemberSMSCodeVerificationService() {
        super("MemberSMSCodeVerificationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 60 * 1000 = 60000 ms in total with 1000 ms ticks; the ticks do nothing and only onFinish
        // has an effect.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            public void onTick(long l) {
            }

            public void onFinish() {
                // Timeout text set before the flag is cleared, so a skipped run still reports why.
                resultTxt = getString(R.string.common_connection_timeout);
                doContinue = false;
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Cancelling here keeps onFinish from firing after the service has been destroyed.
            if (countDownTimer != null)
                countDownTimer.cancel();
        } catch (Exception e) {
        }
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                // Absent extras give null values, which are passed on as they are.
                phoneNum = intent.getStringExtra("CLUB_MEMBER_PHONE_NUMBER");
                memberID = intent.getStringExtra("KEY_CLUB_MEMBER_GUID");
                memberPassword = intent.getStringExtra("KEY_CLUB_MEMBER_PASSWORD");
                smsCode = intent.getStringExtra("SMS_CODE");
            }

            // Encoded with Uri.encode before sending, so reserved characters survive; for example
            // "Anna Maria" becomes "Anna%20Maria".
            firstName = Utils.getPreferences_String(this, "KEY_CLUB_MEMBER_FIRST_NAME", "");
            lastName = Utils.getPreferences_String(this, "KEY_CLUB_MEMBER_LAST_NAME", "");
            eMail = Utils.getPreferences_String(this, "KEY_CLUB_MEMBER_EMAIL", "");

            Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSMSCodeVerificationService.onHandleIntent() started. Phone number: " + phoneNum);

            if (Utils.isConnected) {
                fpc = Utils.getTelnoviaClient(this);

                if (fpc != null) {
                    try {

                        // Started just before the blocking call, so the 60-second limit covers
                        // that call, and cancelled once it returns.
                        doContinue = true;
                        countDownTimer.start();

                        // The call blocks on the worker thread; a null profile is handled below as
                        // a failed confirmation.
                        Utils.memberProfileObject = fpc.setSmsKeyAndOsByPhoneNum(phoneNum, memberPassword,
                                smsCode, Uri.encode(firstName), Uri.encode(lastName), Uri.encode(eMail),
                                "ANDROID");
                        countDownTimer.cancel();
                    } catch (Exception ex) {
                        // When doContinue is still true this text does not reach the broadcast:
                        // the null profile leads to the failed-confirmation text below.
                        resultTxt = ex.getMessage();
                        // The failed call gave no profile, so an earlier one is not used below.
                        Utils.memberProfileObject = null;
                        if (countDownTimer != null) {
                            // Cancelled on failure so the failed text sent below is not
                            // overwritten by the timeout text.
                            countDownTimer.cancel();
                        }
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION MemberSMSCodeVerificationService.onHandleIntent(): fpc.SetSmsKey: " + ex.getMessage());
                    }

                    // False only when the timer finished first; resultTxt then holds the timeout
                    // text and no sign-in step runs.
                    if (doContinue) {
                        if (Utils.memberProfileObject != null) {
                            // Only the GUID is saved before login; the profile JSON and the
                            // registered flag are saved only after login succeeds.
                            Utils.setPreferences_String(this, "KEY_CLUB_MEMBER_GUID", Utils.memberProfileObject.ID);

                            String result = fpc.versionLogin(Utils.memberProfileObject.ID, memberPassword, "", "3.0.89.07");
                            if (result.equals("")) {
                                // Set first, so failures in the later optional steps, which are
                                // each caught locally, leave the success text in place.
                                resultTxt = getString(R.string.member_sms_code_confirm_sucess);
                                Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSMSCodeVerificationService.onHandleIntent(): fpc.Login success. new sessionID: " + fpc.getSessionID());

                                Utils.setPreferences_String(this, "KEY_MEMBER_PROFILE_OBJECT", GSONUtilsClass.objectToString(Utils.memberProfileObject));
                                Utils.setPreferences_Boolean(this, "KEY_CLUB_MEMBER_IS_REGISTERED", true);

                                Utils.setUserInfoToServer(Utils.memberProfileObject, this);

                                try {
                                    Utils.clubInfoForMember = fpc.getClubInfoForMember();
                                } catch (Exception e) {
                                    Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION getClubInfoForMember: " + e.getMessage());
                                    Utils.clubInfoForMember = null;
                                }

                                try {
                                    // Acceptance failures are only logged and do not change the
                                    // result sent to the requester.
                                    String result1 = fpc.setIsAcceptedTermsOfUseForUser(true);
                                    if (result1.equals(""))
                                        Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSMSCodeVerificationService.onHandleIntent(): Terms Of Use Acceptance registered on server");
                                    else
                                        Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSMSCodeVerificationService.onHandleIntent(): Terms Of Use Acceptance NOT registered on server: " + result1);
                                } catch (Exception e) {
                                    Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION SetIsAcceptedTermsOfUseForUser: " + e.getMessage());
                                }

                                Utils.initDeviceParams(this);
                                Utils.registerToGcmIfNeeded(this);

                                if (Utils.clubInfoForMember != null) {
                                    FileSystem fs = new FileSystem(this);
                                    // Initialises the root path before getRootPathTelnovia() is
                                    // used to build the file paths below.
                                    fs.initRootPath();

                                    try {
                                        // Each asset is fetched in its own try, so one failed
                                        // download does not stop the others. The decoded bitmap
                                        // goes into a Utils static and is saved as a PNG only when
                                        // decoding gave a non-null image.
                                        if (!UtilsCommon.isEmpty(Utils.clubInfoForMember.ClubLogo)) {
                                            InputStream in = (new URL(Utils.clubInfoForMember.ClubLogo)).openStream();
                                            Utils.CLUB_LOGO_BITMAP = BitmapFactory.decodeStream(in);
                                            in.close();
                                            if (Utils.CLUB_LOGO_BITMAP != null)
                                                Utils.saveBitmapToFile(fs.getRootPathTelnovia() + "ClubLogo.png", Utils.CLUB_LOGO_BITMAP);
                                        }
                                    } catch (Exception e) {
                                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION   clubInfoForMember.ClubLogo: " + e.getMessage());
                                        e.printStackTrace();
                                    }

                                    try {
                                        // Same pattern as the club logo, for the browser logo.
                                        if (!UtilsCommon.isEmpty(Utils.clubInfoForMember.BrowserLogo)) {
                                            InputStream in = (new URL(Utils.clubInfoForMember.BrowserLogo)).openStream();
                                            Utils.HAMBURGER_CLUB_ICON_BITMAP = BitmapFactory.decodeStream(in);
                                            in.close();
                                            if (Utils.HAMBURGER_CLUB_ICON_BITMAP != null)
                                                Utils.saveBitmapToFile(fs.getRootPathTelnovia() + "BrowserLogo.png", Utils.HAMBURGER_CLUB_ICON_BITMAP);
                                        }
                                    } catch (Exception e) {
                                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION   clubInfoForMember.BrowserLogo: " + e.getMessage());
                                        e.printStackTrace();
                                    }

                                    try {
                                        // Same pattern, for the splash screen image.
                                        if (!UtilsCommon.isEmpty(Utils.clubInfoForMember.SplashScreenLink)) {
                                            InputStream in = (new URL(Utils.clubInfoForMember.SplashScreenLink)).openStream();
                                            Utils.CLUB_SPLASHSCREEN_BITMAP = BitmapFactory.decodeStream(in);
                                            in.close();
                                            if (Utils.CLUB_SPLASHSCREEN_BITMAP != null)
                                                Utils.saveBitmapToFile(fs.getRootPathTelnovia() + "SplashScreenLink.png", Utils.CLUB_SPLASHSCREEN_BITMAP);
                                        }
                                    } catch (Exception e) {
                                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION   clubInfoForMember.SplashScreenLink: " + e.getMessage());
                                        e.printStackTrace();
                                    }

                                    try {
                                        // The target path is the root path, then
                                        // Utils.CLUB_NAME_AUDIO_FILE_NAME, then ".mp3".
                                        String clubNameAudioFile = fs.getRootPathTelnovia() + Utils.CLUB_NAME_AUDIO_FILE_NAME + ".mp3";
                                        if (!UtilsCommon.isEmpty(Utils.clubInfoForMember.tripStartMessageAudioURL)) {
                                            HttpURLConnection ucon = null;
                                            URL url = new URL(Utils.clubInfoForMember.tripStartMessageAudioURL);
                                            URLConnection urlConnection = url.openConnection();

                                            // Only HTTP connections, including HTTPS as a
                                            // subclass, are downloaded; other URL schemes leave
                                            // ucon null and the audio is skipped.
                                            if (urlConnection instanceof HttpURLConnection) {
                                                ucon = (HttpURLConnection) urlConnection;
                                            }

                                            if (ucon != null) {
                                                ucon.getContentLength();
                                                InputStream inputStream = ucon.getInputStream();
                                                FileOutputStream fileOutput = new FileOutputStream(clubNameAudioFile);

                                                int next = -1;
                                                // Copies in 1024-byte chunks, writing exactly the
                                                // count each read returns until read gives -1.
                                                byte[] bytes = new byte[1024];
                                                // Lets the finally block tell a finished copy from
                                                // an exception. On an exception, the partial file is
                                                // closed and deleted, so the existence check below
                                                // never picks up a truncated file.
                                                boolean complete = false;
                                                try {
                                                    while ((next = inputStream.read(bytes)) != -1) {
                                                        fileOutput.write(bytes, 0, next);
                                                    }
                                                    fileOutput.flush();
                                                    fileOutput.close();
                                                    complete = true;
                                                } finally {
                                                    if (!complete) {
                                                        fileOutput.close();
                                                        new File(clubNameAudioFile).delete();
                                                    }
                                                    // The network stream is closed whether or not the
                                                    // copy finished.
                                                    inputStream.close();
                                                }

                                                if (new File(clubNameAudioFile).exists()) {
                                                    // The stream is kept in Utils.fis because the stored
                                                    // descriptor is only valid while the stream is open.
                                                    if (Utils.fis != null)
                                                        Utils.fis.close();
                                                    Utils.fis = new FileInputStream(clubNameAudioFile);
                                                    Utils.CLUB_NAME_AUDIO_FILE_DESCRIPTOR = Utils.fis.getFD();
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION   clubInfoForMember.tripStartMessageAudioURL(): " + e.getMessage());
                                    }

                                    // The club info JSON is saved after the downloads, whether or
                                    // not they succeeded.
                                    Utils.setPreferences_String(this, "KEY_CLUB_PROFILE_OBJECT", GSONUtilsClass.objectToString(Utils.clubInfoForMember));
                                }

                                Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSMSCodeVerificationService.doSignIn() success. new sessionID: " + fpc.getSessionID());
                                // Runs after every successful login, whether or not club info
                                // arrived.
                                Utils.getMemberVehiclesFromServer(this);
                                Utils.getMemberPreferredFunctionsContractFromServer(this);

                            } else {
                                // Login returned error text; the requester gets the generic failed
                                // text, and the login text goes only to the log.
                                resultTxt = getString(R.string.member_sms_code_confirm_failed);
                                Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSMSCodeVerificationService.onHandleIntent() failed: " + result);
                            }
                        } else {
                            resultTxt = getString(R.string.member_sms_code_confirm_failed);
                            Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSMSCodeVerificationService.onHandleIntent() failed: Utils.memberProfileObject = null");
                        }
                    }
                } else {
                    Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSMSCodeVerificationService.onHandleIntent(): fpc = null");
                    // A missing client is reported as an internet error.
                    resultTxt = getString(R.string.internet_error);
                }
            } else {
                Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSMSCodeVerificationService.onHandleIntent(): Phone not connected. cannot process queue");
                resultTxt = getString(R.string.internet_error);
            }
            // If an exception is caught below, its text is sent.
            sendBroadcastToRequester(ACTION_MEMBER_VERIFY_SMS_CODE, resultTxt);

        } catch (Exception e) {
            // toString() stands in when the message is null, so the broadcast never carries null
            // from here.
            resultTxt = e.getMessage() != null ? e.getMessage() : e.toString();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION MemberSMSCodeVerificationService.onHandleIntent(): " + e.getMessage());
            sendBroadcastToRequester(ACTION_MEMBER_VERIFY_SMS_CODE, resultTxt);
        }
    }

    /**
     * Every broadcast uses the same extra key, whatever the outcome.
     */
    private void sendBroadcastToRequester(String action, String message) {
        Intent intent = new Intent(action);
        intent.putExtra(MEMBER_VERIFY_SMS_CODE_MESSAGE_RESULT, message);
        sendBroadcast(intent);
    }
}
