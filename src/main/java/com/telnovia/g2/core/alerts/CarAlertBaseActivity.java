/*
 * Abstract base activity that shows one trip's alert summary in a dialog-themed window. onCreate
 * inflates the subclass layout, binds the views, decodes the trip-point icons and builds aTrip
 * from the JSON in the "src" extra. A subclass then calls displayData for a finished trip or
 * displayDataInProcess for a running one. Both fill the headers, alert icon, component status
 * icons, error-code summary and engine light, and add a map fragment. Views, icon bitmaps, aTrip,
 * allTripPoints and alertCodes are shared fields, so the display methods only work after onCreate,
 * and long clicks on point rows look up allTripPoints by the view ids set while the rows were
 * built.
 */
package com.telnovia.g2.core.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovia.g2.core.ErrorCodes;
import com.telnovia.g2.core.MapFragmentD;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.TripSinglePoint;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.PointType;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.user.fusepoints.UserFusepointsActionService;
import com.telnovia.g2.core.user.fusepoints.UserFusepointsEventEnum;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.Utils;
import com.google.android.gms.common.ConnectionResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses supply the layout through getLayoutResourceId and implement parseObject; neither
 * display method is called from this class, so the subclass decides which one runs and when. The
 * class is itself the long-click listener for every trip-point row it builds.
 */
public abstract class CarAlertBaseActivity extends FragmentActivity implements View.OnLongClickListener {
	View view;
	TextView tvTripSummaryTitle = null;
	TextView txtViewListHeaderTitle = null;
	TextView txtViewTripTimeStamp = null;
	TextView txtViewCarHealthTimeStamp = null;
	TextView txtViewCarHealthTitle = null;
	/**
	 * Holds the formatted time of the last row built by loadTripPoints; each row overwrites it.
	 */
	String pointDateString = "";
	/**
	 * These five icons are decoded once in onCreate and handed out by getPointIcon, so every row
	 * of the same point type shares one Bitmap instance; they are null until onCreate has run.
	 */
	Bitmap tripErrorBitmap = null;
	Bitmap tripOKBitmap = null;
	Bitmap tripEndBitmap = null;
	Bitmap tripWarningBitmap = null;
	Bitmap tripMidBitmap = null;
	/**
	 * Shows the bitmap from createAlertImage for the trip's alert type.
	 */
	ImageView imageAlert = null;
	/**
	 * The seven component status views are set only by parseTestedComponents; a status outside
	 * GREEN, YELLOW and RED leaves the layout's own image in place.
	 */
	ImageView imageOBDComponentStatus = null;
	ImageView ImageViewLiquidsComponentStatus = null;
	ImageView ImageViewEmissionsComponentStatus = null;
	ImageView ImageViewBatteryComponentStatus = null;
	ImageView ImageViewServiceComponentStatus = null;
	ImageView ImageViewStressComponentStatus = null;
	ImageView ImageViewAccidentComponentStatus = null;
	ImageView imageViewEngineLight = null;
	LinearLayout LinearLayoutYellowCircle = null;
	TextView txtTripInProgressOnMap = null;

	protected Object object = null;
	/**
	 * Written into the title view by setCarInfo at the start of both display methods; an empty
	 * title unless changed before then.
	 */
	protected String carDetails = "";
	protected AlertStatistics alertStatistics = null;
	protected AlertTestedComponents testedComponents = null;
	/**
	 * Read by both display methods; while it is null the error-code summary and the engine light
	 * icon are not touched.
	 */
	protected ErrorCodes alertCodes = null;
	protected boolean engineLightObject = false;
	/**
	 * Raw JSON taken from the "src" extra in onCreate and parsed into aTrip.
	 */
	protected String src = "";
	protected TripObj aTrip = null;
	/**
	 * Set by displayData from the trip; onLongClick indexes this list with the clicked view's id,
	 * which is the row's position in it.
	 */
	protected LinkedList<TripSinglePoint> allTripPoints = null;
	/**
	 * The scroll view whose touch interception is turned off while the map is touched, so map
	 * gestures pan the map instead of scrolling the page.
	 */
	private ScrollView mScrollView;

	/**
	 * Read from the "inProcess" extra, false when the extra is absent.
	 */
	protected boolean inProcess;

	/**
	 * One receiver instance for the activity's lifetime, registered in every onResume and
	 * unregistered in every onPause.
	 */
	private CarAlertActivityReceiver myCarAlertActivityReceiver = new CarAlertActivityReceiver();

	/**
	 * The spinner is filled from the trip_type_array resource in onCreate.
	 */
	Spinner tripTypeSpinner = null;
	ArrayAdapter<CharSequence> adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflating through an inflater cloned with a Theme_Dialog wrapper styles the inflated
		// views with the dialog theme, while the activity keeps the theme it was started with.
		ContextThemeWrapper ctw = new ContextThemeWrapper(this,
				android.R.style.Theme_Dialog);
		LayoutInflater localInflater = getLayoutInflater().cloneInContext(ctw);
		view = localInflater.inflate(getLayoutResourceId(), null);
		setContentView(view);

