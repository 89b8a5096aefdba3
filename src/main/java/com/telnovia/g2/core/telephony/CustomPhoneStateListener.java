/*
 * Listens for call-state changes and stores each state in the shared Utils.phoneState. When the
 * phone goes off-hook or starts ringing, it stops AudioRequestService and then broadcasts
 * ACTION_IN_CALL_RECEIVER so other components can react to the call. Idle and unknown states only
 * update the shared field. PhoneStateBroadcastReceiver creates and registers it.
 */
package com.telnovia.g2.core.telephony;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.g2.core.utils.audio.AudioRequestService;

public class CustomPhoneStateListener extends PhoneStateListener{	
	/**
	 * The broadcast carries only this action string and no extras, so receivers must filter on
	 * exactly this value.
	 */
	public static final String ACTION_IN_CALL_RECEIVER = "ACTION_IN_CALL_RECEIVER";
	
	Context context = null;
	
	public CustomPhoneStateListener(Context ctx){
		context = ctx;
	}
	
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		
		// This is stored before the switch so that every state is recorded, idle included.
		Utils.phoneState = state;
		
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			sendBroadcastToActivity(state);
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			sendBroadcastToActivity(state);
			break;
		default:
			break;
		}
	}

	private void sendBroadcastToActivity(int state) {
		
		// The service is stopped before the broadcast goes out. Any exception from either step is
		// logged and not rethrown, so a failed stop also skips the broadcast.
		try {	
			//stop AudioRequestService!!!
			Intent serviceIntent = new Intent(context, AudioRequestService.class );	
			context.stopService(serviceIntent);
			
			Intent intent = new Intent (ACTION_IN_CALL_RECEIVER);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in CustomPhoneStateListener.sendBroadcastToActivity: " + e.getMessage());
		}		
	}

}
