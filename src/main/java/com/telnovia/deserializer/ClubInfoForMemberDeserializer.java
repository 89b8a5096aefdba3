/*
 * Turns a JSON object into a ClubInfoForMember by passing the parsed tree's JSON text and a fresh
 * instance to UtilsCommon.setObjFromJsonStr.
 */
package com.telnovia.deserializer;

import com.telnovia.messages.ClubInfoForMember;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class ClubInfoForMemberDeserializer extends JsonDeserializer<ClubInfoForMember>{ 

	/**
	 * Upper-cases only the first character, so "member" becomes "Member". An empty string comes
	 * back as is, and null throws.
	 */
	public String capitalizeFirstLetter(String original){
	    if(original.length() == 0)
	        return original;
	    return original.substring(0, 1).toUpperCase() + original.substring(1);
	}	
	
	@Override
	public ClubInfoForMember deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		
		JsonNode rootNode = jp.readValueAsTree();						
		ClubInfoForMember o = new ClubInfoForMember();
		// The call's return value is ignored and o itself is returned, so the result is whatever
		// state the call leaves in that instance.
		UtilsCommon.setObjFromJsonStr(ClubInfoForMember.class, o, rootNode.toString(), 1);
		return o;
		
	}
}
