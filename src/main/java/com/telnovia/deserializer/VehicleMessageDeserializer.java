/*
 * Reads a JSON object into a VehicleMessage. Identity fields, the message type and the location
 * are always read, with dates converted by GetDate. Trip, odometer and battery fields are read
 * only when the type is neither accident help nor road side help. The elements of "DataArray",
 * "errorCodes" and "VehicleFlags" are then appended to lists already on the message, all inside
 * one try, so an exception while reading one array stops the arrays after it and the partly filled
 * message is still returned.
 */
package com.telnovia.deserializer;

import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleMessage;
import com.telnovia.utilsCommon.Convert;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class VehicleMessageDeserializer extends JsonDeserializer<VehicleMessage>
{
    @Override
    public VehicleMessage deserialize(JsonParser jsonParser, DeserializationContext ctxt)
    		throws IOException, JsonProcessingException 
    {
        JsonNode root = jsonParser.readValueAsTree();
        VehicleMessage msg = new VehicleMessage();
        
        msg.uID = DeserializerUtils.GetString(root, "uID");
        msg.VIN = DeserializerUtils.GetString(root, "VIN");
        msg.VehicleID = DeserializerUtils.GetString(root, "VehicleID");
        msg.UnitID = DeserializerUtils.GetString(root, "UnitID");
        // messageType is read before the branch below because it decides whether the trip and
        // odometer fields are read at all.
        msg.messageType = DeserializerUtils.GetInt(root, "messageType");
        // GetDate yields null when the field is absent or cannot be converted, so date fields may
        // be null.
        msg.messageSent = GetDate(root, "messageSent");
 	    msg.GpsLocation = DeserializerUtils.GetString(root, "GpsLocation");  
 	    
 	   	// trip, odometer and battery data is read only for messages other than accident and road side help
 	    if((msg.messageType != MessageDataType.ACCIDENT_HELP.Value) && (msg.messageType != MessageDataType.ROAD_SIDE_HELP.Value))
 	    {
 	    	msg.accumulatedOdometer = DeserializerUtils.GetInt(root, "accumulatedOdometer");
 	    	msg.tripStartTime = GetDate(root, "tripStartTime");
 	    	msg.tripEndTime = GetDate(root, "tripEndTime");
 	    	msg.tripDuration = DeserializerUtils.GetInt(root, "tripDuration");
 	    	msg.tripDistance = DeserializerUtils.GetInt(root, "tripDistance");
 	    	msg.tripAverageSpeed = DeserializerUtils.GetInt(root, "tripAverageSpeed");
 	    	msg.ecuOdometer = DeserializerUtils.GetInt(root, "ecuOdometer");
 	    	msg.odometer = DeserializerUtils.GetInt(root, "odometer");
 	    	msg.odometerEcuNumber = DeserializerUtils.GetInt(root, "odometerEcuNumber");
 	    	msg.isManualOdometerUpdate= DeserializerUtils.GetBoolean(root, "isManualOdometerUpdate");
 	    	msg.batteryVoltage = DeserializerUtils.GetInt(root, "batteryVoltage");
 	    	msg.isAppAccidentDetection = DeserializerUtils.GetBoolean(root, "isAppAccidentDetection");
 	    }
 	    // The custom object is kept as a string, not as a typed object.
 	    msg.customObject = DeserializerUtils.GetObjAsString(root, "customObject");
 
  	    try
  	    {
  	    	// An absent array is skipped. Elements are added to the message's existing lists, so
  	    	// those lists must already be non-null on a new VehicleMessage.
  	    	JsonNode arr = root.get("DataArray");
  	    	if(arr != null)
  	    	{
  	    		Iterator<JsonNode> elements = arr.getElements();
	  	    	while(elements.hasNext())
	  	    	{
	  	    	   JsonNode val = elements.next();
	  	    	   msg.DataArray.add(val.getTextValue());
	  	    	}
  	    	}
  	    	
  	    	// arr is reused for each array in turn, and each one is checked for null on its own.
  	    	arr = root.get("errorCodes");
	    	if(arr != null)
  	    	{
	  	    	Iterator<JsonNode> elements = arr.getElements();
		  	    while(elements.hasNext())
		  	    {
		  	       JsonNode val = elements.next();
		  	       msg.errorCodes.add(val.getTextValue());
		  	    }
  	    	}
	    	
	    	arr = root.get("VehicleFlags");
	    	if(arr != null)
  	    	{
	    		
	    		Iterator<JsonNode> elements = arr.getElements();
	  	    	while(elements.hasNext())
	  	    	{
	  	    	   JsonNode val = elements.next();
	  	    	   String valName = DeserializerUtils.GetString(val, "n");
	  	    	   int valTypeCode = DeserializerUtils.GetInt(val, "t");
	  	    	   Object value = null;
	  	    	   // The type code picks how "v" is read: a BOOLEAN code gives a boolean and an
	  	    	   // INTEGER code gives an int, while any other code gives a string. For example,
	  	    	   // {"n":"x","t":<INTEGER code>,"v":5} yields the value 5 as an Integer.
	  	    	   if(valTypeCode == MessageDataType.BOOLEAN.Value)
	  	    		 value = DeserializerUtils.GetBoolean(val, "v");
	  	    	   else if(valTypeCode == MessageDataType.INTEGER.Value)
		  	    	 value = DeserializerUtils.GetInt(val, "v");
	  	    	   else
	  	    		 value = DeserializerUtils.GetString(val, "v");
	  	    	   
	  	    	   // The code is turned back into a MessageDataType because this constructor takes
	  	    	   // the enum and stores its Value.
	  	    	   VehicleFlag vf = new VehicleFlag(valName, MessageDataType.from(valTypeCode), value);
	  	    	   msg.VehicleFlags.add(vf);
	  	    	}
  	    	}
  	    }
  	    catch(Exception ex)
  	    {
  	    	ex.printStackTrace();
  	    }

        return msg;
    }

    /**
     * Returns null quietly when the field is absent. When the field is present but
     * Convert.StringToDate fails, it prints the exception and also returns null.
     */
    private Date GetDate(JsonNode root, String elementName)
    {
    	if(! root.has(elementName))
    		return null;
    	
    	try
    	{
    		// getTextValue gives null for a node that is not text, and that null is passed on to
    		// Convert.StringToDate.
    		return Convert.StringToDate(root.get(elementName).getTextValue());
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		return null;
    	}
    }
}
