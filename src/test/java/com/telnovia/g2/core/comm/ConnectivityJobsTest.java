/*
 * One test follows connectivity broadcasts. With no active network, Utils.isConnected is cleared
 * and ACTION_NO_INTERNET is broadcast. With the network back and a request queued,
 * QueueProcessingService starts, and the NetworkCheckIntentService probe reports the server
 * reachable. connectivityChange clears the recorded service starts, sends CONNECTIVITY_ACTION and
 * idles the main looper, so each check sees only what that broadcast caused.
 */
package com.telnovia.g2.core.comm;

import static com.telnovia.g2.core.JobsFixture.lastBroadcast;
import static com.telnovia.g2.core.JobsFixture.startedService;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.telnovia.g2.core.JobsFixture;
import com.telnovia.g2.core.MainMessagesQueue;
import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.QueueProcessingService;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.utils.NetworkCheckIntentService;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.stubserver.ClubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityJobsTest {

	@After
	public void tearDown() {
		JobsFixture.cleanUp();
	}

	private final Context ctx = RuntimeEnvironment.getApplication();

	private void connectivityChange() {
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
	}

	// Losing the network is announced; getting it back with requests waiting restarts the queue; the probe reaches the server.
	@Test
	public void connectivityChangesAreFollowed() throws Exception {
		// The probe at the end needs the back-end replacement running.
		ClubServer.shared();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The default active network is kept so it can be restored after the offline step.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// A fresh queue with one GET_ABOUT_INFO request gives the returning network something to
		// process.
		Utils.messagesQueue = null;
		MainMessagesQueue.initIfNeedAndAddQueueElement(new QueueElementObject(RequestType.GET_ABOUT_INFO, RequestAction.QUEUE_ACTION_GET_ABOUT_INFO_RESULT, new Bundle()), ctx);
		connectivityChange();
		assertFalse(Utils.isConnected);
		assertNotNull(lastBroadcast(NetworkChangeReceiver.ACTION_NO_INTERNET));
		// While offline, the queue is not started even though a request is waiting.
		assertNull(startedService(QueueProcessingService.class));

		shadowOf(cm).setActiveNetworkInfo(online);
		connectivityChange();
		assertTrue(Utils.isConnected);
		assertNotNull(startedService(QueueProcessingService.class));

		// A further change while online starts the probe service, which is then run by hand.
		connectivityChange();
		Intent probe = startedService(NetworkCheckIntentService.class);
		Robolectric.buildIntentService(NetworkCheckIntentService.class, probe).create().handleIntent();
		assertTrue(lastBroadcast(NetworkCheckIntentService.ACTION_NETWORK_STATUS).getBooleanExtra(NetworkCheckIntentService.EXTRA_NETWORK_STATUS, false));
	}
}
