/*
 * Pairs a club's general details with its message texts. Both parts start null and are set
 * separately, so readers must check each one for null before use.
 */
package com.telnovia.g2.core.club.info;

public class ClubInfoObject {

    private ClubGeneralInfo clubGeneralInfo=null;
    private ClubMessagesObject clubMessagesObject =null;

    public ClubGeneralInfo getClubGeneralInfo() {
        return clubGeneralInfo;
    }

    public void setClubGeneralInfo(ClubGeneralInfo clubGeneralInfo) {
        this.clubGeneralInfo = clubGeneralInfo;
    }

    public ClubMessagesObject getClubMessagesObject() {
        return clubMessagesObject;
    }

    public void setClubMessagesObject(ClubMessagesObject clubMessagesObject) {
        this.clubMessagesObject = clubMessagesObject;
    }
}