		// The adapter uses the same themed context so the spinner's items match the dialog
		// styling.
		adapter = ArrayAdapter.createFromResource(ctw,
				R.array.trip_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tripTypeSpinner = findViewById(R.id.tripTypeSpinner);
		tripTypeSpinner.setAdapter(adapter);
		
		Utils.initMessageQueue(this);
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("android.intent.action.VIEW")) {
				// Opened from a notification: report the positive event
				Intent serviceIntent = new Intent(this,
						UserFusepointsActionService.class);
				// The extra carries the enum's ordinal, so reordering the constants of
				// UserFusepointsEventEnum changes the number the service receives.
				serviceIntent
						.putExtra(
								"CLUB_FUSEPOINTS_ACTION_POSITIVE_TYPE",
								UserFusepointsEventEnum.POSITIVE_NOTIFICATION_PICKED_EVENT
										.ordinal());
				startService(serviceIntent);

			}
		}

		// Init fields
		// =================================================================================//
		tvTripSummaryTitle = findViewById(R.id.tvTripSummaryTitle);
		txtViewListHeaderTitle = findViewById(R.id.txtViewListHeaderTitle);
		txtViewTripTimeStamp = findViewById(R.id.txtViewTripTimeStamp);
		txtViewCarHealthTimeStamp = findViewById(R.id.txtViewCarHealthTimeStamp);
		txtViewCarHealthTitle = findViewById(R.id.txtViewCarHealthTitle);
		// Decoded here once rather than per row; getPointIcon returns these same objects for each
		// point.
		tripErrorBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.trip_error);
		tripOKBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.trip_ok);
		tripEndBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.trip_end);
		tripWarningBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.trip_warning);
		tripMidBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.trip_mid);

		// =============================Component Status==================================================
		imageOBDComponentStatus = findViewById(R.id.imageOBDComponentStatus);
		ImageViewLiquidsComponentStatus = findViewById(R.id.ImageViewLiquidsComponentStatus);
		ImageViewEmissionsComponentStatus = findViewById(R.id.ImageViewEmissionsComponentStatus);
		ImageViewBatteryComponentStatus = findViewById(R.id.ImageViewBatteryComponentStatus);
		ImageViewServiceComponentStatus = findViewById(R.id.ImageViewServiceComponentStatus);
		ImageViewStressComponentStatus = findViewById(R.id.ImageViewStressComponentStatus);
		ImageViewAccidentComponentStatus = findViewById(R.id.ImageViewAccidentComponentStatus);
		// ================================================================================================
		imageAlert = findViewById(R.id.imageAlert);

		// =============Engine Light
		// icon=============================================================================
		imageViewEngineLight = findViewById(R.id.imageViewEngineLight);
		// =================================================================================================

		// =============================Building the trip from the intent
		// extras=============================================================================
		src = getIntent().getStringExtra("src");
		inProcess = getIntent().getBooleanExtra("inProcess", false);
		// aTrip is whatever the parser returns for src; both display methods check it and, when
		// null, show a toast and finish the activity.
		aTrip = (TripObj) GSONUtilsClass.stringToObject(src, TripObj.class);
		// Utils.alreadyWarnedIncurrentTrip is static, so while a current trip exists only the
		// first instance that finds the flag false opens the warning screen; setting the flag
		// before the call keeps later instances from opening it again.
		if (Utils.currentTripObj != null && !Utils.alreadyWarnedIncurrentTrip) {
			Utils.alreadyWarnedIncurrentTrip = true;
			showWarningActionsWhileDriving();
		}
		// ==========================================================================================================

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering in onResume and unregistering in onPause means the roadside-result broadcast
		// is only received while the activity is in the foreground.
		IntentFilter myActivityIntentFilter = new IntentFilter(
				RequestAction.QUEUE_ACTION_VEHICLE_MESSAGE_ROAD_SIDE_RESULT
						.toString());
		registerReceiver(myCarAlertActivityReceiver, myActivityIntentFilter);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the catch logs that case instead of crashing the pause.
		try {
			if (myCarAlertActivityReceiver != null)
				unregisterReceiver(myCarAlertActivityReceiver);
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION,
					"EXCEPTION in CarAlertBaseActivity.myCarAlertActivityReceiver(): "
							+ e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 2 is the warning screen opened by showWarningActionsWhileDriving; any
		// result other than 3, including RESULT_CANCELED (0) from the back key, closes this
		// activity as well.
		if (requestCode == 2) {
			if (resultCode != 3) {
				finish();
			}
		}
	}

	/**
	 * Opens the driving warning with request code 2, which onActivityResult checks when the
	 * warning returns.
	 */
	private void showWarningActionsWhileDriving() {
		startActivityForResult(new Intent(this,
				WarningActionsWhileDriving.class), 2);

	}

	/**
	 * Builds the screen for a finished trip: hides the bottom and type-header layouts, then fills
	 * headers, statistics, alert icon, point rows, component statuses, error codes, engine light
	 * and finally the map. With aTrip null it shows the no-info toast and finishes instead.
	 */
	protected void displayData() {
		setCarInfo(carDetails);
		LinearLayout tempLayout = null;
		tempLayout = findViewById(R.id.LayoutTypeBottom);
		tempLayout.setVisibility(View.GONE);
		RelativeLayout headerLayout = null;
		headerLayout = findViewById(R.id.LayoutTypeHeader);
		headerLayout.setVisibility(View.GONE);
		LinearLayout horizontaLinearLayout = null;
		LinearLayout VerticalLinearLayoutLeft = null;
		LinearLayout LinearLayoutForErrorCodesLayout = null;
		if (aTrip != null) {
			alertStatistics = aTrip.getAlertStatistics();
			testedComponents = aTrip.getTripAlertTestedComponents();

			String tripAlertTime = "";
			if (aTrip != null) {
				String[] parsedTripStartTime = Utils
						.convertTimeStampToFormattedString(
								aTrip.getStartTimeStamp(), this);
				// Joins the formatted parts as "[1], [2] [0]"; parts {"A", "B", "C"} give "B, C
				// A". Uses the start time of the displayed trip for both headers.
				tripAlertTime = parsedTripStartTime[1] + ", "
						+ parsedTripStartTime[2] + " "
						+ parsedTripStartTime[0];

			}
			// Both headers show the same trip start time built just above.
			setTripHeader(getString(R.string.trip_summary_title), tripAlertTime);
			setCarHealthHeader(getString(R.string.trip_car_health_title),
					tripAlertTime);
			horizontaLinearLayout = findViewById(R.id.HorizontalLinearLayoutForScroll);
			// aTrip is non-null in this branch, so displayTripStatisticsData always takes its
			// statistics path from here.
			displayTripStatisticsData(aTrip, horizontaLinearLayout);
			imageAlert.setImageBitmap(createAlertImage(alertStatistics
					.getAlertType()));
			// VerticalLinearLayoutLeft receives the list of trip points
			VerticalLinearLayoutLeft = findViewById(R.id.VerticalLinearLayoutLeft);
			LinearLayoutForErrorCodesLayout = findViewById(R.id.LinearLayoutForErrorCodesLayout);

			// Kept in a field because onLongClick maps a clicked row's id back to this same list.
			allTripPoints = aTrip.getTripPoints();
			if (allTripPoints != null) {
				loadTripPoints(allTripPoints, VerticalLinearLayoutLeft);
			}

			aTrip.setTripStats();
			// Re-reads the tested components after setTripStats, through a local that hides the
			// field of the same name.
			AlertTestedComponents testedComponents = aTrip
					.getTripAlertTestedComponents();
			if (testedComponents != null) {
				parseTestedComponents(testedComponents);
			}

			// alertCodes is a field and is not set in this method, so the error-code summary and
			// engine light only appear when it was assigned before the call.
			if (alertCodes != null) {
				displayErrorCodes(alertCodes, LinearLayoutForErrorCodesLayout);
				displayEngineLight(alertCodes.isEngineLight());
			}

			// The list is turned into an array because loadMapView passes it to the fragment
			// through Bundle.putSerializable.
			TripSinglePoint[] arrayOfAllPointsInSingleTrip = getArrayOfAllPointsInSingleTrip(aTrip);
			loadMapView(arrayOfAllPointsInSingleTrip);

		} else {
			Toast.makeText(this, getString(R.string.trip_info_no_info),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Copies the trip's point list into an array in list order, so index 0 is the first point. It
	 * returns null when the trip is null or any step throws, for example when the point list is
	 * null; loadMapView then adds no map.
	 */
	private TripSinglePoint[] getArrayOfAllPointsInSingleTrip(TripObj aTrip2) {
		TripSinglePoint[] arrayOfAllPointsInSingleTrip = null;
		if (aTrip2 != null) {
			try {
				LinkedList<TripSinglePoint> tripPointsList = aTrip2
						.getTripPoints();
				int tripPointsCount = tripPointsList.size();
				TripSinglePoint[] array = new TripSinglePoint[tripPointsCount];

				for (int i = 0; i < tripPointsCount; i++) {
					TripSinglePoint tripSinglePoint = tripPointsList.get(i);
					array[i] = tripSinglePoint;
				}
				arrayOfAllPointsInSingleTrip = array;
			} catch (Exception e) {
			}
		}

		return arrayOfAllPointsInSingleTrip;
	}

	/**
	 * Adds a map fragment for the given points only when Google Play services report SUCCESS.
	 * Otherwise it shows a not-supported toast and logs the status text; any exception is shown in
	 * a toast and logged.
	 */
	private void loadMapView(TripSinglePoint[] tripLocations) {
		try {
			// Call the static checkPlayServices() method implemented in
			// Utils class. Activity must be passed in.
			int status = Utils.checkPlayServices(this);
			if (status == ConnectionResult.SUCCESS) {
				// Continue to load your map fragment
				if (tripLocations != null && tripLocations.length > 0 && getSupportFragmentManager().findFragmentById(R.id.FrameLayoutForGoogleMap) == null) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("tripLocations", tripLocations);
					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager
							.beginTransaction();
					MapFragmentD someFragment = new MapFragmentD();
					mScrollView = findViewById(R.id.scrollView1);
					// The touch callback stops the enclosing scroll view from intercepting the
					// gesture, so dragging on the map pans the map rather than scrolling the page.
					someFragment.setListener(new MapFragmentD.OnTouchListener() {
						@Override
						public void onTouch() {
							mScrollView
									.requestDisallowInterceptTouchEvent(true);
						}
					});

					someFragment.setArguments(bundle);
					transaction.add(R.id.FrameLayoutForGoogleMap, someFragment);
					transaction.commit();
				}
			} else {
				// The readable status text goes only to the log; the user sees the generic
				// not-supported message.
				String errorDescription = Utils.getConnectionResultString(status);
				Toast.makeText(this,
						getString(R.string.error_loading_google_maps_not_supported),
						Toast.LENGTH_LONG).show();
				Utils.saveToLog(LogTypeEnum.DEBUG,
						getString(R.string.error_loading_google_maps) + ": "
								+ errorDescription);
			}
		} catch (Exception e) {
			Toast.makeText(
					this,
					getString(R.string.error_loading_google_maps)
							+ ". SingleTripSummary.loadMapView() Exception: "
							+ e.getMessage(), Toast.LENGTH_LONG).show();
			Utils.saveToLog(LogTypeEnum.EXCEPTION,
					getString(R.string.error_loading_google_maps)
							+ ". SingleTripSummary.loadMapView() Exception: "
							+ e.getMessage());
		}
	}

	/**
	 * Builds the screen for a trip still in progress: sets the headers and alert icon, hides both
	 * point columns and the trip-type rows, adds the map without any point arguments, fills
	 * component statuses and error codes, then shows the yellow circle and the in-progress label.
	 * Statistics are not shown here. With aTrip null it toasts and finishes.
	 */
	protected void displayDataInProcess() {
		setCarInfo(carDetails);

		LinearLayout horizontaLinearLayout = null;
		LinearLayout VerticalLinearLayoutLeft = null;
		LinearLayout VerticalLinearLayoutRight = null;
		LinearLayout LinearLayoutForErrorCodesLayout = null;

		if (aTrip != null) {
			alertStatistics = aTrip.getAlertStatistics();
			testedComponents = aTrip.getTripAlertTestedComponents();
			String[] parsedTripStartTime = Utils
					.convertTimeStampToFormattedString(aTrip.getStartTimeStamp(),
							this);
			// Same "[1], [2] [0]" joining of the formatted start time as in displayData.
			String tripStartTime = parsedTripStartTime[1] + ", "
					+ parsedTripStartTime[2] + " " + parsedTripStartTime[0];
			setTripHeader(getString(R.string.trip_summary_title), tripStartTime);
			setCarHealthHeader(getString(R.string.trip_car_health_title),
					tripStartTime);
			horizontaLinearLayout = findViewById(R.id.HorizontalLinearLayoutForScroll);
			imageAlert.setImageBitmap(createAlertImage(alertStatistics
					.getAlertType()));
			VerticalLinearLayoutLeft = findViewById(R.id.VerticalLinearLayoutLeft);
			VerticalLinearLayoutLeft.setVisibility(View.GONE);
			LinearLayoutForErrorCodesLayout = findViewById(R.id.LinearLayoutForErrorCodesLayout);
			VerticalLinearLayoutRight = findViewById(R.id.VerticalLinearLayoutRight);
			VerticalLinearLayoutRight.setVisibility(View.GONE);

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			MapFragmentD someFragment = new MapFragmentD();
			mScrollView = findViewById(R.id.scrollView1);
			someFragment.setListener(new MapFragmentD.OnTouchListener() {
				@Override
				public void onTouch() {
					mScrollView.requestDisallowInterceptTouchEvent(true);
				}
			});
			// Adds the map only when the frame is empty; the commit runs either way, and an empty
			// transaction changes nothing on screen.
			if (fragmentManager.findFragmentById(R.id.FrameLayoutForGoogleMap) == null)
				transaction.add(R.id.FrameLayoutForGoogleMap, someFragment);
			transaction.commit();

			// The same local is reused for two different layouts; both are hidden because a
			// running trip has no trip type to show.
			LinearLayout LinearLayoutForTripTypeLayout = findViewById(R.id.HorizontalLinearLayoutTripTypeHeader);
			LinearLayoutForTripTypeLayout.setVisibility(View.GONE);
			LinearLayoutForTripTypeLayout = findViewById(R.id.LinearLayoutForTripTypeLayout);
			LinearLayoutForTripTypeLayout.setVisibility(View.GONE);

			AlertTestedComponents testedComponents = aTrip
					.getTripAlertTestedComponents();
			if (testedComponents != null) {
				parseTestedComponents(testedComponents);
			}

			if (alertCodes != null) {
				displayErrorCodes(alertCodes, LinearLayoutForErrorCodesLayout);
				displayEngineLight(alertCodes.isEngineLight());
			}

			// These in-progress markers are only made visible here; displayData never touches
			// them.
			LinearLayoutYellowCircle = findViewById(R.id.LinearLayoutYellowCircle);
			LinearLayoutYellowCircle.setVisibility(View.VISIBLE);
			txtTripInProgressOnMap = findViewById(R.id.txtTripInProgressOnMap);
			txtTripInProgressOnMap.setVisibility(View.VISIBLE);

		} else {
			Toast.makeText(this, getString(R.string.trip_info_no_info),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	protected void setCarInfo(String carInfo) {
		tvTripSummaryTitle.setText(carInfo);
	}

	/**
	 * Both display methods pass the trip start time here and to setCarHealthHeader, so the two
	 * headers always show the same time.
	 */
	protected void setTripHeader(String header, String timeStamp) {
		txtViewListHeaderTitle.setText(header);
		txtViewTripTimeStamp.setText(timeStamp);
	}

	protected void setCarHealthHeader(String carHealthHeader, String timeStamp) {
		txtViewCarHealthTitle.setText(carHealthHeader);
		txtViewCarHealthTimeStamp.setText(timeStamp);
	}

	protected abstract int getLayoutResourceId();

	/**
	 * Formats a point time as three lines: the 24-hour time, then the short month name and day,
	 * then the four-digit year, for example "07:05", a month abbreviation with a two-digit day,
	 * and the year. SimpleDateFormat uses the device's default locale and time zone, so month
	 * names and hours follow the device.
	 */
	protected String convertTripPointTimeStamp(Date timeStamp) {
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		SimpleDateFormat sdfDate = new SimpleDateFormat("MMM dd");
		SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
		String s = sdfTime.format(timeStamp);
		s = s + "\n";
		s = s + sdfDate.format(timeStamp);
		s = s + "\n";
		s = s + sdfYear.format(timeStamp);
		return s;
	}

	/**
	 * Inflates one row per point in list order and appends it to the given layout with shared
	 * margins of 10 left, 10 top and 40 bottom.
	 */
	protected void loadTripPoints(LinkedList<TripSinglePoint> points,
			LinearLayout currentLayout) {
		// inflate the layout
		LayoutInflater m_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Iterator<TripSinglePoint> iter = points.iterator();
		// The counter starts at 0 and becomes each row's view id, so the ids match the point
		// positions that onLongClick reads from allTripPoints.
		int linesCounter = 0;
		Paint paint = initPaint();

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 10, 0, 40);
		while (iter.hasNext()) {
			TripSinglePoint singlePoint = iter.next();
			View view = m_inflater.inflate(R.layout.single_trip_point_element,
					null);
			TextView timeStamp = (TextView) view
					.findViewById(R.id.textViewPointTimeStamp);
			TextView pointName = (TextView) view
					.findViewById(R.id.textViewPointName);

			pointDateString = convertTripPointTimeStamp(singlePoint
					.getPointStartTimeStamp());
			timeStamp.setText(pointDateString);
			timeStamp.setId(linesCounter);
			timeStamp.setOnLongClickListener(this);
			// Only the titles "start trip" and "end trip" get a name; every other point shows an
			// empty name.
			pointName.setText(getPointName(singlePoint.getPointName()));
			ImageView tripIcon = (ImageView) view
					.findViewById(R.id.imageViewTripIcon);

			PointType pointCategory = singlePoint.getPointType();
			// A point type that getPointIcon does not map leaves the row icon null.
			Bitmap bitmapOrg = getPointIcon(pointCategory);

			tripIcon.setImageBitmap(bitmapOrg);
			// ------------------Draw a line over a copy of the icon------------
			if (bitmapOrg != null) {
				Bitmap bitmap = Bitmap.createBitmap(bitmapOrg);

				bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
				Canvas c = new Canvas(bitmap);
				c.drawLine(0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), paint);
			}
			// --------------------------------------------------------------------------
			tripIcon.setId(linesCounter);
			tripIcon.setOnLongClickListener(this);

			// Every row reuses the same LayoutParams object.
			currentLayout.addView(view, lp);

			linesCounter++;

		}
	}

	/**
	 * Decodes a fresh bitmap on each call: the lit icon for true, the unlit icon for false.
	 */
	protected void displayEngineLight(boolean engineLightObject) {
		boolean engineLight = engineLightObject;
		if (engineLight) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.engine_light_on_icon);
			imageViewEngineLight.setImageBitmap(bitmap);
		} else {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.engine_light_off_icon);
			imageViewEngineLight.setImageBitmap(bitmap);
		}
	}

	/**
	 * Maps the raw point title to a localized name: "start trip" and "end trip" get their default
	 * names and any other title yields "". A null title throws NullPointerException from the
	 * string switch.
	 */
	private CharSequence getPointName(String originalTitle) {
		String pointName = "";
		switch (originalTitle) {
		case "start trip":
			pointName = getString(R.string.trip_start_point_default_name);
			break;
		case "end trip":
			pointName = getString(R.string.trip_end_point_default_name);
			break;
		default:
			break;
		}
		return pointName;
	}

	/**
	 * Fills the eight statistics with their labels when the trip is present. A value of zero or
	 * less shows the not-available string instead, so a trip with 0 stops shows not-available
	 * rather than 0. With a null trip every value and label is hidden and the container is
	 * replaced by a single in-trip icon.
	 */
	private void displayTripStatisticsData(TripObj objectL, LinearLayout myLi) {
		TextView miles = findViewById(R.id.txtMilesValue);
		TextView minutes = findViewById(R.id.txtMinutesValue);
		TextView stops = findViewById(R.id.txtStopsValue);
		TextView stopMinutes = findViewById(R.id.txtStopMinutesValue);
		TextView avgSpeed = findViewById(R.id.txtAvgSpeedValue);
		TextView maxSpeed = findViewById(R.id.txtMaxSpeedValue);
		TextView trueMPG = findViewById(R.id.txtTrueMpgValue);
		TextView efficient = findViewById(R.id.txtEfficientValue);

		TextView milesLabel = findViewById(R.id.txtMilesLabel);
		// The preference only picks the label text and defaults to kilometres; the distance value
		// below is shown exactly as the trip reports it, without conversion.
		boolean isDistanceUnitKM = Utils.getPreferences_Boolean(this,
				"KEY_DISTANCE_UNIT_KM", true);
		if (isDistanceUnitKM) {
			milesLabel.setText(getString(R.string.txtKMLabel));
		} else {
			milesLabel.setText(getString(R.string.txtMilesLabel));
		}

		TextView minutesLabel = findViewById(R.id.txtMinutesLabel);
		TextView stopsLabel = findViewById(R.id.txtStopsLabel);
		TextView stopMinutesLabel = findViewById(R.id.txtStopMinutesLabel);
		TextView avgSpeedLabel = findViewById(R.id.txtAvgSpeedLabel);
		TextView maxSpeedLabel = findViewById(R.id.txtMaxSpeedLabel);
		TextView trueMPGLabel = findViewById(R.id.txtTrueMpgLabel);
		TextView efficientLabel = findViewById(R.id.txtEfficientLabel);
		if (objectL != null) {
			miles.setVisibility(View.VISIBLE);
			minutes.setVisibility(View.VISIBLE);
			stops.setVisibility(View.VISIBLE);
			stopMinutes.setVisibility(View.VISIBLE);
			avgSpeed.setVisibility(View.VISIBLE);
			maxSpeed.setVisibility(View.VISIBLE);
			trueMPG.setVisibility(View.VISIBLE);
			efficient.setVisibility(View.VISIBLE);

			milesLabel.setVisibility(View.VISIBLE);
			minutesLabel.setVisibility(View.VISIBLE);
			stopsLabel.setVisibility(View.VISIBLE);
			stopMinutesLabel.setVisibility(View.VISIBLE);
			avgSpeedLabel.setVisibility(View.VISIBLE);
			maxSpeedLabel.setVisibility(View.VISIBLE);
			trueMPGLabel.setVisibility(View.VISIBLE);
			efficientLabel.setVisibility(View.VISIBLE);

			int milesVal = objectL.getTotalDistance();
			miles.setText((milesVal > 0) ? String.valueOf(milesVal)
					: getString(R.string.common_not_available));
			int minutesVal = objectL.getTripDuration().mins;
			minutes.setText((minutesVal > 0) ? String.valueOf(minutesVal)
					: getString(R.string.common_not_available));
			int stopsVal = objectL.getStopsCount();
			stops.setText((stopsVal > 0) ? String.valueOf(stopsVal)
					: getString(R.string.common_not_available));
			int stopMinutesVal = objectL.getStopTime();
			stopMinutes.setText((stopMinutesVal > 0) ? String
					.valueOf(stopMinutesVal) : getString(R.string.common_not_available));
			int avgSpeedVal = objectL.getAvgSpeed();
			avgSpeed.setText((avgSpeedVal > 0) ? String.valueOf(avgSpeedVal)
					: getString(R.string.common_not_available));
			int maxSpeedVal = objectL.getMaxSpeed();
			maxSpeed.setText((maxSpeedVal > 0) ? String.valueOf(maxSpeedVal)
					: getString(R.string.common_not_available));
			double trueMpgVal = objectL.getTrueMPG();
			// Rounded to two decimals in the default locale, so 23.456 shows as "23.46" or, in
			// locales with a decimal comma, "23,46".
			trueMPG.setText((trueMpgVal > 0) ? String.format("%.2f", trueMpgVal)
					: getString(R.string.common_not_available));
			int efficientVal = objectL.getEfficiency();
			// An efficiency of 87 is shown as "87%".
			efficient.setText((efficientVal > 0) ? String.valueOf(efficientVal)
					+ "%" : getString(R.string.common_not_available));

			ImageView imagePerTripIcon = findViewById(R.id.imagePerTrip);
			imagePerTripIcon.setVisibility(View.INVISIBLE);

		} else {

			miles.setVisibility(View.INVISIBLE);
			minutes.setVisibility(View.INVISIBLE);
			stops.setVisibility(View.INVISIBLE);
			stopMinutes.setVisibility(View.INVISIBLE);
			avgSpeed.setVisibility(View.INVISIBLE);
			maxSpeed.setVisibility(View.INVISIBLE);
			trueMPG.setVisibility(View.INVISIBLE);
			efficient.setVisibility(View.INVISIBLE);

			milesLabel.setVisibility(View.INVISIBLE);
			minutesLabel.setVisibility(View.INVISIBLE);
			stopsLabel.setVisibility(View.INVISIBLE);
			stopMinutesLabel.setVisibility(View.INVISIBLE);
			avgSpeedLabel.setVisibility(View.INVISIBLE);
			maxSpeedLabel.setVisibility(View.INVISIBLE);
			trueMPGLabel.setVisibility(View.INVISIBLE);
			efficientLabel.setVisibility(View.INVISIBLE);

			ImageView tripIcon = new ImageView(this);
			Bitmap objectOKBitmap = BitmapFactory.decodeResource(
					getResources(), R.drawable.in_trip_icon);
			tripIcon.setImageBitmap(objectOKBitmap);
			// Clears the container before adding the icon so it is the only child shown.
			myLi.removeAllViews();
			// FILL_PARENT is the deprecated name for MATCH_PARENT, hence the suppression.
			@SuppressWarnings("deprecation")
			LinearLayout.LayoutParams list1LP = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			list1LP.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.CENTER_VERTICAL;

			myLi.addView(tripIcon, list1LP);

		}
	}

	/**
	 * Adds one summary row reading the summary string followed by the count, in red with the
	 * description hidden; for 3 codes the count part is "3". With no codes nothing is added, and
	 * each call appends another summary row.
	 */
	protected void displayErrorCodes(ErrorCodes errorCodes,
			LinearLayout currentLayout) {

		currentLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 0, 10, 10);

		// inflate the layout
		LayoutInflater m_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		List<?> errorCodesList = errorCodes
				.getErrorCodeElement();
		// ------------Error codes status total line---------
		View viewSum = null;
		int errorCodeSize = errorCodesList.size();
		if (errorCodeSize > 0) {
			viewSum = m_inflater.inflate(R.layout.single_alert_codes_layout,
					null);
			TextView textViewErrorCodeNumber = (TextView) viewSum
					.findViewById(R.id.textViewErrorCodeNumber);
			TextView textErrorCodeDescription = (TextView) viewSum
					.findViewById(R.id.textErrorCodeDescription);
			textViewErrorCodeNumber.setText(getString(R.string.alert_codes_layout_error_summary)
					+ String.valueOf(errorCodeSize));
			textViewErrorCodeNumber.setTextColor(Color.RED);
			textErrorCodeDescription.setVisibility(View.GONE);
			currentLayout.addView(viewSum, lp);
		}

	}

	/**
	 * Builds an anti-aliased blue stroke paint, 3 pixels wide, used by loadTripPoints.
	 */
	protected Paint initPaint() {
		Paint myPaint = new Paint();
		myPaint.setAntiAlias(true);
		myPaint.setColor(Color.BLUE);
		myPaint.setStyle(Paint.Style.STROKE);
		myPaint.setStrokeWidth(3);
		return myPaint;
	}

	/**
	 * Maps START_TRIP, MID_TRIP, WARNING, END_TRIP and ERROR to the bitmaps decoded in onCreate;
	 * any other type returns null. A null type makes the switch throw NullPointerException, which
	 * is logged, and null is returned.
	 */
	protected Bitmap getPointIcon(PointType pointType) {

		Bitmap bitmapOrg = null;
		try {
			switch (pointType) {
			case START_TRIP:
				bitmapOrg = tripOKBitmap;
				break;
			case MID_TRIP:
				bitmapOrg = tripMidBitmap;
				break;
			case WARNING:
				bitmapOrg = tripWarningBitmap;
				break;
			case END_TRIP:
				// set last point to end task black point
				bitmapOrg = tripEndBitmap;
				break;
			case ERROR:
				bitmapOrg = tripErrorBitmap;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION,
					"EXCEPTION in CarAlertBaseActivity.getPointIcon(): "
							+ e.getMessage());
		}
		return bitmapOrg;
	}

	/**
	 * Runs the same mapping for each of the seven components: GREEN to the ok icon, YELLOW to the
	 * warning icon, RED to the error icon, decoding a new bitmap every time. Other values leave
	 * that view unchanged. A null status from any getter throws NullPointerException, since these
	 * switches have no try block.
	 */
	protected void parseTestedComponents(AlertTestedComponents testedComp) {
		if (testedComp != null) {
			switch (testedComp.getOBDStatus()) {
			case GREEN:
				Bitmap componentOKIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_ok_icon);
				imageOBDComponentStatus.setImageBitmap(componentOKIcon);
				break;
			case YELLOW:
				Bitmap componentWarningIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_warning_icon);
				imageOBDComponentStatus.setImageBitmap(componentWarningIcon);
				break;
			case RED:
				Bitmap componentErrorIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_error_icon);
				imageOBDComponentStatus.setImageBitmap(componentErrorIcon);
				break;
			default:
				break;
			}

			switch (testedComp.getLiquids()) {
			case GREEN:
				Bitmap componentOKIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_ok_icon);
				ImageViewLiquidsComponentStatus.setImageBitmap(componentOKIcon);
				break;
			case YELLOW:
				Bitmap componentWarningIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_warning_icon);
				ImageViewLiquidsComponentStatus
						.setImageBitmap(componentWarningIcon);
				break;
			case RED:
				Bitmap componentErrorIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_error_icon);
				ImageViewLiquidsComponentStatus
						.setImageBitmap(componentErrorIcon);
				break;
			default:
				break;
			}

			switch (testedComp.getEmissions()) {
			case GREEN:
				Bitmap componentOKIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_ok_icon);
				ImageViewEmissionsComponentStatus
						.setImageBitmap(componentOKIcon);
				break;
			case YELLOW:
				Bitmap componentWarningIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_warning_icon);
				ImageViewEmissionsComponentStatus
						.setImageBitmap(componentWarningIcon);
				break;
			case RED:
				Bitmap componentErrorIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_error_icon);
				ImageViewEmissionsComponentStatus
						.setImageBitmap(componentErrorIcon);
				break;
			default:
				break;
			}

			switch (testedComp.getBattery()) {
			case GREEN:
				Bitmap componentOKIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_ok_icon);
				ImageViewBatteryComponentStatus.setImageBitmap(componentOKIcon);
				break;
			case YELLOW:
				Bitmap componentWarningIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_warning_icon);
				ImageViewBatteryComponentStatus
						.setImageBitmap(componentWarningIcon);
				break;
			case RED:
				Bitmap componentErrorIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_error_icon);
				ImageViewBatteryComponentStatus
						.setImageBitmap(componentErrorIcon);
				break;
			default:
				break;
			}

			switch (testedComp.getService()) {
			case GREEN:
				Bitmap componentOKIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_ok_icon);
				ImageViewServiceComponentStatus.setImageBitmap(componentOKIcon);
				break;
			case YELLOW:
				Bitmap componentWarningIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_warning_icon);
				ImageViewServiceComponentStatus
						.setImageBitmap(componentWarningIcon);
				break;
			case RED:
				Bitmap componentErrorIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_error_icon);
				ImageViewServiceComponentStatus
						.setImageBitmap(componentErrorIcon);
				break;
			default:
				break;
			}

			switch (testedComp.getStress()) {
			case GREEN:
				Bitmap componentOKIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_ok_icon);
				ImageViewStressComponentStatus.setImageBitmap(componentOKIcon);
				break;
			case YELLOW:
				Bitmap componentWarningIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_warning_icon);
				ImageViewStressComponentStatus
						.setImageBitmap(componentWarningIcon);
				break;
			case RED:
				Bitmap componentErrorIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_error_icon);
				ImageViewStressComponentStatus
						.setImageBitmap(componentErrorIcon);
				break;
			default:
				break;
			}

			switch (testedComp.getAccident()) {
			case GREEN:
				Bitmap componentOKIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_ok_icon);
				ImageViewAccidentComponentStatus
						.setImageBitmap(componentOKIcon);
				break;
			case YELLOW:
				Bitmap componentWarningIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_warning_icon);
				ImageViewAccidentComponentStatus
						.setImageBitmap(componentWarningIcon);
				break;
			case RED:
				Bitmap componentErrorIcon = BitmapFactory.decodeResource(
						getResources(), R.drawable.component_error_icon);
				ImageViewAccidentComponentStatus
						.setImageBitmap(componentErrorIcon);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Decodes a new bitmap for the alert type: ALERT gives the warning sign, PASS the ok sign,
	 * FAIL the error sign. Other types, and a null type whose exception is caught and logged,
	 * return null.
	 */
	protected Bitmap createAlertImage(AlertType alertType) {

		Bitmap alertBitmap = null;
		try {
			switch (alertType) {
			case ALERT:
				// Warning sign=============================
				alertBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.trip_warning);
				break;
			case PASS:
				// OK sign==================================
				alertBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.trip_ok);
				break;
			case FAIL:
				// ERROR sign==============================
				alertBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.trip_error);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION,
					"EXCEPTION in CarAlertBaseActivity.createAlertImage(): "
							+ e.getMessage());
		}
		return alertBitmap;
	}

	/**
	 * Dials the club's main number straight away through ACTION_CALL, which needs the CALL_PHONE
	 * permission. When the club info is null or the number is null or empty, it shows the no-phone
	 * toast instead.
	 */
	protected void doPhoneCall() {
		Intent callClubMainLineIntent = new Intent(Intent.ACTION_CALL);
		boolean error = true;
		if (Utils.clubInfoForMember != null) {
			String phoneNumberStr = Utils.clubInfoForMember.MainPhoneNumber;
			if (phoneNumberStr != null && !phoneNumberStr.equals("")) {
				error = false;
				// The number is placed into a "tel:" URI, so a stored number such as 5550100
				// becomes tel:5550100.
				callClubMainLineIntent.setData(Uri.parse("tel:"
						+ phoneNumberStr));
				startActivity(callClubMainLineIntent);
			}
		}
		if (error)
			Toast.makeText(this, getString(R.string.error_no_phone_number_for_club),
					Toast.LENGTH_LONG).show();
	}

	/**
	 * Uses the clicked view's id as an index into allTripPoints and toasts that point's name, for
	 * example "Trip point # 2: " followed by the third point's name. An out-of-range id or a null
	 * list, as after displayDataInProcess, throws inside the try and is only logged. Returning
	 * false leaves the long click unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		try {
			int id = v.getId();
			TripSinglePoint tripPoint = allTripPoints.get(id);
			String pointName = tripPoint.getPointName();

			Toast.makeText(this, "Trip point # " + id + ": " + pointName,
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION,
					"EXCEPTION in CarAlertBaseActivity.onLongClick(): "
							+ e.getMessage());
		}
		return false;
	}

	/**
	 * Registered for the roadside-result action only, in onResume.
	 */
	private class CarAlertActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (action != null
					&& action
							.equals(RequestAction.QUEUE_ACTION_VEHICLE_MESSAGE_ROAD_SIDE_RESULT
									.toString())) {
				intent.getStringExtra("QUEUE_MESSAGE_RESULT");
			}
		}
	}

	protected void btnActionRoadsidePressed(final String action,
			final String aMessageToWindshield) {
	}

	/**
	 * Abstract; nothing in this class calls it.
	 */
	protected abstract Boolean parseObject(Object object2);

}
