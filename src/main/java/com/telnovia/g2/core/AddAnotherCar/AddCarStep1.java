/*
 * Runs the first screen of the add-a-car flow. Each time it starts, it asks the user to turn
 * Bluetooth on if the adapter exists but is off. Its OK button opens AddCarStep2 and closes this
 * screen with ACTIVITY_RESULT_STEP_OK; its error button closes it with ACTIVITY_RESULT_STEP_ERROR.
 * The help button shows a dialog built from string resources and an image. The answer to the
 * Bluetooth prompt comes back through onActivityResult, which stops BluetoothPairingHelpService
 * and then closes the screen with ACTIVITY_RESULT_BT_OFF on cancel, or on consent closes it only
 * when Utils.unitWasConnected is set.
 */
package com.telnovia.g2.core.AddAnotherCar;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telnovia.g2.core.BluetoothPairingHelpService;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class AddCarStep1 extends Activity implements View.OnClickListener {

	/**
	 * Fetched again in every onStart. On a device without Bluetooth it stays null, so no enable
	 * prompt is shown and onActivityResult never sees REQUEST_ENABLE_BT.
	 */
	BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Holds this activity so that intents and dialogs built inside listeners get the activity as
	 * their context.
	 */
	Context context = this;
	// declare variables used in this activity

	private String UserName = "";
	
	private TextView TheName = null;
	private TextView tvInstalationMessageA = null;
	private Button btnStepOK = null;
	private Button btnStepError = null; 
	private ImageButton ibUnitInstallationHelp = null;
	
	/**
	 * Result codes returned to whichever activity started this one for a result; 100, 101 and 102
	 * differ from RESULT_CANCELED, which back navigation returns, so the caller can tell how the
	 * screen closed.
	 */
	static public int ACTIVITY_RESULT_STEP_OK = 101;
	static public int ACTIVITY_RESULT_STEP_ERROR = 102;
	static public int ACTIVITY_RESULT_BT_OFF = 100;
	static public int ACTIVITY_RESULT = -1;
	/**
	 * Ties the system Bluetooth enable prompt to the REQUEST_ENABLE_BT branch of onActivityResult;
	 * any other request code falls through the switch with no action.
	 */
	private static final int REQUEST_ENABLE_BT = 13;
	private static boolean DeviceDetected;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_car_step_1);	
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep1.onCreate()");	
		
		// With no profile loaded the name stays the empty string.
		if(Utils.memberProfileObject != null)
		{
			this.UserName = Utils.memberProfileObject.FirstName;
			
		}

		TheName = (TextView)findViewById(R.id.tvAddCarUserNameTitle);
		
		setTitle(R.string.action_add_a_car_title);	

		getActionBar().setIcon( new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);	
		
		btnStepOK = (Button)findViewById(R.id.btnStepOK);
		btnStepError = (Button)findViewById(R.id.btnStepError);
		ibUnitInstallationHelp = (ImageButton)findViewById(R.id.ibUnitInstallationHelp);
		btnStepOK.setOnClickListener(this);
		btnStepError.setOnClickListener(this);
		ibUnitInstallationHelp.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep1.onStart()");
		
		// bluetooth devices check
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				
		// onStart runs every time the screen becomes visible, so the prompt is raised again if
		// Bluetooth was switched off while the user was away; an already enabled adapter skips it.
		if(mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep1.onStart(): Bluetooth is OFF. asking user to turn it ON");
			
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);	
		}			
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep1.onResume()");
	}

	// load installation help dialog 
	private void loadInstallationHelp()
	{
		Dialog dlgHelp = new Dialog(context);		
		dlgHelp.setContentView(R.layout.obd_installation_dialog_layout);
		dlgHelp.setTitle(getString(R.string.obd_installation_help_title)); 
		dlgHelp.show();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
        
		case REQUEST_ENABLE_BT:    	
        	switch(resultCode){
            // The pairing help service is stopped on both consent and cancel, so the helper
            // started by AddCarStep2 ends whichever way the prompt closes.
            case Activity.RESULT_OK:
            	
            	stopService(new Intent(this, BluetoothPairingHelpService.class));
            	// On consent the screen closes only when a unit was already connected and the
            	// adapter now reports enabled; otherwise the user stays on this step. finish()
            	// does not return early, so the log line below still runs, and no setResult is
            	// made on this path.
            	if(Utils.unitWasConnected  && mBluetoothAdapter.isEnabled())
            		finish();
            		
                Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep1.onActivityResult(): User turned Bluetooth ON!");
                break;
            case Activity.RESULT_CANCELED:
            	stopService(new Intent(this, BluetoothPairingHelpService.class));
            	
            	Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep1.onActivityResult(): Bluetooth is OFF. User cancelled turning it ON!");
	            // ACTIVITY_RESULT_BT_OFF lets the caller tell a refused Bluetooth prompt apart
	            // from a step failure (102) or back navigation.
	            setResult(ACTIVITY_RESULT_BT_OFF);
            	finish();
                break;
          
            }
        }
    }
	
	@Override
	protected void onPause() {
		 super.onPause();
		 
		 Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep1.onPause()");
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		 
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep1.onBackPressed()");
		
		setResult(RESULT_CANCELED);	
	}

	@Override
	protected void onStop() {
		super.onStop();
		 
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep1.onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep1.onDestroy()");
	}

	/**
	 * Logs before finishing, so every exit leaves a log line: the buttons, the home icon and the
	 * Bluetooth branches.
	 */
	@Override
	public void finish() {
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep1.finish()");
		super.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// back button action
		if(item.getItemId() == android.R.id.home) {
			finish();
		}
		
		return true;
	}
	
	@Override
	public void onClick(View view) {

		// listen for button clicks & perform the desired action
		
		int viewId = view.getId();

		if (viewId == R.id.btnStepOK) {
			Utils.saveToLog(LogTypeEnum.DEBUG, "btnStep1OK pressed. " + btnStepOK.getText().toString());

			// The result is set before finish so that the caller receives 101. AddCarStep2 is
			// started first, and this screen then leaves the back stack, so pressing back from
			// step 2 does not return here.
			setResult(ACTIVITY_RESULT_STEP_OK);
			
			Intent i = new Intent(context, AddCarStep2.class);
			startActivity(i);
			
			finish();
		}
		else if (viewId == R.id.btnStepError) {
			Utils.saveToLog(LogTypeEnum.DEBUG, "btnStep1Error pressed. " + btnStepError.getText().toString());
			
			setResult(ACTIVITY_RESULT_STEP_ERROR);
			finish();
		}
		else if (viewId == R.id.ibUnitInstallationHelp) {
			
        	Utils.saveToLog(LogTypeEnum.DEBUG, "ibUnitInstallationHelp pressed.");        	 

        	// Six location strings, each ended by a newline, form the dialog body in this order.
        	String helpMessage = getString(R.string.obd_installation_location_1) +"\n";        	
        	helpMessage = helpMessage + getString(R.string.obd_installation_location_2) + "\n";        	
        	helpMessage = helpMessage + getString(R.string.obd_installation_location_3) + "\n";        	
        	helpMessage = helpMessage + getString(R.string.obd_installation_location_4_7) + "\n";        	
        	helpMessage = helpMessage + getString(R.string.obd_installation_location_8) + "\n";        	
        	helpMessage = helpMessage + getString(R.string.obd_installation_location_9) + "\n";        	
        	
        	// Passes the view id, the title, the body, the port-location image and the button
        	// label to Utils.showHelpDialog; the trailing 14 is passed on unchanged.
        	Utils.showHelpDialog(context, viewId,getString(R.string.obd_installation_help_title)
        			,helpMessage,R.drawable.obd_port_location
        			,getString(R.string.help_activity_button_text)
        			, 14);
		}
	}

}
