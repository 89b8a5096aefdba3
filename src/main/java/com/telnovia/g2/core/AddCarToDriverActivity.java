/*
 * Lets the signed-in member give another driver one of their vehicles, in two steps. First the
 * entered phone number is looked up on the server. Then the details form is shown, pre-filled from
 * the lookup, and submitted with the chosen vehicle. Both requests are queued through
 * MainMessagesQueue, and their answers arrive as broadcasts handled by the inner receiver, which
 * is registered only between onResume and onPause. While a request is pending, the views in
 * viewList are disabled, the progress bar shows and the countdown timer runs; the receiver cancels
 * the timer and re-enables the form. Editing the phone number returns the screen to the lookup
 * step.
 */
package com.telnovia.g2.core;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.utils.CountDownServerResponse;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.utilsCommon.UtilsCommon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AddCarToDriverActivity extends Activity {

	private static final String TAG = "AddCarToDriverActivity";

	Spinner carListSpinner = null;

	ArrayAdapter<String> carListAdapter = null;

	EditText phoneEditText;
	EditText mailEditText;
	EditText firstNameEditText;
	EditText lastNameEditText;
	Button submitBtn;
	Button getUserBtn;

	/**
	 * Views that setFormEnabled toggles together and that checkMandatoryDataFilled scans; their
	 * order decides which empty field gets focus first.
	 */
	List<View> viewList;

	CountDownServerResponse countDownServerResponse;

	TextView tvUserBirthDate;

	/**
	 * Null until a date is picked or a lookup returns one; it is copied into the request only when
	 * non-null.
	 */
	Date birthdayDate;

	ImageButton imgBtnChangeDate;

	EditText personalId;

	RadioButton maleRadioButton;
	RadioButton femaleRadioButton;

	ProgressBar progressBar;

	LinearLayout detailsContainer;

	/**
	 * Labels built from Utils.memberVehicles in the same order, so a spinner position is also an
	 * index into Utils.memberVehicles at submit time.
	 */
	ArrayList<String> carList = new ArrayList<>();

	private AddCarToDriverReceiver myAddCarToDriverReceiver = new AddCarToDriverReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_car_to_driver);

		countDownServerResponse = null;
		birthdayDate = null;
		tvUserBirthDate = null;
		imgBtnChangeDate = null;

		carListSpinner = (Spinner) findViewById(R.id.car_list_spinner);

		// A null or empty vehicle list leaves the spinner empty, and submit then stops at its
		// position check.
		if (Utils.memberVehicles != null && Utils.memberVehicles.size() > 0) {
			for (VehicleProfile vehicle : Utils.memberVehicles) {
				carList.add(vehicle.OEM +
						" " + vehicle.Model + " " +
						vehicle.LicensePlate);
			}
		}

		carListAdapter = new ArrayAdapter<>(this,
				R.layout.selected_car_view, carList);

		carListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carListSpinner.setAdapter(carListAdapter);

		viewList = new ArrayList<>(5);

		phoneEditText = (EditText) findViewById(R.id.user_mobile_phone_et);
		mailEditText = (EditText) findViewById(R.id.user_email_et);
		firstNameEditText = (EditText) findViewById(R.id.user_first_name_et);
		lastNameEditText = (EditText) findViewById(R.id.user_last_name_et);
		submitBtn = (Button) findViewById(R.id.submit_add_car_to_driver_btn);
		getUserBtn = (Button) findViewById(R.id.submit_get_user_btn);
		detailsContainer = (LinearLayout) findViewById(R.id.driver_details_container);
		progressBar = (ProgressBar) findViewById(R.id.add_car_to_driver_progress_bar);
		tvUserBirthDate = (TextView) findViewById(R.id.tvUserBirthDate);
		imgBtnChangeDate = (ImageButton) findViewById(R.id.imgBtnChangeDate);
		personalId = (EditText) findViewById(R.id.etUserProfilePersonalID);
		maleRadioButton = (RadioButton) findViewById(R.id.member_male);
		femaleRadioButton = (RadioButton) findViewById(R.id.member_female);

		viewList.add(phoneEditText);
		viewList.add(mailEditText);
		viewList.add(firstNameEditText);
		viewList.add(lastNameEditText);
		viewList.add(submitBtn);
		viewList.add(getUserBtn);
		viewList.add(personalId);
		viewList.add(imgBtnChangeDate);
		viewList.add(maleRadioButton);
		viewList.add(femaleRadioButton);

		// Start on the lookup step: the details and submit button are hidden, and only the
		// get-user button is visible.
		displayStep(false);
		// The timer gets the timeout message, a 35000 ms limit and a 1000 ms interval; it is
		// started before each request and cancelled by the receiver when a reply arrives.
		countDownServerResponse = new CountDownServerResponse(progressBar, viewList, this,
				getString(R.string.common_connection_timeout), 35000L, 1000L);

		lastNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter or the IME Done action on the last-name field acts as a tap on submit.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					Log.d(TAG, "done pressed");

					submitBtn.callOnClick();
				}
				return false; // pass on to other listeners.
			}
		});
		getUserBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Numbers of six characters or fewer get the missing-info dialog and no request.
				if (phoneEditText.getText().length() > 6) {
					String phoneNum2Check = phoneEditText.getText().toString();
					// Normalise to international form by dropping one leading zero, then prefixing
					// "+" and the country id from Utils; with id 44, "07700900123" becomes
					// "+447700900123".
					if (phoneNum2Check.startsWith("0")) {
						phoneNum2Check = phoneNum2Check.substring(1);
					}
					if (!phoneNum2Check.startsWith("+")) {
						phoneNum2Check = "+" + Utils.getCountryIDByTelephonyManager(AddCarToDriverActivity.this) + phoneNum2Check;
					}

					// If the normalised number equals the signed-in member's own CellularPhone,
					// the error dialog is shown instead of a lookup, so a member cannot be added
					// as a driver of their own car.
					boolean isNumberEqual2ClubMemberNumber = false;
					if (Utils.memberProfileObject != null) {
						if (phoneNum2Check.equals(Utils.memberProfileObject.CellularPhone)) {
							isNumberEqual2ClubMemberNumber = true;
						}
					}

					if (!isNumberEqual2ClubMemberNumber) {
						// The plus sign is replaced by %2B in the value queued for the lookup, so
						// "+447700900123" is sent as "%2B447700900123".
						String phoneNumber = phoneNum2Check.replace("+", "%2B");
						// The timer starts before the request is queued, so a reply that never
						// arrives still ends in a timeout.
						AddCarToDriverActivity.this.countDownServerResponse.start();
						getUserByPhoneFromServer(phoneNumber);
						AddCarToDriverActivity.this.setFormEnabled(false);
						progressBar.setVisibility(ProgressBar.VISIBLE);
						hideKeyboard();
					} else {
						Utils.showErrorDialog(AddCarToDriverActivity.this, getString(R.string.add_car_to_yourself_error_title),
								getString(R.string.add_car_to_yourself_error_msg));
					}
				} else {
					Utils.showErrorDialog(AddCarToDriverActivity.this, getString(R.string.common_missing_info_title),
							getString(R.string.common_missing_info_msg));
				}
			}
		});
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requires every EditText in viewList except the personal id to be non-empty.
				if (checkMandatoryDataFilled()) {
					int selectedPosition = carListSpinner.getSelectedItemPosition();
					// Rejects a spinner position outside Utils.memberVehicles; an empty spinner
					// reports -1 and lands here.
					if (Utils.memberVehicles == null || selectedPosition < 0 || selectedPosition >= Utils.memberVehicles.size()) {
						Utils.showErrorDialog(AddCarToDriverActivity.this, getString(R.string.common_missing_info_title),
								getString(R.string.common_missing_info_msg));
						return;
					}
					String selectedVehicle = Utils.memberVehicles.get(selectedPosition).ID;
					String newMemberPhone = phoneEditText.getText().toString();
					// Same normalisation as the lookup, but without the %2B step, since the number
					// travels inside the serialised member object.
					if (newMemberPhone.startsWith("0")) {
						newMemberPhone = newMemberPhone.substring(1);
					}
					if (!newMemberPhone.startsWith("+")) {
						newMemberPhone = "+" + Utils.getCountryIDByTelephonyManager(AddCarToDriverActivity.this) + newMemberPhone;
					}

					ClubMemberContract newMember = new ClubMemberContract();
					newMember.CellularPhone = newMemberPhone;
					newMember.Email = mailEditText.getText().toString();
					newMember.FirstName = firstNameEditText.getText().toString();
					newMember.FamilyName = lastNameEditText.getText().toString();

					// GenderID is set only when a radio button is checked, with male giving 1 and
					// female giving 2; otherwise the object's default is kept.
					if (AddCarToDriverActivity.this.maleRadioButton.isChecked() ||
							AddCarToDriverActivity.this.femaleRadioButton.isChecked()) {
						newMember.GenderID = (!AddCarToDriverActivity.this.maleRadioButton.isChecked() ? 2 : 1);
					}
					if (AddCarToDriverActivity.this.birthdayDate != null) {
						newMember.Birthday = AddCarToDriverActivity.this.birthdayDate;
					}

					// The personal id is optional, and an empty field leaves MemberId unset.
					if (AddCarToDriverActivity.this.personalId.getText().length() > 0) {
						newMember.MemberId = AddCarToDriverActivity.this.personalId.getText().toString();
					}

					AddCarToDriverActivity.this.countDownServerResponse.start();
					addCarToUserInServer(newMember, selectedVehicle);

					AddCarToDriverActivity.this.setFormEnabled(false);
					progressBar.setVisibility(ProgressBar.VISIBLE);
					hideKeyboard();
				} else {
					Utils.showErrorDialog(AddCarToDriverActivity.this, getString(R.string.common_missing_info_title),
							getString(R.string.common_missing_info_msg));
				}
			}
		});
		imgBtnChangeDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog.OnDateSetListener myDatePickerDialogCallBack = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						try {
							// DatePicker months are zero-based; the picked fields are formatted
							// into a string and parsed back with the country date format set to
							// UTC, giving midnight UTC of that day.
							String stringDate = Utils.bildStringDateFromPicker(dayOfMonth, monthOfYear, year, AddCarToDriverActivity.this);

							SimpleDateFormat sdf = Utils.getDateFormatByCountryIDByTelephonyManager(AddCarToDriverActivity.this);
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
							Date dateToSet = sdf.parse(stringDate);

							// Adds 15 hours (54,000,000 ms), so 10 May at 00:00 UTC becomes 10 May
							// at 15:00 UTC; that instant is still 10 May in zones from UTC-12 to
							// UTC+8.
							long longDateToSet = dateToSet.getTime() + 3600 * 1000 * 15;
							AddCarToDriverActivity.this.birthdayDate = new Date(longDateToSet);
							AddCarToDriverActivity.this.tvUserBirthDate.setText(Utils.getDateString(AddCarToDriverActivity.this.birthdayDate,
									AddCarToDriverActivity.this));
						} catch (Exception e) {
							Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION ClubMemberGeneralFragment.imgBtnChangeDate.setOnClickListener: " + e.getMessage());
							e.printStackTrace();
						}
					}
				};

				// The picker opens on the current birthday or, when none is set, on today.
				Calendar calendar = Calendar.getInstance();
				if (AddCarToDriverActivity.this.birthdayDate != null) {
					calendar.setTime(AddCarToDriverActivity.this.birthdayDate);
				} else {
					calendar.setTime(new Date());
				}

				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int month = calendar.get(Calendar.MONTH);
				int year = calendar.get(Calendar.YEAR);

				DatePickerDialog dialog = new DatePickerDialog(AddCarToDriverActivity.this,
						myDatePickerDialogCallBack, year, month, day);
				dialog.updateDate(year, month, day);
				dialog.show();
			}
		});

		phoneEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Any edit to the phone hides the details and submit button, forcing a new lookup;
				// fields already filled are not cleared.
				displayStep(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
			}
		});
	}


	/**
	 * Does nothing when no view has focus, since the window token comes from the focused view.
	 */
	private void hideKeyboard() {
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Listens for both result actions; because onPause unregisters, results broadcast while
		// the screen is paused are not received here.
		IntentFilter intentFilter = new IntentFilter(RequestAction.QUEUE_ACTION_ADD_DRIVER_TO_VEHICLE_RESULT.toString());
		intentFilter.addAction(RequestAction.QUEUE_ACTION_GET_MEMBER_INFO_ADD_DRIVER_RESULT.toString());

		registerReceiver(myAddCarToDriverReceiver, intentFilter);
	}


	@Override
	public void onPause() {
		super.onPause();

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that case is logged instead of crashing.
		try {
			if (myAddCarToDriverReceiver != null) {
				unregisterReceiver(myAddCarToDriverReceiver);
			}
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "AddCarToDriverActivity.onPause(): " + e.getMessage());
		}
	}


	/**
	 * Null entries, for example views missing from the layout, are skipped.
	 */
	private void setFormEnabled(boolean isEnable) {
		for (View view : viewList) {
			if (view != null) {
				view.setEnabled(isEnable);
			}
		}
	}


	/**
	 * Walks viewList in order, skipping non-EditText views and the personal id; the first empty
	 * field takes focus and the method returns false. Phone, email, first name and last name are
	 * therefore required.
	 */
	private boolean checkMandatoryDataFilled() {
		for (View view : viewList) {
			if (view instanceof EditText) {
				if (personalId == view) {
					continue;
				}

				if (((EditText) view).getText().length() == 0) {
					view.requestFocus();
					return false;
				}
			}
		}

		return true;
	}


	/**
	 * Queues a GET_MEMBER_INFO_BY_PHONE request with the number under USER_PHONE_NUMBER, tagged so
	 * its reply is broadcast as the add-driver member-info result. A failure here is only logged,
	 * so the form stays disabled until the timer runs out.
	 */
	private void getUserByPhoneFromServer(String userPhone) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("USER_PHONE_NUMBER", userPhone);

			QueueElementObject queueElementObject = new QueueElementObject(RequestType.GET_MEMBER_INFO_BY_PHONE,
					RequestAction.QUEUE_ACTION_GET_MEMBER_INFO_ADD_DRIVER_RESULT, bundle);
			MainMessagesQueue.initIfNeedAndAddQueueElement(queueElementObject, this);
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AddCarToDriverActivity.getUserByPhoneFromServer(): " + e.getMessage());
		}
	}


	/**
	 * Serialises the member to a string with GSON and queues it with the vehicle id as an
	 * ADD_DRIVER_TO_VEHICLE request; a failure is only logged.
	 */
	private void addCarToUserInServer(ClubMemberContract newMember, String vehicleID) {
		try {
			String messageString = GSONUtilsClass.objectToString(newMember);

			Bundle bundle = new Bundle();
			bundle.putString("CLUB_MEMBER_INFO_OBJECT", messageString);
			bundle.putString("KEY_VEHICLE_ID", vehicleID);

			QueueElementObject queueElementObject = new QueueElementObject(RequestType.ADD_DRIVER_TO_VEHICLE,
					RequestAction.QUEUE_ACTION_ADD_DRIVER_TO_VEHICLE_RESULT, bundle);
			MainMessagesQueue.initIfNeedAndAddQueueElement(queueElementObject, this);
		} catch (Exception e) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AddCarToDriverActivity.setUserInfoToServer(): " + e.getMessage());
		}
	}


	/**
	 * For either result action it cancels the timer, re-enables the form and hides the progress
	 * bar before handling that action's payload.
	 */
	private class AddCarToDriverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(RequestAction.QUEUE_ACTION_GET_MEMBER_INFO_ADD_DRIVER_RESULT.toString())) {
					if (countDownServerResponse != null) {
						countDownServerResponse.cancel();
					}

					setFormEnabled(true);
					if (progressBar != null) {
						progressBar.setVisibility(ProgressBar.GONE);
					}

					// A lookup reply always moves to the details step, even without a profile.
					// Fields are overwritten only with non-empty server values, so an unknown
					// number leaves the form for manual entry.
					displayStep(true);
					String responseData = intent.getStringExtra("RESULT_EXTRA_MEMBER_PROFILE");

					if (responseData != null) {
						ClubMemberContract clubMember = (ClubMemberContract) GSONUtilsClass.stringToObject(responseData, ClubMemberContract.class);

						if (clubMember != null) {
							if (!UtilsCommon.isEmpty(clubMember.Email)) {
								mailEditText.setText(clubMember.Email);
							}
							if (!UtilsCommon.isEmpty(clubMember.FirstName)) {
								firstNameEditText.setText(clubMember.FirstName);
							}
							if (!UtilsCommon.isEmpty(clubMember.FamilyName)) {
								lastNameEditText.setText(clubMember.FamilyName);
							}

							// GenderID 1 checks male and 2 checks female; any other value unchecks
							// both.
							AddCarToDriverActivity.this.maleRadioButton.setChecked(clubMember.GenderID == 1);
							AddCarToDriverActivity.this.femaleRadioButton.setChecked(clubMember.GenderID == 2);

							if (clubMember.Birthday != null) {
								// A returned birthday replaces any picked date and is what submit
								// sends.
								AddCarToDriverActivity.this.birthdayDate = clubMember.Birthday;
								AddCarToDriverActivity.this.tvUserBirthDate.setText(Utils.getDateString(AddCarToDriverActivity.this.birthdayDate,
										AddCarToDriverActivity.this));
							}

							if (!UtilsCommon.isEmpty(clubMember.MemberId)) {
								personalId.setText(clubMember.MemberId);
							}
						}
					}
				}

				if (action.equals(RequestAction.QUEUE_ACTION_ADD_DRIVER_TO_VEHICLE_RESULT.toString())) {
					if (countDownServerResponse != null) {
						countDownServerResponse.cancel();
					}

					setFormEnabled(true);
					if (progressBar != null) {
						progressBar.setVisibility(ProgressBar.GONE);
					}

					String responseData = intent.getStringExtra("RESULT_EXTRA_ADD_CAR_TO_DRIVER");
					if (responseData != null) {
						// An empty string means success, and any other text is logged as the
						// failure reason. A missing extra shows no dialog, though the form is
						// already re-enabled.
						if (responseData.equals("")) {
							Utils.saveToLog(LogTypeEnum.DEBUG, "add car to driver success");

							Utils.showErrorDialog(context, "", getString(R.string.add_car_to_driver_success));
						} else {
							Utils.saveToLog(LogTypeEnum.DEBUG, "add car to driver failed: " + responseData);

							Utils.showErrorDialog(context, "", getString(R.string.add_car_to_driver_error));
						}
					}
				}
			}
		}
	}


	/**
	 * Passing false shows only the lookup button; passing true shows the details container and
	 * submit button and hides the lookup button.
	 */
	private void displayStep(boolean displayNext) {
		int detailsVisibility = View.GONE;
		int getUserVisibility = View.VISIBLE;
		int submitUserVisibility = View.GONE;

		if (displayNext) {
			detailsVisibility = View.VISIBLE;
			getUserVisibility = View.GONE;
			submitUserVisibility = View.VISIBLE;
		}

		detailsContainer.setVisibility(detailsVisibility);
		getUserBtn.setVisibility(getUserVisibility);
		submitBtn.setVisibility(submitUserVisibility);
	}
}
