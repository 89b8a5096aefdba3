package com.telnovia.messages.Ticket;

/**
 * How the member gets to the appointment; ids 1 to 3 match the three pickup buttons.
 */
public class RideType {

    private long id;

    public long getId() {
        return id;
    }
}
