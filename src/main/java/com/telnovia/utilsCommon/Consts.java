/*
 * Collects shared constants: database table and view names, column names for several tables, key
 * and prefix strings, two scheduling values and fixed message text. No logic runs here apart from
 * a block of member-profile column names that are read from DbEnums.MemberProfileCols when the
 * class initializes. Most fields are public static final literals, which the Java compiler copies
 * into every class that reads them. Editing one of those takes effect in a caller only after that
 * caller is recompiled.
 */
package com.telnovia.utilsCommon;

public class Consts {

    /**
     * Table names are handed on exactly as written. Most are all lower case, but others such as
     * clubPreferencesLifecycle, SysEvents or admin_accident_sensitivity_levels use mixed case or
     * underscores. On a database whose identifiers are case sensitive, the text must match the
     * real table letter for letter, so do not normalize the case when adding or editing an entry.
     */
    public static final String TABLES_NAMES_MESSAGE_QUEUE = "messagequeue";
    public static final String TABLES_NAMES_CLUB_PREFERENCES_GENERAL = "clubpreferencesgeneral";
    public static final String TABLES_NAMES_CLUB_PREFERENCES_RETENTION = "clubpreferencesretention";
    public static final String TABLES_NAMES_CLUB_PREFERENCES_MOBILE = "clubpreferencesmobile";
    public static final String TABLES_NAMES_CLUB_PREFERENCES_APPOINTMENTS = "clubpreferencesappointments";
    public static final String TABLES_NAMES_CLUB_PREFERENCES_HIGHIMPACT = "clubpreferenceshighimpact";
    public static final String TABLES_NAMES_CLUB_PREFERENCES_PREVENTIVE = "clubpreferencespreventive";
    public static final String TABLES_NAMES_CLUB_PREFERENCES_ROADSIDE = "clubpreferencesroadside";
    public static final String TABLES_NAMES_CLUB_PREFERENCES_STRESS = "clubpreferencesroadside";
    public static final String TABLES_NAMES_ROADSIDE_RECORD_ACCIDENT_DETAILES = "RoadsideRecordAccidentDetailes";
    public static final String TABLES_NAMES_CLUB_OBD_DETAILS = "clubobddetails";
    public static final String TABLES_NAMES_CLUB_RETENTION_DETAILS = "clubretentiondetails";
    public static final String TABLES_NAMES_CLUB_ROADSIDE_DETAILS = "clubroadsidedetails";
    public static final String TABLES_NAMES_VEHICLE_DETAILS_PREVENTIVE = "vehicledetailspreventive";
    public static final String TABLES_NAMES_CLUB_PREFERENCES_USER_REGISTRATION_DIALOG = "clubpreferencesuserregistrationdialog";
    public static final String TABLES_NAMES_CLUB_PREFERENCES_SIGNIN_DIALOG = "clubpreferencessignindialog";
    public static final String TABLES_NAMES_CLUB_PREFERENCES_OPENING_HOURS = "clubpreferencesopeninghours";
    public static final String TABLES_NAMES_CLUB_PREFERENCES_LIFE_CYCLE = "clubPreferencesLifecycle";
    public static final String TABLES_NAMES_CLUB_PREFERENCES_REPORTS = "clubpreferencesreports";
    public static final String TABLES_NAMES_CLUB_PREFERENCES_OBD = "clubpreferencesobd";
    public static final String TABLES_NAMES_USER_APP_REG_IDS = "userappregids";
    public static final String TABLES_NAMES_AGE_RANGE = "agerange";
    public static final String TABLES_NAMES_GENDER = "gender";
    public static final String TABLES_NAMES_EVENT_LOG = "eventlog";
    public static final String TABLES_NAMES_PREDEFINED_QUERY = "predefinedquery";
    public static final String TABLES_NAMES_EDITOR_RULES = "editorrules";
    public static final String TABLES_NAMES_DAYS = "days";
    public static final String TABLES_NAMES_ACTION_TYPE = "actiontype";
    public static final String TABLES_NAMES_ACTION_TYPE_GROUPS = "actiontypegroups";
    public static final String TABLES_NAMES_MEMBER_PROFILE = "memberprofile";
    public static final String TABLES_NAMES_MEMBER_STAGES = "memberstages";
    public static final String TABLES_NAMES_MEMBERSHIP_LEVEL = "membershiplevel";
    public static final String TABLES_NAMES_MEMBERSHIP_RETENTION_STATUS = "membershipretentionstatus";
    public static final String TABLES_NAMES_CLUB_CONTACT_TYPES = "clubContactTypes";
    public static final String TABLES_NAMES_CLUB_PROFILE = "clubprofile";
    public static final String TABLES_NAMES_MEMBER_TO_VIN = "membertovin";
    public static final String TABLES_NAMES_MEMBER_TYPE = "membertype";
    public static final String TABLES_NAMES_PREVENTIVE_RECORD = "preventiverecord";
    public static final String TABLES_NAMES_PREVENTIVE_RECORD_TYPE = "preventiverecordtype";
    public static final String TABLES_NAMES_PREVENTIVE_RECORD_STATUS_TYPE = "preventiverecordstatustype";
    public static final String TABLES_NAMES_PREVENTIVE_RECORD_TO_PREVENTIVE_RECORD_STATUS_TYPE = "preventiverecordtopreventiverecordstatustype";
    public static final String TABLES_NAMES_ROAD_SIDE_RECORD = "roadsiderecord";
    public static final String TABLES_NAMES_ROAD_SIDE_STATUS_TYPE = "roadsiderecordstatustype";
    public static final String TABLES_NAMES_ROAD_SIDE_TYPE = "roadsiderecordtype";
    public static final String TABLES_NAMES_VEHICLE_FILES = "vehiclefiles";
    public static final String TABLES_NAMES_MEMBER_FILES = "memberfiles";
    public static final String TABLES_NAMES_VEHICLE_PROFILE = "vehicleprofile";
    public static final String TABLES_NAMES_RESOURCES = "resources";
    public static final String TABLES_NAMES_RESOURCES_PROPERTIES = "resourcesproperties";
    public static final String TABLES_NAMES_LOCALE = "locale";
    public static final String TABLES_NAMES_VEHICLE_MASTER_DTCW_DESCRIPTION = "vehiclemasterdtcwdescription";
    public static final String TABLES_NAMES_DASHBOARD_SUMMARY = "dashboardsummary";
    public static final String TABLES_NAMES_MEMBER_ACTION = "memberactions";
    public static final String TABLES_NAMES_CLUB_MANAGEMNT_ACTIONS_KEYS = "clubmanagemntactionskeys";
    public static final String TABLES_NAMES_EDITOR_PROFILE = "editorprofile";
    public static final String TABLES_NAMES_SYS_EVENTS = "SysEvents";
    public static final String TABLES_NAMES_SYS_EVENT_CATEGORIES = "SysEventsCategories";
    public static final String TABLES_NAMES_SYS_EVENTS_QUEUE = "SysEventsQueue";
    public static final String TABLES_NAMES_SYS_EVENTS_TO_MEMBER = "SysEventsToMember";
    public static final String TABLES_NAMES_SYS_EVENT_CATEGORY_TEMPLATES = "SysEventsCategoryTemplates";
    public static final String TABLES_NAMES_SYS_EVENTS_ACTION_TYPE = "SysEventActionType";
    public static final String TABLES_NAMES_SYS_EVENT_TO_CLUB_PROPERTIES = "SysEventToClubProperties";
    public static final String TABLES_NAMES_ROAD_SIDE_TO_ROAD_SIDE_STATUS_TYPE = "roadsiderecordtoroadsiderecordstatustype";
    /**
     * This is the only VIEWS_NAMES_ entry. Its text is the table name on the line above with view
     * appended, so take care to pick the right one of the two when writing a query.
     */
    public static final String VIEWS_NAMES_ROAD_SIDE_TO_ROAD_SIDE_STATUS_TYPE_VIEW = "roadsiderecordtoroadsiderecordstatustypeview";
    public static final String TABLES_NAMES_TELNOVIA_PROPERTIES = "TelnoviaProperties";
    public static final String TABLES_NAMES_CLUB_CONTACT_MEMBER_TO_CLUB_LOG = "clubContactMemberToClubLog";
    public static final String TABLES_NAMES_BENEFITS_DATA_TYPE = "BenefitsDataType";
    public static final String TABLES_NAMES_MEMBERSHIP_STAGES_PER_CLUB = "MembershipStagesPerClub";
    public static final String TABLES_NAMES_MEMBER_2_CUSTOM_MEMBERSHIP_STAGE = "Member2CustomMembershipStage";
    public static final String TABLES_NAMES_MEMBER_RETENTION_STATUS_CYCLE_LOG = "MemberRetentionStatusCycleLog";
    public static final String TABLES_NAMES_MEMBERPROFILE_MOBILE_SETTINGS = "MemberProfileMobileSettings";
    public static final String TABLES_NAMES_EDITOR_PROFILE_BROWSER_REG_IDS = "EditorProfileBrowserRegIds";
    public static final String TABLES_NAMES_EDITOR_PROFILE_SESSIONS = "EditorProfileSessions";
    public static final String TABLES_NAMES_VEHICLE_YEARS = "VehicleYears";
    public static final String TABLES_NAMES_VEHICLE_MAKES = "VehicleMakes";
    public static final String TABLES_NAMES_VEHICLE_MODELS = "VehicleModels";
    public static final String TABLES_NAMES_VEHICLE_TRIMS_TO_YEARS = "VehicleTrimsToYears";
    public static final String TABLES_NAMES_VEHICLE_TRIMS = "VehicleTrims";
    public static final String TABLES_NAMES_ROADSIDE_RECORD_ATTACHMENTS = "RoadsideRecordAttachments";
    public static final String TABLES_NAMES_ROADSIDE_RECORD_ATTACHMENTS_TYPE = "RoadsideRecordAttachmentType";
    public static final String TABLES_NAMES_ROADSIDE_RECORD_ATTACHMENTS_GROUP = "RoadsideRecordAttachmentsGroup";
    public static final String TABLES_NAMES_ROADSIDE_RECORD_ATTACHMENTS_GROUP_TYPE = "RoadsideRecordAttachmentGroupType";
    public static final String TABLES_NAMES_IMPORT_TASKS = "ImportTasks";
    public static final String TABLES_NAMES_IMPORT_SYSTEM_KEY_VAL_HELPER = "SystemKeyValHelper";
    public static final String TABLES_NAMES_MEMBER_PREFERRED_FUNCTIONS_TYPES_TO_MEMBER = "MemberPreferredFunctionsTypesToMember";
    public static final String TABLES_NAMES_MEMBER_PREFERRED_FUNCTIONS_TYPES = "MemberPreferredFunctionsTypes";
    public static final String TABLES_NAMES_ADMIN_ACCIDENT_DETAILS_SENSITIVITY_LEVELS = "admin_accident_sensitivity_levels";
    public static final String TABLES_NAMES_TICKET = "Ticket";

