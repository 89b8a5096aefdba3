package com.telnovia.messages.Ticket;

/**
 * holds details about ticket's average time to close
 */
public class TicketTimeToClose{
    /**
     * All durations are in seconds, and every field defaults to 0.
     */
    public long maxTimeInSeconds;
    public long minTimeInSeconds;
    public long numberOfClosedAppointments;
    public long avgTimeInSeconds;
}
