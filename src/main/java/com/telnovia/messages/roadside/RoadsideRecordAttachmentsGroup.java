/*
 * A public-field record for a group of attachments on a roadside record: ids, group type,
 * description, entry date, accident timestamp and the attachment array.
 */
package com.telnovia.messages.roadside;

import com.telnovia.utilsCommon.DbEnums;

import java.util.Date;

// Each group contains a list of individual attachments
public class RoadsideRecordAttachmentsGroup
{
    public  Integer          ID = null;
    public  Integer          RoadsideRecordID = null;
    /**
     * The group type starts at the DbEnums default instead of null.
     */
    public  Integer          RoadsideRecordAttachmentGroupTypeID = DbEnums.DbEnumRoadsideRecordAttachmentGroupType.getDefaultValue();
    public  String           Description = null;
    public  Date       DateEntered = null;
    /**
     * A primitive long that defaults to 0. The attachment array below stays null until assigned.
     */
    public  long       AccidentTimeStamp = 0;
    public  RoadsideRecordAttachments[] RoadsideRcdAttachs;
}
