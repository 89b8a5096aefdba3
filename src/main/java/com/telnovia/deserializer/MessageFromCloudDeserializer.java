/*
 * Builds a MessageFromCloud field by field from a JSON object. Identifiers and text come through
 * DeserializerUtils defaults, DataArray through a plain ObjectMapper, and the two timestamps
 * through Convert.StringToDate. Errors after the first two fields are printed and swallowed, so a
 * partly filled message is returned.
 */
package com.telnovia.deserializer;

import com.telnovia.messages.MessageFromCloud;
import com.telnovia.utilsCommon.Convert;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;

public class MessageFromCloudDeserializer extends
      JsonDeserializer<MessageFromCloud> {

   @Override
   public MessageFromCloud deserialize(JsonParser jp, DeserializationContext ctxt)
         throws IOException, JsonProcessingException {
      JsonNode rootNode = jp.readValueAsTree();    
      ObjectMapper oMapper = new ObjectMapper();

      MessageFromCloud rez = new MessageFromCloud();   
      // These helpers catch their own errors, so absent keys give "" and 0 here instead of
      // reaching the catch below.
      rez.MessageID = DeserializerUtils.GetString(rootNode, "MessageID");
      rez.MessageType = DeserializerUtils.GetInt(rootNode, "MessageType");

      try{      
         rez.Title = DeserializerUtils.GetString(rootNode, "Title");
         rez.EventID = DeserializerUtils.GetInt(rootNode, "EventID");      
         rez.Text = DeserializerUtils.GetString(rootNode, "Text");
         rez.VIN = DeserializerUtils.GetString(rootNode, "VIN");
         rez.vehicleID = DeserializerUtils.GetString(rootNode, "vehicleID");         

         JsonNode arrayNode = rootNode.get("DataArray");
         if (arrayNode != null) {
            // DataArray is set only when the key exists. Its elements come back as plain maps,
            // lists, strings and numbers because this mapper has no custom module, and a JSON null
            // gives a null list.
            ArrayList tmp = oMapper.readValue(arrayNode.toString(), ArrayList.class);
            rez.DataArray = tmp;
         }

         String createdOnStr = DeserializerUtils.GetString(rootNode, "CreatedOn");
         String sentOnStr = DeserializerUtils.GetString(rootNode, "SentOn");

         // CreatedOn is converted even when its text is empty, while SentOn is set only when
         // UtilsCommon.isEmpty reports false. If a conversion throws, the fields after it stay
         // unset.
         rez.CreatedOn = Convert.StringToDate(createdOnStr);
         if (!UtilsCommon.isEmpty(sentOnStr)) {
            rez.SentOn = Convert.StringToDate(sentOnStr);
         }
      }catch (Exception e) {
         e.printStackTrace();
      }


      return rez;
   }
}
