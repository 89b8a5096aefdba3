/*
 * Collects a vehicle's plate, make, year, model, odometer, start/stop choice, test and insurance
 * dates and photo, then queues an add or update request and reacts to the result broadcast.
 * onCreate wires the fields and requests the make list at start. Models are requested once both a
 * make and a year are chosen. Results reach AddAnotherCarReceiver, which copies the shared static
 * lists into the adapters and handles add or update outcomes. A car that is matched or picked
 * through VinSelectionActivity sets isExist, so doAddCar sends an update. Two 35-second timers
 * guard the waits, and finish always returns VINOK as the result code.
 */
package com.telnovia.g2.core.AddAnotherCar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.telnovia.g2.core.FileSystem;
import com.telnovia.g2.core.MainMessagesQueue;
import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.BeaconType;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.obd2.OBD2Helper;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.RoundedImageView;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.VehicleMakesContract;
import com.telnovia.messages.VehicleModelsContract;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

public class AddAnotherCar extends Activity {

	// Variables for gallery and a camera flow results
	private static final int SELECT_PHOTO = 100;
	/**
	 * Request code for the camera intent; SELECT_PHOTO is the gallery code. onActivityResult tells
	 * these apart from each other and from 8, the car-selection code.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 1;



	/**
	 * Shared static list that this class never adds to; oemTypeSetAdapterAndEnable copies whatever
	 * it holds into adapterOem when the makes result broadcast arrives.
	 */
	public static final ArrayList<VehicleMakesContract> makesData = new ArrayList<>();

	// Years data
	public static final ArrayList<String> yearsData = new ArrayList<>();



	/**
	 * Broadcast by the list-request timer when it expires; the receiver also listens for it, so a
	 * timeout shows an error dialog while the screen closes.
	 */
	public static final String ACTION_TIMEOUT = "AddAnotherCar_ACTION_TIMEOUT";

	/**
	 * Emptied by getModelsFromServer before each request and read by modelSetAdapterAndEnable;
	 * nothing in this class fills it.
	 */
	public final static ArrayList<VehicleModelsContract> modelsData = new ArrayList<>();
	/**
	 * Bundle keys under which getModelsFromServer passes the make ID and the year as an int.
	 */
	public static String KEY_OEM_TYPE = "KEY_OEM_TYPE";
	public static String KEY_YEAR_TYPE = "KEY_YEAR_TYPE";

	public ArrayAdapter<VehicleMakesContract> adapterOem;
	public ArrayAdapter<VehicleModelsContract> adapterModel;
	public ArrayAdapter<String> adapterYear;

	View addCarView;
	AutoCompleteTextView autoCompleteOemTypes;
	AutoCompleteTextView autoCompleteModel;
	AutoCompleteTextView autoCompleteYear;

	Calendar cal;
	/**
	 * Today's day, zero-based month and year, taken once in onCreate and used as the starting
	 * selection of both date pickers.
	 */
	int day;
	int month;
	int year;

	TextView tvTestDate;
	TextView tvInsuranceDate;

	LinearLayout layoutTestDate;
	LinearLayout layoutInsuranceDate;

	private Button btnAddTheCar = null;
	private EditText etCarPlate = null;
	private EditText etCarOdometer = null;
	private RoundedImageView ibVehicleImage = null;
	private Button btnAddCarDone = null;
	private TextView tvCarVIN = null;
	/**
	 * Comes from the launching intent; onActivityResult may replace it with a chosen car's VIN
	 * when it is empty and the device is not a beacon.
	 */
	private String VIN = "";
	private String vehicleImageStr = "";
	private String CarUnitID = "";
	private ProgressBar addCarProgressBar = null;
	private boolean isBeacon = false;
	private AddAnotherCarReceiver addAnotherCarReceiver = new AddAnotherCarReceiver();
	/**
	 * Result code passed to setResult in finish. It stays 0 until a successful add or update sets
	 * 1, or closeActivity sets its argument.
	 */
	private int VINOK = 0;
	/**
	 * Sent with the done broadcast; true only after a result broadcast reports an empty error
	 * message.
	 */
	private boolean vinAddedOK = false;
	/**
	 * True once an existing profile is matched or picked. doAddCar then sends UPDATE_VEHICLE with
	 * that car's ID instead of ADD_VEHICLE with GID.
	 */
	private boolean isExist = false;
	/**
	 * The matched car while editing; after doAddCar it points at the profile just sent, which the
	 * receiver stores locally.
	 */
	private VehicleProfile selectedCar = null;
	private String selectedID = "";
	/**
	 * UUID for a new car, created on first need by either doSaveCarImageToFile or doAddCar, so a
	 * photo saved before adding lands under the same ID the profile is sent with.
	 */
	private String GID = "";
	private String currentCarGeneratedID = "";
	private RadioButton startStop = null;
	private RadioButton noStartStop = null;
	private TextView txtStartStopUnitSelection = null;
	/**
	 * Started by doAddCar and cancelled by any broadcast the receiver gets; if 35 seconds pass
	 * first, the activity finishes.
	 */
	private CountDownTimer myServerWaitingTimer = null;
	private boolean isNoCan = false;
	private boolean isHasSniffingOdometer = false;
	/**
	 * Odometer value passed in by the caller; it is shown and locked only when
	 * isHasSniffingOdometer is set and the value is non-zero.
	 */
	private int accumulatedOdometer = 0;
	/**
	 * Intent flag. When set, onCreate tries to preload the connected car, and an update result for
	 * that existing car closes the screen with result 2.
	 */
	private Boolean isFillData = false;
	/**
	 * Last make, model and year chosen in the pickers, null until chosen. A change of make or year
	 * requests models only when the other one is already set.
	 */
	VehicleMakesContract currentOem = null;
	VehicleModelsContract currentModel = null;
	String currentYear = null;

	/**
	 * Guards list requests and is null when none is waiting, so startTimeoutCounter never stacks a
	 * second timer.
	 */
	private CountDownTimer myTimeoutTimer = null;

	/**
	 * Picker dates, used by doAddCar only for a new car; for an existing car the pickers also
	 * write straight into selectedCar, which doAddCar copies from.
	 */
	Date testExpirationDateFromPicker;
	Date insuranceExpirationDateFromPicker;

