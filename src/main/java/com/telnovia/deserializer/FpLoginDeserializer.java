/*
 * Builds a LoginMessage from the user, password and VIN text fields of a JSON object.
 */
package com.telnovia.deserializer;

import com.telnovia.messages.LoginMessage;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class FpLoginDeserializer extends JsonDeserializer<LoginMessage> {

   @Override
   public LoginMessage deserialize(JsonParser jp, DeserializationContext ctxt)
         throws IOException, JsonProcessingException {
      JsonNode rootNode = jp.readValueAsTree();

      // Through GetString, a missing key becomes "" and a non-text value becomes null, so these
      // reads never throw.
      String user = DeserializerUtils.GetString(rootNode, "user");
      String pass = DeserializerUtils.GetString(rootNode, "password");
      String vin = DeserializerUtils.GetString(rootNode, "VIN");

      return new LoginMessage(user,pass,vin);
   }

}
