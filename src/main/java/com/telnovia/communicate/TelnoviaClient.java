/*
 * Acts as a single shared client for a remote vehicle and club-member service: each public method
 * turns its arguments into a JSON body and/or a query string whose %s placeholders are filled from
 * an ordered params list, sends it through the HttpConnect singleton, and unpacks the reply
 * envelope into a ServiceResponce with an Error text and a Responce payload. The session id in
 * m_sessionID is shared by all calls. Login credentials and the VIN are kept in the default
 * SharedPreferences so that newLoginIfNoSid, loginWithErrorDesc and isSessionExpired can log in
 * again without the caller. Most requests first make sure a session exists, then resend once if
 * the reply says the session expired and re-login worked. getInstance must run first with a
 * Context, because the constructor is the only place that sets the connector, deserializer and
 * preferences.
 */
package com.telnovia.communicate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.telnovia.deserializer.FpMessagesDeserializer;
import com.telnovia.messages.AppDbQueryResponse;
import com.telnovia.messages.ClubContactMemberToClub;
import com.telnovia.messages.ClubContactTypesContract;
import com.telnovia.messages.ClubInfoForMemberContract;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.FieldNamesVales;
import com.telnovia.messages.LoginMessage;
import com.telnovia.messages.MemberPreferredFunctionsContractToMember;
import com.telnovia.messages.MemberProfileMobileSettingsContract;
import com.telnovia.messages.MessageFromCloud;
import com.telnovia.messages.PreventiveScheduleDTO;
import com.telnovia.messages.RegAppIdMessage;
import com.telnovia.messages.ServiceResponce;
import com.telnovia.messages.Ticket.Ticket;
import com.telnovia.messages.TripData;
import com.telnovia.messages.VehicleMakesContract;
import com.telnovia.messages.VehicleMessage;
import com.telnovia.messages.VehicleModelsContract;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.messages.VehicleProfileInfoModel;
import com.telnovia.messages.VehicleTrimsToYearsContract;
import com.telnovia.messages.VehicleYotiSupportedInfo;
import com.telnovia.messages.VehiclesYearContracts;
import com.telnovia.messages.benefits.Benefit;
import com.telnovia.utilsCommon.ComplexObject;
import com.telnovia.utilsCommon.Convert;
import com.telnovia.utilsCommon.DateSerializer;
import com.telnovia.utilsCommon.Mail;
import com.telnovia.utilsCommon.UtilsCommon;
import com.telnovia.utilsJar.ZipFile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import org.codehaus.jackson.map.ObjectMapper;

public class TelnoviaClient {

	/**
	 * Volatile so that the double-checked locking in getInstance never exposes a reference to a
	 * half-built client to another thread.
	 */
	private static volatile TelnoviaClient instance = null;

	private static final String TAG = "TelnoviaClient";
	
	/**
	 * Shared HttpConnect built in the constructor from the base url; every request in this class
	 * goes out through it, with sendData for JSON bodies and callService for query-only calls.
	 */
	HttpConnect m_connector = null;	
	/**
	 * Built from gsonBuilder with the DateSerializer adapter; used by the two-argument
	 * callTelnovia and for parsing raw replies in sendMessage, setUserAppRegId and getTripsOnDate.
	 */
	Gson gson = null;
	GsonBuilder gsonBuilder = new GsonBuilder();
	/**
	 * Set by initLogFilePath to files inside a folder at the external storage root; static, so
	 * each construction overwrites both paths.
	 */
	public static String logFilePath;
	public static String logFile2Path;
	
	FpMessagesDeserializer m_deserializer = null;
	/**
	 * Empty string means no session. newLoginIfNoSid treats null the same way. It is written by
	 * login, versionLogin and setSessionID and read by every request.
	 */
	public volatile String m_sessionID = "";
	/**
	 * Holds the user name from the last login or versionLogin; uploadPic sends it as the upload
	 * name.
	 */
	private String memberId = "";

	/**
	 * Stores the keys "user", "password" and "VIN" that every automatic re-login reads back.
	 */
	private volatile SharedPreferences sPref = null;


	/**
	 * Any exception here is caught and dropped, so fields assigned after the failing step stay
	 * null and later calls see that state.
	 */
	private TelnoviaClient(String url, String userName, String Password,
			String pVin, Context c) {
		try {
			gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
			gson = gsonBuilder.create();

			m_connector = HttpConnect.getInstance(url);
			m_deserializer = new FpMessagesDeserializer();

			sPref = PreferenceManager.getDefaultSharedPreferences(c);
			SharedPreferences.Editor ed = sPref.edit();
			// Credentials are stored only when both are non-empty, so building the client without
			// them keeps an earlier saved pair for re-login, while the VIN is overwritten every
			// time.
			if(!UtilsCommon.isEmpty(userName) && !UtilsCommon.isEmpty(Password)) {
				ed.putString("user", userName);
				ed.putString("password", Password);
			}
			ed.putString("VIN", pVin);
			// commit writes synchronously, so a newLoginIfNoSid on another thread right after
			// construction already reads the new values.
			ed.commit();
			
			initLogFilePath();
			
			
		} catch (Exception ex) {
		}
	}

	/**
	 * The arguments are used only by the call that creates the instance; later calls return the
	 * existing client unchanged, even with a different url or user, until resetInstance clears it.
	 */
	public static TelnoviaClient getInstance(String url, String userName,
			String Password, String pVin, Context c) {
		if (instance == null) {
			synchronized (TelnoviaClient.class) {
				if (instance == null) {
					instance = new TelnoviaClient(url, userName, Password,
							pVin, c);
				}
			}
		}
		return instance;
	}

	public static void resetInstance() {
		// The connector singleton is cleared as well, so the next getInstance builds a new
		// HttpConnect from its url instead of reusing the old one.
		HttpConnect.resetInstance();
		instance = null;
	}
	
	public HttpConnect GetHttpConnector(){
		// Reads the connector through the static instance rather than this; on a client still
		// holding the reference after resetInstance, it throws NullPointerException.
		return instance.m_connector;
	}

	/**
	 * Returns an empty string on success, after storing the new session id, and otherwise returns
	 * the error text. It is synchronized on the client, the same lock held by isSessionExpired and
	 * newLoginIfNoSid, which call it from inside that lock.
	 */
	public synchronized String login(String userName, String Password,
			String vin) throws Exception {
		this.memberId = userName;
		
		LoginMessage lm = new LoginMessage(memberId, Password, vin);

		// Preferences are written before the request, so a login that fails still replaces the
		// stored credentials and VIN that later automatic logins use.
		SharedPreferences.Editor ed = sPref.edit();
		if(!UtilsCommon.isEmpty(userName) && !UtilsCommon.isEmpty(Password)) {
			ed.putString("user", userName);
			ed.putString("password", Password);
		}
		ed.putString("VIN", vin);
		ed.commit();

		// This must use the two-argument overload. The seven-argument one calls newLoginIfNoSid,
		// which calls login again while the session is still empty, so login would keep calling
		// itself.
		String messageText = callTelnovia("login", lm);

		if (UtilsCommon.isEmpty(messageText)) {
			return "Service Response Error";
		}

		if(messageText.equals("User was deleted")){
		}

		// The two-argument callTelnovia turns a thrown exception into plain "Error ..." text,
		// which is not an envelope, so a timeout is returned as is instead of being parsed.
		if (messageText.toLowerCase().contains("connect timed out")){
			return messageText;
		}
		ServiceResponce serviceResponce = m_deserializer
				.serviceResponceDeserialize(messageText);
		// An empty Error means success, and Responce then carries the session id as a string.
		if (serviceResponce.Error.length() == 0) {
			m_sessionID = (String) serviceResponce.Responce;
			Log.d(TAG, "session id was set to: " + m_sessionID);

		} else {
			return serviceResponce.Error;
		}

		return "";
	}

	//-----------------------------------------------------------------------
	public synchronized String versionLogin(String userName, String Password,
			String vin, String version) throws Exception {
		this.memberId = userName;
		
		LoginMessage lm = new LoginMessage(memberId, Password, vin);

		SharedPreferences.Editor ed = sPref.edit();
		if(!UtilsCommon.isEmpty(userName) && !UtilsCommon.isEmpty(Password)) {
			ed.putString("user", userName);
			ed.putString("password", Password);
		}
		ed.putString("VIN", vin);
		ed.commit();

		String queryString = "appVersion=%s";
		ArrayList<String> params = new ArrayList<String>();
		params.add(version);
		
		// invokeGet false makes "versionLogin" the query method; e.g. version "2.1" fills
		// appVersion=%s as appVersion=2.1.
		String messageText = callTelnovia("versionLogin", lm,
				"", false, queryString, params);

		if (UtilsCommon.isEmpty(messageText)) {
			return "Service Response Error";
		}

		if(messageText.equals("User was deleted")){
		}

		ServiceResponce serviceResponce = m_deserializer
				.serviceResponceDeserialize(messageText);
		if (serviceResponce.Error.length() == 0) {
			m_sessionID = (String) serviceResponce.Responce;
		} else {
			return serviceResponce.Error;
		}

		return "";
	}

