package com.telnovia.g2.core;

import android.app.IntentService;
import android.content.Intent;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Started by IncomingSmsReceiver once per received SMS, its parts joined in INCOMING_SMS_STRING.
 * A text holding a 6-digit registration code hands the code to the registration screen; other
 * texts are ignored.
 */
public class ProcessIncomingSMSService extends IntentService {

	private static final Pattern REGISTRATION_CODE = Pattern.compile("\\b\\d{6}\\b");

	public ProcessIncomingSMSService() {
		super("ProcessIncomingSMSService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String message = intent == null ? null : intent.getStringExtra("INCOMING_SMS_STRING");
		if (message == null)
			return;
		Matcher matcher = REGISTRATION_CODE.matcher(message);
		if (!matcher.find())
			return;
		String code = matcher.group();
		Utils.saveToLog(LogTypeEnum.DEBUG, "ProcessIncomingSMSService.onHandleIntent(): registration code received");
		// Kept for MemberRegistrationActivity to replay in onResume when it is paused now.
		Utils.lastTokenSMS = code;
		Intent codeIntent = new Intent("ACTION_INCOMING_SMS_REGISTRATION_CODE");
		codeIntent.putExtra("INCOMING_SMS_STRING", code);
		// The registration screen's receiver is not exported, so the broadcast stays in the app.
		codeIntent.setPackage(getPackageName());
		sendBroadcast(codeIntent);
	}
}