    /**
     * The field name and its text differ. Code that refers to this field gets import_to_telnovia,
     * so search for the text as well as the field name when tracing where this table is used.
     */
    public static final String TABLES_NAMES_MEMBERS_TO_UPLOAD = "import_to_telnovia";
    public static final String VEHICLE_DETAILS_PREVENTIVE_CONTRACT = "vehicleDetailsPreventiveContract";
    /**
     * This is a plain int compile-time constant, so it is inlined like the strings. A class that
     * reads it keeps the value 100 until that class is recompiled.
     */
    public static final int FusePoints = 100;

    /**
     * Unlike the literal column names further down, these are set from toString of
     * DbEnums.MemberProfileCols members during class initialization, so they are not compile-time
     * constants. Callers read them at run time, and they cannot serve as switch case labels or
     * annotation values. Reading any of them, or any other field that is not a constant,
     * initializes this class and with it evaluates every one of these DbEnums calls.
     */
    public final static String TABLES_COLUMNS_MEMBER_PROFILE_ID = DbEnums.MemberProfileCols.ID.toString();
    public final static String TABLES_COLUMNS_MEMBER_STAGE_ID = DbEnums.MemberProfileCols.StageID.toString();
    public final static String TABLES_COLUMNS_MEMBER_PROFILE_Email = DbEnums.MemberProfileCols.Email.toString();
    public final static String TABLES_COLUMNS_MEMBER_PROFILE_MemberId = DbEnums.MemberProfileCols.MemberId.toString();
    public final static String TABLES_COLUMNS_MEMBER_PROFILE_ClubId = DbEnums.MemberProfileCols.ClubID.toString();
    public final static String TABLES_COLUMNS_MEMBER_PROFILE_CellularPhone = DbEnums.MemberProfileCols.CellularPhone.toString();
    public final static String TABLES_COLUMNS_MEMBER_PROFILE_IsArchive = DbEnums.MemberProfileCols.IsArchive.toString();
    public final static String TABLES_COLUMNS_MEMBER_PROFILE_RetentionStatus = DbEnums.MemberProfileCols.RetentionStatus.toString();
    public final static String TABLES_COLUMNS_MEMBER_PROFILE_RegisterDate = DbEnums.MemberProfileCols.RegisterDate.toString();
    public final static String TABLES_COLUMNS_MEMBER_PROFILE_RetentionStatusID = DbEnums.MemberProfileCols.RetentionStatusID.toString();
    public final static String TABLES_COLUMNS_MEMBER_PROFILE_ZipAddress = DbEnums.MemberProfileCols.ZipAddress.toString();
    public final static String TABLES_COLUMNS_MEMBER_PROFILE_FirstName = DbEnums.MemberProfileCols.FirstName.toString();
    public final static String TABLES_COLUMNS_MEMBER_PROFILE_FamilyName = DbEnums.MemberProfileCols.FamilyName.toString();
    public final static String TABLES_COLUMNS_MEMBER_PROFILE_AddressLatLng = DbEnums.MemberProfileCols.AddressLatLng.toString();
    public final static String TABLES_COLUMNS_MEMBER_PROFILE_Picture = DbEnums.MemberProfileCols.Picture.toString();

