/*
 * Carries one ticket's appointment details together with the option lists a form needs: the chosen
 * ride type and club contact types sit next to the full lists of available ones. Each field has a
 * plain getter and setter pair that stores the value as passed. Only notes and pickUpAddress start
 * as empty strings. rideType and all three lists start null, so callers must check them before
 * iterating.
 */
package com.telnovia.messages.Ticket;

import com.telnovia.messages.FieldNamesVales;

import java.util.List;

public class TicketDetailsAppointment{

    private long id;

    private long ticketID;

    private String notes = "";

    /**
     * Both dates are stored as long values, not Date objects, and nothing in this class fixes
     * their unit.
     */
    private long favoriteDate;

    private long possibleDate;

    private String pickUpAddress = "";

    private boolean isArchive;

    /**
     * The chosen ride type. Nothing here checks that it appears in allRideTypes.
     */
    private RideType rideType;

    /**
     * The subset picked for this appointment. The setter keeps the caller's list reference, so
     * later changes to that list show through here.
     */
    private List<ClubContactTypes> selectedClubContactTypes;

    /**
     * The full set of choices, kept apart from the selected subset above.
     */
    private List<ClubContactTypes> allClubContactTypes;

    private List<RideType> allRideTypes;

/*
     * getters and setters
     */

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTicketID() {
        return ticketID;
    }

    public void setTicketID(long ticketID) {
        this.ticketID = ticketID;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public long getFavoriteDate() {
        return favoriteDate;
    }

    public void setFavoriteDate(long favoriteDate) {
        this.favoriteDate = favoriteDate;
    }

    public long getPossibleDate() {
        return possibleDate;
    }

    public void setPossibleDate(long possibleDate) {
        this.possibleDate = possibleDate;
    }

    public String getPickUpAddress() {
        return pickUpAddress;
    }

    public void setPickUpAddress(String pickUpAddress) {
        this.pickUpAddress = pickUpAddress;
    }

    /**
     * The getter keeps the doubled "isIs" prefix. Under the JavaBeans naming rules its property
     * name is "isArchive", so renaming the method changes what bean-based tools see.
     */
    public boolean isIsArchive() {
        return isArchive;
    }

    public void setIsArchive(boolean isArchive) {
        this.isArchive = isArchive;
    }

    public RideType getRideType() {
        return rideType;
    }

    public void setRideType(RideType rideType) {
        this.rideType = rideType;
    }

    public List<ClubContactTypes> getSelectedClubContactTypes() {
        return selectedClubContactTypes;
    }

    public void setSelectedClubContactTypes(List<ClubContactTypes> selectedClubContactTypes) {
        this.selectedClubContactTypes = selectedClubContactTypes;
    }

    public List<ClubContactTypes> getAllClubContactTypes() {
        return allClubContactTypes;
    }

    public void setAllClubContactTypes(List<ClubContactTypes> allClubContactTypes) {
        this.allClubContactTypes = allClubContactTypes;
    }

    public List<RideType> getAllRideTypes() {
        return allRideTypes;
    }

    public void setAllRideTypes(List<RideType> allRideTypes) {
        this.allRideTypes = allRideTypes;
    }

    // Placeholder accessor; always returns null
    public FieldNamesVales getTicketDetailsAppointment() {
        return null;
    }

}
