/*
 * Describes one selectable function with its display name, order and default flags. Every field
 * starts at 0, false or empty.
 */
package com.telnovia.messages;

public class MemberPreferredFunctionsContract 
{
	public int ID = 0;
	public String DisplayName = "";
	public int OrderIndex = 0;
	public int ResourcePropID = 0;
	public boolean IsArchived = false;
	public boolean IsCheckedClubDefault = false;
	public boolean IsCheckedMemberDefault = false;
}