    /**
     * The remaining column names are literal strings. Several tables share names such as ID,
     * Email, ClubID or MemberID, but each table has its own field. Changing one field therefore
     * affects only the code that reads that field, even when another table's field holds the same
     * text.
     */
    public final static String TABLES_COLUMNS_CLUB_PROFILE_ID = "ID";
    public final static String TABLES_COLUMNS_CLUB_PROFILE_CellularPhone = "CellularPhone";
    public final static String TABLES_COLUMNS_CLUB_PROFILE_Email = "Email";
    public final static String TABLES_COLUMNS_CLUB_PROFILE_ClubName = "ClubName";
    public final static String TABLES_COLUMNS_CLUB_PROFILE_EmergencyPhone = "EmergencyPhone";
    public final static String TABLES_COLUMNS_CLUB_PROFILE_EmergencyeMail = "EmergencyeMail";

    public final static String TABLES_COLUMNS_CLUB_PREFERENCES_OPENING_HOURS_IsOpen = "IsOpen";
    public final static String TABLES_COLUMNS_CLUB_PREFERENCES_OPENING_HOURS_From = "From";
    public final static String TABLES_COLUMNS_CLUB_PREFERENCES_OPENING_HOURS_To = "To";
    public final static String TABLES_COLUMNS_CLUB_PREFERENCES_OPENING_HOURS_Day = "Day";
    public final static String TABLES_COLUMNS_CLUB_PREFERENCES_OPENING_HOURS_ClubID = "ClubID";

