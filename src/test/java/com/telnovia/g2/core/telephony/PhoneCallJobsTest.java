/*
 * Tests how the app reacts to phone call states, using Robolectric's shadow TelephonyManager to
 * change the call state. After each change it checks the static Utils.phoneState field, whether
 * AudioRequestService was stopped, and whether the in-call broadcast was sent.
 */
package com.telnovia.g2.core.telephony;

import static com.telnovia.g2.core.JobsFixture.lastBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.telnovia.g2.core.utils.Utils;
import com.telnovia.g2.core.utils.audio.AudioRequestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallJobsTest {

	// A ringing phone stops the voice and tells the circle screen; idle only records the state.
	@Test
	public void ringingStopsTheVoice() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The permission is granted before the broadcast and the looper is idled, so any receiver
		// of that broadcast has run before the shadow call states are set.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ctx.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// Earlier broadcasts are cleared, so the null check after the idle state can only see
		// broadcasts that the idle state itself sent.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(TelephonyManager.CALL_STATE_IDLE, Utils.phoneState);
		assertNull(lastBroadcast(CustomPhoneStateListener.ACTION_IN_CALL_RECEIVER));

		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+972500000000");
		assertEquals(TelephonyManager.CALL_STATE_RINGING, Utils.phoneState);
		// getNextStoppedService returns the oldest recorded stop, so no other service may be
		// stopped earlier in this test.
		assertEquals(AudioRequestService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertNotNull(lastBroadcast(CustomPhoneStateListener.ACTION_IN_CALL_RECEIVER));
		// The state is set back to idle because Utils.phoneState is a static field and keeps its
		// value after the test method ends.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
	}
}
