/*
 * Carries the ComponentStatus of up to seven checked areas for an alert, set through one of two
 * constructors and changed afterwards through per-field setters. The four-argument constructor
 * fills only OBDStatus, Liquids, Emissions and Battery, so code reading the other three must
 * handle null.
 */
package com.telnovia.g2.core.alerts;

import com.telnovia.g2.core.enums.ComponentStatus;

public class AlertTestedComponents {

	private ComponentStatus	OBDStatus	= null;
	private ComponentStatus	Liquids		= null;
	private ComponentStatus	Emissions	= null;
	private ComponentStatus	Battery		= null;
	/**
	 * Service, Stress and Accident stay null when the four-argument constructor is used, since
	 * only the seven-argument one assigns them.
	 */
	private ComponentStatus	Service		= null;
	private ComponentStatus	Stress		= null;
	private ComponentStatus	Accident	= null;

	public AlertTestedComponents(ComponentStatus OBDStatus, ComponentStatus liquids,
			ComponentStatus emissions, ComponentStatus Battery) {
		this.OBDStatus = OBDStatus;
		this.Liquids = liquids;
		this.Emissions = emissions;
		this.Battery = Battery;
	}

	/**
	 * Assigns all seven statuses as passed, without null checks; the argument order follows the
	 * field order above.
	 */
	public AlertTestedComponents(ComponentStatus OBDStatus, ComponentStatus liquids,
			ComponentStatus emissions, ComponentStatus Battery, ComponentStatus Service,
			ComponentStatus Stress, ComponentStatus Accident) {
		this.OBDStatus = OBDStatus;
		this.Liquids = liquids;
		this.Emissions = emissions;
		this.Battery = Battery;
		this.Service = Service;
		this.Stress = Stress;
		this.Accident = Accident;
	}

	public ComponentStatus getService() {
		return Service;
	}

	public void setService(ComponentStatus service) {
		this.Service = service;
	}

	public ComponentStatus getStress() {
		return Stress;
	}

	public void setStress(ComponentStatus stress) {
		this.Stress = stress;
	}

	public ComponentStatus getAccident() {
		return Accident;
	}

	public void setAccident(ComponentStatus accident) {
		this.Accident = accident;
	}

	public ComponentStatus getOBDStatus() {
		return OBDStatus;
	}

	/**
	 * Setters store the value directly; passing null clears that component's status.
	 */
	public void setOBDStatus(ComponentStatus oBDStatus) {
		OBDStatus = oBDStatus;
	}

	public ComponentStatus getLiquids() {
		return Liquids;
	}

	public void setLiquids(ComponentStatus liquids) {
		Liquids = liquids;
	}

	public ComponentStatus getEmissions() {
		return Emissions;
	}

	public void setEmissions(ComponentStatus emissions) {
		Emissions = emissions;
	}

	public ComponentStatus getBattery() {
		return Battery;
	}

	public void setBattery(ComponentStatus battery) {
		Battery = battery;
	}

}
