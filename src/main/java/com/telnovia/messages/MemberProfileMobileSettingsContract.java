/*
 * Holds a member's mobile settings with no initialisers. The booleans start false and the strings
 * null, and the two Boolean wrappers start null, so unboxing them before they are set throws.
 */
package com.telnovia.messages;

public class MemberProfileMobileSettingsContract
{
    public String MemberID;
    public boolean EnableAutoAccidentDetection;
    public boolean EnableGPS;
    public boolean EnableEmergencyContacts;
    public boolean ShowFPDialog;
    public boolean AutoAnswerSMS;
    public boolean AudioOnBTHandsFree;
    public String EmergencySMSText;
    public String DrivingSMSText;
    public boolean ShowDistanceInKm;
    public boolean ShowDayToDayAlerts;
    public boolean ShowErrorAlerts;
    public Boolean  IsAutoSms;
    public Boolean  IsAutoEMail;
}
