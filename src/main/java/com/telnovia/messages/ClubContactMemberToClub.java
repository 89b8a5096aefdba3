/*
 * Data holder for one contact record; ID and type default to 0 and text to empty, while Date,
 * MemberID and VehicleId start null.
 */
package com.telnovia.messages;

import java.util.Date;

public class ClubContactMemberToClub {
    public int ID = 0;
    public int ClubContactTypeID = 0;
    public Date Date;
    public String ClubID = "";
    public String MemberID;
    public String VehicleId;
    public String Title = "";
    public String Message = "";
    public boolean IsArchived = false;
    public boolean IsViewed = false;
    public Date FavoritesDate = new Date();
    public Date PossibleDate = new Date();
}
