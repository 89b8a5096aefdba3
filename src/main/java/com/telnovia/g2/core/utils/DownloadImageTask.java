/*
 * Downloads an image from a URL on a background thread and decodes it to a Bitmap. On the UI
 * thread it then shows the image in an optional ImageView and writes it as a PNG under the
 * FileSystem root folder, named by fileName. The constructor resolves that root folder before the
 * task runs, so onPostExecute can build the path from it.
 */
package com.telnovia.g2.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.telnovia.g2.core.FileSystem;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	// --------------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------------
	ImageView				bmImage	= null;
	Bitmap					storage	= null;
	String					fileName= null;
	Context					context = null;
	FileSystem				fileSystem;

	// --------------------------------------------------------------------------------------------
	public DownloadImageTask(ImageView bmImage, String fileName, Bitmap storage, Context context) {
		this.fileName = fileName;
		this.storage = storage;
		this.bmImage = bmImage;
		
		fileSystem = new FileSystem(context);
		fileSystem.initRootPath();
	}

	// --------------------------------------------------------------------------------------------
	// Override Methods
	// --------------------------------------------------------------------------------------------
	@Override
	protected Bitmap doInBackground(String... urls) {
		String urldisplay	= urls[0];
		Bitmap mIcon11		= null;
		
		try {
			// When UtilsCommon.isEmpty reports the URL empty, no request is made and null is
			// returned, so nothing is shown or saved.
			if( !UtilsCommon.isEmpty(urldisplay) ){
				InputStream in = new URL(urldisplay).openStream();
				try {
					mIcon11 = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			// Any thrown error, such as a malformed URL or a network failure, is logged and the
			// task yields null.
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION   DownloadImageTask.doInBackground(): " + e.getMessage());
			e.printStackTrace();
		}
		
		return mIcon11;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// A null result, whether from an error or an image that could not be decoded, leaves both
		// the view and any existing file untouched.
		if( result != null ){
			if( bmImage != null ){
				bmImage.setImageBitmap(result);
			}
			
			storage = result;
			// No separator is added between the root path and the name: for example, fileName
			// "logo" gives the root path followed directly by "logo.png".
			Utils.saveBitmapToFile(fileSystem.getRootPathTelnovia() + fileName + ".png", result); 	// save image to file
		}
	}
}
