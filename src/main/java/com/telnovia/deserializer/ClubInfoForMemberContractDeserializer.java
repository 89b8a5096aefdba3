/*
 * Turns a JSON object into a ClubInfoForMemberContract by writing the parsed tree back to JSON
 * text and letting UtilsCommon.setObjFromJsonStr fill a fresh instance from it.
 */
package com.telnovia.deserializer;

import com.telnovia.messages.ClubInfoForMemberContract;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class ClubInfoForMemberContractDeserializer extends JsonDeserializer<ClubInfoForMemberContract>{ 

	/**
	 * Upper-cases only the first character, so "club" becomes "Club". An empty string is returned
	 * unchanged, and null throws on length().
	 */
	public String capitalizeFirstLetter(String original){
	    if(original.length() == 0)
	        return original;
	    return original.substring(0, 1).toUpperCase() + original.substring(1);
	}	
	
	@Override
	public ClubInfoForMemberContract deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		
		JsonNode rootNode = jp.readValueAsTree();			
		
		ClubInfoForMemberContract o = new ClubInfoForMemberContract(); 
		// The result is the cast return value of setObjFromJsonStr, not o itself.
		return (ClubInfoForMemberContract) UtilsCommon.setObjFromJsonStr(ClubInfoForMemberContract.class, o, rootNode.toString(), 1);		
		
	}
}
