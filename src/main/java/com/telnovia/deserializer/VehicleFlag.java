/*
 * Holds one vehicle flag as a name, an integer type code and a value. The constructors store a
 * MessageDataType's Value rather than the enum itself.
 */
package com.telnovia.deserializer;

import com.telnovia.messages.MessageDataType;

public class VehicleFlag
{
	public String n;
	public int t;
	public Object v;
	
	public VehicleFlag()
	{
		n = "";
		t = MessageDataType.UNDEFINED.Value;
		v = null;
	}
	
	public VehicleFlag(String name, MessageDataType type, Object value)
	{
		this.n = name;
		this.t = type.Value;
		this.v = value;
	}
	
	public VehicleFlag(String name, String typeCode, String value)
	{
		this.n = name;
		// A non-numeric type code makes parseInt throw NumberFormatException.
		this.t = Integer.parseInt(typeCode);
		this.v = value;
	}
	
	public VehicleFlag(MessageDataType flag, MessageDataType type, Object value)
	{
		// The name is the flag's numeric code written as decimal text.
		this.n = Integer.toString(flag.Value);
		this.t = type.Value;
		this.v = value;
	}
}
