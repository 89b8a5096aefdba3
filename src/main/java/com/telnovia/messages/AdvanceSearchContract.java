/*
 * Carries the filters and paging of a search request as public fields with no logic or validation.
 */
package com.telnovia.messages;

public class AdvanceSearchContract {
    public int actionID;
    public String searchWord;
    public String tempTblName;
    public String clubIDs;
    public String[] memberArray;
    public String name;
    public String phone;
    public String mail;
    public String stageIDs;
    public String membershipLevelIDs;
    public String genderIDs;
    public String memberTypeIDs;
    public String retentionStatusIDs;

    public String licensePlate;
    public String make;
    public String model;

    public String birthday;
    public String birthdayMonths;
    /**
     * daysOfBirthday, fromMiledge and toMiledge are set to 0 explicitly; the other int and boolean
     * fields get Java's default 0 or false, and every String starts null.
     */
    public int daysOfBirthday = 0;
    public String toYear;
   public String fromYear;

    public int fromMiledge = 0;
    public int toMiledge = 0;

    public int skip;
    public int take;
    public boolean allItemsSelected;
}
