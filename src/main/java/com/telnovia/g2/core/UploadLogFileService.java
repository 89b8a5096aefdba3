/*
 * Uploads the app's debug log file to the server on the IntentService worker thread and broadcasts
 * the outcome. onHandleIntent reads the file path and the erase flag from the intent extras, the
 * user id from preferences and the name from the member profile. It checks internet status once
 * more if needed, then calls sendAppDebugLog, which uploads a zipped copy when zipping succeeds
 * and the raw file otherwise. An empty result string counts as success and, if erasing was
 * requested and the file still exists, clears the log. The result string, empty or error text,
 * goes out in a broadcast with ACTION_UPLOAD_LOG_FILE_TO_SERVER.
 */
package com.telnovia.g2.core;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.telnovia.communicate.TelnoviaClient;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

import java.io.File;

public class UploadLogFileService extends IntentService {

	/**
	 * Requesters listen for this action and read EXTRA_RESULT_UPLOAD_LOG_FILE_TO_SERVER, where an
	 * empty string marks success.
	 */
	public static final String ACTION_UPLOAD_LOG_FILE_TO_SERVER = "ACTION_UPLOAD_LOG_FILE_TO_SERVER";
	public static final String EXTRA_RESULT_UPLOAD_LOG_FILE_TO_SERVER = "EXTRA_RESULT_UPLOAD_LOG_FILE_TO_SERVER";

	/**
	 * Extra keys the requester fills: the path of the log file to send, and whether to clear the
	 * log after a successful upload.
	 */
	public static final String DEBUG_LOG_URI_MESSAGE = "DEBUG_LOG_MESSAGE";
	public static final String DEBUG_LOG_ERASE_FILE_FLAG = "DEBUG_LOG_ERASE_FILE_FLAG";

	
	private TelnoviaClient fpc = null;

	/**
	 * These fields are set only when the intent carries extras. Without extras they keep their
	 * earlier values, either from a previous intent handled by the same instance or the initial
	 * ones.
	 */
	private String debugLogFilePath = "";
	private boolean doErase = false;
	private String userID = "";
	private String userName = "";
	
	public UploadLogFileService() {
		super("UploadLogFileService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try{
			String result = "";
			
			Utils.saveToLog(LogTypeEnum.DEBUG, "UploadLogFileService.onHandleIntent() started.");	
			try {
				Bundle bundle = intent.getExtras();
				
				if( bundle!=null ) {
					this.debugLogFilePath = bundle.getString(DEBUG_LOG_URI_MESSAGE);
					this.doErase = bundle.getBoolean(DEBUG_LOG_ERASE_FILE_FLAG);
					// If the preference is missing, the user id is the empty string.
					this.userID = Utils.getPreferences_String(this, "KEY_CLUB_MEMBER_GUID", "");

					if(Utils.memberProfileObject != null)
						this.userName = Utils.memberProfileObject.FirstName + "_" + Utils.memberProfileObject.FamilyName;
				}
				else {
					Utils.saveToLog(LogTypeEnum.DEBUG, "UploadLogFileService.onHandleIntent(): bundle = null");	
				}
			}
			catch (Exception ex){
				Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in UploadLogFileService.onHandleIntent(): " +ex.getMessage());				
			}
	
			// Utils.isConnected may be out of date, so one fresh status check runs before giving
			// up; if it is still false, the internet error text becomes the result.
			if(!Utils.isConnected) {
				Utils.saveToLog(LogTypeEnum.DEBUG, "UploadLogFileService.onHandleIntent(): not connected to internet -> check status again");
				Utils.getInternetStatus(this);		
			}
			
			if(Utils.isConnected) {
				
				Utils.saveToLog(LogTypeEnum.DEBUG, "UploadLogFileService.onHandleIntent():  connected to internet");
				fpc = Utils.getTelnoviaClient(this);
				
				if(fpc != null) {
					try {
						result = sendAppDebugLog(this.userID, this.debugLogFilePath, this.userName);
						// sendAppDebugLog returns "" when the upload succeeds. It also returns ""
						// when the client or path is null or the file is missing, and those cases
						// take this branch as well.
						if(result.equals("")) {
							Utils.saveToLog(LogTypeEnum.DEBUG, "UploadLogFileService: sendAppDebugLog OK");	
							
							// Erasing needs the flag, a non-null path and the file still on disk.
							// For example, doErase true with an existing file calls
							// Utils.clearLog; a missing file leaves the log as it is.
							if(doErase && this.debugLogFilePath != null && new File(this.debugLogFilePath).exists())
								Utils.clearLog(this);
						}
						else  {
							Utils.saveToLog(LogTypeEnum.DEBUG, "UploadLogFileService: sendAppDebugLog FAILED: "+ result);	
						}
					}
					catch (Exception ex){
						Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in UploadLogFileService.onHandleIntent(): " +ex.getMessage());				
					}
				}
				else {
					Utils.saveToLog(LogTypeEnum.DEBUG, "fpc is null");
				}
			}
			else {
				Utils.saveToLog(LogTypeEnum.DEBUG, "UploadLogFileService.onHandleIntent(): Phone not connected. cannot process queue");
				result = getString(R.string.internet_error);
			}	
	
			// Sent on every path that reaches this line: with no connection it carries the
			// internet_error text, and with a null client result is still empty.
			sendBroadcastToRequester(ACTION_UPLOAD_LOG_FILE_TO_SERVER, result);		
		}
		catch (Exception ex){
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in UploadLogFileService.onHandleIntent(): " +ex.getMessage());				
		}
	}

