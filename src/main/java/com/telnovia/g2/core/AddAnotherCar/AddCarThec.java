/*
 * Runs a step-by-step screen for installing a vehicle unit. Checkbox taps move the first two steps
 * forward. A broadcast receiver, registered only while the activity is resumed, fills in the later
 * steps from the shared Utils.MessageFromOBDPserviceMap. It then starts a server lookup by VIN and
 * unit ID, and the lookup result either opens AddAnotherCar or closes the screen. Data passes
 * between broadcasts through static fields and Utils globals. onResume registers the receiver
 * first and only then replays any pending map data or stored result as broadcasts, so nothing that
 * arrived while paused is lost.
 */
package com.telnovia.g2.core.AddAnotherCar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovia.g2.core.MainMessagesQueue;
import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.utilsCommon.UtilsCommon;

import java.util.Iterator;
import java.util.Locale;

public class AddCarThec extends Activity {
	/**
	 * Request code passed to startActivityForResult when AddAnotherCar is launched with the
	 * collected unit data.
	 */
	public static final int NEW_CAR_DEFINITION  = 4;

	/**
	 * Set by a trip-start event; a later trip-end event completes the drive test only while this
	 * is true, and that completion clears it again.
	 */
	private boolean					tripStartDetected			 	= false;
	/**
	 * Wall-clock time recorded when the user confirms the car is on.
	 */
	long 							startTime 						= 0;
	CheckBox 						cUnitConnected, cCarIsOn;
	LinearLayout 					secondStep, threadStep, firstStep, driverDetails,driverDetailsMain , startDrivingTest, endDrivingTest;
	TextView  						tUnitConnected,  tSetCarOn, tPressYoti,startDriving,stopDriving, enterDriverDetails;
	TextToSpeech 					textToSpeech;
	CheckBox 						cUnitDtected, cStartDrivingDetected, cEndOfDrivingDetected;
	Context 						context 						= this;
	EditText phoneNumberEditText;
	InputMethodManager imm;
	Button phoneNumberOkBtn;
    /**
     * One receiver instance per activity, registered in each onResume and removed in each onPause.
     */
    private AddCarTechRec 			statusReceiver 				= new AddCarTechRec();
    /**
     * Event type read from the map on each MESSAGE_ADD_NEW_CAR_NEW broadcast; it decides whether
     * the drive-test stage starts or ends.
     */
    private MessageDataType EventType = MessageDataType.UNDEFINED;
    /**
     * These statics outlive a single activity instance. They are filled from the map on
     * MESSAGE_ADD_NEW_CAR and forwarded as extras to AddAnotherCar.
     */
    private static boolean			isNoCan 					= false;
	private static boolean			isHasSniffingOdometer 		= false;
	private static int 				accumulatedOdometer 		= 0;
	private static String CarUnitID = "";
	private static String VIN = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_car_thec);
		//first step
	    //--------------------------------------------------------------------
		firstStep = (LinearLayout) findViewById(R.id.fist_step);
		cUnitConnected = (CheckBox) findViewById(R.id.Unit_is_in_car);

		// The listener uses secondStep, tUnitConnected, tSetCarOn and cCarIsOn, which are assigned
		// further down in onCreate; this works because a click can only happen after onCreate
		// returns.
		cUnitConnected.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Unchecking does nothing; once checked, the box is made unclickable so the step
				// cannot be undone.
				if (cUnitConnected.isChecked()) {
					cUnitConnected.setClickable(false);
					firstStep.setBackgroundResource(R.drawable.panel_bg_done);
					secondStep.setBackgroundResource(R.drawable.panel_bg_selected);
					secondStep.setVisibility(LinearLayout.VISIBLE);
					tUnitConnected.setText("Yoti is installed");
					tUnitConnected.setTextColor(getResources().getColor( R.color.add_car_done_text_color ));
					tSetCarOn.setVisibility(TextView.VISIBLE);
					cCarIsOn.setVisibility(CheckBox.VISIBLE);
				}
				
			}
		});		

		tUnitConnected = (TextView) findViewById(R.id.unit_is_connected);		
		firstStep.setBackgroundResource(R.drawable.panel_bg_selected);
		firstStep.setVisibility(LinearLayout.VISIBLE);	
		
		//--------------------------------------------------------------------
		// Second step
		secondStep = (LinearLayout) findViewById(R.id.second_step);
		
		cCarIsOn = (CheckBox) findViewById(R.id.car_is_on);		
		cCarIsOn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Advancing is gated on the first step's checkbox, which is already checked
				// because this box only becomes visible after step one completes.
				if (cUnitConnected.isChecked()) {
					cCarIsOn.setClickable(false);
					secondStep.setBackgroundResource(R.drawable.panel_bg_done);
					tSetCarOn.setText("Green light is blinking");
					tSetCarOn.setTextColor(getResources().getColor( R.color.add_car_done_text_color ));
					threadStep.setBackgroundResource(R.drawable.panel_bg_selected);
					threadStep.setVisibility(LinearLayout.VISIBLE);
					tPressYoti.setVisibility(TextView.VISIBLE);
					startTime = System.currentTimeMillis();
				}
				
			}
		});
		tSetCarOn = (TextView) findViewById(R.id.turn_car_on);
		//-----------------------------------------------------------------
		//third step
		threadStep = (LinearLayout) findViewById(R.id.theard_step);
		tPressYoti = (TextView) findViewById(R.id.press_on_yoti);
		cUnitDtected = (CheckBox) findViewById(R.id.unit_detected);
		//---------------------------------------------------------------------
		//forth step
		
		startDrivingTest = (LinearLayout) findViewById(R.id.drive_test_stage1);
		startDriving = (TextView) findViewById(R.id.drive_test);
		cStartDrivingDetected = (CheckBox) findViewById(R.id.start_driving_detected);
		//-------------------------------------------------------------------------
		//fifth step
		
		endDrivingTest = (LinearLayout) findViewById(R.id.drive_test_stage2);
		stopDriving = (TextView) findViewById(R.id.drive_test_end);
		cEndOfDrivingDetected = (CheckBox) findViewById(R.id.end_driving_detected);
		
		
		//-----------------------------------------------------------------------
		//start driver details
		enterDriverDetails = (TextView) findViewById(R.id.enter_driver_detals);
		phoneNumberEditText = (EditText) findViewById(R.id.phone_number);
		imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);	
		imm.showSoftInput(phoneNumberEditText, InputMethodManager.SHOW_IMPLICIT);
		
		phoneNumberEditText.setOnEditorActionListener(
			    new EditText.OnEditorActionListener() {
			        @Override
			        public boolean onEditorAction(TextView v, int actionId,
			                KeyEvent event) {
			            // Only the Done action sends the lookup. Returning false leaves the event
			            // unconsumed, so default editor handling still runs.
			            if (actionId == EditorInfo.IME_ACTION_DONE) {
			            	imm.hideSoftInputFromWindow(phoneNumberEditText.getWindowToken(), 0);
			                String phoneNumber = phoneNumberEditText.getText().toString();
			                Bundle bundle = new Bundle();
			        		bundle.putString( "USER_PHONE_NUMBER"	 , phoneNumber );
			        		// The number is queued unvalidated under USER_PHONE_NUMBER, so an
			        		// empty field queues an empty string.
			        		MainMessagesQueue.initIfNeedAndAddQueueElement( new QueueElementObject( RequestType.GET_USER_ID_BY_PHONE , RequestAction.QUEUE_NO_ACTION , bundle ) , context );
			            }
			            return false;
			        }
			    });
		
		
		driverDetails  = (LinearLayout) findViewById(R.id.driver_details);
		driverDetailsMain = (LinearLayout) findViewById(R.id.driver_details1);
		phoneNumberOkBtn = (Button) findViewById(R.id.PhoneOK);
		phoneNumberOkBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // The OK button only hides the keyboard; the phone lookup is sent only from the
				 // keyboard's Done action.
				 imm.hideSoftInputFromWindow(phoneNumberEditText.getWindowToken(), 0);
			}
		});
		// Initialisation is asynchronous; the UK locale is applied in the callback only when the
		// engine did not report ERROR.
		textToSpeech=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
	         @Override
	         public void onInit(int status) {
	            if(status != TextToSpeech.ERROR)
	            	textToSpeech.setLanguage(Locale.UK);
	         }
	      });
		
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.onResume()");
		Utils.isAddCarButtonPressed = true;
		Utils.startBleScannerService(this);
		// Six actions reach the receiver: unit detection, the replayed add-car message, the
		// no-add-needed reply, the vehicle lookup result and two network failures.
		IntentFilter intentFilter = new IntentFilter( "MESSAGE_ADD_NEW_CAR_NEW" );
		intentFilter.addAction("MESSAGE_ADD_NEW_CAR");	// the replay below, for the server check
		intentFilter.addAction("MESSAGE_DONT_NEED_ADD_CAR");
		intentFilter.addAction( RequestAction.QUEUE_ACTION_GET_VEHICLES_BY_UNIT_ID_OR_VIN_RESULT.toString() );
		
		intentFilter.addAction( "ACTION_NETWORK_STATUS" );
		intentFilter.addAction( "ACTION_NO_INTERNET" );
		// From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps out of this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(statusReceiver, intentFilter);
		}
		// Map data captured while the screen was paused is replayed as MESSAGE_ADD_NEW_CAR. The
		// receiver must already be registered, which is why this comes after registerReceiver.
		if ( (Utils.MessageFromOBDPserviceMap != null) && !Utils.MessageFromOBDPserviceMap.isEmpty() ) {
		Intent intent = new Intent("MESSAGE_ADD_NEW_CAR");	
		context.sendBroadcast(intent);	
		}
		// A lookup result stored while paused is replayed the same way. The receiver clears
		// Utils.ifShowAddCarForm when it handles it, so it is not replayed twice.
		if ( Utils.ifShowAddCarForm != null ) {
			Intent intent = new Intent( RequestAction.QUEUE_ACTION_GET_VEHICLES_BY_UNIT_ID_OR_VIN_RESULT.toString() );
			intent.putExtra( "RESULT_EXTRA_IF_SHOW_ADD_CAR_FORM" , Utils.ifShowAddCarForm );
			sendBroadcast(intent);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The receiver is registered in every onResume, so it is removed in every onPause; what
		// arrives meanwhile is replayed by onResume.
		unregisterReceiver(statusReceiver);
	}
	
	/**
	 * A non-static inner class, so it can update the activity's views and call finish and
	 * startActivityForResult directly.
	 */
	private class AddCarTechRec extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Marks steps one to three done in one go, including the checkboxes, whether or not
			// the user tapped them.
			if (action.equals("MESSAGE_ADD_NEW_CAR_NEW")){
				firstStep.setBackgroundResource(R.drawable.panel_bg_done);
				tUnitConnected.setText("Yoti is installed");
				tUnitConnected.setTextColor(getResources().getColor( R.color.add_car_done_text_color ));
				cUnitConnected.setChecked(true);
				secondStep.setBackgroundResource(R.drawable.panel_bg_done);
				secondStep.setVisibility(LinearLayout.VISIBLE);
				cCarIsOn.setChecked(true);
				cCarIsOn.setVisibility(CheckBox.VISIBLE);
				tSetCarOn.setText("Green light is blinking");
				tSetCarOn.setTextColor(getResources().getColor( R.color.add_car_done_text_color ));
				tSetCarOn.setVisibility(TextView.VISIBLE);
				threadStep.setBackgroundResource(R.drawable.panel_bg_done);
				threadStep.setVisibility(LinearLayout.VISIBLE);
				tPressYoti.setVisibility(TextView.VISIBLE);
				tPressYoti.setTextColor(getResources().getColor( R.color.add_car_done_text_color ));
				// Unit ID, VIN and event type are read from the shared map without a null check
				// here, unlike the MESSAGE_ADD_NEW_CAR branch.
				CarUnitID = (String) Utils.MessageFromOBDPserviceMap.get( "CarUnitID" );
				VIN = (String) Utils.MessageFromOBDPserviceMap.get( "VIN" );
				EventType = (MessageDataType) Utils.MessageFromOBDPserviceMap.get( "EventType" );
				tPressYoti.setText("Yoti was detected UnitID - "+CarUnitID+"\nVIN - "+VIN);
				
				cUnitDtected.setVisibility(TextView.VISIBLE);
				cUnitDtected.setChecked(true);
				startDrivingTest.setVisibility(LinearLayout.VISIBLE);
				startDriving.setVisibility(TextView.VISIBLE);
				startDriving.setTextColor(getResources().getColor( R.color.add_car_done_text_color ));
				// Example: a TRIP_START event shows the movement message and sets
				// tripStartDetected. A later TRIP_END event then shows compatibility and the
				// driver-details panel. A TRIP_END with no prior start leaves the screen at the
				// drive-test step.
				if (EventType == MessageDataType.MESSAGE_TRIP_START) {
					startDriving.setText("Car movement was detected you can stop now");
					startDriving.setTextColor(getResources().getColor( R.color.add_car_done_text_color ));
					cStartDrivingDetected.setChecked(true);
					cStartDrivingDetected.setVisibility(CheckBox.VISIBLE);
					tripStartDetected = true;
				}
				if ((EventType == MessageDataType.MESSAGE_TRIP_END) && tripStartDetected) {
					startDriving.setText("Yoti is compatible to this car");
					startDriving.setTextColor(getResources().getColor( R.color.add_car_done_text_color ));
					cStartDrivingDetected.setChecked(true);
					cStartDrivingDetected.setVisibility(CheckBox.VISIBLE);
					tripStartDetected = false;
				    enterDriverDetails.setVisibility(TextView.VISIBLE);
				    phoneNumberOkBtn.setVisibility(Button.VISIBLE);
				    phoneNumberEditText.setVisibility(EditText.VISIBLE);
				    // The field is made focusable and the keyboard requested before the simulated
				    // tap that focuses it.
				    phoneNumberEditText.setFocusable(true);
				    imm.showSoftInput(phoneNumberEditText, InputMethodManager.SHOW_IMPLICIT);
				    // Simulate a tap so the phone number field takes focus
				    phoneNumberEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				    phoneNumberEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
				    driverDetails.setBackgroundResource(R.drawable.panel_bg_selected);
					driverDetails.setVisibility(LinearLayout.VISIBLE);
				    driverDetailsMain.setVisibility(LinearLayout.VISIBLE);
				}
			}else if ( action.equals( "MESSAGE_ADD_NEW_CAR" ) ) {
				// Get VIN and CarUnitID
				Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.OBDInstallationReceiver(): action: MESSAGE_ADD_NEW_CAR" );
				// The map is handled only when present and non-empty. It is nulled at the end, so
				// the onResume replay does not process the same data twice.
				if ( (Utils.MessageFromOBDPserviceMap != null) && !Utils.MessageFromOBDPserviceMap.isEmpty() ) {
					VIN = (String) Utils.MessageFromOBDPserviceMap.get( "VIN" );
					if ( !UtilsCommon.isEmpty( VIN ) ) {
						// Remove vehicles whose VIN is not empty
						Iterator<VehicleProfile> iterator = Utils.memberVehicles.iterator();
						while( iterator.hasNext() ) {
							VehicleProfile vehicleProfile = iterator.next();
							// Comparison is against the empty string; profiles with VIN exactly ""
							// are kept.
							if ( !vehicleProfile.VIN.equals( "" ) ) {
								iterator.remove();
							}
						}
					}
					CarUnitID = (String) Utils.MessageFromOBDPserviceMap.get( "CarUnitID" );
					// The casts unbox the map values, so isNoCan, isHasSniffingOdometer and
					// accumulatedOdometer must all be present with matching types.
					isNoCan 					= (boolean) Utils.MessageFromOBDPserviceMap.get( "isNoCan" );
					isHasSniffingOdometer 		= (boolean) Utils.MessageFromOBDPserviceMap.get( "isHasSniffingOdometer" );
					accumulatedOdometer 		= (int) Utils.MessageFromOBDPserviceMap.get( "accumulatedOdometer" );
					// Starts the server lookup using the VIN and unit ID just read from the map.
					Utils.getVehiclesFromServerByUnitIdAndVIN( VIN , CarUnitID , context );
					Utils.saveToLog(LogTypeEnum.DEBUG, "OBD INSTALL send to onReceive. isHasSniffingOdometer: " + isHasSniffingOdometer + " accumulatedOdometer: " + accumulatedOdometer );
					Utils.MessageFromOBDPserviceMap = null;
				}
				
			} else if ( action.equals( "MESSAGE_DONT_NEED_ADD_CAR" ) ) {
				Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.OBDInstallationReceiver(): action: MESSAGE_DONT_NEED_ADD_CAR" );
				// The screen closes only when the extra is present and false; a missing extra, or
				// true, leaves it open.
				if ( intent.hasExtra( "MESSAGE_IF_CAR_EXIST" ) && !intent.getBooleanExtra( "MESSAGE_IF_CAR_EXIST" , false ) ) {
					Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.OBDInstallationReceiver(): Utils.MESSAGE_IF_CAR_EXIST = false" );
					Toast.makeText(context, getString(R.string.the_car_is_exist), Toast.LENGTH_LONG).show();
					finish();
				}
			} else if ( action.equals( RequestAction.QUEUE_ACTION_GET_VEHICLES_BY_UNIT_ID_OR_VIN_RESULT.toString() ) ) {
				// True opens AddAnotherCar with every collected field; false or a missing extra
				// shows a toast and closes the screen.
				if ( intent.getBooleanExtra( "RESULT_EXTRA_IF_SHOW_ADD_CAR_FORM" , false ) ) {
					Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.OBDInstallationReceiver(): VIN: " + VIN );
					Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.OBDInstallationReceiver(): CarUnitID: " + CarUnitID );
					Intent intentAddCar = new Intent( AddCarThec.this , AddAnotherCar.class );
					intentAddCar.putExtra( "VIN" , VIN );
					intentAddCar.putExtra( "CarUnitID" , CarUnitID );
					intentAddCar.putExtra( "isNoCan" , isNoCan );
					intentAddCar.putExtra( "isHasSniffingOdometer" , isHasSniffingOdometer );
					intentAddCar.putExtra( "accumulatedOdometer" , accumulatedOdometer );
					Utils.saveToLog(LogTypeEnum.DEBUG, "OBD INSTALL send to AddAnotherCar. isHasSniffingOdometer: " + isHasSniffingOdometer + " accumulatedOdometer: "+ accumulatedOdometer );
					// Extra isFillData set to true alongside the collected unit fields.
					intentAddCar.putExtra("isFillData" , true);
					startActivityForResult( intentAddCar , NEW_CAR_DEFINITION );
				} else {
					Toast.makeText(context, getString(R.string.message_vin_added_ok), Toast.LENGTH_LONG).show();
					finish();
				}
				// Cleared in both branches so a later onResume does not replay a result that was
				// already handled.
				Utils.ifShowAddCarForm = null;
			} else if ( action.equals( "ACTION_NETWORK_STATUS" ) ) {
				// The default is false, so a broadcast without the extra counts as offline and
				// closes the screen behind the error dialog.
				boolean currentNetworkStatus = intent.getBooleanExtra( "EXTRA_NETWORK_STATUS" , false );
				intent.getStringExtra( "EXTRA_NETWORK_STATUS_URL" );
				if ( !currentNetworkStatus ) {
					Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.OBDInstallationReceiver(): ACTION_NETWORK_STATUS: " + currentNetworkStatus );
					Utils.showErrorDialog( context , getString(R.string.common_error) , getString(R.string.internet_error) );
					finish();
				}
			}  else if (action.equals("ACTION_NO_INTERNET")) {
				Utils.saveToLog(LogTypeEnum.DEBUG, "OBDInstallationActivity.OBDInstallationReceiver(): ACTION_NO_INTERNET" );
				// Unlike ACTION_NETWORK_STATUS, this action always shows the error and finishes,
				// with no extra checked.
				Utils.showErrorDialog(context , getString(R.string.common_error) , getString(R.string.internet_error));
				finish();
			} 
		}
		
	} 

}
