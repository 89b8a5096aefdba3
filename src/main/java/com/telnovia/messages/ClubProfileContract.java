/*
 * Holds a club's full profile as public fields, adding sponsor, two admin names, locale and
 * registration date to what ClubInfoForMemberContract carries. Strings start empty, RegisterDate
 * is the construction time, and LocaleID is 1 unless set.
 */
package com.telnovia.messages;

import java.util.Date;

public class ClubProfileContract
{
	public String ID =""; //ID
	public String ClubName = ""; //ClubName 
	public String ClubNameEng  = ""; //ClubNameEng 
	public String ClubSponsor  = ""; //ClubSponsor 
	public String ClubLogo  = ""; //ClubLogo 
	public String ClubPicture1  = ""; //ClubPicture1 
	public String ClubPicture2  = ""; //ClubPicture2 
	
	public String BrowserLogo  = ""; //BrowserLogo 
	public String ClubAdminName1  = ""; //ClubAdminName1 
	public String ClubAdminName2  = ""; //ClubAdminName2 
	public String StreetAddress  = ""; //StreetAddress 
	public String CityAddress  = ""; //CityAddress 
	public String StateAddress  = ""; //StateAddress 
	public String CellularPhone  = ""; //CellularPhone 
	public Date RegisterDate  = new Date(); //RegisterDate 
	public String ZipAddress  = ""; //ZipAddress 
	public String EmergencyPhone  = ""; //EmergencyPhone 
	public String Email  = ""; //Email 
	public String EmergencyeMail  = ""; //EmergencyeMail 
	public String FacebookLink  = ""; //FacebookLink 
	public String GooglePlusLink  = ""; //GooglePlusLink 
	public String LinkedinLink  = ""; //LinkedinLink 
	public String Country  = ""; //Country 
	public String MainPhoneNumber  = ""; //MainPhoneNumber 
	public String SecondPhoneNumber  = ""; //SecondPhoneNumber 
	/**
	 * Here the coordinates are Strings, while ClubInfoForMemberContract holds them as doubles.
	 * Moving values between the two needs a parse or format step.
	 */
	public String CoordinatesLatitude = "";  //CoordinatesLatitude 
	public String CoordinatesLongitude  = ""; //CoordinatesLongitude 
	public int LocaleID = 1; //LocaleID 
	/**
	 * This class has only two audio link fields, against five in ClubInfoForMemberContract, so the
	 * trip message links there have no field to go to here.
	 */
	public String WelcomeMessageAudioURL = ""; // WelcomeMessageAudioURL 
	public String NewMembeWelcomeMessageAudioURL = ""; //NewMembeWelcomeMessageAudioURL 
	public String WebsiteLink = "";
}
