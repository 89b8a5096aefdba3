/*
 * Converts objects to and from JSON through a Gson built by Utils.getLocationGson for an optional
 * date format; each overload without a format passes null.
 */
package com.telnovia.g2.core.utils;

import com.google.gson.Gson;

public class GSONUtilsClass {
	// Serialize GSON object to String
	public static String objectToString(Object objIn, String dateFormat) {
		String			retval	= "";
		Gson			gson	= Utils.getLocationGson(dateFormat);
		
		try {
			retval				= gson.toJson(objIn);
		} catch (Exception e) {
			// On failure the error is printed and an empty string is returned, not null.
			e.printStackTrace();
		}
		
		return retval;
	}
	public static String objectToString(Object objIn) {
		return objectToString(objIn, null);
	}
	
	// Deserialize GSON from String to Object
	public static Object stringToObject(String strIn, Class<?> classOfT, String dateFormat) {
		Object	retval	= null;
		Gson	gson	= Utils.getLocationGson(dateFormat);
		
		try {
			retval	= gson.fromJson(strIn, classOfT);
		} catch (Exception e) {
			// Returns null on failure; the result is a plain Object that the caller must cast to
			// classOfT.
			e.printStackTrace();
		}
		
		return retval;
	}
	public static Object stringToObject(String strIn, Class<?> classOfT) {
		return stringToObject(strIn, classOfT, null);
	}
}
