/*
 * Reads a JSON object into a MessageToCloud: five integer fields and two string fields are copied
 * through DeserializerUtils, the "time" string is parsed with a fixed date pattern, and the text
 * of each "DataArray" element is copied into a string array. A failure in the date step or the
 * array step is printed and caught, so a partly filled message is still returned.
 */
package com.telnovia.deserializer;

import com.telnovia.messages.MessageToCloud;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class MessageToCloudDeserializer extends JsonDeserializer<MessageToCloud>
{
    @Override
    public MessageToCloud deserialize(JsonParser jsonParser, DeserializationContext ctxt)
    		throws IOException, JsonProcessingException 
    {
        JsonNode root = jsonParser.readValueAsTree();
        MessageToCloud msg = new MessageToCloud();
        
        msg.TripID = DeserializerUtils.GetInt(root, "TripID");
        msg.ProtocolID = DeserializerUtils.GetInt(root, "ProtocolID");
        msg.MessageID = DeserializerUtils.GetInt(root, "MessageID");
        msg.ProblemID = DeserializerUtils.GetInt(root, "ProblemID");
        msg.CarStatus = DeserializerUtils.GetInt(root, "CarStatus");
        
        String dateStr = DeserializerUtils.GetString(root, "time");
  	    // The pattern expects an abbreviated month, the day, a literal comma, the year, and a
  	    // 12-hour time with an AM/PM marker; SimpleDateFormat reads month names and the marker in
  	    // the default locale.
  	    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd',' yyyy hh:mm:ss a");

  	    msg.TextMessage = DeserializerUtils.GetString(root, "TextMessage");
  	    msg.GpsLocation = DeserializerUtils.GetString(root, "GpsLocation");  
  	    
  	    try
  	    {
  	    	// A missing "time" (null string) or a string that does not match the pattern throws
  	    	// here, so msg.time is not set by this method.
  	    	msg.time = dateFormat.parse(dateStr);
  	    }
  	    catch(Exception ex)
  	    {
  	    	ex.printStackTrace();
  	    }
  	    
  	    try
  	    {
  	    	JsonNode dataArray = root.get("DataArray");
  	    	// If "DataArray" is absent, root.get returns null and this line throws; the catch
  	    	// below then leaves msg.DataArray unassigned by this method.
  	    	Iterator<JsonNode> dataElements = dataArray.getElements();
  	    	// The array is sized from the node's element count, so the loop fills each slot once;
  	    	// an element that is not text stores null.
  	    	msg.DataArray = new String[dataArray.size()];
  	    	int idx=0;
  	    	while(dataElements.hasNext())
  	    	{
  	    	   JsonNode dataElement = dataElements.next();
  	    	   msg.DataArray[idx] = dataElement.getTextValue();
  	    	   idx++;
  	    	}
  	    }
  	    catch (Exception ex)
  	    {
  	    	ex.printStackTrace();
  	    }

        return msg;
    }
}
