/*
 * Builds the drawer, routes launch intents and drawer picks either to a fragment in the container
 * or to another activity, and keeps the app behind member registration. onCreate first lets intent
 * extras choose a screen and falls back to the trip list only on a fresh start. It then either
 * launches registration or runs the post-registration steps, and onActivityResult repeats that
 * check until registration succeeds or the user cancels. While resumed, MainReceiver handles queue
 * results and the log upload result. The nested trip list fragment loads trips from the database,
 * keeps the newest trip's result in the static firstTripResult and queues a server request for
 * unprocessed trips.
 */
package com.telnovia.g2.core;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovia.g2.core.AddAnotherCar.AddCarStep1;
import com.telnovia.g2.core.HamburgerCore.NavigationDrawerFragment;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.MetricTypes;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.enums.SystemEvents;
import com.telnovia.g2.core.enums.TripResult;
import com.telnovia.g2.core.receivers.SendMessagesAlarmManagerBroadcastReceiver;
import com.telnovia.g2.core.sqLite.TripHistoryDAO;
import com.telnovia.g2.core.sqLite.TripSQLObj;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.user.profile.MemberProfileActivity;
import com.telnovia.g2.core.user.profile.MemberRegistrationActivity;
import com.telnovia.g2.core.user.settings.MemberSettingActivity;
import com.telnovia.g2.core.userHelpServices.AccidentHelpFragment;
import com.telnovia.g2.core.userHelpServices.PreventiveScheduleFragment;
import com.telnovia.g2.core.userHelpServices.RoadSideHelpFragment;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.VehicleProfile;

import java.io.File;
import java.util.ArrayList;

/**
 * Main screen after the splash and the first-run wizard: the navigation drawer and R.id.container,
 * which holds the screen of the function chosen in the drawer (the trip list by default).
 */
