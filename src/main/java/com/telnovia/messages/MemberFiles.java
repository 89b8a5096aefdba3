/*
 * Describes one member file. ID stays null until assigned, Contents and Blob start as null, and
 * FileTypeId takes the DbEnums default at construction.
 */
package com.telnovia.messages;

import com.telnovia.utilsCommon.DbEnums;

import java.util.Date;

public class MemberFiles
{
	public Integer ID = null;
	public String MemberID = "";
	public String Contents = null;
	public int FileTypeId = DbEnums.DbEnumsFileTypes.getDefaultValue();
	public String GAEBlobID = ""; 
	public String FileExt = ""; 
	public String Blob = null;
	public String FileName = ""; 
	public Date UploadDate = null;

}
