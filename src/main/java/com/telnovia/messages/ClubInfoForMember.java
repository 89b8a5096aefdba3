/*
 * Carries member-facing club texts on top of what ClubInfo holds: label and value strings for the
 * new-member message and the new-event sound option, an app link, the titles for a preferences
 * dialog and its tabs, and two welcome audio links. Every field is a private String that starts as
 * the empty string and is reached only through a matching getter and setter, with nothing between
 * them. A freshly built instance reads as all empty strings until a caller fills it. The order of
 * setter calls does not matter, because no setter reads another field.
 */
package com.telnovia.messages;

/**
 * Overrides nothing from ClubInfo and only adds fields, so an instance can be passed wherever a
 * ClubInfo is expected while carrying these extra texts.
 */
public class ClubInfoForMember extends ClubInfo {

    /**
     * The label and the value are stored separately, and nothing here keeps them in step. A caller
     * that shows both must set both.
     */
    private String clubTextToNewClubMemberLabel  = ""; // text to new club member
    private String clubTextToNewClubMemberValue =  "";// text to new club member

    /**
     * Unlike its neighbours, this name starts with a capital letter. Its setter can therefore
     * assign it without this, because the parameter androidAppUrl differs only in case and does
     * not shadow it.
     */
    private String AndroidAppUrl = ""; //android app preference

    /**
     * Held as text rather than a boolean, and nothing here parses or checks it. Any string,
     * including an empty one, is stored as given.
     */
    private String clubEnableSoundOnNewEventsValue  = ""; // enable sound on new events
    private String clubEnableSoundOnNewEventsLabel = ""; // enable sound on new events


    /**
     * The dialog title and the three subtitles are plain text. The registration date subtitle is a
     * String, not a Date, so this class does no date formatting or parsing.
     */
    private String clubPreferencesDialogTitle = "";
    private String clubPreferencesDialogSubTitleClubName = "";
    private String clubPreferencesDialogSubTitleClubID = "";
    private String clubPreferencesDialogSubTitleRegistrationDate = "";
    /** tabs */
    private String clubPreferencesDialogTabClubProfileTitle = "";
    /**
     * Each tab title has its own field and accessor pair. Adding a tab means adding a field here
     * plus its getter and setter, because nothing in this class loops over the titles.
     */
    private String clubPreferencesDialogTabClubGeneralTitle = "";
    private String clubPreferencesDialogTabClubRetentionTitle = "";
    private String clubPreferencesDialogTabClubOBDTitle = "";
    private String clubPreferencesDialogTabClubRoadSideTitle = "";
    private String clubPreferencesDialogTabClubPreventiveTitle = "";
    private String clubPreferencesDialogTabClubServiceTitle = "";
    private String clubPreferencesDialogTabClubFusepointsTitle = "";
    private String clubPreferencesDialogTabClubPermissionsTitle = "";

    /**
     * The general welcome link and the new-member one are kept apart, and neither is checked as a
     * URL.
     */
    private String welcomeMessageAudioURL = "";
    private String newMemberWelcomeMessageAudioURL = "";

    public String getClubTextToNewClubMemberLabel() {
        return clubTextToNewClubMemberLabel;
    }

    /**
     * Setters store the reference they are given. Passing null replaces the empty-string default
     * with null, and the matching getter then returns null.
     */
    public void setClubTextToNewClubMemberLabel(String clubTextToNewClubMemberLabel) {
        this.clubTextToNewClubMemberLabel = clubTextToNewClubMemberLabel;
    }

    /**
     * Getters return the stored reference directly. A caller gets the empty string, not null,
     * unless a setter stored null.
     */
    public String getClubTextToNewClubMemberValue() {
        return clubTextToNewClubMemberValue;
    }

    public void setClubTextToNewClubMemberValue(String clubTextToNewClubMemberValue) {
        this.clubTextToNewClubMemberValue = clubTextToNewClubMemberValue;
    }

    public String getAndroidAppUrl() {
        return AndroidAppUrl;
    }

    public void setAndroidAppUrl(String androidAppUrl) {
        AndroidAppUrl = androidAppUrl;
    }

    public String getClubEnableSoundOnNewEventsValue() {
        return clubEnableSoundOnNewEventsValue;
    }

    public void setClubEnableSoundOnNewEventsValue(String clubEnableSoundOnNewEventsValue) {
        this.clubEnableSoundOnNewEventsValue = clubEnableSoundOnNewEventsValue;
    }

    public String getClubEnableSoundOnNewEventsLabel() {
        return clubEnableSoundOnNewEventsLabel;
    }

    public void setClubEnableSoundOnNewEventsLabel(String clubEnableSoundOnNewEventsLabel) {
        this.clubEnableSoundOnNewEventsLabel = clubEnableSoundOnNewEventsLabel;
    }

    public String getClubPreferencesDialogTitle() {
        return clubPreferencesDialogTitle;
    }

    public void setClubPreferencesDialogTitle(String clubPreferencesDialogTitle) {
        this.clubPreferencesDialogTitle = clubPreferencesDialogTitle;
    }

    public String getClubPreferencesDialogSubTitleClubName() {
        return clubPreferencesDialogSubTitleClubName;
    }

