/*
 * Holds a club's retention settings, all as text except DateEntered, which is stamped with the
 * construction time. The timing and count fields are Strings too, so no number is parsed or
 * range-checked here.
 */
package com.telnovia.messages;

import java.util.Date;

public class ClubPreferencesRetentionContract
{
	public String ClubID = "";
	public String AutoAction = "";
	public String TimeToTurnRed = "";
	public String TimeBetweenRedToTxt = "";

	public String TimeBetweenTxtAndEmail = "";
	
	public String TimeBetweenEmailAndPhoneCall = "";
	public String TextMessage = "";
	public String eMailMessageSubject = "";
	public String EmailMessage = "";
	public String NumberofEmailsToSend = "";
	public String PhonecallNotification = "";
	public String MessagePreview = "";
	public Date DateEntered = new Date();
	public String IsArchive = "";
	
}
