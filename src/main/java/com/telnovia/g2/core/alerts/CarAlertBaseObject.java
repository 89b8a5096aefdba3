package com.telnovia.g2.core.alerts;

import android.content.Context;

import com.telnovia.g2.core.ErrorCodes;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.messages.VehicleProfile;

/**
 *
 * Base alert object for a car - Aggregated or single
 *
 **/
public class CarAlertBaseObject {

	// Car details
	private String 					mVIN 					= "";
	private AlertStatistics 		mAlertStatistics 		= null;
	private AlertTestedComponents 	mAlertTestedComponents 	= null;
	private ErrorCodes 				mAlertCodes 			= null;
	private Context 				context 				= null;

	public CarAlertBaseObject(String VIN, AlertStatistics AlertStatistics,
			AlertTestedComponents AlertTestedComponents, ErrorCodes AlertCodes, Context context) {

		// Must be assigned before parseVinDetails runs, because that lookup passes the context to
		// the database call.
		this.context = context;
		mVIN = parseVinDetails(VIN);
		mAlertStatistics = AlertStatistics;
		mAlertTestedComponents = AlertTestedComponents;
		mAlertCodes = AlertCodes;
	}

	/**
	 * Search the VIN into the database and retrieve the details such as make / model / year *
	 * */
	private String parseVinDetails(String VIN) {

		// Looks up the profile by VIN alone. The other two lookup arguments are passed as null.
		VehicleProfile vehicleProfile = VehicleProfileDAO.loadSingleVehicleProfileFromDB(null, VIN, null, context);

		if (vehicleProfile != null) {
			// When a profile is found, mVIN ends up holding display text rather than the VIN. For
			// example OEM "A", Model "B" and Year "C" give "A B C".
			VIN = vehicleProfile.OEM + " " + vehicleProfile.Model + " " + vehicleProfile.Year;
		}

		// With no matching profile, the VIN is returned unchanged.
		return VIN;
	}

	/**
	 * @return the mVIN
	 */
	public String getCarVIN() {
		return mVIN;
	}

	/**
	 * @param mVIN the mVIN to set
	 */
	public void setCarVIN(String mVIN) {
		this.mVIN = mVIN;
	}

	/**
	 * @return the mAlertTestedComponents
	 */
	public AlertTestedComponents getTestedComponents() {
		return mAlertTestedComponents;
	}

	/**
	 * @param mAlertTestedComponents the mAlertTestedComponents to set
	 */
	public void setTestedComponents(AlertTestedComponents mAlertTestedComponents) {
		this.mAlertTestedComponents = mAlertTestedComponents;
	}

	/**
	 * @return the mAlertStatistics
	 */
	public com.telnovia.g2.core.alerts.AlertStatistics getAlertStatistics() {
		return mAlertStatistics;
	}

	/**
	 * @param mAlertStatistics the mAlertStatistics to set
	 */
	public void setAlertStatistics(
			com.telnovia.g2.core.alerts.AlertStatistics mAlertStatistics) {
		this.mAlertStatistics = mAlertStatistics;
	}

	public ErrorCodes getAlertCodes() {
		return mAlertCodes;
	}

	public void setAlertCodes(ErrorCodes mAlertCodes) {
		this.mAlertCodes = mAlertCodes;
	}

	public boolean getEngineLightObject() {
		// Reports false when there are no error codes, instead of throwing.
		return mAlertCodes != null ? mAlertCodes.isEngineLight() : false;
	}

	public void setEngineLightObject(Boolean engineLightObject) {
		// With no error codes set, the call is silently ignored.
		if (mAlertCodes != null) {
			mAlertCodes.setEngineLight(engineLightObject);
		}
	}
}
