/*
 * Groups the enums shared by the utilities. DashboardElements and messageToBrowserActionIDs
 * implement Interfaces.IDbEnums, pairing each constant with a fixed integer that getVal returns
 * boxed and getNumVal returns plain. messageToBrowserActionIDs also maps record type values from
 * DbEnums to those action numbers. ClubPreferenceNames adds a case-insensitive name lookup, and
 * ClubMenagmentActions is a plain enum with no values attached.
 */
package com.telnovia.utilsCommon;

public class Enums {

    public enum DashboardElements implements Interfaces.IDbEnums{

        Stress(2),
        HighImpact(3),
        OBD(4),
        Retention(5),
        Preventive(6),
        Appointments(7);

        private int numVal;

        DashboardElements(int num){
          this.numVal = num;
        }

        public Object getVal() { return this.numVal; }

        public int getNumVal() {
          return numVal;
        }  

        /**
         * Scans the constants in order and returns null when no number matches, as with from(1) or
         * from(8).
         */
        public static DashboardElements from(int value) {
          for (DashboardElements eType : DashboardElements.values()) {
            if (eType.getNumVal() == value)
              return eType;
          }
          return null;
        }     

        /**
         * Matches the exact, case-sensitive constant name, so "stress" returns null while "Stress"
         * returns Stress.
         */
        public static DashboardElements getEnumByName(String value) {
          for (DashboardElements eType : DashboardElements.values()) {
            if (eType.toString().equals(value))
              return eType;
          }
          return null;
        }            

    };  
    
    public enum 	messageToBrowserActionIDs implements Interfaces.IDbEnums{
       
        ReloadClubData(1),
        ReloadStressData(2),
        ReloadHighImpactData(3),
        ReloadObdData(4),
        ReloadRetentionData(5),
        ReloadPreventiveData(6),
        ReloadAppointmentsData(7),
        ReloadClubManagementData(8); 
       
        
        private int numVal;

        messageToBrowserActionIDs(int num){
          this.numVal = num;
        }

        public int getNumVal(){
          return this.numVal;
        }
        
 
        public Object getVal() { return this.numVal; }

        /**
         * Returns the number of the reload action for a record type value, or 0 when none of the
         * listed types matches; no constant here has the value 0, and no branch yields
         * ReloadClubData, ReloadRetentionData or ReloadClubManagementData.
         */
        public static int recordTypeToActionID(int recordTypeValue){
          if (recordTypeValue == DbEnums.DbEnumsRoadSideRecordType.Stress.getNumVal() ||
              recordTypeValue == DbEnums.DbEnumsRoadSideRecordType.StressHw.getNumVal() ||
              recordTypeValue == DbEnums.DbEnumsRoadSideRecordType.Help.getNumVal()){
            return ReloadStressData.getNumVal();
          }
          else if (recordTypeValue == DbEnums.DbEnumsRoadSideRecordType.AccidentReported.getNumVal() ||
                  recordTypeValue ==  DbEnums.DbEnumsRoadSideRecordType.AccidentDetected.getNumVal()){
            return ReloadHighImpactData.getNumVal();
          }
          else if (recordTypeValue == DbEnums.DbEnumsRoadSideRecordType.OBD.getNumVal() ){
            return ReloadObdData.getNumVal();
          }
          else if (recordTypeValue ==  DbEnums.DbEnumsRoadSideRecordType.Preventive.getNumVal() ){
            return ReloadPreventiveData.getNumVal();
          }
          else if (recordTypeValue == DbEnums.DbEnumsRoadSideRecordType.Appointments.getNumVal() ||
                  recordTypeValue == DbEnums.DbEnumsRoadSideRecordType.Acknowledge.getNumVal()){
            return ReloadAppointmentsData.getNumVal();
          }
          else {
            return 0;
          }
        }

    };
    
    public enum ClubPreferenceNames{
	    
	    General,
	    Lifecycle,
	    Obd,
	    Openinghours,        
	    Preventive,
	    Reports,
	    Retention,
	    Roadside,
	    Signindialog,
	    Userregistrationdialog,
	    Profile,
	    Mobile,
	    Appointments,
        Stress,
        Highimpact;

	    /**
	     * Lower-cases both sides, so "openinghours" and "OpeningHours" both return Openinghours; a
	     * null value throws NullPointerException from toLowerCase, and an unknown name returns
	     * null.
	     */
	    public static ClubPreferenceNames getByName(String value) {

	        for (ClubPreferenceNames eType : ClubPreferenceNames.values()) {
	        	if (eType.toString().toLowerCase().equals(value.toLowerCase()))
	            return eType;
	        }
	        return null;
	     }
	} ; 
	
	public enum ClubMenagmentActions{
		Archive,  		
		Report,
		Delete,
		CallToJoin,
		Invite,
		Share,
		Monthly,
		Custom
	};
}
