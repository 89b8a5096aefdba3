/*
 * Holds one alert's date, recorded miles, alert type, point type and trip duration as a plain
 * mutable value object with no validation or derived state.
 */
package com.telnovia.g2.core.alerts;

import com.telnovia.g2.core.enums.PointType;
import com.telnovia.g2.core.obd2.TripObj;

import java.util.Date;

/**
 * Statistics of the alert details - object for a single trip or aggregated
 * 
 * */
public class AlertStatistics {

	// General
	private Date			alertDate				= null;
	/**
	 * Stays 0 unless the constructor or setMilesRecorded assigns another value; no range is
	 * enforced, so negative counts are stored as given.
	 */
	private int				milesRecorded			= 0;
	private AlertType		alertType				= null;
	private PointType		pointType				= null;
	private TripObj.Duration	duration				= null;

	/**
	 * Stores each argument unchanged, nulls included, so callers must check the getters' results
	 * for null.
	 */
	public AlertStatistics(Date alertDate, int milesRecorded, AlertType alertType,
			PointType pointType, TripObj.Duration duration) {
		this.alertDate = alertDate;
		this.milesRecorded = milesRecorded;
		this.alertType = alertType;
		this.pointType = pointType;
		this.duration = duration;
	}

	public Date getAlertDate() {
		return alertDate;
	}

	public void setAlertDate(Date alertDate) {
		this.alertDate = alertDate;
	}

	public int getMilesRecorded() {
		return milesRecorded;
	}

	public void setMilesRecorded(int milesRecorded) {
		this.milesRecorded = milesRecorded;
	}

	public AlertType getAlertType() {
		return alertType;
	}

	public void setAlertType(AlertType alertType) {
		this.alertType = alertType;
	}

	public PointType getPointType() {
		return pointType;
	}

	public void setPointType(PointType pointType) {
		this.pointType = pointType;
	}

	public TripObj.Duration getDuration() {
		return duration;
	}

	public void setDuration(TripObj.Duration duration) {
		this.duration = duration;
	}
}
