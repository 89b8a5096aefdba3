/*
 * Shows a summary screen for one trip: onCreate turns the inherited src into a TripObj,
 * parseObject copies its VIN, statistics, tested components, error codes and engine-light flag
 * into inherited fields, and displayData runs only when that copy succeeds.
 */
package com.telnovia.g2.core.alerts;

import android.os.Bundle;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.Utils;

public class GreenAlertActivity extends CarAlertBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		object = (TripObj)GSONUtilsClass.stringToObject(src, TripObj.class);

		if (object != null) {

			// Goes straight to displayData, with no inProcess branch.
			if (parseObject(object)) {
				displayData();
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
			// Any exception while reading the trip, such as a failed cast, is logged and reported
			// as false so onCreate skips display.
			result = false;
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in GreenAlertActivity.parseObject(): " + e.getMessage());
		}

		return result;
	}
}
