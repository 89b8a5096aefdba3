/*
 * Holds one user's profile as strings: identity and user type, club, name and picture, postal
 * address, permission level, security question and answer, password, phones and emails, social
 * links, age values, a run of activity and contact dates, retention status, insurance and license
 * expiry, and car make, year and model. Every field starts as an empty string, so a getter on a
 * fresh instance returns null only after a setter has stored null. Each getter returns its field
 * and each setter replaces it, with no checks, formatting or parsing; even dates and age are kept
 * as text.
 */
package com.telnovia.messages;

/**
 * UserInfo class.
 *
 * This class encapsulates user data.
 */
public class UserInfo
{
    /**
     * First is kept apart from FirstName; each has its own accessors, and setting one leaves the
     * other untouched.
     */
    private String First = "";
    private String ID = "";
    private String UserType = "";
    private String ClubID = "";
    private String FirstName = "";
    private String FamilyName = "";
    private String Picture = "";
    private String StreetAddress = "";
    private String CityAddress = "";
    private String StateAddress = "";
    private String ZipAddress = "";
    /**
     * PermissionsLevel is text, so any comparison of levels must be done by the caller after
     * parsing.
     */
    private String PermissionsLevel = "";
    private String SecurityQuestion = "";
    private String SecurityAnswer = "";
    private String Password = "";
    private String CellularPhone = "";
    private String EmergencyPhone = "";
    private String email = "";
    private String EmergencyeMail = "";
    private String FacebookLink = "";
    private String Google_userprofileuserprofileLink = "";
    private String LinkedinLink = "";
    /**
     * Age and AgeRelative are two independent strings; neither is derived from the other or from
     * any date here.
     */
    private String Age = "";
    private String AgeRelative = "";
    /**
     * All the date fields below are plain strings holding whatever the setter was given; nothing
     * here parses, orders or validates them, so two values in different formats can sit side by
     * side.
     */
    private String RegisterDate = "";
    private String LastLoginDate = "";
    private String LoginDateBeforeLast = "";
    private String LastReportDates = "";
    private String TurnedRedDate = "";
    private String ReturnedDate = "";
    private String EmailSentDate = "";
    private String TextMessageSentDate = "";
    private String PhoneCallMadeDate = "";
    /**
     * RetentionStatus is stored as free text; no set of allowed values is enforced here.
     */
    private String RetentionStatus = "";
    private String InsuranceExpirationDate = "";
    private String LicenseExpirationDate = "";
    /**
     * Car make, year and model are free text, unlike the integer make and model ids on
     * VehicleProfile; nothing here keeps the two in step.
     */
    private String CarMake = "";
    private String CarYear = "";
    private String CarModel = "";

    public String getUserType() {
        return UserType;
    }

    public void setUserType(String userType) {
        // The plain assignment accepts null or any string; after a null, getUserType returns null
        // rather than the initial empty string.
        this.UserType = userType;
    }

    public String getClubID() {
        return ClubID;
    }

    public void setClubID(String clubID) {
        this.ClubID = clubID;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        this.FirstName = firstName;
    }

    public String getFamilyName() {
        return FamilyName;
    }

    public void setFamilyName(String familyName) {
        this.FamilyName = familyName;
    }

    public String getPicture() {
        return Picture;
    }

    public void setPicture(String picture) {
        this.Picture = picture;
    }

    public String getStreetAddress() {
        return StreetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        // Address parts are set separately, so a caller updating an address must call each setter
        // it needs; there is no combined update.
        this.StreetAddress = streetAddress;
    }

    public String getCityAddress() {

        return CityAddress;
    }

    public void setCityAddress(String cityAddress) {
        this.CityAddress = cityAddress;
    }

    public String getStateAddress() {
        return StateAddress;
    }

    public void setStateAddress(String stateAddress) {
        this.StateAddress = stateAddress;
    }

    public String getZipAddress() {
        return ZipAddress;
    }

    public void setZipAddress(String zipAddress) {
        this.ZipAddress = zipAddress;
    }

    public String getPermissionsLevel() {
        return PermissionsLevel;
    }

    public void setPermissionsLevel(String permissionsLevel) {
        this.PermissionsLevel = permissionsLevel;
    }

    public String getSecurityQuestion() {
        return SecurityQuestion;
    }

    public void setSecurityQuestion(String securityQuestion) {
        this.SecurityQuestion = securityQuestion;
    }

    public String getSecurityAnswer() {
        return SecurityAnswer;
    }

    /**
     * The answer is stored exactly as passed, with no trimming or case change, so later equality
     * checks see it unchanged.
     */
    public void setSecurityAnswer(String securityAnswer) {
        this.SecurityAnswer = securityAnswer;
    }

    public String getPassword() {
        return Password;
    }

    /**
     * Stores the value exactly as given; this class applies no transformation to it.
     */
    public void setPassword(String password) {
        this.Password = password;
    }