	//-----------------------------------------------------------------------
	public String sendMessage(VehicleMessage vm) {
		String res = "";
		try {
			String messageText = callTelnovia("VehicleMessage", vm,
					m_sessionID, false);
			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting message from cloud");
			}

			// A timeout reply is plain text and could not be parsed as JSON below, so it is
			// returned before parsing.
			if (messageText.contains("connect timed out")){
				return messageText;
			}
			
			// The reply is first read as a field map: a top-level "error" key means the service
			// answered outside the usual envelope, and the raw text goes back to the caller.
			ComplexObject dbResponse = gson.fromJson(messageText, FieldNamesVales.class);
			if(dbResponse.containsKey("error")){
				return messageText;
			}
			
			ServiceResponce serviceResponce = m_deserializer
					.serviceResponceDeserialize(messageText);
			if (serviceResponce.Error.length() > 0) {

				return serviceResponce.Error;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = "Error " + e.getMessage();
		}

		return res;

	}
	
	/**
	 * Follows the same flow as sendMessage, without the timeout check, returning "" on success or
	 * an error string.
	 */
	public String setUserAppRegId(RegAppIdMessage rm) {
		String res = "";
		try {
			String messageText = callTelnovia("setUserAppRegId", rm,
					m_sessionID, false);
			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting message from cloud");
			}

			ComplexObject dbResponse = gson.fromJson(messageText, FieldNamesVales.class);
			if(dbResponse.containsKey("error")){
				return messageText;
			}
			
			ServiceResponce serviceResponce = m_deserializer
					.serviceResponceDeserialize(messageText);
			if (serviceResponce.Error.length() > 0) {
				return serviceResponce.Error;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = "Error " + e.getMessage();
		}

		return res;

	}

	/**
	 * invokeGet true keeps "receivemessage" as the method name sent under the fixed query method
	 * "call". The empty-string parameter is serialized to a JSON string literal.
	 */
	public MessageFromCloud[] getMessages() throws Exception {
		MessageFromCloud res[] = null;
		try {
			String messageText = callTelnovia("receivemessage", "",
					m_sessionID, true);
			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting message from cloud");
			}

			ServiceResponce serviceResponce = m_deserializer
					.serviceResponceDeserialize(messageText);
			// Responce is cast directly, so the deserializer must already have produced a
			// MessageFromCloud array here; anything else ends in a ClassCastException that is
			// rethrown.
			res = (MessageFromCloud[]) serviceResponce.Responce;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return res;
	}

	/**
	 * Paging is positional: skip=20 and take=10 give skip=20&take=10, asking the service to pass
	 * over the first 20 messages and return up to 10.
	 */
	public MessageFromCloud[] getPushMessagesForMember(int skip, int take)
			throws Exception {
		MessageFromCloud res[] = null;
		try {
			String queryMethod = "GetPushMessagesForMember";
			String queryString = "skip=%s&take=%s";

			ArrayList<String> params = new ArrayList<String>();
			params.add(String.valueOf(skip));
			params.add(String.valueOf(take));

			String messageText = callTelnovia(queryMethod, null, m_sessionID,
					false, queryString, params, true);

			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting responce from cloud");
			}

			ServiceResponce serviceResponce = m_deserializer
					.serviceResponceDeserialize(messageText);

			if (!serviceResponce.Error.equals("")) {
				throw new Exception(serviceResponce.Error);
			}

			// Here Responce is JSON text, so it is read into the array type with a fresh Jackson
			// ObjectMapper.
			res = new ObjectMapper().readValue(
					serviceResponce.Responce.toString(),
					MessageFromCloud[].class);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}

	/**
	 * No query values are needed, so an empty params list and empty query string are sent, and the
	 * JSON array in Responce becomes the contract array.
	 */
	public ClubContactTypesContract[] getClubContactTypes() throws Exception {
		ClubContactTypesContract res[] = null;
		try {
			String queryMethod = "getClubContactTypes";

			ArrayList<String> params = new ArrayList<String>();

			String messageText = callTelnovia(queryMethod, null, m_sessionID,
					false, "", params, true);

			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting responce from cloud");
			}

			ServiceResponce serviceResponce = m_deserializer
					.serviceResponceDeserialize(messageText);

			if (!serviceResponce.Error.equals("")) {
				throw new Exception(serviceResponce.Error);
			}

			res = new ObjectMapper().readValue(
					serviceResponce.Responce.toString(),
					ClubContactTypesContract[].class);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}

