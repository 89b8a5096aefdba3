/*
 * Holds a club's preventive settings: thresholds, default filter and period, distances,
 * multipliers and message texts. Unlike the sibling contracts, most fields have no initialiser, so
 * the strings and DateEntered start as null and the numbers as 0. Only the three PassTo fields
 * start as empty strings.
 */
package com.telnovia.messages;

import java.util.Date;

public class ClubPreferencesPreventiveContract
{
	public String ClubID;
	public Date DateEntered;
	public int CommonAvgAcc;
	public int WeeksToAlertOldRecord;
	public int DefaultFilter;
	public int DefaultPeriod;
	public int DefaultDistanceMiles;
	public String TextMessage; // TextMessage
	public String EmailMessage; // EmailMessage
	public String EmailSubject; // EmailSubject
	public int DistanceToReminderMiles;
	public int TimeToReminderDays;
	public int EngineLoadTop;
	public double EngineLoadMultiplier;
	public double AccMultiplier;
	public double IdleMultiplier;
	public double SyntheticOilMultiplier;
	public String PassToEmailAddress = ""; // PassToEmailAddress
	public String PassToSubject = ""; // PassToSubject
	public String PassToBody = ""; // PassToBody
}
