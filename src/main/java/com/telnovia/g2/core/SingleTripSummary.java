/*
 * Shows one stored trip, or the car-health view of it, read from the local SQLite trip history.
 * onCreate picks the trip JSON by the row id passed in the launching intent, or takes the latest
 * stored trip when no usable id was passed. It deserializes the JSON into a TripObj and fills the
 * header, the component status icons, the error-code count and the next-service distance. The
 * isCarHealth extra then chooses one of two views: trip statistics, a list of points, trip type
 * and note editing and a map fragment, or those sections hidden and a day-age timeline shown
 * instead. The trip object, its row id and the point list stay in fields that later callbacks
 * read: point clicks, menu delete and the save in onPause. A broadcast receiver is registered only
 * between onResume and onPause, and it shows engine-light reset results as a toast.
 */
package com.telnovia.g2.core;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovia.g2.core.alerts.AlertTestedComponents;
import com.telnovia.g2.core.enums.BeaconType;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.PointType;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.TripResult;
import com.telnovia.g2.core.obd2.TripObj;
import com.telnovia.g2.core.sqLite.TripHistoryDAO;
import com.telnovia.g2.core.sqLite.TripJsonRowIdSQLObj;
import com.telnovia.g2.core.user.settings.MemberSettingActivity;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.utilsCommon.UtilsCommon;
import com.google.android.gms.common.ConnectionResult;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the click listener for every point's timestamp and icon views. It also implements the
 * spinner selection interface, but onCreate attaches a separate anonymous listener to the trip
 * type spinner.
 */