public class MainActivity extends FragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on
	 * REQUEST_REGISTRATION, so the Bluetooth answer is not handled.
	 */
	static final int REQUEST_REGISTRATION = 1;
	static final int REQUEST_ENABLE_BLUETOOTH = 2;

	/** Result of the newest trip in the last loaded trip list; negative when there is none. */
	private static int firstTripResult = -1;

	/**
	 * Set in onCreate, which runs before onResume registers MainReceiver, so the receiver can
	 * rebuild the drawer list through it.
	 */
	private NavigationDrawerFragment navigationDrawerFragment;
	/**
	 * One instance for the activity's life, so onPause unregisters the same receiver that onResume
	 * registered.
	 */
	private final MainReceiver mainReceiver = new MainReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_drawer_activity);

		// setUp needs views from main_drawer_activity, so setContentView must come first.
		navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// Extras take precedence over the default screen. On recreation the fragment manager
		// restores the previous fragment, so the trip list is not added again. The app update
		// extra returns false, so the trip list still appears behind that dialog.
		if (!handleStartExtras(getIntent()) && savedInstanceState == null)
			showFragment(PlaceholderFragment.newInstance(8), null);

		// When registration is started here, the background steps wait until onActivityResult
		// reports a registered member.
		if (!openRegistrationIfNeeded())
			onMemberRegistered();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() pointing at the newest launch intent.
		setIntent(intent);
		// The return value is ignored here: a new intent with no matching extra keeps the current
		// screen.
		handleStartExtras(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while in the foreground; broadcasts sent while paused are not received
		// by this activity.
		IntentFilter filter = new IntentFilter(RequestAction.QUEUE_ACTION_GET_MEMBER_PREFERRED_FUNCTIONS_RESULT.toString());
		filter.addAction(RequestAction.QUEUE_ACTION_GET_ABOUT_INFO_RESULT.toString());
		filter.addAction(RequestAction.QUEUE_ACTION_APP_UPDATE_AVAILABLE.toString());
		filter.addAction(UploadLogFileService.ACTION_UPLOAD_LOG_FILE_TO_SERVER);
		registerReceiver(mainReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume. Unregistering a receiver that is not registered throws
		// IllegalArgumentException, so these two calls must stay in matching lifecycle methods.
		unregisterReceiver(mainReceiver);
	}

	/**
	 * START_ACKNOWLEDGE opens the service acknowledge form, CarGeneratedID (the preventive push) the
	 * service appointment form, isNotification the club messages and
	 * an app update event the update prompt. Returns true when an extra chose the screen.
	 */
	private boolean handleStartExtras(Intent intent) {
		// The checks run in this order and the first match wins. For example, an intent carrying
		// both START_ACKNOWLEDGE and CarGeneratedID opens the acknowledge form with only isAck as
		// its argument.
		if (intent.getBooleanExtra("START_ACKNOWLEDGE", false)) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isAck", true);
			PreventiveScheduleFragment preventiveScheduleFragment = new PreventiveScheduleFragment();
			preventiveScheduleFragment.setArguments(bundle);
			showFragment(preventiveScheduleFragment, "SCHEDULE_SERVICE_FRAGMENT_TAG");
			return true;
		}
		if (intent.getStringExtra("CarGeneratedID") != null) {
			PreventiveScheduleFragment preventiveScheduleFragment = new PreventiveScheduleFragment();
			// The whole extras bundle of the push becomes the fragment's arguments, carrying
			// CarGeneratedID along with any other keys it holds.
			preventiveScheduleFragment.setArguments(intent.getExtras());
			showFragment(preventiveScheduleFragment, "SCHEDULE_SERVICE_FRAGMENT_TAG");
			return true;
		}
		if (intent.getBooleanExtra("isNotification", false)) {
			showFragment(new MemberMyClubFragment(), null);
			return true;
		}
		// A missing extra reads as -1. The update dialog is shown over whichever screen is
		// displayed, so this branch does not count as a choice and falls through to false.
		if (intent.getIntExtra("EXTRA_KEY_NOTIFICATION_EVENT", -1) == SystemEvents.AppUpdate.getNumVal()) {
			showAppUpdateDialog(false);
		}
		return false;
	}

	/**
	 * Starts the registration screen while the member is not registered. Returns true if started.
	 */
	private boolean openRegistrationIfNeeded() {
		// Refreshes the shared static flag from preferences on each call, so code that reads
		// Utils.memberIsAlreadyRegistered sees the stored state.
		Utils.memberIsAlreadyRegistered = Utils.getPreferences_Boolean(this, "KEY_CLUB_MEMBER_IS_REGISTERED", false);
		if (Utils.memberIsAlreadyRegistered)
			return false;
		// The SMS sign-up sends this as the member's password; made once, as MemberRegistrationService does.
		if (Utils.getPreferences_String(this, "KEY_CLUB_MEMBER_PASSWORD", "").equals(""))
			Utils.setPreferences_String(this, "KEY_CLUB_MEMBER_PASSWORD", Utils.generatePassword(10));
		// The answer comes back to onActivityResult under REQUEST_REGISTRATION.
		startActivityForResult(new Intent(this, MemberRegistrationActivity.class), REQUEST_REGISTRATION);
		return true;
	}

	/**
	 * Signs in in the background (as the sign-in alarm does), sends a push key the back end has not
	 * stored yet, asks for Bluetooth and, while the cached about text is empty (cleared on a
	 * suspension or a debug reset), for the about text.
	 */
	private void onMemberRegistered() {
		// An explicit broadcast to the alarm's receiver, so sign-in runs now instead of waiting
		// for the alarm.
		sendBroadcast(new Intent(this, SendMessagesAlarmManagerBroadcastReceiver.class));
		Utils.registerToGcmIfNeeded(this);
		askToTurnOnBluetoothOnce();
		// The result arrives as QUEUE_ACTION_GET_ABOUT_INFO_RESULT and MainReceiver stores it
		// under ABOUT_STRING, so the request is queued only while that cache is empty.
		if (Utils.getPreferences_String(this, "ABOUT_STRING", "").equals(""))
			MainMessagesQueue.initIfNeedAndAddQueueElement(new QueueElementObject(RequestType.GET_ABOUT_INFO, RequestAction.QUEUE_ACTION_GET_ABOUT_INFO_RESULT, new Bundle()), this);
	}

	/**
	 * The splash sets ASK_TO_TURN_ON_BLUETOOTH on every launch; the request is made once per launch.
	 */
	private void askToTurnOnBluetoothOnce() {
		if (!Utils.getPreferences_Boolean(this, "ASK_TO_TURN_ON_BLUETOOTH", false))
			return;
		// Cleared before asking, so a later onMemberRegistered call in the same launch does not
		// prompt again, whether or not the user accepts.
		Utils.setPreferences_Boolean(this, "ASK_TO_TURN_ON_BLUETOOTH", false);
		BluetoothAdapter adapter = Utils.getBluetoothAdapter(this);
		// A null adapter means the device has no Bluetooth, and an enabled adapter needs no
		// prompt.
		if (adapter != null && !adapter.isEnabled())
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_REGISTRATION) {
			// Cancel or Back on the registration screen leaves the app; a failed attempt opens it again.
			if (resultCode == RESULT_CANCELED && !Utils.getPreferences_Boolean(this, "KEY_CLUB_MEMBER_IS_REGISTERED", false))
				finish();
			else if (!openRegistrationIfNeeded())
				onMemberRegistered();
		}
	}

	@Override
	public void onNavigationDrawerGroupItemSelected(int position, boolean isPreferredItem) {
		// Group positions are used directly as function ids, while child positions are mapped
		// through the preferred functions list; isPreferredItem does not change the outcome.
		openFunction(position);
	}

	@Override
	public void onNavigationDrawerChildItemSelected(int position) {
		// position indexes Utils.MemberPreferredFunctionsOtherChildArray, so that list must be in
		// the same order as the drawer's child rows.
		openFunction(Utils.MemberPreferredFunctionsOtherChildArray.get(position).MemberPreferredFunctionsTypeID);
	}

	/**
	 * Opens the screen of a drawer function id (NavigationDrawerFragment.actionPreferredNameToId).
	 */
	private void openFunction(int functionId) {
		Utils.saveToLog(LogTypeEnum.DEBUG, "MainActivity.openFunction(): " + functionId);
		// Ids without a case, e.g. 3, do nothing. Fragment cases replace the container, while
		// activity cases leave the current fragment in place underneath.
		switch (functionId) {
		case 1:
			showFragment(new AccidentHelpFragment(), null);
			break;
		case 2:
			Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_MENU_SELECTED_ROAD_SIDE_REQUEST);
			showFragment(new RoadSideHelpFragment(), null);
			break;
		// Ids 4 and 15 both open the club screen.
		case 4:
		case 15:
			showFragment(new MemberMyClubFragment(), null);
			break;
		case 7:
			// Car health reuses the trip summary activity with isCarHealth set and no tripRowId.
			Intent carHealthIntent = new Intent(this, SingleTripSummary.class);
			carHealthIntent.putExtra("carDescription", getCarDescription(this));
			carHealthIntent.putExtra("isCarHealth", true);
			startActivity(carHealthIntent);
			break;
		case 8:
			// Id 8 is the home trip list, the same screen onCreate shows by default.
			showFragment(PlaceholderFragment.newInstance(8), null);
			break;
		case 9:
			Bundle scheduleBundle = new Bundle();
			// The current car id comes from preferences and is "" when none is stored.
			scheduleBundle.putString("CarGeneratedID", Utils.getPreferences_String(this, "KEY_CURRENT_GID", ""));
			PreventiveScheduleFragment preventiveScheduleFragment = new PreventiveScheduleFragment();
			preventiveScheduleFragment.setArguments(scheduleBundle);
			// This uses the same tag as the push routes, so the schedule fragment can be found by
			// SCHEDULE_SERVICE_FRAGMENT_TAG however it was opened.
			showFragment(preventiveScheduleFragment, "SCHEDULE_SERVICE_FRAGMENT_TAG");
			break;
		case 12:
			Bundle mapBundle = new Bundle();
			mapBundle.putString("carDescription", getCarDescription(this));
			TripsMapFragment tripsMapFragment = new TripsMapFragment();
			tripsMapFragment.setArguments(mapBundle);
			showFragment(tripsMapFragment, null);
			break;
		case 16:
			Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_MENU_SELECTED_MEMBER_PROFILE);
			startActivity(new Intent(this, MemberProfileActivity.class));
			break;
		case 17:
			Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_MENU_SELECTED_MEMBER_CARD);
			showFragment(new MemberCardFragment(), null);
			break;
		case 18:
			Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_MENU_SELECTED_ADD_CAR);
			startActivity(new Intent(this, AddCarStep1.class));
			break;
		case 19:
			Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_MENU_SELECTED_SETTINGS);
			startActivity(new Intent(this, MemberSettingActivity.class));
			break;
		case 21:
			// Uploads the log without changing the screen.
			sendLogToServer();
			break;
		case 22:
			Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_MENU_SELECTED_ADD_CAR_TO_DRIVER);
			startActivity(new Intent(this, AddCarToDriverActivity.class));
			break;
		default:
			break;
		}
	}

	private void showFragment(Fragment fragment, String tag) {
		// replace removes whatever is in the container. Nothing is added to the back stack, so
		// Back leaves the activity instead of returning to the previous function.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
	}

	/**
	 * Uploads the debug log as the push command does (GcmIntentService.doSendLogToServer), keeping
	 * the file. The result arrives as ACTION_UPLOAD_LOG_FILE_TO_SERVER.
	 */
	private void sendLogToServer() {
		Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_MENU_SELECTED_SEND_DEBUG_LOG);
		Utils.logAppVersion(this);
		// The file is checked before the service starts, so a missing log gives an immediate error
		// toast and no upload broadcast.
		if (!new File(Utils.logFilePath).exists()) {
			Utils.saveToLog(LogTypeEnum.DEBUG, "MainActivity.sendLogToServer(): Log file does not exist");
			Toast.makeText(this, getString(R.string.message_sent_error), Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, UploadLogFileService.class);
		intent.putExtra("DEBUG_LOG_MESSAGE", Utils.logFilePath);
		// false keeps the log on the device after the upload.
		intent.putExtra("DEBUG_LOG_ERASE_FILE_FLAG", false);
		startService(intent);
	}

	/**
	 * A forced prompt can only be answered with the store page.
	 */
	private void showAppUpdateDialog(boolean isForcePrompt) {
		// setCancelable(false) blocks Back and taps outside the dialog. The Yes button still
		// closes the dialog after starting the store, as AlertDialog buttons do.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(getString(R.string.app_update_available_msg))
				.setCancelable(!isForcePrompt)
				.setPositiveButton(getString(R.string.common_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens this package's store listing through the market URI scheme.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
					}
				});
		if (!isForcePrompt)
			builder.setNegativeButton(getString(R.string.common_no), null);
		builder.show();
	}

	/**
	 * Make, model and plate of the current car, as the help screens show it; "" when unknown.
	 */
	static String getCarDescription(Context context) {
		// Loaded by the current car id. Make "A", model "B" and plate "1" give "A B 1"; a null
		// field is concatenated as "null".
		VehicleProfile vp = VehicleProfileDAO.loadSingleVehicleProfileFromDB(Utils.getPreferences_String(context, "KEY_CURRENT_GID", ""), null, null, context);
		return vp == null ? "" : vp.OEM + " " + vp.Model + " " + vp.LicensePlate;
	}

	/**
	 * Static, so other screens can read the newest trip's result without a reference to this
	 * activity; only loadTrips writes it.
	 */
	public static int getFirstTripResult() {
		return firstTripResult;
	}

	/**
	 * An inner class, so it can reach navigationDrawerFragment and showAppUpdateDialog.
	 */
	private class MainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Utils.saveToLog(LogTypeEnum.DEBUG, "MainActivity.MainReceiver.onReceive(): " + action);
			if (RequestAction.QUEUE_ACTION_GET_MEMBER_PREFERRED_FUNCTIONS_RESULT.toString().equals(action)) {
				// An empty result string means success and rebuilds the drawer from the updated
				// preferred functions; any other value, including null, leaves the drawer as it
				// is.
				if ("".equals(intent.getStringExtra(MainMessagesQueue.RESULT_EXTRA_MEMBER_PREFERRED_FUNCTIONS)))
					navigationDrawerFragment.setupListView();
			} else if (RequestAction.QUEUE_ACTION_GET_ABOUT_INFO_RESULT.toString().equals(action)) {
				String about = intent.getStringExtra(MainMessagesQueue.RESULT_EXTRA_ABOUT_STRING);
				// A null extra keeps the cache empty, so the request is sent again the next time
				// onMemberRegistered runs.
				if (about != null)
					Utils.setPreferences_String(context, "ABOUT_STRING", about);
			} else if (RequestAction.QUEUE_ACTION_APP_UPDATE_AVAILABLE.toString().equals(action)) {
				// A missing extra gives a prompt the user can dismiss.
				showAppUpdateDialog(intent.getBooleanExtra(MainMessagesQueue.RESULT_EXTRA_IS_FORCE_PROMPT, false));
			} else if (UploadLogFileService.ACTION_UPLOAD_LOG_FILE_TO_SERVER.equals(action)) {
				String result = intent.getStringExtra(UploadLogFileService.EXTRA_RESULT_UPLOAD_LOG_FILE_TO_SERVER);
				// An empty result means success; null or any other text shows the error toast.
				Toast.makeText(context, getString("".equals(result) ? R.string.message_sent_success : R.string.message_sent_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Section 8, the home screen: the current car's trips of the period chosen in the filter
	 * (pref TRIP_HISTORY_FILTER: 0 today, 1 last 7 days, 2 last 30 days), newest first. A row opens
	 * the trip's summary.
	 */
	public static class PlaceholderFragment extends Fragment {

		private static final String ARG_SECTION_NUMBER = "section_number";
		private ListView lvTripHistory;

		/**
		 * The section number goes into the arguments, which survive fragment recreation, unlike
		 * constructor fields.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflated without attaching; the fragment manager adds the view to the container.
			View rootView = inflater.inflate(R.layout.trip_history_fragment, container, false);
			lvTripHistory = (ListView) rootView.findViewById(R.id.lvTripHistory);
			// The list shows tvTripHistoryEmpty whenever the adapter has no rows.
			lvTripHistory.setEmptyView(rootView.findViewById(R.id.tvTripHistoryEmpty));
			lvTripHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_SINGLE_TRIP_SELECTED);
					// Items are the TripSQLObj rows given to TripHistoryAdapter, so the cast
					// holds. The summary finds the trip by its row id.
					TripSQLObj trip = (TripSQLObj) parent.getItemAtPosition(position);
					Intent intent = new Intent(getActivity(), SingleTripSummary.class);
					intent.putExtra("tripRowId", trip.getId());
					intent.putExtra("carDescription", getCarDescription(getActivity()));
					startActivity(intent);
				}
			});

			Spinner spinnerFilter = (Spinner) rootView.findViewById(R.id.spinnerTripHistoryFilter);
			ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.trip_history_filter_array, android.R.layout.simple_spinner_item);
			filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerFilter.setAdapter(filterAdapter);
			// Defaults to 2. The spinner still calls onItemSelected once after layout, which is
			// why the listener compares against the stored value.
			spinnerFilter.setSelection(Utils.getPreferences_Integer(getActivity(), "TRIP_HISTORY_FILTER", 2));
			spinnerFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// A position equal to the stored one, such as the initial callback, is no
					// change, so it is neither reloaded nor logged; onResume has already loaded
					// the list.
					if (position != Utils.getPreferences_Integer(getActivity(), "TRIP_HISTORY_FILTER", 2)) {
						Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_TRIP_HISTORY_FILTER);
						// Written before the reload, since the list query is given only the
						// context.
						Utils.setPreferences_Integer(getActivity(), "TRIP_HISTORY_FILTER", position);
						loadTrips();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			return rootView;
		}

		/** Reloads the list when trips change or the server's trip data arrives. */
		private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadTrips();
			}
		};

		/**
		 * Reloaded on every return, e.g. after a trip was deleted in its summary; asks the server
		 * for the processed data of the current car's stored trips (GET_TRIPS_DATA).
		 */
		@Override
		public void onResume() {
			super.onResume();
			// Registered here and removed in onPause, so broadcasts sent while paused are missed;
			// the loadTrips call below covers them on the next resume.
			IntentFilter filter = new IntentFilter("MESSAGE_REFRESH_VIEW");
			filter.addAction("MESSAGE_NEW_VIN_ADDED");
			filter.addAction(RequestAction.QUEUE_ACTION_GET_TRIPS_DATA_RESULT.toString());
			getActivity().registerReceiver(refreshReceiver, filter);
			loadTrips();
			// The ids come back as one string, and an empty string means there is nothing to
			// request.
			String tripIds = TripHistoryDAO.getUnprocessedTrips(getActivity(), Utils.getPreferences_String(getActivity(), "KEY_CURRENT_GID", ""));
			if (!tripIds.isEmpty()) {
				Bundle b = new Bundle();
				b.putString("KEY_TRIP_IDS", tripIds);
				MainMessagesQueue.initIfNeedAndAddQueueElement(new QueueElementObject(RequestType.GET_TRIPS_DATA, RequestAction.QUEUE_ACTION_GET_TRIPS_DATA_RESULT, b), getActivity());
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			// Unregisters on the same activity that registered in onResume, which is still
			// attached during onPause.
			getActivity().unregisterReceiver(refreshReceiver);
		}

		/**
		 * Builds a new adapter on each call. lvTripHistory must already exist, so this runs only
		 * after onCreateView.
		 */
		private void loadTrips() {
			ArrayList<TripSQLObj> trips = TripHistoryDAO.loadTripsDataFromDB(getActivity());
			// Index 0 is the newest trip because the list is newest first; an empty list stores
			// -1.
			firstTripResult = trips.isEmpty() ? -1 : trips.get(0).getTripResult();
			lvTripHistory.setAdapter(new TripHistoryAdapter(getActivity(), trips));
		}
	}

	private static class TripHistoryAdapter extends ArrayAdapter<TripSQLObj> {

		TripHistoryAdapter(Context context, ArrayList<TripSQLObj> trips) {
			super(context, R.layout.trip_history_row, trips);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when given. Every field is set on each call, so a recycled row
			// shows none of its old data.
			View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.trip_history_row, parent, false);
			TripSQLObj trip = getItem(position);
			((ImageView) row.findViewById(R.id.ivTripResult)).setImageBitmap(Utils.createAlertImage(TripResult.from(trip.getTripResult()), getContext()));
			((TextView) row.findViewById(R.id.tvTripStart)).setText(trip.getTripStart());
			((TextView) row.findViewById(R.id.tvTripFromTo)).setText(Utils.replaceNullString(getContext(), trip.getFromLocation()) + " - " + Utils.replaceNullString(getContext(), trip.getToLocation()));
			return row;
		}
	}
}
