/*
 * Stores one trip-end vehicle message in the retry queue, then nulls the static in-memory queue to
 * act like a restarted process. peek then has to rebuild the entry from the preferences, and
 * removal by the original element must still find it.
 */
package com.telnovia.g2.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.messages.MessageDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RetryEndTripUtilsTest {

	@Test
	public void storedEndTripIsRestoredAfterRestart() {
		Context context = RuntimeEnvironment.getApplication();
		// Nulling the queue first keeps entries from earlier tests in this process out of the
		// in-memory copy.
		ReflectionHelpers.setStaticField(RetryEndTripUtils.class, "retryEndTripQueue", null);
		Bundle bundle = new Bundle();
		bundle.putString("VEHICLE_MESSAGE_GSON", "{\"VIN\":\"V1\"}");
		// The bundle carries the type's Value, which from turns back into the constant when the
		// entry is restored.
		bundle.putInt("VEHICLE_MESSAGE_TYPE", MessageDataType.MESSAGE_TRIP_END.Value);
		// The element goes in as SEND_VEHICLE_MESSAGE but is expected back as
		// SEND_RETRY_VEHICLE_MESSAGE.
		QueueElementObject element = new QueueElementObject(RequestType.SEND_VEHICLE_MESSAGE, RequestAction.QUEUE_NO_ACTION, bundle);
		RetryEndTripUtils.putElementInRetryEndTripQueue(context, element);

		// A new process finds only what was stored in the preferences.
		ReflectionHelpers.setStaticField(RetryEndTripUtils.class, "retryEndTripQueue", null);
		QueueElementObject restored = RetryEndTripUtils.retryEndTripQueuePeek(context);
		assertEquals(RequestType.SEND_RETRY_VEHICLE_MESSAGE, restored.requestType);
		assertEquals("{\"VIN\":\"V1\"}", restored.bundle.getString("VEHICLE_MESSAGE_GSON"));
		assertEquals(MessageDataType.MESSAGE_TRIP_END, MessageDataType.from(restored.bundle.getInt("VEHICLE_MESSAGE_TYPE")));

		// The restored id still matches the original, so the entry can be removed.
		RetryEndTripUtils.retryEndTripQueueRemoveKey(context, element);
		// The queue counts as empty only if the removal also reached the stored copy in the
		// preferences.
		assertTrue(RetryEndTripUtils.isRetryEndTripQueueEmpty(context));
	}
}
