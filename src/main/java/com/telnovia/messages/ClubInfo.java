/*
 * Holds a club's profile as private fields behind getter and setter pairs, with no validation or
 * other logic. Every String field starts as an empty string and both coordinates start at 0.0, so
 * a getter returns null only after its setter was given null.
 */
package com.telnovia.messages;

public class ClubInfo
{
	private String ClubID = "";
	private String ClubName = "";
	private String ClubSponsor = "";
	private String ClubLogo = "";
	private String ClubPicture1 = "";
	private String ClubPicture2 = "";
	private String BrowserLogo = "";
	private String ClubAdminName1 = "";
	private String ClubAdminName2 = "";
	private String StreetAddress = "";
	private String CityAddress = "";
	private String StateAddress = "";
	private String ZipAddress = "";
	/**
	 * Kept as a String rather than a Date, so no date format is parsed or checked when it is set.
	 */
	private String RegisterDate = "";
	/**
	 * The phone fields are independent free-text strings; setting one never fills or clears
	 * another.
	 */
	private String CellularPhone = "";
	private String EmergencyPhone = "";
	private String email = "";
	private String EmergencyeMail = "";
	/**
	 * Links are stored as given, with no check that they form a URL.
	 */
	private String FacebookLink = "";
	private String GooglePlusLink = "";
	private String LinkedinLink = "";
	private String Country = "";
	private String MainPhoneNumber = "";
	private String SecondPhoneNumber = "";
	/**
	 * 0.0 is both the unset default and a real coordinate, so an unset position cannot be told
	 * apart from one on the equator or prime meridian.
	 */
	private double CoordinatesLatitude = 0.0;
	private double CoordinatesLongitude = 0.0;
	private String SplashScreenLink = "";

    /**
     * Like every setter here, the matching setter stores the reference as given, so null or any
     * text is accepted.
     */
    public String getSplashScreenLink()
    {
        return SplashScreenLink;
    }


    public void setSplashScreenLink(String splashScreenLink)
    {
        SplashScreenLink = splashScreenLink;
    }


    public String getClubID()
    {
        return ClubID;
    }


    /**
     * No empty or duplicate check happens here; an empty ClubID is also what a new object holds.
     */
    public void setClubID(String clubID)
    {
        ClubID = clubID;
    }


    public String getClubName()
    {
        return ClubName;
    }


    public void setClubName(String clubName)
    {
        ClubName = clubName;
    }


    public String getClubSponsor()
    {
        return ClubSponsor;
    }


    public void setClubSponsor(String clubSponsor)
    {
        ClubSponsor = clubSponsor;
    }


    public String getClubLogo()
    {
        return ClubLogo;
    }


    public void setClubLogo(String clubLogo)
    {
        ClubLogo = clubLogo;
    }


    public String getClubPicture1()
    {
        return ClubPicture1;
    }


    public void setClubPicture1(String clubPicture1)
    {
        ClubPicture1 = clubPicture1;
    }


    public String getClubPicture2()
    {
        return ClubPicture2;
    }


    public void setClubPicture2(String clubPicture2)
    {
        ClubPicture2 = clubPicture2;
    }


    public String getBrowserLogo()
    {
        return BrowserLogo;
    }


    public void setBrowserLogo(String browserLogo)
    {
        BrowserLogo = browserLogo;
    }


    public String getClubAdminName1()
    {
        return ClubAdminName1;
    }


    /**
     * Each admin name is a separate field; clearing the first does not move the second into its
     * place.
     */
    public void setClubAdminName1(String clubAdminName1)
    {
        ClubAdminName1 = clubAdminName1;
    }


    public String getClubAdminName2()
    {
        return ClubAdminName2;
    }


    public void setClubAdminName2(String clubAdminName2)
    {
        ClubAdminName2 = clubAdminName2;
    }


    public String getStreetAddress()
    {
        return StreetAddress;
    }


    public void setStreetAddress(String streetAddress)
    {
        StreetAddress = streetAddress;
    }


    public String getCityAddress()
    {
        return CityAddress;
    }


    public void setCityAddress(String cityAddress)
    {
        CityAddress = cityAddress;
    }


    public String getStateAddress()
    {
        return StateAddress;
    }


    public void setStateAddress(String stateAddress)
    {
        StateAddress = stateAddress;
    }


    public String getZipAddress()
    {
        return ZipAddress;
    }


    public void setZipAddress(String zipAddress)
    {
        ZipAddress = zipAddress;
    }


    /**
     * Returns the text exactly as set; callers needing a date must parse it themselves.
     */
    public String getRegisterDate()
    {
        return RegisterDate;
    }


    public void setRegisterDate(String registerDate)
    {
        RegisterDate = registerDate;
    }


    public String getCellularPhone()
    {
        return CellularPhone;
    }


    public void setCellularPhone(String cellularPhone)
    {
        CellularPhone = cellularPhone;
    }


    public String getEmergencyPhone()
    {
        return EmergencyPhone;
    }


    public void setEmergencyPhone(String emergencyPhone)
    {
        EmergencyPhone = emergencyPhone;
    }


    /**
     * Returns the general address; the emergency address has its own field and accessors.
     */
    public String getEmail()
    {
        return email;
    }


    public void setEmail(String email)
    {
        // Only this field starts lowercase, so the setter needs this. to tell it from the
        // parameter of the same name; the other setters assign a capitalized field and need no
        // qualifier.
        this.email = email;
    }


    public String getEmergencyeMail()
    {
        return EmergencyeMail;
    }


    public void setEmergencyeMail(String emergencyeMail)
    {
        EmergencyeMail = emergencyeMail;
    }


    public String getFacebookLink()
    {
        return FacebookLink;
    }


    public void setFacebookLink(String facebookLink)
    {
        FacebookLink = facebookLink;
    }


    public String getGooglePlusLink()
    {
        return GooglePlusLink;
    }


    public void setGooglePlusLink(String googlePlusLink)
    {
        GooglePlusLink = googlePlusLink;
    }


    public String getLinkedinLink()
    {
        return LinkedinLink;
    }


    public void setLinkedinLink(String linkedinLink)
    {
        LinkedinLink = linkedinLink;
    }


    public String getCountry()
    {
        return Country;
    }


    /**
     * Country is free text; no code list or locale is applied.
     */
    public void setCountry(String country)
    {
        Country = country;
    }


    public String getMainPhoneNumber()
    {
        return MainPhoneNumber;
    }


    public void setMainPhoneNumber(String mainPhoneNumber)
    {
        MainPhoneNumber = mainPhoneNumber;
    }


    public String getSecondPhoneNumber()
    {
        return SecondPhoneNumber;
    }


    public void setSecondPhoneNumber(String secondPhoneNumber)
    {
        SecondPhoneNumber = secondPhoneNumber;
    }


    public double getCoordinatesLatitude()
    {
        return CoordinatesLatitude;
    }


    public void setCoordinatesLatitude(double coordinatesLatitude)
    {
        // No range check, so a latitude beyond -90 to 90 is stored unchanged.
        CoordinatesLatitude = coordinatesLatitude;
    }


    public double getCoordinatesLongitude()
    {
        return CoordinatesLongitude;
    }


    public void setCoordinatesLongitude(double coordinatesLongitude)
    {
        // Likewise a longitude outside -180 to 180 is kept as given.
        CoordinatesLongitude = coordinatesLongitude;
    }

}
