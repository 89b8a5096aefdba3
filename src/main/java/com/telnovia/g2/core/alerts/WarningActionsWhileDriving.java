/*
 * Shows a warning screen titled with the CURRENT_VIN preference and closes with a result code: 3
 * when the not-the-driver button is tapped, otherwise the current closingResult, 0 by default, on
 * back press.
 */
package com.telnovia.g2.core.alerts;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.utils.Utils;

public class WarningActionsWhileDriving extends Activity {

	/**
	 * Result handed to setResult on close; 0 until doNotDriver sets it to 3.
	 */
	int closingResult = 0;

	Button btnNotTheDriver = null;
	TextView txtViewTitle = null;

	//	General Methods
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.warning_action_while_driving);

		txtViewTitle = (TextView) findViewById(R.id.txtViewTitle);
		txtViewTitle.setText(Utils.getPreferences_String(this, "CURRENT_VIN", ""));

		// Object creation
		btnNotTheDriver = (Button) findViewById(R.id.btnNotTheDriver);

		// Event handlers
		btnNotTheDriver.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				doNotDriver();
			}
		});
	}

	/**
	 * Send result that not the driver is currently driving the automobile
	 */
	protected void doNotDriver() {
		closingResult = 3;
		closeWithResult(closingResult);
	}

	@Override
	public void onBackPressed() {
		closeWithResult(closingResult);
	}

	private void closeWithResult(int result) {

		// setResult must come before finish so the caller receives this code.
		setResult(result);
		finish();
	}

}
