/*
 * Shows a member's club screen: the club logo, a single-group expandable list of club messages, a
 * list of club benefits, and buttons to call, email or browse to the club. Benefits are first read
 * from the local SQLite store in onCreate, and a refresh is requested at the same time. Messages
 * are requested from the server in onCreateView, and a cached JSON copy from preferences fills the
 * list while the reply is pending. Replies arrive as broadcasts to MessagesReceiver, which is
 * registered in onResume and unregistered in onPause; it replaces the arrays myClubMessagesObj and
 * myClubBenefitObj and notifies the adapters that read them. A 35-second timer switches the
 * messages list to an error text unless a reply cancels it first.
 */
package com.telnovia.g2.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.MetricTypes;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.sqLite.BenefitsDAO;
import com.telnovia.g2.core.user.fusepoints.UserFusepointsObject;
import com.telnovia.g2.core.userHelpServices.PreventiveScheduleFragment;
import com.telnovia.g2.core.utils.DownloadImageTask;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MessageFromCloud;
import com.telnovia.messages.benefits.Benefit;
import com.telnovia.utilsCommon.DbEnums;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MemberMyClubFragment extends Fragment implements View.OnClickListener{

	HashMap<String, List<String>> listDataChild;
	List<String> listDataHeader;
	
	View memberFusepointsView = null;
	/**
	 * Set to the hosting activity in onCreate. It is the fallback target for registering and
	 * removing the receiver when getActivity() returns null.
	 */
	public Context context = null;
	ImageView ivVehicleMessages = null, ivTextsBlocked = null, ivNotificationPick = null, ivINeedHelp = null, ivEngineLightOrError = null;
	ExpandableListView listOfMyClubMessages = null;
	ListView listOfMyClubBenefits = null;
	ProgressBar progressBarEmptyMessageList = null;
	ProgressBar progressBarEmptyBenefitsList = null;
	TextView tvErrorMessageList = null, tvErrorBenefitsList = null;
	ImageView imageViewLogo = null;
	ImageView ivCallClub = null, ivEMailClub = null, ivBrowseClub = null;
	private ExpandableListAdapter mMyClubMessagesListAdapter = null;
	private MyClubBenefitsListAdapter mMyClubBenefitsListAdapter = null;
	/**
	 * The adapters read these arrays on every count and bind. They are replaced as a whole rather
	 * than edited, and set to null to make a list report zero rows.
	 */
	private MessageFromCloud [] myClubMessagesObj = null;
	private Benefit [] myClubBenefitObj = null;
	/**
	 * One receiver instance is created with the fragment and reused for every registration in
	 * onResume and removal in onPause, so those two calls must stay paired.
	 */
	private MessagesReceiver mMessagesReceiver = new MessagesReceiver();
	/**
	 * Shared by both reply types: a messages reply and a benefits reply each cancel it.
	 */
	private CountDownTimer myServerWaitingTimer = null;
	AdapterView.OnItemClickListener listener;
	SwipeDetector swipeDetector = null;
	ImageView ivMessageIcon = null;
	/**
	 * Row views are looked up into these fragment fields each time a row is bound, so they only
	 * ever hold the most recently bound row.
	 */
	TextView tvMessageTimeStamp = null, tvTitleText = null, tvMessageText = null;
	ImageView ivBenefitImage = null;
	TextView tvBenefitText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = getActivity();
		swipeDetector = new SwipeDetector();
		Utils.saveToLog(LogTypeEnum.DEBUG, "MemberMyClubFragment.onCreate()");
		// The stored benefits are read and copied under Utils.benefitsLock, so the shared
		// Utils.benefits array is replaced and cloned as one step. The clone is a shallow array
		// copy, so a later reassignment of Utils.benefits does not change what the list shows.
		synchronized (Utils.benefitsLock) {
			Utils.benefits=BenefitsDAO.getBenefitsFromSqliteDb(context);
			// If the store is missing or empty, myClubBenefitObj stays null, and onCreateView then
			// makes the progress bar the empty view of the benefits list.
			if (Utils.benefits!=null && Utils.benefits.length>0) {
				myClubBenefitObj = Utils.benefits.clone();
				Utils.saveToLog(LogTypeEnum.DEBUG, "get benefits from db size = " +myClubBenefitObj.length);
				if (mMyClubBenefitsListAdapter!=null) {
					mMyClubBenefitsListAdapter.notifyDataSetChanged();
				}
			}
		}
	     // Requests a benefits refresh outside the lock. The list only changes when
	     // MessagesReceiver handles a QUEUE_ACTION_GET_BENEFITS_RESULT broadcast and copies
	     // Utils.benefits.
	     Utils.getBenefits(context);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	
	@Override
	public void onPause() {
		super.onPause();
		Utils.saveToLog(LogTypeEnum.DEBUG, "MemberMyClubFragment.onPause()");
		// The receiver is removed through the activity while attached, otherwise through the
		// context saved in onCreate. Unregistering a receiver that is not registered throws
		// IllegalArgumentException, which the catch only logs.
		try {
			if (mMessagesReceiver!=null) {
				Activity a = getActivity();
				if (a!=null) {
					a.unregisterReceiver(mMessagesReceiver);
				}
				else {
					context.unregisterReceiver(mMessagesReceiver);
				}
			}
		}
		catch(Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception MemberMyClubFragment.onPause() "  + ex.getMessage());
		}

	}
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			
			// One receiver listens for both reply actions, and onReceive tells them apart by their
			// action string.
			IntentFilter intentFilter = new IntentFilter(RequestAction.QUEUE_ACTION_GET_MEMBER_NOTIFICATION_MESSAGES_RESULT.toString());
			intentFilter.addAction(RequestAction.QUEUE_ACTION_GET_BENEFITS_RESULT.toString());
			Activity a = getActivity();
			if (a!=null) {
				registerMessagesReceiver(a, intentFilter);
			}
			else {
				registerMessagesReceiver(context, intentFilter);
			}
			Utils.saveToLog(LogTypeEnum.DEBUG, "MemberMyClubFragment.onResume()");
		}
		catch(Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception MemberMyClubFragment.onResume() "  + ex.getMessage());
		}
	}

	/**
	 * From Android 13 (TIRAMISU) the RECEIVER_NOT_EXPORTED flag is passed, which keeps broadcasts
	 * from other apps from reaching the receiver. Older versions lack that constant, so they use
	 * the two-argument call.
	 */
	private void registerMessagesReceiver(Context target, IntentFilter intentFilter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			target.registerReceiver(mMessagesReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			target.registerReceiver(mMessagesReceiver, intentFilter);
		}
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// Cancelling any timer still running keeps only one timeout pending when the view is
		// created again; an old timer would otherwise fire into replaced views.
		if (myServerWaitingTimer!=null) {
			myServerWaitingTimer.cancel();
		}
		// Shows an error in the messages list if the server does not answer in time
		myServerWaitingTimer = new CountDownTimer(35000, 1000) {
			
            public void onTick(long millisUntilFinished) {
         
            }
     
            // Runs 35 seconds after start() unless a reply cancels it. It shows the error text in
            // the messages list and hides the benefits spinner, so neither list keeps spinning.
            // getString throws once the fragment is detached, which is why the body is inside a
            // try.
            public void onFinish() {
       			   try {
         				    setEmptyListViewOnError(getString(R.string.memebr_club_messages_result_error));
             				Utils.saveToLog(LogTypeEnum.DEBUG, "MemberMyClubFragment.CountDownTimer().onFinish()");
                   		    if (progressBarEmptyBenefitsList!=null) {
        						progressBarEmptyBenefitsList.setVisibility(ProgressBar.GONE);
        					}
                           
                        }
                        catch (Exception e) {
                        	  Utils.saveToLog(LogTypeEnum.EXCEPTION, "MemberMyClubFragment.CountDownTimer().onFinish(): " + e.getMessage());
                        }
	            }
         };
         
         // The request is sent before the layout is inflated. The timer starts right after it, so
         // the 35 seconds cover the wait for the reply.
         Utils.askServerForMemberMessages(context);
         if (myServerWaitingTimer!=null) {
        	 myServerWaitingTimer.start();
         }
        
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        memberFusepointsView = inflater.inflate(R.layout.member_my_club_layout,
                container, false);
       
        //---------------------------Club Logo
        imageViewLogo = (ImageView) memberFusepointsView.findViewById(R.id.imageViewLogo);
        // imageViewLogo must be looked up first, because every branch of doLoadClubLogo writes to
        // it.
        doLoadClubLogo();

        if (memberFusepointsView!=null) {
	       listOfMyClubMessages = (ExpandableListView) memberFusepointsView.findViewById(R.id.listOfMyClubMessages);
           listOfMyClubBenefits = (ListView) memberFusepointsView.findViewById(R.id.listOfMyClubBenefits);
           progressBarEmptyMessageList = (ProgressBar) memberFusepointsView.findViewById(R.id.progressBarEmptyMessageList);
           progressBarEmptyBenefitsList = (ProgressBar) memberFusepointsView.findViewById(R.id.progressBarEmptyBenefitsList);
           tvErrorMessageList = (TextView) memberFusepointsView.findViewById(R.id.tvErrorMessageList);
           tvErrorBenefitsList = (TextView) memberFusepointsView.findViewById(R.id.tvErrorBenefitsList);
           // The messages list shows its spinner while it has no rows. setEmptyListViewOnError
           // later swaps that empty view for the error text.
           listOfMyClubMessages.setEmptyView(progressBarEmptyMessageList);
      	   // When benefits were already loaded from SQLite in onCreate, the spinner is hidden and
      	   // no empty view is set. Otherwise the spinner stands in for the list until
      	   // MessagesReceiver fills it or reports an error.
      	   if (myClubBenefitObj != null  && myClubBenefitObj.length>0) {
      		 if (progressBarEmptyBenefitsList!=null) {
				  progressBarEmptyBenefitsList.setVisibility(ProgressBar.GONE);
      		 }
      	   }
      	   else {
      		  listOfMyClubBenefits.setEmptyView(progressBarEmptyBenefitsList);
      	   }
	        
	        // The adapters are created anew on each view creation and read the fragment's arrays
	        // directly, so data loaded earlier, such as benefits from onCreate, shows at once.
	        mMyClubMessagesListAdapter = new ExpandableListAdapter(context);
	        listOfMyClubMessages.setAdapter(mMyClubMessagesListAdapter);
	        
	        mMyClubBenefitsListAdapter = new MyClubBenefitsListAdapter();
	        listOfMyClubBenefits.setAdapter(mMyClubBenefitsListAdapter);
	        listOfMyClubMessages.setOnItemClickListener(listener); 

	        listener = new AdapterView.OnItemClickListener() {    
	            public void onItemClick(AdapterView<?> parent, final View view,
	                    int position, long id) {
	                if (swipeDetector.swipeDetected()){
	                    if(swipeDetector.getAction() == SwipeDetector.Action.RL){
	                    	
	                    }
	               }}};

        	   ivVehicleMessages = (ImageView) memberFusepointsView.findViewById(R.id.ivVehicleMessages);
    	       ivTextsBlocked = (ImageView) memberFusepointsView.findViewById(R.id.ivTextsBlocked);
    	       ivNotificationPick = (ImageView) memberFusepointsView.findViewById(R.id.ivNotificationPick);
      
    	       ivINeedHelp = (ImageView) memberFusepointsView.findViewById(R.id.ivINeedHelp);
    	       ivEngineLightOrError = (ImageView) memberFusepointsView.findViewById(R.id.ivEngineLightOrError);
    	       
    	       // Computes the redeemed percentage from the shared Utils.userFusepointsObject. A
    	       // null object is only logged.
    	       loadUserFusepointsView(Utils.userFusepointsObject);
    	    
             //------------------------------------------------------------
             swipeDetector.SetParams(context, listOfMyClubMessages);
     
        }
        
        // All three contact buttons route to onClick, which dispatches on the view id.
        ivCallClub = (ImageView) memberFusepointsView.findViewById(R.id.ivCallClub);
  		ivCallClub.setOnClickListener(this);
		
  		ivEMailClub = (ImageView) memberFusepointsView.findViewById(R.id.ivEMailClub);
		ivEMailClub.setOnClickListener(this);
  		
		ivBrowseClub = (ImageView) memberFusepointsView.findViewById(R.id.ivBrowseClub);
		ivBrowseClub.setOnClickListener(this);
		
		// Must run after the adapters exist, because it calls notifyDataSetChanged on the messages
		// adapter. The cached list then shows until a server reply replaces it.
		GetMessagesFromPreferance();
		
        return memberFusepointsView;
        
 }
	/**
	 * The logo is looked up in order: the in-memory Utils.CLUB_LOGO_BITMAP, then ClubLogo.png
	 * under the telnovia root path, then a download from clubInfoForMember.ClubLogo. The default
	 * club_logo drawable shows meanwhile. If the file exists but cannot be decoded, the image view
	 * is left as the layout set it.
	 */
	private void doLoadClubLogo(){
		 
		if (Utils.CLUB_LOGO_BITMAP==null) {
			 FileSystem mFileSystem = new FileSystem(context);
			 mFileSystem.initRootPath();
			 String clubLogoFileName = mFileSystem.getRootPathTelnovia() + "ClubLogo.png";
			 File clubLogoFile = new File(clubLogoFileName);
			 if (clubLogoFile.exists()){
				 Bitmap clubLogoBmp = Utils.readBitmapFromFile(clubLogoFileName);
				 if (clubLogoBmp!=null) {
					 imageViewLogo.setImageBitmap(clubLogoBmp);
					 // Caching the decoded bitmap in Utils lets later view creations skip the file
					 // read and take the last branch.
					 Utils.CLUB_LOGO_BITMAP=clubLogoBmp;
				 }
			 }
			 else {
				 //Download.
				 if (Utils.clubInfoForMember!=null && !UtilsCommon.isEmpty(Utils.clubInfoForMember.ClubLogo)) {
					   
					    imageViewLogo.setImageResource(R.drawable.club_logo);
					    // Runs asynchronously with the URL from clubInfoForMember.ClubLogo. The
					    // default drawable set just before is what shows while it runs.
					    new DownloadImageTask(imageViewLogo, "ClubLogo", Utils.CLUB_LOGO_BITMAP, context).execute(Utils.clubInfoForMember.ClubLogo);
					 
				 }
				 else {
					 imageViewLogo.setImageResource(R.drawable.club_logo);
				 }
			 }
		 }
		 else {
			 imageViewLogo.setImageBitmap(Utils.CLUB_LOGO_BITMAP);
		 }
	}
	
	/**
	 * Starts from "1%". When an object is given, it computes the redeemed share as an integer
	 * percent: 30 redeemed of 120 credits gives 30*100/120 = 25, so "25%". A total of zero skips
	 * the division and yields "0%". Multiplying before dividing keeps whole-percent precision, but
	 * redeemed values above about 21 million overflow int.
	 */
	private void loadUserFusepointsView(UserFusepointsObject userFusepointsObject) {
		String fusepointsArcGreen = "1%";
		String GreenText = null;
		if (userFusepointsObject != null) {
			Utils.saveToLog(LogTypeEnum.DEBUG, "MemberMyClubFragment.loadUserFusepointsView(): loading userFusepointsObject");
			
			Date d = new Date();
			String lastUpdateDateStr = Utils.convertTimeStampToFormattedString(d, context);
			int totalCreditCount = userFusepointsObject.getFusepointsCredits().getTotalCreditCount();
			int redeemedPercent = 0;
			if (totalCreditCount!=0) {
				redeemedPercent = userFusepointsObject.getFusepointsRedeemed().getRedeemedValue() * 100 / totalCreditCount;
			}
			String totalCreditCountStr = String.valueOf(totalCreditCount);
			fusepointsArcGreen =  String.valueOf(redeemedPercent) + "%";
			
			// Puts the percentage and the localized caption on two lines.
			GreenText = fusepointsArcGreen + "\n" + getString(R.string.fusepoints_redeem_total_green_circle_text);
			
		}
		else {
			Utils.saveToLog(LogTypeEnum.DEBUG, "MemberMyClubFragment.loadUserFusepointsView(): userFusepointsObject is null");
		}	
	}
	
	/**
	 * Reloads the points object from file into the shared Utils field. When the file yields null,
	 * it falls back to Utils.initUserFusepointsObject, then recomputes the values.
	 */
	private void refreshUserFusepointsView() {
		Utils.userFusepointsObject = Utils.loadUserFusepointsObjectFromFile(context);
		if (Utils.userFusepointsObject==null) {
			Utils.userFusepointsObject = Utils.initUserFusepointsObject(context);
		}
		
		loadUserFusepointsView(Utils.userFusepointsObject);	
	}
	
	/**
	 * Builds a redeem request mail. The subject is the localized subject plus " (Club: name)", and
	 * the body is the localized text plus ": <value> Fusepoints"; for redeemValue 500 the body
	 * ends ": 500 Fusepoints". Without club info, the name and the single recipient stay empty
	 * strings.
	 */
	protected void requestRedeemByEmail(String selectedItem, int redeemValue) {
		String clubName = "", clubEmail="";
	
			if (Utils.clubInfoForMember!=null) {
				clubName = Utils.clubInfoForMember.ClubName;
			    clubEmail = Utils.clubInfoForMember.email;
			}
		
		String subject = context.getString(R.string.fusepoints_redeem_email_subject) + " (Club: "+clubName+")";
		String body = context.getString(R.string.fusepoints_redeem_email_body) + ": " +  redeemValue  + " Fusepoints"; 
		String [] mailTo = new String[1];
		mailTo[0] = clubEmail;
		Utils.sendEMail(context, null, subject, body, mailTo);
		
	}

	/**
	 * Nulling myClubMessagesObj makes the expandable adapter report zero children, so after
	 * notifyDataSetChanged the list is empty and shows tvErrorMessageList as its empty view. It is
	 * used for server errors, timeouts and empty results alike; any exception is only logged.
	 */
	private void setEmptyListViewOnError(String errorMessage) {
		try				
		{
			tvErrorMessageList.setText(errorMessage);
			progressBarEmptyMessageList.setVisibility(ProgressBar.GONE);
			myClubMessagesObj = null;
			listOfMyClubMessages.setEmptyView(tvErrorMessageList);
			mMyClubMessagesListAdapter.notifyDataSetChanged();
			
		}
		catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "MemberMyClubFragment.setEmptyListViewOnError: " + e.getMessage());
		}	
	}
	
	/**
	 * Same steps for benefits: clearing myClubBenefitObj empties the list, and the error text view
	 * becomes its empty view. The text it sets is a fixed English string.
	 */
	private void setEmptyBenefitsListViewOnError(String errorMessage) {
		try				
		{
			tvErrorBenefitsList.setText("No Benefits found (Error in comm)");
			progressBarEmptyBenefitsList.setVisibility(ProgressBar.GONE);
			myClubBenefitObj = null;
			listOfMyClubBenefits.setEmptyView(tvErrorBenefitsList);
			mMyClubBenefitsListAdapter.notifyDataSetChanged();
			
		}
		catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "MemberMyClubFragment.setEmptyBenefitsListViewOnError: " + e.getMessage());
		}	
	}
	
	/**
	 * Used when the server answered successfully with zero benefits. The array is left as it is
	 * and only the views change: the notice text becomes visible and the spinner is hidden. The
	 * null checks let it run before the views are looked up.
	 */
	private void setEmptyBenefitsListView() {
		try				
		{
			if (tvErrorBenefitsList!=null) {
				tvErrorBenefitsList.setVisibility(TextView.VISIBLE);
				tvErrorBenefitsList.setText("No Benefits found");
			}
			if (progressBarEmptyBenefitsList!=null) {
				progressBarEmptyBenefitsList.setVisibility(ProgressBar.GONE);
			}
			
		}
		catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "MemberMyClubFragment.setEmptyBenefitsListView: " + e.getMessage());
		}	
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches by view id; clicks from any other view are ignored.
		int id = v.getId();
		if (id == R.id.ivCallClub) {
			doCallClub();
		}
		else if (id == R.id.ivEMailClub) {
			doSendEMail();
		}
		else if (id == R.id.ivBrowseClub) {
			doBrowseToClubWebURL();
		}
		
	}

	
	/**
	 * Replaces the screen in R.id.container with the schedule screen. It passes the current car's
	 * generated id from preferences as "CarGeneratedID", or an empty string if that id is unset.
	 * getActivity() is null once the fragment is detached, and the resulting exception is only
	 * logged.
	 */
	private void doScheduleAppointment() {
		try{
			Utils.saveToLog(LogTypeEnum.METRIC,  MetricTypes.METRIC_USER_ACTION_MEMBER_CARD_SCEHDULE_APPOINTMENT);
			String currentVin = Utils.getPreferences_String(context, "CURRENT_VIN", "");
			String currentCarGeneratedID =  Utils.getPreferences_String(context, "KEY_CURRENT_GID", "");
			PreventiveScheduleFragment preventiveScheduleFragment = new PreventiveScheduleFragment();
			Bundle bundle = new Bundle();
			bundle.putString("CarGeneratedID", currentCarGeneratedID);
			preventiveScheduleFragment.setArguments(bundle);
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, preventiveScheduleFragment, "SCHEDULE_SERVICE_FRAGMENT_TAG").commit();
		}
		catch(Exception e){
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in MemberCardFragment().doScheduleAppointment: " + e.getMessage());
		}
	}
	
	/**
	 * Joins the club name, city and country with '+' into a google.navigation query and restricts
	 * the intent to the Google Maps package. For example, "Club", "Town", "Land" give
	 * "google.navigation:q=Club+Town+Land+". Without Maps, startActivity throws
	 * ActivityNotFoundException, which is logged. A null Utils.clubInfoForMember also ends in the
	 * catch.
	 */
	private void doNavigateToClub() {
		try{
			Utils.saveToLog(LogTypeEnum.METRIC,  MetricTypes.METRIC_USER_ACTION_MEMBER_CARD_NAVIGATE_TO_CLUB_LOCATION);
			if (Utils.clubInfoForMember.ClubName != null && Utils.clubInfoForMember.CityAddress != null && Utils.clubInfoForMember.Country != null){
				String clubAddressNavigation = Utils.clubInfoForMember.ClubName + "+" + Utils.clubInfoForMember.CityAddress + "+" + Utils.clubInfoForMember.Country + "+";
				Uri gmmIntentUri = Uri.parse("google.navigation:q=" + clubAddressNavigation);
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				mapIntent.setPackage("com.google.android.apps.maps");
				startActivity(mapIntent);
			}
			else{
				Utils.saveToLog(LogTypeEnum.DEBUG, "MainActivity().ivNavigateToClub: Not enough address data to navigate");
			}
		}
		catch(Exception e){
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in MemberCardFragment().doNavigateToClub: " + e.getMessage());
		}
	}
	
	
	
	/**
	 * Opens the club website in whichever app handles ACTION_VIEW for that URI. A null or empty
	 * link does nothing.
	 */
	private void doBrowseToClubWebURL() {
		try{
			Utils.saveToLog(LogTypeEnum.METRIC,  MetricTypes.METRIC_USER_ACTION_MEMBER_CARD_BROWSE_CLUB_WEB_SITE);
			if (Utils.clubInfoForMember.WebsiteLink != null && !Utils.clubInfoForMember.WebsiteLink.equals("")){
				Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(Utils.clubInfoForMember.WebsiteLink));
				startActivity(browserIntent);
			}
		}
		catch(Exception e){
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in MemberCardFragment().doBrowseToClubWebURL: " + e.getMessage());
		}
	}
	
	/**
	 * Offers a chooser of apps that handle ACTION_SEND for text/html, with only the recipient
	 * filled in; no subject or body is set here.
	 */
	private void doSendEMail() {
		try {
			Utils.saveToLog(LogTypeEnum.METRIC,  MetricTypes.METRIC_USER_ACTION_MEMBER_CARD_EMAIL_CLUB);
			if (Utils.clubInfoForMember.email!=null && !Utils.clubInfoForMember.email.equals("")) {

				
				//send email
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/html");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { Utils.clubInfoForMember.email });
				startActivity(Intent.createChooser(emailIntent, getString(R.string.common_send_email)));
			}
		}
		catch(Exception e){
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in MemberCardFragment().doSendEMail: " + e.getMessage());
		}
	}
	
	private void doCallClub() {
		try{
			Utils.saveToLog(LogTypeEnum.METRIC,  MetricTypes.METRIC_USER_ACTION_MEMBER_CARD_CALL_CLUB);
			// Does nothing when no club info is loaded. The stored number is passed to
			// Utils.doCallClub as it is.
			if (Utils.clubInfoForMember!=null) {
				Utils.doCallClub(context, Utils.clubInfoForMember.MainPhoneNumber);
			}
		}
		catch(Exception e){
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in MemberCardFragment().doCallClub: " + e.getMessage());
		}
	}
	
	private void GetMessagesFromPreferance() {
		
		// "no data" is the default returned when KEY_CLOUD_MESSAGES was never saved, so it marks
		// an empty cache. MessagesReceiver writes the same key with the raw JSON of each parsed
		// reply. A parse that returns null is treated as no messages.
		String loadedCloudMessagesFromPreferances_STR = Utils.getPreferences_String(context, "KEY_CLOUD_MESSAGES", "no data");
		if (loadedCloudMessagesFromPreferances_STR.equals("no data")) {
			setEmptyListViewOnError(getString(R.string.memebr_club_messages_list_message_no_messages));
			return;
		}
		MessageFromCloud [] cloudMessages = (MessageFromCloud[]) GSONUtilsClass.stringToObject(loadedCloudMessagesFromPreferances_STR, MessageFromCloud[].class);
		if (cloudMessages!=null) {
			// Shallow copy of the parsed array; the adapter reads it each time a row is bound.
			myClubMessagesObj = cloudMessages.clone();
			mMyClubMessagesListAdapter.notifyDataSetChanged();
		}
		else {
			setEmptyListViewOnError(getString(R.string.memebr_club_messages_list_message_no_messages));
		}
	}
	
	//-------------------MessagesReceiver----------------------------------------------------
	private class MessagesReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent ) {
			
		    String receivedAction = intent.getAction();
		    if (receivedAction==null) {
		    	return;
		    }
		   try {
			    if (receivedAction.equals(RequestAction.QUEUE_ACTION_GET_MEMBER_NOTIFICATION_MESSAGES_RESULT.toString())) {
			    	Utils.saveToLog(LogTypeEnum.DEBUG, "MemberMyClubFragment.MessagesReceiver.onReceive() action: " + receivedAction );
			    	// Cancelled before the result is handled, so the timeout cannot later
			    	// overwrite what is shown below.
			    	if (myServerWaitingTimer!=null) {
						myServerWaitingTimer.cancel();
					}

			    	String result = intent.getStringExtra("RESULT_EXTRA_CLUB_MEMBER_MESSAGES");
			    	if (result!=null) {
			    		// A result equal to the localized error string is shown as an error
			    		// without any JSON parse.
			    		if (result.equals(getString(R.string.memebr_club_messages_result_error))) {
			    			Utils.saveToLog(LogTypeEnum.DEBUG, "MemberMyClubFragment.MessagesReceiver.onReceive() msg: " + getString(R.string.memebr_club_messages_result_error) );
			    			setEmptyListViewOnError(getString(R.string.memebr_club_messages_result_error));
			    		}
			    		else {
				    		// Only a parse that yields an array is cached in preferences, so
				    		// GetMessagesFromPreferance can show it on the next view creation. An
				    		// array of length zero still takes this branch and leaves the list
				    		// with no children.
				    		MessageFromCloud [] cloudMessages = (MessageFromCloud[]) GSONUtilsClass.stringToObject(result, MessageFromCloud[].class);
				    		if (cloudMessages!=null) {
				    			Utils.setPreferences_String(context, "KEY_CLOUD_MESSAGES", result);
				    			myClubMessagesObj = cloudMessages.clone();
				    			Utils.saveToLog(LogTypeEnum.DEBUG, "MemberMyClubFragment.MessagesReceiver.onReceive() received " +myClubMessagesObj.length+ " messages");
				    			mMyClubMessagesListAdapter.notifyDataSetChanged();
				    		}
				    		else {
				    			Utils.saveToLog(LogTypeEnum.DEBUG, "MemberMyClubFragment.MessagesReceiver.onReceive() msg empty");
				    			setEmptyListViewOnError(getString(R.string.memebr_club_messages_list_message_no_messages));
				    		}
			    		}
			    	}
			    	else {
			    		setEmptyListViewOnError(getString(R.string.memebr_club_messages_result_error));
	       		    	Utils.saveToLog(LogTypeEnum.DEBUG, "MemberMyClubFragment.MessagesReceiver.onReceive() msg null" );
			    	}
			    }
			    else if (receivedAction.equals(RequestAction.QUEUE_ACTION_GET_BENEFITS_RESULT.toString())) {
			    	Utils.saveToLog(LogTypeEnum.DEBUG, "MemberMyClubFragment.MessagesReceiver.onReceive() action: " + receivedAction );
			    	// This reply shares the single timer with the messages request, so it also
			    	// cancels the messages timeout.
			    	if (myServerWaitingTimer!=null) {
						myServerWaitingTimer.cancel();
					}
			    	
			    	// QUEUE_MESSAGE_RESULT defaults to false, so a broadcast missing the extra
			    	// counts as a failure.
			    	boolean queryResult = intent.getBooleanExtra("QUEUE_MESSAGE_RESULT", false);
			    	if (!queryResult) {
			    		Utils.saveToLog(LogTypeEnum.DEBUG, "MemberMyClubFragment.MessagesReceiver.onReceive() msg: " + getString(R.string.memebr_club_messages_result_error) );
		    			setEmptyBenefitsListViewOnError(getString(R.string.memebr_club_messages_result_error));
			    	}
			    	else {
		    		// The broadcast carries only a success flag. The data comes from the shared
		    		// Utils.benefits array, copied here.
		    		if (Utils.benefits!=null) {
		    			myClubBenefitObj = Utils.benefits.clone();
		    			Utils.saveToLog(LogTypeEnum.DEBUG, "MemberMyClubFragment.MessagesReceiver.onReceive() received " +myClubBenefitObj.length+ " messages");
		    			mMyClubBenefitsListAdapter.notifyDataSetChanged();
		    			
		    			// Zero benefits shows the no-benefits notice. Otherwise any earlier error
		    			// text is hidden, so only the list shows.
		    			if (myClubBenefitObj!=null && myClubBenefitObj.length==0) {
		    				setEmptyBenefitsListView();
		    			}
		    			else {
		    				if (tvErrorBenefitsList!=null) {
		    					tvErrorBenefitsList.setVisibility(TextView.GONE);
		    					
		    				}
		    			}
		    		}
		    		else {
		    			Utils.saveToLog(LogTypeEnum.DEBUG, "MemberMyClubFragment.MessagesReceiver.onReceive() msg empty");
		    			setEmptyBenefitsListViewOnError(getString(R.string.memebr_club_messages_list_message_no_messages));
		    		}
			    	}
			    	
			    }
		   }
		   catch(Exception ex)
		   {
			   ex.printStackTrace();
			   Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception MemberMyClubFragment.MessagesReceiver "  + ex.getMessage());
		   }
		}
	}
	//---------------------------------------------------------------------------------
	
	//---------------------------MyClubBenefitsListAdapter----------------------------------------
	public class MyClubBenefitsListAdapter extends BaseAdapter {

    	@Override
		public int getCount() {
    		// The row count follows myClubBenefitObj; a null array means zero rows.
    		if (myClubBenefitObj!=null) {
    			return myClubBenefitObj.length;
    		}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// getItem returns null and every id is 0. getView reads the array by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when one is given. Otherwise a row is inflated without a
			// parent, since the ListView attaches it.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.my_club_benefits_list_element, null); 
			}
			ivBenefitImage = (ImageView) convertView.findViewById(R.id.ivBenefitImage);
			tvBenefitText = (TextView) convertView.findViewById(R.id.tvBenefitText);
			
			// Both views are hidden first because a recycled row may still show the other type.
			// One of them is made visible below unless the lookup throws.
			tvBenefitText.setVisibility(View.GONE);
			ivBenefitImage.setVisibility(View.GONE);
			try{
				 // A DataTypeID equal to the Image value means getData holds an encoded image,
				 // which Utils.StringToBitmap turns into a bitmap. Any other type is shown as
				 // text.
				 if (myClubBenefitObj[position].getDataTypeID()== DbEnums.BenefitsDataType.Image.getNumVal()) {
					 ivBenefitImage.setVisibility(View.VISIBLE);
					 Bitmap bmp = Utils.StringToBitmap(myClubBenefitObj[position].getData());
					 ivBenefitImage.setImageBitmap(bmp);
				 }
				 else {
					 tvBenefitText.setVisibility(View.VISIBLE);
					 tvBenefitText.setText(myClubBenefitObj[position].getData());
					 
				 }
					

			}
			catch (Exception e) {
				Utils.saveToLog(LogTypeEnum.EXCEPTION, "mMyClubBenefitsListAdapter.getView: " + e.getMessage());
			}	

			return convertView;
	}

}
	//---------------------------------------------------------------------------------
	
	//---------------------------MyClubMessagesListAdapter----------------------------------------
	public class MyClubMessagesListAdapter extends BaseAdapter {
		/**
		 * Touch listener set on each row in getView. It stays null until setOnTouch is called.
		 */
		SwipeDetector sp1;

		public void setOnTouch(SwipeDetector sp1) {
			this.sp1 = sp1;
		}

		@Override
		public int getCount() {
			if (myClubMessagesObj!=null) {
				return myClubMessagesObj.length;
			}
			return 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.my_club_messages_list_element, null); 
			}
			ivMessageIcon = (ImageView) convertView.findViewById(R.id.ivMessageIcon);

			// Dot colour by event id: 14 to 26, 32, 33, 38, 48 and 49 get yellow; 50 and 51 get
			// green; anything else gets blue. For example, 20 is yellow, 27 is blue and 50 is
			// green.
			int eventID = myClubMessagesObj[position].EventID;
			if ((eventID>=14 && eventID<=26) || (eventID == 32) || (eventID == 33)  || (eventID == 38) || (eventID == 48) || (eventID == 49) ) {
				ivMessageIcon.setImageResource(R.drawable.small_circle_yellow);
			}
			else if (eventID == 51 || eventID==50 ) {
				ivMessageIcon.setImageResource(R.drawable.small_circle_green);
			}
			else {
				ivMessageIcon.setImageResource(R.drawable.small_circle_blue);
			}
			tvMessageTimeStamp = (TextView) convertView.findViewById(R.id.tvMessageTimeStamp);
			tvTitleText = (TextView) convertView.findViewById(R.id.tvTitleText);
			tvMessageText = (TextView) convertView.findViewById(R.id.tvMessageText);
			try{
				// The date format is chosen by country through Utils. Any exception while
				// formatting or filling the texts is logged, and the row keeps whatever a recycled
				// view showed before.
				SimpleDateFormat sdf =  Utils.getDateTimeFormatByCountryIDByTelephonyManager(context);
				tvMessageTimeStamp.setText(sdf.format(myClubMessagesObj[position].CreatedOn));
				tvTitleText.setText(myClubMessagesObj[position].Title);
				tvMessageText.setText(myClubMessagesObj[position].Text);
			}
			catch (Exception e) {
				Utils.saveToLog(LogTypeEnum.EXCEPTION, "MemberMyClubFragment.getView: " + e.getMessage());
			}	

			// Set even when sp1 is null, which clears a listener that a recycled row may carry.
			convertView.setOnTouchListener(sp1);
			return convertView;
		}
	}
	//---------------------------------------------------------------------------------
	

	public class ExpandableListAdapter extends BaseExpandableListAdapter {

	    /**
	     * Used only to inflate the group header row.
	     */
	    private Context _context;

	
	    public ExpandableListAdapter(Context context) {
	        this._context = context;
	    }

	    @Override
	    public int getChildrenCount(int groupPosition) {
	    	// There is a single group, so the child count is the full length of the message array
	    	// for any group position. A null array gives zero children.
	    	if (myClubMessagesObj!=null) {
	    		return myClubMessagesObj.length;
	    	}
	    	else {
	    		return 0;
	    	}
	    }

	    @Override
	    public Object getGroup(int groupPosition) {
	        return 0;
	    }

	    @Override
	    public int getGroupCount() {
	        // Always one group, headed by the localized messages title.
	        return 1;
	    }

	    @Override
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }

	    @Override
	    public View getGroupView(int groupPosition, boolean isExpanded,
	            View convertView, ViewGroup parent) {
	        String headerTitle = getString(R.string.memebr_club_messages_header_title);
	        if (convertView == null) {
	            LayoutInflater infalInflater = (LayoutInflater) this._context
	                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = infalInflater.inflate(R.layout.list_group, null);
	        }

	        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
	        lblListHeader.setText(headerTitle);
	        return convertView;
	    }

	    @Override
	    public View getChildView(int groupPosition, final int childPosition,
	            boolean isLastChild, View convertView, ViewGroup parent) {

	        final String childText = (String) getChild(groupPosition, childPosition);

	        if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.my_club_messages_list_element, null); 
	        }
	      
			ivMessageIcon = (ImageView) convertView.findViewById(R.id.ivMessageIcon);
			

			// Children index straight into myClubMessagesObj by childPosition, which relies on
			// there being one group. The colour rule matches MyClubMessagesListAdapter.
			int eventID = myClubMessagesObj[childPosition].EventID;
			if ((eventID>=14 && eventID<=26) || (eventID == 32) || (eventID == 33)  || (eventID == 38) || (eventID == 48) || (eventID == 49) ) {
				ivMessageIcon.setImageResource(R.drawable.small_circle_yellow);
			}
			else if (eventID == 51 || eventID==50 ) {
				ivMessageIcon.setImageResource(R.drawable.small_circle_green);
			}
			else {
				ivMessageIcon.setImageResource(R.drawable.small_circle_blue);
			}
			tvMessageTimeStamp = (TextView) convertView.findViewById(R.id.tvMessageTimeStamp);
			tvTitleText = (TextView) convertView.findViewById(R.id.tvTitleText);
			tvMessageText = (TextView) convertView.findViewById(R.id.tvMessageText);
			try{
				// As in the plain adapter, any exception while formatting the date or setting the
				// texts is only logged.
				SimpleDateFormat sdf =  Utils.getDateTimeFormatByCountryIDByTelephonyManager(context);
				tvMessageTimeStamp.setText(sdf.format(myClubMessagesObj[childPosition].CreatedOn));
				tvTitleText.setText(myClubMessagesObj[childPosition].Title);
				tvMessageText.setText(myClubMessagesObj[childPosition].Text);
				
			}
			catch (Exception e) {
				Utils.saveToLog(LogTypeEnum.EXCEPTION, "MemberMyClubFragment.getView: " + e.getMessage());
			}	
	        
	        return convertView;
	    }

	    @Override
	    public Object getChild(int groupPosition, int childPosition) {
	        // Returns null; getChildView binds rows from the fragment's array rather than through
	        // this method.
	        return null;
	    }

	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	        return childPosition;
	    }

	    @Override
	    public boolean hasStableIds() {
	        // Ids are positions, which shift when the array is replaced, so they are not declared
	        // stable.
	        return false;
	    }

	    @Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        // Children are selectable, so taps reach any child click listener set on the list.
	        return true;
	    }
	}
}
