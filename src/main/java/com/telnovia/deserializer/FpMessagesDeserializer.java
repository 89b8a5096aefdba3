/*
 * Offers one typed method per message class, each parsing a JSON string into that class. The
 * constructor registers the package's custom deserializers in one module and binds it to two
 * field-visible ObjectMappers. Every read method uses the static oMapper, so constructing any
 * instance, including those FpPreferencesDeserializer creates during parsing, replaces the mapper
 * shared by all instances. Each read method wraps Jackson's parse and mapping failures in a plain
 * Exception built from the stack trace.
 */
package com.telnovia.deserializer;

import com.telnovia.messages.CloudResponce;
import com.telnovia.messages.ClubInfoForMember;
import com.telnovia.messages.ClubInfoForMemberContract;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.FieldNamesVales;
import com.telnovia.messages.FpPreferences;
import com.telnovia.messages.LoginMessage;
import com.telnovia.messages.MessageFromCloud;
import com.telnovia.messages.MessageToCloud;
import com.telnovia.messages.ServiceResponce;
import com.telnovia.messages.UserInfo;
import com.telnovia.messages.VehicleMessage;
import com.telnovia.utilsCommon.ComplexObject;
import com.telnovia.utilsCommon.Convert;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;

public class FpMessagesDeserializer {
   /**
    * Holds the class-to-deserializer bindings, and both mappers receive this same module.
    */
   SimpleModule module; 
   /**
    * Static and reassigned by every constructor call, so the last constructed instance decides
    * which mapper all instances read with. It is null until the first construction.
    */
   public static ObjectMapper oMapper;
   ObjectMapper mapper;
   String type;

