/*
 * Gson serializer that writes each Date as a JSON string through Convert.DateToString, with
 * milliseconds and the default zone's offset.
 */
package com.telnovia.utilsCommon;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public class DateSerializer implements JsonSerializer<Date> {  
    @Override  
    public JsonElement serialize(Date date, Type typeOfSrc,   
                                 JsonSerializationContext context) {  
        return new JsonPrimitive(Convert.DateToString(date));  
    } 
}
