package com.telnovia.g2.core.AddAnotherCar;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovia.g2.core.BluetoothPairingHelpService;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.obd2.OBD2Packet;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.utilsCommon.UtilsCommon;

import java.util.Iterator;

/*
 * - This activity tracks the OBD plugin installation.
 * - When the unit's data arrives it checks the vehicle on the server and, if needed, opens the AddAnotherCar page.
 * - Must be opened by startActivityForResult; the result is OBD_INSTALLATION_ACTIVITY_RESULT with the extra "NewResult".
 */
public class OBDInstallationActivity extends Activity implements View.OnClickListener {

    Context context = this;
    public static int ACTIVITY_RESULT_STEP_OK = 101;
    public static int ACTIVITY_RESULT_STEP_ERROR = 102;
    /**
     * This is the result code finish() returns. It is static, so its value is shared by all
     * instances.
     */
    public static int OBD_INSTALLATION_ACTIVITY_RESULT = 0;

    /**
     * Request codes must stay distinct, because onActivityResult tells callers apart only by these
     * values.
     */
    private static final int REQUEST_ENABLE_BT = 13;
    private static final int BLUETOOTH_SETUP = 2;
    private static final int SETUP_DEVICE = 3;
    public static final int NEW_CAR_DEFINITION = 4;

    // User name
    private String userName = "";
    private TextView theName = null;

    /**
     * parameters for AddAnotherCar
     **/
    private static String VIN = "";
    /**
     * These are static so the unit data saved in MESSAGE_ADD_NEW_CAR is still present when the
     * server result arrives, after the activity instance is recreated.
     */
    private static String CarUnitID = "";

    private static boolean isNoCan = false;
    private static boolean isHasSniffingOdometer = false;
    private static int accumulatedOdometer = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Create the Activity as usual
        super.onCreate(savedInstanceState);
        // Set the layout for the activity
        setContentView(R.layout.add_car_step_last);

        // A new screen starts without the unit data and the result of an earlier one
        if (savedInstanceState == null) {
            VIN = "";
            CarUnitID = "";
            isNoCan = false;
            isHasSniffingOdometer = false;
            accumulatedOdometer = 0;
            OBD_INSTALLATION_ACTIVITY_RESULT = 0;
        }

        // Debug information
        Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.onCreate()");

        // Get the screen's definitions from xml
        obdInstalationProgressBar = findViewById(R.id.obdInstalationProgressBar);
        // The bar is shown only while the server query runs. It is shown on MESSAGE_ADD_NEW_CAR
        // and hidden again by either answer.
        obdInstalationProgressBar.setVisibility(View.INVISIBLE);

        tvInstalationMessageE = (TextView) findViewById(R.id.tvInstalationMessageE);
        // Hebrew text is right-aligned.
        if (Utils.currentLocale.equals(Utils.hebrewLocale))
        {
            tvInstalationMessageE.setGravity(Gravity.RIGHT);
        }

        if (Utils.memberProfileObject != null)
            userName = Utils.memberProfileObject.FirstName;

        theName = (TextView) findViewById(R.id.tvAddCarUserNameTitle);

