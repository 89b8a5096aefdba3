/*
 * Holds a club's OBD message settings as strings plus an entry date. DateEntered defaults to the
 * time of construction, and every other field to an empty string.
 */
package com.telnovia.messages;

import java.util.Date;

public class ClubPreferencesOBDContract
{
	public String ClubID =""; //ClubID
	public String messagePreview  = ""; //messagePreview 
	public String textMessage  = "";//textMessage 
	public String autoAction   = "";//autoAction  
	public String ErrorCode = "";// ErrorCode
	public Date DateEntered = new Date();//DateEntered
	public String IsArchive = "";//IsArchive
}
