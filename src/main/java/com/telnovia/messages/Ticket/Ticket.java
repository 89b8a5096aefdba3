package com.telnovia.messages.Ticket;

/**
 * An appointment (type 3) or acknowledge (type 4) ticket, read from and sent back to the server
 * as Gson JSON. An id of 0 marks a new ticket.
 */
public class Ticket {

    private long id;

    private String memberID;

    private String vehicleID;

    private int ticketTypeID;

    private String description;

    private TicketStatus ticketStatus;

    private boolean webSiteViewed;

    private TicketDetailsAppointment ticketDetailsAppointment = new TicketDetailsAppointment();

    public long getId() {
        return id;
    }

    public void setMemberID(String memberID) {
        this.memberID = memberID;
    }

    public void setVehicleID(String vehicleID) {
        this.vehicleID = vehicleID;
    }

    public void setTicketTypeID(int ticketTypeID) {
        this.ticketTypeID = ticketTypeID;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTicketStatus(TicketStatus ticketStatus) {
        this.ticketStatus = ticketStatus;
    }

    public void setWebSiteViewed(boolean webSiteViewed) {
        this.webSiteViewed = webSiteViewed;
    }

    public TicketDetailsAppointment getTicketDetailsAppointment() {
        return ticketDetailsAppointment;
    }
}
