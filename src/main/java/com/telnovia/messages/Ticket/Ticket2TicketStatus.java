/*
 * Holds one status-change entry for a ticket: the ticket id, the id of the status it moved to,
 * when the change happened, who made it and free text. It has only plain getters and setters with
 * no checks, so any value, null included, is stored as given.
 */
package com.telnovia.messages.Ticket;

import java.util.Date;

public class Ticket2TicketStatus {
    private long ticketID;

    private long ticketStatusID;

    /**
     * The setter keeps the caller's Date reference, so changing that Date object later also
     * changes this entry.
     */
    private Date date;

    /**
     * Editor ids are strings, unlike the numeric ticket and status ids.
     */
    private String editorID;

    private String description;

    /*
     * getters and setters
     */
    public long getTicketID() {
        return ticketID;
    }

    public void setTicketID(long ticketID) {
        this.ticketID = ticketID;
    }

    public long getTicketStatusID() {
        return ticketStatusID;
    }

    public void setTicketStatusID(long ticketStatusID) {
        this.ticketStatusID = ticketStatusID;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getEditorID() {
        return editorID;
    }

    public void setEditorID(String editorID) {
        this.editorID = editorID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
