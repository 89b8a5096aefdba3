/*
 * Links a member to one function type, with a checked flag and an order.
 */
package com.telnovia.messages;

public class MemberPreferredFunctionsContractToMember
{
	public String MemberID = "";
	public int MemberPreferredFunctionsTypeID = 0;
	public boolean IsChecked = false;
	public int OrderIndex = 0;

}
