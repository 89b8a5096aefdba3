/*
 * Turns a JSON object into a UserInfo by writing the parsed tree back to text and letting
 * UtilsCommon.setObjFromJsonStr fill a new instance. capitalizeFirstLetter is not called by
 * deserialize.
 */
package com.telnovia.deserializer;

import com.telnovia.messages.UserInfo;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class UserInfoDeserializer extends JsonDeserializer<UserInfo>
{
	public String capitalizeFirstLetter(String String) 
	{
	    // Empty input comes back unchanged; "abc" becomes "Abc".
	    if (String.length() == 0) return String;
	    return String.substring(0, 1).toUpperCase() + String.substring(1);
	}
	 
    @Override
    public UserInfo deserialize(JsonParser jsonParser, DeserializationContext ctxt)
    		throws IOException, JsonProcessingException 
    {
        
    	JsonNode root = jsonParser.readValueAsTree();
        
    	UserInfo user = new UserInfo();
    	
    	// The helper takes JSON text rather than a tree, so the tree is serialized again before
    	// the fields are filled.
    	UtilsCommon.setObjFromJsonStr(UserInfo.class, user, root.toString(), 1);
    	
    	return user;
    }
}
