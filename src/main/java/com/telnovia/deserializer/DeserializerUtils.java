/*
 * Static helpers that read one field from a JSON object node and return a default value instead of
 * throwing when the key is absent or the read fails.
 */
package com.telnovia.deserializer;

import org.codehaus.jackson.JsonNode;

public class DeserializerUtils {

   /**
    * An absent key gives "". A present non-text value, such as a number, an object or JSON null,
    * gives null from getTextValue.
    */
   public static String GetString(JsonNode rootNode, String field){
      if (rootNode.has(field)) {
         try{
            return rootNode.get(field).getTextValue();
         }catch (Exception e) {         
         }
      }
      return "";
   }
   
   public static String GetObjAsString(JsonNode rootNode, String field){
      if (rootNode.has(field)) {
         try{
            return rootNode.get(field).toString();
         }catch (Exception e) {         
         }
      }
      return "";
   }   
   
   /**
    * asBoolean maps true, the string "true" and non-zero numbers to true. An absent key leaves the
    * default false.
    */
   public static Boolean GetBoolean(JsonNode rootNode, String field){
      Boolean rez = false;
      if (rootNode.has(field)) {
         try{
            rez = rootNode.get(field).asBoolean();               
         }catch (Exception e) {         
         }
      }
      return rez;
   }      
   
   /**
    * An absent key gives 0, and getIntValue also yields 0 for non-numeric nodes, for example the
    * text "12".
    */
   public static int GetInt(JsonNode rootNode, String field){         
      if (rootNode.has(field)) {
         try{
            return rootNode.get(field).getIntValue();
         }catch (Exception e) {         
         }
      }
      return 0;
   }
}
