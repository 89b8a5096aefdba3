/*
 * Shows the yellow-alert trip summary by the same steps as the red screen: src becomes a TripObj,
 * parseObject copies its fields into inherited state, and inProcess picks the display method.
 */
package com.telnovia.g2.core.alerts;

import android.os.Bundle;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.utils.GSONUtilsClass;

public class YellowAlertActivity extends CarAlertBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null from the conversion skips parsing and display entirely.
		object = (TripObj)GSONUtilsClass.stringToObject(src, TripObj.class);

		if (object != null) {

			Boolean result = parseObject(object);

			if (result) {
				if (inProcess) {
					displayDataInProcess();
				} else {
					displayData();
				}
			}
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.single_trip_summary;
	}

	@Override
	protected Boolean parseObject(Object object) {

		Boolean result = false;

		try {
			if (object != null)	{

				this.carDetails = ((TripObj)object).getVIN();
				this.alertStatistics = ((TripObj)object).getAlertStatistics();
				this.testedComponents = ((TripObj)object).getTripAlertTestedComponents();
				this.alertCodes = ((TripObj)object).getErrorCodes();
				this.engineLightObject = ((TripObj)object).isEngineLightOn();

				result = true;

			} else {
				result = false;
			}

		}	catch (Exception e) {
			// Exceptions here are not logged; the false result alone stops onCreate from
			// displaying.
			result = false;
		}

		return result;
	}
}
