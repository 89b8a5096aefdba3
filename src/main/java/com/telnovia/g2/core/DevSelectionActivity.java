/*
 * Shows four environment buttons and answers the caller through onActivityResult with three
 * boolean extras keyed by the SELECTED_* names. Each click ends the screen at once, so one visit
 * yields one choice.
 */
package com.telnovia.g2.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Dev back door of the registration screen: picks the server environment. Returns RESULT_OK with
 * at most one SELECTED_*_VALUE extra true (production = none); Back returns RESULT_CANCELED.
 */
public class DevSelectionActivity extends Activity implements View.OnClickListener {

	public static final String SELECTED_DEV_VALUE = "SELECTED_DEV_VALUE";
	public static final String SELECTED_PRE_PRODUCTION_VALUE = "SELECTED_PRE_PRODUCTION_VALUE";
	public static final String SELECTED_LOCAL_DEV_VALUE = "SELECTED_LOCAL_DEV_VALUE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dev_selection);
		findViewById(R.id.btnProduction).setOnClickListener(this);
		findViewById(R.id.btnPreProduction).setOnClickListener(this);
		findViewById(R.id.btnDevelopment).setOnClickListener(this);
		findViewById(R.id.btnLocalDevelopment).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent data = new Intent();
		// All three extras are always written, so the caller reads false rather than a missing
		// key; e.g. btnDevelopment gives PRE_PRODUCTION false, DEV true and LOCAL_DEV false.
		data.putExtra(SELECTED_PRE_PRODUCTION_VALUE, id == R.id.btnPreProduction);
		data.putExtra(SELECTED_DEV_VALUE, id == R.id.btnDevelopment);
		data.putExtra(SELECTED_LOCAL_DEV_VALUE, id == R.id.btnLocalDevelopment);
		setResult(RESULT_OK, data);
		finish();
	}
}
