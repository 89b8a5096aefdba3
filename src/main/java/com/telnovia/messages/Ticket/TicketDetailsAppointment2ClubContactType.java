/*
 * Links one ticket-details record to one club contact type by their ids, with a description and an
 * archive flag.
 */
package com.telnovia.messages.Ticket;

public class TicketDetailsAppointment2ClubContactType {

    /**
     * Fields have capitalised names, so the setters assign without "this.". This works only
     * because each parameter name differs from its field in case.
     */
    private long TicketDetailsID;

    private long ClubContactTypesID;

    /**
     * Description starts as an empty string rather than null. IsArchive starts false.
     */
    private String Description = "";


    private boolean IsArchive;

    /*
     * getters and setters
     */
    public long getTicketDetailsID() {
        return TicketDetailsID;
    }

    public void setTicketDetailsID(long ticketDetailsID) {
        TicketDetailsID = ticketDetailsID;
    }

    public long getClubContactTypesID() {
        return ClubContactTypesID;
    }

    public void setClubContactTypesID(long clubContactTypesID) {
        ClubContactTypesID = clubContactTypesID;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public boolean isIsArchive() {
        return IsArchive;
    }

    public void setIsArchive(boolean isArchive) {
        IsArchive = isArchive;
    }
}
