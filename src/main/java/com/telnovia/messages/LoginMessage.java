/*
 * Carries a user, a password and a VIN, all set by the only constructor.
 */
package com.telnovia.messages;

public class LoginMessage
{
	public String user;
	public String password;
	public String VIN;

	public LoginMessage(String user, String password, String VIN)
	{
		this.user = user;
		this.password = password;
		this.VIN = VIN;
	}
}
