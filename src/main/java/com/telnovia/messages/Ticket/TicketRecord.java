/*
 * A snapshot of a ticket's core data held in public fields: ids, timestamps, club, vehicle and
 * owner details, and the last VM engine-light and error-code readings.
 */
package com.telnovia.messages.Ticket;

import java.util.Date;

/**
 * Class to represent "bare bone" ticket parameters -- do not add graphical representation here!!!
 */
public class TicketRecord{

    public int ID;

    public String UID;

    public String EditorID;

    public Date Created;

    public Date DateChanged;

    public String ClubID;

    public String VehicleID;

    public String FamilyName;

    public String FirstName;

    public String Year;

    public String Model;

    public String OEM;

    /**
     * This is a boxed Boolean defaulting to false, so unlike the primitive flags it can still be
     * set to null.
     */
    public Boolean WebSiteViewed = false;

    public int CustomerExperienceRate = 0;
    public String CellularPhone;

    public String roadsideRecordType;
    /**
     * A new record has type id 13 and Status 0 unless a caller assigns other values.
     */
    public int roadsideRecordTypeID = 13;
    public int Status = 0;

    public boolean LastVMEngineLight;
    public String LastVMErrorCodes;



}
