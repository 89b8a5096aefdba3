/*
 * Runs the third screen of the add-a-car flow, with the same title, home arrow and logging as the
 * earlier steps. Its OK button opens AddCarStep4 and closes this screen with
 * ACTIVITY_RESULT_STEP_OK. Its error button closes it with ACTIVITY_RESULT_STEP_ERROR. Back
 * navigation sets RESULT_CANCELED.
 */
package com.telnovia.g2.core.AddAnotherCar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class AddCarStep3 extends Activity implements View.OnClickListener {

	Context context = this;
	// declare variables used in this activity

	private String UserName = "";
	
	private TextView TheName = null;
	private TextView tvInstalationMessageC = null;
	private Button btnStepOK = null;
	private Button btnStepError = null; 
	
	/**
	 * Equal to the step codes of AddCarStep1 and AddCarStep2, so results read the same across all
	 * steps.
	 */
	static public int ACTIVITY_RESULT_STEP_OK = 101;
	static public int ACTIVITY_RESULT_STEP_ERROR = 102;
	static public int ACTIVITY_RESULT = -1;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_car_step_3);	
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep3.onCreate()");	
		
		if(Utils.memberProfileObject != null)
		{
			this.UserName = Utils.memberProfileObject.FirstName;
		}
			
		TheName = (TextView)findViewById(R.id.tvAddCarUserNameTitle);
		
		setTitle(R.string.action_add_a_car_title);	

		getActionBar().setIcon( new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);	
			
		// Only the two step buttons get this activity as their listener; onClick ignores any other
		// id.
		btnStepOK = (Button)findViewById(R.id.btnStepOK);
		btnStepError = (Button)findViewById(R.id.btnStepError);
		
	
		btnStepOK.setOnClickListener(this);
		btnStepError.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep3.onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep3.onResume()");
	}

	@Override
	protected void onPause() {
		 super.onPause();
		 
		 Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep3.onPause()");
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		 
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep3.onBackPressed()");
		
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onStop() {
		super.onStop();
		 
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep3.onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep3.onDestroy()");
	}

	/**
	 * Logging here catches every exit path, including the buttons and the home icon.
	 */
	@Override
	public void finish() {
		Utils.saveToLog(LogTypeEnum.DEBUG, "AddCarStep3.finish()");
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

		int viewId = view.getId();

		if (viewId == R.id.btnStepOK) {
			
			Utils.saveToLog(LogTypeEnum.DEBUG, "btnStepOK pressed. " + btnStepOK.getText().toString());
			
			// 101 is set before finish so that it reaches the caller. AddCarStep4 is started
			// first, so this screen can drop out of the back stack.
			setResult(ACTIVITY_RESULT_STEP_OK);
			
			Intent i = new Intent(context, AddCarStep4.class);
			startActivity(i);
			
			finish();
		}
		else if (viewId == R.id.btnStepError) {
			
			Utils.saveToLog(LogTypeEnum.DEBUG, "btnStepError pressed. " + btnStepError.getText().toString());
			
			setResult(ACTIVITY_RESULT_STEP_ERROR);
			finish();
		}
		
	}

}
