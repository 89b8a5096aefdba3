/*
 * Shows a short-lived, dialog-styled screen announcing the points earned. It reads the points type
 * and the "VALUE" int from the launching intent, builds a message from two string resources around
 * the value, and logs both. It then starts a timer that finishes the activity after three seconds,
 * and pins the window to the bottom of the screen without dimming what lies behind it.
 */
package com.telnovia.g2.core.user.fusepoints;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.Utils;

public class UserFusepointsEarnedActivity extends Activity
{
	//variables
	TextView tvValues = null;
	
	String pointsType = "";
	int value = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
		// The theme is set before setContentView, so the inflated layout picks it up.
		setTheme(R.style.DialogSlideAnim);
		
		setContentView(R.layout.fusepoints_earned_dialog_layout);

		//get extras from Intent
		Bundle extras = getIntent().getExtras();
		
		if (null != extras)
		{
			// Bundle.getString returns null when the key is missing or holds a non-String value,
			// such as the int the service sends. In that case pointsType is null and the log shows
			// "null".
			pointsType = extras.getString(UserFusepointsObject.CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE);
			// A missing "VALUE" extra leaves 0, and the message then reads 0 points.
			value = extras.getInt("VALUE");
		}
			
		//initialize variables
		tvValues = (TextView)findViewById(R.id.tvValues);
		
		//set text
		String value_text = getString (R.string.fusepoints_earned_dialog_msg_start) + "\n" + value + " " + getString (R.string.fusepoints_earned_dialog_msg_end);
				
		setTitle (getString (R.string.fusepoints_earned_dialog_title));
		tvValues.setText(value_text);
		tvValues.setTextColor(Color.BLUE);
		
		Utils.saveToLog(LogTypeEnum.DEBUG, "UserFusepointsEarnedActivity.onCreate() points type: " + pointsType + ", value: " + value);
    	
		//finish activity via count down timer
		new CountDownTimer(3000, 1000)
		{

		     // The timer ticks every 1000 ms, but ticks do nothing; only onFinish matters.
		     public void onTick(long millisUntilFinished) 
		     {
		    	 
		     }

		     // This runs 3000 ms after start and closes the activity with no user action needed.
		     public void onFinish() 
		     {
		    	 finish();
		     }
		  }.start();	
		  
				  
		// settings dialog position
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		// Clearing only the dim bit leaves every other window flag as the theme set it.
		lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		
		// The modified attributes take effect only once they are passed back to the window.
		window.setAttributes(lp);
	}
}
