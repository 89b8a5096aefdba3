/*
 * A public-field record that ties a stored member file to an attachment group, with an archive
 * flag, a description and an attachment type.
 */
package com.telnovia.messages.roadside;

import com.telnovia.messages.MemberFiles;
import com.telnovia.utilsCommon.DbEnums;

// The class representing an attachment related to a RoadsideRecord
public class RoadsideRecordAttachments
{
    public Integer RoadsideRecordAttachmentGroupID = null;
    public MemberFiles       RoadsideRcdAttach;
    public Integer MemberFileID = null;
    public boolean IsArchived = false;
    public String    Description = null;
    /**
     * The type id starts at the DbEnums default rather than null. It is read once for each new
     * instance.
     */
    public Integer RoadsideRecordAttachmentTypeID = DbEnums.RoadsideRecordAttachmentType.getDefaultValue();
}
