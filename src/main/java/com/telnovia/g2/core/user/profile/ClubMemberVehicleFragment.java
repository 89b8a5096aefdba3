/*
 * Shows the member's vehicles as a list of cards and lets the user edit each one's insurance and
 * test expiration dates, manual odometer reading and photo, open the car edit screen, or ask for
 * the car to be deleted. The adapter's getCount reloads the vehicles from SQLite into the shared
 * Utils.memberVehicles list, and every row, dialog and callback indexes that list by row position.
 * Edits are written to the local database and sent as requests through MainMessagesQueue. Results
 * for deletions and image updates come back as broadcasts to a receiver that is registered only
 * between onResume and onPause. A photo change runs from the chooser dialog through the camera or
 * gallery activity into onActivityResult, with selectetGIDforPhoto carrying the vehicle ID across
 * those calls.
 */
package com.telnovia.g2.core.user.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovia.g2.core.AddAnotherCar.AddAnotherCar;
import com.telnovia.g2.core.FileSystem;
import com.telnovia.g2.core.MainMessagesQueue;
import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.sqLite.TripHistoryDAO;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ClubMemberVehicleFragment extends Fragment {

	/**
	 * Set from the container in onCreateView and used for inflation, dialogs, DAO calls and queue
	 * requests; it stays null until onCreateView has run.
	 */
	Context context =null;
	/**
	 * Bound to listOfVins; onActivityResult swaps in a new instance after the edit screen returns,
	 * so every refresh goes through this field to reach the adapter that is current.
	 */
	private VinsListAdapter myListAdapter = null;
	ListView listOfVins =null;	
	/**
	 * Overwritten with the ID of each row as getView binds it, so after a layout pass it holds the
	 * ID of the last bound row; DownloadImageTask keeps its own copy.
	 */
	String currentGID = "";
	/**
	 * Built and rooted in onCreateView; getView reads vehicle directories through it and
	 * DownloadImageTask writes downloaded images through it.
	 */
	FileSystem fileSystem = null;
	/**
	 * Registered in onResume and unregistered in onPause, so delete and image results are handled
	 * only while the fragment is resumed.
	 */
	private VINMoveToArchiveReceiver VINMoveToArchiveReceiver = new VINMoveToArchiveReceiver();	
	String[] deletedVINs = null; 
	/**
	 * Reassigned to the current row's label on each getView call.
	 */
	private TextView txtNoComputerComm = null;			
	ImageView ivOdometerUpdate = null;
	ImageView btnRemoveCar = null; 
	LinearLayout tvOdometrLayout = null;
	TextView tvOdometrLabel = null;
	TextView tvOdometrData = null;
	/**
	 * ID of the vehicle whose photo is being replaced. It is set when a row image is tapped and
	 * read later by onActivityResult, doSaveCarImageToFile and the image branch of the receiver,
	 * so it must not change while the camera or gallery activity is open.
	 */
	String selectetGIDforPhoto = "";
	int count = 0;
	/**
	 * Holds the image view of the row bound most recently; onActivityResult uses its current width
	 * and height as the target size when resizing a new photo.
	 */
	ImageView ivVehicle = null;
	
	/**
	 * Request code for the AddAnotherCar screen; its result rebuilds the adapter.
	 */
	public static final int FILL_CAR_DATA_RESULT = 2;
	
	/**
	 * Both fields are reassigned for each row in getView, so when a date callback runs they point
	 * at the row bound last; the list refresh after a date change redraws every visible row from
	 * Utils.memberVehicles.
	 */
	private TextView etInsurance;
	private TextView etTest;
	private ImageButton imageButtonInsurance;
	private ImageButton imageButtonTest;
	/**
	 * Filled with today's date on each getView call. Day, zero-based month (as Calendar returns
	 * it) and year are the initial values for both date picker dialogs.
	 */
	private Calendar cal;
	private int day;
	private int month;
	private int year;
	private String vehicleImageStr;
	/**
	 * Request codes that tell camera and gallery results apart in onActivityResult; they must
	 * differ from each other and from FILL_CAR_DATA_RESULT.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int SELECT_PHOTO = 100;
	
    final Handler myHandler = new Handler();
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// attachToRoot is false because the Fragment adds the returned view to the container
		// itself.
		View rootView = inflater.inflate(R.layout.club_member_vehicle_fragment, container, false);	
		// The context comes from the container, so the fragment must be placed in a container view
		// for this to work.
		context = container.getContext();		
		
		listOfVins=(ListView)rootView.findViewById(R.id.listOfVins);
		myListAdapter = new VinsListAdapter(context);
		fileSystem = new FileSystem(context);
		// The root path is initialised here because getView looks up vehicle directories through
		// this instance.
		fileSystem.initRootPath();

		return rootView;
	}
	
	@Override
	public void onActivityCreated( @Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setting the adapter once the views exist triggers the first getCount, which loads the
		// vehicles from the database into Utils.memberVehicles before any getView runs.
		listOfVins.setAdapter(myListAdapter);
		ClubMemberContract tempCLM = Utils.memberProfileObject;
	}

	/**
	 * This method sending message to remove car with VIN from MEMBER CLUB 
	 * @param vehicleProfile
	 */
	private void getVINtoMoveToArchive(VehicleProfile vehicleProfile){	
		try {
			Utils.saveToLog(LogTypeEnum.DEBUG, "Starting ClubMemberVehicleFragment.getVINtoMoveToArchive() for VIN: "+vehicleProfile.VIN);

			/**set message to QUEUE and start remove VIN service and broadcast**/
			Bundle mBundle = new Bundle();
			// Only the server ID and plate go into the request. The result action given to the
			// queue element is the one the receiver filters for, and the receiver compares its
			// archived-vehicle extra with profile IDs.
			mBundle.putString("VehicleID_TO_ARCHIVE_EXTRA", vehicleProfile.ID);
			mBundle.putString("PLATE_TO_ARCHIVE_EXTRA", vehicleProfile.LicensePlate);
			MainMessagesQueue.initIfNeedAndAddQueueElement(new QueueElementObject(RequestType.DELETE_VEHICLE, RequestAction.QUEUE_ACTION_DELETE_VEHICLE_RESULT, mBundle), context);
					
		} catch (Exception e) {
			// A failure to enqueue is only logged; the row stays because rows are removed only in
			// the receiver, on a successful result.
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in ClubMemberVehicleFragment.getVINtoMoveToArchive(): " + e.getMessage());
		}
		}

    /**
     * Writes the in-memory expiration date(s) of the vehicle at position to the local database,
     * each shifted by the default zone's offset, then queues one update request that carries only
     * the vehicle ID. Callers first store the new date on Utils.memberVehicles, and this method
     * reads it back from there. The position must index that list and the selected date must be
     * set.
     */
    private void updateVehicleTestAndInsurance(final int position, final boolean isInsurance, final boolean isTest, final Context context) { 
    	if(isInsurance){
			Date insuranceDate = Utils.memberVehicles.get(position).InsuranceExpirationDate;
    		TimeZone tz = TimeZone.getDefault();
    		long milliseconds = insuranceDate.getTime();
    		int offsetFromUTC = tz.getOffset(milliseconds);
    		// Adds the zone offset in effect at that instant. With the default zone at UTC+3,
    		// 10,800,000 ms are added, so 00:00 local (21:00 UTC the day before) is stored as
    		// 00:00 UTC on the same calendar day. Only the database copy is shifted; the in-memory
    		// Date is unchanged.
    		milliseconds += offsetFromUTC;
			Date insuranceDateInGMT = new Date(milliseconds);			
    		VehicleProfileDAO.updateVehicleProfileInsuranceExpirationDate(Utils.memberVehicles.get(position).ID, insuranceDateInGMT,context);
    	}
    	if(isTest){
			Date testDate = Utils.memberVehicles.get(position).TestExpirationDate;
    		TimeZone tz = TimeZone.getDefault();
    		long milliseconds = testDate.getTime();
    		// Same shift as for insurance, using the offset at the test date itself, so a date on
    		// the other side of a daylight-saving change gets its own offset.
    		int offsetFromUTC = tz.getOffset(milliseconds);
    		milliseconds += offsetFromUTC;
			Date testDateGMT = new Date(milliseconds);			
    		VehicleProfileDAO.updateVehicleProfileTestExpirationDate(Utils.memberVehicles.get(position).ID, testDateGMT,context);
    	}

    	try {
			Utils.saveToLog(LogTypeEnum.DEBUG, "Starting ClubMemberVehicleFragment.updateVehicleTestAndInsurance() for VIN: "+Utils.memberVehicles.get(position).VIN);
			/**set message to QUEUE and start service to update vehicle insurance and test**/			
			Bundle mBundle = new Bundle();
			// The dates were written to the database above, before the request is queued; the
			// request itself carries only the vehicle ID.
			mBundle.putString("VIN_TEST_AND_INSURANCE_EXTRA", Utils.memberVehicles.get(position).ID);		
			// This fragment registers no receiver for this request's result.
			MainMessagesQueue.initIfNeedAndAddQueueElement(new QueueElementObject(RequestType.UPDATE_INSURANCE_OR_TEST, RequestAction.QUEUE_NO_ACTION, mBundle), context);
			
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in ClubMemberVehicleFragment.getVINtoMoveToArchive(): " + e.getMessage());
		}		
		
	}  
		
	/**
	 * Parses the entered text before changing anything. Input that is not a valid int, such as
	 * "12a" or a value beyond the int range, throws NumberFormatException before any state
	 * changes, and the exception reaches the odometer dialog. A value such as "-5" parses and is
	 * stored. On success the method sets the in-memory mileage, flags a manual update in Utils,
	 * writes the mileage and the hardware-odometer flag to the database, queues an UPDATE_ODOMETER
	 * request with ID, VIN and unit ID, and then asks the server for a fresh vehicle list.
	 */
	private void updateOdometr(int position, String newOdometr) {
		Utils.memberVehicles.get(position).vehicleDetailsPreventiveContract.TripsMiles = Integer.parseInt(newOdometr);
		Utils.NewMenualMilesUpdate = true;
		Utils.ManualLastUpdate = Utils.memberVehicles.get(position).vehicleDetailsPreventiveContract.TripsMiles;	
		VehicleProfileDAO.updateVehicleProfileMileage(Utils.memberVehicles.get(position).ID,Utils.memberVehicles.get(position).VIN, Utils.memberVehicles.get(position).CarUnitID, Integer.parseInt(newOdometr), context);
		VehicleProfileDAO.updateVehicleProfileHWOdometerUpdate(Utils.memberVehicles.get(position).ID,Utils.memberVehicles.get(position).VIN, Utils.memberVehicles.get(position).CarUnitID,true, context);
		
  		Bundle mBundle = new Bundle();
		mBundle.putString("GID_ODOMETER_UPDATE_EXTRA", Utils.memberVehicles.get(position).ID);			
		mBundle.putString("VIN_ODOMETER_UPDATE_EXTRA", Utils.memberVehicles.get(position).VIN);
		mBundle.putString("UnitID_ODOMETER_UPDATE_EXTRA", Utils.memberVehicles.get(position).CarUnitID);
		MainMessagesQueue.initIfNeedAndAddQueueElement(new QueueElementObject(RequestType.UPDATE_ODOMETER, RequestAction.QUEUE_NO_ACTION, mBundle), context);		

  		// Runs last, so the server reload starts only after the local database and the queue
  		// already hold the new reading.
  		Utils.getMemberVehiclesFromServer(context);
	
	}
	
	
	/**
	 * Binds one vehicle_ticket row for each entry of Utils.memberVehicles. getItem and getItemId
	 * return nothing useful, so the row index into that list is the only link between a row and
	 * its vehicle.
	 */
	public class VinsListAdapter extends BaseAdapter{
	    
	    Context mContext;

	    public VinsListAdapter (Context context){
	        mContext=context;
	    }

	    @Override
	    public int getCount() {
			// Each call reloads from the database and, when the DAO returns a list, replaces
			// Utils.memberVehicles with it, so in-memory edits that were not written to the
			// database are lost. If the DAO returns null the current list is kept; if both are
			// null the count is 0.
			ArrayList<VehicleProfile> tempVehicles = VehicleProfileDAO.loadListVehicleProfilesFromDB(mContext);	//get Vehicles from DB

			if (tempVehicles != null){

				Utils.memberVehicles = tempVehicles;
				return tempVehicles.size();
			}else if (Utils.memberVehicles != null){

				return Utils.memberVehicles.size();
			}else {

				return 0;
			}

		
	    }

	    @Override
	    public Object getItem(int position) {
	    	return null;        
	    }

	    @Override
	    public long getItemId(int position) {
	        return 0;
	    }
	 
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        // convertView is reused when given, so every view, text and listener below is set
	        // again on each bind; anything left unset would keep the previous vehicle's values and
	        // position.
	        View row = convertView;
	        if (row == null) {
	            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = vi.inflate(R.layout.vehicle_ticket, null);
	        }
	     
	        ImageView yotiImage = (ImageView)row.findViewById(R.id.imageYoti);
	        
	        // The unit ID icon is shown only when CarUnitID is non-empty and not the string "0".
	        // Its dialog shows the ID read-only by hiding the input field of the shared
	        // dialog_with_input layout and showing the data text instead.
	        if(!UtilsCommon.isEmpty(Utils.memberVehicles.get(position).CarUnitID) && !Utils.memberVehicles.get(position).CarUnitID.equals("0")){
		        yotiImage.setVisibility(View.VISIBLE);
		        yotiImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
                        View promptsView = LayoutInflater.from(context).inflate(R.layout.dialog_with_input, null);
                        				
                        final TextView dialogTitle = (TextView)promptsView.findViewById(R.id.textView1);          			
                        dialogTitle.setText(getString(R.string.yoti_dialog_title));
                        final EditText editText = (EditText)promptsView.findViewById(R.id.editTextDialogUserInput);
                        editText.setVisibility(View.GONE);
                        final TextView dialogData = (TextView)promptsView.findViewById(R.id.textViewData);
                        dialogData.setVisibility(View.VISIBLE);
                        dialogData.setText(Utils.memberVehicles.get(position).CarUnitID);
                        
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setView(promptsView);

                        alertDialogBuilder
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.odometer_negative_btn),new DialogInterface.OnClickListener() 
                                {
                                    public void onClick(DialogInterface dialog,int id) 
                                    {
                                        dialog.cancel();
                                    }
                                });

                        alertDialogBuilder.create().show();
					}
				});
	        }else{
	        	yotiImage.setVisibility(View.INVISIBLE);
	        }
	        
			txtNoComputerComm = (TextView) row.findViewById(R.id.txtNoComputerComm);

	        
	        // IsNoCan chooses between the disabled and enabled computer-communication text.
	        if (Utils.memberVehicles.get(position).IsNoCan ) {
	        	txtNoComputerComm.setText(getString(R.string.add_new_car_computer_comm_disabled));
	        }
	        else {
	        	txtNoComputerComm.setText(getString(R.string.add_new_car_computer_comm_enabled));
	        }			
	        
	        TextView tvHeaderMakeAndYear= (TextView) row.findViewById(R.id.tvHeaderMakeAndYear);
			TextView tvVIN= (TextView) row.findViewById(R.id.tvVIN);
			TextView tvVehiclePlate = (TextView) row.findViewById(R.id.tvVehiclePlate);
			TextView tvVehicleMake = (TextView) row.findViewById(R.id.tvVehicleMake);
			TextView tvVehicleModel = (TextView) row.findViewById(R.id.tvVehicleModel);
			TextView tvVehicleYear = (TextView) row.findViewById(R.id.tvVehicleYear);
			TextView tvVehiclePlateLabel = (TextView) row.findViewById(R.id.tvVehiclePlateLabel);
			TextView tvVehicleMakeLabel = (TextView) row.findViewById(R.id.tvVehicleMakeLabel);
			TextView tvVehicleModelLabel = (TextView) row.findViewById(R.id.tvVehicleModelLabel);
			TextView tvVehicleYearLabel = (TextView) row.findViewById(R.id.tvVehicleYearLabel);
			ivVehicle = (ImageView) row.findViewById(R.id.ivVehicle);
			TextView tvNextRecomServDataDistance = (TextView) row.findViewById(R.id.tvNextRecomServDataDistance);
			TextView tvNextRecomServDataDate = (TextView) row.findViewById(R.id.tvNextRecomServDataDate);
			TextView tvNextPlanServLabelDistance= (TextView) row.findViewById(R.id.tvNextPlanServLabelDistance);
			etInsurance = (TextView) row.findViewById(R.id.tvInsuranceExpirationDate);
			etTest = (TextView) row.findViewById(R.id.tvVehicleTestExpirationDate);
			
			tvHeaderMakeAndYear.setText(Utils.memberVehicles.get(position).OEM + " " + Utils.memberVehicles.get(position).Year);
			tvVIN.setText(Utils.memberVehicles.get(position).VIN);
			// Set here and used below for the image tag, the directory lookup and the download
			// task of this row.
			currentGID = Utils.memberVehicles.get(position).ID;
			
			// Plate, make, model and year each turn their label red when the value is empty; the
			// value itself is shown as it is.
			if(UtilsCommon.isEmpty(Utils.memberVehicles.get(position).LicensePlate)){
				tvVehiclePlateLabel.setTextColor(Color.RED);
			} else {
				tvVehiclePlateLabel.setTextColor(getResources().getColor(R.color.ListTextColor));
			}
			tvVehiclePlate.setText(Utils.memberVehicles.get(position).LicensePlate);
			
			if(UtilsCommon.isEmpty(Utils.memberVehicles.get(position).OEM)){
				tvVehicleMakeLabel.setTextColor(Color.RED);
			} else {
				tvVehicleMakeLabel.setTextColor(getResources().getColor(R.color.ListTextColor));
			}			
			tvVehicleMake.setText(Utils.memberVehicles.get(position).OEM);			
		
			if(UtilsCommon.isEmpty(Utils.memberVehicles.get(position).Model)){				
				tvVehicleModelLabel.setTextColor(Color.RED);
			} else {
				tvVehicleModelLabel.setTextColor(getResources().getColor(R.color.ListTextColor));
			}
			tvVehicleModel.setText(Utils.memberVehicles.get(position).Model);
						
			if(UtilsCommon.isEmpty(Utils.memberVehicles.get(position).Year)){				
				tvVehicleYearLabel.setTextColor(Color.RED);
			} else {
				tvVehicleYearLabel.setTextColor(getResources().getColor(R.color.ListTextColor));
			}
			tvVehicleYear.setText(Utils.memberVehicles.get(position).Year);
		
			String DISTANCE_UNIT = null;
			// The unit preference defaults to kilometres when unset. The unit only changes the
			// suffix; the numbers are shown as stored.
			if (Utils.getPreferences_Boolean(context, "KEY_DISTANCE_UNIT_KM", true)){
				DISTANCE_UNIT  = getString(R.string.km);
			}
			else {
				DISTANCE_UNIT  = getString(R.string.miles);
			}
              
    		// A distance of 0 or less shows the N/A text here, while the planned-service line
    		// below prints the raw value, for example "0 km".
    		if(Utils.memberVehicles.get(position).vehicleDetailsPreventiveContract.CalculatedNextServiceDistance>0){
        		tvNextRecomServDataDistance.setText(Utils.memberVehicles.get(position).vehicleDetailsPreventiveContract.CalculatedNextServiceDistance + " " + DISTANCE_UNIT);
        	}else{
        		tvNextRecomServDataDistance.setText(getString(R.string.common_na));}

			// One formatter per row serves the next-service, insurance and test dates.
			DateFormat df = Utils.getDateFormatByCountryIDByTelephonyManager(mContext);
			// The date counts as missing when it is null or when its toString is empty.
			if (Utils.memberVehicles.get(position).vehicleDetailsPreventiveContract.CalculatedNextServiceDate==null || Utils.memberVehicles.get(position).vehicleDetailsPreventiveContract.CalculatedNextServiceDate.toString().isEmpty()){
				tvNextRecomServDataDate.setText(getString(R.string.common_na));}			
			else {
				long nextServiceDateTime = Utils.memberVehicles.get(position).vehicleDetailsPreventiveContract.CalculatedNextServiceDate.getTime();
				tvNextRecomServDataDate.setText(df.format(nextServiceDateTime));
			}		
		int nextPlanServ =0;		
		nextPlanServ = Utils.memberVehicles.get(position).vehicleDetailsPreventiveContract.CalculatedNextServiceDistance;
		tvNextPlanServLabelDistance.setText(getString(R.string.next_planed_service)+": "+nextPlanServ+" "+DISTANCE_UNIT);
		
		Date insuranceDate = Utils.memberVehicles.get(position).InsuranceExpirationDate;
		// A missing insurance or test date shows the default_emergency_contact_txt string.
		String insuranceDateStr = getString(R.string.default_emergency_contact_txt);
		if (insuranceDate != null) {
			insuranceDateStr = df.format(insuranceDate);
		} 
		
		Date testDate = Utils.memberVehicles.get(position).TestExpirationDate;
		String testDateStr = getString(R.string.default_emergency_contact_txt);
		if (testDate != null) {
			testDateStr = df.format(testDate);
		}
						
			etInsurance.setText(insuranceDateStr);			
			etTest.setText(testDateStr);			


			// The default image and the tag are set first, so a recycled view never keeps another
			// vehicle's bitmap, and the tag lets a late download check that the view still belongs
			// to this vehicle.
			ivVehicle.setImageResource(R.drawable.vehicle_default_image);
			ivVehicle.setTag(currentGID);
			
			// Image sources in order: the <ID>.png file in the vehicle's directory, then a
			// download from the Image URL, then the default. When the directory lookup returns
			// null, the default set above stays.
			File vinDirectory = fileSystem.getVINDirectory(currentGID);
			if (vinDirectory != null) {
				String vinImagePath = vinDirectory.getPath() + "/" + currentGID + ".png";				
				File vinImage = new File(vinImagePath);
				if (vinImage.exists()) {
					Bitmap vinImageBM = Utils.readBitmapFromFile(vinImagePath);
					if (vinImageBM != null && ivVehicle != null)
						ivVehicle.setImageBitmap(vinImageBM);					
				}else{
					String imageUrl = Utils.memberVehicles.get(position).Image;
					if (imageUrl != null && !imageUrl.equals("")){
						ImageView tempImageView = ivVehicle;
						// The download runs off the UI thread, and its result is also written to
						// the same PNG path, so later binds load it from disk instead of
						// downloading it again.
						new DownloadImageTask(tempImageView, currentGID)
								.execute(imageUrl);
					}else{
						ivVehicle.setImageResource(R.drawable.vehicle_default_image);
					}					}
			}
						
			ivVehicle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					// Records which vehicle the photo is for before the chooser opens, because the
					// result arrives later in onActivityResult with no row position.
					selectetGIDforPhoto = Utils.memberVehicles.get(position).ID;
					doSelectVehicleImage();	
				}
			});
			
			// Taken at bind time, so the pickers open at today's date as of the last bind, not at
			// the stored expiration date.
			cal = Calendar.getInstance();
			day = cal.get(Calendar.DAY_OF_MONTH);
			month = cal.get(Calendar.MONTH);
			year = cal.get(Calendar.YEAR);

			imageButtonInsurance = (ImageButton) row.findViewById(R.id.imageButtonInsurance);
			etInsurance.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// On a picked date, the text is built from the picker values and parsed back
					// with the country date format, stored on the profile, shown, saved in
					// preferences under KEY_INSURANCE_DATE plus the VIN, and written to the
					// database, and then the list is refreshed. If parsing fails, the profile
					// keeps its previous date, but the text, preference and database steps still
					// run.
					DatePickerDialog.OnDateSetListener insuranceDatepickerListener = new DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(DatePicker view, int year, int month,
								int day) {
							String uiDate = Utils.bildStringDateFromPicker(day, month, year, mContext);
							SimpleDateFormat dateFormat = Utils.getDateFormatByCountryIDByTelephonyManager(context);
							
							try {
								Date insuranceDate = dateFormat.parse(uiDate);
								
								// move the picked day 15 hours forward
					    		long milliseconds = insuranceDate.getTime() + 54000000L;
								Date insuranceDateInGMT = new Date(milliseconds);
								
								Utils.memberVehicles.get(position).InsuranceExpirationDate = insuranceDateInGMT;						
								
							} catch (ParseException e) {
								Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION  ClubMemberVehicleFragment onDateSet() insuranceDate: " + e.getMessage());
							}
							
							etInsurance.setText(uiDate);
							Utils.setPreferences_String(mContext, "KEY_INSURANCE_DATE"+Utils.memberVehicles.get(position).VIN, uiDate);
							
							etInsurance.refreshDrawableState();
							// Must follow the assignment above, because
							// updateVehicleTestAndInsurance reads the date back from
							// Utils.memberVehicles.
							updateVehicleTestAndInsurance(position, true, false, context);												
							listOfVins.refreshDrawableState();
							// The refresh calls getCount, which reloads the list from the database
							// that was just updated.
							myListAdapter.notifyDataSetChanged();
						}
					};
					
					DatePickerDialog dateDialog = new DatePickerDialog(context, insuranceDatepickerListener, year, month, day);
					dateDialog.show();
				}
				});
			
			imageButtonTest = (ImageButton) row.findViewById(R.id.imageButtonTest);
			etTest.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Same sequence as the insurance picker, using KEY_TEST_DATE plus the VIN and
					// the test expiration field.
					DatePickerDialog.OnDateSetListener testDatepickerListener = new DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(DatePicker view, int year, int month,
								int day) {
							String uiDate = Utils.bildStringDateFromPicker(day, month, year, mContext);
							SimpleDateFormat dateFormat = Utils.getDateFormatByCountryIDByTelephonyManager(context);
							try {
								Date testDate = dateFormat.parse(uiDate);
								
								// move the picked day 15 hours forward
					    		long milliseconds = testDate.getTime() + 54000000L;
								Date testDateInGMT = new Date(milliseconds);
								
								Utils.memberVehicles.get(position).TestExpirationDate = testDateInGMT;						
								
							} catch (ParseException e) {
								Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION  ClubMemberVehicleFragment onDateSet() testDate: " + e.getMessage());
							}
							
							etTest.setText(uiDate);
							Utils.setPreferences_String(mContext, "KEY_TEST_DATE"+Utils.memberVehicles.get(position).VIN, uiDate);
							updateVehicleTestAndInsurance(position, false, true, context);
							etTest.refreshDrawableState();							
							listOfVins.refreshDrawableState();
							myListAdapter.notifyDataSetChanged();
														
						}
						};
						
						DatePickerDialog dateDialog = new DatePickerDialog(context, testDatepickerListener, year, month, day);
						dateDialog.show();
								
				}
				});
			
							
			
			tvOdometrLayout = (LinearLayout) row.findViewById(R.id.tvOdometrLayout);
			// The layout is hidden for vehicles without a sniffing odometer and shown otherwise.
			if(tvOdometrLayout != null){
				if(!Utils.memberVehicles.get(position).IsHasSniffingOdometer){
					tvOdometrLayout.setVisibility(View.GONE);	
				} else {
					tvOdometrLayout.setVisibility(View.VISIBLE);
				}
			}
				
			
			tvOdometrLabel = (TextView) row.findViewById(R.id.tvOdometrLabel);
			
			tvOdometrData = (TextView) row.findViewById(R.id.tvOdometrData);
			ivOdometerUpdate = (ImageView) row.findViewById(R.id.ivOdometerUpdate);				
			// Shows TripsMiles with the unit suffix; tapping it opens the manual odometer dialog.
			tvOdometrData.setText(Utils.memberVehicles.get(position).vehicleDetailsPreventiveContract.TripsMiles + " " + DISTANCE_UNIT);
			tvOdometrData.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// get dialog_with_input view
					final View promptsView = LayoutInflater.from(context).inflate(R.layout.dialog_with_input, null);

					// set dialog_with_input to alertdialog builder
					AlertDialog.Builder odometerDialog = new AlertDialog.Builder(context);
					odometerDialog.setView(promptsView);

					odometerDialog
							.setCancelable(false)
							.setPositiveButton(getString(R.string.odometer_positive_btn),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
										}
									})
							.setNegativeButton(getString(R.string.odometer_negative_btn),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											dialog.cancel();
										}
									});

					// create alert dialog
					final AlertDialog alertDialog = odometerDialog.create();
					// Asks for the soft keyboard as soon as the dialog window appears, so the
					// reading can be typed at once.
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

					// show it
					alertDialog.show();
	
					// override the positive button after show so the dialog stays open on empty input
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							String odometer = ((EditText) promptsView.findViewById(R.id.editTextDialogUserInput)).getText().toString();
							// Empty text keeps the dialog open. Any other text goes to
							// updateOdometr, where non-numeric or out-of-int-range input throws
							// NumberFormatException, which keeps the dialog open.
							if(!odometer.equals("")){
								try {
									updateOdometr(position,odometer);	
									alertDialog.cancel();
								} catch (NumberFormatException e) {
									Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in ClubMemberVehicleFragment odometer input: " + e.getMessage());
								}
							}
							
						}
					});					
				}
			});			
			
			btnRemoveCar = (ImageView) row.findViewById(R.id.btnRemoveCar);
			
			btnRemoveCar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The positive button only queues the deletion request; the row goes away
					// later, when the receiver gets a successful result. The negative button only
					// dismisses the dialog.
					final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
			        alertDialog.setTitle(getString(R.string.member_profile_remove_vin_dialog_title));
			        alertDialog.setMessage(getString(R.string.member_profile_remove_vin_dialog_message));
			
			        alertDialog.setButton(getString(R.string.member_profile_remove_vin_dialog_yes), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
        					getVINtoMoveToArchive(Utils.memberVehicles.get(position));				        				
			            }
			        });
			
			        alertDialog.setButton2(getString(R.string.member_profile_remove_vin_dialog_no), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	alertDialog.dismiss();
			            }
			        });
			        alertDialog.show();
			        
				}
			});

			// Tapping the left block opens AddAnotherCar in fill-data mode for this vehicle; its
			// return arrives as FILL_CAR_DATA_RESULT, which rebuilds the adapter.
			LinearLayout leftVerticalLinearLayout = (LinearLayout) row.findViewById(R.id.LinearLayoutVerticalLeft);
			leftVerticalLinearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					if("000000000000000".equals(Utils.memberVehicles.get(position).ID)){
					}
					else {
						Intent myIntent = new Intent(context, AddAnotherCar.class);
						myIntent.putExtra("VIN", Utils.memberVehicles.get(position).VIN);
						myIntent.putExtra("CarUnitID", Utils.memberVehicles.get(position).CarUnitID);
						myIntent.putExtra("isNoCan", Utils.memberVehicles.get(position).IsNoCan);
						myIntent.putExtra("isHasSniffingOdometer", false);
						myIntent.putExtra("isFillData", true);
						startActivityForResult(myIntent,FILL_CAR_DATA_RESULT);				
					}
					}
			});

			
			
	        return row;
	    }


	}

	
	@Override
	public void onResume() {
		super.onResume();
		// One receiver handles both result actions. Registering here pairs with unregistering in
		// onPause, so broadcasts sent while the fragment is paused are not handled here.
		IntentFilter intentFilter = new IntentFilter(RequestAction.QUEUE_ACTION_DELETE_VEHICLE_RESULT.toString());   
		intentFilter.addAction(RequestAction.QUEUE_ACTION_UPDATE_VEHICLE_IMAGE_RESULT.toString());
		getActivity().registerReceiver(VINMoveToArchiveReceiver, intentFilter);		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the catch keeps onPause from failing in that case.
		try{
			if (VINMoveToArchiveReceiver != null){
				getActivity().unregisterReceiver(VINMoveToArchiveReceiver);
			}
		} catch (Exception e){
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION  ClubMemberVehicleFragment.onPause(): " + e.getMessage());
		}	
	}	

	/**
	 * Decodes a base64 image string, with or without a data URI header, into a Bitmap, and returns
	 * null when decoding fails.
	 */
	private Bitmap stringToBitmap(String imageString) {
		Bitmap bitmap = null;
		try {
			// strip the data URI prefix before decoding
			byte[] decodedBytes = Base64.decode(imageString.substring(imageString.indexOf("base64,") + 7).getBytes(), Base64.NO_WRAP);
			// decodeByteArray returns null when the bytes are not an image; bad base64 throws,
			// which is caught and also leaves null.
			bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION  ClubMemberVehicleFragment.stringToBitmap(): " + e.getMessage());
			e.printStackTrace();
		}
		return bitmap;
	}
	
