/*
 * Pairs a user name with a password; the no-argument constructor leaves both null.
 */
package com.telnovia.messages;

public class FpLoginInfo
{
	public String user;
	public String password;
	
	public FpLoginInfo()
	{
		
	}
	
	public FpLoginInfo(String user,String password)
	{
		this.user = user;
		this.password = password;
	}
}
