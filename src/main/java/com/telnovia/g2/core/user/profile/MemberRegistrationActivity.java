/*
 * Runs member registration in two steps, first collecting a phone number, optional names and
 * email, a club choice and acceptance of terms, then verifying an SMS code. The club list is
 * requested from GetListOfClubsService as soon as the activity is created, under a 35-second timer
 * that ends the activity if no list arrives. Submitting starts MemberSMSCodeRequestService. A
 * six-digit code, whether typed, replayed from Utils.lastTokenSMS or broadcast on SMS arrival, is
 * sent to MemberSMSCodeVerificationService after a one-second delay. All service replies come back
 * as broadcasts to the inner receiver, which is registered only between onResume and onPause and
 * ends the activity with a result code. State is shared with other screens through static Utils
 * fields (club lists, logo map, current club ID, terms link) and stored preferences.
 */
package com.telnovia.g2.core.user.profile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovia.g2.core.DemoTripsCreateService;
import com.telnovia.g2.core.DevSelectionActivity;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.club.info.ClubInfoDTO;
import com.telnovia.g2.core.club.info.GetClubTermsOfUseService;
import com.telnovia.g2.core.club.info.GetListOfClubsService;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.MetricTypes;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubInfoForMemberContract;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Registration activity that collects user information (phone number, name, email)
 * then receives sms code on the phone and checks if the code is correct.
 */
public class MemberRegistrationActivity extends Activity {

    /**
     * Set to this activity in onCreate; the listeners, the receiver and doVerifyRegistrationCode
     * use it for preferences and for starting services.
     */
    public Context context = null;

    /**
     * Registered in onResume and unregistered in onPause, so a broadcast sent while the activity
     * is paused, including the timeout, does not reach it.
     */
    private MemberRegistrationActivityReceiver myActivityReceiver = new MemberRegistrationActivityReceiver();
    Button btnSubmitMemberRegistration = null;
    Button btnCancel = null;
    TextView tvPhoneCountryCode = null;
    EditText etPhoneNumber = null;
    EditText etFirstName = null;
    EditText etLastName = null;
    EditText etEMail = null;
    ProgressBar requestProgressBar = null;
    EditText etSMSCodeVerify = null;
    CheckBox cbAcceptTerms = null;
    /**
     * The submit button's background as it was at creation; decideIfToEnableRegistration puts it
     * back each time it enables the button.
     */
    Drawable btnSubmitBackground = null;
    TextView tvTermsLink = null;
    TextView tvClubRegulationsLink = null;
    TextView tvMessageToMember = null;
    LinearLayout laTermsAndRegulationsLink = null;

    ImageView ivBlue = null;
    ImageView ivGreen = null;
    ImageView ivRed = null;
    ImageView ivYellow = null;


    /**
     * Counts taps on the green image. The counter is never reset, so the third tap and every tap
     * after it open the developer selection screen.
     */
    int devBackDoorClickCounter = 0;
    int devBackDoorClicksNeeded = 3;

    /**
     * Counts taps on the yellow image against Utils.TRAINING_MODE_CLICKS_NEEDED. Like the
     * developer counter, it is never reset once the threshold is reached.
     */
    int trainingModeClickCounter = 0;
    /**
     * Gate for the code field's text watcher. It is cleared after the first six-digit broadcast
     * and before an incoming code is written into the field, so a programmatic setText cannot
     * start a second broadcast and verification round.
     */
    boolean isCodeEnteredManualy = true;


    Spinner garageListSpinner = null;

    /**
     * Null until a club list has been parsed; the logo task calls notifyDataSetChanged on it.
     */
    SpinnerGarageAdapter spinnerAdapter;
    LayoutInflater inflater = null;

    /**
     * Agreement link of the club selected last. The regulations click listener reads it when
     * tapped, so it always opens the current club's link.
     */
    String MemberAgreementLink = "";

    /**
     * Started by getClubsListServer and cancelled when the club list reply arrives; if it runs
     * out, onFinish broadcasts ACTION_TIMEOUT.
     */
    private CountDownTimer myServerWaitingTimer = null;
    ProgressBar spinnerPb  ;
    /**
     * Prefixed with the class name so this action cannot match one of the plain action names in
     * the receiver's filter.
     */
    public static final String ACTION_TIMEOUT = "MemberRegistrationActivity_"+"ACTION_TIMEOUT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // avoid always showing the keyboard when entering this activity
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        context = this;


        setContentView(R.layout.ask_to_register_dialog_layout);
        setTitle(getString(R.string.member_ask_sms_submit_title).toUpperCase());

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Parent layout of the club spinner and of its loading progress bar; both views are looked
        // up inside it.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.spinerAndProgressBarLayout);

        laTermsAndRegulationsLink = (LinearLayout)    findViewById(R.id.laTermsAndRegulationsLink);

