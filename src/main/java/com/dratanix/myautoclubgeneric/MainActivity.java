/*
 * Shows a splash screen for two seconds, then opens either the first-run wizard or the core main
 * activity. onCreate sets up the shared Utils system and reads the first-run preference into
 * needToRunWizard. It then picks a background from a bitmap cached in a static Utils field, a
 * saved PNG file, or the bundled splash drawable. Last, it posts a delayed Runnable that starts
 * the next activity and finishes this one.
 */
package com.dratanix.myautoclubgeneric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.telnovia.g2.core.FileSystem;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.DownloadImageTask;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.File;

public class MainActivity extends Activity {
	Context context;
	/**
	 * Delay in milliseconds before the posted Runnable runs, so 2000 is two seconds.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 2000;
	/**
	 * Request code passed to startActivityForResult; onActivityResult finishes this activity only
	 * when it gets this code back.
	 */
	static final int requestCodeCloseActivity = 10;
	boolean needToRunWizard = true;	// keep info here to use in the handler.
	
	RelativeLayout mainLayout = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		context = this;
		Utils.initSystem(context);
		// Defaults to true, so a fresh install with no stored value runs the wizard; the Runnable
		// sets it to false before it opens the wizard, so the wizard runs once.
		needToRunWizard = Utils.getPreferences_Boolean(context, "NEED_FIRST_TIME_WIZARD_RUN", true);
		
		mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		try {
			// The static bitmap lasts across activity instances in the same process, so later
			// launches skip reading the file.
			if (Utils.CLUB_SPLASHSCREEN_BITMAP == null) {
				// Bitmap not exists in memory
				FileSystem fs = new FileSystem(context);
				fs.initRootPath();

				// 1 - Check if the file is exist
				String pathFileName = fs.getRootPathTelnovia() + "SplashScreenLink.png";
				File imageFile = new File(pathFileName);
				if (imageFile.exists()) {
					// 2 - Read the bitmap from the file.
					Bitmap bitmap = Utils.readBitmapFromFile(pathFileName);
					// If the file exists but can't be read into a bitmap, the background stays as
					// the layout defines it and nothing is cached.
					if (bitmap != null) {
						Utils.CLUB_SPLASHSCREEN_BITMAP = bitmap; 
						BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
						mainLayout.setBackground(bitmapDrawable);
					}
				}
				else {
					// Image not saved yet, start an async task to get the bitmap from the server.
					if (Utils.clubInfoForMember != null && !UtilsCommon.isEmpty(Utils.clubInfoForMember.SplashScreenLink)) {
						mainLayout.setBackgroundResource(R.drawable.splash_main);
						DownloadImageTask task = new DownloadImageTask(null, "SplashScreenLink", Utils.CLUB_SPLASHSCREEN_BITMAP, context);		
						task.execute(Utils.clubInfoForMember.SplashScreenLink);
					}
					else {
						mainLayout.setBackgroundResource(R.drawable.splash_main);
					}
				}
			}
			else {
				// Bitmap exists in memory
				BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), Utils.CLUB_SPLASHSCREEN_BITMAP);
				mainLayout.setBackground(bitmapDrawable);
			}
			// Set on every splash launch, whichever way the background was chosen.
			Utils.setPreferences_Boolean(this, "ASK_TO_TURN_ON_BLUETOOTH", true);
			// Run the next activity - after 2 seconds
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run(){
					if (needToRunWizard) {
						Utils.saveToLog(LogTypeEnum.DEBUG, "SplashScreen.onCreate(): " + "Running Wizard");
						Utils.setPreferences_Boolean(MainActivity.this, "NEED_FIRST_TIME_WIZARD_RUN", false);
						
						Intent intent = new Intent(MainActivity.this, SplashScreenSlidePagerActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();
					}
					else {
						Utils.saveToLog(LogTypeEnum.DEBUG, "SplashScreen.onCreate(): " + "Running MainActivity");
						Intent intent = new Intent(MainActivity.this, com.telnovia.g2.core.MainActivity.class);
						startActivityForResult(intent, requestCodeCloseActivity);
						finish();
					}
				}
			}, SPLASH_DISPLAY_LENGTH);
		}
		catch(Exception ex) {
			// An exception thrown before postDelayed is only logged, so no next activity is
			// scheduled and the splash stays open.
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in com.dratanix.myautoclubgeneric MainActivity.onCreate() " + ex.getMessage());
		}
	}

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestCodeCloseActivity) {
        	finish();
        }
    }
}
