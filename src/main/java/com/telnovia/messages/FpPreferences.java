/*
 * Wraps a FieldNamesVales map of preference strings together with a table name, a key and a value.
 * getPreference returns null for an absent key. Otherwise it returns the value through
 * FieldNamesVales.get, which casts it to String.
 */
package com.telnovia.messages;

public class FpPreferences
{
	public String TableName = "";
	public String Key = "";
	public String Value = "";
	public FieldNamesVales preferences = new FieldNamesVales();
	
	public FpPreferences()
	{
	
	}
	
	/**
	 * Keeps the passed map reference rather than a copy, so later setPreference calls show up in
	 * the caller's map.
	 */
	public FpPreferences(String tableName, String key, String value, FieldNamesVales preferences)
	{
		TableName = tableName;
		Key = key;
		Value = value;
		this.preferences = preferences;
	}
	
	public FpPreferences(FieldNamesVales preferences)
	{
		this.preferences = preferences;
	}
	
	public String getPreference(String key)
	{
		if (preferences.containsKey(key))
		{
			return preferences.get(key);
		}
		else
		{
			return null;
		}
	}
	
	public void setPreference(String key, String value)
	{
		 preferences.put(key, value);
	}
}
