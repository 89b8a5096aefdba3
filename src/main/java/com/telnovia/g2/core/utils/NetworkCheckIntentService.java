/*
 * Checks real internet reachability by opening the configured server URL. It records the outcome
 * in the shared static Utils.isConnected flag and broadcasts it. Each received intent triggers one
 * check on the IntentService worker thread, and intents are handled one at a time; the intent's
 * own contents are not read. Listeners register for ACTION_NETWORK_STATUS and read the boolean and
 * URL extras.
 */
package com.telnovia.g2.core.utils;

import android.app.IntentService;
import android.content.Intent;

import com.telnovia.g2.core.enums.LogTypeEnum;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkCheckIntentService extends IntentService {
	// ----------------------------------------------------------------------------------------
	// Constants
	// ----------------------------------------------------------------------------------------
	public static final String		ACTION_NETWORK_STATUS			= "ACTION_NETWORK_STATUS";
	public static final String		EXTRA_NETWORK_STATUS			= "EXTRA_NETWORK_STATUS";
	public static final String		EXTRA_NETWORK_STATUS_URL		= "EXTRA_NETWORK_STATUS_URL";
	
	/**
	 * Read once, when the class loads, from the club.api.url system property, with a built-in
	 * default.
	 */
	public static final String		strURL 							= System.getProperty("club.api.url", "https://clubs-server.example/");

	// ----------------------------------------------------------------------------------------
	// Public Methods
	// ----------------------------------------------------------------------------------------
	public NetworkCheckIntentService() {
		super("NetworkCheckIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)  {

		try {
			Utils.saveToLog(LogTypeEnum.DEBUG, "NetworkCheckIntentService.onHandleIntent()");
			isReallyConnected();

		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in NetworkCheckIntentService.onHandleIntent(): " + e.getMessage());
		}
	}
	
	// ----------------------------------------------------------------------------------------
	// Private Methods
	// ----------------------------------------------------------------------------------------
	// Verify over the internet if you are really connected. Open a URL to a server that is accessible from your place
	private void isReallyConnected() {
		HttpURLConnection urlc = null;
		Object content = null;
		try {
			// A URL whose connection is not HTTP fails this cast with an exception, which is
			// caught and counted as not connected.
			urlc = (HttpURLConnection) (new URL(strURL).openConnection());
			// getContent performs the request. Any failure, including an HTTP error status that
			// makes reading the response throw, sets isConnected to false.
			content = urlc.getContent(); // check the connection
			Utils.isConnected = true;
		}
		catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in NetworkCheckIntentService.isReallyConnected(): " + e.getMessage());
			Utils.isConnected = false;
		}
		finally {
			// The content object may be an open stream. Closing it and disconnecting release the
			// connection whether or not the request succeeded.
			if (content instanceof Closeable) {
				try {
					((Closeable) content).close();
				} catch (IOException ignored) {
				}
			}
			if (urlc != null) {
				urlc.disconnect();
			}
		}
		
		Utils.saveToLog(LogTypeEnum.DEBUG, "NetworkCheckIntentService.isReallyConnected(): Connection to " + strURL + ": " + Utils.isConnected);
		
		sendBroadcastToRequester(ACTION_NETWORK_STATUS, Utils.isConnected);
    }

    /**
     * Broadcasts through Context.sendBroadcast, so any receiver registered for strAction gets the
     * status and the checked URL.
     */
    private void sendBroadcastToRequester(String strAction, boolean bConnected){

    	Intent intentResult = new Intent(strAction);
        intentResult.putExtra(EXTRA_NETWORK_STATUS, bConnected);
        intentResult.putExtra(EXTRA_NETWORK_STATUS_URL, strURL);
        
        sendBroadcast(intentResult);
    }
}