	/**
	 * Returns the string from uploadFile, the exception message on failure, or "" when the client
	 * or path is null or no file exists.
	 */
	private String sendAppDebugLog(String userId, String filePath, String userName) {
		String result = "";
		
		try {
			Utils.saveToLog(LogTypeEnum.DEBUG, "sendAppDebugLog started");

			if(fpc == null || filePath == null) {
				Utils.saveToLog(LogTypeEnum.DEBUG, "sendAppDebugLog fpc = " + fpc +"; filePath = " + filePath);
				return result;
			}
	
			File zipedFile = null;

			try {
				File attachedFile = null;

				Utils.saveToLog(LogTypeEnum.DEBUG, "sendAppDebugLog filePath = " + filePath);
				// If zipping yields an existing file, that archive is uploaded and then deleted;
				// otherwise the raw file at filePath is sent unchanged.
				zipedFile = Utils.tryToZipFile(filePath);
				
				if(zipedFile != null && zipedFile.exists()) {
					Utils.saveToLog(LogTypeEnum.DEBUG, "sendAppDebugLog zip fpc.UploadFile start");
					result = fpc.uploadFile(zipedFile, userId, userName);
					
					// The zip is deleted whatever string uploadFile returned.
					zipedFile.delete();
				}
				else {
					attachedFile = new File(filePath);
					if(!attachedFile.exists()) {
						Utils.saveToLog(LogTypeEnum.DEBUG, "sendAppDebugLog attachedFile not exists -> " + filePath);
						return result;
					}
	
					Utils.saveToLog(LogTypeEnum.DEBUG, "sendAppDebugLog fpc.UploadFile start");
					result = fpc.uploadFile(attachedFile, userId, userName);
				}

				return result;
			}
			catch (Exception ex) {	
				ex.printStackTrace();
				
				Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in UploadLogFileService.sendAppDebugLog(): " + ex.getMessage());
				
				// The exception message becomes the result reported to the requester, and any zip
				// created is deleted here too.
				result = ex.getMessage();
				if(zipedFile != null)
					zipedFile.delete();
			}
		}
		catch (Exception ex) {	
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in UploadLogFileService.sendAppDebugLog(): " + ex.getMessage());
			result = ex.getMessage();
		}
		
		return  result;		 
	 }
		
	 private void sendBroadcastToRequester(String actionName, String resultMessage) {
		 // The intent sets only the action, so any receiver registered for that action gets the
		 // result.
		 Intent localIntent = new Intent(actionName);
		 localIntent.putExtra(EXTRA_RESULT_UPLOAD_LOG_FILE_TO_SERVER, resultMessage);
		 sendBroadcast(localIntent);
	 }
	 
}
