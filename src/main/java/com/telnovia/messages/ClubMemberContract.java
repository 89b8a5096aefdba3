/*
 * Describes one club member as a set of public fields with defaults and no methods: identity and
 * club link, name, picture, address, contact and social details, dates, type and status codes,
 * consent and contact flags, points and a vehicle list. Text fields default to empty strings, and
 * most dates and the vehicle list default to null. Most integer codes take the defaults that
 * DbEnums reports.
 */
package com.telnovia.messages;

import com.telnovia.utilsCommon.DbEnums;

import java.util.Date;
import java.util.List;

public class ClubMemberContract
{
	public String ID = ""; //ID
	public String ClubID = ""; //Club ID
	public String FirstName = ""; //FirstName
	public String FamilyName = ""; //FamilyName
	public String Picture = ""; // Picture
	public String Country = ""; //Country
	
	public String StreetAddress = ""; //StreetAddress
	public String CityAddress = ""; //CityAddress
	public String StateAddress = ""; //StateAddress
	public String ZipAddress = ""; //ZipAddress
	
	public String SecurityQuestion = ""; //SecurityQuestion
	public String SecurityAnswer = ""; //SecurityAnswer
	
	public String CellularPhone = "";// CellularPhone
	public String EmergencyPhone = ""; //EmergencyPhone
	
	public String Email = "";// Email
	public String EmergencyeMail = "";// EmergencyeMail

	public String FacebookLink= ""; //FacebookLink
	public String Google_userprofileuserprofileLink = ""; //Google_userprofileuserprofileLink
	public String LinkedinLink= "";//LinkedinLink

	/**
	 * Birthday, RegisterDate and the other Date fields start as null. LastLoginDate and the expiry
	 * dates below are Strings, so they are carried as text with no date parsing.
	 */
	public Date Birthday = null;// Birthday

	public String AgeRelative = ""; //AgeRelative
	
	public Date RegisterDate = null; //RegisterDate
	public String LastLoginDate = ""; //LastLoginDate

	public String MemberId = ""; //MemberId
	
	//Enums
	public int MemberTypeID = DbEnums.DbEnumsMemberType.getDefaultValue(); //MemberTypeID
	/**
	 * Each of these codes is fetched from DbEnums when the object is built, because field
	 * initialisers run for every instance. MembershipStageID further down is a plain 0 instead.
	 */
	public int MembershipLevelID = DbEnums.DbEnumsMembershipLevel.getDefaultValue(); //MembershipLevelID
	public int StageID = DbEnums.DbEnumsMemberStages.getDefaultValue(); //StageID
	public int GenderID = DbEnums.DbEnumsGenger.getDefaultValue(); //GenderID
	public int AccidentSensetivityLevelID = DbEnums.DbEnumsAccidentDetailsSensetivityLevel.getDefaultValue();
	public int RetentionStatusID  = DbEnums.DbEnumsMembershipRetentionStatus.getDefaultValue(); //RetentionStatusID

	public String InsuranceExpirationDate = ""; //InsuranceExpirationDate
	public String LicenseExpirationDate = ""; //LicenseExpirationDate
	public String HomePhone = ""; //HomePhone
	/**
	 * IsArchive, IsConnected and isRegId have no initialiser, so they start as null, not false.
	 * Unboxing one into a boolean before it is set throws a NullPointerException.
	 */
	public Boolean IsArchive; //IsArchived
	public String AddressLatLng = ""; //AddressLatLng
	public Boolean IsConnected; //IsConnected
	public String AutoInterests = ""; //AutoInterests
	public String AppVersion = ""; //AppVersion
	
	/**
	 * These flags start as true, while the unsubscribe flags below start as false.
	 */
	public Boolean IsAutoSms = true; //IsAutoSms
	public Boolean IsAutoEmail = true; //IsAutoEmail
	public Boolean IsAutoCampaign  = true; //IsAutoCampaign

	public int FusePoints = 0; //FusePoints
	public Date MemberFromDate = null; //MemberFromDate

	public Boolean isRegId; //IsRegId
	
	public Boolean IsAcceptedAppTermOfUse  = true; //IsAcceptedAppTermOfUse
	public Date AcceptedAppTermOfUseDate = null;//AcceptedAppTermOfUseDate
	
	public Boolean IsAutoPush = true; // IsAutoPush

	public Boolean AskedToUnsubscribeSMS = false;
	public Boolean AskedToUnsubscribeEMail = false;
	public Date MembershipStageByClubSince = null;
	public String MembershipStageByClubDisplayName = "";
	public Date LastASKDate = null;
	public int MembershipStageID = 0;

	/**
	 * Null rather than an empty list until assigned, so a caller must check before iterating.
	 */
	public List<VehicleProfile> Vehicles = null;
	
	public int OSTypeID = 4;
}
