/*
 * Holds enums that stand for server lookup rows and column names. The row enums implement
 * Interfaces.IDbEnums: each constant stores its row ID in a private numVal and hands it out as an
 * int through getNumVal or as a boxed Integer through getVal. The enums without the interface keep
 * numVal private with no getter, so only their static getDefaultValue reaches a number. The two
 * column enums carry no value; their constant names are the column names. Some enums reuse a
 * constant name with a different ID, such as Image, so the enum type decides which table a number
 * belongs to.
 */
package com.telnovia.utilsCommon;

/**
 * Mirrors of the server's lookup tables: numVal is the row ID. The column enums give the DB
 * column name through toString.
 */
public class DbEnums extends DbEnumsBase {

    /**
     * No toString override is shown, so an enum constant's toString is its declared name:
     * MemberProfileCols.RetentionStatusID.toString() gives "RetentionStatusID", spelled and cased
     * exactly as the column.
     */
    public enum MemberProfileCols {
        ID, StageID, Email, MemberId, ClubID, CellularPhone, IsArchive, RetentionStatus, RegisterDate,
        RetentionStatusID, ZipAddress, FirstName, FamilyName, AddressLatLng, Picture, OSTypeID
    }

    public enum DbClubPreferencesGeneralCols {
        AndroidAppUrl, IOsAppUrl, WinAppUrl
    }

    // roadsiderecordtype
    public enum DbEnumsRoadSideRecordType implements Interfaces.IDbEnums {
        /**
         * Each number is the row ID sent to the server, not the ordinal: Stress has ordinal 0 but
         * sends 1, and Acknowledge sends 9.
         */
        Stress(1), StressHw(2), Help(3), AccidentReported(4), AccidentDetected(5), OBD(6), Preventive(7),
        Appointments(8), Acknowledge(9);

        private int numVal;
        DbEnumsRoadSideRecordType(int num) { this.numVal = num; }
        /**
         * Boxes the int to an Integer, so code that handles any IDbEnums as an Object gets the
         * same number getNumVal returns.
         */
        public Object getVal() { return this.numVal; }
        public int getNumVal() { return numVal; }
    }

    // Actions sent with SetMemberBehaviorAnalytics
    public enum DbEnumsMemberBehaviorActions implements Interfaces.IDbEnums {
        /**
         * Renumbering a constant changes the action ID the server records for every later call.
         */
        GPS(1), Bluetooth(2), KeepALive(3);

        private int numVal;
        DbEnumsMemberBehaviorActions(int num) { this.numVal = num; }
        public Object getVal() { return this.numVal; }
        public int getNumVal() { return numVal; }
    }

    // RoadsideRecordAttachmentGroupType; accident uploads take the default
    public enum DbEnumRoadsideRecordAttachmentGroupType implements Interfaces.IDbEnums {
        Help(1), Accident(2);

        private int numVal;
        DbEnumRoadsideRecordAttachmentGroupType(int num) { this.numVal = num; }
        public Object getVal() { return this.numVal; }
        public int getNumVal() { return numVal; }
        /**
         * Returns 2, the Accident row; this Help and RoadsideRecordAttachmentType.Help share ID 1
         * but belong to different tables.
         */
        public static int getDefaultValue() { return Accident.numVal; }
    }

    // RoadsideRecordAttachmentType
    public enum RoadsideRecordAttachmentType implements Interfaces.IDbEnums {
        Help(1), AccidentAboutTheOtherCar(2), AccidentAboutTheOtherDriver(3), AccidentAboutYourCar(4);

        private int numVal;
        RoadsideRecordAttachmentType(int num) { this.numVal = num; }
        public Object getVal() { return this.numVal; }
        public int getNumVal() { return numVal; }
        /**
         * Returns 1, the Help row of the attachment type table.
         */
        public static int getDefaultValue() { return Help.numVal; }
    }

    public enum DbEnumsFileTypes implements Interfaces.IDbEnums {
        /**
         * With a single constant, getDefaultValue and Image.getNumVal() both give 1.
         */
        Image(1);

        private int numVal;
        DbEnumsFileTypes(int num) { this.numVal = num; }
        public Object getVal() { return this.numVal; }
        public int getNumVal() { return numVal; }
        public static int getDefaultValue() { return Image.numVal; }
    }

    // BenefitsDataType
    public enum BenefitsDataType implements Interfaces.IDbEnums {
        /**
         * Image here is row 2 of the benefits table and is not DbEnumsFileTypes.Image, which is 1.
         */
        Image(2);

        private int numVal;
        BenefitsDataType(int num) { this.numVal = num; }
        public Object getVal() { return this.numVal; }
        public int getNumVal() { return numVal; }
    }

    // membertype
    public enum DbEnumsMemberType {
        /**
         * numVal has no getter, so getDefaultValue is the only way to read the 1.
         */
        Member(1);

        private int numVal;
        DbEnumsMemberType(int num) { this.numVal = num; }
        public static int getDefaultValue() { return Member.numVal; }
    }

    // membershiplevel: 1 Customer .. 6 Archive (MemberCardFragment)
    public enum DbEnumsMembershipLevel {
        Customer(1);

        private int numVal;
        DbEnumsMembershipLevel(int num) { this.numVal = num; }
        /**
         * Returns 1; the other levels are not declared here, so no other level number can be
         * produced from this enum.
         */
        public static int getDefaultValue() { return Customer.numVal; }
    }

    // memberstages: 1 Prospect, 2 Member, 3 Archive, 4 RegisterFromApp
    public enum DbEnumsMemberStages {
        Prospect(1);

        private int numVal;
        DbEnumsMemberStages(int num) { this.numVal = num; }
        /**
         * Returns 1, Prospect; the comment above lists the other stages, but only this one is
         * declared.
         */
        public static int getDefaultValue() { return Prospect.numVal; }
    }

    // gender: 1 male, 2 female
    public enum DbEnumsGenger {
        Male(1);

        private int numVal;
        DbEnumsGenger(int num) { this.numVal = num; }
        /**
         * Returns 1, as the only declared gender.
         */
        public static int getDefaultValue() { return Male.numVal; }
    }

    // admin_accident_sensitivity_levels
    public enum DbEnumsAccidentDetailsSensetivityLevel {
        Medium(2);

        private int numVal;
        DbEnumsAccidentDetailsSensetivityLevel(int num) { this.numVal = num; }
        /**
         * Returns 2, because Medium is row 2 of the sensitivity levels table, not the first row.
         */
        public static int getDefaultValue() { return Medium.numVal; }
    }

    // membershipretentionstatus: 1 Active .. 9 Inactive (MemberCardFragment)
    public enum DbEnumsMembershipRetentionStatus {
        Active(1);

        private int numVal;
        DbEnumsMembershipRetentionStatus(int num) { this.numVal = num; }
        /**
         * Returns 1, Active; the other statuses are not declared here.
         */
        public static int getDefaultValue() { return Active.numVal; }
    }
}
