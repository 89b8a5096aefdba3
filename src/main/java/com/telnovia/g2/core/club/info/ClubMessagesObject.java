/*
 * Holds a club's welcome texts for all members and for new members, plus its trip start, end,
 * warning and error texts, each behind a getter and setter. Every message starts as an empty
 * string, so an unset message reads as "" and not null until a setter stores something else.
 */
package com.telnovia.g2.core.club.info;

public class ClubMessagesObject {

    private String clubWelcomeMessage="";
    private String clubNewMemberWelcomeMessage="";
    /**
     * The four trip messages are independent fields; nothing here ties them to any trip state.
     */
    private String clubTripStartMessage="";
    private String clubTripEndMessage="";
    private String clubTripWarningMessage="";
    private String clubTripErrorMessage="";

    public String getClubWelcomeMessage() {
        return clubWelcomeMessage;
    }

    /**
     * Setters store the text as given, with no trimming and no null check.
     */
    public void setClubWelcomeMessage(String clubWelcomeMessage) {
        this.clubWelcomeMessage = clubWelcomeMessage;
    }

    public String getClubNewMemberWelcomeMessage() {
        return clubNewMemberWelcomeMessage;
    }

    public void setClubNewMemberWelcomeMessage(String clubNewMemberWelcomeMessage) {
        this.clubNewMemberWelcomeMessage = clubNewMemberWelcomeMessage;
    }

    public String getClubTripStartMessage() {
        return clubTripStartMessage;
    }

    public void setClubTripStartMessage(String clubTripStartMessage) {
        this.clubTripStartMessage = clubTripStartMessage;
    }

    public String getClubTripWarningMessage() {
        return clubTripWarningMessage;
    }

    public void setClubTripWarningMessage(String clubTripWarningMessage) {
        this.clubTripWarningMessage = clubTripWarningMessage;
    }

    public String getClubTripEndMessage() {
        return clubTripEndMessage;
    }

    public void setClubTripEndMessage(String clubTripEndMessage) {
        this.clubTripEndMessage = clubTripEndMessage;
    }

    public String getClubTripErrorMessage() {
        return clubTripErrorMessage;
    }

    public void setClubTripErrorMessage(String clubTripErrorMessage) {
        this.clubTripErrorMessage = clubTripErrorMessage;
    }
}
