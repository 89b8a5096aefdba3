package com.telnovia.g2.core;

import android.app.IntentService;
import android.content.Intent;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.receivers.SendMessagesAlarmManagerBroadcastReceiver;
import com.telnovia.g2.core.utils.Utils;

/**
 * Each sign-in request runs on the IntentService worker thread, one at a time. Every path ends
 * with one ACTION_SIGN_IN broadcast that carries the result text.
 */
public class SignInService extends IntentService
{
	public static final String ACTION_SIGN_IN = "ACTION_SIGN_IN"; // Defines a custom Intent action
	public static final String SIGN_IN_MESSAGE_RESULT = "SIGN_IN_MESSAGE_RESULT"; // Defines the key for the Result status extra data in an Intent
	public static final String SIGN_IN_MESSAGE_RESULT_TITLE = "SIGN_IN_MESSAGE_RESULT_TITLE"; // Defines the key for the Result status title extra data in an Intent
	/**
	 * doLogIn returns an empty string on success, and the switch below matches on this value, so
	 * the two must stay equal.
	 */
	public static final String SIGN_IN_RESULT_SUCCESS = ""; // Label for a successful transaction
	public static final String SIGN_IN_RESULT_SERVICE_ERROR = "Service Response Error"; //Label for service error
	public static final String SIGN_IN_RESULT_SECURITY_ERROR = "Exception Login failed: Incorrect Password"; //Label for security error
	public static final String SIGN_IN_RESULT_SECURITY_USER_NOT_FOUND_ERROR = "Exception Login failed: User not found"; //Label for security error
	private TelnoviaClient fpc = null;
	String userID = "";
	String password = "";
	String VIN = "";

	public SignInService()
	{
		super("SignInService");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Utils.startNetworkCheckIntentService(this);
	}
      
	@Override
    protected void onHandleIntent(Intent intent) 
	{
		//get params from Intent
		if(intent!=null)
		{
			// A missing extra comes back as null. That null then goes into the log line and into
			// doLogIn.
			userID = intent.getStringExtra("KEY_CLUB_MEMBER_GUID");
			password = intent.getStringExtra("KEY_CLUB_MEMBER_PASSWORD");
			VIN = intent.getStringExtra("CURRENT_VIN");
		}
		
		Utils.saveToLog(LogTypeEnum.DEBUG,"SignInService.onHandleIntent() started. User: "+userID +", VIN: "+VIN);
		
		String logInResult;
		
		if(Utils.isConnected)
		{
			//Try to get an existing fpc object
			fpc = Utils.getTelnoviaClient(this);
			
			// If a client already exists, the session counts as signed in and no login call is
			// made.
			if(fpc!=null)
			{
				logInResult = getString(R.string.sign_in_ok);
				Utils.saveToLog(LogTypeEnum.DEBUG,"SignInService.onHandleIntent(): fpc OK");
			}
			else
			{
				//no client available - try to log in
				Utils.saveToLog(LogTypeEnum.DEBUG,"SignInService.onHandleIntent(): fpc is NULL");
				logInResult = doLogIn(userID,password,VIN);
	
				// A String switch compares with equals, so the result must match a constant
				// exactly, including the server's wording.
				switch(logInResult)
				{
					case SIGN_IN_RESULT_SUCCESS:
						Utils.saveToLog(LogTypeEnum.DEBUG,"SignInService.onHandleIntent():sign-in OK");
						logInResult = getString(R.string.sign_in_ok);
						break;
					
					case SIGN_IN_RESULT_SERVICE_ERROR:
						Utils.saveToLog(LogTypeEnum.DEBUG,"SignInService.onHandleIntent():sign-in failed");
						logInResult = getString(R.string.sign_in_error_service_response);
						
						//start periodic queue manager
						Utils.alarm = new SendMessagesAlarmManagerBroadcastReceiver();
						// On a service error or an unmatched result, a new alarm built with 15
						// replaces Utils.alarm so the queue is retried later.
						Utils.alarm.setAlarm(this,15);
						
						break;

					// A missing user is reported to the UI as a successful sign-in.
					case SIGN_IN_RESULT_SECURITY_USER_NOT_FOUND_ERROR:
						//user not found: no error is shown
						logInResult = getString(R.string.sign_in_ok);
						break;
					
					case SIGN_IN_RESULT_SECURITY_ERROR:
						// A wrong password drops every queued message by nulling the shared queue.
						if(Utils.messagesQueue!=null)
						{
							//wipe out the queue
							Utils.messagesQueue = null;
						}

						logInResult =SIGN_IN_RESULT_SECURITY_ERROR+". "+ getString(R.string.sign_in_error_security);
						break;
						
					default:
						Utils.saveToLog(LogTypeEnum.DEBUG,"SignInService.onHandleIntent():sign-in failed");
						logInResult = getString(R.string.sign_in_error_unknown);
						
						//start periodic queue manager
						Utils.alarm = new SendMessagesAlarmManagerBroadcastReceiver();
						Utils.alarm.setAlarm(this,15);
						
						break;
				}
			}
		}
		else
		{
			Utils.saveToLog(LogTypeEnum.DEBUG,"SignInService.onHandleIntent(): Phone not connected. cannot process queue");
			
			logInResult = getString(R.string.internet_error);
		}
		
		
		//Send broadcast back to UI if it is running
		sendBroadcastToRequester(ACTION_SIGN_IN, logInResult);
	}
	
	
    //Perform the version login method
 	private String doLogIn(String userID, String password, String vin)
 	{
 		// This value is returned unchanged when fpc is null.
 		String retVal = getString(R.string.sign_in_error);

 		if(fpc!=null)
 		{
 			try
 			{
 				retVal = fpc.versionLogin(userID, password,vin,"3.0.89.07");
 				
 				if(retVal.equals(""))
 				{
 					Utils.saveToLog(LogTypeEnum.DEBUG,"SignInService.doLogIn(): fpc.Login success. new sessionID: "+fpc.getSessionID());
 				}
 				else
 				{
 					Utils.saveToLog(LogTypeEnum.DEBUG,"SignInService.doLogIn(): fpc.Login failed: "+retVal);
 				}
 			}
 			catch (Exception e)
 			{
 				String error = "Exception in SignInService.doLogIn(): fpc.Login. userID: "+userID+", VIN: "+vin+" ,Exception:  "+e.getMessage();
 				Utils.saveToLog(LogTypeEnum.EXCEPTION,error );
 				// Exceptions do not propagate; they become the sign_in_error text.
 				retVal = getString(R.string.sign_in_error);
 			}
 		}
 			
 		return retVal;
	} 
 	
    private void sendBroadcastToRequester(String ACTION, String MESSAGE_RESULT)
    {
    	 /*
         * Create a message containing the result title and the
         * result message.
         */
        Intent broadcastIntent = new Intent(ACTION);
        // The title is always sign_in_error, even on success. Receivers must read
        // SIGN_IN_MESSAGE_RESULT to tell the outcome.
        broadcastIntent.putExtra(SIGN_IN_MESSAGE_RESULT_TITLE, getString(R.string.sign_in_error));
        broadcastIntent.putExtra(SIGN_IN_MESSAGE_RESULT, MESSAGE_RESULT);

        sendBroadcast(broadcastIntent);
    }
}
