/*
 * Checks that MessageDataType.from turns both a type's Value and its ordinal back into the same
 * constant. It also parses cloud messages through MessageFromCloudDeserializer with Jackson 1,
 * where a known MessageType resolves to its constant and code 999 gives null.
 */
package com.telnovia.messages;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.telnovia.deserializer.MessageFromCloudDeserializer;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;
import org.junit.Test;

public class MessageDataTypeTest {

	/**
	 * Builds a fresh mapper each call, with the custom deserializer registered for
	 * MessageFromCloud, from JSON that varies only in MessageType.
	 */
	private static MessageFromCloud push(int messageType) throws Exception {
		SimpleModule module = new SimpleModule("test", new Version(1, 0, 0, null));
		module.addDeserializer(MessageFromCloud.class, new MessageFromCloudDeserializer());
		ObjectMapper mapper = new ObjectMapper();
		mapper.registerModule(module);
		// MessageType is written as a bare number, as the cloud sends it.
		return mapper.readValue("{\"MessageID\":\"m1\",\"CreatedOn\":\"2026-01-02 10:30\",\"MessageType\":" + messageType + "}", MessageFromCloud.class);
	}

	@Test
	public void vehicleMessageTypeReadBackByValueAndByOrdinal() {
		VehicleMessage vm = new VehicleMessage(MessageDataType.ROAD_SIDE_ACCIDENT_DETECTED);
		// The constructor's type is stored in messageType and must read back as the same constant.
		assertSame(MessageDataType.ROAD_SIDE_ACCIDENT_DETECTED, MessageDataType.from(vm.messageType));
		// Intents carry the ordinal, which comes back through from as well.
		assertSame(MessageDataType.ROAD_SIDE_ACCIDENT_DETECTED, MessageDataType.from(MessageDataType.ROAD_SIDE_ACCIDENT_DETECTED.ordinal()));
	}

	@Test
	public void pushMessageTypeReadBack() throws Exception {
		assertSame(MessageDataType.PUSH_PREVENTIVE, push(MessageDataType.PUSH_PREVENTIVE.Value).GetMessageType());
	}

	@Test
	public void unknownCodeGivesNull() throws Exception {
		// 999 matches no type, and GetMessageType is expected to give null rather than throw.
		assertNull(push(999).GetMessageType());
	}
}