	/**
	 * Inflates the layout through a Holo light fullscreen theme wrapper, reads the intent extras
	 * and wires every field. All setup after the odometer field runs in one try block, so an
	 * exception is only logged and the listeners after it stay unset.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
		mContext = this;
		LayoutInflater localInflater = getLayoutInflater();
		LayoutInflater cloneInflater = localInflater.cloneInContext(contextThemeWrapper);
		addCarView = cloneInflater.inflate(R.layout.add_a_new_car, null);

		setContentView(addCarView);
		Utils.initMessageQueue(this);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// Get extra data from intent
		Bundle extras = getIntent().getExtras();
		// Without extras the field defaults stay: empty VIN and unit ID, both flags false and
		// odometer 0.
		if (extras != null) {
			VIN = extras.getString("VIN");
			CarUnitID = extras.getString("CarUnitID");
			isNoCan = extras.getBoolean("isNoCan");
			isHasSniffingOdometer = extras.getBoolean("isHasSniffingOdometer");
			accumulatedOdometer = extras.getInt("accumulatedOdometer");
			if (extras.containsKey("isBeacon")) {
				isBeacon = extras.getBoolean("isBeacon");
			}
			isFillData = extras.getBoolean("isFillData");
		}

		TextView tvNoComputerComm = (TextView) findViewById(R.id.txtNoComputerCommData);
		// Only the message changes with isNoCan; the same flag later selects the device type in
		// doAddCar.
		if (isNoCan) {
			tvNoComputerComm.setText(getString(R.string.add_new_car_computer_comm_disabled));
		} else {
			tvNoComputerComm.setText(getString(R.string.add_new_car_computer_comm_enabled));
		}

		addCarProgressBar = (ProgressBar) findViewById(R.id.addCarProgressBar);
		TextView tvAddCarUserName = (TextView) findViewById(R.id.tvAddCarUserName);
		if (Utils.memberProfileObject != null) {
			tvAddCarUserName.setText(Utils.memberProfileObject.FirstName);
		}
		tvCarVIN = (TextView) findViewById(R.id.tvCarVIN);
		tvCarVIN.setText(VIN);
		etCarPlate = (EditText) findViewById(R.id.etCarPlate);
		etCarPlate.setBackgroundResource(R.drawable.edit_text_border_in_focus);
		etCarOdometer = (EditText) findViewById(R.id.etCarOdometer);

		// A sniffed, non-zero reading is shown and the field is disabled so it cannot be typed
		// over; a zero reading leaves the field editable and empty.
		if (isHasSniffingOdometer && accumulatedOdometer != 0) {
			etCarOdometer.setText(String.valueOf(accumulatedOdometer));
			etCarOdometer.setEnabled(false);
		}

		Utils.saveToLog(LogTypeEnum.DEBUG, "ADD CAR. isHasSniffingOdometer: " + isHasSniffingOdometer + " accumulatedOdometer: " + accumulatedOdometer);

		etCarOdometer.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		try {
			autoCompleteOemTypes = (AutoCompleteTextView) addCarView.findViewById(R.id.editOemTypes);
			autoCompleteModel = (AutoCompleteTextView) addCarView.findViewById(R.id.editModel);
			autoCompleteYear = (AutoCompleteTextView) addCarView.findViewById(R.id.editYear);

			// If CarPlate is in focus
			etCarPlate.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							movedToView(v);
							break;
						case MotionEvent.ACTION_UP:
							v.performClick();
							break;
						default:
							break;
					}
					return false;
				}
			});
			etCarPlate.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Reacts to a hardware Enter press or the keyboard's Next action. Returning
					// true consumes every editor action, so the keyboard never moves focus on its
					// own. An empty plate keeps focus with a red hint; otherwise the plate is
					// uppercased and focus goes to the make field.
					if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
						if (etCarPlate.getText().toString().equals("")) {
							etCarPlate.setHintTextColor(Color.RED);
							etCarPlate.requestFocus();
						} else {
							etCarPlate.setText(etCarPlate.getText().toString().toUpperCase());
							moveToNextView(etCarPlate, autoCompleteOemTypes);
						}
					}
					return true;
				}
			});
			// If auto complete of OEM is in focus
			adapterOem = new ArrayAdapter<VehicleMakesContract>(contextThemeWrapper, R.layout.autocompletete_list_item);
			autoCompleteOemTypes.setAdapter(adapterOem);
			autoCompleteOemTypes.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							movedToView(v);
							break;
						case MotionEvent.ACTION_UP:
							// If it has adapter, open list
							if (!adapterOem.isEmpty()) {
								autoCompleteOemTypes.showDropDown();
							}
							v.performClick();
							break;
						default:
							break;
					}
					return false;
				}
			});
			autoCompleteOemTypes.setOnItemClickListener(new OnItemClickListener() {
				// when click on item - load models if the year is already set
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					VehicleMakesContract item = (VehicleMakesContract) parent.getItemAtPosition(position);
					autoCompleteOemTypes.setText(item.toString());

					// Makes are compared by ID, so choosing the same make again sends no request.
					// If the year is chosen first, the request starts here; if the make is chosen
					// first, the request starts in the year listeners.
					if (currentOem == null || !(currentOem.ID.intValue() == item.ID.intValue())) {
						currentOem = item;

						if (currentYear != null) {
							getModelsFromServer(currentOem.ID, currentYear);
						}
					}

					moveToNextView(autoCompleteOemTypes, autoCompleteYear);
				}
			});
			autoCompleteOemTypes.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Text typed here does not set currentOem, so typing a make by hand never
					// triggers a models request.
					if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
						if (autoCompleteOemTypes.getText().toString().equals("")) {
							autoCompleteOemTypes.setHintTextColor(Color.RED);
							autoCompleteOemTypes.requestFocus();
						} else {
							moveToNextView(autoCompleteOemTypes, autoCompleteYear);
						}
					}
					return true;
				}
			});
			// If autocomplete of year is in focus
			adapterYear = new ArrayAdapter<String>(contextThemeWrapper, R.layout.autocompletete_list_item);
			autoCompleteYear.setAdapter(adapterYear);
			autoCompleteYear.setOnItemClickListener(new OnItemClickListener() {
				// when click on item - open model
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String item = parent.getItemAtPosition(position).toString();
					autoCompleteYear.setText(item);
					if (currentYear == null || !currentYear.equals(item)) {
						currentYear = item;
						if (currentOem != null) {
							getModelsFromServer(currentOem.ID, currentYear);
						}
					}
					moveToNextView(autoCompleteYear, autoCompleteModel);
				}
			});
			autoCompleteYear.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							movedToView(v);
							break;
						case MotionEvent.ACTION_UP:
							// The year list is filled at creation, so the drop-down opens without
							// an emptiness check, unlike the make and model fields.
							autoCompleteYear.showDropDown();
							v.performClick();
							break;
						default:
							break;
					}
					return false;
				}
			});
			autoCompleteYear.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
						// A typed year must pass isYearInputValid. For example, 1990 or any year
						// after the current one is rejected with a toast, and the field is cleared
						// and kept in focus.
						if (!isYearInputValid()) {
							Toast.makeText(v.getContext(),
									getString(R.string.invalid_vehicle_year, Calendar.getInstance().get(Calendar.YEAR)),
									Toast.LENGTH_SHORT
							).show();
							autoCompleteYear.setText("");
							autoCompleteYear.setHintTextColor(Color.RED);
							autoCompleteYear.requestFocus();
						} else {
							String newSelectedYear = autoCompleteYear.getText().toString();
							// A typed year replaces currentYear whenever it differs, and models are
							// requested once a make is known.
							if (currentYear == null || !currentYear.equals(newSelectedYear)) {
								currentYear = newSelectedYear;
								if (currentOem != null) {
									getModelsFromServer(currentOem.ID, currentYear);
								}
							}
							moveToNextView(autoCompleteYear, autoCompleteModel);
						}
					}
					return true;
				}
			});
			adapterModel = new ArrayAdapter<VehicleModelsContract>(contextThemeWrapper, R.layout.autocompletete_list_item);
			autoCompleteModel.setAdapter(adapterModel);
			// Stays disabled until modelSetAdapterAndEnable runs or updateTextEdits loads a car
			// that has both a make and a year.
			autoCompleteModel.setEnabled(false);
			autoCompleteModel.setOnItemClickListener(new OnItemClickListener() {
				// when click on item - move to odometer
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Keeping the chosen item lets doAddCar send its ID; a model typed by hand
					// leaves currentModel unchanged.
					currentModel = (VehicleModelsContract) parent.getItemAtPosition(position);
					autoCompleteModel.setText(currentModel.DisplayName);
					moveToNextView(autoCompleteModel, etCarOdometer);
				}
			});
			autoCompleteModel.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							movedToView(v);
							break;
						case MotionEvent.ACTION_UP:
							// An empty list only changes the hint, which tells the user why no
							// drop-down appears.
							if (adapterModel.isEmpty()) {
								autoCompleteModel.setHint(getString(R.string.no_model_found));
							} else {
								autoCompleteModel.showDropDown();
							}
							v.performClick();
							break;
						default:
							break;
					}
					return false;
				}
			});
			autoCompleteModel.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
						if (autoCompleteModel.getText().toString().equals("")) {
							autoCompleteModel.setHintTextColor(Color.RED);
							autoCompleteModel.requestFocus();
						} else {
							moveToNextView(autoCompleteModel, etCarOdometer);
						}
					}
					return true;
				}
			});
			ibVehicleImage = (RoundedImageView) findViewById(R.id.ibVehicleImage);
			ibVehicleImage.setVisibility(View.VISIBLE);
			ibVehicleImage.setEnabled(true);
			ibVehicleImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doSelectVehicleImage();
				}
			});
			btnAddTheCar = (Button) findViewById(R.id.btnAddTheCar);

			// If Car odometer is in focus
			etCarOdometer.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							movedToView(v);
							break;
						case MotionEvent.ACTION_UP:
							v.performClick();
							break;
						default:
							break;
					}
					return false;
				}
			});
			etCarOdometer.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Any editor action ends text entry: the keyboard is hidden and focus moves to
					// the start/stop choice.
					etCarOdometer.clearFocus();
					etCarOdometer.setBackgroundResource(R.drawable.edit_text_border);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					etCarPlate.clearFocus();
					startStop.requestFocus();
					return true;
				}
			});
			// Test date picker
			cal = Calendar.getInstance();
			day = cal.get(Calendar.DAY_OF_MONTH);
			month = cal.get(Calendar.MONTH);
			year = cal.get(Calendar.YEAR);
			tvTestDate = (TextView) findViewById(R.id.tvTestDate);
			layoutTestDate = (LinearLayout) findViewById(R.id.layoutTestDate);
			layoutTestDate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					OnDateSetListener listener = new OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {
							String date = Utils.bildStringDateFromPicker(arg3, arg2, arg1, contextThemeWrapper);
							tvTestDate.setText(date);

							// fill in the variables with the date set
							Calendar newDate = new GregorianCalendar();
							newDate.set(arg1, arg2, arg3);
							// For an existing car the date goes straight into selectedCar, because
							// doAddCar copies dates from selectedCar for updates and uses the
							// picker fields only for new cars.
							if (selectedCar != null) {
								selectedCar.TestExpirationDate = newDate.getTime();
							}
							testExpirationDateFromPicker = newDate.getTime();
						}
					};

					// Each dialog opens on the date captured in onCreate, not on the last date
					// picked.
					new DatePickerDialog(mContext, listener, year, month, day).show();
				}
			});

			// Insurance date picker
			tvInsuranceDate = (TextView) findViewById(R.id.tvInsuranceDate);
			layoutInsuranceDate = (LinearLayout) findViewById(R.id.layoutInsuranceDate);
			layoutInsuranceDate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) {
							String date = Utils.bildStringDateFromPicker(arg3, arg2, arg1, contextThemeWrapper);
							tvInsuranceDate.setText(date);
							// fill in the variables with the date set
							Calendar newDate = new GregorianCalendar();
							newDate.set(arg1, arg2, arg3);
							if (selectedCar != null) {
								selectedCar.InsuranceExpirationDate = newDate.getTime();
							}
							insuranceExpirationDateFromPicker = newDate.getTime();

						}
					};
					new DatePickerDialog(mContext, listener, year, month, day).show();
				}
			});
			// Start/Stop unit selection
			int radioButtonDrawable = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");

			txtStartStopUnitSelection = (TextView) findViewById(R.id.txtStartStopUnitSelection);
			startStop = (RadioButton) findViewById(R.id.startStop);
			startStop.setButtonDrawable(radioButtonDrawable);
			// Neither option starts checked, so validateData fails until one is chosen.
			startStop.setChecked(false);
			startStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					etCarOdometer.setBackgroundResource(R.drawable.edit_text_border);
					// Sets the other button to the opposite state, keeping the pair exclusive by
					// hand; the second listener does the same in reverse.
					noStartStop.setChecked(!startStop.isChecked());
					btnAddTheCar.requestFocus();
					Utils.saveToLog(LogTypeEnum.DEBUG, "startStop is checked");
				}
			});
			noStartStop = (RadioButton) findViewById(R.id.noStartStop);
			noStartStop.setButtonDrawable(radioButtonDrawable);
			noStartStop.setChecked(false);
			noStartStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					etCarOdometer.setBackgroundResource(R.drawable.edit_text_border);
					startStop.setChecked(!noStartStop.isChecked());
					btnAddTheCar.requestFocus();
					Utils.saveToLog(LogTypeEnum.DEBUG, "startStop is not checked");
				}
			});

			// ADD and DONE buttons
			btnAddTheCar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Validation and add car
					if (validateData()) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
						doAddCar();
					} else {
						// show error
						Utils.showErrorDialog(mContext,
								getString(R.string.common_missing_info_title),
								getString(R.string.common_missing_info_msg)
						);
					}
				}
			});
			btnAddCarDone = (Button) findViewById(R.id.btnAddCarDone);
			btnAddCarDone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tells listeners the ID used for the car and whether the server accepted it,
					// then finishes, which returns VINOK to the caller.
					Intent intent = new Intent("MESSAGE_NEW_VIN_ADDED");
					intent.putExtra("currentCarGeneratedID", currentCarGeneratedID);
					intent.putExtra("VIN_ADDED", vinAddedOK);
					sendBroadcast(intent);
					Utils.saveToLog(LogTypeEnum.DEBUG, "Another VIN connected: sending broadcast...");
					finish();
				}
			});
			// Register receiver
			setTitle(R.string.action_add_a_car_title);
			// The receiver must be registered before getMakesFromServer queues the request, so the
			// makes result cannot arrive unheard. initYearsData needs adapterYear, so it runs
			// after the adapters exist.
			registerAddCarReceiver();
			// Get data from server;
			getMakesFromServer();
			// Fill years data;
			initYearsData();

			// Created here but only started by doAddCar; onDestroy and every receiver broadcast
			// cancel it.
			myServerWaitingTimer = new CountDownTimer(35 * 1000, 1 * 1000) {
				@Override
				public void onTick(long arg0) {
				}

				@Override
				public void onFinish() {
					finish();
				}
			};

			Utils.saveToLog(LogTypeEnum.DEBUG, "AddAnotherCar.onCreate(): isFillData = " + isFillData);

			// select field to fill instead of showing the "Select Car"
			if (Utils.isAddCarButtonManuallyPressed) {
				Utils.isAddCarButtonManuallyPressed = false;
			} else {
				if (isFillData) {
					// With isFillData the local database is asked first, by VIN and unit ID. A
					// null result or an empty ID falls back to the in-memory member vehicles.
					VehicleProfile currentSelectedCar = VehicleProfileDAO.loadSingleVehicleProfileFromDB(null, VIN, CarUnitID, this);
					if (currentSelectedCar == null || currentSelectedCar.ID.equals("")) {
						for (VehicleProfile car : Utils.memberVehicles) {
							// Evaluated as (VIN non-empty and equal) or (unit IDs equal). The loop
							// does not stop at a match, so the last matching car is kept: one car
							// matching by VIN followed by another matching by unit ID leaves the
							// second selected.
							if (!UtilsCommon.isEmpty(car.VIN) && car.VIN.equals(VIN) || car.CarUnitID.equals(CarUnitID)) {
								selectedID = car.ID;
								selectedCar = car;
								isExist = true;
								updateTextEdits();
							}
						}
						// With no match, the car list opens only if the member has any vehicles.
						if (!isExist) {
							if (Utils.memberVehicles.size() > 0) {
								showVinSelectionActivity();
							}
						}
					} else {
						selectedID = currentSelectedCar.ID;
						selectedCar = currentSelectedCar;
						isExist = true;
						updateTextEdits();
					}
				} else if (Utils.memberVehicles != null && Utils.memberVehicles.size() != 0 && (Utils.memberVehicles.size() > 1 || !Utils.memberVehicles.get(0).ID.equalsIgnoreCase(
						"000000000000000"))) {
					// Reached without isFillData when the member has more than one vehicle, or a
					// single vehicle whose ID differs from the compared constant.
					showVinSelectionActivity();
				}
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AddAnotherCar.onCreate(): " + e.getMessage());
		}
	}

	/**
	 * Hands the in-focus border from one field to the next, so the highlight follows the Next
	 * sequence plate, make, year, model, odometer.
	 */
	private void moveToNextView(View currentView, View nextView) {
		currentView.setBackgroundResource(R.drawable.edit_text_border);
		currentView.clearFocus();
		nextView.requestFocus();
		nextView.setBackgroundResource(R.drawable.edit_text_border_in_focus);
	}

