/*
 * Data holder for one contact type; only ClubID starts null, every other field has an explicit
 * default.
 */
package com.telnovia.messages;

public class ClubContactTypesContract
{
	public int ID = 0;
    public String ClubID;
    public String DisplayName = "";
    public String Description = "";
    public boolean IsArchived = false;
    public int OrderIndex = 0;
    public boolean isPreventive = false;
}