    public final static String TABLES_COLUMNS_EDITOR_PROFILE_ID = "ID";

    public final static String TABLES_COLUMNS_MEMBER_TO_VIN_DateEntered = "DateEntered";
    public final static String TABLES_COLUMNS_MEMBER_TO_VIN_IsArchive = "IsArchive";
    public final static String TABLES_COLUMNS_MEMBER_TO_VIN_IsOwner = "IsOwner";
    public final static String TABLES_COLUMNS_MEMBER_TO_VIN_MemberID = "MemberID";
    public final static String TABLES_COLUMNS_MEMBER_TO_VIN_VehicleID = "VehicleID";

    public final static String TABLES_COLUMNS_EDITOR_PROFILE_PASSWORD = "Password";

    public final static String TABLES_COLUMNS_EDITOR_PROFILE_EMAIL = "Email";

    public final static String TABLES_COLUMNS_PREVENTIVE_RECORDS_ID = "ID";
    public final static String TABLES_COLUMNS_RESOURCES_PROPERTIES_ResourseID = "ResourseID";
    /**
     * The string carries backtick quoting, the form MySQL uses for identifiers, because KEY is a
     * reserved word there; this lets it go straight into SQL text. Used instead as a plain map key
     * or result-column label, it would not match Key written without the backticks.
     */
    public final static String TABLES_COLUMNS_RESOURCES_PROPERTIES_Key = "`Key`";
    public final static String TABLES_COLUMNS_RESOURCES_PROPERTIES_LocaleID = "LocaleID";

