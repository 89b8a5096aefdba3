/*
 * Flat record of club information with public fields. Every string defaults to empty, the
 * coordinates included, which are kept as text here, and the privacy flag defaults to false.
 */
package com.telnovia.g2.core.club.info;

public class ClubInfoDTO {

    public String ClubID="";
    public String CoordinatesLatitude="";
    public String WebsiteLink="";
    public String ClubName="";
    public String StreetAddress="";
    public String StateAddress="";

    public  String  CoordinatesLongitude="";
    public  String  ClubLogo="";
    public  String  CityAddress="";
    public  String  ZipAddress="";
    public  String  Country="";
    public  String  MemberAgreementLink="";
    public  String    BrowserLogo="";
    public  String    PrivacyLink="";
    public  boolean    IsPrivacyClub=false;
}