    public void setClubPreferencesDialogSubTitleClubName(String clubPreferencesDialogSubTitleClubName) {
        this.clubPreferencesDialogSubTitleClubName = clubPreferencesDialogSubTitleClubName;
    }

    public String getClubPreferencesDialogSubTitleClubID() {
        return clubPreferencesDialogSubTitleClubID;
    }

    public void setClubPreferencesDialogSubTitleClubID(String clubPreferencesDialogSubTitleClubID) {
        this.clubPreferencesDialogSubTitleClubID = clubPreferencesDialogSubTitleClubID;
    }

    public String getClubPreferencesDialogSubTitleRegistrationDate() {
        return clubPreferencesDialogSubTitleRegistrationDate;
    }

    public void setClubPreferencesDialogSubTitleRegistrationDate(String clubPreferencesDialogSubTitleRegistrationDate) {
        this.clubPreferencesDialogSubTitleRegistrationDate = clubPreferencesDialogSubTitleRegistrationDate;
    }

    public String getClubPreferencesDialogTabClubProfileTitle() {
        return clubPreferencesDialogTabClubProfileTitle;
    }

    public void setClubPreferencesDialogTabClubProfileTitle(String clubPreferencesDialogTabClubProfileTitle) {
        this.clubPreferencesDialogTabClubProfileTitle = clubPreferencesDialogTabClubProfileTitle;
    }

    public String getClubPreferencesDialogTabClubGeneralTitle() {
        return clubPreferencesDialogTabClubGeneralTitle;
    }

    public void setClubPreferencesDialogTabClubGeneralTitle(String clubPreferencesDialogTabClubGeneralTitle) {
        this.clubPreferencesDialogTabClubGeneralTitle = clubPreferencesDialogTabClubGeneralTitle;
    }

    public String getClubPreferencesDialogTabClubRetentionTitle() {
        return clubPreferencesDialogTabClubRetentionTitle;
    }

    public void setClubPreferencesDialogTabClubRetentionTitle(String clubPreferencesDialogTabClubRetentionTitle) {
        this.clubPreferencesDialogTabClubRetentionTitle = clubPreferencesDialogTabClubRetentionTitle;
    }

    public String getClubPreferencesDialogTabClubOBDTitle() {
        return clubPreferencesDialogTabClubOBDTitle;
    }

    public void setClubPreferencesDialogTabClubOBDTitle(String clubPreferencesDialogTabClubOBDTitle) {
        this.clubPreferencesDialogTabClubOBDTitle = clubPreferencesDialogTabClubOBDTitle;
    }

    public String getClubPreferencesDialogTabClubRoadSideTitle() {
        return clubPreferencesDialogTabClubRoadSideTitle;
    }

    public void setClubPreferencesDialogTabClubRoadSideTitle(String clubPreferencesDialogTabClubRoadSideTitle) {
        this.clubPreferencesDialogTabClubRoadSideTitle = clubPreferencesDialogTabClubRoadSideTitle;
    }

    public String getClubPreferencesDialogTabClubPreventiveTitle() {
        return clubPreferencesDialogTabClubPreventiveTitle;
    }

    public void setClubPreferencesDialogTabClubPreventiveTitle(String clubPreferencesDialogTabClubPreventiveTitle) {
        this.clubPreferencesDialogTabClubPreventiveTitle = clubPreferencesDialogTabClubPreventiveTitle;
    }

    public String getClubPreferencesDialogTabClubServiceTitle() {
        return clubPreferencesDialogTabClubServiceTitle;
    }

    public void setClubPreferencesDialogTabClubServiceTitle(String clubPreferencesDialogTabClubServiceTitle) {
        this.clubPreferencesDialogTabClubServiceTitle = clubPreferencesDialogTabClubServiceTitle;
    }

    public String getClubPreferencesDialogTabClubFusepointsTitle() {
        return clubPreferencesDialogTabClubFusepointsTitle;
    }

    public void setClubPreferencesDialogTabClubFusepointsTitle(String clubPreferencesDialogTabClubFusepointsTitle) {
        this.clubPreferencesDialogTabClubFusepointsTitle = clubPreferencesDialogTabClubFusepointsTitle;
    }

    public String getClubPreferencesDialogTabClubPermissionsTitle() {
        return clubPreferencesDialogTabClubPermissionsTitle;
    }

    public void setClubPreferencesDialogTabClubPermissionsTitle(String clubPreferencesDialogTabClubPermissionsTitle) {
        this.clubPreferencesDialogTabClubPermissionsTitle = clubPreferencesDialogTabClubPermissionsTitle;
    }

    public String getWelcomeMessageAudioURL() {
        return welcomeMessageAudioURL;
    }

    public void setWelcomeMessageAudioURL(String welcomeMessageAudioURL) {
        this.welcomeMessageAudioURL = welcomeMessageAudioURL;
    }

    public String getNewMemberWelcomeMessageAudioURL() {
        return newMemberWelcomeMessageAudioURL;
    }

    public void setNewMemberWelcomeMessageAudioURL(String newMemberWelcomeMessageAudioURL) {
        this.newMemberWelcomeMessageAudioURL = newMemberWelcomeMessageAudioURL;
    }
}
