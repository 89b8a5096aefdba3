package com.telnovia.messages;

import com.telnovia.utilsCommon.ComplexObject;
import com.telnovia.utilsCommon.Convert;
import com.telnovia.utilsCommon.UtilsCommon;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

/**
 * Typed getters over ComplexObject. Apart from the parsing noted below, each one casts the stored
 * value, so a value of another type throws ClassCastException instead of being converted.
 */
public class FieldNamesVales extends ComplexObject
{
	public FieldNamesVales()
	{
	}
	
	public FieldNamesVales(String source)
	{
		super(source);
	}
	
	public FieldNamesVales(Map source)
	{
		super(source);
	}
	
	/**
	 * Casts to String, so a stored number or boolean throws ClassCastException.
	 */
	@Override
	public String get(String key)
	{
		return (String)super.get(key);	
	}
	
	public Object getObj( String key)
	{
		return super.get(key);
	}
	
	/**
	 * A string is parsed, so "42" gives 42 and "" throws NumberFormatException. Anything else is
	 * cast to Integer, and a null value fails on unboxing.
	 */
	public int getInt(String key)
	{	
		Object obj = super.get(key);
		
		if (obj instanceof String)
		{
			return Integer.parseInt((String)obj);
		}
		
		return (Integer)obj;
	}
	
	/**
	 * Like getInt, but an empty string or a null value yields null instead of failing.
	 */
	public Integer getInteger( String key)
	{
		Object obj = super.get(key);
		
		if (obj instanceof String)
		{
			String t = (String)obj;
			
			if (UtilsCommon.isEmpty(t))
			{
				return null;
			}
			
			return Integer.parseInt(t);
		}
		
		return (Integer)obj;
	}
	
	public BigInteger getBigInteger( String key)
	{
		return (BigInteger)super.get(key);
	}
	
	/**
	 * intValue keeps only the low 32 bits: 4294967301 (2^32 + 5) gives 5.
	 */
	public int getBigIntegerAsInt( String key)
	{
		return this.getBigInteger(key).intValue();
	}
	
	public BigDecimal getBigDecimal( String key)
	{
		return (BigDecimal)super.get(key);
	}
	
	/**
	 * The fraction is dropped before the low 32 bits are taken, so 7.9 gives 7.
	 */
	public int getBigDecimalAsInt( String key)
	{
		return this.getBigDecimal(key).intValue();
	}
		
	public Long getLong( String key)
	{
		return (Long)super.get(key);
	}
	
	/**
	 * A parse failure is printed and swallowed, and the caller gets null.
	 */
	public Date getDate(String key)
	{
		try
		{
			return Convert.StringToDate(get(key));
			
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * A non-Boolean or null value falls back to getInt, so 1 or "1" gives true and any other
	 * integer gives false. Text such as "true", or a null value, makes the fallback throw.
	 */
	public Boolean getBool( String key)
	{
		try
		{
			boolean value = (Boolean)super.get(key);
			return value;
		} catch (Exception e)
		{
			//in some cases we persist int insted of Boolean so we use the follwoing hack
			return (getInt(key) == 1) ? true : false;
		}
	}
	
	/**
	 * An Integer stored under the key throws ClassCastException. There is no numeric widening.
	 */
	public double getDouble( String key)
	{
		return (Double)super.get(key);
	}
	
	/**
	 * True when there are no entries or every value is empty per UtilsCommon.isEmpty, and the loop
	 * stops at the first non-empty value. A number or boolean is read as its text, so it is never
	 * empty.
	 */
	public boolean IsEmpty()
	{
		if (size() == 0)
		{
			return true;
		}
			
		boolean isEmpty = true;
		
		Enumeration<String> keys = keys();
		while (keys.hasMoreElements() && isEmpty)
		{
			if (!UtilsCommon.isEmpty(getObj(keys.nextElement()).toString()))
			{
				isEmpty = false;
			}
		}
	
		return isEmpty;
	}

	
}