   /**
    * Each registration ties a message class to the custom deserializer that builds it from a JSON
    * tree. FieldNamesVales and String[] have no entry here, so oMapper resolves them through its
    * own lookup.
    */
   public FpMessagesDeserializer() {

      module = new SimpleModule("", Version.unknownVersion());
      module.addDeserializer(LoginMessage.class, new FpLoginDeserializer());
      module.addDeserializer(CloudResponce.class, new CloudResponceDeserializer());
      module.addDeserializer(ServiceResponce.class, new ServiceResponceDeserializer());
      module.addDeserializer(FpPreferences.class, new FpPreferencesDeserializer());
      module.addDeserializer(MessageToCloud.class, new MessageToCloudDeserializer());
      module.addDeserializer(VehicleMessage.class, new VehicleMessageDeserializer());   
      module.addDeserializer(ComplexObject.class, new ComplexObjectDeserializer()); 
      module.addDeserializer(MessageFromCloud.class, new MessageFromCloudDeserializer()); 
      module.addDeserializer(UserInfo.class, new UserInfoDeserializer());
      
      module.addDeserializer(ClubInfoForMember.class, new ClubInfoForMemberDeserializer());
      module.addDeserializer(ClubInfoForMemberContract.class, new ClubInfoForMemberContractDeserializer());
      module.addDeserializer(ClubMemberContract.class, new ClubMemberContractDeserializer());


      // Field visibility ANY lets Jackson's default binding use fields of any access level for
      // classes without a registered deserializer.
      mapper = new ObjectMapper().setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY)
        .withModule(module);
      oMapper = new ObjectMapper().setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY)
         .withModule(module);
   }


   /**
    * Reads a LoginMessage through FpLoginDeserializer. The catches must stay in this order because
    * JsonParseException and JsonMappingException are subclasses of IOException. Each one prints
    * the trace and rethrows a plain Exception whose message comes from Convert.stackTraceToString,
    * so callers lose the original exception type. A JSON literal null yields a null result.
    */
   public LoginMessage LoginDeserialize(String jsonStr) throws Exception {
      LoginMessage rez = null;
      try {
         rez = oMapper.readValue(jsonStr, LoginMessage.class);
      } catch (JsonParseException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (JsonMappingException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (IOException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      }
      return rez;
   }

   /**
    * Reads a CloudResponce through CloudResponceDeserializer. These catches handle only
    * IOException and its subclasses, so a runtime exception such as the NullPointerException that
    * deserializer throws on a missing key is not wrapped here.
    */
   public CloudResponce CloudResponceDeserialize(String jsonStr) throws Exception {
      CloudResponce rez = null;
      try {
         rez = oMapper.readValue(jsonStr, CloudResponce.class);
      } catch (JsonParseException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (JsonMappingException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (IOException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      }
      return rez;
   }
   
   /**
    * Reads a ServiceResponce through the ServiceResponceDeserializer registered in the
    * constructor, with the same wrapping of parse and mapping failures.
    */
   public ServiceResponce serviceResponceDeserialize(String jsonStr) throws Exception {
      ServiceResponce rez = null;
      try {
         rez = oMapper.readValue(jsonStr, ServiceResponce.class);
      } catch (JsonParseException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (JsonMappingException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (IOException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      }
      return rez;
   }   

   /**
    * Reads FpPreferences through FpPreferencesDeserializer, which constructs a new
    * FpMessagesDeserializer for its nested preferences object. Each call therefore replaces the
    * static oMapper while this readValue is still running on the previous mapper.
    */
   public FpPreferences FpPreferencesDeserialize(String jsonStr) throws Exception {
      FpPreferences rez = null;
      try {
         rez = oMapper.readValue(jsonStr, FpPreferences.class);
      } catch (JsonParseException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (JsonMappingException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (IOException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      }
      return rez;
   }

   /**
    * Used by FpPreferencesDeserializer for the preferences object. A parse or mapping failure
    * surfaces as a plain Exception, which that caller swallows.
    */
   public FieldNamesVales fieldNamesValesDeserialize(String jsonStr) throws Exception {
      FieldNamesVales rez = null;
      try {
         rez = oMapper.readValue(jsonStr, FieldNamesVales.class);
      } catch (JsonParseException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (JsonMappingException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (IOException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      }
      return rez;
   }

   /**
    * Unlike the other readers, this one parses with a fresh plain ObjectMapper into a HashMap, so
    * no custom deserializer applies. Nested objects arrive as maps, arrays as lists and numbers as
    * boxed numbers, and key order is not kept. For {"a":null,"b":2}, a maps to the marker and b to
    * 2.
    */
   @SuppressWarnings("unchecked")
   public FieldNamesVales FieldNamesValesDeserializeWithNulls(String jsonStr) throws Exception {
      FieldNamesVales rez = null;
      try {
         Map<String,Object> innerRez = new HashMap<String, Object>();         
         ObjectMapper tmpMapper = new ObjectMapper();
         // A JSON literal null makes readValue return null, and entrySet then throws a
         // NullPointerException that none of the catches handle. A top-level array fails mapping
         // and is wrapped like the other errors.
         innerRez = (Map<String, Object>)tmpMapper.readValue(jsonStr, HashMap.class);
         
         
         rez = new FieldNamesVales();
         Set<Map.Entry<String,Object>> entrySet = innerRez.entrySet();
         for (Map.Entry<String, Object> entry : entrySet) {
            String fieldName = entry.getKey();
            Object fieldValue = entry.getValue();
            if (fieldValue == null ) {
               // JSON nulls are kept as a marker string
               fieldValue = "NULL_STRING_1282";
            }
            // Non-null values keep the Java types plain Jackson produced and are not turned into
            // strings.
            rez.put(fieldName, fieldValue);
         }               
         
      } catch (JsonParseException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (JsonMappingException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (IOException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      }
      return rez;
   }   
   
   /**
    * Reads UserInfo through the UserInfoDeserializer registered in the constructor.
    */
   public UserInfo UserInfoDeserialize(String jsonStr) throws Exception {
      UserInfo rez = null;
      try {
         rez = oMapper.readValue(jsonStr, UserInfo.class);
      } catch (JsonParseException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (JsonMappingException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (IOException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      }
      return rez;
   }   
   
   /**
    * Reads ClubInfoForMember through ClubInfoForMemberDeserializer, which rebuilds the object from
    * the tree's JSON text.
    */
   public ClubInfoForMember ClubInfoForMemberDeserialize(String jsonStr) throws Exception {
      ClubInfoForMember rez = null;
      try {
         rez = oMapper.readValue(jsonStr, ClubInfoForMember.class);
      } catch (JsonParseException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (JsonMappingException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (IOException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      }
      return rez;
   }    
   
   /**
    * Reads ClubInfoForMemberContract through its registered deserializer, which also rebuilds the
    * object from the tree's JSON text.
    */
   public ClubInfoForMemberContract ClubInfoForMemberContractDeserialize(String jsonStr) throws Exception {
      ClubInfoForMemberContract rez = null;
      try {
         rez = oMapper.readValue(jsonStr, ClubInfoForMemberContract.class);
      } catch (JsonParseException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (JsonMappingException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (IOException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      }
      return rez;
   }     
   
   /**
    * Reads ClubMemberContract through ClubMemberContractDeserializer, with the same wrapping of
    * failures.
    */
   public ClubMemberContract ClubMemberContractDeserialize(String jsonStr) throws Exception {
      ClubMemberContract rez = null;
      try {
         rez = oMapper.readValue(jsonStr, ClubMemberContract.class);
      } catch (JsonParseException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (JsonMappingException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (IOException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      }
      return rez;
   }    
   
   
   /**
    * Reads MessageFromCloud through MessageFromCloudDeserializer, which catches its own field
    * errors, so a partly filled message can come back without any exception here.
    */
   public MessageFromCloud MessageFromCloudDeserialize(String jsonStr) throws Exception {
      MessageFromCloud rez = null;
      try {
         rez = oMapper.readValue(jsonStr, MessageFromCloud.class);
      } catch (JsonParseException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (JsonMappingException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (IOException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      }
      return rez;
   }

   /**
    * Reads MessageToCloud through the MessageToCloudDeserializer registered in the constructor.
    */
   public MessageToCloud MessageToCloudDeserialize(String jsonStr) throws Exception {
      MessageToCloud rez = null;
      try {
         rez = oMapper.readValue(jsonStr, MessageToCloud.class);
      } catch (JsonParseException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (JsonMappingException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (IOException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      }
      return rez;
   }

   /**
    * Reads VehicleMessage through the VehicleMessageDeserializer registered in the constructor.
    */
   public VehicleMessage VehicleMessageDeserialize(String jsonStr) throws Exception {
      VehicleMessage rez = null;
      try {
         rez = oMapper.readValue(jsonStr, VehicleMessage.class);
      } catch (JsonParseException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (JsonMappingException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (IOException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      }
      return rez;
   }   
   
   /**
    * Reads ComplexObject through ComplexObjectDeserializer, which swallows errors while walking
    * the tree. Only malformed JSON, which fails in readValueAsTree, reaches these catches.
    */
   public ComplexObject ComplexObjectDeserialize(String jsonStr) throws Exception {
      ComplexObject rez = null;
      try {
         rez = oMapper.readValue(jsonStr, ComplexObject.class);
      } catch (JsonParseException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (JsonMappingException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (IOException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      }
      return rez;
   }  
   
   /**
    * No custom deserializer applies here: ["a","b"] yields a two-element array, and the literal
    * null yields null.
    */
   public String[] StringArrayDeserialize(String jsonStr) throws Exception {
      String rez[] = null;
      try {
         rez = oMapper.readValue(jsonStr, String[].class);
      } catch (JsonParseException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (JsonMappingException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      } catch (IOException e) {
         e.printStackTrace();
         throw new Exception (Convert.stackTraceToString(e));
      }
      return rez;
   }     
   
   

}
