/*
 * Mutable holder for a club's identity, postal address, phone numbers, email, picture URL and
 * coordinates, read and written through plain getters and setters with no checks. Every string
 * starts empty except the picture URL, which starts null. Both coordinates start at 0, so an unset
 * location reads the same as a real point at 0,0, while an unset picture is told apart by null.
 */
package com.telnovia.g2.core.club.info;

public class ClubGeneralInfo {

    private String clubID = "";
    private String clubName = "";
    /**
     * The only field defaulting to null, so callers reading the picture URL must handle null.
     */
    private String clubPictureURL = null;
    private String clubStreetAddress = "";
    private String clubCity = "";
    private String clubState = "";
    private String clubZip = "";
    private String clubCountry = "";
    private String clubMainPhoneNumber = "";
    private String clubSecondPhoneNumber = "";
    private String clubMainEmailAddress = "";
    /**
     * Latitude and longitude default to 0, not a sentinel, and their setters accept any double
     * with no range check.
     */
    private double clubCoordinatesLatitude = 0;
    private double clubCoordinatesLongitude = 0;

    public String getClubID() {
        return clubID;
    }

    /**
     * Setters store whatever is passed, null included, replacing the empty-string default.
     */
    public void setClubID(String clubID) {
        this.clubID = clubID;
    }

    public String getClubName() {
        return clubName;
    }

    public void setClubName(String clubName) {
        this.clubName = clubName;
    }

    public String getClubPictureURL() {
        return clubPictureURL;
    }

    public void setClubPictureURL(String clubPictureURL) {
        this.clubPictureURL = clubPictureURL;
    }

    public String getClubStreetAddress() {
        return clubStreetAddress;
    }

    public void setClubStreetAddress(String clubStreetAddress) {
        this.clubStreetAddress = clubStreetAddress;
    }

    public String getClubCity() {
        return clubCity;
    }

    public void setClubCity(String clubCity) {
        this.clubCity = clubCity;
    }

    public String getClubState() {
        return clubState;
    }

    public void setClubState(String clubState) {
        this.clubState = clubState;
    }

    public String getClubZip() {
        return clubZip;
    }

    public void setClubZip(String clubZip) {
        this.clubZip = clubZip;
    }

    public String getClubCountry() {
        return clubCountry;
    }

    public void setClubCountry(String clubCountry) {
        this.clubCountry = clubCountry;
    }

    public String getClubSecondPhoneNumber() {
        return clubSecondPhoneNumber;
    }

    public void setClubSecondPhoneNumber(String clubSecondPhoneNumber) {
        this.clubSecondPhoneNumber = clubSecondPhoneNumber;
    }

    public String getClubMainPhoneNumber() {
        return clubMainPhoneNumber;
    }

    public void setClubMainPhoneNumber(String clubMainPhoneNumber) {
        this.clubMainPhoneNumber = clubMainPhoneNumber;
    }

    public String getClubMainEmailAddress() {
        return clubMainEmailAddress;
    }

    public void setClubMainEmailAddress(String clubMainEmailAddress) {
        this.clubMainEmailAddress = clubMainEmailAddress;
    }

    public double getClubCoordinatesLatitude() {
        return clubCoordinatesLatitude;
    }

    public void setClubCoordinatesLatitude(double clubCoordinatesLatitude) {
        this.clubCoordinatesLatitude = clubCoordinatesLatitude;
    }

    public double getClubCoordinatesLongitude() {
        return clubCoordinatesLongitude;
    }

    public void setClubCoordinatesLongitude(double clubCoordinatesLongitude) {
        this.clubCoordinatesLongitude = clubCoordinatesLongitude;
    }
}
