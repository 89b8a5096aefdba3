/*
 * Streams an audio file from an HTTP URL to the FileSystem root folder as fileName plus ".mp3" on
 * a background thread. On the UI thread it then opens the saved file and keeps its descriptor in
 * the fileDescriptor field. The target path is fixed in the constructor, after FileSystem resolves
 * the root folder, so both phases use the same file. The task's result value is always null; the
 * file on disk is the real output.
 */
package com.telnovia.g2.core.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.telnovia.g2.core.FileSystem;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadSoundTask extends AsyncTask<String, String, String>{
	// ----------------------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------------------
	FileDescriptor fileDescriptor	= null;
	String fileName					= null;
	String filePath					= "";
	FileSystem	fileSystem			= null;
	Context		context				= null;
	// ----------------------------------------------------------------------------------------
	public DownloadSoundTask(String fileName, FileDescriptor fileDescriptor, Context context) {
		this.fileName = fileName;
		this.fileDescriptor = fileDescriptor;
		
		fileSystem = new FileSystem(context);
		fileSystem.initRootPath();
		
		this.context = context;
		
		// For example, a root ending in "/" and fileName "beep" give that root followed by
		// "beep.mp3"; no separator is inserted.
		this.filePath = fileSystem.getRootPathTelnovia() + fileName + ".mp3";
	}
	
	// ----------------------------------------------------------------------------------------
	// Override Methods
	// ----------------------------------------------------------------------------------------
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... surl) {
		int count;
		String urlIn = surl[0];
	    try {
	    	// With an empty URL nothing is fetched, and any file already at filePath is left as it
	    	// is.
	    	if( !UtilsCommon.isEmpty(urlIn) ){
		        URL url = new URL(urlIn);
		        URLConnection conexion = url.openConnection();
		        HttpURLConnection httpConnection = null;
		        if (conexion instanceof HttpURLConnection) {
		            httpConnection = (HttpURLConnection) conexion;
		        }
		        // Connections that are not HTTP, such as file URLs, are skipped without writing
		        // anything.
		        if(httpConnection != null){
			        // result unused; the call opens the connection
			        httpConnection.getContentLength();
			
			        // download the file
			        InputStream input = httpConnection.getInputStream();
			        FileOutputStream output = null;
			        boolean complete = false;
			        try {
			            output = new FileOutputStream(filePath);
			
			            // Copies in 1024-byte chunks until read returns -1 at the end of the
			            // stream.
			            byte data[] = new byte[1024];
			
			            while ((count = input.read(data)) != -1) {
			                output.write(data, 0, count);
			            }
			
			            output.flush();
			            output.close();
			            complete = true;
			        } finally {
			            // complete is set only after a successful close. Any failure while
			            // opening, writing or closing therefore closes the stream and deletes the
			            // partial file, so no truncated mp3 is left behind.
			            if (!complete && output != null) {
			                try {
			                    output.close();
			                } catch (IOException ignored) {
			                }
			                new File(filePath).delete();
			            }
			            input.close();
			        }
		        }
	        }
	    } catch (Exception e) {
	        // Errors are logged and not rethrown; doInBackground still returns null.
	        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION   DownloadSoundTask.doInBackground(): " + e.getMessage());
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(String file_url) {
		try {
			File file = new File(filePath);
			// This checks only that a file exists. It may be one left by an earlier run if this
			// download failed before the output file was opened.
			if(file.exists()){
				FileInputStream stream = new FileInputStream(filePath);
				fileDescriptor = stream.getFD();
			}
		} catch (IOException e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION   DownloadSoundTask.onPostExecute(): " + e.getMessage());
			e.printStackTrace();
		}
	}
}