	/**
	 * The contract goes as a POST body to the addOrUpdateClubContactType method, and the string
	 * payload comes back through checkCallTelnoviaResult, which throws on any error.
	 */
	public String addOrUpdateClubContactMemberToClub(ClubContactMemberToClub cmc)
			throws Exception {
		String res = null;
		try {
			String queryMethod = "addOrUpdateClubContactType";

			ArrayList<String> params = new ArrayList<String>();

			String messageText = callTelnovia(queryMethod, cmc, m_sessionID,
					false, "", params, true);

			res = checkCallTelnoviaResult(messageText);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}
	
	/**
	 * errorCheck is false, so a non-empty Error is not thrown and the raw Responce, possibly null,
	 * is returned in its place.
	 */
	public String getErrorCodeExplanation(String errorCode) throws Exception {
		String res = null;
		try {
			

			String queryString = "code=%s";
			ArrayList<String> params = new ArrayList<String>();
			params.add(errorCode);

			res = callServiceString("getErrorCodeExplanation", queryString, params, false);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}
	
	/**
	 * Passes the phone number as given into phoneNum and returns the Responce string without
	 * checking the Error field.
	 */
	public String getUserIdByPhone(String phoneNum) throws Exception {
		String res = null;
		try {
			
			String queryString = "phoneNum=%s";
			ArrayList<String> params = new ArrayList<String>();
			params.add(phoneNum);

			res = callServiceString("GetUserIDByPhone", queryString, params, false);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;

	}
	
/**
 * The session-guarded GET result is turned into a ClubMemberContract, or an exception carrying the
 * service error.
 */
public ClubMemberContract getUserInfoByPhone(String phoneNum) throws Exception {
		
		try {
			String queryString = "phoneNum=%s";
			ArrayList<String> params = new ArrayList<String>();
			params.add(phoneNum);

			String queryResult = callServiceCommon("GetUserInfoByPhone", queryString, params);
			return checkCallTelnoviaResultClubContract(queryResult);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		
	}
	
	/**
	 * Looks up one VIN and returns the reply payload as a field-name/value map built by the
	 * deserializer.
	 */
	public FieldNamesVales getVehicleInfo(String vin) throws Exception {
		FieldNamesVales res = null;
		try {
		
			String queryString = "vin=%s";
			ArrayList<String> params = new ArrayList<String>();
			params.add(vin);

			res = callServiceFields("getVehicleInfo", queryString, params);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}
	
	/**
	 * The uid placeholder is sent empty, and the plate is URL-encoded because it goes into the
	 * query. The method returns true or throws; it never returns false.
	 */
	public boolean moveVINtoArchive(String vin, String licensePlate) throws Exception {
		boolean res = false;
		try {

			String queryString = "vin=%s&uid=%s&plate=%s";
			ArrayList<String> params = new ArrayList<String>();
			params.add(vin);
			params.add("");
			params.add(URLEncoder.encode(licensePlate, "UTF-8"));

			res = callServiceBool("DeleteVehicleByVIN", queryString, params);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}

	/**
	 * Unwraps the envelope here and passes the Responce string to the deserializer's club-info
	 * parser.
	 */
	public ClubInfoForMemberContract getClubInfoForMember() throws Exception {
		ClubInfoForMemberContract res = null;
		try {

			String queryMethod = "getClubInfoForMember";
			String queryString = "";

			ArrayList<String> params = new ArrayList<String>();

			String messageText = callServiceCommon(queryMethod, queryString,
					params);

			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting responce from cloud");
			}

			ServiceResponce serviceResponce = m_deserializer
					.serviceResponceDeserialize(messageText);
			if (!serviceResponce.Error.equals("")) {
				throw new Exception(serviceResponce.Error);
			}
			
			new GsonBuilder().create();
			res = m_deserializer.ClubInfoForMemberContractDeserialize((String) serviceResponce.Responce);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}
	
	/**
	 * The profile goes as a JSON POST body, while isOwner comes from the profile itself and uid is
	 * sent empty; showSensetiveData is false for this request.
	 */
	public String addVehicle(VehicleProfile vp) throws Exception {
		
		try {
			String queryMethod = "AddVehiclePOST";
			String queryString = "isOwner=%s&uid=%s";
			
			ArrayList<String> params = new ArrayList<String>();
			params.add(vp.IsOwner);
			params.add("");
			
			String messageText = callTelnovia(queryMethod, vp, m_sessionID,
					false, queryString, params,false);

			return checkCallTelnoviaResult(messageText);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * The raw bytes are Base64-encoded and then URL-encoded, because '+', '/', '=' and the line
	 * breaks Base64.DEFAULT inserts would otherwise corrupt the query; e.g. 3 bytes become 4
	 * Base64 characters. The caller's dataLength is sent separately from the encoded text.
	 */
	public String updateVehicleAccident(String vehicleID, byte[] dataBA, int dataLength, long accidentTimeStamp) throws Exception {

		String encoded = Base64.encodeToString(dataBA, Base64.DEFAULT);
		String dataStr = URLEncoder.encode(encoded, "UTF-8");

		
		String queryMethod = "updateVehicleAccidentWithTime";
		String queryString = "vehicleID=%s&dataStr=%s&dataLength=%s&accidentTimeStamp=%s";

		try {
			ArrayList<String> params = new ArrayList<String>();
			params.add(vehicleID);
			params.add(dataStr);
			params.add(String.valueOf(dataLength));
			params.add(String.valueOf(accidentTimeStamp));
			String messageText = callTelnovia(queryMethod, null, m_sessionID,
					false, queryString, params, false);

			return checkCallTelnoviaResult(messageText);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
/**
 * An empty IsOwner is replaced with "false" on the caller's own profile object before it is both
 * sent in the query and serialized into the body.
 */
public String updateVehicle(VehicleProfile vp) throws Exception {
		
		try {
			String queryMethod = "UpdateVehiclePost";
			String queryString = "isOwner=%s&uid=%s";
			
			ArrayList<String> params = new ArrayList<String>();
			if (UtilsCommon.isEmpty(vp.IsOwner))
				vp.IsOwner = "false";
			params.add(vp.IsOwner);
			params.add("");
			
			String messageText = callTelnovia(queryMethod, vp, m_sessionID,
					false, queryString, params,false);

			return checkCallTelnoviaResult(messageText);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

/**
 * checkErrorPrefix true makes any "Error ..." text produced by callTelnovia, after a failed login
 * or an exception, throw as it is instead of going to the JSON parser.
 */
public String updateVehicleByTechOverwrite(VehicleProfile vp) throws Exception {
	
	try {
		String queryMethod = "updateVehicleByTechOverwrite";
		
		ArrayList<String> params = new ArrayList<String>();
		
		String messageText = callTelnovia(queryMethod, vp, m_sessionID,
				false, "", params,false);

		return checkCallTelnoviaResult(messageText, true);

	} catch (Exception e) {
		e.printStackTrace();
		throw e;
	}
}

/**
 * Same flow as updateVehicleByTechOverwrite, aimed at the updateVehicleByTech method.
 */
public String updateVehicleByTech(VehicleProfile vp) throws Exception {
	
	try {
		String queryMethod = "updateVehicleByTech";
		
		ArrayList<String> params = new ArrayList<String>();
		
		String messageText = callTelnovia(queryMethod, vp, m_sessionID,
				false, "", params,false);

		return checkCallTelnoviaResult(messageText, true);

	} catch (Exception e) {
		e.printStackTrace();
		throw e;
	}
}

	/**
	 * The session id is a query value here, not a separate argument, so the params list is built
	 * only after newLoginIfNoSid has made sure a session exists.
	 */
	public String getUploadUrl() throws Exception {
		try {

			String queryString = "sid=%s";

			if(!newLoginIfNoSid())
				throw new Exception("Error in getUploadUrl failed to login");

			ArrayList<String> params = new ArrayList<String>();
			params.add(m_sessionID);

			String queryMethod = "GetUploadUrl";

			String queryResult = m_connector.callService(queryMethod, "",
					queryString, params);

			// A successful re-login inside isSessionExpired changes m_sessionID, so the list is
			// rebuilt; the old list would still carry the expired id.
			if(isSessionExpired(queryResult)) {
				params = new ArrayList<String>();
				params.add(m_sessionID);
				queryResult = m_connector.callService(queryMethod, "",
						queryString, params);
			}

			return checkCallTelnoviaResult(queryResult);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Returns the whole file as bytes. A missing file gives an empty array, because File.length()
	 * is 0 for it and only FileNotFoundException is caught. A read failure gives null.
	 */
	public byte[] getFileBytes(String fileName){
		File file = new File(fileName);
		byte[] bytes = new byte[(int) file.length()];
		BufferedInputStream buf = null;
		try {
			buf = new BufferedInputStream(
					new FileInputStream(file));
			int off = 0;
			// read may return fewer bytes than asked, so the loop keeps going until the buffer is
			// full; a negative count before that means the file shrank and is reported as an
			// IOException.
			while (off < bytes.length) {
				int n = buf.read(bytes, off, bytes.length - off);
				if (n < 0)
					throw new IOException("Unexpected end of file " + fileName);
				off += n;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bytes;
	}
	
	////////////////////////////////////////////////////////////////////////
	public String sendEmail(String file, String body, String subject) throws AddressException, MessagingException
	{
		String resultText = "";
		String zipFile = file + ".zip";
		final File toZip = new File(file);
		ZipFile.Zip(toZip, zipFile);
		
		Mail m = new Mail("logs@mail.example", "YOUR_MAIL_PASSWORD" ); 
		
		String[] toArr = {"support@mail.example"}; 
		m.setTo(toArr); 
		m.setFrom("logs@mail.example"); 
		m.setSubject(subject); 
		m.setBody(body); 

		try { 

			m.addAttachment(zipFile); 
 
			if(m.send()) { 
				File f = new File(zipFile);
				f.delete();
			} else { 
				return "Email was not sent."; 
			} 

			} catch(Exception e) { 
			Log.e("MailApp", "Could not send email", e); 
			return "Email was not sent.";
		} 
		
		return resultText;
		
	}
	
///////////////////////////////////////////////////////////////////////
	
	public ClubMemberContract getUserByRegToken(String regToken, String userId) throws Exception {
		
		try {
			

			String queryString = "regToken=%s&appToken=%s";
			ArrayList<String> params = new ArrayList<String>();
			params.add(regToken);
			params.add(userId);

			String queryResult = m_connector.callService("GetUserByRegToken", "",
					queryString, params);

			return checkCallTelnoviaResultClubContract(queryResult);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		
	}
	
	/**
	 * Also runs without a session. The arguments fill placeholders by position, so userId goes
	 * into appToken and regToken into clubID.
	 */
	public String getSmsKey(String phoneNumber, String memberId, String userId, String regToken) throws Exception {
		
		try {
			
			String queryString = "phoneNum=%s&memberID=%s&appToken=%s&clubID=%s";
			ArrayList<String> params = new ArrayList<String>();
			params.add(phoneNumber);
			params.add(memberId);
			params.add(userId);
			params.add(regToken);

			String queryResult = m_connector.callService("GetSmsKey", "",
					queryString, params);

			return checkCallTelnoviaResult(queryResult);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		
	}

	/**
	 * Passing -1 selects the plain GetSmsKeyByPhoneNum method in the overload below.
	 */
	public String getSmsKeyByPhoneNum(String phoneNumber, String clubId) throws Exception {
		return getSmsKeyByPhoneNum(phoneNumber, clubId, -1);
	}

	public String getSmsKeyByPhoneNum(String phoneNumber, String clubId, int memberType) throws Exception {
		
		try {
			
			String queryString = "phoneNum=%s&clubID=%s";
			String queryMethod = "GetSmsKeyByPhoneNum";
			ArrayList<String> params = new ArrayList<String>();

			// A raw '+' in a query string is read as a space, so numbers with a leading plus are
			// URL-encoded; e.g. "+100" is sent as "%2B100".
			if(phoneNumber.contains("+"))
				phoneNumber = URLEncoder.encode(phoneNumber, "UTF-8");

			params.add(phoneNumber);
			params.add(clubId);

			String queryResult;
			// A positive member type switches to the Tech variant with one extra placeholder;
			// memberType 2 calls GetSmsKeyByPhoneNumTech with ...&memberType=2, while 0 or -1 uses
			// the base method.
			if (memberType > 0) {
                queryMethod += "Tech";
                queryString = queryString + "&memberType=%s";
                params.add(String.valueOf(memberType));
                queryResult = m_connector.callService(queryMethod, "",
                        queryString, params);
            }
            else {
                queryResult = m_connector.callService(queryMethod, "",
                        queryString, params);
            }

			return checkCallTelnoviaResult(queryResult);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		
	}
	
	/**
	 * Positional mapping again: regToken fills smsKey and userId fills appToken. The reply becomes
	 * the registered member contract.
	 */
	public ClubMemberContract setSmsKey(String phoneNumber, String memberId, String userId, String regToken) throws Exception {
		
		try {
			
			String queryString = "phoneNum=%s&memberID=%s&smsKey=%s&appToken=%s";
			ArrayList<String> params = new ArrayList<String>();
			params.add(phoneNumber);
			params.add(memberId);
			params.add(regToken);
			params.add(userId);

			String queryResult = m_connector.callService("SetSmsKey", "",
					queryString, params);

			return checkCallTelnoviaResultClubContract(queryResult);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		
	}
	
	/**
	 * Encodes a leading '+' for the same reason as getSmsKeyByPhoneNum, and upper-cases osType so
	 * case in the caller's value does not matter.
	 */
	public ClubMemberContract setSmsKeyAndOsByPhoneNum(String phoneNumber, String appToken, String smsKey, String firstName, String lastName, String eMail, String osType) throws Exception {
		
		try {

			String queryString = "phoneNum=%s&smsKey=%s&appToken=%s&firstName=%s&lastName=%s&eMail=%s&osType=%s";
			ArrayList<String> params = new ArrayList<String>();

			if(phoneNumber.contains("+"))
				phoneNumber = URLEncoder.encode(phoneNumber, "UTF-8");

			params.add(phoneNumber);
			params.add(smsKey);
			params.add(appToken);
			params.add(firstName);
			params.add(lastName);
			params.add(eMail);
			params.add(osType.toUpperCase());

			String queryResult = m_connector.callService("SetSmsKeyAndOsByPhoneNum", "",
					queryString, params);

			return checkCallTelnoviaResultClubContract(queryResult);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		
	}
	
	/**
	 * The query "uid=" has no placeholder, so an empty params list is passed and uid is sent with
	 * no value.
	 */
	public ClubMemberContract getUser() throws Exception {
		
		try {
			
			String queryMethod = "GetUser";
			String queryString = "uid=";
			ArrayList<String> params = new ArrayList<String>();
			
			String res = callServiceCommon(queryMethod, queryString, params);
			
			return checkCallTelnoviaResultClubContract(res);
			

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		
	}
	
	/**
	 * A null params list is allowed; the seven-argument callTelnovia turns it into a null array,
	 * and the member contract travels as the POST body.
	 */
	public String updateUser(ClubMemberContract cmc) throws Exception {
		try {
			String queryMethod = "UpdateUserPost";
			String queryString = "";
			ArrayList<String> params = null;

			String queryResult = callTelnovia(queryMethod, cmc,
					m_sessionID, false, queryString, params, false);

			return checkCallTelnoviaResult(queryResult);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * osType is sent as its decimal text; the returned string is the service's Responce payload.
	 */
	public String updateUserAppVersion(String memberId, String appVersion, int osType) throws Exception {
		try {
			String queryMethod = "updateUserAppVersion";
			String queryString = "memberId=%s&appVersion=%s&osType=%s";
			ArrayList<String> params = new ArrayList<String>();
			
			params.add(memberId);
			params.add(appVersion);
			params.add(String.valueOf(osType));

			String queryResult = callTelnovia(queryMethod, null,
					m_sessionID, false, queryString, params, true);

			return checkCallTelnoviaResult(queryResult);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Boolean.valueOf yields true only for the text "true" in any case; any other payload,
	 * including null, means no update.
	 */
	public boolean isAppUpdateAvailable(String appVersion, int osType) throws Exception {
		
		try {
			String queryMethod = "isAppUpdateAvailable";
			String queryString = "appVersion=%s&osType=%s";
			ArrayList<String> params = new ArrayList<String>();
			
			params.add(appVersion);
			params.add(String.valueOf(osType));

			String queryResult = callTelnovia(queryMethod, null,
					m_sessionID, false, queryString, params, true);

			return Boolean.valueOf(checkCallTelnoviaResult(queryResult));

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Both the formatted date and the trip text are URL-encoded before going into the query. The
	 * service's trip id comes back from Responce. An empty reply returns "Error trip id is empty"
	 * instead of throwing.
	 */
	public String storeTrip(String tripData, java.util.Date dateTime) throws Exception {		
		String res = "";
		try {

			String queryString = "date=%s&trip=%s";
			ArrayList<String> params = new ArrayList<String>();
		    String dateStr = URLEncoder.encode(Convert.DateToString(dateTime), "UTF-8");
		    String tripStr = URLEncoder.encode(tripData, "UTF-8");
		    params.add(dateStr);
		    params.add(tripStr);
			
		    String messageText = callTelnovia("StoreTrip", null,
	    			m_sessionID, false, queryString, params, false);
			if(!UtilsCommon.isEmpty(messageText))
			{
				ServiceResponce serviceResponce = m_deserializer.serviceResponceDeserialize(messageText);				
				if(serviceResponce.Error.equals(""))
				{
					res = (String)serviceResponce.Responce;
				}
				else
				{
					throw new Exception(serviceResponce.Error);
				}
			}
			else
				res = "Error trip id is empty";
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}

	/**
	 * A null end date is sent as an empty to= value. The three keys and the from date are passed
	 * as given. A payload of exactly "{}" yields null instead of an empty response object.
	 */
	public AppDbQueryResponse getTripsOnDate(String key1, String key2, String key3, java.util.Date from, java.util.Date to) throws Exception{				
		try {

			String queryString = "key1=%s&key2=%s&key3=%s&from=%s&to=%s";
			ArrayList<String> params = new ArrayList<String>();
		    params.add(key1);
		    params.add(key2);
		    params.add(key3);		    
		    String fromDateStr = Convert.DateToString(from);
		    params.add(fromDateStr);
		    String toDateStr = "";
		    if(to != null)
		    	toDateStr = Convert.DateToString(to);
		    params.add(toDateStr);
						
			String messageText = callTelnovia("GetTripsOnDate", null,
					m_sessionID, false, queryString, params, true);
			messageText = this.checkCallTelnoviaResult(messageText);
			if(messageText.equals("{}"))
				return null;
		
			return gson.fromJson(messageText, new AppDbQueryResponse().getClass());	
			
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Sends straight through sendData with the current session and no login check or retry, which
	 * is why login can use it. It serializes with the field gson, which leaves out null fields,
	 * and reports any exception as "Error " plus its message.
	 */
	public String callTelnovia(String methodName, Object methodParameter) {

		String memberUniqueId = gson.toJson(methodParameter);

		String res = "";

		try {
			res = m_connector.sendData(methodName, "", memberUniqueId,
					m_sessionID);

		} catch (Exception e) {
			res = "Error " + e.getMessage();
			e.printStackTrace();
		}

		return res;

	}

	/**
	 * Fills in an empty query string and null params and keeps showSensetiveData true through the
	 * six-argument overload.
	 */
	public String callTelnovia(String methodName, Object methodParameter,
			String sessionID, boolean invokeGet){
		return callTelnovia(methodName, methodParameter, sessionID, invokeGet, "", null);
	}
	
	/**
	 * Defaults showSensetiveData to true before delegating to the full overload below.
	 */
	public String callTelnovia(String methodName, Object methodParameter,
			String sessionID, boolean invokeGet, String queryString, ArrayList<String> params) {
		
		return callTelnovia(methodName, methodParameter, sessionID, invokeGet, queryString, params, true);
	}

	/**
	 * The upload URL is fetched first, so a failure there or in the upload comes back as "Error "
	 * plus the message instead of an exception.
	 */
	public String uploadPic(File file) {
		String res = "";

		try {

			res = m_connector.uploadFile(file, memberId, getUploadUrl());

		} catch (Exception e) {
			res = "Error " + e.getMessage();
		}

		return res;

	}

	/**
	 * Passes both the caller's uploadUrl and a freshly fetched one from getUploadUrl to the
	 * connector; failures are returned as "Error ..." text.
	 */
	public String uploadFile(File file, String fileName, String uploadUrl){
		String res = "";

		try {

			res = m_connector.uploadFile(file, fileName, uploadUrl, getUploadUrl());

		} catch (Exception e) {
			res = "Error " + e.getMessage();
		}

		return res;
	}

	/**
	 * Every guarded JSON request funnels through here. The sessionID argument is not used;
	 * m_sessionID is read at send time, so the resend after a re-login carries the new id.
	 * Failures never throw: they return "Error login failed" or "Error " plus the exception
	 * message.
	 */
	public String callTelnovia(String methodName, Object methodParameter,
			String sessionID, boolean invokeGet, String queryString, ArrayList<String> params, boolean showSensetiveData) {

		UtilsCommon.saveToLog("callTelnovia started -> " + methodName);

		// Request bodies are serialized with nulls included
		Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer()).serializeNulls().create();

		String memberUniqueId = null;

		if (methodParameter == null) {
			memberUniqueId = null;
		} else {
			memberUniqueId = gson.toJson(methodParameter);
		}

		String queryMethod = "call";
		// For GET the fixed query method "call" carries the method name; for POST the method name
		// itself becomes the query method and the name argument is blanked, e.g. "StoreTrip" is
		// sent as sendData("StoreTrip", "", ...).
		if (!invokeGet) {
			queryMethod = methodName;
			methodName = "";
		}

		String res = "";

		try {
			// The array is built once and reused for the resend, so a session id placed in params
			// keeps its old value; callers that pass sid in params check expiry again and rebuild
			// the list themselves.
			final String[] paramsArr = params != null ? params
					.toArray(new String[params.size()]) : null;

			if(newLoginIfNoSid()){

				res = m_connector.sendData(queryMethod, methodName,
						memberUniqueId, m_sessionID, queryString, paramsArr,
						showSensetiveData);

                UtilsCommon.saveToLog("first call res = " + res);

                // isSessionExpired returns true only after a successful re-login, so the single
                // resend goes out with the new session; a second expiry here is passed back to the
                // caller.
                if(isSessionExpired(res)){
                    res = m_connector.sendData(queryMethod, methodName,
                            memberUniqueId, m_sessionID, queryString, paramsArr,
                            showSensetiveData);
                }
			}else{
				res = "Error login failed";
			}
			
		} catch (Exception e) {
			UtilsCommon.saveToLog("Exeption in " + methodName + ": " + e.getMessage());
			res = "Error " + e.getMessage();
		}

		return res;

	}

	/*-----------get sessionID-----------*/
	public String getSessionID()
	{
		newLoginIfNoSid();
		return m_sessionID;
	}

	/*-----------set sessionID-----------*/
	public void setSessionID(String sessionID)
	{
		this.m_sessionID = sessionID;
	}

	/*-----------getAllMemberVins-----------*/
	public VehicleProfile[] getAllMemberVins() throws Exception
	{
		VehicleProfile res[] = null;

		String messageText = callServiceCommon("GetVehiclesByMemberWithDemoCar",
				"uid=", new ArrayList<String>());
		
		ServiceResponce servResp = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);
		
		if ((! UtilsCommon.isEmpty(servResp.Error)) && (! servResp.Error.equals("{}"))) {
			throw new Exception(servResp.Error);
		}
		
		if (servResp.Responce != null && !servResp.Responce.toString().isEmpty()){
			gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
			gsonBuilder.create();
	
			// This pattern has no literal 'Z', unlike the vins-and-unit lookups below, so it
			// matches dates sent without that suffix.
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create();
			res = gson.fromJson((String) servResp.Responce, VehicleProfile[].class);
		}
		
		return res;
		
	}
	
	/**
	 * Does not check Error; Responce is cast to a string and parsed with a pattern ending in a
	 * literal 'Z', so dates must carry that suffix.
	 */
	public VehicleProfile[] getAllCarByVinsAndUnitIDFromServer(String vins, String unitID) throws Exception {
		String queryMethod = "GetVehiclesByVinsAndUnitID";
		String queryString = "vin=%s&unitId=%s";

		ArrayList<String> params = new ArrayList<String>();
		params.add(vins);
		params.add(unitID);

		String messageText = callServiceCommon(queryMethod, queryString, params);
		

		ServiceResponce servResp = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);
		gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
		gsonBuilder.create();

		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
		VehicleProfile[] tempVehicles = gson.fromJson((String) servResp.Responce, VehicleProfile[].class);
		return tempVehicles;
	}

	/**
	 * Its request and parsing are identical to getAllCarByVinsAndUnitIDFromServer.
	 */
	public VehicleProfile[] getAllCarByVinsAndUnitIDFromServerNew(String vins, String unitID) throws Exception {
		String queryMethod = "GetVehiclesByVinsAndUnitID";
		String queryString = "vin=%s&unitId=%s";

		ArrayList<String> params = new ArrayList<String>();
		params.add(vins);
		params.add(unitID);

		String messageText = callServiceCommon(queryMethod, queryString, params);

		ServiceResponce servResp = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);
		gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
		gsonBuilder.create();

		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
		VehicleProfile[] tempVehicles = gson.fromJson((String) servResp.Responce, VehicleProfile[].class);
		return tempVehicles;
	}

	/**
	 * As a non-static inner class it needs an outer client instance to construct; both
	 * constructors keep the same millisecond value as their argument.
	 */
	public class DateTime extends Date {
		public DateTime(long time) {
			super(time);
		}

		public DateTime(Date date) {
			super(date.getTime());
		}
	}

	/**
	 * The second argument is sent as the unitId value. The method returns 0 or throws, with "{}"
	 * in Error treated as success as in getAllMemberVins.
	 */
	public int deleteVehicleUnitID(String vin, String newVehicleVIN) throws Exception {
		String queryMethod = "deleteVehicleUnitID";
		String queryString = "vin=%s&unitId=%s";

		ArrayList<String> params = new ArrayList<String>();
		params.add(vin);
		params.add(newVehicleVIN);

		String messageText = callServiceCommon(queryMethod, queryString, params);

		ServiceResponce servResp = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);

		if ((! UtilsCommon.isEmpty(servResp.Error)) && (! servResp.Error.equals("{}"))) {
			throw new Exception(servResp.Error);
		}

		return 0;
	}
	
	/**
	 * Parses the envelope with the shared Jackson mapper and returns Responce as text; any service
	 * error is thrown.
	 */
	public String getAbout() throws Exception
	{
		String res ="";
		try {
		String queryMethod = "GetAbout";
		String queryString = "";
		ArrayList<String> params = new ArrayList<String>();
		String messageText = callServiceCommon(
				queryMethod, queryString, params);
		if (UtilsCommon.isEmpty(messageText)) {
			throw new Exception("Error getting responce from cloud");
		}
		ServiceResponce serviceResponce = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);
		if (!serviceResponce.Error.equals("")) {
			throw new Exception(serviceResponce.Error);
		}
		res = serviceResponce.Responce.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return res;
	}

	/**
	 * Sent without a session; the club id fills the ClubID placeholder.
	 */
	public String getClubTermsOfUse(String clubId) throws Exception {
		try {
			String queryMethod = "GetClubTermsOfUse";
			String queryString = "ClubID=%s";
			ArrayList<String> params = new ArrayList<>();
			params.add(clubId);

			String queryResult = m_connector.callService(queryMethod, "",
					queryString, params);

			return checkCallTelnoviaResult(queryResult);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * The session id is passed both as the call's session argument and as the sid query value,
	 * with uid left empty; the list is rebuilt for the resend so sid carries the new id.
	 */
	public String setIsAcceptedTermsOfUseForUser(Boolean isAccepted) throws Exception {
		try {

			String queryString = "sid=%s&uid=%s&isAccepted=%s";

			if(!newLoginIfNoSid())
				throw new Exception("Error in setIsAcceptedTermsOfUseForUser failed to login");

			ArrayList<String> params = new ArrayList<>();
			params.add(m_sessionID);
			params.add("");
			params.add(isAccepted.toString());

			String queryMethod = "SetIsAcceptedTermsOfUseForUser";

			String queryResult = m_connector.callService(queryMethod, m_sessionID,
					queryString, params);

			if(isSessionExpired(queryResult)) {
				params = new ArrayList<>();
				params.add(m_sessionID);
				params.add("");
				params.add(isAccepted.toString());
				queryResult = m_connector.callService(queryMethod, m_sessionID,
						queryString, params);
			}

			return checkCallTelnoviaResult(queryResult);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * The action id is sent as decimal text and content is passed as given; the same
	 * rebuild-on-expiry pattern as setIsAcceptedTermsOfUseForUser applies.
	 */
	public String setMemberBehaviorAnalytics(int actionId, String content) throws Exception {
		try {

			String queryString = "sid=%s&behaviorActionTypeID=%s&content=%s";

			if(!newLoginIfNoSid())
				throw new Exception("Error in setMemberBehaviorAnalytics failed to login");

			ArrayList<String> params = new ArrayList<>();
			params.add(m_sessionID);
			params.add(Integer.toString(actionId));
			params.add(content);

			String queryMethod = "SetMemberBehaviorAnalytics";

			String queryResult = m_connector.callService(queryMethod, m_sessionID,
					queryString, params);

			if(isSessionExpired(queryResult)) {
				params = new ArrayList<>();
				params.add(m_sessionID);
				params.add(Integer.toString(actionId));
				params.add(content);
				queryResult = m_connector.callService(queryMethod, m_sessionID,
						queryString, params);
			}

			return checkCallTelnoviaResult(queryResult);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public VehicleProfileInfoModel[] getAllVINsWithArchByMember() throws Exception{
		VehicleProfileInfoModel[] res = null;
		
		try {

		
		String queryMethod = "GetAllVINsWithArchByMember";
		String queryString = "sid=%s";
		ArrayList<String> params = new ArrayList<String>();
		// The id added here may still be empty; callServiceSessionAdd overwrites element 0 after
		// its login check because the query starts with "sid=".
		params.add(m_sessionID);
		String messageText = callServiceSessionAdd(
				queryMethod, queryString, params);
		if (UtilsCommon.isEmpty(messageText)) {
			throw new Exception("Error getting responce from cloud");
		}
		ServiceResponce serviceResponce = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);
		if (!serviceResponce.Error.equals("")) {
			throw new Exception(serviceResponce.Error);
		}
		
		res = new ObjectMapper().readValue(serviceResponce.Responce.toString(), VehicleProfileInfoModel[].class);
		
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return res;
	}
	
	/**
	 * memberId is sent empty and only sid varies, so the resend list differs from the first only
	 * by the refreshed session id.
	 */
	public MemberPreferredFunctionsContractToMember[] getMemberPreferredFunctions() throws Exception{
		MemberPreferredFunctionsContractToMember[] res = null;

		try {
			String queryString = "sid=%s&memberId=%s";
			if(!newLoginIfNoSid())
				throw new Exception("Error in getMemberPreferredFunctions failed to login");

			ArrayList<String> params = new ArrayList<>();
			params.add(m_sessionID);
			params.add("");


			String queryMethod = "getMemberPreferredFunctions";

			String messageText = m_connector.callService(queryMethod, m_sessionID,
					queryString, params);

			if(isSessionExpired(messageText)) {
				params = new ArrayList<>();
				params.add(m_sessionID);
				params.add("");

				messageText = m_connector.callService(queryMethod, m_sessionID,
						queryString, params);
			}

			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting responce from cloud");
			}
			ServiceResponce serviceResponce = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);
			if (!serviceResponce.Error.equals("")) {
				throw new Exception(serviceResponce.Error);
			}

			res = new ObjectMapper().readValue(serviceResponce.Responce.toString(), MemberPreferredFunctionsContractToMember[].class);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}
	
	/**
	 * Uses the same sid-slot replacement in callServiceSessionAdd as getAllVINsWithArchByMember.
	 */
	public VehicleMakesContract[] getAllVehicleMakes() throws Exception{
		VehicleMakesContract[] res = null;
		
		try {

		
		String queryMethod = "VehicleGetAllMakes";
		String queryString = "sid=%s";
		ArrayList<String> params = new ArrayList<String>();
		params.add(m_sessionID);
		String messageText = callServiceSessionAdd(
				queryMethod, queryString, params);
		if (UtilsCommon.isEmpty(messageText)) {
			throw new Exception("Error getting responce from cloud");
		}
		ServiceResponce serviceResponce = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);
		if (!serviceResponce.Error.equals("")) {
			throw new Exception(serviceResponce.Error);
		}
		
		res = new ObjectMapper().readValue(serviceResponce.Responce.toString(), VehicleMakesContract[].class);
		
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return res;
	}
	
	public VehiclesYearContracts[] getVehicleMakeYears(int vehicleMakerId) throws Exception{
		VehiclesYearContracts[] res = null;

		try {
			String queryString = "sid=%s&makeId=%s";
			if(!newLoginIfNoSid())
				throw new Exception("Error in getVehicleMakeYears failed to login");

			ArrayList<String> params = new ArrayList<>();
			params.add(m_sessionID);
			params.add(String.valueOf(vehicleMakerId));

			String queryMethod = "VehicleGetMakeYears";

			String messageText = m_connector.callService(queryMethod, m_sessionID,
					queryString, params);

			if(isSessionExpired(messageText)) {
				params = new ArrayList<>();
				params.add(m_sessionID);
				params.add(String.valueOf(vehicleMakerId));

				messageText = m_connector.callService(queryMethod, m_sessionID,
						queryString, params);
			}

			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting responce from cloud");
			}
			ServiceResponce serviceResponce = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);
			if (!serviceResponce.Error.equals("")) {
				throw new Exception(serviceResponce.Error);
			}
			// An empty payload gives an empty array instead of a Jackson parse error on empty
			// text.
			res = new VehiclesYearContracts[0];
			if(!serviceResponce.Responce.toString().isEmpty())
				res = new ObjectMapper().readValue(serviceResponce.Responce.toString(), VehiclesYearContracts[].class);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}
	
	/**
	 * The three values fill sid, makeId and year in that order, and the list is rebuilt with the
	 * new session after a re-login.
	 */
	public VehicleModelsContract[] getVehicleModels(int vehicleMakerId, int year) throws Exception{
		VehicleModelsContract[] res = null;

		try {
			String queryString = "sid=%s&makeId=%s&year=%s";
			if(!newLoginIfNoSid())
				throw new Exception("Error in getVehicleModels failed to login");

			ArrayList<String> params = new ArrayList<>();
			params.add(m_sessionID);
			params.add(String.valueOf(vehicleMakerId));
			params.add(String.valueOf(year));

			String queryMethod = "VehicleGetModels";


			String messageText = m_connector.callService(queryMethod, m_sessionID,
					queryString, params);

			if(isSessionExpired(messageText)) {
				params = new ArrayList<>();
				params.add(m_sessionID);
				params.add(String.valueOf(vehicleMakerId));
				params.add(String.valueOf(year));

				messageText = m_connector.callService(queryMethod, m_sessionID,
						queryString, params);
			}

			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting responce from cloud");
			}
			ServiceResponce serviceResponce = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);
			if (!serviceResponce.Error.equals("")) {
				throw new Exception(serviceResponce.Error);
			}
			res = new VehicleModelsContract[0];
			if(!serviceResponce.Responce.toString().isEmpty())
				res = new ObjectMapper().readValue(serviceResponce.Responce.toString(), VehicleModelsContract[].class);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}
	
	/**
	 * Same pattern as getVehicleModels, keyed by model id and year, with an empty array for an
	 * empty payload.
	 */
	public VehicleTrimsToYearsContract[] getVehicleTrims(int vehicleModelsId, int year) throws Exception{
		VehicleTrimsToYearsContract[] res = null;

		try {
			String queryString = "sid=%s&modelId=%s&year=%s";
			String queryMethod = "VehicleGetTrims";
			if(!newLoginIfNoSid())
				throw new Exception("Error in getVehicleTrims failed to login");

			ArrayList<String> params = new ArrayList<>();
			params.add(m_sessionID);
			params.add(String.valueOf(vehicleModelsId));
			params.add(String.valueOf(year));

			String messageText = m_connector.callService(queryMethod, m_sessionID,
					queryString, params);

			if(isSessionExpired(messageText)) {
				params = new ArrayList<>();
				params.add(m_sessionID);
				params.add(String.valueOf(vehicleModelsId));
				params.add(String.valueOf(year));

				messageText = m_connector.callService(queryMethod, m_sessionID,
						queryString, params);
			}

			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting responce from cloud");
			}
			ServiceResponce serviceResponce = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);
			if (!serviceResponce.Error.equals("")) {
				throw new Exception(serviceResponce.Error);
			}
			res = new VehicleTrimsToYearsContract[0];
			if(!serviceResponce.Responce.toString().isEmpty())
				res = new ObjectMapper().readValue(serviceResponce.Responce.toString(), VehicleTrimsToYearsContract[].class);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}
	
	/**
	 * Posts the schedule as JSON with no query values and returns the string payload, or throws on
	 * any service error.
	 */
	public String setPreventiveSchedule(PreventiveScheduleDTO psd) throws Exception {		
		try {
			String queryMethod = "SetPreventiveSchedule";
						
			String messageText = callTelnovia(queryMethod, psd, m_sessionID,
					false);

			return checkCallTelnoviaResult(messageText);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Posts the settings as the body; this path keeps showSensetiveData true, unlike the other
	 * update posts here.
	 */
	public String updateUserSettings(MemberProfileMobileSettingsContract mpms) throws Exception {
		try {
			String queryMethod = "SetMemberProfileMobileSettings";
			String queryString = "";
			ArrayList<String> params = null;
			
			String queryResult = callTelnovia(queryMethod, mpms,
					m_sessionID, false, queryString, params, true);

			return checkCallTelnoviaResult(queryResult);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public boolean sendRoadsideRecordAttachments(VehicleMessage vm) throws Exception {
		
		try {
			String queryString = "sid=%s";
			if(!newLoginIfNoSid())
				throw new Exception("Error in sendRoadsideRecordAttachments failed to login");

			ArrayList<String> params = new ArrayList<>();
			params.add(m_sessionID);

			String queryMethod = "VehicleMessagePost";
						
			String messageText = callTelnovia(queryMethod, vm, m_sessionID,
					false, queryString, params,false);

			// callTelnovia already resends once with the same params array; this outer check
			// resends with a list whose sid holds the new session id. It returns true or throws.
			if(isSessionExpired(messageText)) {
				params = new ArrayList<>();
				params.add(m_sessionID);

				messageText = callTelnovia(queryMethod, vm, m_sessionID,
						false, queryString, params,false);
			}

			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting responce from cloud");
			}
			ServiceResponce serviceResponce = m_deserializer.serviceResponceDeserialize(messageText);
			if (!serviceResponce.Error.equals("")) {
				throw new Exception(serviceResponce.Error);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return true;
	}
	
	/**
	 * Sent without a session; the coordinates text fills region as given, and the raw Responce
	 * text is returned.
	 */
	public String getListOfClubs(String locationCoordinates) throws Exception {		
		try {
			String queryMethod = "GetClubsByRegion";
			String queryString = "region=%s";
			ArrayList<String> params = new ArrayList<>();
			params.add(locationCoordinates);
			
			String messageText = m_connector.callService(queryMethod, "",
					queryString, params);

			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting responce from cloud");
			}
			ServiceResponce serviceResponce = m_deserializer.serviceResponceDeserialize(messageText);

			if (!serviceResponce.Error.equals("")) {
				throw new Exception(serviceResponce.Error);
			}
			return serviceResponce.Responce.toString();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Defaults to the appointment ticket rather than the acknowledged one.
	 */
	public String getTicket(String memberId, String vehicleId) throws Exception {
		return getTicket(memberId, vehicleId, false);
	}

	public String getTicket(String memberId, String vehicleId, boolean requestAcknowledgetTicket) throws Exception {
		try {
			String queryString = "sid=%s&memberID=%s&vehicleID=%s";
			if(!newLoginIfNoSid())
				throw new Exception("Error in getTicket failed to login");

			ArrayList<String> params = new ArrayList<>();
			params.add(m_sessionID);
			params.add(memberId);
			params.add(vehicleId);

			// The flag only chooses the service method; both take the same sid, member and vehicle
			// query values.
			String queryMethod = requestAcknowledgetTicket ? "GetAcknowledgetTicket" : "GetAppointmentTicket";

			String queryResult = m_connector.callService(queryMethod, "",
					queryString, params);

			if(isSessionExpired(queryResult)) {
				params = new ArrayList<>();
				params.add(m_sessionID);
				params.add(memberId);
				params.add(vehicleId);

				queryResult = m_connector.callService(queryMethod, "",
						queryString, params);
			}

			return checkCallTelnoviaResult(queryResult);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * The ticket goes as the JSON body, with sid and odometer in the query; the list is rebuilt
	 * after expiry for the same reason as sendRoadsideRecordAttachments.
	 */
	public String insertOrUpdateAppointmentTicket(Ticket ticket, int odometer) throws Exception {
		try {
			String queryMethod = "InsertOrUpdateAppointmentPreventiveTicket";
			String queryString = "sid=%s&odometer=%s";
			
			if(!newLoginIfNoSid())
				throw new Exception("Error in insertOrUpdateAppointmentTicket failed to login");

			ArrayList<String> params = new ArrayList<>();
			params.add(m_sessionID);
			params.add(String.valueOf(odometer));

			String queryResult = callTelnovia(queryMethod, ticket,
					m_sessionID, false, queryString, params,false);

			if(isSessionExpired(queryResult)) {
				params = new ArrayList<>();
				params.add(m_sessionID);
				params.add(String.valueOf(odometer));

				queryResult = callTelnovia(queryMethod, ticket,
						m_sessionID, false, queryString, params,false);
			}
			
			return checkCallTelnoviaResult(queryResult);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public Benefit[] getAllBenefits() throws Exception {
		Benefit[] res = null;

		try {
			String queryMethod = "GetBenefitsListForMobileApp";
			String queryString = "";
			ArrayList<String> params = new ArrayList<>();
			// The query string is empty, so callServiceSessionAdd does not overwrite this element,
			// and since no placeholder exists it is not part of the query.
			params.add(m_sessionID);

			String messageText = callServiceSessionAdd(
					queryMethod, queryString, params);
			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting responce from cloud");
			}
			ServiceResponce serviceResponce = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);
			if (!serviceResponce.Error.equals("")) {
				throw new Exception(serviceResponce.Error);
			}
			res = new Benefit[0];
			// The service answers "No Benefits Found" as plain text when there are none, which
			// maps to an empty array instead of being parsed as JSON.
			if(!"No Benefits Found".equals(serviceResponce.Responce.toString()))
				res = new ObjectMapper().readValue(serviceResponce.Responce.toString(), Benefit[].class);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}
	
	/**
	 * time is the number of days sent as days. A null or empty payload gives an empty array. Error
	 * is tested with UtilsCommon.isEmpty rather than equals("") as in the older methods.
	 */
	public VehicleProfileInfoModel[] getVehiclesAddedRecently(int time) throws Exception{
		
		VehicleProfileInfoModel[] res = null;
		
		try {
			String queryMethod = "getVehiclesAddedRecently";
			String queryString = "days=%s";
			ArrayList<String> params = new ArrayList<>();
			params.add(String.valueOf(time));
			
			String messageText = callServiceSessionAdd(
					queryMethod, queryString, params);
			UtilsCommon.saveToLog("getVehiclesAddedRecently res ->" + messageText);
			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting responce from cloud"); 
			}
			ServiceResponce serviceResponce = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);
			UtilsCommon.saveToLog("getVehiclesAddedRecently serviceResponse.Error ->" + serviceResponce.Error);
			if (!UtilsCommon.isEmpty(serviceResponce.Error)) {
				throw new Exception(serviceResponce.Error);
			}
			UtilsCommon.saveToLog("getVehiclesAddedRecently serviceResponse.Responce ->" + serviceResponce.Responce);
			res = new VehicleProfileInfoModel[0];
			if(serviceResponce.Responce == null || serviceResponce.Responce.toString().isEmpty())
				return res;
			res = new ObjectMapper().readValue(serviceResponce.Responce.toString(), VehicleProfileInfoModel[].class);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}
	
	/**
	 * Returns null when the service finds no vehicle, so callers must handle null as well as an
	 * exception.
	 */
	public VehicleProfileInfoModel getVehicleByLicensePlate(String licensePlate) throws Exception{
		
		VehicleProfileInfoModel res = null;
		
		try {
			String queryMethod = "getVehicleByLicensePlate";
			String queryString = "licensePlate=%s";
			ArrayList<String> params = new ArrayList<>();
			params.add(licensePlate);
			
			String messageText = callServiceSessionAdd(
					queryMethod, queryString, params);
			UtilsCommon.saveToLog("getVehicleByLicensePlate res ->" + messageText);
			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting responce from cloud"); 
			}
			ServiceResponce serviceResponce = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);
			UtilsCommon.saveToLog("getVehicleByLicensePlate serviceResponse.Error ->" + serviceResponce.Error);
			if (!UtilsCommon.isEmpty(serviceResponce.Error)) {
				throw new Exception(serviceResponce.Error);
			}
			UtilsCommon.saveToLog("getVehicleByLicensePlate serviceResponse.Responce ->" + serviceResponce.Responce);
			res = null;
			if(serviceResponce.Responce == null || serviceResponce.Responce.toString().isEmpty())
				return res;
			
			res = new ObjectMapper().readValue(serviceResponce.Responce.toString(), VehicleProfileInfoModel.class);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}
	
	/**
	 * Same shape as getVehicleByLicensePlate: null for an empty payload, otherwise the parsed
	 * support info.
	 */
	public VehicleYotiSupportedInfo getVehicleYotiSupportedData(String licensePlate) throws Exception{
		
		VehicleYotiSupportedInfo res = null;
		
		try {
			String queryMethod = "getVehicleYotiSupportedData";
			String queryString = "licensePlate=%s";
			ArrayList<String> params = new ArrayList<>();
			params.add(licensePlate);
			
			String messageText = callServiceSessionAdd(
					queryMethod, queryString, params);
			UtilsCommon.saveToLog("getVehicleYotiSupportedData res ->" + messageText);
			if (UtilsCommon.isEmpty(messageText)) {
				throw new Exception("Error getting responce from cloud"); 
			}
			ServiceResponce serviceResponce = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);
			UtilsCommon.saveToLog("getVehicleYotiSupportedData serviceResponse.Error ->" + serviceResponce.Error);
			if (!UtilsCommon.isEmpty(serviceResponce.Error)) {
				throw new Exception(serviceResponce.Error);
			}
			UtilsCommon.saveToLog("getVehicleYotiSupportedData serviceResponse.Responce ->" + serviceResponce.Responce);
			res = null;
			if (serviceResponce.Responce != null && !serviceResponce.Responce.toString().isEmpty()) {
				res = new ObjectMapper().readValue(serviceResponce.Responce.toString(), VehicleYotiSupportedInfo.class);
			}
			

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return res;
	}

	/**
	 * The member contract goes as the body and the VIN fills the vehicleId placeholder.
	 */
	public String addVehicleToDriver(ClubMemberContract cmc, String VIN) throws Exception {

		try {
			String queryMethod = "addVehicleToDriver";
			String queryString = "vehicleId=%s";
			ArrayList<String> params = new ArrayList<>();
			params.add(VIN);

			String queryResult = callTelnovia(queryMethod, cmc,
					m_sessionID, false, queryString, params, false);

			return checkCallTelnoviaResult(queryResult);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * True means "resend now": the reply parsed, its Error mentions "Session Expired", stored
	 * credentials exist, and login succeeded and replaced m_sessionID. False covers an unexpired
	 * session, a failed re-login and an unparsable reply alike, since exceptions are swallowed.
	 */
	public synchronized boolean isSessionExpired(String messageText){
		boolean sessionExpired = false;
		if (!UtilsCommon.isEmpty(messageText)) {
			try {
				ServiceResponce serviceResponce = m_deserializer.serviceResponceDeserialize(messageText);

				if (!serviceResponce.Error.equals("")
						&& serviceResponce.Error.toString().contains("Session Expired")
						&& sPref != null) {

					String userName = sPref.getString("user", "");
					String password = sPref.getString("password", "");
					String pVin = sPref.getString("VIN", "");

					if (!userName.equals("") && !password.equals("") && login(userName, password, pVin).equals("")) {
                        sessionExpired = true;
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return sessionExpired;
	}

	/**
	 * Returns true at once when a session id exists. Otherwise it logs in with the stored
	 * credentials and returns true only if login returned no error; missing credentials or an
	 * exception give false.
	 */
	public synchronized boolean newLoginIfNoSid(){
		boolean loginRes = false;

		if (this.m_sessionID == null || this.m_sessionID.equals("")) {
 			Log.d(TAG, "newLoginIfNoSid session empty -> login");

			String userName = sPref.getString("user", "");
			String password = sPref.getString("password", "");
			String pVin = sPref.getString("VIN", "");

			if (!userName.equals("") && !password.equals("")) {
                try {
                    String loginErr = login(userName, password, pVin);
					UtilsCommon.saveToLog("newLoginIfNoSid loginRes -> " + loginErr);
                    if (loginErr.isEmpty()) {
                        loginRes = true;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
			}
            else{
                return false;
            }
		}else {
			loginRes = true;
		}

		return loginRes;
	}

	/**
	 * Does the same check as newLoginIfNoSid but returns the reason: an empty string means a
	 * session exists or login worked, anything else is the error text for callServiceSessionAdd to
	 * throw.
	 */
	public synchronized String loginWithErrorDesc(){
		String err = "";

		if (this.m_sessionID == null || this.m_sessionID.equals("")) {
			Log.d(TAG, "newLoginIfNoSid session empty -> login");

			String userName = sPref.getString("user", "");
			String password = sPref.getString("password", "");
			String pVin = sPref.getString("VIN", "");

			if (!userName.equals("") && !password.equals("")) {
				try {
					String loginErr = login(userName, password, pVin);
					UtilsCommon.saveToLog("newLoginIfNoSid loginRes -> " + loginErr);
					if (!loginErr.isEmpty()) {
						err = loginErr;
					}
				} catch (Exception e){
					e.printStackTrace();
					err = "Exception failed to login: " + e.getMessage();
				}
			}
			else{
				err = "Error user or password are empty";
			}
		}

		return err;
	}

	/**
	 * Does not check Error; the Responce string is parsed into trip records with the 'Z'-suffixed
	 * date pattern used by the vehicle lookups.
	 */
	public TripData[] getTripsDataByServerId(String tripIds) throws Exception {
        String queryMethod = "getTripsDataByServerId";
        String queryString = "tripIds=%s";

        ArrayList<String> params = new ArrayList<String>();
        params.add(tripIds);

        String messageText = callServiceCommon(queryMethod, queryString, params);

        ServiceResponce servResp = FpMessagesDeserializer.oMapper.readValue(messageText, ServiceResponce.class);
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        gsonBuilder.create();

        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        TripData[] tempVehicles = gson.fromJson((String) servResp.Responce, TripData[].class);
        return tempVehicles;
    }
	
	/**
	 * Unwraps a string payload; with errorCheck false a service error is ignored and Responce is
	 * returned as is.
	 */
	private String callServiceString(String queryMethod, String queryString,
			ArrayList<String> params, boolean errorCheck
			) throws Exception{
		String messageText = callServiceCommon(queryMethod, queryString,
				params);
		if (UtilsCommon.isEmpty(messageText)) {
			throw new Exception("Error getting message from cloud");
		}
		ServiceResponce serviceResponce = m_deserializer
				.serviceResponceDeserialize(messageText);					
		if(errorCheck)
		{
			if (!serviceResponce.Error.equals("")) {
				throw new Exception(serviceResponce.Error);
			}
		}

		return (String) serviceResponce.Responce;
	}
	

	/**
	 * Throws on an empty reply or service error, then hands the Responce string to the field-map
	 * parser.
	 */
	private FieldNamesVales callServiceFields(String queryMethod, String queryString,
			ArrayList<String> params) throws Exception{
		String messageText = callServiceCommon(queryMethod, queryString,
				params);
		if (UtilsCommon.isEmpty(messageText)) {
			throw new Exception("Error getting message from cloud");
		}
		ServiceResponce serviceResponce = m_deserializer
				.serviceResponceDeserialize(messageText);
		if (!serviceResponce.Error.equals("")) {
			throw new Exception(serviceResponce.Error);
		}
		
		return m_deserializer
				.fieldNamesValesDeserialize((String) serviceResponce.Responce);
	}
	
	/**
	 * Always returns true when it returns; every failure is an exception.
	 */
	private boolean callServiceBool(String queryMethod, String queryString,
			ArrayList<String> params
			) throws Exception{
		String messageText = callServiceCommon(queryMethod, queryString,
				params);
		if (UtilsCommon.isEmpty(messageText)) {
			throw new Exception("Error getting message from cloud");
		}
		ServiceResponce serviceResponce = m_deserializer
				.serviceResponceDeserialize(messageText);
		
		if (!serviceResponce.Error.equals("")) {
			throw new Exception(serviceResponce.Error);
		}
		return true;
	}
	
	/**
	 * Shared guard for query-only calls: a session must exist or the method throws, and one resend
	 * follows a successful re-login. The params list is reused, so it should not carry the session
	 * id itself; the id travels as the separate argument.
	 */
	private String callServiceCommon(String queryMethod, String queryString,
			ArrayList<String> params) throws Exception {

		String messageText;
		if(newLoginIfNoSid()) {
			messageText = m_connector.callService(
					queryMethod, m_sessionID, queryString, params);

			if(isSessionExpired(messageText)){
				messageText = m_connector.callService(
						queryMethod, m_sessionID, queryString, params);
			}
		}
		else {
			throw new Exception("Error in " + queryMethod + " failed to login");
		}

		return messageText;
	}

	/**
	 * Like callServiceCommon, but it throws the login error text and, when the query begins with
	 * "sid=", refreshes params element 0 with the current id before each send, so callers must put
	 * the sid value first.
	 */
	private String callServiceSessionAdd(String queryMethod, String queryString,
			ArrayList<String> params) throws Exception {
		String messageText;

		String loginRes = loginWithErrorDesc();
		if(loginRes.isEmpty()) {
			if (queryString.startsWith("sid="))
				params.set(0, m_sessionID);
			messageText = m_connector.callService(
					queryMethod, m_sessionID, queryString, params);

			if(isSessionExpired(messageText)){
				if (queryString.startsWith("sid="))
					params.set(0, m_sessionID);
				messageText = m_connector.callService(
						queryMethod, m_sessionID, queryString, params);
			}
		}
		else {
			throw new Exception(loginRes);
		}

		return messageText;
	}

	private String checkCallTelnoviaResult(String messageText) throws Exception{
		return checkCallTelnoviaResult(messageText, false);
	}
	
	/**
	 * With checkErrorPrefix, an "Error ..." string from callTelnovia, matched in any case, is
	 * thrown as is; otherwise such text reaches the envelope parser. A non-empty Error throws, and
	 * Responce is returned as a string.
	 */
	private String checkCallTelnoviaResult(String messageText, boolean checkErrorPrefix) throws Exception{
		if (UtilsCommon.isEmpty(messageText)) {
			throw new Exception("Error getting response from cloud");
		}
		
		if(checkErrorPrefix && messageText.toLowerCase().startsWith("error"))
			throw new Exception(messageText);

		ServiceResponce serviceResponce = m_deserializer.serviceResponceDeserialize(messageText);
		if (!serviceResponce.Error.equals("")) {
			throw new Exception(serviceResponce.Error);
		}

		return (String)serviceResponce.Responce;
	}
	
	/**
	 * Same checks as checkCallTelnoviaResult without the prefix test, then parses the Responce
	 * string into a member contract.
	 */
	private ClubMemberContract checkCallTelnoviaResultClubContract(String messageText) throws Exception
	{
		if (UtilsCommon.isEmpty(messageText)) {
			throw new Exception("Error getting response from cloud");
		}

		ServiceResponce serviceResponce = m_deserializer.serviceResponceDeserialize(messageText);
		if (!serviceResponce.Error.equals("")) {
			throw new Exception(serviceResponce.Error);
		}

		return m_deserializer
				.ClubMemberContractDeserialize((String)serviceResponce.Responce);
	}
	
	private static void initLogFilePath()
	{
		String path  = Environment.getExternalStorageDirectory().getPath();						
		File fuseFolder = new File(path + "/Telnovia");				
		// The mkdir result is not checked, so the paths are set whether or not the folder could be
		// created.
		fuseFolder.mkdir();
		logFilePath = fuseFolder.getAbsolutePath() + "/fpc.log";
		logFile2Path = fuseFolder.getAbsolutePath() + "/fpc2.log";		
	}

}