	/**
	 * Clears the border and focus of all five text fields before focusing the touched one, so only
	 * one field shows the in-focus border at a time.
	 */
	private void movedToView(View in) {
		etCarPlate.setBackgroundResource(R.drawable.edit_text_border);
		etCarPlate.clearFocus();
		autoCompleteOemTypes.setBackgroundResource(R.drawable.edit_text_border);
		autoCompleteOemTypes.clearFocus();
		autoCompleteYear.setBackgroundResource(R.drawable.edit_text_border);
		autoCompleteYear.clearFocus();
		autoCompleteModel.setBackgroundResource(R.drawable.edit_text_border);
		autoCompleteModel.clearFocus();
		etCarOdometer.setBackgroundResource(R.drawable.edit_text_border);
		etCarOdometer.clearFocus();

		in.requestFocus();
		in.setBackgroundResource(R.drawable.edit_text_border_in_focus);
	}

	/**
	 * Is car year valid
	 * @return true if the year has four digits and lies between 1993 and the current year
	 */
	private boolean isYearInputValid() {
		// The empty check runs first so parseInt never sees an empty string. With current year Y,
		// "1993" and "Y" pass, "1992" fails the lower bound and a year after Y fails the upper
		// bound; the length check then rejects padded forms.
		return !autoCompleteYear.getText().toString().equals("")
				&& Integer.parseInt(autoCompleteYear.getText().toString()) <= Calendar.getInstance().get(Calendar.YEAR)
				&& Integer.parseInt(autoCompleteYear.getText().toString()) >= 1993
				&& autoCompleteYear.getText().toString().length() == 4;
	}