        spinnerPb = (ProgressBar)  layout.findViewById(R.id.spinnerPb);;
        // Runs 35000 ms with 1000 ms ticks; only onFinish does any work.
        myServerWaitingTimer = new CountDownTimer( 35000, 1000) {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                Utils.saveToLog( LogTypeEnum.DEBUG, "MemberRegistrationActivity.CountDownTimer().onFinish()");
                // Hides the club list progress bar and broadcasts the timeout, which the receiver
                // turns into an error dialog and finish().
                spinnerPb.setVisibility(View.INVISIBLE);

                Intent intent = new Intent(ACTION_TIMEOUT);
                MemberRegistrationActivity.this.sendBroadcast( intent);
            }
        };



        // Stores the production API URL on every creation. The receiver compares this preference
        // with the development URLs to decide whether privacy clubs are listed.
        Utils.setPreferences_String(MemberRegistrationActivity.this, Utils.API_ACTIVE_URL, Utils.API_URL_PRODUCTION);
        // The service replies asynchronously. Its broadcast is handled once onResume has
        // registered the receiver, which happens after onCreate returns.
        getClubsListServer(context);


        garageListSpinner = (Spinner) layout.findViewById(R.id.garageListSpinner);
        btnSubmitMemberRegistration = (Button) findViewById(R.id.btnSubmitMemberRegistration);
        // Stays disabled until decideIfToEnableRegistration sees the terms checkbox checked and a
        // non-empty phone number.
        btnSubmitMemberRegistration.setEnabled(false);
        btnSubmitBackground = btnSubmitMemberRegistration.getBackground();
        tvPhoneCountryCode = (TextView) findViewById(R.id.tvPhoneCountryCode);

        // The label shows "+" followed by this ID. At submit the label text is prefixed to the
        // digits of the formatted number.
        String tempCountryID = Utils.getCountryIDByTelephonyManager(this);
        String tempCounytyCode = "+" + tempCountryID;

        tvPhoneCountryCode.setText(tempCounytyCode);
        etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
        // A red hint marks the phone number as required; the submit handler sets it again when the
        // field is found empty.
        etPhoneNumber.setHintTextColor(Color.RED);
        etPhoneNumber.setEnabled(true);

        etFirstName = (EditText) findViewById(R.id.etFirstName);

        etLastName = (EditText) findViewById(R.id.etLastName);
        etEMail = (EditText) findViewById(R.id.etEMail);
        requestProgressBar = (ProgressBar) findViewById(R.id.requestProgressBar);
        requestProgressBar.setVisibility(View.INVISIBLE);

        // Returning false lets the keyboard's default action run after the listener.
        etPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                etFirstName.setFocusable(true);

                return false;
            }
        });

        // Re-evaluates the submit button on every edit, so clearing the phone field disables it at
        // once.
        etPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                decideIfToEnableRegistration();
            }

            @Override
            public void afterTextChanged(Editable s) {
                decideIfToEnableRegistration();
            }
        });


        // Besides moving focusability on, this re-disables submit if the phone field is empty.
        etFirstName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                etLastName.setFocusable(true);
                if (etPhoneNumber.getText().toString().equals(""))
                    btnSubmitMemberRegistration.setEnabled(false);
                return false;
            }
        });

        etLastName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                etEMail.setFocusable(true);
                if (etPhoneNumber.getText().toString().equals(""))
                    btnSubmitMemberRegistration.setEnabled(false);
                return false;
            }
        });

        // The last field's keyboard action submits directly when the terms are accepted. Otherwise
        // the checkbox text turns red. cbAcceptTerms is assigned later in onCreate, but this
        // listener can only fire after onCreate returns.
        etEMail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (etPhoneNumber.getText().toString().equals(""))
                    btnSubmitMemberRegistration.setEnabled(false);

                if ( cbAcceptTerms.isChecked()){
                    btnSubmitMemberRegistration.performClick();
                    cbAcceptTerms.setTextColor( Color.BLACK);
                }
                else
                {
                    cbAcceptTerms.setTextColor( Color.RED);
                }

                return false;
            }
        });

        // The code field is shown from the start, so a member can type a code without waiting for
        // the SMS.
        etSMSCodeVerify = (EditText) findViewById(R.id.etSMSCodeVerify);
        etSMSCodeVerify.setVisibility(View.VISIBLE);
        etSMSCodeVerify.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The condition fires when the text length is exactly 6 and the flag is still set.
                // For example, typing the sixth digit broadcasts the code to the receiver, which
                // schedules verification. Because the flag is then cleared, deleting a digit and
                // typing it again does not send a second request.
                if ((etSMSCodeVerify.getText().toString().length() == 6) && (isCodeEnteredManualy == true)) {
                    sendBroadcastToSelf(etSMSCodeVerify.getText().toString());
                    isCodeEnteredManualy = false;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Records the member as not registered and returns RESULT_CANCELED, the same
                // outcome as the back button.
                Utils.setPreferences_Boolean(context, "KEY_CLUB_MEMBER_IS_REGISTERED", false);
                setResult(RESULT_CANCELED);

                Utils.saveToLog( LogTypeEnum.DEBUG, "Member cancelled registration");

                finish();
            }
        });

        btnSubmitMemberRegistration.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                etPhoneNumber.clearFocus();
                etFirstName.clearFocus();
                etLastName.clearFocus();
                etEMail.clearFocus();

                // Inputs are locked while the request runs. Only the phone field is re-enabled
                // below, and only when it is empty.
                etPhoneNumber.setEnabled(false);
                etFirstName.setEnabled(false);
                etLastName.setEnabled(false);
                etEMail.setEnabled(false);

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                boolean submitRegistrationOK = true;
                // The spinner position indexes Utils.clubInfoDTOArrayList directly, because the
                // adapter draws rows from the same list. A null list means no club list has been
                // loaded yet, and the submission is refused.
                int selectedClubPosition = garageListSpinner.getSelectedItemPosition();
                if (Utils.clubInfoDTOArrayList == null || selectedClubPosition < 0) {
                    submitRegistrationOK = false;
                } else if ( Utils.clubInfoDTOArrayList.get(selectedClubPosition).ClubName.equals(getString(R.string.default_item_select) )  ) {
                    garageListSpinner.performClick();
                    submitRegistrationOK = false;
                }

                // An empty phone number blocks the submission, and the phone field is unlocked for
                // editing.
                if (etPhoneNumber.getText().toString().equals("")) {
                    etPhoneNumber.setHintTextColor(Color.RED);
                    etPhoneNumber.setEnabled(true);
                    submitRegistrationOK = false;
                }

                if (submitRegistrationOK) {
                    requestProgressBar.setVisibility(View.VISIBLE);
                    // The terms controls are hidden and the progress bar is shown for the request;
                    // submit stays disabled until a reply ends the activity.
                    tvTermsLink.setVisibility(View.INVISIBLE);
                    tvClubRegulationsLink.setVisibility(View.INVISIBLE);
                    cbAcceptTerms.setVisibility(View.INVISIBLE);
                    laTermsAndRegulationsLink.setVisibility(View.GONE);
                    btnSubmitMemberRegistration.setEnabled(false);

                    Utils.saveToLog( LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_TERMS_OF_USE + ": " + String.valueOf(cbAcceptTerms.isChecked()));

                    // Drops one leading zero before formatting, for example "0123" becomes "123".
                    if (etPhoneNumber.getText().toString().startsWith("0", 0)) {
                        String tempPhoneNumber = etPhoneNumber.getText().toString();
                        etPhoneNumber.setText(tempPhoneNumber.substring(1));
                    }
                    String countryCode = Utils.getCountryID(context);


                    String phoneNumberStr = etPhoneNumber.getText().toString();

                    // format the number for the current country
                    String formattedNumberStr = phoneNumberStr;
                    // The two-argument formatNumber exists only from API 21; on older devices the
                    // raw text is used as is.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        formattedNumberStr = PhoneNumberUtils.formatNumber(phoneNumberStr, countryCode);
                    }

                    // formatNumber returns null when it cannot format the input. In that case
                    // phoneNumberStr stays the raw text without the country label. Otherwise only
                    // the digits are kept and prefixed with the label, for example "12-345"
                    // becomes the label text followed by "12345".
                    if (formattedNumberStr != null) {
                        etPhoneNumber.setText(formattedNumberStr);
                        // prefix with the country code, keeping digits only
                        phoneNumberStr = tvPhoneCountryCode.getText() + formattedNumberStr.replaceAll("[^0-9]", "");
                    }

                    // The result is stored under CLUB_MEMBER_PHONE_NUMBER.
                    // doVerifyRegistrationCode reads it back, so both requests send the same
                    // number.
                    String formattedPhoneNumber = Utils.formatPhoneNumber(context, phoneNumberStr);

                    Utils.setPreferences_String(context, "CLUB_MEMBER_PHONE_NUMBER", formattedPhoneNumber);
                    String firstName = etFirstName.getText().toString().trim();
                    String lastName = etLastName.getText().toString().trim();
                    String eMail = etEMail.getText().toString().trim();

                    // Names and email are stored trimmed; empty values are accepted, because only
                    // the phone number is checked.
                    Utils.setPreferences_String(context, "KEY_CLUB_MEMBER_FIRST_NAME", firstName);
                    Utils.setPreferences_String(context, "KEY_CLUB_MEMBER_LAST_NAME", lastName);
                    Utils.setPreferences_String(context, "KEY_CLUB_MEMBER_EMAIL", eMail);

                    btnSubmitMemberRegistration.setEnabled(false);
                    // Sends the phone number and the stored password. The reply arrives as an
                    // ACTION_MEMBER_REQUEST_SMS_CODE broadcast carrying
                    // MEMBER_REQUEST_SMS_CODE_MESSAGE_RESULT.
                    Intent intent = new Intent(context, MemberSMSCodeRequestService.class);
                    intent.putExtra("CLUB_MEMBER_PHONE_NUMBER", formattedPhoneNumber);
                    intent.putExtra("KEY_CLUB_MEMBER_PASSWORD", Utils.getPreferences_String(context, "KEY_CLUB_MEMBER_PASSWORD", ""));
                    context.startService(intent);

                    // Unlike onCreate, this sets the title without upper-casing it.
                    setTitle(context.getString(R.string.member_ask_sms_submit_title));

                }
            }
        });

        cbAcceptTerms = (CheckBox) findViewById(R.id.cbAcceptTerms);
        // Red text shows the terms are not yet accepted; the listener switches to black when
        // checked.
        cbAcceptTerms.setTextColor(Color.RED);
        cbAcceptTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (b == false)
                    cbAcceptTerms.setTextColor( Color.RED);
                else
                    cbAcceptTerms.setTextColor( Color.BLACK);

                // Checking or unchecking the box is one of the two inputs that decide whether
                // submit is enabled.
                decideIfToEnableRegistration();
            }
        });

        tvTermsLink = (TextView) findViewById(R.id.tvTermsLink);
        tvTermsLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                // Utils.TermsOfUseLink is filled by the receiver when the terms reply arrives.
                // Until then a tap opens nothing.
                if (UtilsCommon.isEmpty(Utils.TermsOfUseLink) == false) {
                    browserIntent.setData(Uri.parse(Utils.TermsOfUseLink));
                    startActivity(browserIntent);
                }
            }
        });

        // Turned back on by the receiver once a terms link has been received.
        tvTermsLink.setClickable( false);

        // The text, color, enabled state and click handler are set each time a real club is
        // selected in the spinner.
        tvClubRegulationsLink = (TextView) findViewById(R.id.tvClubRegulationsLink);


        // Shows the failure text for any non-empty SMS request result.
        tvMessageToMember = (TextView) findViewById(R.id.tvMessageToMember);

        ivBlue = (ImageView) findViewById(R.id.ivBlue);
        ivGreen = (ImageView) findViewById(R.id.ivGreen);
        ivRed = (ImageView) findViewById(R.id.ivRed);
        ivYellow = (ImageView) findViewById(R.id.ivYellow);

        ivGreen.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                devBackDoorClickCounter++;
                if (devBackDoorClickCounter >= devBackDoorClicksNeeded)
                    showDevSelection();
            }
        });

        ivYellow.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                trainingModeClickCounter++;
                if (trainingModeClickCounter >= Utils.TRAINING_MODE_CLICKS_NEEDED)
                    enableTrainingMode();
            }
        });
    }

    /**
     * Submit is enabled only when both conditions hold. Enabling also restores the background
     * saved in onCreate.
     */
    private void decideIfToEnableRegistration() {
        if (cbAcceptTerms.isChecked() == true &&!etPhoneNumber.getText().toString().equals("")) {
            btnSubmitMemberRegistration.setEnabled(true);
            btnSubmitMemberRegistration.setBackground(btnSubmitBackground);
        } else
            btnSubmitMemberRegistration.setEnabled(false);
    }

    /**
     * Reads Utils.CURRENT_CLUB_ID, so it must be called after a club has been chosen. The reply
     * comes back as ACTION_GET_CLUB_TERMS_OF_USE_FROM_SERVER.
     */
    public static void getTermsOfUseLinkFromServer(Context context) {

        Intent intent = new Intent(context, GetClubTermsOfUseService.class);
        intent.putExtra("CLUB_ID", Utils.CURRENT_CLUB_ID);
        context.startService(intent);
    }


    /**
     * Starts, or on a repeated call restarts, the timeout timer before requesting the list, so a
     * lost reply still ends in ACTION_TIMEOUT.
     */
    private void getClubsListServer(Context context) {

        if( myServerWaitingTimer != null)
        myServerWaitingTimer.start();

        Intent intent = new Intent(context, GetListOfClubsService.class);
        // The country ID is sent as the locale key; the list arrives as JSON in an
        // ACTION_GET_CLUB_LIST_OF_CLUBS_FROM_SERVER broadcast.
        intent.putExtra("CLUB_LOCALE_KEY", Utils.getCountryID(context));

        context.startService(intent);
    }


    /**
     * Sets the static flag and persists it under KEY_TRAINING_MODE, so it survives a restart, then
     * starts the demo trip service.
     */
    private void enableTrainingMode() {
        Utils.trainingMode = true;
        Utils.setPreferences_Boolean(this, "KEY_TRAINING_MODE", Utils.trainingMode);
        Toast.makeText(MemberRegistrationActivity.this, "Training mode enabled !!!", Toast.LENGTH_LONG).show();
        startService(new Intent(this, DemoTripsCreateService.class));
    }

    private void showDevSelection() {
        Intent intent = null;
        intent = new Intent(MemberRegistrationActivity.this, DevSelectionActivity.class);
        // Request code 111 is the one onActivityResult checks before reading the environment
        // choice.
        startActivityForResult(intent, 111);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Records the same not-registered state and cancel result as the cancel button.
        Utils.setPreferences_Boolean(context, "KEY_CLUB_MEMBER_IS_REGISTERED", false);
        setResult(RESULT_CANCELED);

        Utils.saveToLog( LogTypeEnum.DEBUG, "MemberRegistrationActivity.onBackPressed()");
        Utils.saveToLog( LogTypeEnum.DEBUG, "Member cancelled registration");

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Lists every action the receiver's switch handles; an action missing here would never
        // reach it.
        IntentFilter intentFilter = new IntentFilter("ACTION_MEMBER_REQUEST_SMS_CODE");
        intentFilter.addAction("ACTION_INCOMING_SMS_REGISTRATION_CODE");
        intentFilter.addAction("ACTION_MEMBER_VERIFY_SMS_CODE");
        intentFilter.addAction("ACTION_NO_INTERNET");
        intentFilter.addAction("ACTION_GET_CLUB_TERMS_OF_USE_FROM_SERVER");
        intentFilter.addAction("ACTION_GET_CLUB_LIST_OF_CLUBS_FROM_SERVER");
        intentFilter.addAction( ACTION_TIMEOUT);

        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // cannot reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(myActivityReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(myActivityReceiver, intentFilter);
        }

        // A code stored in Utils.lastTokenSMS while this screen was not listening is replayed
        // through the normal code path. The receiver clears it, so it is replayed only once.
        if (!Utils.lastTokenSMS.equals(""))
            sendBroadcastToSelf(Utils.lastTokenSMS);

        // If registration was already completed and saved, the activity closes immediately.
        Utils.memberIsAlreadyRegistered = Utils.getPreferences_Boolean(this, "KEY_CLUB_MEMBER_IS_REGISTERED", false);
        if (Utils.memberIsAlreadyRegistered) {
            finish();
        }
    }

    /**
     * Wraps a code in the same action an incoming SMS uses, so typed, replayed and received codes
     * all go through one receiver branch.
     */
    private void sendBroadcastToSelf(String token) {
        Intent intent = new Intent("ACTION_INCOMING_SMS_REGISTRATION_CODE");
        intent.putExtra("INCOMING_SMS_STRING", token);

        Utils.saveToLog( LogTypeEnum.DEBUG, "MemberRegistrationActivity.sendBroadcastToSelf(): ACTION_INCOMING_SMS_REGISTRATION_CODE");

        sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.saveToLog( LogTypeEnum.DEBUG, "MemberRegistrationActivity.onPause()");
        try {
            // unregisterReceiver throws if the receiver is not registered; the exception is caught
            // and only printed.
            if (myActivityReceiver != null)
                unregisterReceiver(myActivityReceiver);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Handles all service replies and internal broadcasts on the main thread, and most branches
     * end the activity with a distinct result code.
     */
    private class MemberRegistrationActivityReceiver extends BroadcastReceiver {

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        public void onReceive(Context context, Intent intent) {

            String strReturnedMsg;
            // A null action is mapped to "", which matches no case, so such an intent is ignored.
            switch ((intent.getAction()) != null ? intent.getAction() : "") {

                case "ACTION_NO_INTERNET":
                    Toast.makeText(context, getString(R.string.internet_error), Toast.LENGTH_LONG).show();
                    break;

                case "ACTION_MEMBER_REQUEST_SMS_CODE": // Response from MemberSMSCodeRequestService
                    strReturnedMsg = intent.getStringExtra("MEMBER_REQUEST_SMS_CODE_MESSAGE_RESULT");
                    // A missing result is treated as a timeout: result code 112 and finish.
                    if (strReturnedMsg == null) {
                        Utils.saveToLog( LogTypeEnum.DEBUG, getString(R.string.member_sms_code_request_failed) + ": " + "msg == null");
                        Toast.makeText(context, getString(R.string.common_connection_timeout), Toast.LENGTH_LONG).show();
                        MemberRegistrationActivity.this.setResult(112);
                        finish();
                        break;
                    }
                    // An empty result is the only outcome that keeps the activity open waiting for
                    // the code, and it leaves the member message unchanged.
                    if (strReturnedMsg.equals( "")){
                        Utils.clubInfoForMember = (ClubInfoForMemberContract) GSONUtilsClass.  stringToObject(strReturnedMsg, ClubInfoForMemberContract.class);
                    }
                    else if (strReturnedMsg.equals(getString(R.string.member_sms_code_confirm_failed))) {
                        Toast.makeText(context, getString(R.string.member_sms_code_confirm_failed), Toast.LENGTH_LONG).show();
                        Utils.saveToLog( LogTypeEnum.DEBUG, getString(R.string.member_sms_code_request_failed) + ": " + strReturnedMsg);
                        MemberRegistrationActivity.this.setResult(113);
                        finish();
                    } else if (strReturnedMsg.equals(getString(R.string.common_connection_timeout)))
                    {
                        Toast.makeText(context, getString(R.string.common_connection_timeout), Toast.LENGTH_LONG).show();
                        Utils.saveToLog( LogTypeEnum.DEBUG, getString(R.string.member_sms_code_request_failed) + ": " + strReturnedMsg);
                        MemberRegistrationActivity.this.setResult(112);
                        finish();
                    } else if (strReturnedMsg.equals(getString(R.string.internet_error)))
                    {
                        Toast.makeText(context, getString(R.string.internet_error), Toast.LENGTH_LONG).show();
                        Utils.saveToLog( LogTypeEnum.DEBUG, getString(R.string.member_sms_code_request_failed) + ": " + strReturnedMsg);
                        MemberRegistrationActivity.this.setResult(114);
                        finish();
                    }  else if ( strReturnedMsg.contains( "phone number already register to another club") )
                    {
                        Toast.makeText(context, getString( R.string.member_sms_code_duplicate_phone), Toast.LENGTH_LONG).show();
                        Utils.saveToLog( LogTypeEnum.DEBUG, getString(R.string.member_sms_code_duplicate_phone) + ": " + strReturnedMsg);
                        MemberRegistrationActivity.this.setResult(116);
                        finish();

                    } else {
                        Toast.makeText(context, getString(R.string.common_unknown_comm_error), Toast.LENGTH_LONG).show();
                        Utils.saveToLog( LogTypeEnum.DEBUG, getString(R.string.common_unknown_comm_error) + ": " + strReturnedMsg);

                        MemberRegistrationActivity.this.setResult(115);
                        finish();
                    }

                    // This runs after the branches above, since finish() does not return; every
                    // non-empty result is also written to the message view.
                    if( strReturnedMsg.equals("") == false) {
                        tvMessageToMember.setText(getString(R.string.member_sms_code_request_failed) + ": " + strReturnedMsg);
                    }
                    break;
                case "ACTION_INCOMING_SMS_REGISTRATION_CODE": // Broadcast received after getting an sms
                    String strSMSCode = intent.getStringExtra("INCOMING_SMS_STRING");
                    // Clears the pending code so onResume does not replay it again.
                    Utils.lastTokenSMS = "";
                    requestProgressBar.setVisibility(View.VISIBLE);
                    if (etSMSCodeVerify != null) {
                        etSMSCodeVerify.setVisibility(View.VISIBLE);
                        // The flag is cleared before setText, so the text watcher does not
                        // broadcast the same code back to this receiver.
                        isCodeEnteredManualy = false;
                        etSMSCodeVerify.setText(strSMSCode);
                        etSMSCodeVerify.setEnabled(true);
                    }

                    // With an empty code only mark the field, otherwise verify the code after a short delay
                    if (etSMSCodeVerify != null && etSMSCodeVerify.getText().toString().equals("")) {
                        etSMSCodeVerify.setHintTextColor(Color.RED);
                    } else {
                        // A one-thread scheduler runs verification 1000 ms later, off the main
                        // thread. shutdown() does not cancel it, because a
                        // ScheduledThreadPoolExecutor runs already scheduled delayed tasks after
                        // shutdown by default.
                        ScheduledExecutorService verifyExecutor = Executors.newScheduledThreadPool(1);
                        verifyExecutor.schedule(new Runnable() {
                            @Override
                            public void run() {
                                doVerifyRegistrationCode();
                            }
                        }, 1000, TimeUnit.MILLISECONDS);
                        verifyExecutor.shutdown();
                    }
                    break;
                case "ACTION_MEMBER_VERIFY_SMS_CODE": // Response from MemberSMSCodeVerificationService
                    strReturnedMsg = intent.getStringExtra("MEMBER_VERIFY_SMS_CODE_MESSAGE_RESULT");
                    // On success the toast depends on the profile: stage 2 shows the new-member
                    // welcome, with " " + the "to" text + " " + the club name appended when club
                    // info exists. Any other stage uses Utils.getRegisterFromAppMessage.
                    if (strReturnedMsg.equals(getString(R.string.member_sms_code_confirm_sucess))) {
                        StringBuilder message = new StringBuilder();
                        if (Utils.memberProfileObject != null && Utils.memberProfileObject.StageID == 2) {
                            message.append(getString(R.string.member_new_register_welcome));
                            if (Utils.clubInfoForMember != null) {
                                message.append( " " + getString(R.string.member_new_register_welcome_to) + " " + Utils.clubInfoForMember.ClubName);
                            }
                        }
                        else {
                            message.append( Utils.getRegisterFromAppMessage(MemberRegistrationActivity.this));
                        }
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        MemberRegistrationActivity.this.setResult(RESULT_OK);
                        finish();
                    } else {


                        // Failures use the same result codes as the SMS request branch. Any other
                        // text leaves the activity open with the progress bar hidden.
                        if (strReturnedMsg.equals(getString(R.string.member_sms_code_confirm_failed))) {
                            Toast.makeText(context, getString(R.string.member_sms_code_confirm_failed), Toast.LENGTH_LONG).show();
                            MemberRegistrationActivity.this.setResult(113);
                            finish();
                        } else if (strReturnedMsg.equals(getString(R.string.common_connection_timeout))) {
                            Toast.makeText(context, getString(R.string.common_connection_timeout), Toast.LENGTH_LONG).show();
                            MemberRegistrationActivity.this.setResult(112);
                            finish();
                        } else if (strReturnedMsg.equals(getString(R.string.internet_error))) {
                            Toast.makeText(context, getString(R.string.internet_error), Toast.LENGTH_LONG).show();
                            MemberRegistrationActivity.this.setResult(114);
                            finish();
                        }
                    }
                    requestProgressBar.setVisibility(View.INVISIBLE);

                    break;
                case "ACTION_GET_CLUB_TERMS_OF_USE_FROM_SERVER": // Response from GetClubTermsOfUseService
                    strReturnedMsg = intent.getStringExtra("EXTRA_CLUB_TERMS_OF_USE_FROM_SERVER");
                    // A null or empty reply, or the internet error text, counts as failure; the
                    // terms link then stays unclickable.
                    if( strReturnedMsg == null || strReturnedMsg.equals("") || strReturnedMsg.equals(getString(R.string.internet_error)) )
                    {
                        Utils.saveToLog( LogTypeEnum.DEBUG, "Error retrieving MainMessagesQueue.QUEUE_ACTION_GET_TERMS_OF_USE_FROM_SERVER" );
                        Toast.makeText(context, getString(R.string.club_terms_info_error), Toast.LENGTH_LONG).show();
                    }
                    else {
                        Utils.saveToLog( LogTypeEnum.DEBUG, "Terms of use received" );
                        Utils.TermsOfUseLink = strReturnedMsg;

                        tvTermsLink.setClickable( true);
                    }
                    break;

                case "ACTION_GET_CLUB_LIST_OF_CLUBS_FROM_SERVER": // Response from GetListOfClubsService
                    strReturnedMsg = intent.getStringExtra("EXTRA_LIST_OF_CLUBS_FROM_SERVER");
                    // The progress bar is hidden and the timer cancelled before parsing, so a
                    // parse failure cannot also trigger the timeout dialog.
                    spinnerPb.setVisibility(View.GONE);
                    if( myServerWaitingTimer != null)
                    myServerWaitingTimer.cancel();
                    if( strReturnedMsg == null || strReturnedMsg.equals("") )
                    {
                        Utils.saveToLog( LogTypeEnum.DEBUG, "Error retrieving GetListOfClubsService.ACTION_GET_CLUB_LIST_OF_CLUBS_FROM_SERVER" );
                        Toast.makeText(context, getString(R.string.list_of_clubs_error), Toast.LENGTH_LONG).show();
                    }else {
                        Utils.saveToLog(LogTypeEnum.DEBUG, "List of clubs received");
                        try {
                            ObjectMapper mapper = new ObjectMapper();

                            // Jackson maps the JSON array straight into ClubInfoDTO objects; any
                            // parse error falls into the catch below.
                            ClubInfoDTO[] tempClubInfoDTO = mapper.readValue(strReturnedMsg, ClubInfoDTO[].class);

                            // The same placeholder object heads both lists. Its name is the text
                            // the submit handler and the selection listener compare against.
                            ClubInfoDTO nullDTO = new ClubInfoDTO();
                            nullDTO.ClubName = getString(R.string.default_item_select);

                            Utils.clubInfoDTOArrayList = new ArrayList<>();
                            Utils.clubInfoDTOArrayList.add(nullDTO );

                            Utils.clubInfoDTOArrayListFull = new ArrayList<>();
                            Utils.clubInfoDTOArrayListFull.add(nullDTO);
                            // The full list keeps every club, while the list shown drops privacy
                            // clubs. For example, a public club A and a privacy club B give
                            // [placeholder, A, B] and [placeholder, A].
                            Utils.clubInfoDTOArrayListFull.addAll(new ArrayList<>(Arrays.asList(tempClubInfoDTO)));



                            for (ClubInfoDTO clubInfoDTO : tempClubInfoDTO) {

                                if (clubInfoDTO.IsPrivacyClub == false)
                                    Utils.clubInfoDTOArrayList.add(clubInfoDTO);
                            }
                            String activeUrl = Utils.getPreferences_String(context, Utils.API_ACTIVE_URL, "");
                            // With a development URL active, the displayed list becomes a shallow
                            // copy of the full list, so privacy clubs appear too.
                            if (Utils.API_URL_DEVELOPMENT.equals(activeUrl) || Utils.API_URL_LOCAL_DEVELOPMENT.equals(activeUrl))
                                Utils.clubInfoDTOArrayList = (ArrayList<ClubInfoDTO>) Utils.clubInfoDTOArrayListFull.clone();
                        } catch (Exception e) {
                            Utils.saveToLog( LogTypeEnum.EXCEPTION, "EXCEPTION in parsing GetListOfClubsService.ACTION_GET_CLUB_LIST_OF_CLUBS_FROM_SERVER");
                            Toast.makeText(context, getString(R.string.list_of_clubs_error), Toast.LENGTH_LONG).show();
                            // break leaves the switch before the adapter is created, so the
                            // spinner is not refilled.
                            break;
                        }
                        // Starts one logo download per club in the displayed list; the adapter
                        // shows a progress bar for each row until its logo arrives.
                        fillClubIdToLogoBitmap();

                        spinnerAdapter = new SpinnerGarageAdapter();

                        garageListSpinner.setAdapter(spinnerAdapter);
                        // Position 0 is the placeholder, so no club is chosen until the member
                        // picks one.
                        garageListSpinner.setSelection(0);

                        garageListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                // The placeholder row is ignored. A real club becomes
                                // Utils.CURRENT_CLUB_ID, is saved under CLUB_ID, and its terms
                                // link is then requested.
                                if ( Utils.clubInfoDTOArrayList.get(pos).ClubName.equals(getString(R.string.default_item_select) ) == false) {

                                    Utils.CURRENT_CLUB_ID = Utils.clubInfoDTOArrayList.get(pos).ClubID;
                                    Utils.setPreferences_String(context, "CLUB_ID", Utils.CURRENT_CLUB_ID);

                                    getTermsOfUseLinkFromServer(MemberRegistrationActivity.this.context);

                                    Utils.saveToLog( LogTypeEnum.DEBUG, "MemberRegistrationActivityReceiver: Selected ClubID: " + Utils.CURRENT_CLUB_ID + ", Club Name: " + Utils.clubInfoDTOArrayList.get(pos).ClubName);

                                    MemberAgreementLink =Utils.clubInfoDTOArrayList.get(pos).MemberAgreementLink;

                                    // Without an agreement link the regulations text is greyed out
                                    // and disabled; otherwise it is enabled and colored as a link.
                                    if (UtilsCommon.isEmpty(MemberAgreementLink)) {
                                        tvClubRegulationsLink.setEnabled(false);
                                        tvClubRegulationsLink.setTextColor(Color.GRAY);

                                    } else {
                                        tvClubRegulationsLink.setEnabled(true);
                                        tvClubRegulationsLink.setTextColor(Color.parseColor("#FF33B5E5"));
                                    }
                                    tvClubRegulationsLink.setText(getString(R.string.club_regulations_link));
                                    tvClubRegulationsLink.setMovementMethod(LinkMovementMethod.getInstance());
                                    // Reads MemberAgreementLink when tapped, so a later club
                                    // change is picked up without replacing the listener.
                                    tvClubRegulationsLink.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                            if (UtilsCommon.isEmpty(MemberAgreementLink) == false) {
                                                browserIntent.setData(Uri.parse(MemberAgreementLink));
                                                startActivity(browserIntent);
                                            }
                                        }
                                    });
                                }
                            }

                            public void onNothingSelected(AdapterView<?> parent) {
                               }
                        });
                    }
                    break;

                case ACTION_TIMEOUT:
                    // Waited too long for the list of clubs from the server
                    Utils.showErrorDialog(context, getString(R.string.common_connection_timeout), getString(R.string.please_try_again) );
                    finish();
                    break;
            }
        }
    }





    /**
     * Downloads one club logo off the main thread and stores the bitmap in
     * Utils.clubIdToLogoBitmap under the club ID passed to the constructor.
     */
    private class DownloadClubLogoImageTask extends AsyncTask<String, Void, Bitmap> {
        private String clubId;

        private DownloadClubLogoImageTask(String clubId) {
            this.clubId = clubId;
        }

        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; an empty URL skips the download and yields null.
            String urldisplay = urls[0];
            Bitmap bitmapLogo = null;
            try {
                if (UtilsCommon.isEmpty(urldisplay) == false) {
                    // The stream is closed in finally even when decoding throws.
                    InputStream in = new URL(urldisplay).openStream();
                    try {
                        bitmapLogo = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and leaves the result null, which onPostExecute replaces
                // with the placeholder icon.
                Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION  Utils DownloadClubLogoImageTask.doInBackground(): " + e.getMessage());
                e.printStackTrace();
            }
            return bitmapLogo;
        }

        protected void onPostExecute(Bitmap result) {
            Bitmap logoBitmap = null;

            if (result != null) {
                // Downloaded logos are resized to 150 by 150 pixels.
                result = Utils.resizeBitmap(result, 150, 150);
                logoBitmap = result;
            } else {
                // A missing or failed logo still gets an entry, the placeholder icon, so its
                // spinner row stops showing progress.
                logoBitmap = BitmapFactory.decodeResource( MemberRegistrationActivity.this.context.getResources(), R.drawable.app_icon_placeholder);
            }

            // Runs on the main thread. Storing the bitmap and then notifying the adapter makes
            // getView draw it in place of the row's progress bar.
            Utils.clubIdToLogoBitmap.put(clubId, logoBitmap);
            spinnerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts one task per entry of the displayed list, including the placeholder.
     * AsyncTask.execute runs tasks one after another on the default serial executor.
     */
    public void fillClubIdToLogoBitmap() {

        for (ClubInfoDTO clubInfoDTO : Utils.clubInfoDTOArrayList) {

            DownloadClubLogoImageTask downloadClubLogoImageTask = new DownloadClubLogoImageTask(clubInfoDTO.ClubID);
            String[] params = {clubInfoDTO.ClubLogo};
            downloadClubLogoImageTask.execute(params);
        }

    }

    /**
     * Reads Utils.clubInfoDTOArrayList on every call, so replacing that list and calling
     * notifyDataSetChanged changes the rows shown.
     */
    private class SpinnerGarageAdapter extends BaseAdapter {


        @Override
        public int getCount() {

            return Utils.clubInfoDTOArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns null and getItemId returns 0; code that needs the selected club
            // indexes Utils.clubInfoDTOArrayList by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused; a new row is inflated only when none is given.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.textandicon_spiner_item, null);

            TextView text = (TextView) convertView.findViewById(R.id.textView);
            text.setText(Utils.clubInfoDTOArrayList.get(position).ClubName);
            ImageView image = (ImageView) convertView.findViewById(R.id.imageViewLogo);


            // A club without a logo bitmap yet shows the row's progress bar; it is hidden once the
            // bitmap is set.
            Bitmap logoBitmap = Utils.clubIdToLogoBitmap.get( Utils.clubInfoDTOArrayList.get(position).ClubID);
            ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.pb);
            if( logoBitmap != null)
            {
                image.setImageBitmap(logoBitmap);
                pb.setVisibility(View.GONE);
            }
            else
            {
                pb.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Request the code verification to the server
     */
    private void doVerifyRegistrationCode() {

        // Called from the scheduler thread set up by the receiver. Sends the stored password, the
        // code text, the stored GUID and the phone number saved at submit; the reply comes back as
        // ACTION_MEMBER_VERIFY_SMS_CODE.
        Intent intent = new Intent(context, MemberSMSCodeVerificationService.class);
        intent.putExtra("KEY_CLUB_MEMBER_PASSWORD", Utils.getPreferences_String(this, "KEY_CLUB_MEMBER_PASSWORD", ""));
        intent.putExtra("SMS_CODE", etSMSCodeVerify.getText().toString());
        intent.putExtra("KEY_CLUB_MEMBER_GUID", Utils.getPreferences_String(context, "KEY_CLUB_MEMBER_GUID", ""));
        intent.putExtra("CLUB_MEMBER_PHONE_NUMBER", Utils.getPreferences_String(context, "CLUB_MEMBER_PHONE_NUMBER", ""));

        context.startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Broadcasts a drawer update on every destroy, whatever the outcome of the registration.
        sendBroadcast(new Intent("ACTION_DRAWER_UPDATE"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 111 is the request code used by showDevSelection; only an OK result with data changes
        // the environment.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK && null != data) {
                // Fetches the club list again, which restarts the 35-second timeout.
                getClubsListServer(context);
                boolean isItDev = data.getBooleanExtra(DevSelectionActivity.SELECTED_DEV_VALUE, false);
                boolean isItPreProduction = data.getBooleanExtra(DevSelectionActivity.SELECTED_PRE_PRODUCTION_VALUE, false);
                boolean isItLocalDev = data.getBooleanExtra(DevSelectionActivity.SELECTED_LOCAL_DEV_VALUE, false);
                // Only the development choice is saved here; local development leaves
                // DEV_ENVIRONMENT false.
                Utils.setPreferences_Boolean(context, "DEV_ENVIRONMENT", isItDev);

                // For either development choice the full list, privacy clubs included, is shown at
                // once if the adapter already exists.
                if (isItDev || isItLocalDev) {
                    Utils.clubInfoDTOArrayList = (ArrayList<ClubInfoDTO>) Utils.clubInfoDTOArrayListFull.clone();
                    if (spinnerAdapter != null)
                        spinnerAdapter.notifyDataSetChanged();
                }

                // The URL is chosen in this order: local development if flagged, otherwise
                // development, otherwise pre-production if flagged, otherwise production.
                if (isItDev == false && isItLocalDev == false) {
                    if (isItPreProduction == true) {
                        Utils.setPreferences_String(this, Utils.API_ACTIVE_URL, Utils.API_URL_PRE_PRODUCTION);
                        Toast.makeText(this, "Pre Production environment enabled :-)", Toast.LENGTH_LONG).show();
                    } else {

                        Utils.setPreferences_String(this, Utils.API_ACTIVE_URL, Utils.API_URL_PRODUCTION);
                        Toast.makeText(this, "Production environment enabled :-)", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (isItLocalDev == true) {
                        Utils.setPreferences_String(this, Utils.API_ACTIVE_URL, Utils.API_URL_LOCAL_DEVELOPMENT);
                        Toast.makeText(this, "Dev local environment enabled :-)", Toast.LENGTH_LONG).show();
                    } else {
                        Utils.setPreferences_String(this, Utils.API_ACTIVE_URL, Utils.API_URL_DEVELOPMENT);
                        Toast.makeText(this, "Dev environment enabled :-)", Toast.LENGTH_LONG).show();
                    }
                }

            }
        }
    }
}