    public String getCellularPhone() {
        return CellularPhone;
    }

    public void setCellularPhone(String cellularPhone) {
        this.CellularPhone = cellularPhone;
    }

    public String getEmergencyPhone() {
        return EmergencyPhone;
    }

    public void setEmergencyPhone(String emergencyPhone) {
        this.EmergencyPhone = emergencyPhone;
    }

    public String getEmail() {
        return email;
    }

    /**
     * this. is needed because the parameter email has the same name as the field; a bare
     * assignment would only reassign the parameter.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmergencyeMail() {
        return EmergencyeMail;
    }

    public void setEmergencyeMail(String emergencyeMail) {
        this.EmergencyeMail = emergencyeMail;
    }

    public String getFacebookLink() {
        return FacebookLink;
    }

    public void setFacebookLink(String facebookLink) {
        this.FacebookLink = facebookLink;
    }

    public String getGoogle_userprofileuserprofileLink() {
        return Google_userprofileuserprofileLink;
    }

    /**
     * The accessor names repeat the field's spelling exactly, so callers must use this exact form.
     */
    public void setGoogle_userprofileuserprofileLink(String google_userprofileuserprofileLink) {
        this.Google_userprofileuserprofileLink = google_userprofileuserprofileLink;
    }

    public String getLinkedinLink() {
        return LinkedinLink;
    }

    public void setLinkedinLink(String linkedinLink) {
        this.LinkedinLink = linkedinLink;
    }

    public String getAge() {
        return Age;
    }

    public void setAge(String age) {
        this.Age = age;
    }

    public String getAgeRelative() {
        return AgeRelative;
    }

    public void setAgeRelative(String ageRelative) {
        this.AgeRelative = ageRelative;
    }

    public String getRegisterDate() {
        return RegisterDate;
    }

    public void setRegisterDate(String registerDate) {
        this.RegisterDate = registerDate;
    }

    public String getLastLoginDate() {
        return LastLoginDate;
    }

    public void setLastLoginDate(String lastLoginDate) {
        this.LastLoginDate = lastLoginDate;
    }

    public String getLoginDateBeforeLast() {
        return LoginDateBeforeLast;
    }

    public void setLoginDateBeforeLast(String loginDateBeforeLast) {
        this.LoginDateBeforeLast = loginDateBeforeLast;
    }

    public String getLastReportDates() {
        return LastReportDates;
    }

    public void setLastReportDates(String lastReportDates) {
        this.LastReportDates = lastReportDates;
    }

    public String getTurnedRedDate() {
        return TurnedRedDate;
    }

    /**
     * Like the other date setters, this overwrites the previous value and keeps no history.
     */
    public void setTurnedRedDate(String turnedRedDate) {
        this.TurnedRedDate = turnedRedDate;
    }

    public String getReturnedDate() {
        return ReturnedDate;
    }

    public void setReturnedDate(String returnedDate) {
        this.ReturnedDate = returnedDate;
    }

    public String getEmailSentDate() {
        return EmailSentDate;
    }

    public void setEmailSentDate(String emailSentDate) {
        this.EmailSentDate = emailSentDate;
    }

    public String getTextMessageSentDate() {
        return TextMessageSentDate;
    }

    public void setTextMessageSentDate(String textMessageSentDate) {
        this.TextMessageSentDate = textMessageSentDate;
    }

    public String getPhoneCallMadeDate() {
        return PhoneCallMadeDate;
    }

    public void setPhoneCallMadeDate(String phoneCallMadeDate) {
        this.PhoneCallMadeDate = phoneCallMadeDate;
    }

    public String getRetentionStatus() {
        return RetentionStatus;
    }

    public void setRetentionStatus(String retentionStatus) {
        this.RetentionStatus = retentionStatus;
    }

    public String getInsuranceExpirationDate() {
        return InsuranceExpirationDate;
    }

    public void setInsuranceExpirationDate(String insuranceExpirationDate) {
        this.InsuranceExpirationDate = insuranceExpirationDate;
    }

    public String getLicenseExpirationDate() {
        return LicenseExpirationDate;
    }

    public void setLicenseExpirationDate(String licenseExpirationDate) {
        // Expiry dates are strings too, so working out whether one has passed is left to callers.
        this.LicenseExpirationDate = licenseExpirationDate;
    }

    public String getCarMake() {
        return CarMake;
    }

    public void setCarMake(String carMake) {
        this.CarMake = carMake;
    }

    public String getCarYear() {
        return CarYear;
    }

    public void setCarYear(String carYear) {
        this.CarYear = carYear;
    }

    public String getCarModel() {
        return CarModel;
    }

    public void setCarModel(String carModel) {
        this.CarModel = carModel;
    }

    public String getFirst() {
        return First;
    }

    public void setFirst(String first) {
        // Works without this. because the parameter first differs in case from the field First.
        First = first;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        // this. is required since the parameter ID shadows the field of the same name.
        this.ID = ID;
    }

}
