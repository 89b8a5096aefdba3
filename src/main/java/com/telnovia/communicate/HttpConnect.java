/*
 * Sends HTTP requests to a web API and returns each response body as a string, through one shared
 * instance whose base URL comes from the first getInstance call. sendData collects the method,
 * object, session id and template parameters either into a GET query string or into a POST form
 * map, then read hands them to sendGet or sendPost. callService builds a GET URL from a format
 * template instead. uploadFile fills form fields and a file map for postFile, which drives the
 * inner MultipartUtility: its constructor opens the connection, its add methods write parts, and
 * finish ends the body and reads the reply. sendGet and sendPost store their last failure in
 * lastException before rethrowing it.
 */
package com.telnovia.communicate;

import android.util.Log;

import com.telnovia.utilsCommon.UtilsCommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpConnect {
	
	/**
	 * Timeouts in milliseconds (15 s to connect, 120 s to read), applied by sendPost, sendGet and
	 * MultipartUtility alike.
	 */
	private static final int HTTP_CONNECT_TIMEOUT = 15000;
	private static final int HTTP_READ_TIMEOUT = 120000;
	
	/**
	 * Volatile so that the unlocked first check in getInstance never sees a half-built object from
	 * another thread.
	 */
	private static volatile HttpConnect instance = null;
	
	/**
	 * Base URL that sendData and callService put in front of query_url, with no separator added,
	 * so the two must join cleanly.
	 */
	String m_SendDataUrl = "";
	String m_CheckMessageUrl = "";
	String m_Error = "";
	/**
	 * Holds the exception most recently caught in sendPost or sendGet, including the IOException
	 * they throw for a non-200 status.
	 */
	Exception lastException;
	
	@Deprecated
    private HttpConnect()
    {
        m_SendDataUrl = "https://api.example/_ah/api/service/v1/";
    }

	
	private HttpConnect(String webApi)
    {
        m_SendDataUrl = webApi;
    }
	
	/**
	 * Double-checked locking: only the first call's webApi is used, and later calls return that
	 * instance whatever they pass until resetInstance clears it.
	 */
	public static HttpConnect getInstance(String webApi) {
		if (instance==null){
			synchronized (HttpConnect.class) {
				if (instance==null){
					instance = new HttpConnect(webApi);
				}
			}
		}
		return instance;
	}
	
	/**
	 * The next getInstance then builds a new instance with its own URL, while callers that kept
	 * the old reference keep using the old base URL.
	 */
	public static void resetInstance(){
		instance = null;
	}
				
	 public String getSendDataUrl()
        {
             return m_SendDataUrl;
        }

	 public String sendData(String query_url, String method, String json, String sid) throws Exception
	 {
		 return sendData(query_url, method, json, sid, "", null);
	 }
	 
	 public String sendData(String query_url, String method, String json, String sid, String urlMapStrEnc, String [] urlMapArr) throws Exception
	{
		 return sendData(query_url, method, json, sid, urlMapStrEnc, urlMapArr, true);
	}
	 
	 /**
	  * In POST mode the POST map collects every parameter, and the template values bypass URL
	  * encoding. For example, with method "get", urlMapStrEnc "a=%s&b=x" and urlMapArr {"5"}, the
	  * map gets method=get, a=5 and b=x. Exceptions from the object, sid and template steps are
	  * caught and logged, so the request still goes out with whatever was built before the
	  * failure.
	  */
	 public String sendData(String query_url, String method, String json, String sid, String urlMapStrEnc, String [] urlMapArr, boolean useGet) throws Exception
		{
		 HashMap<String,String> postQueryParams = new HashMap<String,String>();
		 boolean parameterInserted = false;
		 
		 //Initializing  
		 	String page = m_SendDataUrl + query_url;
		 	String urlParameters = page + "?";
		 
		 
		//method
			if (method.length() > 0){
				  String ntw_method = URLEncoder.encode(method, "UTF-8");
					if (!useGet){
						 postQueryParams.put("method", ntw_method);
					}else{
				         urlParameters = urlParameters + "method" + "=" + ntw_method;
					}
					parameterInserted = true;
			}

		//object
			try{
				if (json != null){
					// The separator is only needed in GET mode and only after an earlier
					// parameter, so the string never starts with "&".
					if (parameterInserted && useGet) {urlParameters = urlParameters + "&";}
					String ntw_object = URLEncoder.encode(json, "UTF-8");
					if (!useGet){
						postQueryParams.put("object", ntw_object);
					}else{
						urlParameters = urlParameters +"object" + "=" + ntw_object;
					}
					parameterInserted = true;
				}
			}catch(Exception e){e.printStackTrace();}

		//sessionId
			try{
				// This sits inside the try, so a null sid throws, is printed, and the session id
				// is simply left out.
				if (sid.length() > 0){
						if (parameterInserted && useGet){ urlParameters = urlParameters + "&";}
					    String ntw_sid = URLEncoder.encode(sid, "UTF-8");
						if (!useGet){
						    postQueryParams.put("sid", ntw_sid);
						}else{
							urlParameters = urlParameters + "sid" + "=" + ntw_sid;
						}
						parameterInserted = true;
				}
			}catch(Exception e){e.printStackTrace();}

		//params
			try{
				 if (urlMapArr != null && !UtilsCommon.isEmpty(urlMapStrEnc)){
					if (parameterInserted && useGet){urlParameters = urlParameters + "&";}
					// every "%s" placeholder is filled from urlMapArr in order
					String fullUrl = urlParameters + urlMapStrEnc.replace("%s", "URL_PARAM");
					// Everything after the first '?' is split. In POST mode urlParameters is still
					// just "page?", so only the template's own pairs are parsed.
					String paramString = fullUrl.substring(fullUrl.indexOf("?") + 1);
					String[] params = paramString.split("&");
					int i = 0; 
					for (String param : params) {
				        if (parameterInserted && useGet){ urlParameters = urlParameters + "&";}
				        String[] temp = param.split("=");
				        // A pair with no '=' makes temp[1] throw. The catch below then drops that
				        // pair and every pair after it.
				        String value = temp[1];
				        if (value.equals("URL_PARAM")){
				        	// If the template has more placeholders than urlMapArr has entries,
				        	// the index overflow is caught below and the remaining pairs are
				        	// dropped.
				        	value = urlMapArr[i];
				        	i++;
						}
						if (!useGet){
							postQueryParams.put(temp[0], value);
						}else{
						    urlParameters = urlParameters + temp[0] + "=" + value;
						}
						parameterInserted = true;
				    }
				 }
			}catch (Exception e) {
				UtilsCommon.saveToLog("Exeption in send data "+method+": "+e.getMessage());
				e.printStackTrace();
			}
		    
		    UtilsCommon.saveToLog("send data -> "+maskSid(urlParameters));
			// The session id is masked only in the log line above; the request URL itself keeps
			// the real value.
			String data = read(urlParameters, useGet, postQueryParams);
			return data;
	 }
	 
	 
	 public String callService(String query_url, String sid, String urlStrEnc, ArrayList<String> arr) throws Exception
		{
		 // An empty list works as long as urlStrEnc has no format specifiers; otherwise
		 // String.format throws a MissingFormatArgumentException.
		 return callService(query_url, sid, urlStrEnc, arr.toArray(new String[arr.size()]));
		}
	 
	/**
	 * Builds a GET URL with String.format, so any format specifier can be used. For example,
	 * "id=%s&n=%s" with {"7","x"} gives base+query_url+"?id=7&n=x", followed by "&sid=..." when
	 * sid is non-empty. Neither the values nor sid are encoded.
	 */
	public String callService(String query_url, String sid, String urlStrEnc, String [] arr) throws Exception
 		 {
				 		 
		//Initializing  
			 	String page = m_SendDataUrl + query_url;			 
				String urlParameters = page + "?";
				
			//Adding string parameters
				urlParameters += String.format(urlStrEnc, (Object[]) arr);
			 
			//sessionId
				if (sid.length() > 0)
					urlParameters += "&sid=" + sid;
			
				UtilsCommon.saveToLog("callServiceURL ->" +maskSid(urlParameters));
				String data = read(urlParameters);
				return data;
		 }
	 
	// hides the session id value before a url is written to the log
	private String maskSid(String url) {
		// "$1" puts back the '?' or '&' that was matched, and the value runs to the next '&'. For
		// example, "p?a=1&sid=abc&b=2" becomes "p?a=1&sid=***&b=2".
		return url.replaceAll("([?&])sid=[^&]*", "$1sid=***");
	}

	 /**
	  * A dot only counts if it comes after the last '/' or '\', so "dir.v/file" gives "" and
	  * "a/b.txt" gives "txt". With no dot, -1 > -1 fails and "" is returned.
	  */
	 public String getExt (String fileName) {
		  String ext = "";
		  int dotInd = fileName.lastIndexOf('.');
		  int sepInd = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		  if( dotInd>sepInd )
		     ext = fileName.substring(dotInd+1);
		  return ext;
	}
	 /**
	  * Returns null if any step throws, including a non-200 reply in finish. Otherwise it returns
	  * the reply lines joined with no separator, "" for an empty body. Every file part is given
	  * the same fileName.
	  */
	 public String postFile(String requestURL, Map<String, String> params, Map<String, File> files, String fileName) {

	      String charset = "UTF-8";
	      String responseStr = null;
	      try {
	          // The constructor already opens the connection and its output stream, so the fields
	          // and files below are streamed in the order they are added.
	          MultipartUtility multipart = new MultipartUtility(requestURL, charset);
	    	  if (params!=null){
		    	  for (String key : params.keySet()) {
		              multipart.addFormField(key, params.get(key)); 
		          }  	  
	    	  }
	          
	           if (files!=null){
	        	   if (files.size()>0){
	                   // Add small file
	                   for (String key : files.keySet()) {
	                        multipart.addFilePart(key, files.get(key), fileName);
	                   }
	        	   }
	          }
	          List<String> response = multipart.finish();
	          responseStr = "";
	          for (String line : response) {
	              Log.v("result", line);
	              responseStr += line;
	          }
	     }
	     catch (Exception ex ) {
	         ex.printStackTrace();
	     }
	     return responseStr;
	}///postFile
	
	 
	 public String uploadFile(File fileObj, String memberId, String postUrl)
	 {
		 
		 // Passing "" makes uploadFile send the file's own name, and makes addFilePart keep that
		 // name for the part.
		 return uploadFile(fileObj, memberId, "", postUrl);
	 }
	 
	// Upload File to upload method
			 public String uploadFile(File fileObj, String memberId, String fileName, String postUrl)
			 {
				String results= "";
				try{
				      HashMap<String,File> postFiles = new HashMap<String,File>();
				      postFiles.put("fileObj", fileObj);
				      
					  HashMap<String,String> postQueryParams = new HashMap<String,String>();
					  postQueryParams.put("memberId", memberId);
					  postQueryParams.put("fileExt", getExt(fileObj.getName()));
					  // A fileName needs at least two characters to be used, the same rule
					  // addFilePart applies (length >= 2) when it renames the part.
					  if (fileName!=null && fileName.length()>1) postQueryParams.put("fileName", fileName);
					  else postQueryParams.put("fileName", fileObj.getName());
					  
					  
					  results = postFile(postUrl,  postQueryParams, postFiles, fileName);
					  Log.v("result", results);
				}catch (Exception ex) {
					  ex.printStackTrace();
				  
				}
				
				return results;
			 }
	 
	 
	 public String read(String location) throws IOException{
		 return read(location, true, null);
	 }
	 
	 /**
	  * Any exception, including an unchecked one, is rethrown as an IOException with only the
	  * message kept. When useGet is false, postQueryParams must not be null.
	  */
	 public String read(String location, boolean useGet, HashMap<String,String> postQueryParams) throws IOException
	{	
		try { 
				if (useGet)
					return sendGet(location);
				else
					return sendPost(location, postQueryParams);
		}
		catch(Exception ex) {
			throw new IOException(ex.getMessage());
		}
				
	}	
	/*
	 * SendPost method 
	 */ 
	public String sendPost(String location ,HashMap<String,String> postQueryParams) throws IOException {	 			
			 // Form body pairs are joined with '&' in HashMap iteration order, so their order is
			 // not fixed. Values go in as stored: sendData has already encoded method, object and
			 // sid, but not the template values.
			 StringBuilder response = new StringBuilder();
			 
			 HttpURLConnection httpConn = null;
			 BufferedReader in = null;		 
		  
			 try {
					 printParams(postQueryParams);
					 URL obj = new URL(location);
					 httpConn = (HttpURLConnection) obj.openConnection();
					 httpConn.setRequestMethod("POST");
					 httpConn.setDoOutput(true);
					 httpConn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
				     httpConn.setReadTimeout(HTTP_READ_TIMEOUT);
					 httpConn.setRequestProperty("Accept-Charset", "UTF-8");
					 
					 StringBuilder sb = new StringBuilder();
		             for (Map.Entry<String, String> entry : postQueryParams.entrySet())
		             {
		                 if (sb.length() > 0)
		                 {
		                     sb.append("&");
		                 }
		                 sb.append(entry.getKey());
		                 sb.append("=");
		                 sb.append(entry.getValue());
		             }
		             
		             byte[] outputBytes = sb.toString().getBytes(Charset.forName("UTF-8"));
					 // With fixed-length streaming, exactly outputBytes.length bytes must be
					 // written. It has to be set before getOutputStream, which starts the request.
					 httpConn.setFixedLengthStreamingMode(outputBytes.length);
		            
					 //Send the data to server
					 //write data to output stream
					 OutputStream os = httpConn.getOutputStream();
					 os.write(outputBytes);
					            
					 //send the request
					 httpConn.connect();
					 				 	 
					 //Get server response					 
					 int responseCode = httpConn.getResponseCode();
					 UtilsCommon.saveToLog("sendPost Response Code : " + responseCode);
					 				 
					 
					// Only status 200 counts as success; any other code, even another 2xx, is
					// thrown as an IOException and lands in the catch below.
					if (responseCode == HttpURLConnection.HTTP_OK) { //success
						in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
						int ch;
						// Reads one char at a time from the UTF-8 decoding reader until end of
						// stream, so the whole body is returned unchanged.
						while ((ch = in.read()) >= 0) {
							response.append((char) ch);
						}	
						return response.toString();
					} else {
						System.out.println("sendPost request not worked");
						throw new IOException("HTTP response: "+responseCode);
					}
			     	
		        } catch (Exception e) {
			        this.lastException = e;
			        UtilsCommon.saveToLog("sendPost Exception: " + e.getMessage() );
			        throw new IOException(e.getMessage());
			        		        
		        } finally {
		        	 // Runs on both success and failure, after the return value has been computed.
		        	 if (httpConn != null) { httpConn.disconnect(); }
		        	 if (in != null) { in.close(); }			
		        }
		 
		}//sendPost
	
	/*
	 * SendGet method 
	 */
	public String sendGet(String location) throws IOException{
			 URL obj = null;
			 BufferedReader in = null;
			 HttpURLConnection http = null;
	         try { 
	        	 obj = new URL(location);
				 http = (HttpURLConnection) obj.openConnection();
				            
				// optional default is GET
				 http.setRequestMethod("GET");
				 http.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
				 http.setReadTimeout(HTTP_READ_TIMEOUT);
				 // Declares a form content type on a GET, even though no request body is sent.
				 http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				  
				 //Get server response
				 int responseCode = http.getResponseCode();
				 UtilsCommon.saveToLog("sendGet Response Code : " + responseCode);
	
				 if (responseCode == HttpURLConnection.HTTP_OK) { //success			 
						
					 in = new BufferedReader( new InputStreamReader(http.getInputStream(), "UTF-8"));			 
					 StringBuilder response = new StringBuilder();
					 			 
					 int ch;
					 while ((ch = in.read()) >= 0) {
							response.append((char) ch);
					 }
					 // The full body is printed to stdout as well as being returned.
					 System.out.println("sendGet Response : " + response.toString());					 				
					 return response.toString();			     		
					 
				 } else {
					 System.out.println("GET request not worked");
					 throw new IOException("HTTP response: "+responseCode);
						
				 }
			     
	        }catch(Exception e){
	        	
	        	 this.lastException = e;
	 			 UtilsCommon.saveToLog("sendGet Exception: " + e.getMessage() );
	 			 throw new IOException(e.getMessage());
	 			
	        }finally{
	 	        if (http != null) { http.disconnect(); }
	 	        if (in != null) { in.close(); }
	        }
	     
	}//sendGet
	
	/**
	 * Logs the POST fields in the same "k=v&..." shape as the body, with the sid value masked. A
	 * null map throws here before any connection is opened.
	 */
	private void printParams(HashMap<String,String> postQueryParams){
		StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : postQueryParams.entrySet())
        {
            if (sb.length() > 0)
            {
                sb.append("&");
            }
            sb.append(entry.getKey());
            sb.append("=");
            // the session id value is not written to the log
            sb.append("sid".equals(entry.getKey()) ? "***" : entry.getValue());
        }
        UtilsCommon.saveToLog("printParams params -> "+sb.toString());
		
	}
	
	/**
	 * An inner, non-static class, so it needs an HttpConnect instance and uses its timeouts. Call
	 * it in this order: constructor, then any add methods, then finish exactly once.
	 */
	public class MultipartUtility {
		
	     private final String boundary;
	     private static final String LINE_FEED = "\r\n";
	     private HttpURLConnection httpConn;
	     private String charset;
	     private OutputStream outputStream;
	     private PrintWriter writer;
	 
	     /**
	      * This constructor initializes a new HTTP POST request with content type
	      * is set to multipart/form-data
	      * @param requestURL
	      * @param charset
	      * @throws IOException
	      */
	     public MultipartUtility(String requestURL, String charset)
	             throws IOException {
	         this.charset = charset;
	         
	         // creates a unique boundary based on time stamp
	         boundary = "===" + System.currentTimeMillis() + "===";
	         
	         URL url = new URL(requestURL);
	         httpConn = (HttpURLConnection) url.openConnection();
	         httpConn.setUseCaches(false);
	         httpConn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
	         httpConn.setReadTimeout(HTTP_READ_TIMEOUT);
	         httpConn.setRequestMethod("POST");
	         httpConn.setDoOutput(true);
	         httpConn.setDoInput(true);
	         httpConn.setRequestProperty("Content-Type",
	                 "multipart/form-data; boundary=" + boundary);
	         // Every request header must be set before this call, because getOutputStream begins
	         // the request. The writer is created with autoflush.
	         outputStream = httpConn.getOutputStream();
	         writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
	                 true);
	     }
	 
	     /**
	      * Adds a form field to the request
	      * @param name field name
	      * @param value field value
	      */
	     public void addFormField(String name, String value) {
	         // Each field becomes a boundary line, its headers, a blank line, then the value line.
	         writer.append("--" + boundary).append(LINE_FEED);
	         writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
	                 .append(LINE_FEED);
	         writer.append("Content-Type: text/plain; charset=" + charset).append(
	                 LINE_FEED);
	         writer.append(LINE_FEED);
	         writer.append(value).append(LINE_FEED);
	         writer.flush();
	     }
	 
	     /**
	      * Adds a upload file section to the request
	      * @param fieldName name attribute in <input type="file" name="..." />
	      * @param uploadFile a File to be uploaded
	      * @throws IOException
	      */
	     public void addFilePart(String fieldName, File uploadFile, String fileName)
	             throws IOException {
	    	 
	    	 // With a usable fileName, the part is named fileName followed by whatever
	    	 // UtilsCommon.getFileExtension gives for the file. Otherwise it keeps the file's own
	    	 // name.
	    	 String newFileName = uploadFile.getName();
	    	 if (fileName!=null && fileName.length()>=2){
	    		newFileName = fileName + UtilsCommon.getFileExtension(uploadFile);
	    	 }
	    	 
	         writer.append("--" + boundary).append(LINE_FEED);
	         writer.append(
	                 "Content-Disposition: form-data; name=\"" + fieldName
	                         + "\"; filename=\"" + newFileName + "\"");
	         writer.append(LINE_FEED);
	         writer.append(
	                 "Content-Type: "
	                         + URLConnection.guessContentTypeFromName(newFileName)).append(
	                 LINE_FEED);
	         writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
	         writer.append(LINE_FEED);
	         // The flush sends the header text first, because the file bytes below go straight to
	         // outputStream and bypass the writer's buffer.
	         writer.flush();
	 
	         FileInputStream inputStream = new FileInputStream(uploadFile);
	         try {
	             byte[] buffer = new byte[4096];
	             int bytesRead = -1;
	             while ((bytesRead = inputStream.read(buffer)) != -1) {
	                 outputStream.write(buffer, 0, bytesRead);
	             }
	             outputStream.flush();
	         } finally {
	             inputStream.close();
	         }
	         // The line feed ends the part's data so that the next boundary starts on its own
	         // line.
	         writer.append(LINE_FEED);
	         writer.flush();    
	     }
	 
	     /**
	      * Adds a header field to the request.
	      * @param name - name of the header field
	      * @param value - value of the header field
	      */
	     public void addHeaderField(String name, String value) {
	         // Writes a "name: value" line into the body stream at its current position, not into
	         // the HTTP request headers.
	         writer.append(name + ": " + value).append(LINE_FEED);
	         writer.flush();
	     }
	 
	     /**
	      * Completes the request and receives response from the server.
	      * @return a list of Strings as response in case the server returned
	      * status OK, otherwise an exception is thrown.
	      * @throws IOException
	      */
	     public List<String> finish() throws IOException {
	         List<String> response = new ArrayList<String>();
	         
	         // The body ends with "--boundary--". Closing the writer also closes the output
	         // stream, so nothing can be added after this.
	         writer.append(LINE_FEED).flush();
	         writer.append("--" + boundary + "--").append(LINE_FEED);
	         writer.close();
	 
	         // checks server's status code first
	         try {
	             // Only status 200 is read, as lines decoded with the default charset and without
	             // their line endings. Any other status throws, and the finally disconnects in
	             // both cases.
	             int status = httpConn.getResponseCode();
	             if (status == HttpURLConnection.HTTP_OK) {
	                 BufferedReader reader = new BufferedReader(new InputStreamReader(
	                         httpConn.getInputStream()));
	                 try {
	                     String line = null;
	                     while ((line = reader.readLine()) != null) {
	                         response.add(line);
	                     }
	                 } finally {
	                     reader.close();
	                 }
	             } else {
	                 throw new IOException("Server returned non-OK status: " + status);
	             }
	         } finally {
	             httpConn.disconnect();
	         }
	 
	         return response;
	     }
	 }
	 
	
}
