/*
 * Builds a CloudResponce from a JSON object by reading the ErrorMessage text and the
 * NumberOfMessagesWaiting integer from the parsed tree.
 */
package com.telnovia.deserializer;

import com.telnovia.messages.CloudResponce;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class CloudResponceDeserializer extends JsonDeserializer<CloudResponce>{

   String type;
   public CloudResponce deserialize(JsonParser jp, DeserializationContext ctxt) throws
         IOException, JsonProcessingException {
      JsonNode rootNode = jp.readValueAsTree();
      // Both keys are read with get() directly, so a missing key gives a null node and a
      // NullPointerException. A non-text ErrorMessage yields null.
      String error = rootNode.get("ErrorMessage").getTextValue();
      int numberOfMessagesWaiting = rootNode.get("NumberOfMessagesWaiting").getIntValue();
      return new CloudResponce(error,numberOfMessagesWaiting);
   }
}
