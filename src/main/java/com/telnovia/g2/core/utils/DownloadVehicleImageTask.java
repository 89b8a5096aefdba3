/*
 * Downloads a vehicle image on a background thread and, on the UI thread, shows it in the given
 * ImageView. Unlike the other image tasks, it saves nothing to disk.
 */
package com.telnovia.g2.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.telnovia.g2.core.enums.LogTypeEnum;

import java.io.InputStream;
import java.net.URL;

public class DownloadVehicleImageTask extends AsyncTask<String, Void, Bitmap> {
	// ----------------------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------------------
	ImageView				bmImage;
	String					mCurrentGID;
	
	// ----------------------------------------------------------------------------------------
	public DownloadVehicleImageTask(ImageView bmImage) {
		this.bmImage = bmImage;
	}
	
	// ----------------------------------------------------------------------------------------
	// Override Methods
	// ----------------------------------------------------------------------------------------
	@Override
	protected Bitmap doInBackground(String... urls) {
		String urldisplay = urls[0];
		Bitmap mIcon11 = null;
		try {
			// A null or malformed URL and a network error end in the catch, where they are logged.
			// An undecodable image gives a null bitmap. In each case the view stays as it was.
			InputStream in = new URL(urldisplay).openStream();
			try {
				mIcon11 = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
	        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION  DownloadVehicleImageTask DownloadImageTask.doInBackground(): " + e.getMessage());
			e.printStackTrace();
		}
		return mIcon11;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		if(result != null){
			// bmImage must be non-null whenever a bitmap arrives.
			bmImage.setImageBitmap(result);
		}
	}
}