        setTitle(R.string.action_add_a_car_title);
        if(getActionBar() != null) {
            // Remove the icon from the ActionBar
            getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            // Display option to return - "Home"
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Wait up to 35 seconds for the server answer
        myServerWaitingTimer = new CountDownTimer(35000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.CountDownTimer().onFinish()");
                Utils.showErrorDialog(context, getString(R.string.common_connection_timeout), getString(R.string.please_try_again));
                finish();
            }
        };
        btnStepOK = findViewById(R.id.btnStepOK);
        btnStepError = findViewById(R.id.btnStepError);
        btnStepOK.setOnClickListener(this);
        btnStepError.setOnClickListener(this);
        // Only the error button is visible at start. Its click handler is still attached, and so
        // is the OK button's.
        btnStepOK.setVisibility(View.GONE);

    } // End of onCreate()

    /**
     * onStart() ---------------------------------------------------------------------------------
     *
     * @param:
     * @return: void
     */
    @Override
    public void onStart() {
        // Execute the call to super()
        super.onStart();

        // Debug information
        Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.onStart()");

        // If Bluetooth is not turned on - show the Bluetooth dialog window for turn it on
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // When the add car button was pressed manually, Bluetooth is never checked. Otherwise an
        // adapter that is off starts the system enable request, which is handled under
        // REQUEST_ENABLE_BT.
        if ( (!Utils.isAddCarButtonManuallyPressed) && mBluetoothAdapter != null && (!mBluetoothAdapter.isEnabled()) ) {
            Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.onStart(): Bluetooth is OFF. asking user to turn it ON");
            // Ask the user to turn Bluetooth on
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

    } // End of onStart()

    /**
     *   onResume() --------------------------------------------------------------------------------
     *   @param:
     *   @return: void
     */
    @Override
    public void onResume() {
        // Execute the call to super()
        super.onResume();

        // Debug information
        Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.onResume()");

        // Initialise and setup the BroadcastReceiver::IntentFilter for local messages
        if (Utils.isAddCarButtonManuallyPressed) {


            // Setting the flag here makes the broadcast at the end of onResume open the add car
            // form directly, without waiting for unit data.
            Utils.ifShowAddCarForm = true;

            // Create an IntentFilter instance.
            IntentFilter statusIntentFilter = new IntentFilter("MESSAGE_ADD_NEW_CAR");
            // Both branches must listen to the same five actions, because the receiver handles all
            // of them whichever way the screen was opened.
            statusIntentFilter.addAction("MESSAGE_DONT_NEED_ADD_CAR");
            statusIntentFilter.addAction(RequestAction.QUEUE_ACTION_GET_VEHICLES_BY_UNIT_ID_OR_VIN_RESULT.toString());
            statusIntentFilter.addAction("ACTION_NETWORK_STATUS");
            statusIntentFilter.addAction("ACTION_NO_INTERNET");
            // Register the broadcast receiver
            registerStatusReceiver(statusIntentFilter);

        } else {

            // For add another car
            Utils.isAddCarButtonPressed = true;

            // Start the background service
            Utils.startBleScannerService(this);

            // Create an IntentFilter instance.
            IntentFilter statusIntentFilter = new IntentFilter("MESSAGE_ADD_NEW_CAR");
            statusIntentFilter.addAction("MESSAGE_DONT_NEED_ADD_CAR");
            statusIntentFilter.addAction(RequestAction.QUEUE_ACTION_GET_VEHICLES_BY_UNIT_ID_OR_VIN_RESULT.toString());
            statusIntentFilter.addAction("ACTION_NETWORK_STATUS");
            statusIntentFilter.addAction("ACTION_NO_INTERNET");
            // Register the broadcast receiver
            registerStatusReceiver(statusIntentFilter);

            // For the case when the unit's data was received before this Activity was running
            if ((Utils.MessageFromOBDPserviceMap != null) && (!Utils.MessageFromOBDPserviceMap.isEmpty())) {
                // send message about new car added
                Intent bleMessagingIntent = new Intent("MESSAGE_ADD_NEW_CAR");
                context.sendBroadcast(bleMessagingIntent);
            } // End of if ((Utils.MessageFromOBDPserviceMap != null) && (!Utils.MessageFromOBDPserviceMap.isEmpty()))

        } // End of else it was "Add another Car"

        // This runs after the receiver is registered above, so this activity receives its own
        // broadcast. In the manual path the flag was just set to true, so the receiver opens
        // AddAnotherCar with isFillData at once. The receiver sets the flag back to null, so this
        // fires once per pending flag.
        if (Utils.ifShowAddCarForm != null) {

            // send GET_VEHICLES_BY_UNIT_ID_OR_VIN_RESULT action broadcast with the current form flag
            Intent addAnotherCarIntent = new Intent (RequestAction.QUEUE_ACTION_GET_VEHICLES_BY_UNIT_ID_OR_VIN_RESULT.toString());
            addAnotherCarIntent.putExtra("RESULT_EXTRA_IF_SHOW_ADD_CAR_FORM", Utils.ifShowAddCarForm);
            sendBroadcast(addAnotherCarIntent);

        } // End of if (Utils.ifShowAddCarForm != null)

    } // End of onResume()

    // Register the status receiver so that it only receives broadcasts from this application
    private void registerStatusReceiver(IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it. Older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(statusReceiver, filter);
        }
    }


    /* load_installation_help ----------------------------------------------------------------------
    * @param: void
    * @return: void
    * - Load the dialog for installation setup
     */
    private void loadInstallationHelp() {

        // Load screen help about device installation
        final Dialog helpDialogOBDservice = new Dialog(context);
        // Set the content view
        helpDialogOBDservice.setContentView(R.layout.obd_installation_dialog_layout);

        // Set the title for the dialog
        helpDialogOBDservice.setTitle(getString(R.string.obd_installation_help_title));

        // Display the dialog
        helpDialogOBDservice.show();

    } // End of loadInstallationHelp()


    /**
     *   autoStartAddNewCarActivity() --------------------------------------------------------------------------------
     *   @param:
     *   @return: void
     */
    // starting the addAnotherCar activity
    private void autoStartAddNewCarActivity(OBD2Packet oBD2Packet) {

        // If a packet was received
        if (oBD2Packet != null) {
            // get the VIN of OBD plugin
            VIN = Utils.lastOBD2Packet.getVinString();
            // The unit id is sent as a String, like CarUnitID in the receiver's launch of
            // AddAnotherCar.
            CarUnitID = String.valueOf(Utils.lastOBD2Packet.getUnitID());

            // Start AddAnotherCar page as result activity
            Intent addAnotherCarIntent = new Intent(this, AddAnotherCar.class);

            // Set parameters
            addAnotherCarIntent.putExtra("VIN", VIN);
            addAnotherCarIntent.putExtra("CarUnitID", CarUnitID);
            addAnotherCarIntent.putExtra("isNoCan",oBD2Packet.isNoCANVehicle());
            addAnotherCarIntent.putExtra("isHasSniffingOdometer",oBD2Packet.isHasSniffingOdometer());
            addAnotherCarIntent.putExtra("accumulatedOdometer",oBD2Packet.getAccumulatedOdometer());

            // Now start the AddAnotherCar Activity
            startActivityForResult(addAnotherCarIntent, NEW_CAR_DEFINITION);

        } // End of if (oBD2Packet != null)
    } // End of autoStartAddNewCarActivity


    /**
     * onActivityResult() ---------------------------------------------------------------------------------
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Act the resultCode depend on the activity request
        switch (requestCode) {

            // Open the Bluetooth settings
            case SETUP_DEVICE:

                // A SETUP_DEVICE result opens the system Bluetooth settings. The BLUETOOTH_SETUP
                // result that comes back is ignored below.
                Intent BTintent = new Intent();
                BTintent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivityForResult(BTintent, BLUETOOTH_SETUP);

                break;

            case BLUETOOTH_SETUP:

                break;

            // Add another car
            case NEW_CAR_DEFINITION:

                // A resultCode of 1 (RESULT_FIRST_USER) from AddAnotherCar is passed on as this
                // screen's result. Any other code leaves the stored value as it is, and the screen
                // closes in both cases.
                if (resultCode == 1)
                    OBD_INSTALLATION_ACTIVITY_RESULT = 1;

                finish();

                break;


            case REQUEST_ENABLE_BT:

                // On button OK pressed
                switch (resultCode) {

                    // The screen closes here only if a unit was already connected and the adapter
                    // now reports enabled. Otherwise the user stays on the screen.
                    case RESULT_OK:
                        // User press the OK button for turn on the Bluetooth
                        // Stop the pairing help service
                        stopService(new Intent(this, BluetoothPairingHelpService.class));

                        // To finish the initialization of the installation screen
                        if ((Utils.unitWasConnected) && (mBluetoothAdapter.isEnabled()))
                            finish();

                        // Debug information
                        Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.onActivityResult(): User turned Bluetooth ON!");

                    break;

                    case RESULT_CANCELED:
                    // User did not enable Bluetooth or this is an error.
                    // Stop the pairing help service
                    stopService(new Intent(this, BluetoothPairingHelpService.class));

                    // Debug information
                    Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.onActivityResult(): Bluetooth is OFF. User cancelled turning it ON!");
                    // A refused Bluetooth request always returns result 0, even if an earlier car
                    // definition set it to 1.
                    OBD_INSTALLATION_ACTIVITY_RESULT = 0;

                    // Close the Bluetooth install page
                    finish();

                break;

            }


        }// end of switch

    }// end of onActivityResult(int requestCode, int resultCode, Intent data)


    /**
     * onPause() ------------------------------------------------------------------------------
     *
     * @param:
     * @return: void
     */
    @Override
    protected void onPause() {
        // Execute the call to super()
        super.onPause();

        // Debug information
        Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.onPause()");

        // Reset the isAddCarButtonPressed
        Utils.isAddCarButtonPressed = false;

        // Stop using the internal Broadcast receiver
        try {
            // The receiver is registered in every onResume, so it must be removed in every
            // onPause. Broadcasts sent while paused, for example while AddAnotherCar is on top,
            // are not received. The catch covers the case where nothing was registered.
            this.unregisterReceiver(statusReceiver);

        } catch (Exception e) {
            // If error message appears

            // Debug information
            e.printStackTrace();
        }

    } // End of onPause()


    /**
     * onBackPressed() ---------------------------------------------------------------------------------
     *
     * @param:
     * @return: void
     */
    @Override
    public void onBackPressed() {
        // Execute the call to super()
        super.onBackPressed();
        // Debug information
        Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.onBackPressed()");
        // When the back button has pressed
        setResult(RESULT_CANCELED);
    } // End of the onBackPressed()


    /**
     * onStop() ---------------------------------------------------------------------------------
     *
     * @param:
     * @return: void
     */
    @Override
    protected void onStop() {
        // Execute the call to super()
        super.onStop();
        // Debug information
        Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.onStop()");
    } // End of the onStop()


    /**
     * onDestroy() ---------------------------------------------------------------------------------
     *
     * @param:
     * @return: void
     */
    @Override
    protected void onDestroy() {
        // Execute the call to super()
        super.onDestroy();
        // Debug information
        Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.onDestroy()");
        // Stop the server timeout timer
        if (myServerWaitingTimer != null) myServerWaitingTimer.cancel();
    } // End of the onDestroy()

    /**
     * finish() --------------------------------------------------------------------------------------
     *
     * @param:
     * @return: void
     */
    // This activity is finished
    @Override
    public void finish() {

        // Debug information
        Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.finish()");

        // Return the result and cal to super()
        Intent data = new Intent();
        // Every close path ends here and sets the result again, so any setResult called before
        // finish() is replaced by OBD_INSTALLATION_ACTIVITY_RESULT and a "NewResult" extra holding
        // deviceDetected.
        data.putExtra("NewResult", deviceDetected);
        // OBD_INSTALLATION_ACTIVITY_RESULT is static. It is reset to 0 when a new screen is created
        // and set to 1 after an AddAnotherCar success.
        setResult(OBD_INSTALLATION_ACTIVITY_RESULT, data);
        super.finish();
    } // End of finish()


    /* do_bluetooth_help --------------------------------------------------------------------------
     * @param: void
     * @return: void
     */
    private void doBluetoothHelp() {
        // Open the Bluetooth settings screen
        Intent bluetoothIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(new Intent(bluetoothIntent));
    } //end of doBluetoothHelp


    // Handle the action bar "Home" item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Dealing with the action bar
        switch (item.getItemId()) {

            case android.R.id.home:

                finish();

                break;

        }
        // Every menu item is reported as handled, not only Home.
        return true;
    }
    /*
                    Main elements of the screen !
                */
    private Button btnStepOK = null;
    private Button btnStepError = null;
    private TextView tvInstalationMessageE = null;
    private ProgressBar obdInstalationProgressBar = null;

    private static boolean deviceDetected = false;

    /*
    OBDInstallationReceiver for broadcast messages
     */
    private OBDInstallationReceiver statusReceiver = new OBDInstallationReceiver();
    /**
     * This is set in onStart and read in onActivityResult for the REQUEST_ENABLE_BT case.
     */
    BluetoothAdapter mBluetoothAdapter = null;
    private CountDownTimer myServerWaitingTimer = null;

    /**
     * action receiverOBDInstallation ------------------------------------------------------------------------------
     *
     * @param context, intent for given receiver action
     */
    private class OBDInstallationReceiver extends BroadcastReceiver {

        /**
         * Inside onReceive, "context" is the receiver's parameter, which hides the activity field
         * of the same name. The toasts and error dialogs below use that parameter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action
            String action = intent.getAction();

            // If action is not null
            if (action != null) {

                // When BLE connected device detected
                if (action.equals("MESSAGE_ADD_NEW_CAR")) {
                    // Debug information
                    Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.OBDInstallationReceiver(): action: MESSAGE_ADD_NEW_CAR");

                    // The map is read only when it has entries. It must hold "VIN" and "CarUnitID"
                    // as String, "isNoCan" and "isHasSniffingOdometer" as Boolean, and
                    // "accumulatedOdometer" as Integer. A missing boolean or int key throws on
                    // unboxing, and a wrong type throws ClassCastException.
                    if ((Utils.MessageFromOBDPserviceMap != null) && (!Utils.MessageFromOBDPserviceMap.isEmpty())) {

                        VIN = (String) Utils.MessageFromOBDPserviceMap.get("VIN");
                        if (!UtilsCommon.isEmpty(VIN)) {
                            // remove all vehicles that already have a VIN
                            Iterator<VehicleProfile> vp = Utils.memberVehicles.iterator();
                            // Iterator.remove is used so the list can shrink while it is walked
                            // without a ConcurrentModificationException. Every vehicle whose VIN
                            // is not empty is dropped from Utils.memberVehicles. A vehicle with a
                            // null VIN throws here.
                            while (vp.hasNext()) {
                                String vin = vp.next().VIN;
                                if (!vin.equals("")) vp.remove();
                            }

                        }

                        CarUnitID = (String) Utils.MessageFromOBDPserviceMap.get("CarUnitID");

                        isNoCan = (boolean) Utils.MessageFromOBDPserviceMap.get("isNoCan");
                        isHasSniffingOdometer = (boolean) Utils.MessageFromOBDPserviceMap.get("isHasSniffingOdometer");
                        accumulatedOdometer = (int) Utils.MessageFromOBDPserviceMap.get("accumulatedOdometer");

                        // start the server timeout timer
                        if (myServerWaitingTimer != null) myServerWaitingTimer.start();

                        obdInstalationProgressBar.setVisibility(View.VISIBLE);

                        Utils.getVehiclesFromServerByUnitIdAndVIN(VIN, CarUnitID, context);

                        Utils.saveToLog(LogTypeEnum.DEBUG, "OBD INSTALL send to onReceive. isHasSniffingOdometer: " + isHasSniffingOdometer + " accumulatedOdometer: " + accumulatedOdometer);

                        // The map is cleared after use, so the same unit data is not handled
                        // twice.
                        Utils.MessageFromOBDPserviceMap = null;
                    } // End of  if ((Utils.MessageFromOBDPserviceMap != null) && (!Utils.MessageFromOBDPserviceMap.isEmpty()))

                } // End of  if (action.equals("MESSAGE_ADD_NEW_CAR"))

                else if (action.equals("MESSAGE_DONT_NEED_ADD_CAR")) {

                    // Debug information
                    Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.OBDInstallationReceiver(): action: MESSAGE_DONT_NEED_ADD_CAR");

                    // The screen closes only when the extra is present and false. A missing extra
                    // or a true value leaves the screen as it is.
                    if (intent.hasExtra("MESSAGE_IF_CAR_EXIST")) {
                        if (!intent.getBooleanExtra("MESSAGE_IF_CAR_EXIST", false)) {
                            // Debug information
                            Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.OBDInstallationReceiver(): Utils.MESSAGE_IF_CAR_EXIST = false");

                            obdInstalationProgressBar.setVisibility(View.INVISIBLE);

                            Toast.makeText(context, getString(R.string.the_car_is_exist), Toast.LENGTH_LONG).show();

                            finish();
                        }
                    }

                } else if (action.equals(RequestAction.QUEUE_ACTION_GET_VEHICLES_BY_UNIT_ID_OR_VIN_RESULT.toString())) {

                    //cancel timeout timer
                    if (myServerWaitingTimer != null) myServerWaitingTimer.cancel();

                    obdInstalationProgressBar.setVisibility(View.INVISIBLE);

                    // whether the add car form must be shown
                    boolean ifShowAddCarsForm = intent.getBooleanExtra("RESULT_EXTRA_IF_SHOW_ADD_CAR_FORM", false);
                    // A missing extra reads as false. That takes the branch that shows the "added"
                    // toast and closes the screen.
                    if (ifShowAddCarsForm) {
                        // Debug information
                        Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.OBDInstallationReceiver(): VIN: " + VIN);
                        Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.OBDInstallationReceiver(): CarUnitID: " + CarUnitID);

                        // Start AddAnotherCar page as result activity
                        Intent addAnotherCarIntent = new Intent(OBDInstallationActivity.this, AddAnotherCar.class);

                        // Set parameters
                        addAnotherCarIntent.putExtra("VIN", VIN);
                        addAnotherCarIntent.putExtra("CarUnitID", CarUnitID);
                        addAnotherCarIntent.putExtra("isNoCan", isNoCan);
                        addAnotherCarIntent.putExtra("isHasSniffingOdometer", isHasSniffingOdometer);
                        addAnotherCarIntent.putExtra("accumulatedOdometer", accumulatedOdometer);

                        Utils.saveToLog(LogTypeEnum.DEBUG, "OBD INSTALL send to AddAnotherCar. isHasSniffingOdometer: " + isHasSniffingOdometer + " accumulatedOdometer: " + accumulatedOdometer);

                        // Mark as need auto adding the car to the server
                        addAnotherCarIntent.putExtra("isFillData", true);
                        // Now start the AddAnotherCar Activity
                        startActivityForResult(addAnotherCarIntent, NEW_CAR_DEFINITION);

                    } // End of  if (ifShowAddCarsForm)
                    else {

                        Toast.makeText(context, getString(R.string.message_vin_added_ok), Toast.LENGTH_LONG).show();

                        finish();

                    } // End of else DONT NEED CAR

                    // Make free
                    Utils.ifShowAddCarForm = null;

                } else if (action.equals("ACTION_NETWORK_STATUS")) {
                    // A missing extra reads as false, so an intent without status is handled as no
                    // network and closes the screen.
                    Boolean isNetwork = intent.getBooleanExtra("EXTRA_NETWORK_STATUS", false);
                    if (!isNetwork) {
                        // Debug information
                        Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.OBDInstallationReceiver(): ACTION_NETWORK_STATUS: " + isNetwork);
                        Utils.showErrorDialog(context, getString(R.string.common_error), getString(R.string.internet_error));
                        finish();
                    }
                } else if (action.equals("ACTION_NO_INTERNET")) {
                    // Debug information
                    Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.OBDInstallationReceiver(): ACTION_NO_INTERNET");
                    Utils.showErrorDialog(context, getString(R.string.common_error), getString(R.string.internet_error));
                    finish();
                }

            } // End of if (action != null)

        } // End of onReceive

    } // End of OBDInstallationReceiver


    // -----------------------------------------------------------------------------------------------------
    // For OnClick Listener
    // -----------------------------------------------------------------------------------------------------
    // For what to do when button pressed
    @Override
    public void onClick(View v) {
        // Get action index
        int index = v.getId();

        // On button "OK"
        if (index == R.id.btnStepOK) {
            Utils.saveToLog(LogTypeEnum.DEBUG, "btnStepOK pressed. " + btnStepOK.getText().toString());
            setResult(ACTIVITY_RESULT_STEP_OK);
            this.finish();
        }
        // On button "Error"
        else if (index == R.id.btnStepError) {
            Utils.saveToLog(LogTypeEnum.DEBUG, "btnStepError pressed. " + btnStepError.getText().toString());
            setResult(ACTIVITY_RESULT_STEP_ERROR);
            this.finish();
        }

    } // End of onClick


}
