/*
 * Shows a roadside-request dialog with a spinner and offers to call the member's club, navigate to
 * it, or skip. Call dials Utils.clubInfoForMember.MainPhoneNumber and closes, navigate starts a
 * navigation intent built from the club's name, city and country, and skip just closes. A
 * 35-second countdown shows the remaining seconds on the skip button and closes the activity when
 * it ends. While the activity is resumed, a receiver waits for the roadside result broadcast and
 * swaps the spinner for an error or success text.
 */
package com.telnovia.g2.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.utils.Utils;

public class CallClubOnStressDialogActivity extends Activity {
	TextView tvRoadSideRequestDialog = null;
	ProgressBar RoadSideProgress = null;
	Button btnCall = null;
	Button btnSkip = null;
	Button btnNavigate = null;
	Context context = null;
	/**
	 * Registered in onResume and unregistered in onPause, so results update the views only while
	 * the activity is in the foreground.
	 */
	private MyActivityReceiver myActivityReceiver = new MyActivityReceiver();
	private CountDownTimer autoHideRoadDialogTimer = null;

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.road_side_request_dialog_layout);
		 setTitle(getString(R.string.call_club_title));
		 // Kept so listeners can pass the activity, since "this" inside them is the listener.
		 context = this;
		 Utils.saveToLog( LogTypeEnum.DEBUG, "CallClubOnStressDialogActivity.onCreate()");
		 tvRoadSideRequestDialog = (TextView)findViewById(R.id.tvRoadSideRequestDialog);
		 RoadSideProgress = (ProgressBar)findViewById(R.id.RoadSideProgress);
		 btnCall = (Button)findViewById(R.id.btnCall);
		 btnSkip = (Button)findViewById(R.id.btnSkip);
		 btnNavigate = (Button)findViewById(R.id.btnNavigate);
		 // The spinner stays visible until a matching result broadcast hides it.
		 RoadSideProgress.setVisibility(View.VISIBLE);
		 
		 btnCall.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Without club info the button only closes the dialog.
				if (Utils.clubInfoForMember != null)
				{
					Utils.doCallClub(context, Utils.clubInfoForMember.MainPhoneNumber);
				}
				finish();
			}
		});
		
		 btnSkip.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		 btnNavigate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try{
					// All three fields must be present; otherwise only a debug log entry is
					// written and nothing is launched.
					if (Utils.clubInfoForMember.ClubName != null &&
							Utils.clubInfoForMember.CityAddress != null &&
							Utils.clubInfoForMember.Country != null)
					{
						// E.g. ClubName "A", CityAddress "B", Country "C" give the query "A+B+C+",
						// with a trailing plus.
						String clubAddressURL = Utils.clubInfoForMember.ClubName + "+" +
												Utils.clubInfoForMember.CityAddress + "+" +
												Utils.clubInfoForMember.Country + "+";
						Uri gmmIntentUri = Uri.parse("google.navigation:q=" + clubAddressURL);
					    Intent navigateToClubIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
					    // Limits the intent to that one package; if it is not installed,
					    // startActivity throws and the catch below logs it.
					    navigateToClubIntent.setPackage("com.google.android.apps.maps");
					    startActivity(navigateToClubIntent);
					}
					else
					{
						Utils.saveToLog(LogTypeEnum.DEBUG, "CallClubOnStressDialogActivity().ivNavigateToClub: Not enough address data to navigate");
					}
				}
				catch (Exception e)
				{
					Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in CallClubOnStressDialogActivity().ivNavigateToClub: " + e.getMessage());
				}
				
			}
		});

		
		// Runs 35000 ms, ticking every 1000 ms; the label shows whole seconds left by integer
		// division, e.g. 34999 ms shows "(34)".
		autoHideRoadDialogTimer = new CountDownTimer(35000, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				btnSkip.setText(getString(R.string.call_club_button_cancel)+" (" +millisUntilFinished / 1000 + ")");
				
			}
			
			@Override
			public void onFinish() {
				finish();		
			}
		};
		autoHideRoadDialogTimer.start();
	 }

	 @Override
	 public void onBackPressed() {

		 super.onBackPressed();
	 }

	 @Override
	 protected void onDestroy() {
		 if (autoHideRoadDialogTimer != null)
		 {
			 // Cancelling keeps the timer from ticking into the destroyed activity's views or
			 // calling finish again.
			 autoHideRoadDialogTimer.cancel();
		 }
		 super.onDestroy();
	 }
	 
	 @Override
	 public void onPause()
	 {
		 super.onPause();
			 Utils.saveToLog( LogTypeEnum.DEBUG, "CallClubOnStressDialogActivity.onPause()");
			
			 try
			 {
				// The catch also covers unregistering when the receiver was not registered.
				if (myActivityReceiver != null)
				{unregisterReceiver(myActivityReceiver);}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	 }
	 
	  public void onResume()
	  {
		  super.onResume();
			 Utils.saveToLog( LogTypeEnum.DEBUG, "CallClubOnStressDialogActivity.onResume()");
			// The action is the enum's toString text and must equal the action the sender
			// broadcasts.
			IntentFilter rsfilter = new IntentFilter(RequestAction.QUEUE_ACTION_VEHICLE_MESSAGE_ROAD_SIDE_RESULT.toString());
			registerReceiver(myActivityReceiver, rsfilter);
	  }
	  
	  //broadcast receiver for the road side request result
	  private class MyActivityReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      String messageResult = null;
	      String action = intent.getAction();
	      if (action != null)
	      {
				if (action.equals(RequestAction.QUEUE_ACTION_VEHICLE_MESSAGE_ROAD_SIDE_RESULT.toString()))
				{
		      	     // The result is compared with localized string resources, so the sender must
		      	     // put exactly those texts in the extra.
		      	     messageResult = intent.getStringExtra("QUEUE_MESSAGE_RESULT");
		      	     if (messageResult != null)
		      	     {  		    	  
		      	    	// -----ROAD SIDE QUEUE MESSAGE
		      	    	  if (messageResult.equals(getString(R.string.message_road_side_error)))
		      	    	  {
		      	    		// Error hides the spinner and shows the error text; success shows the
		      	    		// pressed message; any other value leaves the spinner running.
		      	    		RoadSideProgress.setVisibility(View.INVISIBLE);
		      	    		tvRoadSideRequestDialog.setText(getString(R.string.message_road_side_error));
		      	    	  }
		      	    	  else if (messageResult.equals(getString(R.string.message_road_side_ok)))
		      	    	  {
		      	    		RoadSideProgress.setVisibility(View.INVISIBLE);
		      	    		tvRoadSideRequestDialog.setText(getString(R.string.btn_action_roadside_pressed));
		      	    	  }
		      	      }
				}
	      	
	      }
	    }
	  }

}
