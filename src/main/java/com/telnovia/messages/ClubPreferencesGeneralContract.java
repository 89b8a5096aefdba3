/*
 * Carries a club's general preferences as public fields: new-member text and email, app and audio
 * links, automatic-contact switches, the parts of a forwarding email and further links and
 * messages. Strings start empty and booleans false. DateEntered is set when the object is built,
 * so each instance gets its own creation time unless it is overwritten.
 */
package com.telnovia.messages;

import java.util.Date;

public class ClubPreferencesGeneralContract
{
	public String ClubID = "";
	public String clubTextToNewClubMemberValue =  "";// text to new club member
	public String AndroidAppUrl = ""; //android app preference
	public String clubEnableSoundOnNewEventsValue  = ""; // enable sound on new events
	public String welcomeMessageAudioURL = "";
	public String newMemberWelcomeMessageAudioURL = "";
	public String clubEmailToNewClubMemberBodyValue = "";
	public String clubEmailToNewClubMemberSubjectValue = "";
	public Date DateEntered = new Date();
	/**
	 * IsArchive is kept as a String, while the switches below are primitive booleans that can
	 * never be null.
	 */
	public String IsArchive = "";
	public String MemberAgreementLink = "";//MemberAgreementLink 
	public boolean AutoTextToMemberOnActions = false;//AutoTextToMemberOnActions //bit
	public boolean AutoEmailToMemberOnActions = false;//AutoEmailToMemberOnActions //bit
	public String PassToEmailAddress = ""; // PassToEmailAddress
	public String PassToSubject = ""; // PassToSubject
	public String PassToBody = ""; // PassToBody
	public String AlertSoundUrl = "";
	public boolean AutoPushToMemberOnActions = false; // AutoPushToMemberOnActions
	public String EditorsNotLoggedInMessage = "";
	public String MemberFunctionSelectionLink = "";
	public String TermsOfUseLink = "";
	public String MaxTimeToCloseOpportunity = "";
	public boolean IsEmailMandatory = false;

}
