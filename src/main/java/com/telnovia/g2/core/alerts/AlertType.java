package com.telnovia.g2.core.alerts;

/**
 *
 * Possible type of alerts for single or aggregated trip
 *
 **/
public enum AlertType {

	PASS,			// Car has passed the test
	/**
	 * Declaration order fixes ordinal() and values() order, so moving a constant changes both.
	 */
	ALERT,
	FAIL			// The car has failed the test.
}