    public final static String TABLES_COLUMNS_VEHICLE_FILES_FileTypeId = "FileTypeId";
    public final static String TABLES_COLUMNS_VEHICLE_FILES_ID = "ID";
    public final static String TABLES_COLUMNS_VEHICLE_FILES_GAEBlobID = "GAEBlobID";
    public final static String TABLES_COLUMNS_VEHICLE_FILES_VehicleID = "VehicleID";
    public final static String TABLES_COLUMNS_VEHICLE_FILES_FileExt = "FileExt";
    public final static String TABLES_COLUMNS_VEHICLE_FILES_Blob = "Blob";
    public final static String TABLES_COLUMNS_VEHICLE_FILES_Contents = "Contents";

    public final static String TABLES_COLUMNS_ROAD_SIDE_RECORD_ID = "ID";
    public final static String TABLES_COLUMNS_ROAD_SIDE_RECORD_ClubID = "ClubID";

    public final static String TABLES_COLUMNS_ROAD_SIDE_TO_ROAD_SIDE_STATUS_TYPE_ID = "ID";
    public final static String TABLES_COLUMNS_ROAD_SIDE_TO_ROAD_SIDE_STATUS_TYPE_RoadsideRecordID = "RoadsideRecordID";

    /**
     * WebSiteViewed appears in three separate fields, for preventive records, tickets and roadside
     * records. All three hold the same text but are independent of each other.
     */
    public final static String TABLES_COLUMNS_PREVENTIVE_RECORDS_WebSiteViewed = "WebSiteViewed";
    public final static String TABLES_COLUMNS_TICKET_WebSiteViewed = "WebSiteViewed";
    public final static String TABLES_COLUMNS_TICKET_ID = "ID";
    public final static String TABLES_COLUMNS_ROAD_SIDE_RECORD_WebSiteViewed = "WebSiteViewed";
    /**
     * This column constant lacks the TABLES_COLUMNS_ prefix that its neighbours use, so a search
     * by that prefix will miss it.
     */
    public final static String TABLES_ROAD_SIDE_TO_ROAD_SIDE_STATUS_TYPE_RoadsideRecordStatusType = "RoadsideRecordStatusType";
    public final static String TABLES_COLUMNS_MEMBER_FILES_Blob = "Blob";
    public final static String TABLES_COLUMNS_MEMBER_FILES_FileExt = "FileExt";
    public final static String TABLES_COLUMNS_MEMBER_FILES_Contents = "Contents";
    public final static String TABLES_COLUMNS_MEMBER_FILES_FileTypeId = "FileTypeId";
    public final static String TABLES_COLUMNS_MEMBER_FILES_ID = "ID";
    public final static String TABLES_COLUMNS_MEMBER_FILES_GAEBlobID = "GAEBlobID";
    public final static String TABLES_COLUMNS_MEMBER_FILES_MemberID = "MemberID";

