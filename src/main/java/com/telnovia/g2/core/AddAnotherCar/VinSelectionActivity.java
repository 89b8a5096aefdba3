/*
 * Shows the member's vehicles from Utils.memberVehicles as a list, stores the tapped vehicle's
 * VIN, ID and unit ID in preferences, and returns to the caller with a result code. The isAddCar
 * intent extra adds an add-car button that returns 100. In that mode, a vehicle whose ID equals
 * the fixed string in the code is hidden and ignores taps. A tap on a vehicle returns its row
 * position as the result code, and back returns 101. While the screen is resumed, a broadcast
 * receiver listens for the timeout action and closes the screen after showing an error dialog.
 */
package com.telnovia.g2.core.AddAnotherCar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

import java.util.Timer;

public class VinSelectionActivity extends Activity
{
	/**
	 * Set from the isAddCar extra; both the adapter and the click listener read it to hide and
	 * skip the fixed-ID vehicle.
	 */
	boolean isAddCar;
	RelativeLayout linearLayoutBelowListView;

	String[] allVins = null;
	String currentVin = "", currentCarGeneratedID = "";
	/**
	 * Index in Utils.memberVehicles whose VIN matches the stored CURRENT_VIN, ignoring case; stays
	 * -1 when no VIN matches or the list is null.
	 */
	int currentIndex = -1;
	ListView listViewVinSelection = null;
	TextView textCarToSelect = null;

	/**
	 * Row position of the last tap; before any tap it holds currentIndex, and on a tap it becomes
	 * the result code, so tapping the third row returns 2.
	 */
	int idSelected = 0;

	Timer timeOut = null;
	ProgressBar progressBar = null;


	String addCarTitle = "";
	TextView txtViewAddCar = null;
	TextView txtViewAddCarBtnDet = null;
	Button ViewAddCarBtn = null;

	ImageView imageCurrentCarIcon = null;


	Context context = null;
	