/**
 * Handles both queue result actions registered in onResume. A successful delete removes the
 * vehicle from memory, the database and its trip history, then redraws the list. An image result
 * may clear the Image of the vehicle named by selectetGIDforPhoto.
 */
private class VINMoveToArchiveReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null){
				if (action.equals(RequestAction.QUEUE_ACTION_DELETE_VEHICLE_RESULT.toString())){
					Utils.saveToLog(LogTypeEnum.DEBUG, "ClubMemberVehicleFragment.VINMoveToArchiveReceiver().onReceive() action: " + action);
					// Matched against each profile's ID, the same value that was sent as
					// VehicleID_TO_ARCHIVE_EXTRA.
					String vinArchived = intent.getStringExtra("EXTRA_KEY_ARCHIVED_VEHICLE");
					String plateArchived = intent.getStringExtra("EXTRA_KEY_ARCHIVED_PLATE");

					boolean isSuccess = intent.getBooleanExtra("QUEUE_MESSAGE_RESULT", false);
					if (isSuccess){
						for (VehicleProfile tempVP : Utils.memberVehicles) {
							if (tempVP.ID.equals(vinArchived)){
								Toast.makeText(context, " Car: "+tempVP.OEM +" "+tempVP.LicensePlate +" was DELETED", Toast.LENGTH_LONG).show();
								// The break after remove is required: for an ArrayList such as the
								// one getCount loads, the for-each iterator would throw
								// ConcurrentModificationException on its next step after the list
								// is modified.
								Utils.memberVehicles.remove(tempVP);
								// Only the ID is passed to identify the vehicle row; its trips are
								// deleted by the same ID right after.
								VehicleProfileDAO.deleteVehicleFromSQLiteDB(null,null,tempVP.ID, context);
								TripHistoryDAO.deleteAllTripsByVehicleIdFromSQLiteDB(tempVP.ID, context);

								break;

							}
						}
						// Beacon mode is re-evaluated after the removal, then the list redraws;
						// getCount reloads from the database, which no longer has the vehicle.
						Utils.setApplicationBeaconModeIfNeeded(context);
						listOfVins.refreshDrawableState();
						myListAdapter.notifyDataSetChanged();
						Utils.saveToLog(LogTypeEnum.DEBUG, "ClubMemberVehicleFragment.VINMoveToArchiveReceiver " + vinArchived + "deleted successful");		        						
					} else{							
						// On failure, the toast names the plate from the broadcast and nothing is
						// removed.
						Toast.makeText(context, " Car: " + plateArchived + " NOT DELETED: ", Toast.LENGTH_LONG).show();
						Utils.saveToLog(LogTypeEnum.DEBUG, "ClubMemberVehicleFragment.VINMoveToArchiveReceiver " + vinArchived + " GeneratedID NOT DELETED");
					}
				} else if (action.equals(RequestAction.QUEUE_ACTION_UPDATE_VEHICLE_IMAGE_RESULT.toString())){
					Utils.saveToLog(LogTypeEnum.DEBUG, "ClubMemberVehicleFragment.VINMoveToArchiveReceiver().onReceive() action: " + action);
					String resString = intent.getStringExtra("RESULT_EXTRA_UPDATED_VEHICLE_IMAGE");
					Utils.saveToLog(LogTypeEnum.DEBUG, "ClubMemberVehicleFragment.VINMoveToArchiveReceiver.onReceive() msg: " + resString);
					// An empty result string clears the Image field of the profile whose ID equals
					// selectetGIDforPhoto; any other string is only logged. The vehicle comes from
					// the field, not from the broadcast.
					if (resString.equals("")){

						for (VehicleProfile tempVP : Utils.memberVehicles) {
							if (tempVP.ID.equals(selectetGIDforPhoto)){
								tempVP.Image = "";
								break;
							}
						}


					} else {
						Utils.saveToLog(LogTypeEnum.DEBUG, "ClubMemberVehicleFragment.VINMoveToArchiveReceiver responce "+selectetGIDforPhoto+" VEHICLE IMAGE WASN'T ADDED TO DB "+resString);
					}					
				}				
			}
		
	}
	

}

    /**
     * Shows a chooser with camera and gallery options. Each button and its text label start the
     * same activity, and each dismisses the chooser after starting it.
     */
    private void doSelectVehicleImage() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.image_selection_dialog_layout, null);
			builder.setView(dialogView);
			
			final AlertDialog alert = builder.create();
			alert.show();
			
			ImageButton btnTakePictureFromCamera = (ImageButton) dialogView.findViewById(R.id.btnTakePictureFromCamera);
			ImageButton btnSelectImageFromGallery = (ImageButton) dialogView.findViewById(R.id.btnSelectImageFromGallery);
			TextView tvImageFromGallery = (TextView) dialogView.findViewById(R.id.textViewImageFromGallery);
			TextView tvImageFromCamera = (TextView) dialogView.findViewById(R.id.textViewImageFromCamera);
			
			btnSelectImageFromGallery.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					doSelectImage();
					alert.dismiss();
				}
			});
			
			btnTakePictureFromCamera.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					doTakePicture();
					alert.dismiss();
				}
			});

			tvImageFromGallery.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					doSelectImage();
					alert.dismiss();
				}
			});

			tvImageFromCamera.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					doTakePicture();
					alert.dismiss();
				}
			});
			
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in ClubMemberVehicleFragment.doSelectVehicleImage(): " + e.getMessage());
		}
    }
    
    /**
     * Starts the system picker for any image type; the chosen URI comes back under SELECT_PHOTO.
     */
    protected void doSelectImage() {
		Utils.saveToLog(LogTypeEnum.DEBUG, "ClubMemberVehicleFragment.doSelectImage()");

    	
    	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, 1);
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    /**
     * Shows a toast when the device reports no camera. When no app resolves the capture intent,
     * nothing happens.
     */
    protected void doTakePicture() {
		Utils.saveToLog(LogTypeEnum.DEBUG, "ClubMemberVehicleFragment.doTakePicture()");

		try{
	    	if (!context.getPackageManager()
	    		      .hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	    	    Toast toast = Toast.makeText(context,getString(R.string.member_profile_image_take_no_camera_on_device), Toast.LENGTH_LONG);
	    	    toast.show(); 
	    	} else {
			    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    // Ensure that there's a camera activity to handle the intent
			    if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
					// Without EXTRA_OUTPUT the camera app returns only a small thumbnail Bitmap in
					// the "data" extra, which onActivityResult reads.
					startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
			    }
	    	}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in ClubMemberVehicleFragment.doTakePicture(): " + e.getMessage());
		}
    }
        
    /**
     * Routes the three request codes. For camera and gallery results, the bitmap is resized to
     * ivVehicle's size, encoded into the Image of the profile matching selectetGIDforPhoto, saved
     * as a PNG and queued to the server. With no matching profile, nothing is saved or sent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    	super.onActivityResult(requestCode, resultCode, data);
    	
        switch(requestCode){
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap imageBitmap = (Bitmap) extras.get("data");
                        if(imageBitmap != null) {
                        	// ivVehicle is the image view of the row bound last, not necessarily
                        	// the tapped one, so its size sets the target dimensions.
                        	imageBitmap = Utils.resizeBitmap(imageBitmap, ivVehicle.getWidth(), ivVehicle.getHeight());
               			 
                        	for (VehicleProfile tempVP : Utils.memberVehicles) {
								if (tempVP.ID.equals(selectetGIDforPhoto)){
		                           // The Image is encoded first so that the JSON sent by
		                           // doSendVehicleProfileToServer carries the new picture; the PNG
		                           // goes to the path getView reads for this ID.
		                           tempVP.Image = Utils.bitmapToString(imageBitmap);
		                           doSaveCarImageToFile(imageBitmap);
									doSendVehicleProfileToServer(tempVP);
									break;

		                       }
                        	
                        
                        }
                        }
                    }
                   
                    // The redraw runs on any OK result; getCount reloads from the database, and
                    // the row picks up the new photo from the PNG on disk.
                    myListAdapter.notifyDataSetChanged();
                }
            break;

            case SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                	try {
                		final Uri imageUri = data.getData();
                		// openInputStream throws FileNotFoundException when the URI cannot be
                		// opened, which is the only exception caught here.
                		final InputStream imageStream = context.getContentResolver().openInputStream(imageUri);
                    	Bitmap imageBitmap = BitmapFactory.decodeStream(imageStream);
                    	try {
                    		imageStream.close();
                    	} catch (IOException e) {
                    		e.printStackTrace();
                    	}
                    	imageBitmap = Utils.resizeBitmap(imageBitmap, ivVehicle.getWidth(), ivVehicle.getHeight());
               			 
                    	for (VehicleProfile tempVP : Utils.memberVehicles) {
 							if (tempVP.ID.equals(selectetGIDforPhoto)){
 		                           tempVP.Image = Utils.bitmapToString(imageBitmap);
 		                           doSaveCarImageToFile(imageBitmap);
 								doSendVehicleProfileToServer(tempVP);
 								break;

 		                       }
                         	
                         
                         }
                                
                    } catch (FileNotFoundException e) {
                    	Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in ClubMemberVehicleFragment.onActivityResult() Activity.RESULT_OK: " + e.getMessage());
                        e.printStackTrace();
                    }    
                }
            	// Runs for every result code, including a cancelled pick.
            	myListAdapter.notifyDataSetChanged();
            break;
            // Any return from AddAnotherCar, whatever its result code, replaces the adapter with a
            // fresh one, so the list is rebuilt from the database.
            case FILL_CAR_DATA_RESULT:     
            		
            	    myListAdapter= new VinsListAdapter(context);
            	    listOfVins.setAdapter(myListAdapter);
        			listOfVins.refreshDrawableState();
        			myListAdapter.notifyDataSetChanged();
            		
            	}
        
        }
    
	/**
	 * Builds its own FileSystem, calls setDirectoryForVin for selectetGIDforPhoto before asking
	 * for that directory's path, and writes <ID>.png, the same path that getView and
	 * DownloadImageTask use. Returns the save result, or false when any step throws.
	 */
	public boolean doSaveCarImageToFile(Bitmap tempVehicleImageBM){
		boolean isSuccess = false;
		//  save car image to file
		try {
	   		FileSystem fileSystem = new FileSystem(context);
			fileSystem.initRootPath();
	   		 fileSystem.setDirectoryForVin(selectetGIDforPhoto);
	   		        		                           
	       	String fileImagePath =  fileSystem.getVINDirectory(selectetGIDforPhoto).getPath() + "/"
	   		 		+ selectetGIDforPhoto + ".png";
	   		isSuccess =	Utils.saveBitmapToFile(fileImagePath, tempVehicleImageBM);
	      
		} catch (Exception e) {
	   		Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in ClubMemberVehicleFragment.doSaveCarImageToFile(): " + e.getMessage());
		}
		return isSuccess;
	}
	
	/**
	 * Serialises the whole profile, including the base64 Image, with GSON and queues an
	 * UPDATE_VEHICLE_IMAGE request; its result action is the second one the receiver filters for.
	 */
	public void doSendVehicleProfileToServer(VehicleProfile tempVP){
		String toServerVP = GSONUtilsClass.objectToString(tempVP);
		try{							
			Bundle mBundle = new Bundle();
			mBundle.putString("VP_OBJECT", toServerVP);			
			MainMessagesQueue.initIfNeedAndAddQueueElement(new QueueElementObject(RequestType.UPDATE_VEHICLE_IMAGE, RequestAction.QUEUE_ACTION_UPDATE_VEHICLE_IMAGE_RESULT, mBundle), context);						
		}catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in ClubMemberVehicleFragment.doSendVehicleProfileToServer(): " + e.getMessage()); 
		}	
		}
			
		
		/**
		 * Loads a vehicle image from a URL on a background thread and hands it to onPostExecute on
		 * the UI thread, together with the ID of the vehicle whose row started the download.
		 */
		private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		    ImageView bmImage;
		    String mCurrentGID;

		    public DownloadImageTask(ImageView bmImage, String currentGID) {
		        this.bmImage = bmImage;
		        this.mCurrentGID = currentGID;
		    }

		    protected Bitmap doInBackground(String... urls) {
		        // Only the first URL is used; getView always passes exactly one.
		        String urldisplay = urls[0];
		        // Any failure, such as a bad URL, a network error or data that does not decode,
		        // leaves this null, and onPostExecute then does nothing.
		        Bitmap bmp = null;
		        InputStream in = null;
		        try {
		            in = new URL(urldisplay).openStream();
		            bmp = BitmapFactory.decodeStream(in);
		        } catch (Exception e) {
		        	Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION  ClubMemberVehicleFragment DownloadImageTask.doInBackground(): " + e.getMessage());
		            e.printStackTrace();
		        } finally {
		            if (in != null) {
		                try {
		                    in.close();
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
		            }
		        }
		        return bmp;
		    }

		    /**
		     * Runs on the UI thread and sets the ImageView that was passed in at bind time, if it
		     * still shows the same vehicle.
		     */
		    protected void onPostExecute(Bitmap result) {
		    	if (result != null){
		    		if (mCurrentGID.equals(bmImage.getTag())) {
		    			bmImage.setImageBitmap(result);
		    		}
		    		
		    		// The file is written even when the tag no longer matches, so the next bind of
		    		// that vehicle finds the image on disk instead of downloading it again.
		    		Utils.saveBitmapToFile(fileSystem.getVINDirectory(mCurrentGID).getPath() + "/"
					 		+ mCurrentGID + ".png", result);
		    	}
		    }
		} 
	
}
