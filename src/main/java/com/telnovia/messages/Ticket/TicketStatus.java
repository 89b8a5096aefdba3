package com.telnovia.messages.Ticket;

/**
 * A ticket's status as the server numbers it: 1 new, 2 cancel, 14 edit.
 */
public class TicketStatus {

    private long id;

    private String name;

    private String description;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
