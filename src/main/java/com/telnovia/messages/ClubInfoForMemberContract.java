/*
 * Holds a club's public profile as plain public fields: name in two forms, logo and pictures,
 * postal address, phones, emails, social and website links, map coordinates and audio links for
 * welcome and trip messages. Text fields start as empty strings and the coordinates as 0, so an
 * unfilled instance has no nulls. Here the coordinates are doubles, unlike the string coordinates
 * in ClubProfileContract.
 */
package com.telnovia.messages;

public class ClubInfoForMemberContract
{
    public String ID = "";
    public String ClubName = "";
    public String ClubNameEng = "";
    public String ClubLogo= "";
    public String ClubPicture1 = "";
    public String ClubPicture2 = "";
    public String StreetAddress = "";
    public String CityAddress = "";
    public String StateAddress = "";
    public String ZipAddress = "";
    public String CellularPhone = "";
    public String EmergencyPhone = "";
    public String email = "";
    public String EmergencyeMail = "";
    public String FacebookLink= "";
    public String GooglePlusLink = "";
    public String LinkedinLink= "";
    public String Country = "";
    public String MainPhoneNumber = "";
    public String SecondPhoneNumber = "";
    public double CoordinatesLatitude = 0;
    public double CoordinatesLongitude = 0;

    public String welcomeMessageAudioURL = "";
    public String newMemberWelcomeMessageAudioURL = "";
    public String tripStartMessageAudioURL = "";
    public String tripEndMessageAudioURL= "";
    public String tripErrorMessageAudioURL = "";
    public String WebsiteLink = "";
    public String SplashScreenLink = "";
    public String BrowserLogo = "";
}
