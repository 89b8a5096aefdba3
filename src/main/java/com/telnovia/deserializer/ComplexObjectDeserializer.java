/*
 * Converts a JSON object into a ComplexObject keyed by field name. Text values are stored as
 * strings, and every other value is mapped through a separate ObjectMapper into a nested
 * ComplexObject.
 */
package com.telnovia.deserializer;

import com.telnovia.utilsCommon.ComplexObject;

import java.io.IOException;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;

public class ComplexObjectDeserializer extends JsonDeserializer<ComplexObject>{

   public ComplexObject deserialize(JsonParser jp, DeserializationContext ctxt) throws
         IOException, JsonProcessingException {
      JsonNode rootNode = jp.readValueAsTree();
      ComplexObject rez = new ComplexObject();
      
      try {         
         Iterator<String> fields = rootNode.getFieldNames();
         
         while (fields.hasNext()) {
            String fieldName = fields.next();
            // Because the name comes from the node itself, GetString never takes its absent-key
            // path here. It returns null for numbers, booleans, arrays, objects and JSON null,
            // which sends them to the else branch.
            String strVal = DeserializerUtils.GetString(rootNode, fieldName);
            if (strVal != null) {
               rez.put(fieldName, strVal);
            }else {
               // non-text value: deserialize it as a nested object
               JsonNode asObj = rootNode.get(fieldName);               
               // This mapper has no module registered, so nested values are bound by whatever
               // plain Jackson resolves for ComplexObject rather than by this class.
               ObjectMapper oMapper = new ObjectMapper();
               ComplexObject itsObj = oMapper.readValue(asObj, ComplexObject.class);
               rez.put(fieldName, itsObj);
            }
         }
         
      }catch (Exception e) {}
      // An exception anywhere in the loop is swallowed and ends it, so rez may hold only the
      // fields put before the failing one. Malformed JSON still fails earlier, in readValueAsTree.
      return rez;
   }
}
