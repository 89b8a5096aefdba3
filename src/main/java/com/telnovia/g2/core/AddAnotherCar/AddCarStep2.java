/*
 * Runs the second screen of the add-a-car flow, with the same title and home arrow as AddCarStep1.
 * The settings button opens the system Bluetooth settings screen and starts
 * BluetoothPairingHelpService alongside it. The OK button opens AddCarStep3 and closes this screen
 * with ACTIVITY_RESULT_STEP_OK; the error button closes it with ACTIVITY_RESULT_STEP_ERROR.
 * Lifecycle callbacks and finish() only write debug log lines.
 */
package com.telnovia.g2.core.AddAnotherCar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class AddCarStep2 extends Activity implements View.OnClickListener {

	Context context = this;
	// declare variables used in this activity

	private String UserName = "";
	
	private TextView TheName = null;
	private TextView tvInstalationMessageA = null;
	private ImageButton ibLoadSettings = null;
	private Button btnStepOK = null;
	private Button btnStepError = null; 
	
	/**
	 * Same values as the codes in AddCarStep1 and AddCarStep3, so a caller can read the result of
	 * any step the same way.
	 */
	static public int ACTIVITY_RESULT_STEP_OK = 101;
	static public int ACTIVITY_RESULT_STEP_ERROR = 102;
	static public int ACTIVITY_RESULT = -1;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_car_step_2);	
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep2.onCreate()");	
		
		if(Utils.memberProfileObject != null)
		{
			this.UserName = Utils.memberProfileObject.FirstName;
		}

		TheName = (TextView)findViewById(R.id.tvAddCarUserNameTitle);
		
		setTitle(R.string.action_add_a_car_title);	

		getActionBar().setIcon( new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);	
  
		// All three views use this activity as their click listener, and onClick tells them apart
		// by id.
		ibLoadSettings =(ImageButton)findViewById(R.id.ibLoadSettings);
		btnStepOK = (Button)findViewById(R.id.btnStepOK);
		btnStepError = (Button)findViewById(R.id.btnStepError);
		
		ibLoadSettings.setOnClickListener(this);
		btnStepOK.setOnClickListener(this);
		btnStepError.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep2.onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep2.onResume()");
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
	protected void onPause() {
		 super.onPause();
		 
		 Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep2.onPause()");
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		 
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep2.onBackPressed()");
		
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onStop() {
		super.onStop();
		 
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep2.onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep2.onDestroy()");
	}

	/**
	 * Logs before finishing, so every exit through a button or the home icon is recorded.
	 */
	@Override
	public void finish() {
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep2.finish()");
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
	
	private void doBluetoothHelp() {
		
		// The settings screen opens as a separate activity, so this step stays underneath it and
		// shows again when the user comes back from pairing.
		Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(new Intent(intent));
		// The pairing help follows the pairing over the settings screen; the steps stop it.
		startService(new Intent(this, com.telnovia.g2.core.BluetoothPairingHelpService.class));
	}
	
	@Override
	public void onClick(View view) {

		int viewId = view.getId();

		if (viewId == R.id.ibLoadSettings) {
			doBluetoothHelp();
		}
		else if (viewId == R.id.btnStepOK) {
			
			Utils.saveToLog(LogTypeEnum.DEBUG, "btnStepOK pressed. " + btnStepOK.getText().toString());
			
			// 101 is recorded before finishing. AddCarStep3 is started first, so the flow moves on
			// while this screen leaves the back stack.
			setResult(ACTIVITY_RESULT_STEP_OK);
			
			Intent i = new Intent(context, AddCarStep3.class);
			startActivity(i);
			
			finish();
		}
		else if (viewId == R.id.btnStepError) {
			
			Utils.saveToLog(LogTypeEnum.DEBUG, "btnStepError pressed. " + btnStepError.getText().toString());
			
			// Closing with 102 ends the flow at this step without starting the next one.
			setResult(ACTIVITY_RESULT_STEP_ERROR);
			finish();
		}
		
	}

}
