package com.telnovia.messages.Ticket;

import com.telnovia.messages.ClubContactTypesContract;

/**
 * A club contact type inside an appointment ticket: the fields of ClubContactTypesContract with
 * the accessors the schedule screen calls.
 */
public class ClubContactTypes extends ClubContactTypesContract {

    public int getId() {
        return ID;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public boolean isIsPreventive() {
        return isPreventive;
    }

    public void setClubID(String clubID) {
        ClubID = clubID;
    }
}
