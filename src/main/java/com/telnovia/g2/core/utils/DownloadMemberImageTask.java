/*
 * Downloads a member profile image on a background thread. On the UI thread it shows the image in
 * the given ImageView and saves it as a PNG under Utils.TripFileBase, named by the
 * member_profile_image_name string resource. Failures print a stack trace and leave the view
 * unchanged.
 */
package com.telnovia.g2.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.telnovia.g2.core.R;

import java.io.InputStream;
import java.net.URL;

public class DownloadMemberImageTask extends AsyncTask<String, Void, Bitmap> {
	// ----------------------------------------------------------------------------------------
	// Fields
	// ----------------------------------------------------------------------------------------
	ImageView				bmImage;
	Context					context;
	
	// ----------------------------------------------------------------------------------------
	public DownloadMemberImageTask(ImageView bmImage, Context context) {
		this.bmImage = bmImage;
		this.context = context;	
	}
	
	// ----------------------------------------------------------------------------------------
	// Override Methods
	// ----------------------------------------------------------------------------------------
	@Override
	protected Bitmap doInBackground(String... urls) {
		String urldisplay	= urls[0];
		Bitmap mIcon11		= null;
		
		try {
			// There is no empty-URL check here: a null or malformed URL throws, is caught, and the
			// task returns null.
			InputStream in = new URL(urldisplay).openStream();
			try {
				mIcon11 = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mIcon11;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		if(result != null){
			// bmImage must be non-null whenever a bitmap was decoded; context supplies the file
			// name from resources.
			bmImage.setImageBitmap(result);
			Utils.saveBitmapToFile(Utils.TripFileBase + "/" + context.getString(R.string.member_profile_image_name) + ".png", result);
		}
	}
}
