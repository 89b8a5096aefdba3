/*
 * Builds a ServiceResponce from an error string and a result object. The error text comes from
 * "ErrorMessage", or else from "Error". The result comes from "Responce": it is an array of
 * MessageFromCloud when that node holds "Messages", and otherwise the node's text or its JSON
 * form. Every exception in these steps is swallowed without output.
 */
package com.telnovia.deserializer;

import com.telnovia.messages.MessageFromCloud;
import com.telnovia.messages.ServiceResponce;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class ServiceResponceDeserializer extends JsonDeserializer<ServiceResponce>
{
	String type;
    @Override
    public ServiceResponce deserialize(JsonParser jsonParser, DeserializationContext ctxt)
    		throws IOException, JsonProcessingException 
    {
        JsonNode root = jsonParser.readValueAsTree();
        String err = "";
        Object reslt = null;
        try
        {
	       	// getTextValue gives null for a node that is not text, so err can end up null here.
	       	if(root.has("ErrorMessage"))
	       		err = root.get("ErrorMessage").getTextValue();
	        else if(root.has("Error"))
	        	err = root.get("Error").getTextValue();
        }
        catch(Exception ex)
        {}
       
    	// With no "Responce" node and no error text found, the whole JSON document becomes the
    	// error, so the caller still sees what arrived.
    	if(root.has("Responce"))
    	{
    		JsonNode respceNode = root.get("Responce");
    		try
    		{
    			if(respceNode.has("Messages"))
	    		{
		    		JsonNode msgNode = respceNode.get("Messages");
		    		// The "Messages" node is written back to JSON text and read again with the
		    		// mapper shared from FpMessagesDeserializer.
		    		MessageFromCloud[] msg = FpMessagesDeserializer.oMapper.readValue(msgNode.toString(), MessageFromCloud[].class);
		    		reslt = msg;
	    		}
    			else 
    			{
    				try
    				{
    					reslt = "";
	    				// A non-text node such as an object yields null here and falls back to its
	    				// JSON form, so {"a":1} becomes the string {"a":1}.
	    				reslt = respceNode.getTextValue();
	    				if(reslt == null)
	    					reslt = respceNode.toString();
    				}
    				catch(Exception ex)
    				{}
    			}
    		}
    		catch(Exception e)
    		{}
    	}
    	else if(UtilsCommon.isEmpty(err) && (root != null) && !UtilsCommon.isEmpty(root.toString()))
    		err = root.toString();
  	    
  	    return new ServiceResponce(err, reslt);
    }
}
