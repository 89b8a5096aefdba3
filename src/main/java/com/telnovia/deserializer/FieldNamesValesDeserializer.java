/*
 * Copies each top-level field of a JSON object into a FieldNamesVales, keyed by field name, with
 * the value's text.
 */
package com.telnovia.deserializer;

import com.telnovia.messages.FieldNamesVales;

import java.io.IOException;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class FieldNamesValesDeserializer extends JsonDeserializer<FieldNamesVales>{


   @Override
   public FieldNamesVales deserialize(JsonParser jp, DeserializationContext ctxt)
         throws IOException, JsonProcessingException {
      JsonNode rootNode = jp.readValueAsTree();
      FieldNamesVales rez = new FieldNamesVales();
      
      try {         
         Iterator<String> fields = rootNode.getFieldNames();
         
         while (fields.hasNext()) {
            String fieldName = fields.next();
            // Names come from the node, so non-text values reach put as null. For example,
            // {"a":"x","n":3} gives a→"x" and n→null.
            String strVal = DeserializerUtils.GetString(rootNode, fieldName);
            rez.put(fieldName, strVal);
         }
         
      }catch (Exception e) {}
      // Any exception stops the loop silently, and the partly filled result is returned.
      return rez;
   }
}