	/**
	 * Formats with a pattern that Utils picks from telephony country data, in the default locale;
	 * used to show an existing car's stored dates.
	 */
	private String getDate(Date date) {
		String DATE_FORMAT = Utils.getStringDateFormatByCountryIDByTelephonyManager(mContext);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
		return simpleDateFormat.format(date);
	}

	/**
	 * Opens any app that can pick an image; the answer arrives in onActivityResult under
	 * SELECT_PHOTO.
	 */
	protected void doSelectImage() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, SELECT_PHOTO);
	}

	/**
	 * Shows a toast when the device has no camera. Otherwise capture starts only if some app
	 * resolves the intent, so with no handler nothing happens.
	 */
	protected void doTakePicture() {
		//Check if device has camera
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Toast.makeText(this, getString(R.string.member_profile_image_take_no_camera_on_device), Toast.LENGTH_LONG).show();
		} else {
			Intent pictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			if (pictureIntent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(pictureIntent, REQUEST_IMAGE_CAPTURE);
			}
		}
	}

	/**
	 * Shows a dialog whose icon and label for each source start the gallery or camera flow and
	 * then dismiss it. Any failure while building the dialog is only logged.
	 */
	private void doSelectVehicleImage() {
		try {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogLayout = inflater.inflate(R.layout.image_selection_dialog_layout, null);
			myAlertDialog.setView(dialogLayout);
			final AlertDialog alert = myAlertDialog.create();

			alert.show();

			ImageButton btnSelectImageFromGallery = (ImageButton) dialogLayout.findViewById(R.id.btnSelectImageFromGallery);
			btnSelectImageFromGallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doSelectImage();
					alert.dismiss();
				}
			});

			ImageButton btnTakePictureFromCamera = (ImageButton) dialogLayout.findViewById(R.id.btnTakePictureFromCamera);
			btnTakePictureFromCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doTakePicture();
					alert.dismiss();
				}
			});

			TextView textViewImageFromGallery = (TextView) dialogLayout.findViewById(R.id.textViewImageFromGallery);
			textViewImageFromGallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doSelectImage();
					alert.dismiss();
				}
			});

			TextView textViewImageFromCamera = (TextView) dialogLayout.findViewById(R.id.textViewImageFromCamera);
			textViewImageFromCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doTakePicture();
					alert.dismiss();
				}
			});
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AddAnotherCar.doSelectVehicleImage(): " + e.getMessage());
		}
	}

	/**
	 * @see Activity#onActivityResult(int, int, Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Three request codes arrive here: camera, gallery, and 8 from showVinSelectionActivity. A
		// camera or gallery result other than RESULT_OK changes nothing.
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
			case REQUEST_IMAGE_CAPTURE:
				if (resultCode == RESULT_OK) {

					Bundle extras = intent.getExtras();
					if (extras != null) {
						// Without an output URI, the camera app returns a small thumbnail under
						// the "data" extra.
						Bitmap imageBitmap = (Bitmap) extras.get("data");
						if (imageBitmap != null) {
							// Scaled to the image view's current size, shown, kept as a string for
							// the profile's Image field, and written to disk under the car's ID.
							imageBitmap = Utils.resizeBitmap(imageBitmap, ibVehicleImage.getWidth(), ibVehicleImage.getHeight());
							ibVehicleImage.setImageBitmap(imageBitmap);
							vehicleImageStr = Utils.bitmapToString(imageBitmap);
							doSaveCarImageToFile(imageBitmap);

						}
					}
				}
				break;

			case SELECT_PHOTO:
				if (resultCode == RESULT_OK) {
					try {
						// The gallery image is decoded with the stream closed even if decoding
						// throws, then scaled and kept as a string; unlike the camera path, no
						// file is written.
						final Uri imageUri = intent.getData();
						if (imageUri != null) {
							InputStream imageStream = getContentResolver().openInputStream(imageUri);
							Bitmap imageBitmap;
							try {
								imageBitmap = BitmapFactory.decodeStream(imageStream);
							} finally {
								if (imageStream != null) {
									imageStream.close();
								}
							}
							imageBitmap = Utils.resizeBitmap(imageBitmap, ibVehicleImage.getWidth(), ibVehicleImage.getHeight());
							ibVehicleImage.setImageBitmap(imageBitmap);
							//read image and convert to string Base64
							vehicleImageStr = Utils.bitmapToString(imageBitmap);
						}
					} catch (FileNotFoundException fileNotFound) {
						fileNotFound.printStackTrace();
					} catch (IOException ioException) {
						ioException.printStackTrace();
					}
				}
				break;

			// Answer from the car list. Result 101 closes this screen too, and 100 keeps the
			// entered VIN; any other code means a car was chosen and is loaded into the form.
			case 8:
				if (resultCode == 101) {
					// Activity was closed - close Add-A-Car activity
					finish();
				} else if (resultCode == 100) {
					Utils.saveToLog(LogTypeEnum.DEBUG, "resultCode == Utils.RESULT_NEW_CAR ");

					if (!UtilsCommon.isEmpty(VIN)) {
						tvCarVIN.setText(VIN);
					}
				} else {
					Utils.saveToLog(LogTypeEnum.DEBUG, "car was selected from list -> resultCode = " + resultCode);
					// car was selected from list
					VehicleProfile currentSelectedCar = VehicleProfileDAO.loadSingleVehicleProfileFromDB(Utils.getPreferences_String(this, "KEY_CURRENT_GID", ""), VIN, CarUnitID, this);
					if (currentSelectedCar == null || currentSelectedCar.ID.equals("")) {
						for (VehicleProfile car : Utils.memberVehicles) {
							if (!UtilsCommon.isEmpty(car.VIN) && car.VIN.equals(VIN) || car.CarUnitID.equals(CarUnitID)) {
								selectedID = car.ID;
								selectedCar = car;
								isExist = true;
								updateTextEdits();
							}
						}
					} else {
						selectedID = currentSelectedCar.ID;

						// A chosen car supplies the VIN only when none came with the intent and
						// the device is not a beacon.
						if (VIN.isEmpty() && !currentSelectedCar.VIN.isEmpty() && !isBeacon) {
							VIN = currentSelectedCar.VIN;
						}

						selectedCar = currentSelectedCar;
						isExist = true;
						updateTextEdits();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Names the file after the car: the selected car's ID when editing, otherwise GID, creating it
	 * on first use so doAddCar later sends the same ID. It also records that ID in
	 * currentCarGeneratedID. The file goes to the car's directory as <id>.png, the path
	 * setVehicleImageForExistCar reads.
	 */
	public void doSaveCarImageToFile(Bitmap imageBitmap) {
		try {
			String newFileName;
			if (!isExist) {
				if (GID.equals("")) {
					GID = UUID.randomUUID().toString();
				}
				newFileName = GID;
			} else {
				newFileName = selectedID;
			}
			currentCarGeneratedID = newFileName;

			FileSystem fs = new FileSystem(this);
			fs.initRootPath();
			fs.setDirectoryForVin(newFileName);
			// save image to file in local storage
			Utils.saveBitmapToFile(fs.getVINDirectory(newFileName).getPath() + "/" + newFileName + ".png", imageBitmap);

		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AddAnotherCar.doSaveCarImageToFile(): " + e.getMessage());
		}
	}

	/**
	 * Check if user fill in all new car fields
	 * @return true if all required fields are filled in and valid
	 */
	private boolean validateData() {
		// Every check runs even after one fails, so all problem fields turn red together and
		// return to black once fixed. The odometer is optional but limited to six characters:
		// "999999" passes, "1000000" fails. Any exception, such as a non-numeric year reaching
		// parseInt, counts as invalid.
		boolean isValid = true;
		try {
			if (etCarPlate.getText().toString().equals("")) {
				etCarPlate.setHintTextColor(Color.RED);
				etCarPlate.requestFocus();
				isValid = false;
				Utils.saveToLog(LogTypeEnum.DEBUG, "AddAnotherCar.validateDate():  Car Plate is empty");
			} else {
				etCarPlate.setHintTextColor(Color.BLACK);
			}
			if (autoCompleteOemTypes.getText().toString().equals("")) {
				autoCompleteOemTypes.setHintTextColor(Color.RED);
				isValid = false;
				Utils.saveToLog(LogTypeEnum.DEBUG, "AddAnotherCar.validateDate():  Car OEM is empty");
			} else {
				autoCompleteOemTypes.setHintTextColor(Color.BLACK);
			}
			if (!isYearInputValid()) {
				autoCompleteYear.setHintTextColor(Color.RED);
				Utils.saveToLog(LogTypeEnum.DEBUG, "AddAnotherCar.validateDate():  Car Year is empty");
				isValid = false;
			} else {
				autoCompleteYear.setHintTextColor(Color.BLACK);
			}
			if (autoCompleteModel.getText().toString().equals("")) {
				autoCompleteModel.setHintTextColor(Color.RED);
				Utils.saveToLog(LogTypeEnum.DEBUG, "AddAnotherCar.validateDate():  Car Model is empty");
				isValid = false;
			} else {
				autoCompleteModel.setHintTextColor(Color.BLACK);
			}
			if (!noStartStop.isChecked() && !startStop.isChecked()) {
				txtStartStopUnitSelection.setTextColor(Color.RED);
				Utils.saveToLog(LogTypeEnum.DEBUG, "AddAnotherCar.validateDate():  Car startStop is not checked");
				isValid = false;
			} else {
				txtStartStopUnitSelection.setTextColor(Color.BLACK);
			}

			if (!etCarOdometer.getText().toString().equals("") && etCarOdometer.getText().length() > 6) {
				etCarOdometer.setTextColor(Color.RED);
				Utils.saveToLog(LogTypeEnum.DEBUG, "AddAnotherCar.validateDate():  etCarOdometer >6 numbers");
				isValid = false;
			} else {
				etCarOdometer.setTextColor(Color.BLACK);
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AddAnotherCa.validateDate(): " + e.getMessage());
			isValid = false;
		}
		return isValid;
	}

	// Update text edits
	private void updateTextEdits() {
		// Copies selectedCar into the form; does nothing unless isExist is true, and relies on
		// selectedCar being set whenever it is. Fields that already hold a value lose the in-focus
		// border.
		if (isExist) {
			tvCarVIN.setText(VIN);
			autoCompleteOemTypes.setText(selectedCar.OEM != null ? selectedCar.OEM : "");
			autoCompleteModel.setText(selectedCar.Model != null ? selectedCar.Model : "");
			autoCompleteYear.setText(selectedCar.Year != null ? selectedCar.Year : "");

			if (!UtilsCommon.isEmpty(selectedCar.OEM) && !UtilsCommon.isEmpty(selectedCar.Year)) {
				// No models request is made for a loaded car, so the field is enabled here
				// directly when make and year are known.
				autoCompleteModel.setEnabled(true);
			}

			if (!UtilsCommon.isEmpty(selectedCar.LicensePlate)) {
				etCarPlate.setBackgroundResource(R.drawable.edit_text_border);
				etCarPlate.clearFocus();
			}

			if (!UtilsCommon.isEmpty(selectedCar.OEM)) {
				autoCompleteOemTypes.setBackgroundResource(R.drawable.edit_text_border);
				autoCompleteOemTypes.clearFocus();
			}

			if (!UtilsCommon.isEmpty(selectedCar.Year)) {
				autoCompleteYear.setBackgroundResource(R.drawable.edit_text_border);
				autoCompleteYear.clearFocus();
			}

			etCarPlate.setText(selectedCar.LicensePlate != null ? selectedCar.LicensePlate : "");

			if (selectedCar.IsStartStopUnit) {
				startStop.setChecked(true);
				noStartStop.setChecked(false);
			} else {
				startStop.setChecked(false);
				noStartStop.setChecked(true);
			}
			// Shows the stored trip miles, so sending the form unchanged writes the same odometer
			// back.
			etCarOdometer.setText(String.valueOf(selectedCar.vehicleDetailsPreventiveContract.TripsMiles));

			if (selectedCar != null && selectedCar.InsuranceExpirationDate != null) {
				tvInsuranceDate.setText(getDate(selectedCar.InsuranceExpirationDate));
			}

			if (selectedCar != null && selectedCar.TestExpirationDate != null) {
				tvTestDate.setText(getDate(selectedCar.TestExpirationDate));
			}

			// Done last so the image lookup uses the ID of the car just copied into the form.
			setVehicleImageForExistCar(selectedCar);
		}
	}

	/**
	 * Builds a profile from the form and queues it: ADD_VEHICLE with GID when no car matched,
	 * UPDATE_VEHICLE with selectedID otherwise. The JSON is built before selectedCar is pointed at
	 * the profile, so later changes the receiver makes to selectedCar do not alter what was sent.
	 */
	private void doAddCar() {

		VehicleProfile profile = new VehicleProfile();

		profile.CarUnitID = CarUnitID;
		Utils.setPreferences_String(this, "KEY_CURRENT_UnitID", CarUnitID);
		// For a beacon, the VIN field carries a fixed marker string instead of the VIN, while
		// preferences still store the real VIN.
		profile.VIN = isBeacon ? "DELETE_FIELD" : VIN;
		Utils.setPreferences_String(this, "CURRENT_VIN", VIN);
		profile.LicensePlate = etCarPlate.getText().toString().toUpperCase();
		profile.OEM = autoCompleteOemTypes.getText().toString();
		profile.Model = autoCompleteModel.getText().toString();
		profile.Year = autoCompleteYear.getText().toString();

		if (!UtilsCommon.isEmpty(vehicleImageStr)) {
			profile.Image = vehicleImageStr;
		} else if (!UtilsCommon.isEmpty("")) {
			profile.Image = "";
		}

		profile.IsStartStopUnit = startStop.isChecked();
		profile.IsNoCan = isNoCan;
		profile.IsHasSniffingOdometer = isHasSniffingOdometer;

		// The device type is BEACON only when a unit ID exists and isNoCan is set; a unit ID with
		// isNoCan false gives YOTI.
		BeaconType vehicleDeviceType = (!UtilsCommon.isEmpty(CarUnitID) && isNoCan) ? BeaconType.BEACON : BeaconType.YOTI;
		profile.VehicleDeviceID = vehicleDeviceType.getNumVal();

		// Hidden so the car cannot be sent twice; the receiver decides whether it stays hidden.
		btnAddTheCar.setVisibility(View.INVISIBLE);
		if (etCarOdometer != null) {
			String carOdometer = "";
			if (etCarOdometer.getText() != null && !etCarOdometer.getText().toString().equals("")) {
				carOdometer = etCarOdometer.getText().toString();
			}

			// A typed odometer sets TripsMiles, records it as a manual update in Utils and marks
			// the hardware odometer for update. validateData limits it to six digits, so parseInt
			// stays within int range; an empty field leaves the profile's default.
			if (!carOdometer.equals("")) {
				profile.vehicleDetailsPreventiveContract.TripsMiles = Integer.parseInt(carOdometer);
				Utils.NewMenualMilesUpdate = true;
				Utils.ManualLastUpdate = profile.vehicleDetailsPreventiveContract.TripsMiles;
				profile.IsNeedHWOdometerUpdate = true;
				Utils.saveToLog(LogTypeEnum.DEBUG, "Car " + VIN + " GID: " + profile.ID + " Odometer: " + carOdometer);
			}
		}

		if (!isExist) {
			if (GID.equals("")) {
				GID = UUID.randomUUID().toString();
			}
			// do new data save
			profile.ID = GID;
			profile.vehicleDetailsPreventiveContract.VehicleID = GID;
			// IDs come only from list picks; a make or model typed by hand is sent as text with a
			// null ID.
			profile.VehicleMakeID = currentOem != null ? currentOem.ID : null;
			profile.VehicleModelID = currentModel != null ? currentModel.ID : null;


			if (testExpirationDateFromPicker != null) {
				profile.TestExpirationDate = testExpirationDateFromPicker;
			}

			// Adjust InsuranceExpirationDate
			if (insuranceExpirationDateFromPicker != null) {
				profile.InsuranceExpirationDate = insuranceExpirationDateFromPicker;
			}


			// IsOwner is a string field here, set to "true" for every new car.
			profile.IsOwner = "true";
			Utils.setDirectoryForVin(this, GID);
			Utils.saveToLog(LogTypeEnum.DEBUG, "AddAnotherCar btnAddTheCar.onClick: added new VIN: " + VIN + " GID: " + GID);
		} else {
			// The car's directory is created only when Utils reports no stored match for the VIN
			// and unit ID and an ID is known.
			if (!Utils.isVinExists(this, VIN, CarUnitID, false) && !UtilsCommon.isEmpty(selectedID)) {
				Utils.setDirectoryForVin(this, selectedID);
			}
			profile.IsOwner = selectedCar.IsOwner;
			profile.ID = selectedID;
			profile.vehicleDetailsPreventiveContract.VehicleID = selectedID;

			// Set TestExpirationDate
			profile.TestExpirationDate = selectedCar.TestExpirationDate;

			// Set InsuranceExpirationDate
			profile.InsuranceExpirationDate = selectedCar.InsuranceExpirationDate;

			// Make and model IDs from new picks win; otherwise the stored car's IDs are kept.
			// VehicleYearID is copied only while no year has been chosen on this screen.
			if (currentOem == null) {
				profile.VehicleMakeID = selectedCar.VehicleMakeID;
			} else {
				profile.VehicleMakeID = currentOem.ID;
			}
			if (currentYear == null) {
				profile.VehicleYearID = selectedCar.VehicleYearID;
			}
			if (currentModel == null) {
				profile.VehicleModelID = selectedCar.VehicleModelID;
			} else {
				profile.VehicleModelID = currentModel.ID;
			}
			if (selectedCar.LastVMReportDate != null) {
				profile.LastVMReportDate = selectedCar.LastVMReportDate;
			}
		}

		Utils.saveToLog(LogTypeEnum.DEBUG, "Starting SignInService from AddAnotherCar activity btnAddTheCar.onClick");

		// Set once the profile has its ID (new GID or the selected car's).
		currentCarGeneratedID = profile.ID;
		// Saved so the car-selection lookup in onActivityResult can find this car by its ID later.
		Utils.setPreferences_String(this, "KEY_CURRENT_GID", currentCarGeneratedID);
		String jsonStr = GSONUtilsClass.objectToString(profile);

		selectedCar = profile;


		// Mileage goes to the local store before the server request is queued; nothing in this
		// class undoes it if the request fails.
		VehicleProfileDAO.updateVehicleProfileMileage(selectedCar.ID, selectedCar.VIN, selectedCar.CarUnitID, selectedCar.vehicleDetailsPreventiveContract.TripsMiles, this);

		if (myServerWaitingTimer != null) {
			myServerWaitingTimer.start();
		}

		// Add or update
		if (!isExist) {
			// Add car
			try {
				Bundle queueElementObject = new Bundle();
				queueElementObject.putString("VIN_INFO_OBJECT", jsonStr);
				QueueElementObject element = new QueueElementObject(RequestType.ADD_VEHICLE, RequestAction.QUEUE_ACTION_ADD_VEHICLE_RESULT, queueElementObject);
				MainMessagesQueue.initIfNeedAndAddQueueElement(element, AddAnotherCar.this);
			} catch (Exception e) {
				Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AddAnotherCar.addCar(): " + e.getMessage());
			}

		} else {
			// Update car
			try {
				Bundle queueElementObject = new Bundle();
				queueElementObject.putString("VIN_INFO_OBJECT", jsonStr);
				QueueElementObject element = new QueueElementObject(RequestType.UPDATE_VEHICLE, RequestAction.QUEUE_ACTION_UPDATE_VEHICLE_RESULT, queueElementObject);
				MainMessagesQueue.initIfNeedAndAddQueueElement(element, AddAnotherCar.this);
			} catch (Exception e) {
				Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AddAnotherCar.updateCar(): " + e.getMessage());
			}

		}

		// Hands the launching intent to the OBD2 helper, then shows the progress bar until a
		// result broadcast hides it.
		OBD2Helper.checkIfOBD2PacketPassedAndstartOBD2PacketService(AddAnotherCar.this, getIntent());
		addCarProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Go to car selection screen for "select car" function
	 */
	private void showVinSelectionActivity() {
		// Request code 8 routes the answer to the car-selection branch of onActivityResult; the
		// extras tell the list it was opened for adding a car, starting at the first entry.
		Intent intentVinSelection = new Intent(this, VinSelectionActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isAddCar", true);
		bundle.putInt("currentIndex", 0);
		intentVinSelection.putExtras(bundle);
		this.startActivityForResult(intentVinSelection, 8);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Listens for the four queue results, the list timeout and the no-internet action; onDestroy
	 * unregisters it.
	 */
	private void registerAddCarReceiver() {
		IntentFilter inFil = new IntentFilter(RequestAction.QUEUE_ACTION_ADD_VEHICLE_RESULT.toString());
		inFil.addAction(RequestAction.QUEUE_ACTION_UPDATE_VEHICLE_RESULT.toString());
		inFil.addAction(RequestAction.QUEUE_ACTION_GET_OEMS_RESULT.toString());
		inFil.addAction(RequestAction.QUEUE_ACTION_GET_MODELS_RESULT.toString());
		inFil.addAction(ACTION_TIMEOUT);
		inFil.addAction("ACTION_NO_INTERNET");
		registerReceiver(addAnotherCarReceiver, inFil);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * The result code is VINOK: 1 after a successful add or update, the code passed to
	 * closeActivity, otherwise 0.
	 */
	@Override
	public void finish() {
		// Every exit path comes through here, so the caller always gets VINOK as the result code
		// along with an empty intent.
		Intent intent = new Intent();
		setResult(VINOK, intent);

		super.finish();
	}

	/**
	 * Both timers are cancelled so neither can finish the activity or broadcast after it is
	 * destroyed. unregisterReceiver throws when the receiver was never registered, for example
	 * when onCreate failed before registering it, so the call sits in a try.
	 */
	@Override
	protected void onDestroy() {
		stopTimeoutCounter();
		if (myServerWaitingTimer != null) {
			myServerWaitingTimer.cancel();
		}
		try {
			if (addAnotherCarReceiver != null) {
				unregisterReceiver(addAnotherCarReceiver);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Runs on the main thread for the actions set in registerAddCarReceiver. Any broadcast, list
	 * results included, first cancels the add/update wait timer.
	 */
	private class AddAnotherCarReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (myServerWaitingTimer != null) {
				myServerWaitingTimer.cancel();
			}
			Utils.saveToLog(LogTypeEnum.DEBUG, "AddAnotherCar.AddAnotherCarReceiver.onReceive() action: " + action);

			if (action == null)
				return;

			if (action.equals(RequestAction.QUEUE_ACTION_ADD_VEHICLE_RESULT.toString())) {
				String msg = intent.getStringExtra("RESULT_EXTRA_NEW_VIN");

				Utils.saveToLog(LogTypeEnum.DEBUG, "AddAnotherCar.AddAnotherCarReceiver.onReceive() action: " + action + " returned with msg: " + msg);

				// An empty message means the server accepted the car; any other text is the
				// server's error and is shown inside the error string.
				if (msg.equals("")) {
					// Car was added to server
					vinAddedOK = true;
					btnAddTheCar.setVisibility(View.GONE);
					addCarProgressBar.setVisibility(View.GONE);
					// Reaches the caller through finish when the user presses done.
					VINOK = 1;

					// Remember the VIN if there is one
					if (!UtilsCommon.isEmpty(VIN)) {
						Utils.setPreferences_String(AddAnotherCar.this, "CURRENT_VIN", VIN);
						btnAddCarDone.setText(getString(R.string.add_new_car_add_my_car_button_done));
					} else {
						btnAddCarDone.setText(getString(R.string.add_new_car_add_my_car_manual_button_done));
					}
					btnAddCarDone.setVisibility(View.VISIBLE);
					// The image string is cleared after sending, so the copies kept below carry no
					// image data.
					selectedCar.Image = "";

					// save car to array of cars
					if (Utils.memberVehicles != null) {
						// An existing car is already in the list, so only new cars are appended; a
						// null list is created holding just this car.
						if (!isExist)
							Utils.memberVehicles.add(selectedCar);
					} else {
						Utils.memberVehicles = new ArrayList<VehicleProfile>();
						Utils.memberVehicles.add(selectedCar);
					}
					VehicleProfileDAO.saveVehicleProfileToSQLiteDB(selectedCar, context);

					// receive info from server about the new vin
					Utils.getMemberVehiclesFromServer(context);
				} else {
					// VIN was not added or updated to server
					vinAddedOK = false;
					// The add button stays hidden; the done button lets the user leave with
					// vinAddedOK false and VINOK still 0.
					addCarProgressBar.setVisibility(View.INVISIBLE);
					btnAddCarDone.setVisibility(View.VISIBLE);
					Utils.showErrorDialog(context, getString(R.string.common_error),
							getString(R.string.message_vin_added_error).replace("ERROR_DESC", msg));
					selectedCar.Image = "";
				}
			} else if (action.equals(RequestAction.QUEUE_ACTION_UPDATE_VEHICLE_RESULT.toString())) {
				String msgUpdateVIN = intent.getStringExtra("RESULT_EXTRA_UPDATED_VIN");


				Utils.saveToLog(LogTypeEnum.DEBUG, "AddAnotherCar.AddAnotherCarReceiver.onReceive() action: " + action + " returned with msg: " + msgUpdateVIN);

				// Success is handled as for adds. When an existing car was edited under
				// isFillData, it is also saved locally and the screen closes with result 2;
				// otherwise the screen stays open with the done button.
				if (msgUpdateVIN.equals("")) {
					// Car was updated on server
					vinAddedOK = true;
					btnAddTheCar.setVisibility(View.INVISIBLE);
					addCarProgressBar.setVisibility(View.INVISIBLE);
					btnAddCarDone.setVisibility(View.VISIBLE);
					VINOK = 1;
					Toast.makeText(context, context.getString(R.string.message_vin_update_ok), Toast.LENGTH_LONG).show();
					if (VIN != null) {
						Utils.setPreferences_String(AddAnotherCar.this, "CURRENT_VIN", VIN);
					}
					selectedCar.Image = "";
					// save car to array of cars
					if (Utils.memberVehicles != null) {
						if (!isExist) {
							Utils.memberVehicles.add(selectedCar);
						} else {
							if (isFillData) {
								VehicleProfileDAO.saveVehicleProfileToSQLiteDB(selectedCar, context);
								closeActivity(2);
							}
						}
					} else {
						Utils.memberVehicles = new ArrayList<VehicleProfile>();
						Utils.memberVehicles.add(selectedCar);
					}

					// receive info from server about the new vin
					Utils.getMemberVehiclesFromServer(context);
				} else {
					// VIN was not added or updated to server
					vinAddedOK = false;
					addCarProgressBar.setVisibility(View.INVISIBLE);

					btnAddCarDone.setVisibility(View.VISIBLE);
					// getErrorMessage turns the server text into one of the screen's own messages.
					Utils.showErrorDialog(context, getString(R.string.add_car_error_title), getErrorMessage(msgUpdateVIN));
					selectedCar.Image = "";
				}
			} else if (action.equals(RequestAction.QUEUE_ACTION_GET_OEMS_RESULT.toString())) {
				// List results stop the list timer. The extras are only logged, because the data
				// itself is read from the shared static lists.
				stopTimeoutCounter();
				String msgGetOems = intent.getStringExtra("RESULT_EXTRA_OEMs");


				Utils.saveToLog(LogTypeEnum.DEBUG, "AddAnotherCar.AddAnotherCarReceiver.onReceive() action: " + action + " returned with msg: " + msgGetOems);

				oemTypeSetAdapterAndEnable();
			} else if (action.equals(RequestAction.QUEUE_ACTION_GET_MODELS_RESULT.toString())) {
				stopTimeoutCounter();
				String msgGetModel = intent.getStringExtra("RESULT_EXTRA_MODELs");


				Utils.saveToLog(LogTypeEnum.DEBUG, "AddAnotherCar.AddAnotherCarReceiver.onReceive() action: " + action + " returned with msg: " + msgGetModel);

				// Set Autocomplete list
				modelSetAdapterAndEnable();
			} else if (action.equals(ACTION_TIMEOUT)) {
				// Sent by startTimeoutCounter's timer, which also finishes the activity on its
				// own.
				Utils.showErrorDialog(context, getString(R.string.common_connection_timeout),
						getString(R.string.please_try_again));
				finish();
			} else if (action.equals("ACTION_NO_INTERNET")) {
				Toast.makeText(context, getString(R.string.internet_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Checks the server text in order: the duplicate-VIN index, the duplicate unit-ID index, then
	 * host or connect timeouts matched case-insensitively, and otherwise a general message that
	 * wraps the original. For example, "Connect timed out" selects the communication message.
	 */
	private String getErrorMessage(String originalMsg) {
		String formattedMsg = "";
		if (originalMsg.contains("index_unique_vehicle_profile_vin")) {
			formattedMsg = getString(R.string.select_car_update_error_unique_vin, VIN);
		} else if (originalMsg.contains("index_unique_vehicle_profile_car_unit_id")) {
			formattedMsg = getString(R.string.select_car_update_error_unique_unit_id, CarUnitID);
		} else if (originalMsg.toLowerCase().contains("unable to resolve host")
				|| originalMsg.toLowerCase().contains("connect timed out")) {
			formattedMsg = getString(R.string.select_car_update_error_communication);
		} else {
			formattedMsg = getString(R.string.select_car_update_error_general, originalMsg);
		}
		return formattedMsg;
	}

	/**
	 * Shows a waiting hint, queues GET_OEMS and starts the list timer; oemTypeSetAdapterAndEnable
	 * restores the normal hint when the result arrives.
	 */
	public void getMakesFromServer() {
		try {
			// set hint
			autoCompleteOemTypes.setHint(getString(R.string.please_wait));
			autoCompleteOemTypes.setHintTextColor(getResources().getColor(R.color.pls_wait_color));

			Bundle queueElementObject = new Bundle();
			QueueElementObject element = new QueueElementObject(RequestType.GET_OEMS, RequestAction.QUEUE_ACTION_GET_OEMS_RESULT, queueElementObject);
			MainMessagesQueue.initIfNeedAndAddQueueElement(element, this);

			startTimeoutCounter();
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in getMakesFromServer(): " + e.getMessage());
		}
	}

	/**
	 * Callers pass a year taken from the list or already checked by isYearInputValid. If parseInt
	 * fails, the exception is only logged and no request is queued. The shared models list is
	 * emptied before the request goes out.
	 */
	public void getModelsFromServer(int oemTypeID, String year) {
		try {
			// set hint
			autoCompleteYear.setBackgroundResource(R.drawable.edit_text_border);
			autoCompleteModel.setHint(getString(R.string.please_wait));
			autoCompleteModel.setHintTextColor(getResources().getColor(R.color.pls_wait_color));

			modelsData.clear();
			adapterModel.notifyDataSetChanged();

			// Send OEM TYPE ID and YEAR
			Bundle queueElementObject = new Bundle();
			queueElementObject.putInt(KEY_OEM_TYPE, oemTypeID);
			queueElementObject.putInt(KEY_YEAR_TYPE, Integer.parseInt(year));

			QueueElementObject element = new QueueElementObject(RequestType.GET_MODELS, RequestAction.QUEUE_ACTION_GET_MODELS_RESULT, queueElementObject);
			MainMessagesQueue.initIfNeedAndAddQueueElement(element, this);
			startTimeoutCounter();
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in getModelsFromServer(): " + e.getMessage());
		}

	}

	/**
	 * Replaces the adapter contents with the current makesData and restores the normal hint; a
	 * filled plate also loses its in-focus border.
	 */
	private void oemTypeSetAdapterAndEnable() {
		if (!etCarPlate.getText().toString().equals("")) {
			etCarPlate.setBackgroundResource(R.drawable.edit_text_border);
		}
		autoCompleteOemTypes.setHint(getString(R.string.add_new_car_vehicle_make));
		autoCompleteOemTypes.setHintTextColor(getResources().getColor(R.color.TextColor));
		adapterOem.clear();
		adapterOem.addAll(makesData);
		adapterOem.notifyDataSetChanged();
	}

	/**
	 * Refills the model adapter from modelsData and uses the no-model hint when it is empty. It
	 * then enables the field and clears any model text left from the previous make or year.
	 */
	private void modelSetAdapterAndEnable() {
		autoCompleteModel.setHint(getString(R.string.add_new_car_vehicle_model));
		autoCompleteModel.setHintTextColor(getResources().getColor(R.color.TextColor));
		adapterModel.clear();
		adapterModel.addAll(modelsData);
		adapterModel.notifyDataSetChanged();
		if (adapterModel.isEmpty()) {
			autoCompleteModel.setHint(getString(R.string.no_model_found));
		} else {
			autoCompleteModel.setHint(getString(R.string.add_new_car_vehicle_model));
		}
		autoCompleteModel.setEnabled(true);
		autoCompleteModel.setText("");
	}

	/**
	 * Starts a 35-second timer only when none is running, so a models request sent while the makes
	 * request waits keeps the first deadline. On expiry it broadcasts ACTION_TIMEOUT and finishes.
	 * stopTimeoutCounter nulls the field so the next request can start a new timer.
	 */
	private void startTimeoutCounter() {
		try {
			if (myTimeoutTimer == null) {
				myTimeoutTimer = new CountDownTimer(35 * 1000, 1 * 1000) {
					@Override
					public void onTick(long arg0) {
					}

					@Override
					public void onFinish() {
						Intent timeoutIntent = new Intent(ACTION_TIMEOUT);
						sendBroadcast(timeoutIntent);


						finish();
					}
				}.start();
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AddAnotherCar.startTimeoutCounter(): " + e.getMessage());
		}
	}

	private void stopTimeoutCounter() {
		try {
			if (myTimeoutTimer != null) {
				myTimeoutTimer.cancel();
				myTimeoutTimer = null;
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AddAnotherCar.stopTimeoutCounter(): " + e.getMessage());
		}
	}

	/**
	 * Set to this in onCreate and used for dialogs, date pickers and the file-system helper.
	 */
	private Context mContext = null;

	/**
	 * Prefers the image file written by doSaveCarImageToFile under the car's ID, then downloads
	 * car.Image as a URL, then falls back to the default picture. If the car directory cannot be
	 * resolved, the view is left as it is.
	 */
	private void setVehicleImageForExistCar(VehicleProfile car) {
		FileSystem fs = new FileSystem(mContext);
		fs.initRootPath();

		File dir = fs.getVINDirectory(car.ID);
		if (dir != null) {

			String destinationFile = dir.getPath() + "/" + car.ID + ".png";

			File file = new File(destinationFile);

			// Check if file is exist
			if (file.exists()) {
				Bitmap imageBitmap = Utils.readBitmapFromFile(destinationFile);
				if (imageBitmap != null && ibVehicleImage != null) {
					ibVehicleImage.setImageBitmap(imageBitmap);
				}
			} else {
				// Get image by url
				String urlImage = car.Image;
				if (urlImage != null && !urlImage.equals("")) {
					new DownloadImageTask(ibVehicleImage).execute(urlImage);

				} else {
					// Set default image
					ibVehicleImage.setImageResource(R.drawable.vehicle_default_image);
				}
			}
		}
	}

	/**
	 * Download vehicle image in case the vehicle was selected from the VIN list
	 * and the car image can be downloaded from the url
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * View that receives the downloaded bitmap in onPostExecute.
		 */
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * Runs off the main thread and reads only the first URL. The stream is closed after
		 * decoding, and any failure returns null.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			try {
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

		/**
		 * Back on the main thread; a null result keeps whatever the view already showed.
		 */
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				bmImage.setImageBitmap(result);
			}
		}
	}

	/**
	 * Prepare list with years starting with last 25 years.
	 */
	private void initYearsData() {
		// Lists years from 25 before the current one through the current one, oldest first:
		// current year Y gives Y-25 to Y, 26 entries. The static list is cleared first because it
		// outlives earlier instances of this screen.
		yearsData.clear();
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		int deltaYear = 25;
		for (int i = currentYear - deltaYear; i <= currentYear; i++) {
			yearsData.add(String.valueOf(i));
		}
		adapterYear.addAll(yearsData);
	}

	/**
	 * Stores the given code so finish returns it; the update-result handler passes 2.
	 */
	private void closeActivity(int result) {
		// Close Activity
		VINOK = result;
		finish();
	}
}
