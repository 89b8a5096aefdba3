/*
 * Builds FpPreferences from the TableName, Key and Value text fields of a JSON object, plus its
 * nested preferences object, which is parsed separately into a FieldNamesVales.
 */
package com.telnovia.deserializer;

import com.telnovia.messages.FieldNamesVales;
import com.telnovia.messages.FpPreferences;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class FpPreferencesDeserializer extends JsonDeserializer<FpPreferences>{

   @Override
   public FpPreferences deserialize(JsonParser jp, DeserializationContext ctxt)
         throws IOException, JsonProcessingException {
      JsonNode rootNode = jp.readValueAsTree();

      String tableName = DeserializerUtils.GetString(rootNode, "TableName");
      String key = DeserializerUtils.GetString(rootNode, "Key");
      String value = DeserializerUtils.GetString(rootNode, "Value");
      FieldNamesVales fields = new FieldNamesVales(); 
      try{
         // If preferences is absent or fails to parse, the catch keeps the empty FieldNamesVales
         // created above. A JSON null there yields null fields.
         JsonNode fieldsNode = rootNode.get("preferences");
         // Each call constructs a new FpMessagesDeserializer, which rebuilds its module and
         // reassigns its static oMapper.
         fields = new FpMessagesDeserializer().fieldNamesValesDeserialize(fieldsNode.toString()); 
      }catch (Exception e) {
      }

      return new FpPreferences(tableName,key,value,fields);
   }
}
