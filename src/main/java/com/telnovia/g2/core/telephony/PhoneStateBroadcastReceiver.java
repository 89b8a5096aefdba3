/*
 * Registers one CustomPhoneStateListener for call-state changes the first time any broadcast
 * reaches this receiver. Later broadcasts find the static field already set and register nothing
 * more.
 */
package com.telnovia.g2.core.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

	/**
	 * This is static because Android creates a new receiver instance for each broadcast. It stays
	 * set for as long as the process lives, which keeps the listener from being registered twice.
	 */
	private static CustomPhoneStateListener phoneStateListener;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try 
		{		
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
			
			//set the listener so we can hear the telephone status changes
			if (phoneStateListener == null)
			{
				// The listener keeps the context passed to this first onReceive and uses it for
				// every later stopService and sendBroadcast call.
				phoneStateListener = new CustomPhoneStateListener(context);	        	
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		} 
		catch (Exception e) 
		{
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in PhoneStateBroadcastReceiver.onReceive: " + e.getMessage());
		}
	}
}
