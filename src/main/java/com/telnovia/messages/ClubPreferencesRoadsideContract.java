/*
 * Holds a club's roadside settings: message texts and subjects for manual, automatic and forwarded
 * contact, an alert time, a default filter and a set of integer accident thresholds. Strings start
 * empty, integers start at 0, and DateEntered is the construction time.
 */
package com.telnovia.messages;

import java.util.Date;

public class ClubPreferencesRoadsideContract
{
	public String ClubID = "";
	public String showMessagePreview  = "";
	public String textMessage  = "";
	public String autoAction  = "";
	public int defaultFilter  = 0;
	public String timeToAlert  = "";
	public Date DateEntered  = new Date();
	public String IsArchive  = "";
	public String PassToEmailAddress = ""; // PassToEmailAddress
	public String PassToSubject = ""; // PassToSubject
	public String PassToBody = ""; // PassToBody
	public String ManualEmailMessage = ""; // ManualEmailMessage
	public String ManualTextMessage = ""; // ManualTextMessage
	public String ManualEmailSubject = ""; // ManualEmailSubject
	public String AutoTextToClub = ""; //AutoTextToClub
	public String AutoEmailToClubSubject = ""; //AutoEmailToClubSubject
	public String AutoEmailToClubBody = ""; //AutoEmailToClubBody
	/**
	 * Every accident threshold defaults to 0, so an unfilled instance carries zeros rather than
	 * absent values. Nothing here ties the medium and severe levels to each other.
	 */
	public int AccidentTHMedium = 0;
	public int AccidentTHSevere = 0;
	public int AccidentDeltaTHSevere = 0;
	public int AccidentMagnitudeSevere = 0;
	public int AccidentDeltaTHMedium = 0;
	public int AccidentMagnitudeMedium = 0;
	public int AccidentCurrSpeedTH = 0;
	public int AccidentPrevSpeedTH = 0;
	public int AccidentSpeedChangePerc = 0;
}
