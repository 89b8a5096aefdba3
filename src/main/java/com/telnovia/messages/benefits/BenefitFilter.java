/*
 * A filter record with its own id that carries a club id and a membership level id. The accessors
 * are plain; clubID is null and the numbers are 0 until set.
 */
package com.telnovia.messages.benefits;

public class BenefitFilter {
    private long id;

    private String clubID;

    /**
     * An int, so its default of 0 cannot be told apart from a level id of 0.
     */
    private int membershipLevelID;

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

    public int getMembershipLevelID() {
        return membershipLevelID;
    }

    public void setMembershipLevelID(int membershipLevelID) {
        this.membershipLevelID = membershipLevelID;
    }
}