	/**
	 * Registered in onResume and unregistered in onPause, so it only reacts while this screen is
	 * in front.
	 */
	private TimeoutReceiver myTimeoutReceiver = new TimeoutReceiver();


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vin_select);
        context = this;

        currentVin = Utils.getPreferences_String(VinSelectionActivity.this, "CURRENT_VIN", "");

        // The break keeps the first match; with a null list the loop is skipped and currentIndex
        // stays -1.
        if (Utils.memberVehicles != null)
        {
            for (int i = 0; i < Utils.memberVehicles.size(); i++)
                if (Utils.memberVehicles.get(i).VIN.equalsIgnoreCase(currentVin)){
                    currentIndex = i;
                    break;
                }
        }
        idSelected = currentIndex;

		Bundle extras = getIntent().getExtras();
		// Without extras the add-car views keep the visibility set in the layout, and isAddCar
		// stays false.
		if (extras != null)
		{
			allVins = extras.getStringArray("vins");
			currentCarGeneratedID = extras.getString("currentCarGeneratedID");

			txtViewAddCar = (TextView) findViewById(R.id.txtViewAddCar);
			txtViewAddCarBtnDet = (TextView) findViewById(R.id.txtViewAddCarBtnDet);
			ViewAddCarBtn = (Button) findViewById(R.id.ViewAddCarBtn);

			
			isAddCar = extras.getBoolean("isAddCar", false);
			if (isAddCar)
			{
				addCarTitle = getString(R.string.add_car_title);

				txtViewAddCar.setVisibility(View.VISIBLE);
				txtViewAddCarBtnDet.setVisibility(View.VISIBLE);
				ViewAddCarBtn.setVisibility(View.VISIBLE);

				linearLayoutBelowListView = (RelativeLayout) findViewById(R.id.linearLayoutBelowListView);
				linearLayoutBelowListView.setVisibility(View.VISIBLE);


				// title
				txtViewAddCar.setText(addCarTitle);

				ViewAddCarBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Result 100 tells the caller that the add-car button was chosen rather
						// than a vehicle.
						closeActivity(100);
					}
				});
			}
			else
			{
				txtViewAddCar.setVisibility(View.GONE);
				txtViewAddCarBtnDet.setVisibility(View.GONE);
				ViewAddCarBtn.setVisibility(View.GONE);
			}
		}

		listViewVinSelection = (ListView) findViewById(R.id.listViewVinSelection);

		listViewVinSelection.setAdapter(new ListViewAdapter());
		// The position indexes Utils.memberVehicles directly, the same list the adapter draws
		// from, so that list must not change between drawing and the tap.
		listViewVinSelection.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				idSelected = position;
				// In add-car mode a tap on the fixed-ID vehicle does nothing; the adapter also
				// hides that row's text.
				if (isAddCar && Utils.memberVehicles.get(position).ID.equals("000000000000000")){}
				else{
	                String cartTitle = Utils.memberVehicles.get(position).OEM + " " + Utils.memberVehicles.get(position).LicensePlate;

					String vin = Utils.memberVehicles.get(position).VIN;

					// The three preferences are written before closing, so the next onCreate finds
					// this vehicle again through CURRENT_VIN.
					Utils.setPreferences_String(VinSelectionActivity.this, "CURRENT_VIN", vin);
	                Utils.setPreferences_String(VinSelectionActivity.this, "KEY_CURRENT_GID", Utils.memberVehicles.get(position).ID);
					Utils.setPreferences_String(VinSelectionActivity.this, "KEY_CURRENT_UnitID", Utils.memberVehicles.get(position).CarUnitID);

	                closeActivity(idSelected);
				}
			}
		});
	}

	/**
	 * close the activity
	 */
	private void closeActivity(int resCode)
	{
		setResult(resCode);
		finish();
	}

	/** When back key is pressed
	 *
	 */
	@Override
	public void onBackPressed()
	{
		// Back reports 101, which the caller can tell apart from the add-car result 100.
		setResult(101);
		super.onBackPressed();
	}

	/**
	 * Triggered when onPause() is being executed for this activity
	 */
	@Override
	public void onPause() 
	{
		super.onPause();
		
		// Unregister for Timeout Broadcast
		try {
			// unregisterReceiver throws if the receiver is not registered; the catch logs this
			// instead of letting the pause fail.
			if (this.myTimeoutReceiver != null) {
				this.unregisterReceiver(this.myTimeoutReceiver);
			}
			
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "VinSelectionActivity.onPause() EXCEPTION: " + e.getMessage());
		}
	}
	
	/**
	 * Triggered when onResume() is being executed for this activity
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// Register for Timeout Broadcast
		IntentFilter timeoutIntentFilter = new IntentFilter("AddAnotherCar_ACTION_TIMEOUT");
		this.registerReceiver(this.myTimeoutReceiver, timeoutIntentFilter);

	}
	
	/**
	 * Triggered when onDestroy() is being called
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/** Listener class for Timeout Intent
	 *
	 */
	private class TimeoutReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only the timeout action is handled; after the dialog the activity finishes without
			// calling setResult itself.
			String s = intent.getAction();

			// Make sure this is the timeout intent
			if (s != null && s.equals("AddAnotherCar_ACTION_TIMEOUT"))
			{
				Utils.saveToLog(LogTypeEnum.DEBUG, "VinSelectionActivity.TimeoutReceiver(): Timeout");
				
				// Show timeout error message
				Utils.showErrorDialog(context, getString(R.string.common_connection_timeout), getString(R.string.please_try_again));

				// Close VinSelectionActivity
				finish();
			}
		}
	}

	/**
	 * List View adapter
	 */
	public class ListViewAdapter extends BaseAdapter
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getCount()
		{
			// A null vehicle list gives an empty list view rather than an exception.
			if (Utils.memberVehicles != null)
				return Utils.memberVehicles.size();
			else
				return 0;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vi = convertView;
			// Rows are recycled: a new one is inflated only when the list passes no reusable view.
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = inflater.inflate(R.layout.vin_list_item, null);
			}

			textCarToSelect = (TextView) vi.findViewById(R.id.textCarToSelect);
			textCarToSelect.setText(Utils.memberVehicles.get(position).OEM + " " + Utils.memberVehicles.get(position).LicensePlate);
			// Visibility is reset to VISIBLE first because a recycled row may still be GONE from
			// showing the fixed-ID vehicle.
			textCarToSelect.setVisibility(View.VISIBLE);

			if (isAddCar && Utils.memberVehicles.get(position).ID.equals("000000000000000")){
				textCarToSelect.setVisibility(View.GONE);
			}

			return vi;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object getItem(int position)
		{
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
	}
}
