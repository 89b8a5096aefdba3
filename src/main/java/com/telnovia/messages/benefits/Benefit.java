/*
 * Describes one club benefit: its id, owning club, type, a data payload with a data type id, entry
 * and expiry times as longs, an archive flag and an optional filter. The accessors store and
 * return values unchanged. Rules such as the expiry time coming after the entry time are left to
 * callers.
 */
package com.telnovia.messages.benefits;

public class Benefit {
    private long id;

    /**
     * Starts as an empty string, while data starts null.
     */
    private String clubID = "";

    private long typeID;

    /**
     * An int paired with the data field below. Its default of 0 is indistinguishable from an
     * explicit 0.
     */
    private int dataTypeID;

    private String data;

    /**
     * Both times are plain longs defaulting to 0, and no unit is set by this class.
     */
    private long dateEntered;

    private long dateExpired;

    private boolean archive;

    /**
     * Null unless set. A BenefitFilter holds a club id and a membership level id.
     */
    private BenefitFilter benefitFilter;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getClubID() {
        return clubID;
    }

    public void setClubID(String clubID) {
        this.clubID = clubID;
    }

    public long getTypeID() {
        return typeID;
    }

    public void setTypeID(long typeID) {
        this.typeID = typeID;
    }

    public int getDataTypeID() {
        return dataTypeID;
    }

    public void setDataTypeID(int dataTypeID) {
        this.dataTypeID = dataTypeID;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getDateEntered() {
        return dateEntered;
    }

    public void setDateEntered(long dateEntered) {
        this.dateEntered = dateEntered;
    }

    public long getDateExpired() {
        return dateExpired;
    }

    public void setDateExpired(long dateExpired) {
        this.dateExpired = dateExpired;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public BenefitFilter getBenefitFilter() {
        return benefitFilter;
    }

    public void setBenefitFilter(BenefitFilter benefitFilter) {
        this.benefitFilter = benefitFilter;
    }
}
