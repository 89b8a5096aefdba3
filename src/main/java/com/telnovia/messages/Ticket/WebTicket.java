/*
 * Bundles a ticket with its status history, the member's club contract and the vehicle profile so
 * they travel as one object. Every field starts null, and each setter stores the reference it is
 * given.
 */
package com.telnovia.messages.Ticket;

import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.VehicleProfile;

import java.util.List;

public class WebTicket {
    private Ticket ticket;
    /**
     * Entries keep the order the caller supplied. Nothing here sorts them or checks that they
     * belong to this ticket.
     */
    private List<Ticket2TicketStatus> history;
    private ClubMemberContract memberContract;
    private VehicleProfile vehicleProfile;

    public VehicleProfile getVehicleProfile() {
        return vehicleProfile;
    }

    public void setVehicleProfile(VehicleProfile vehicleProfile) {
        this.vehicleProfile = vehicleProfile;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    public List<Ticket2TicketStatus> getHistory() {
        return history;
    }

    public void setHistory(List<Ticket2TicketStatus> history) {
        this.history = history;
    }

    public ClubMemberContract getMemberContract() {
        return memberContract;
    }

    public void setMemberContract(ClubMemberContract memberContract) {
        this.memberContract = memberContract;
    }
}