public class SingleTripSummary extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Trip being shown. It stays null when loading or parsing fails, and onCreate then finishes
     * the activity. The spinner callbacks and saveTripType change this object, and saveTripType
     * writes it back to SQLite.
     */
    TripObj aTrip = null;
    /**
     * Same list as aTrip.getTripPoints(). onClick indexes it by view id, because each point row
     * gives its views the point's position as their id.
     */
    LinkedList<TripSinglePoint> allTripPoints = null;
    /**
     * Display size in pixels, filled by getScreenParams during onCreate.
     */
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * SQLite row of the shown trip. It becomes -1 when the intent has extras but no tripRowId, and
     * it is replaced by the latest trip's row id when that fallback is used. saveTripType does
     * nothing while it is null or 0.
     */
    Integer tripRowId = null;
    /**
     * Text shown as the summary title. It is taken as-is from the intent, so it can be null when
     * the extra is absent.
     */
    String carDescription = "";

    TextView tvTripSummaryTitle = null;

    TextView txtViewListHeaderTitle = null;
    TextView txtViewTripTimeStamp = null;
    TextView txtViewCarHealthTimeStamp = null;
    TextView txtViewCarHealthTitle = null;
    TextView txtViewTripLengthTitle = null;


    TextView txtViewMapTitle = null;
    TextView txtPreventiveTitle = null;
    TextView txtPreventiveDate = null;
    TextView txtPreventiveKm = null;
    /**
     * Formatted timestamp of the most recently listed point. loadTripPoints overwrites it once per
     * point.
     */
    String pointDateString = "";

    /**
     * These six bitmaps are decoded once in onCreate. getPointIcon then shares them across all
     * point rows instead of decoding a bitmap per row.
     */
    Bitmap tripErrorBitmap = null;
    Bitmap tripOKBitmap = null;
    Bitmap tripEndBitmap = null;
    Bitmap tripWarningBitmap = null;
    Bitmap tripMidBitmap = null;
    Bitmap tripRoadSideButtonBitmap = null;

    ImageView imageOBDComponentStatus = null;
    ImageView ImageViewLiquidsComponentStatus = null;
    ImageView ImageViewEmissionsComponentStatus = null;
    ImageView ImageViewBatteryComponentStatus = null;
    ImageView ImageViewServiceComponentStatus = null;
    ImageView ImageViewStressComponentStatus = null;
    ImageView ImageViewAccidentComponentStatus = null;

    ImageView imageViewEngineLight = null;

    ImageView imageAlert = null;

    Spinner tripTypeSpinner = null;
    TextView tvTripTypeLabel = null;
    EditText etTripFreeText = null;

    /**
     * Spinner adapter over the trip_type_array resource. onCreate uses index 2 of the same array
     * as the default trip type.
     */
    ArrayAdapter<CharSequence> adapter = null;
    View view;

    /**
     * Assigned only when a map fragment is added. The map's touch callback uses it so the scroll
     * view stops intercepting drags meant for the map.
     */
    private ScrollView mScrollView;

    /**
     * Country-dependent date format from Utils, used to render the preventive service date.
     */
    SimpleDateFormat dateFormatter;

    /**
     * Created with the activity, registered in onResume and unregistered in onPause, so it hears
     * broadcasts only while the screen is in the foreground.
     */
    private SingleTripSummaryActivityReceiver mySingleTripSummaryActivityReceiver = new SingleTripSummaryActivityReceiver();

    /**
     * Set by any user trip type selection. saveTripType writes the trip back only when this is
     * true or the free-text note is non-empty.
     */
    boolean isTripTypeSelected = false;
    /**
     * Set when the stored trip type is not in the spinner array. The next selection callback is
     * then ignored, which keeps the first automatic callback from overwriting the stored type with
     * the item at position 0.
     */
    private boolean skipNextTripTypeSelection = false;

    /**
     * Read from the intent extras. True hides the trip-only sections, the menu and the map, and
     * shows the timeline instead.
     */
    boolean isCarHealth;
    /**
     * Two background colours that alternate down the component rows set in onCreate.
     */
    private int[] colors = new int[]{0x40cccccc, 0x1affffff};
    LinearLayout LinearLayoutVerticalForOBD, LinearLayoutVerticalForLiquids, LinearLayoutVerticalForEmissions, LinearLayoutVerticalForBattery, LinearLayoutVerticalForService, LinearLayoutVerticalForStress, LinearLayoutVerticalForAccident;
    TextView txtOBDLabel, txtLiquidsLabel, txtEmissionsLabel, txtBatteryLabel, txtServiceLabel, txtStressLabel, txtAccidentLabel;
    /**
     * Vehicle id read from the KEY_CURRENT_GID preference and used to look up the vehicle profile
     * for the service label.
     */
    String CurrentCarGeneratedID = "";

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Dialog-themed context. It is used to inflate the layout and the spinner adapter and is
        // passed to the row-id database lookup and the timestamp formatter.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(SingleTripSummary.this, android.R.style.Theme_Dialog);

        // Cloning the inflater into the wrapper makes the layout inflate with the dialog theme
        // instead of the activity's own theme.
        LayoutInflater localInflater = getLayoutInflater().cloneInContext(wrapper);
        view = localInflater.inflate(R.layout.single_trip_summary, null);
        setContentView(view);
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowTitleEnabled(true);

        }

        dateFormatter = Utils.getDateFormatByCountryIDByTelephonyManager(this);

        // Spinner items come from trip_type_array; the same array is read again later to find the
        // stored type's position.
        adapter = ArrayAdapter.createFromResource(wrapper, R.array.trip_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        tripTypeSpinner = findViewById(R.id.tripTypeSpinner);
        tripTypeSpinner.setAdapter(adapter);

        tvTripTypeLabel = findViewById(R.id.tvTripTypeLabel);
        etTripFreeText = findViewById(R.id.etTripFreeText);

        Utils.initMessageQueue(this);

        imageAlert = findViewById(R.id.imageAlert);
        tvTripSummaryTitle = findViewById(R.id.tvTripSummaryTitle);

        txtViewListHeaderTitle = findViewById(R.id.txtViewListHeaderTitle);
        txtViewTripTimeStamp = findViewById(R.id.txtViewTripTimeStamp);
        txtViewCarHealthTimeStamp = findViewById(R.id.txtViewCarHealthTimeStamp);
        txtViewCarHealthTitle = findViewById(R.id.txtViewCarHealthTitle);
        txtViewTripLengthTitle = findViewById(R.id.txtViewTripLengthTitle);
        txtViewMapTitle = findViewById(R.id.txtViewMapTitle);

        // Point icons are decoded here, before loadTripPoints runs, because getPointIcon returns
        // these fields directly.
        tripErrorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trip_error);
        tripOKBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trip_ok);
        tripEndBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trip_end);
        tripWarningBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trip_warning);
        tripMidBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trip_mid);
        tripRoadSideButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.trip_roadside);

        imageOBDComponentStatus = findViewById(R.id.imageOBDComponentStatus);
        ImageViewLiquidsComponentStatus = findViewById(R.id.ImageViewLiquidsComponentStatus);
        ImageViewEmissionsComponentStatus = findViewById(R.id.ImageViewEmissionsComponentStatus);
        ImageViewBatteryComponentStatus = findViewById(R.id.ImageViewBatteryComponentStatus);
        ImageViewServiceComponentStatus = findViewById(R.id.ImageViewServiceComponentStatus);
        ImageViewStressComponentStatus = findViewById(R.id.ImageViewStressComponentStatus);
        ImageViewAccidentComponentStatus = findViewById(R.id.ImageViewAccidentComponentStatus);

        // Rows alternate between the two colours in the order shown here, each row getting the
        // other colour from its neighbour.
        LinearLayoutVerticalForLiquids = findViewById(R.id.LinearLayoutVerticalForLiquids);
        LinearLayoutVerticalForLiquids.setBackgroundColor(colors[0]);

        LinearLayoutVerticalForEmissions = findViewById(R.id.LinearLayoutVerticalForEmissions);
        LinearLayoutVerticalForEmissions.setBackgroundColor(colors[1]);

        LinearLayoutVerticalForBattery = findViewById(R.id.LinearLayoutVerticalForBattery);
        LinearLayoutVerticalForBattery.setBackgroundColor(colors[0]);

        LinearLayoutVerticalForService = findViewById(R.id.LinearLayoutVerticalForService);
        LinearLayoutVerticalForService.setBackgroundColor(colors[1]);

        LinearLayoutVerticalForStress = findViewById(R.id.LinearLayoutVerticalForStress);
        LinearLayoutVerticalForStress.setBackgroundColor(colors[0]);

        LinearLayoutVerticalForAccident = findViewById(R.id.LinearLayoutVerticalForAccident);
        LinearLayoutVerticalForAccident.setBackgroundColor(colors[1]);

        LinearLayoutVerticalForOBD = findViewById(R.id.LinearLayoutVerticalForOBD);
        LinearLayoutVerticalForOBD.setBackgroundColor(colors[0]);

        txtOBDLabel = findViewById(R.id.txtOBDLabel);

        txtLiquidsLabel = findViewById(R.id.txtLiquidsLabel);
        txtEmissionsLabel = findViewById(R.id.txtEmissionsLabel);
        txtBatteryLabel = findViewById(R.id.txtBatteryLabel);
        txtServiceLabel = findViewById(R.id.txtServiceLabel);
        txtStressLabel = findViewById(R.id.txtStressLabel);
        txtAccidentLabel = findViewById(R.id.txtAccidentLabel);
        imageViewEngineLight = findViewById(R.id.imageViewEngineLight);

        LinearLayout carHealthContainer = findViewById(R.id.car_health_container);
        // The null check covers a layout without this container. When the container exists, it is
        // shown only in YOTI beacon mode.
        if (carHealthContainer != null) {
            carHealthContainer.setVisibility(Utils.getApplicationBeaconMode(this) == BeaconType.YOTI ? View.VISIBLE : View.GONE);
        }

        // Keeps the soft keyboard closed on entry, even though the free-text note field can take
        // focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        getScreenParams();

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // A missing extra yields -1, and the load below treats any negative id like a missing
            // one and falls back to the latest trip.
            tripRowId = b.getInt("tripRowId", -1);
            carDescription = b.getString("carDescription");
            setCarInfo(carDescription);
            isCarHealth = b.getBoolean("isCarHealth");
        }

        try {
            // A non-negative row id loads that exact trip. Otherwise the newest stored trip is
            // loaded, and its row id is kept so later delete and save calls target it.
            if (tripRowId != null && tripRowId >= 0) {
                String tripJsonStr = TripHistoryDAO.selectTripJsonFromSQLiteDB(tripRowId, wrapper);
                // Stored timestamps inside the trip JSON are parsed with this day-month-year
                // pattern.
                aTrip = (TripObj) GSONUtilsClass.stringToObject(tripJsonStr, TripObj.class, "dd-MM-yyyy HH:mm:ss");
            } else {

                TripJsonRowIdSQLObj tripAndRowId = TripHistoryDAO.selectLastTripJsonFromSQLiteDB(this);
                if (tripAndRowId != null) {
                    aTrip = (TripObj) GSONUtilsClass.stringToObject(tripAndRowId.getTripJson(), TripObj.class, "dd-MM-yyyy HH:mm:ss");
                    tripRowId = tripAndRowId.getRowId();
                }

            }
        } catch (Exception ex) {
            // Any load or parse error ends here with aTrip reset to null, which sends the screen
            // to the toast-and-finish branch below.
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "SingleTripSummary.onCreate aTrip = : " + aTrip);
            aTrip = null;

        }


        if (aTrip != null) {

            String[] tripDateFormattedBits = Utils.convertTimeStampToFormattedString(aTrip.getStartTimeStamp(), wrapper);
            // The formatter's parts are reordered as second, third, then first. Parts {a, b, c}
            // give the header "b, c a".
            String tripDateFormatted = tripDateFormattedBits[1] + ", " + tripDateFormattedBits[2] + " " + tripDateFormattedBits[0];

            // The same formatted date goes to both the trip header and the car-health header, so
            // both views show the trip start.
            setTripHeader(getString(R.string.trip_summary_title), tripDateFormatted, aTrip.getTripResult());
            setCarHealthHeader(getString(R.string.trip_car_health_title), tripDateFormatted);

            LinearLayout LinearLayoutForErrorCodesLayout = findViewById(R.id.LinearLayoutForErrorCodesLayout);

            aTrip.setTripStats();
            AlertTestedComponents alertTestedComponents = aTrip.getTripAlertTestedComponents();
            parseTestedComponents(alertTestedComponents);

            // Without error codes, the error list stays empty and the engine light keeps its
            // layout image.
            ErrorCodes errorCodes = aTrip.getErrorCodes();
            if (errorCodes != null) {
                displayErrorCodes(errorCodes, LinearLayoutForErrorCodesLayout);
                displayEngineLight(errorCodes.isEngineLight());
            }

            // Runs after displayEngineLight, so a no-CAN trip always shows the no-CAN icon
            // whatever the engine light state.
            if (aTrip.isNoCan())
                imageViewEngineLight.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.engine_light_off_icon_no_can));

            // A true preference (also the default) selects the km label, and false selects miles.
            // The variable name does not change this mapping.
            boolean useMPH = Utils.getPreferences_Boolean(this, "KEY_DISTANCE_UNIT_KM", true);
            String distanceUnit;
            if (useMPH)
                distanceUnit = getString(R.string.km);
            else
                distanceUnit = getString(R.string.miles);

            CurrentCarGeneratedID = Utils.getPreferences_String(this, "KEY_CURRENT_GID", "");
            // Without a matching vehicle profile, the service label keeps its layout text.
            VehicleProfile vp = Utils.getVehicleProfileByGID(CurrentCarGeneratedID);
            if (vp != null) {
                // The label holds three lines: the service label, the next-service heading, and
                // the profile's calculated distance followed by the unit.
                String serviceString = getString(R.string.alert_component_layout_components_service_label) + "\n" + getString(R.string.next_recommended_service) + "\n" + vp.vehicleDetailsPreventiveContract.CalculatedNextServiceDistance + " " + distanceUnit;
                txtServiceLabel.setText(serviceString);
            }

            // Trip view: statistics, the point list, trip type editing and the map. The else
            // branch hides these for the car-health view.
            if (!isCarHealth) {
                displayTripStatisticsData(aTrip);
                LinearLayout VerticalLinearLayoutLeft = findViewById(R.id.VerticalLinearLayoutLeft);
                allTripPoints = null;
                allTripPoints = aTrip.getTripPoints();
                loadTripPoints(allTripPoints, VerticalLinearLayoutLeft);
                // Installed after the point list is built. The skip flag swallows one callback;
                // every other selection updates the trip, the label and isTripTypeSelected.
                tripTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                        if (skipNextTripTypeSelection) {
                            skipNextTripTypeSelection = false;
                            return;
                        }
                        CharSequence tripType = (CharSequence) adapterView.getItemAtPosition(pos);
                        aTrip.setTripType(tripType.toString());
                        tvTripTypeLabel.setText(tripType);
                        isTripTypeSelected = true;
                        tripTypeSpinner.setSelection(pos, true);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });


                // Duration in whole minutes. For example, 1 hour 25 minutes gives 60 × 1 + 25 =
                // 85, displayed as "85" followed by the minutes label.
                String tripDuratin = String.valueOf((60 * aTrip.getTripDuration().hours) + aTrip.getTripDuration().mins);
                tripDuratin += " " + getString(R.string.txtMinutesLabel);
                txtViewTripLengthTitle.setText(tripDuratin);

                String[] tripTypeArray = getResources().getStringArray(R.array.trip_type_array);

                String tripType = aTrip.getTripType();
                // A null or empty stored type becomes the third array entry, and that value is
                // written back into the trip.
                if (tripType == null || tripType.equals(""))
                    tripType = tripTypeArray[2];

                tvTripTypeLabel.setText(tripType);
                aTrip.setTripType(tripType);

                String tripFreeText = aTrip.getTripFreeDescription();
                // Normalises a null note to an empty string before it is shown and written back to
                // the trip.
                if (tripFreeText == null || tripFreeText.equals(""))
                    tripFreeText = "";
                etTripFreeText.setText(tripFreeText);
                aTrip.setTripFreeDescription(tripFreeText);

                // Position of the stored type in the array. A type not in the array, such as free
                // text saved earlier, gives -1.
                int pos = Arrays.asList(getResources().getStringArray(R.array.trip_type_array)).indexOf(aTrip.getTripType());

                LinearLayout.LayoutParams layout_description = (LinearLayout.LayoutParams) tripTypeSpinner.getLayoutParams();
                // A found type is pre-selected. Otherwise the skip flag makes the spinner's first
                // automatic selection leave the stored type alone.
                if (pos >= 0)
                    tripTypeSpinner.setSelection(pos, true);
                else
                    skipNextTripTypeSelection = true;
                layout_description.gravity = Gravity.CENTER;
                tripTypeSpinner.setLayoutParams(layout_description);

                adapter.notifyDataSetChanged();

                // Both arrays are built from the trip. A null or empty point array makes
                // loadMapView add no map.
                TripSinglePoint[] mTripSinglePoint = getArrayOfAllPointsInSingleTrip(aTrip);
                Location[] mLocationToDraw = getArrayOfAllLocationInTrip(aTrip);
                loadMapView(mTripSinglePoint, mLocationToDraw);
            } else {
                // Car-health view: the action bar title becomes the uppercased preferred-function
                // label, with a leading space.
                if (actionBar != null) {
                    String actionBarStr = " " + getString(R.string.action_preferred_functions_7);
                    actionBar.setTitle(actionBarStr.toString().toUpperCase());
                }

                txtViewCarHealthTitle.setText(getString(R.string.car_health_header_title));

                LinearLayout HorizontalLinearLayoutPointsListHeader = findViewById(R.id.HorizontalLinearLayoutPointsListHeader);
                LinearLayout HorizontalLinearLayoutForScroll = findViewById(R.id.HorizontalLinearLayoutForScroll);
                LinearLayout HorizontalLinearLayoutForTripTypeHeader = findViewById(R.id.HorizontalLinearLayoutTripTypeHeader);
                LinearLayout LinearLayoutForTripTypeLayout = findViewById(R.id.LinearLayoutForTripTypeLayout);
                LinearLayout HorizontalLinearLayoutForHorizontalLinearLayoutMapHeader = findViewById(R.id.HorizontalLinearLayoutMapHeader);
                RelativeLayout relativeLayoutForMap = findViewById(R.id.relativeLayoutForMap);

                // Hides the points list, trip type and map sections, leaving the component and
                // error sections visible.
                HorizontalLinearLayoutPointsListHeader.setVisibility(View.GONE);
                HorizontalLinearLayoutForScroll.setVisibility(View.GONE);

                HorizontalLinearLayoutForTripTypeHeader.setVisibility(View.GONE);
                LinearLayoutForTripTypeLayout.setVisibility(View.GONE);

                HorizontalLinearLayoutForHorizontalLinearLayoutMapHeader.setVisibility(View.GONE);
                relativeLayoutForMap.setVisibility(View.GONE);

                initTimeLine();

            }

            // Shown only when the trip carries a preventive push status flagged as a preventive
            // push.
            if (aTrip.getPreventivePushStatus() != null) {
                if (aTrip.getPreventivePushStatus().isIfWasPreventivePush()) {
                    LinearLayout LinearLayoutForPreventive = findViewById(R.id.LinearLayoutForPreventive);
                    LinearLayoutForPreventive.setVisibility(LinearLayout.VISIBLE);

                    LinearLayout LinearLayoutForPreventiveDate = findViewById(R.id.LinearLayoutForPreventiveDate);
                    LinearLayoutForPreventiveDate.setVisibility(LinearLayout.VISIBLE);

                    txtPreventiveTitle = findViewById(R.id.txtPreventiveTitle);
                    txtPreventiveDate = findViewById(R.id.txtPreventiveDate);

                    try {
                        // The received date is parsed as year-month-day and rewritten with the
                        // country formatter. A parse error is logged, and the date text stays as
                        // the layout default.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                        Date preventiveServiceDate = format.parse(aTrip.getPreventivePushStatus().getReceivedPreventivePushDate());
                        String serviceDateString = dateFormatter.format(preventiveServiceDate);
                        txtPreventiveDate.setText(getString(R.string.preventive_component_date_label) + " " + serviceDateString);
                    } catch (Exception ex) {
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception: txtPreventiveDate.setText" + ex.getMessage());
                    }

                    txtPreventiveKm = findViewById(R.id.txtPreventiveKm);
                    // Only the label depends on the unit preference; both branches print the
                    // stored received value unchanged.
                    boolean prefMetric = Utils.getPreferences_Boolean(this, "KEY_DISTANCE_UNIT_KM", true);

                    if (prefMetric) {
                        txtPreventiveKm.setText(getString(R.string.txtKMLabel) + ": " + aTrip.getPreventivePushStatus().getReceivedPreventivePushKm());
                    } else {
                        txtPreventiveKm.setText(getString(R.string.txtMilesLabel) + ": " + aTrip.getPreventivePushStatus().getReceivedPreventivePushKm());
                    }

                }
            }

        } else {
            // No trip could be loaded. finish() does not return early, so the title and action bar
            // lines below still run.
            Toast.makeText(this, getString(R.string.trip_info_no_info), Toast.LENGTH_LONG).show();
            this.finish();
        }

        // The window title reuses the trip timestamp text. In the car-health view it is set even
        // though the action bar title was changed above.
        this.setTitle(txtViewTripTimeStamp.getText());

        // Transparent icon plus an up arrow. applyMenuChoice handles the home item by finishing
        // the activity.
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Colours the five timeline boxes by how many whole days have passed since the trip started.
     * Day 0 selects no box, days 1 to 4 select that many boxes from the first, and every other
     * value selects all boxes, including "more". For example, a trip that started 50 hours ago
     * gives 2 days, so boxes 1 and 2 are selected.
     */
    private void initTimeLine() {
        (findViewById(R.id.timelineLayout)).setVisibility(View.VISIBLE);

        TextView tv1 = findViewById(R.id.textViewBox1);
        TextView tv2 = findViewById(R.id.textViewBox2);
        TextView tv3 = findViewById(R.id.textViewBox3);
        TextView tv4 = findViewById(R.id.textViewBox4);
        TextView tvMore = findViewById(R.id.textViewBoxMore);

        // Each box starts unselected. The switch flags the ones to select, and timeLineSetSelected
        // applies the flags to backgrounds.
        HashMap<TextView, Boolean> tvViewsSelectedMap = new HashMap<>();
        tvViewsSelectedMap.put(tv1, false);
        tvViewsSelectedMap.put(tv2, false);
        tvViewsSelectedMap.put(tv3, false);
        tvViewsSelectedMap.put(tv4, false);
        tvViewsSelectedMap.put(tvMore, false);

        long tripStartMili = aTrip.getStartTimeStamp().getTime();
        long todayMili = new Date().getTime();
        long differenceMili = todayMili - tripStartMili;

        // toDays truncates toward zero: 47 hours gives 1 day. A start less than a day in the
        // future gives 0, and one further ahead gives a negative count, which falls to the default
        // case.
        long differenceDays = TimeUnit.MILLISECONDS.toDays(differenceMili);

        switch ((int) differenceDays) {
            case 0:
                timeLineSetSelected(tvViewsSelectedMap, false);
                break;
            case 1:
                tvViewsSelectedMap.put(tv1, true);
                timeLineSetSelected(tvViewsSelectedMap, false);
                break;
            case 2:
                tvViewsSelectedMap.put(tv1, true);
                tvViewsSelectedMap.put(tv2, true);
                timeLineSetSelected(tvViewsSelectedMap, false);
                break;
            case 3:
                tvViewsSelectedMap.put(tv1, true);
                tvViewsSelectedMap.put(tv2, true);
                tvViewsSelectedMap.put(tv3, true);
                timeLineSetSelected(tvViewsSelectedMap, false);
                break;
            case 4:
                tvViewsSelectedMap.put(tv1, true);
                tvViewsSelectedMap.put(tv2, true);
                tvViewsSelectedMap.put(tv3, true);
                tvViewsSelectedMap.put(tv4, true);
                timeLineSetSelected(tvViewsSelectedMap, false);
                break;
            default:
                timeLineSetSelected(tvViewsSelectedMap, true);
                break;
        }

    }

    /**
     * Sets the selected background on each box whose flag is true, or on every box when is5Plus is
     * true. The rest get the unselected background, so boxes never keep stale state.
     */
    private void timeLineSetSelected(HashMap<TextView, Boolean> tvViewsSelectedMap, boolean is5Plus) {
        for (TextView tv : tvViewsSelectedMap.keySet()) {
            if (tvViewsSelectedMap.get(tv) || is5Plus) {
                tv.setBackgroundResource(R.drawable.button_with_border_selected);
            } else {
                tv.setBackgroundResource(R.drawable.button_with_border_not_selected);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for engine-light reset results and road-side message results. The receiver only
        // acts on the first.
        IntentFilter intentFilter = new IntentFilter(RequestAction.QUEUE_ACTION_ENGINE_LIGHT_RESET_RESULT.toString());
        intentFilter.addAction(RequestAction.QUEUE_ACTION_VEHICLE_MESSAGE_ROAD_SIDE_RESULT.toString());
        this.registerReceiver(mySingleTripSummaryActivityReceiver, intentFilter);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving happens before unregistering. Leaving the screen by back, up or delete all pass
        // through here, so note and type edits are written on every exit.
        saveTripType();
        // Unregistering a receiver that is not registered throws, so the call is wrapped and the
        // error only printed.
        try {
            if (mySingleTripSummaryActivityReceiver != null)
                this.unregisterReceiver(mySingleTripSummaryActivityReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adds the map only when Play services are available, there is at least one point, and the map
     * frame is still empty. The empty-frame check prevents a second map when the fragment manager
     * has already restored one.
     */
    private void loadMapView(TripSinglePoint[] mTripSinglePoint, Location[] mLocationToDraw) {
        try {

            int servicesAvailabe = Utils.checkPlayServices(this);
            if (servicesAvailabe == ConnectionResult.SUCCESS) {
                if (mTripSinglePoint != null && mTripSinglePoint.length > 0 && getSupportFragmentManager().findFragmentById(R.id.FrameLayoutForGoogleMap) == null) {

                    Bundle b = new Bundle();

                    // Both arrays go to the fragment as serializable arguments. The locations
                    // array may be null if building it failed.
                    b.putSerializable("tripLocations", mTripSinglePoint);
                    b.putSerializable("listLocsToDraw", mLocationToDraw);
                    FragmentTransaction fragmentTransaction =
                            getSupportFragmentManager().beginTransaction();

                    MapFragmentD mf = new MapFragmentD();
                    mScrollView = findViewById(R.id.scrollView1);

                    // keep the parent scroll view from stealing the map's touch events
                    mf.setListener(new MapFragmentD.OnTouchListener() {

                        @Override
                        public void onTouch() {
                            mScrollView.requestDisallowInterceptTouchEvent(true);
                        }
                    });
                    mf.setArguments(b);
                    fragmentTransaction.add(R.id.FrameLayoutForGoogleMap, mf);
                    fragmentTransaction.commit();
                }
            } else {
                // Play services unavailable: the user sees a generic message, and the detailed
                // connection result goes only to the debug log.
                String message = Utils.getConnectionResultString(servicesAvailabe);
                Toast.makeText(this, getString(R.string.error_loading_google_maps_not_supported), Toast.LENGTH_LONG).show();
                Utils.saveToLog(LogTypeEnum.DEBUG, getString(R.string.error_loading_google_maps) + ": " + message);
            }
        } catch (Exception e) {
            // Any error while setting up the map is both toasted with its message and logged, and
            // the rest of the screen stays usable.
            Toast.makeText(this, getString(R.string.error_loading_google_maps) + ". SingleTripSummary.loadMapView() Exception: " + e.getMessage(), Toast.LENGTH_LONG).show();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, getString(R.string.error_loading_google_maps) + ". SingleTripSummary.loadMapView() Exception: " + e.getMessage());
        }
    }

    /**
     * Copies the trip's point list into an array in order. Any error, such as a null list, is
     * swallowed and yields null, which loadMapView treats as no points.
     */
    private TripSinglePoint[] getArrayOfAllPointsInSingleTrip(TripObj aTrip) {
        TripSinglePoint[] mArray = null;
        try {
            if (aTrip != null) {
                LinkedList<TripSinglePoint> tripPoints = aTrip.getTripPoints();
                int tripPoinsLen = tripPoints.size();
                TripSinglePoint[] points = new TripSinglePoint[tripPoinsLen];
                for (int i = 0; i < tripPoinsLen; i++) {
                    points[i] = tripPoints.get(i);
                }
                mArray = points;
            }
        } catch (Exception ex) {
        }
        return mArray;
    }

    /**
     * Copies the trip's drawable locations into an array in order. A null list or other error
     * returns null, which is passed to the map fragment unchanged.
     */
    private Location[] getArrayOfAllLocationInTrip(TripObj aTrip) {
        Location[] mArray = null;
        try {
            if (aTrip != null) {
                LinkedList<Location> allLocations = aTrip.getListLocsToDraw();
                int allLocationsLen = allLocations.size();
                Location[] locations = new Location[allLocationsLen];
                for (int i = 0; i < allLocationsLen; i++) {
                    locations[i] = allLocations.get(i);
                }
                mArray = locations;
            }
        } catch (Exception ex) {
        }
        return mArray;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The car-health view has no options menu items, so delete and settings are reachable only
        // from the trip view.
        if (!isCarHealth)
            getMenuInflater().inflate(R.menu.menu_single_trip_summary, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // applyMenuChoice always returns false, so the superclass handler runs for every item,
        // including those handled here.
        return applyMenuChoice(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Settings opens member preferences, and delete removes the shown trip from SQLite. Home
     * finishes the activity, which triggers the save in onPause.
     */
    public boolean applyMenuChoice(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Utils.saveToLog(LogTypeEnum.DEBUG, "User loaded prefefences from SingleTripSummary Activity");
            loadPreferences();
        } else if (id == R.id.action_delete_trip) {
            // tripRowId is null only when no extras arrived and no latest trip was found, a case
            // that already finished the activity.
            if (tripRowId != null) {
                deleteTripFromSQLiteDB(tripRowId);
            }
        } else if (id == android.R.id.home) {
            this.finish();
        }

        return false;
    }

    private void loadPreferences() {
        try {

            // Request code 4 gets no special handling, since onActivityResult only calls the
            // superclass.
            Intent preferences = new Intent(this, MemberSettingActivity.class);
            preferences.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(preferences, 4);


        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in SingleTripSummary.loadPreferences(): " + e.getMessage());
        }
    }

    /**
     * Chooses the engine-light icon from the error codes' flag. onCreate may replace it afterwards
     * with the no-CAN icon.
     */
    private void displayEngineLight(boolean darIsOn) {
        if (darIsOn)
            imageViewEngineLight.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.engine_light_on_icon));
        else
            imageViewEngineLight.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.engine_light_off_icon));
    }

    /**
     * Maps each of the seven component statuses to an ok, warning or error icon. Only OBD also
     * handles DISABLE and rewrites its label for YELLOW and RED; the others fall to the default
     * case for DISABLE. Values that reach the default case leave the layout image. A null argument
     * changes nothing.
     */
    private void parseTestedComponents(AlertTestedComponents alertTestedComponents) {
        if (alertTestedComponents != null) {
            switch (alertTestedComponents.getOBDStatus()) {
                case GREEN:
                    imageOBDComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_ok_icon));
                    break;
                case YELLOW:
                    imageOBDComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_warning_icon));
                    txtOBDLabel.setText(getString(R.string.alert_component_layout_components_obd_label) + "\n " + getString(R.string.alert_component_layout_components_obd_label_no_enginelite));
                    break;
                case RED:
                    imageOBDComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_error_icon));
                    txtOBDLabel.setText(getString(R.string.alert_component_layout_components_obd_label) + "\n " + getString(R.string.alert_component_layout_components_obd_label_enginelite));
                    break;
                case DISABLE:
                    imageOBDComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_ok_icon_disable));
                    break;
                default:
                    break;
            }
            switch (alertTestedComponents.getLiquids()) {
                case GREEN:
                    ImageViewLiquidsComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_ok_icon));
                    break;
                case YELLOW:
                    ImageViewLiquidsComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_warning_icon));
                    break;
                case RED:
                    ImageViewLiquidsComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_error_icon));
                    break;
                default:
                    break;
            }
            switch (alertTestedComponents.getEmissions()) {
                case GREEN:
                    ImageViewEmissionsComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_ok_icon));
                    break;
                case YELLOW:
                    ImageViewEmissionsComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_warning_icon));
                    break;
                case RED:
                    ImageViewEmissionsComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_error_icon));
                    break;
                default:
                    break;
            }
            switch (alertTestedComponents.getBattery()) {
                case GREEN:
                    ImageViewBatteryComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_ok_icon));
                    break;
                case YELLOW:
                    ImageViewBatteryComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_warning_icon));
                    break;
                case RED:
                    ImageViewBatteryComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_error_icon));
                    break;
                default:
                    break;
            }
            switch (alertTestedComponents.getService()) {
                case GREEN:
                    ImageViewServiceComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_ok_icon));
                    break;
                case YELLOW:
                    ImageViewServiceComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_warning_icon));
                    break;
                case RED:
                    ImageViewServiceComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_error_icon));
                    break;
                default:
                    break;
            }
            switch (alertTestedComponents.getStress()) {
                case GREEN:
                    ImageViewStressComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_ok_icon));
                    break;
                case YELLOW:
                    ImageViewStressComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_warning_icon));
                    break;
                case RED:
                    ImageViewStressComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_error_icon));
                    break;
                default:
                    break;
            }
            switch (alertTestedComponents.getAccident()) {
                case GREEN:
                    ImageViewAccidentComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_ok_icon));
                    break;
                case YELLOW:
                    ImageViewAccidentComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_warning_icon));
                    break;
                case RED:
                    ImageViewAccidentComponentStatus.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.component_error_icon));
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * Receives the intent's car description, which may be null.
     */
    private void setCarInfo(String carDescription) {
        tvTripSummaryTitle.setText(carDescription);
    }

    /**
     * Sets the trip heading, timestamp and result icon together.
     */
    private void setTripHeader(String headerTitle, String headerTimeStamp, TripResult tripResult) {

        txtViewListHeaderTitle.setText(headerTitle);
        txtViewTripTimeStamp.setText(headerTimeStamp);
        Bitmap mBitmapAlert = createAlertImage(tripResult);
        imageAlert.setImageBitmap(mBitmapAlert);
    }

    /**
     * SUCCESS, WARNING and ENGINE_LIGHT each map to an icon. Any other result, or an error,
     * returns null, which clears imageAlert.
     */
    private Bitmap createAlertImage(TripResult tripResult) {
        Bitmap bmp = null;
        try {
            switch (tripResult) {
                case SUCCESS:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.trip_ok);
                    break;
                case WARNING:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.trip_warning);
                    break;
                case ENGINE_LIGHT:
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.trip_error);
                    break;
            }
        } catch (Exception ex) {
        }
        return bmp;
    }

    /**
     * Fills the car-health header; onCreate passes it the same date as the trip header.
     */
    private void setCarHealthHeader(String headerTitle, String headerTimestamp) {
        txtViewCarHealthTitle.setText(headerTitle);
        txtViewCarHealthTimeStamp.setText(headerTimestamp);
    }

    /**
     * Builds a three-line point timestamp: time, month and day, then year. A SIM country of US
     * puts the month and day first. An empty or unavailable country gives the non-US order. An
     * error returns whatever was built so far, possibly an empty string.
     */
    private String convertTripPointTimeStamp(Date timeStamp) {
        String timeStampString = "";
        DateFormat timeFormat;
        DateFormat monthDayFormat;
        DateFormat yearFormat;
        try {
            timeFormat = new SimpleDateFormat("HH:mm");
            monthDayFormat = new SimpleDateFormat("MMM dd");
            yearFormat = new SimpleDateFormat("yyyy");

            String countryID = "";
            // The country comes from the SIM, not the device locale. The formats use the default
            // locale, so month names follow device language.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String simCountryIso = tm.getSimCountryIso();
                countryID = simCountryIso.toUpperCase();
            }

            if (countryID.equals("US")) {
                timeStampString += monthDayFormat.format(timeStamp);
                timeStampString += "\n";
                timeStampString += timeFormat.format(timeStamp);
                timeStampString += "\n";
                timeStampString += yearFormat.format(timeStamp);
            } else {
                timeStampString += timeFormat.format(timeStamp);
                timeStampString += "\n";
                timeStampString += monthDayFormat.format(timeStamp);
                timeStampString += "\n";
                timeStampString += yearFormat.format(timeStamp);
            }
            Utils.saveToLog(LogTypeEnum.DEBUG, "SingleTripSummary.convertTripPointTimeStamp() country: " + countryID);
        } catch (Exception ex) {

            ex.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in convertTripPointTimeStamp(): " + ex.getMessage());
        }

        return timeStampString;
    }

    // loads all the points in this trip
    private void loadTripPoints(LinkedList<TripSinglePoint> allTripPoints2, LinearLayout parentVerticalLayout) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Iterator<TripSinglePoint> iterator = allTripPoints2.iterator();

        // Prepare painter for drawing lines
        Paint paint = initPaint();


        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Rows are inflated without a parent, so their layout params and margins come only from
        // these params at addView.
        imageLayoutParams.setMargins(10, 10, 0, 40);

        for (int i = 0; iterator.hasNext(); i++) {

            TripSinglePoint singlePoint = iterator.next();

            View mainView = inflater.inflate(R.layout.single_trip_point_element, null);

            TextView textViewPointTimeStamp = (TextView) mainView.findViewById(R.id.textViewPointTimeStamp);

            TextView textViewPointName = (TextView) mainView.findViewById(R.id.textViewPointName);


            pointDateString = convertTripPointTimeStamp(singlePoint.getPointStartTimeStamp());
            textViewPointTimeStamp.setText(pointDateString);
            // Ids start at 0 and repeat across rows for the timestamp and icon, which is how a tap
            // maps back to list index i.
            textViewPointTimeStamp.setId(i);
            textViewPointTimeStamp.setOnClickListener(this);

            CharSequence pointName = getPointName(singlePoint.getPointName());

            textViewPointName.setText(pointName);


            ImageView imageViewTripIcon = (ImageView) mainView.findViewById(R.id.imageViewTripIcon);

            Bitmap imageIconBitmap = getPointIcon(singlePoint);

            imageViewTripIcon.setImageBitmap(imageIconBitmap);


            if (imageIconBitmap != null) {
                Bitmap mutableBitmap = Bitmap.createBitmap(imageIconBitmap);
                mutableBitmap = mutableBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(mutableBitmap);
                canvas.drawLine(0f, 0f, imageIconBitmap.getWidth(), imageIconBitmap.getHeight(), paint);
            }

            imageViewTripIcon.setId(i);
            imageViewTripIcon.setOnClickListener(this);

            parentVerticalLayout.addView(mainView, imageLayoutParams);


        }

    }

    /**
     * Only the stored names "start trip" and "end trip" become their localized default labels.
     * Every other name is shown as empty text.
     */
    private CharSequence getPointName(String pointName) {

        String basePointName = pointName;

        switch (basePointName) {
            case "start trip":
                basePointName = getString(R.string.trip_start_point_default_name);
                break;

            case "end trip":
                basePointName = getString(R.string.trip_end_point_default_name);
                break;

            default:
                basePointName = "";
                break;
        }
        return basePointName;
    }

    /**
     * Shows only the count of error codes, in red, with the description line hidden. For example,
     * three codes display the summary string followed by "3". An empty list returns before
     * anything is added.
     */
    private void displayErrorCodes(ErrorCodes errorCodes, LinearLayout parentVerticalLayout) {


        parentVerticalLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageLayoutParams.setMargins(10, 0, 10, 10);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        List errorCodeElements = errorCodes.getErrorCodeElement();

        if (errorCodeElements.isEmpty())
            return;

        View mainView = inflater.inflate(R.layout.single_alert_codes_layout, null);
        TextView textViewErrorCodeNumber = (TextView) mainView.findViewById(R.id.textViewErrorCodeNumber);
        TextView textErrorCodeDescription = (TextView) mainView.findViewById(R.id.textErrorCodeDescription);
        String errorCodesString = getString(R.string.alert_codes_layout_error_summary) + errorCodeElements.size();
        textViewErrorCodeNumber.setText(errorCodesString);
        textViewErrorCodeNumber.setTextColor(Color.RED);
        // only the number of codes is shown, not the code list
        textErrorCodeDescription.setVisibility(View.GONE);
        parentVerticalLayout.addView(mainView, imageLayoutParams);

    }

    /**
     * Blue anti-aliased 3-pixel stroke used for the line drawn on each point icon copy.
     */
    private Paint initPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        return paint;
    }

    /**
     * Returns one of the preloaded bitmaps for the point type, and all road-side types share the
     * road-side icon. Unlisted types give null, and a null type makes the switch throw, caught
     * here and also returning null.
     */
    private Bitmap getPointIcon(TripSinglePoint aTripDetailPoint) {

        PointType pointType = aTripDetailPoint.getPointType();
        Bitmap bitmap = null;

        try {
            switch (pointType) {
                case START_TRIP:
                    bitmap = tripOKBitmap;
                    break;
                case MID_TRIP:
                    bitmap = tripMidBitmap;
                    break;
                case WARNING:
                    bitmap = tripWarningBitmap;
                    break;
                case END_TRIP:
                    bitmap = tripEndBitmap;
                    break;
                case ERROR:
                    bitmap = tripErrorBitmap;
                    break;
                case MESSAGE_ROAD_SIDE_REQUEST:
                    bitmap = tripRoadSideButtonBitmap;
                    break;

                case ROAD_SIDE_STRESS:
                    bitmap = tripRoadSideButtonBitmap;
                    break;

                case ROAD_SIDE_STRESS_HW:
                    bitmap = tripRoadSideButtonBitmap;
                    break;

                case ROAD_SIDE_ACCIDENT_DETECTED:
                    bitmap = tripRoadSideButtonBitmap;
                    break;

                case ROAD_SIDE_UNCOMMON_STOP:
                    bitmap = tripRoadSideButtonBitmap;
                    break;

                case ROAD_SIDE_IRREGULAR_LOCATION:
                    bitmap = tripRoadSideButtonBitmap;
                    break;

                case ROAD_SIDE_SENSORS:
                    bitmap = tripRoadSideButtonBitmap;
                    break;
                case ROAD_SIDE_OTHER:
                    bitmap = tripRoadSideButtonBitmap;
                    break;
                default:
                    break;
            }

        } catch (Exception ex) {
            bitmap = null;
        }

        return bitmap;

    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"SimpleDateFormat", "DefaultLocale"})
    private void getScreenParams() {

        // Reads the default display size with the older width and height getters.
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();  // deprecated
        screenHeight = display.getHeight();

    }

    // this method loades the statistics data of the trip at top of the single trip activity.
    @SuppressWarnings({"deprecation"})
    private void displayTripStatisticsData(TripObj aTrip) {

        TextView txtMilesValue = findViewById(R.id.txtMilesValue);
        int totalDistance = aTrip.getTotalDistance();
        if (totalDistance > 0)
            txtMilesValue.setText(String.valueOf(totalDistance));
        else
            txtMilesValue.setText(getString(R.string.common_not_available));

        TextView txtMilesLabel = findViewById(R.id.txtMilesLabel);
        // Like the label above, only the unit label follows the preference; the distance number is
        // printed as stored.
        boolean prefMetric = Utils.getPreferences_Boolean(this, "KEY_DISTANCE_UNIT_KM", true);

        if (prefMetric)
            txtMilesLabel.setText(getString(R.string.txtKMLabel));
        else
            txtMilesLabel.setText(getString(R.string.txtMilesLabel));


        TextView txtMinutesValue = findViewById(R.id.txtMinutesValue);
        // Same minute calculation as the header: 2 hours 5 minutes gives 125.
        int totalMinutes = (60 * aTrip.getTripDuration().hours) + aTrip.getTripDuration().mins;
        if (totalMinutes > 0)
            txtMinutesValue.setText(String.valueOf(totalMinutes));
        else
            txtMinutesValue.setText(getString(R.string.common_not_available));


        TextView txtStopsValue = findViewById(R.id.txtStopsValue);
        int stopsCount = aTrip.getStopsCount();

        if (stopsCount >= 0)
            txtStopsValue.setText(String.valueOf(stopsCount));
        else
            txtStopsValue.setText(getString(R.string.common_not_available));

        TextView txtStopMinutesValue = findViewById(R.id.txtStopMinutesValue);
        int stopTime = aTrip.getStopTime();

        if (stopTime >= 0)
            txtStopMinutesValue.setText(String.valueOf(stopTime));
        else
            txtStopMinutesValue.setText(getString(R.string.common_not_available));


        TextView txtAvgSpeedValue = findViewById(R.id.txtAvgSpeedValue);
        int avgSpeed = aTrip.getAvgSpeed();
        if (avgSpeed > 0)
            txtAvgSpeedValue.setText(String.valueOf(avgSpeed));
        else
            txtAvgSpeedValue.setText(getString(R.string.common_not_available));


        TextView txtMaxSpeedValue = findViewById(R.id.txtMaxSpeedValue);
        int maxSpeed = aTrip.getMaxSpeed();
        if (maxSpeed > 0)
            txtMaxSpeedValue.setText(String.valueOf(maxSpeed));
        else
            txtMaxSpeedValue.setText(getString(R.string.common_not_available));


        TextView txtTrueMpgValue = findViewById(R.id.txtTrueMpgValue);

        double trueMpg = aTrip.getTrueMPG();

        if (trueMpg > 0) {

            // One decimal place in the default locale. For example, 23.456 becomes "23.5", and
            // some locales print a comma instead of a dot.
            txtTrueMpgValue.setText(String.format("%.1f", trueMpg));

        } else
            txtTrueMpgValue.setText(getString(R.string.common_not_available));

        TextView txtEfficientValue = findViewById(R.id.txtEfficientValue);
        int efficiency = aTrip.getEfficiency();

        // Shown as a whole percentage, so 87 becomes "87%".
        if (efficiency > 0)
            txtEfficientValue.setText(String.valueOf(efficiency) + "%");
        else
            txtEfficientValue.setText(getString(R.string.common_not_available));


        ImageView perTripImage = findViewById(R.id.imagePerTrip);
        perTripImage.setVisibility(View.INVISIBLE);


    }

    /**
     * Uses the tapped view's id as an index into allTripPoints and toasts that point's full
     * address. When the GPS preference is off, it shows the privacy-mode message instead. Any
     * lookup error is only printed.
     */
    @Override
    public void onClick(View v) {
        try {
            if (Utils.getPreferences_Boolean(this, "KEY_ENABLE_GPS", true)) {

                String pointIdPlusAdress = allTripPoints.get(v.getId()).getAddressModel().getFullAdress();

                Toast.makeText(this, pointIdPlusAdress, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.privacy_mode_on), Toast.LENGTH_LONG).show();

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only a successful delete broadcasts a refresh request and closes the screen. A failed delete
     * leaves the screen open with no message.
     */
    private void deleteTripFromSQLiteDB(int rowIdInSQLite) {
        boolean didDelete = TripHistoryDAO.deleteTripFromSQLiteDB(rowIdInSQLite, this);
        if (didDelete) {
            Intent intent = new Intent("MESSAGE_REFRESH_VIEW");
            sendBroadcast(intent);
            this.finish();
        }
    }

    @SuppressWarnings({"ResultOfMethodCallIgnored", "unused"})
    private void deleteTripFile(String fileName) {
        File tripFileToDelete = new File(fileName);
        if (tripFileToDelete.exists()) {
            boolean didDeleteTirFile = tripFileToDelete.delete();
            if (didDeleteTirFile) {
                Toast.makeText(this, getString(R.string.trip_delete_file_deleted_ok), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.trip_delete_file_deleted_error), Toast.LENGTH_LONG).show();
            }
            Intent intent = new Intent("MESSAGE_REFRESH_VIEW");
            sendBroadcast(intent);
            this.finish();
        } else {
            Toast.makeText(this, getString(R.string.trip_delete_file_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same steps as the anonymous spinner listener in onCreate, but without the skip check, and it
     * casts the item to String.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String tripType = (String) parent.getItemAtPosition(pos);
        aTrip.setTripType(tripType);
        tvTripTypeLabel.setText(tripType);
        isTripTypeSelected = true;
        tripTypeSpinner.setSelection(pos, true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the trip back only when a type was chosen or the note is non-empty, and only for a
     * non-null, non-zero row id. The note is copied from the text field here, while the type was
     * already set on aTrip by the spinner. Errors are logged under the name onBackPressed.
     */
    private void saveTripType() {
        try {
            if (isTripTypeSelected || !UtilsCommon.isEmpty(etTripFreeText.getText().toString())) {
                if (tripRowId != null && tripRowId != 0) {
                    aTrip.setTripFreeDescription(etTripFreeText.getText().toString());
                    TripHistoryDAO.updateTripJsonColSQLiteDB(aTrip, tripRowId, this);
                }
            }
        } catch (Exception ex) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in SingleTripSummary.onBackPressed()" + ex.getMessage());

        }
    }

    /**
     * Toasts the result text carried with an engine-light reset broadcast. It ignores other
     * actions, including the road-side result it is also registered for.
     */
    private class SingleTripSummaryActivityReceiver extends BroadcastReceiver {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action != null && action.equals(RequestAction.QUEUE_ACTION_ENGINE_LIGHT_RESET_RESULT.toString())) {
                // A reset broadcast without the QUEUE_MESSAGE_RESULT extra shows nothing.
                String engineLightResetResult = intent.getStringExtra("QUEUE_MESSAGE_RESULT");
                if (engineLightResetResult != null) {
                    Toast.makeText(context, engineLightResetResult, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

}