    public final static String TABLES_COLUMNS_VEHICLE_PROFILE_ID = "ID";
    public final static String TABLES_COLUMNS_VEHICLE_PROFILE_VIN = "VIN";
    public final static String TABLES_COLUMNS_VEHICLE_PROFILE_Image = "Image";

    public final static String TABLES_COLUMNS_MEMBER_ACTIONS_ActionTypeID = "ActionTypeID";
    public final static String TABLES_COLUMNS_MEMBER_ACTIONS_AutoAction = "AutoAction";
    public final static String TABLES_COLUMNS_MEMBER_ACTIONS_ClubID = "ClubID";
    public final static String TABLES_COLUMNS_MEMBER_ACTIONS_Content = "Content";
    public final static String TABLES_COLUMNS_MEMBER_ACTIONS_MemberID = "MemberID";

    public static final String KEY_SERVICE_DATE_TIME = "ServiceDateTime";
    /**
     * These two prefix fields hold the same club_ text but are separate fields. Changing one
     * leaves the code that reads the other untouched, so any code that needs the two prefixes to
     * agree has to have both changed together.
     */
    public static final String CHANNEL_TOKEN_PREFIX_CLUB = "club_";

    public static final String BROWSER_PUSH_GROUP_KEY_PREFIX_CLUB = "club_";
    public static final String BROWSER_PUSH_GROUP_KEY_PREFIX_LAST_MESSAGE = "browser_push_last_message_";

    public final static int NO_OBD_ECU_NUMBER = 1;
    public final static int NO_BEACON_ECU_NUMBER = 2;

    /**
     * The path begins with a slash, so it is resolved from the root of wherever it is applied, not
     * relative to the current page or directory.
     */
    public final static String PATH_JS_RESOURCES = "/js/resources/resources.js";

    /**
     * These two fields are not final, so any code can reassign them at run time and every later
     * read sees the new value; they are also not inlined into callers. With the values shown, the
     * pair reads as 13:20. It is expressed in whatever time zone the reading code applies.
     */
    public static int HOUR_FOR_SEND_SYS_EVENT_MESSAGES = 13;
    public static int MINS_FOR_SEND_SYS_EVENT_MESSAGES = 20;

    public final static String SENDGRID_API_KEY = "YOUR_SENDGRID_API_KEY";

    public static final String SP_NAMES_PREVENTIVE_GET_USERS_BY_DAYS = "PreventiveGetUsersByDays";

    /**
     * This is fixed English text held as a literal, not a key into the resources or locale tables
     * listed above.
     */
    public static final String NO_BENEFITS_FOUND = "No Benefits Found";

    /**
     * The token is stored with its double braces included. Any search for it or replacement of it
     * in message text therefore has to use the whole string, e.g. {{FirstName}}, not just
     * FirstName.
     */
    public static final String SMS_AND_EMAIL_TOKEN_USER_NAME = "{{FirstName}}";

    /**
     * This is a marker string compared by its text. Any real data that happens to equal this exact
     * text would be indistinguishable from the marker, so the value must stay one that ordinary
     * input will not produce.
     */
    public static final String NULL_STRING = "NULL_STRING_1282";
}
