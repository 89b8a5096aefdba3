/*
 * Tests the custom Jackson 1.x deserializers by registering them in a SimpleModule on a new
 * ObjectMapper and reading JSON strings. CloudResponceDeserializer reads a string ErrorMessage and
 * the NumberOfMessagesWaiting count; FpLoginDeserializer fills keys missing from a login message
 * with empty strings.
 */
package com.telnovia.deserializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telnovia.messages.CloudResponce;
import com.telnovia.messages.LoginMessage;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.Version;
import org.junit.Test;

public class DeserializerTest {

	private static ObjectMapper mapper() {
		// A Jackson 1.x module needs a name and a Version; the null is the snapshot info.
		SimpleModule module = new SimpleModule("test", new Version(1, 0, 0, null));
		module.addDeserializer(CloudResponce.class, new CloudResponceDeserializer());
		module.addDeserializer(LoginMessage.class, new FpLoginDeserializer());
		ObjectMapper mapper = new ObjectMapper();
		// With the module registered, readValue for these two classes goes through the custom
		// deserializers.
		mapper.registerModule(module);
		return mapper;
	}

	@Test
	public void cloudReplyIsRead() throws Exception {
		CloudResponce r = mapper().readValue("{\"ErrorMessage\":\"Session Expired\",\"NumberOfMessagesWaiting\":3}", CloudResponce.class);
		assertEquals("Session Expired", r.ErrorMessage);
		assertEquals(3, r.NumberOfMessagesWaiting);
	}

	@Test
	public void cloudReplyWithNonStringErrorGivesNull() throws Exception {
		// A number where the error text belongs gives a null ErrorMessage, not the string "5".
		CloudResponce r = mapper().readValue("{\"ErrorMessage\":5,\"NumberOfMessagesWaiting\":0}", CloudResponce.class);
		assertNull(r.ErrorMessage);
	}

	@Test
	public void loginMissingKeysBecomeEmpty() throws Exception {
		// Only "user" is sent, yet password and VIN come back as "" and not null.
		LoginMessage m = mapper().readValue("{\"user\":\"u1\"}", LoginMessage.class);
		assertEquals("u1", m.user);
		assertEquals("", m.password);
		assertEquals("", m.VIN);
	}
}
