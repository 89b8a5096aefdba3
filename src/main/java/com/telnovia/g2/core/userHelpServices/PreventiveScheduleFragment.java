/*
 * Shows a form for booking a service appointment, or for acknowledging one when the "isAck"
 * argument is true, and sends the result as a ticket. When the view is built, the inputs start
 * disabled, a 70-second timer starts, and a service is asked for the club contact types. The inner
 * receiver, registered from onResume to onPause, gets the ticket back as JSON and stores it in the
 * static ticket field. It then fills the multi-selection spinner, enables the inputs, and either
 * shows the saved values of an existing ticket or picks defaults for a new one. Each edit to
 * dates, times, notes, pickup address, ride type or contact types is written straight into the
 * ticket's appointment details. Send and Cancel set a status and pass the ticket to
 * Utils.sendSetPreventiveScheduleTicket, and a result broadcast closes the form only on success.
 */
package com.telnovia.g2.core.userHelpServices;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telnovia.g2.core.MainActivity;
import com.telnovia.g2.core.MainMessagesQueue;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.club.info.GetClubContactTypesService;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.TripResult;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.Ticket.ClubContactTypes;
import com.telnovia.messages.Ticket.RideType;
import com.telnovia.messages.Ticket.Ticket;
import com.telnovia.messages.Ticket.TicketStatus;
import com.telnovia.messages.VehicleProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class PreventiveScheduleFragment extends Fragment
{
	/**
	 * Guards the wait for the contact-type reply: it is started when the request goes out and
	 * cancelled by any broadcast the receiver gets, so only a missing reply reaches its onFinish.
	 */
	private CountDownTimer myServerWaitingTimer = null;
	/**
	 * Static, so the ticket parsed from the server is reachable from outside this instance. It
	 * stays null until the first reply arrives, which is why each click handler checks it first.
	 */
	public static Ticket ticket;
	/**
	 * Static reference to the spinner in the current view. It is handed this fragment and is read
	 * back by updateSelectedClubContactTypes.
	 */
	public static MultiSelectionSpinner multiSpinner;
	Context context = null;
	String currentCarGeneratedID = "";
	EditText odometerEditText;
	LinearLayout preventiveOdometerContainer;
	ProgressBar preventiveProgressBar = null;
	TextView tvTripSummaryTitle = null, tvTicketStatusHeader;
	ImageView imageAlert = null;
	public Button sendButton;
	Button cancelButton;
	private MyActivityReceiver myActivityReceiver = new MyActivityReceiver();
	public ArrayAdapter<String> adapter;
	ArrayList<String> clubContactTypes = null;
	/**
	 * Positions in clubContactTypes whose ids match the ticket's selected contact types.
	 * parseClubContactTypesContract appends to it and the spinner receives it as the initial
	 * selection.
	 */
	ArrayList<Integer> checkedClubContactTypesIndexes = new ArrayList<>();
	View preventiveScheduleView;

	TextView tvFavoriteDate, tvFavoriteTime, tvPossibleDate, tvPossibleTime, editMessageText;

	EditText editPickUpAddressText;

	ImageButton imageButtonPickup1th, imageButtonPickup2th, imageButtonPickup3th;
	ImageView imageButtonFavoriteDate,imageButtonFavoriteTime, imageButtonPossibleDate,imageButtonPossibleTime;
	Calendar cal;
	/**
	 * Today's date, captured once when the view is built. Both date pickers open on it, whatever
	 * date the ticket already holds.
	 */
	int day, month, year;
	/**
	 * Set from the "isAck" argument. It hides the ride, pickup and cancel controls and makes the
	 * ticket type 4 instead of 3.
	 */
	boolean isAcknowledge = false;
	/**
	 * Last odometer value read from SQLite for the current car. It is 0 until a preventive contact
	 * type is selected and the car id is non-empty.
	 */
	int odometer = 0;

	/**
	 * True when at least one selected contact type reports isIsPreventive. It decides whether the
	 * odometer box is shown and whether its text is sent.
	 */
	boolean isShowPreventive = false;

	/**
	 * True once the server returns a ticket with a non-zero id, meaning an existing appointment is
	 * being edited.
	 */
	boolean isEditMode = false;

	public PreventiveScheduleFragment(){}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Total wait of 70000 ms with a tick every 1000 ms. The ticks do nothing, and only the
		// final onFinish acts.
		myServerWaitingTimer = new CountDownTimer(70000, 1000)
		{
			public void onTick(long millisUntilFinished) { }
			// On timeout the user sees the send-error message and the form is replaced by the trip
			// list through finish(). Exceptions are only printed, so a timeout after the fragment
			// has lost its activity does not crash.
			public void onFinish()
			{
				try
				{
					Toast.makeText(context, getString(R.string.message_sent_error), Toast.LENGTH_LONG).show();
					Utils.saveToLog(LogTypeEnum.DEBUG, "PreventiveScheduleFragment.CountDownTimer().onFinish()");
					finish();
				}
				catch (Exception ex) { ex.printStackTrace(); }
			}
		};
		Utils.saveToLog(LogTypeEnum.DEBUG, "PreventiveScheduleFragment.onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflates the layout through a dialog-themed context, so the form takes the dialog
		// theme's look. The same wrapped context is used for the adapter and the confirmation
		// dialog.
		final ContextThemeWrapper cont = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Dialog);
		preventiveScheduleView = inflater.cloneInContext(cont).inflate(R.layout.preventive_schedule, container, false);

		cal = Calendar.getInstance();
		day = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH);
		year = cal.get(Calendar.YEAR);


		imageAlert = (ImageView) preventiveScheduleView.findViewById(R.id.imageAlert);
		tvTripSummaryTitle = (TextView) preventiveScheduleView.findViewById(R.id.tvTripSummaryTitle);

		tvTicketStatusHeader = (TextView) preventiveScheduleView.findViewById(R.id.tvTicketStatusHeader);

		setTripHeader();

		sendButton = (Button) preventiveScheduleView.findViewById(R.id.sendButton);
		cancelButton = (Button) preventiveScheduleView.findViewById(R.id.cancelButton);

		TextView needARideHeader = (TextView) preventiveScheduleView.findViewById(R.id.tvNeedARideHeader);
		LinearLayout layoutPickUp = (LinearLayout) preventiveScheduleView.findViewById(R.id.layoutPickUp);
		editPickUpAddressText = (EditText) preventiveScheduleView.findViewById(R.id.editPickUpAddressText);


		// The form is in acknowledge mode only when the arguments exist and carry "isAck" = true.
		// A missing bundle means scheduling mode.
		Bundle arguments = getArguments();
		if (arguments != null && arguments.getBoolean("isAck"))
			isAcknowledge = true;

		if(needARideHeader != null)
			needARideHeader.setVisibility(isAcknowledge ? View.GONE : View.VISIBLE);
		if(layoutPickUp != null)
			layoutPickUp.setVisibility(isAcknowledge ? View.GONE : View.VISIBLE);
		if(cancelButton != null)
			cancelButton.setVisibility(isAcknowledge ? View.GONE : View.VISIBLE);
		// Send starts disabled. In acknowledge mode the server reply enables it when a contact
		// type is selected. Otherwise the first real edit, or the default selection made for a
		// new ticket, enables it.
		sendButton.setEnabled(false);



		adapter = new ArrayAdapter<String>(cont,
			android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		multiSpinner = (MultiSelectionSpinner) preventiveScheduleView.findViewById(R.id.input1);
		multiSpinner.setEnabled(false);
		// In acknowledge mode the spinner can't be opened by the user. In both modes it stays
		// disabled until the server reply enables it.
		multiSpinner.setClickable(!isAcknowledge);
		multiSpinner.preventiveScheduleFragment = this;
		preventiveOdometerContainer = (LinearLayout) preventiveScheduleView.findViewById(R.id.preventive_odometer_container);
		odometerEditText = (EditText) preventiveScheduleView.findViewById(R.id.edit_text_odometer);

		// Generated id of the current car from preferences, defaulting to "". It becomes the
		// vehicle id of a new ticket, and an empty value skips every odometer lookup.
		currentCarGeneratedID = Utils.getPreferences_String(context, "KEY_CURRENT_GID", "");

		imageButtonPickup1th = (ImageButton) preventiveScheduleView.findViewById(R.id.imageButtonPickup1th);
		// Each of the three pickup buttons picks the ride type with id 1, 2 or 3 from the ticket's
		// list and moves the checked image to itself. If no ride type has that id, the image still
		// moves but the ticket keeps its old ride type.
		imageButtonPickup1th.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clicks before the server reply do nothing, because the ticket is still null.
				if(ticket==null) return;
				if(ticket.getTicketDetailsAppointment().getAllRideTypes()!=null){
					sendButton.setEnabled(isContactTypeSelected());
					imageButtonPickup1th.setImageResource(R.drawable.pickup_place_holder_checked);
					imageButtonPickup2th.setImageResource(R.drawable.pickup_place_holder);
					imageButtonPickup3th.setImageResource(R.drawable.pickup_place_holder);

					// Stops at the first ride type whose id is 1. For example, a list with ids 3,
					// 1, 2 sets the second entry.
					for(RideType rt:ticket.getTicketDetailsAppointment().getAllRideTypes()){
						if(rt.getId()==1)
						{
							ticket.getTicketDetailsAppointment().setRideType(rt);
							break;
						}
					}

				}
			}
		});

		imageButtonPickup2th = (ImageButton) preventiveScheduleView.findViewById(R.id.imageButtonPickup2th);
		imageButtonPickup2th.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(ticket==null) return;
				if(ticket.getTicketDetailsAppointment().getAllRideTypes()!=null){
					sendButton.setEnabled(isContactTypeSelected());
					imageButtonPickup1th.setImageResource(R.drawable.pickup_place_holder);
					imageButtonPickup2th.setImageResource(R.drawable.pickup_place_holder_checked);
					imageButtonPickup3th.setImageResource(R.drawable.pickup_place_holder);

					for(RideType rt:ticket.getTicketDetailsAppointment().getAllRideTypes()){
						if(rt.getId()==2){
							ticket.getTicketDetailsAppointment().setRideType(rt);
							break;
						}
					}

				}
			}
		});

		imageButtonPickup3th = (ImageButton) preventiveScheduleView.findViewById(R.id.imageButtonPickup3th);
		imageButtonPickup3th.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(ticket==null) return;
				if(ticket.getTicketDetailsAppointment().getAllRideTypes()!=null){
					sendButton.setEnabled(isContactTypeSelected());
					imageButtonPickup1th.setImageResource(R.drawable.pickup_place_holder);
					imageButtonPickup2th.setImageResource(R.drawable.pickup_place_holder);
					imageButtonPickup3th.setImageResource(R.drawable.pickup_place_holder_checked);

					for(RideType rt:ticket.getTicketDetailsAppointment().getAllRideTypes()){
						if(rt.getId()==3){
							ticket.getTicketDetailsAppointment().setRideType(rt);
							break;
						}
					}

				}
			}
		});

		tvFavoriteDate = (TextView) preventiveScheduleView.findViewById(R.id.tvFavoriteDate);
		imageButtonFavoriteDate = (ImageView) preventiveScheduleView.findViewById(R.id.imageButtonFavoriteDate);
		// Stays disabled until the contact-type reply arrives, so a date can't be written into a
		// ticket that does not exist yet.
		imageButtonFavoriteDate.setEnabled(false);
		imageButtonFavoriteDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The listener's year parameter hides the field of the same name, so the picked
				// year is used here.
				DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						String stringDate =  Utils.bildStringDateFromPicker(dayOfMonth,  monthOfYear, year, cont);

						// Compares the formatted day with the day already stored. Picking the same
						// day leaves the ticket and the Send button as they are, and an unset date
						// of 0 formats as the epoch day.
						if (!stringDate.equals(getDate(ticket.getTicketDetailsAppointment().getFavoriteDate())))
						{
							sendButton.setEnabled(isContactTypeSelected());
							tvFavoriteDate.setText(stringDate);
							Calendar cal= new GregorianCalendar( );
							// Keeps the hour and minute from the moment the view was built. For
							// example, picking 5 March at 14:20 stores 5 March 14:20 until the
							// time picker changes it.
							cal.set(year, monthOfYear, dayOfMonth, PreventiveScheduleFragment.this.cal.get(Calendar.HOUR_OF_DAY), PreventiveScheduleFragment.this.cal.get(Calendar.MINUTE));
							long unixTime = cal.getTimeInMillis();
							ticket.getTicketDetailsAppointment().setFavoriteDate(unixTime);
						}
					}
				};
				DatePickerDialog dpd = new DatePickerDialog(context, listener, year, month, day);
				dpd.show();
			}
		});

		imageButtonFavoriteTime = (ImageView) preventiveScheduleView.findViewById(R.id.imageButtonFavoriteTime);
		tvFavoriteTime = (TextView) preventiveScheduleView.findViewById(R.id.tvFavoriteTime);
		// The favorite time can only be set after a favorite date, because the time is merged into
		// that stored timestamp and 0 means no date yet.
		imageButtonFavoriteTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(ticket!=null && ticket.getTicketDetailsAppointment()!=null && ticket.getTicketDetailsAppointment().getFavoriteDate()!=0)
				{
					TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener()
					{

						@Override
						public void onTimeSet(TimePicker timePicker, int hours, int minutes)
						{
							// No zero padding is added: 9 hours and 5 minutes shows as "9 : 5".
							String time = hours + " : " + minutes;
							tvFavoriteTime.setText(time);
							Calendar cal =  GregorianCalendar.getInstance();
							cal.setTimeInMillis(ticket.getTicketDetailsAppointment().getFavoriteDate());
							cal.set(Calendar.HOUR_OF_DAY, hours);
							cal.set(Calendar.MINUTE, minutes);
							long unixTime = cal.getTimeInMillis();
							ticket.getTicketDetailsAppointment().setFavoriteDate(unixTime);
						}
					};
					// The picker opens at the hour and minute from when the view was built, in
					// 12-hour mode.
					TimePickerDialog tpd = new TimePickerDialog(context, listener, PreventiveScheduleFragment.this.cal.get(Calendar.HOUR_OF_DAY), PreventiveScheduleFragment.this.cal.get(Calendar.MINUTE), false);
					tpd.show();
				}
				else
				{
					Toast.makeText(context, "Please select favorite date", Toast.LENGTH_LONG).show();
				}
			}
		});

		tvPossibleDate = (TextView) preventiveScheduleView.findViewById(R.id.tvPossibleDate);
		imageButtonPossibleDate = (ImageView) preventiveScheduleView.findViewById(R.id.imageButtonPossibleDate);
		imageButtonPossibleDate.setEnabled(false);
		// Works like the favorite date, but writes the possible date.
		imageButtonPossibleDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
					{
						String stringDate =  Utils.bildStringDateFromPicker(dayOfMonth,  monthOfYear, year, cont);

						if(!stringDate.equals(getDate(ticket.getTicketDetailsAppointment().getPossibleDate())))
						{
							sendButton.setEnabled(isContactTypeSelected());
							tvPossibleDate.setText(stringDate);
							Calendar cal= new GregorianCalendar( );
							// Only the day is set, so the stored timestamp keeps the current time
							// of day from the new calendar until the possible-time picker replaces
							// it.
							cal.set(year, monthOfYear, dayOfMonth);
							long unixTime = cal.getTimeInMillis();
							ticket.getTicketDetailsAppointment().setPossibleDate(unixTime);
						}
					}
				};
				DatePickerDialog dpd = new DatePickerDialog(context, listener, year, month, day);
				dpd.show();
			}
		});

		imageButtonPossibleTime = (ImageView) preventiveScheduleView.findViewById(R.id.imageButtonPossibleTime);
		tvPossibleTime = (TextView) preventiveScheduleView.findViewById(R.id.tvPossibleTime);
		// Needs a stored possible date first, for the same reason as the favorite time.
		imageButtonPossibleTime.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(ticket!=null && ticket.getTicketDetailsAppointment()!=null && ticket.getTicketDetailsAppointment().getPossibleDate()!=0){

					TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener()
					{
						@Override
						public void onTimeSet(TimePicker timePicker, int hours, int minutes)
						{
							String time = hours + " : " + minutes;
							tvPossibleTime.setText(time);
							Calendar cal =  GregorianCalendar.getInstance();
							cal.setTimeInMillis(ticket.getTicketDetailsAppointment().getPossibleDate());
							cal.set(Calendar.HOUR_OF_DAY, hours);
							cal.set(Calendar.MINUTE, minutes);
							long unixTime = cal.getTimeInMillis();
							ticket.getTicketDetailsAppointment().setPossibleDate(unixTime);
						}
					};

					TimePickerDialog tpd = new TimePickerDialog(context, listener, PreventiveScheduleFragment.this.cal.get(Calendar.HOUR_OF_DAY), PreventiveScheduleFragment.this.cal.get(Calendar.MINUTE), false);
					tpd.show();
				}
				else

				{
					Toast.makeText(context, "Please select possible date", Toast.LENGTH_LONG).show();
				}
			}
		});

		editMessageText = (TextView) preventiveScheduleView.findViewById(R.id.editMessageText);
		if (editMessageText != null) {
			editMessageText.setHorizontallyScrolling(true);
			editMessageText.setLines(5);
			editMessageText.setEnabled(false);
		}
			// Each text change that differs from the stored notes is copied into the ticket. The
			// Send button is enabled only if a contact type is selected.
			editMessageText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable editable)
				{
					if(editMessageText.getText()!=null)
					{

						if (ticket != null)
						{
							// The compare keeps the server's own setText in edit mode from
							// enabling Send, because that text already equals the stored notes.
							if(ticket.getTicketDetailsAppointment().getNotes()==null || !ticket.getTicketDetailsAppointment().getNotes().equals(editMessageText.getText().toString())) {
								sendButton.setEnabled(isContactTypeSelected());
								ticket.getTicketDetailsAppointment().setNotes(editMessageText.getText().toString());
							}
						}
					}
				}
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			});

		// The pickup address is hidden in acknowledge mode and stays disabled until the server
		// reply arrives.
		if (editPickUpAddressText != null) {
			editPickUpAddressText.setVisibility(isAcknowledge ? View.GONE : View.VISIBLE);
			editPickUpAddressText.setHorizontallyScrolling(true);
			editPickUpAddressText.setLines(1);
			editPickUpAddressText.setEnabled(false);
			editPickUpAddressText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					if(editPickUpAddressText!=null && editPickUpAddressText.getText()!=null)
					{
						if (ticket != null)
						{
							// As with the notes, only a real difference from the stored address
							// updates the ticket and re-checks Send.
							if(ticket.getTicketDetailsAppointment().getPickUpAddress()==null
									|| !ticket.getTicketDetailsAppointment().getPickUpAddress().equals(editPickUpAddressText.getText().toString()))
							{
								sendButton.setEnabled(isContactTypeSelected());
								ticket.getTicketDetailsAppointment().setPickUpAddress(editPickUpAddressText.getText().toString());
							}
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}
			});
		}


		// Cancel withdraws an existing ticket after a confirmation. A ticket that was never saved
		// (null or id 0) just leaves the form.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{


			// The progress bar is shown first. The No branch hides it again, and the Yes branch
			// leaves it until the result broadcast hides it.
			preventiveProgressBar.setVisibility(View.VISIBLE);
			if(ticket!= null && !(ticket.getId() == 0))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(cont);
				builder.setTitle(getString(R.string.preventive_scheduling_dialog_title));
				builder.setMessage(getString(R.string.preventive_scheduling_dialog_body));

				builder.setPositiveButton(getString(R.string.common_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// A cancel is sent as status id 2 with description "cancel" and odometer
						// 0, through the same send path as a new ticket or an edit.
						ticket.setDescription("cancel Ticket from android app");
						TicketStatus ts = new TicketStatus();
						ts.setDescription("cancel");
						ts.setName("");
						ts.setId(2);
						ticket.setTicketStatus(ts);
						Utils.sendSetPreventiveScheduleTicket(ticket, 0, context);

						dialog.cancel();
					}
				});

				builder.setNegativeButton(getString(R.string.common_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						preventiveProgressBar.setVisibility(View.INVISIBLE);
						dialog.cancel();
					}
				});

				builder.show();
			}
			else
			{
				finish();
			}
			}
		});

		// Send builds the status from the ticket id: id 0 makes a new ticket (status 1, "New"),
		// and any other id makes an edit (status 14, "Edit"). Both then queue the ticket with an
		// odometer value.
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If Utils.isCarEmpty reports no car for this context, nothing is sent and no
				// progress is shown.
				if (Utils.isCarEmpty(v.getContext()))
					return;

				TicketStatus ts = new TicketStatus();
				// Only a new ticket is stamped with the car id and member id, while the ticket
				// type (4 for acknowledge, 3 for scheduling) is set on both paths.
				if(ticket.getId() == 0)
				{
					ticket.setVehicleID(currentCarGeneratedID);
					ticket.setMemberID(Utils.memberProfileObject.ID);
					ticket.setTicketTypeID(isAcknowledge ? 4 : 3);
					ticket.setDescription("new Ticket from android app");
					ts.setDescription("New");
					ts.setId(1);
					ts.setName("");
					ticket.setTicketStatus(ts);

				}
				else
				{
					ticket.setDescription("update Ticket from android app");
					ts.setDescription("Edit");
					ts.setId(14);
					ts.setName("");
					ticket.setTicketTypeID(isAcknowledge ? 4 : 3);
					ticket.setTicketStatus(ts);
					// An edited ticket is marked as not yet viewed on the web site.
					ticket.setWebSiteViewed(false);
				}

				preventiveProgressBar.setVisibility(View.VISIBLE);
				// This local odometer is separate from the field and starts at 0, so it is sent as
				// 0 unless the odometer box is in use.
				int odometer = 0;
				// The typed odometer is read only when a preventive type is selected and the box
				// is not empty. Text that does not parse, such as "12a", is logged and 0 is sent.
				if(isShowPreventive && odometerEditText!= null && odometerEditText.getText().length()>0){
					try{
						odometer = Integer.parseInt(odometerEditText.getText().toString());
					}catch (Exception e) {
						Utils.saveToLog(LogTypeEnum.EXCEPTION, "odometerEditText is not a number: " + odometerEditText.getText().toString());
					}
				}
				Utils.sendSetPreventiveScheduleTicket(ticket, odometer, context);
			}
		});

		// The progress bar is looked up here, after the click handlers that use it are set, which
		// is fine because clicks only run later. It stays visible until a broadcast arrives or the
		// form is left.
		preventiveProgressBar = (ProgressBar) preventiveScheduleView.findViewById(R.id.preventiveProgressBar);
		preventiveProgressBar.setVisibility(View.VISIBLE);
		// Starts the timer and the request. The reply is handled only while the receiver is
		// registered between onResume and onPause.
		requestClubContactTypesService();

		// Swallow clicks on the background
		preventiveScheduleView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{}
		});

		return preventiveScheduleView;
	}

	/**
	 * True only when the ticket, its appointment details and a non-empty selected contact-type
	 * list all exist. Every edit handler enables Send through it.
	 */
	private boolean isContactTypeSelected(){
		return (ticket!=null
				&& ticket.getTicketDetailsAppointment()!=null
				&& ticket.getTicketDetailsAppointment().getSelectedClubContactTypes()!=null
				&& ticket.getTicketDetailsAppointment().getSelectedClubContactTypes().size()>0)?true:false;
	}

	/**
	 * Leaves the form by replacing the activity's container with placeholder fragment 8, used
	 * after a timeout, a successful send, or Cancel on an unsaved ticket.
	 */
	private void finish()
	{
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, MainActivity.PlaceholderFragment.newInstance(8)).commit();
	}

	/**
	 * The timer is started before the service, so a slow or failed request still ends in the
	 * timeout path.
	 */
	private void requestClubContactTypesService() {
		if (myServerWaitingTimer != null)
			myServerWaitingTimer.start();
		Intent msgIntent = new Intent(context, GetClubContactTypesService.class);
		msgIntent.putExtra("IS_ACKNOWLEDGE_TICKET", isAcknowledge); // true for Acknowledge, false for Scheduling
		context.startService(msgIntent);
	}

	/**
	 * Handles two broadcasts: the contact-type reply that fills the form, and the add-or-update
	 * result that ends the send.
	 */
	private class MyActivityReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any broadcast cancels the timeout, including a send result that arrives after the
			// form was filled.
			if (myServerWaitingTimer != null)
				myServerWaitingTimer.cancel();

			String action = intent.getAction();
			Utils.saveToLog(LogTypeEnum.DEBUG, "PreventiveScheduleFragment.MyActivityReceiver().onReceive: " + action);
			if (action != null && action.equals("ACTION_GET_CLUB_CONTACT_TYPES_FROM_SERVER"))
			{
				preventiveProgressBar.setVisibility(View.INVISIBLE);
				String msg = intent.getStringExtra("EXTRA_CLUB_CONTACT_TYPES_FROM_SERVER");
				// A reply that is null, empty or the text "null" counts as no services. The form
				// stays disabled and an error message is shown.
				if (msg != null && !msg.equals("") && !msg.equals("null"))
				{
					// The reply replaces the static ticket, and all later edits change this object
					// in place.
					ticket = Utils.getLocationGson(null).fromJson(msg, Ticket.class);
					parseClubContactTypesContract(ticket);
					// Send is enabled here only in acknowledge mode with a selection already made.
					// In scheduling mode it waits for an edit or the default selection below.
					sendButton.setEnabled(isAcknowledge&&isContactTypeSelected());
					multiSpinner.setEnabled(true);
					multiSpinner.setItems(clubContactTypes);
					multiSpinner.setSelectionList(checkedClubContactTypesIndexes);
					editPickUpAddressText.setEnabled(true);
					editMessageText.setEnabled(true);
					imageButtonPossibleDate.setEnabled(true);
					imageButtonFavoriteDate.setEnabled(true);

					// A non-zero id means the server returned an existing appointment, so its
					// saved values are loaded into the form.
					isEditMode = ticket.getId() == 0 ? false : true;
					if (isEditMode)
					{
						tvTicketStatusHeader.setText(getString(R.string.preventive_scheduling_services_scheduled_ticket));
						if (!isAcknowledge)
							cancelButton.setVisibility(View.VISIBLE);


						// An unset date of 0 leaves both the date and the time text untouched.
						long favoriteDate = ticket.getTicketDetailsAppointment().getFavoriteDate();
						if(favoriteDate!=0)
						{
							tvFavoriteDate.setText(getDate(favoriteDate));
							Calendar cal = GregorianCalendar.getInstance();
							cal.setTimeInMillis(favoriteDate);
							// Shown without padding and without the spaces the pickers use: 9:05
							// appears as "9:5".
							String time = cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
							tvFavoriteTime.setText(time);
						}
						long possibleDate = ticket.getTicketDetailsAppointment().getPossibleDate();
						if(possibleDate!=0)
						{
							tvPossibleDate.setText(getDate(possibleDate));
							Calendar cal = GregorianCalendar.getInstance();
							cal.setTimeInMillis(possibleDate);
							String time = cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
							tvPossibleTime.setText(time);
						}
						editMessageText.setText(ticket.getTicketDetailsAppointment().getNotes());
						editPickUpAddressText.setText(ticket.getTicketDetailsAppointment().getPickUpAddress());
						if(ticket.getTicketDetailsAppointment().getRideType()!=null)
						{
							// The ride type id is compared as a string. An id other than 1, 2 or 3
							// leaves all three pickup images unchanged.
							switch(Long.toString(ticket.getTicketDetailsAppointment().getRideType().getId()))
							{
								case "1":
									imageButtonPickup1th.setImageResource(R.drawable.pickup_place_holder_checked);
									imageButtonPickup2th.setImageResource(R.drawable.pickup_place_holder);
									imageButtonPickup3th.setImageResource(R.drawable.pickup_place_holder);
									break;
								case "2":
									imageButtonPickup1th.setImageResource(R.drawable.pickup_place_holder);
									imageButtonPickup2th.setImageResource(R.drawable.pickup_place_holder_checked);
									imageButtonPickup3th.setImageResource(R.drawable.pickup_place_holder);
									break;
								case "3":
									imageButtonPickup1th.setImageResource(R.drawable.pickup_place_holder);
									imageButtonPickup2th.setImageResource(R.drawable.pickup_place_holder);
									imageButtonPickup3th.setImageResource(R.drawable.pickup_place_holder_checked);
									break;
							}
						}
					}
					else
					{
						// A new ticket starts with the last contact type in the list selected.
						if(ticket.getTicketDetailsAppointment().getAllClubContactTypes()!=null && ticket.getTicketDetailsAppointment().getAllClubContactTypes().size()>0) {
								// Only the spinner's own selection moves here.
								// addLastServiceToSelected then writes the same item into the
								// ticket.
								multiSpinner.setSelection(ticket.getTicketDetailsAppointment().getAllClubContactTypes().size()-1); //last service
								addLastServiceToSelected();
						}
						// A new ticket also takes the first ride type in the list and marks the
						// first pickup button, whatever that type's id is.
						if(ticket.getTicketDetailsAppointment().getAllRideTypes()!=null && ticket.getTicketDetailsAppointment().getAllRideTypes().size()!=0){
							ticket.getTicketDetailsAppointment().setRideType(ticket.getTicketDetailsAppointment().getAllRideTypes().get(0));
							imageButtonPickup1th.setImageResource(R.drawable.pickup_place_holder_checked);

						}

					}

				}
				else
				{
					Utils.saveToLog(LogTypeEnum.DEBUG, "PreventiveScheduleFragment.MyActivityReceiver().onReceive: msg null or empty");
					Toast.makeText(PreventiveScheduleFragment.this.context, getString(R.string.preventive_scheduling_error_no_services), Toast.LENGTH_LONG).show();
				}
			}
			else if (RequestAction.QUEUE_ACTION_ADD_OR_UPDATE_APPOINTMENT_RESULT.toString().equals(action))
			{
				// "" is success: the trip list is shown; on an error the form stays open.
				preventiveProgressBar.setVisibility(View.INVISIBLE);
				// An empty result string means success. For example, a null extra gives false, so
				// the form stays open with the error message.
				boolean isSent = "".equals(intent.getStringExtra(MainMessagesQueue.QUEUE_MESSAGE_RESULT));
				Toast.makeText(PreventiveScheduleFragment.this.context, getString(isSent ? R.string.message_sent_success : R.string.message_sent_error), Toast.LENGTH_LONG).show();
				if (isSent)
					finish();
			}
		}
	}

	/**
	 * Unregistering can throw if the receiver was never registered. That is caught and logged so
	 * onPause still completes.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		Utils.saveToLog(LogTypeEnum.DEBUG, "PreventiveScheduleFragment.onPause()");
		try
		{
			if (myActivityReceiver != null)
				getActivity().unregisterReceiver(myActivityReceiver);
		}
		catch (Exception ex)
		{
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in PreventiveScheduleFragment.onPause(): " + ex.getMessage());
		}
	}

	/**
	 * Registers for both actions the receiver handles. Broadcasts sent while the fragment is
	 * paused are not received.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Utils.saveToLog(LogTypeEnum.DEBUG, "PreventiveScheduleFragment.onResume()");
		IntentFilter filter = new IntentFilter("ACTION_GET_CLUB_CONTACT_TYPES_FROM_SERVER");
		filter.addAction(RequestAction.QUEUE_ACTION_ADD_OR_UPDATE_APPOINTMENT_RESULT.toString());
		getActivity().registerReceiver(myActivityReceiver, filter);
	}


	/**
	 * Makes sure at least one contact type is selected by adding the last available one. A
	 * non-empty selection is left as it is, and Send is re-checked in every case.
	 */
	private void addLastServiceToSelected(){
		if(ticket!=null && ticket.getTicketDetailsAppointment()!=null
				&& ticket.getTicketDetailsAppointment().getAllClubContactTypes()!=null
				&& !ticket.getTicketDetailsAppointment().getAllClubContactTypes().isEmpty()
				)
		{
			// With no list yet, a new one-item list is set on the ticket. An empty list is filled
			// in place instead.
			if(ticket.getTicketDetailsAppointment().getSelectedClubContactTypes()==null)
			{
				ArrayList<ClubContactTypes> selected = new ArrayList<ClubContactTypes>();
				selected.add(ticket.getTicketDetailsAppointment().getAllClubContactTypes().get(ticket.getTicketDetailsAppointment().getAllClubContactTypes().size()-1));
				ticket.getTicketDetailsAppointment().setSelectedClubContactTypes(selected);
				// Re-runs the parse so the checked positions and the preventive flag include the
				// new selection.
				parseClubContactTypesContract(ticket);
			}
			else if(ticket.getTicketDetailsAppointment().getSelectedClubContactTypes().isEmpty())
			{
				ticket.getTicketDetailsAppointment().getSelectedClubContactTypes().add(ticket.getTicketDetailsAppointment().getAllClubContactTypes().get(ticket.getTicketDetailsAppointment().getAllClubContactTypes().size()-1));
				parseClubContactTypesContract(ticket);
			}
			sendButton.setEnabled(isContactTypeSelected());
		}
	}

	/**
	 * Formats a millisecond timestamp with the date pattern that Utils picks for the device's
	 * country and the default locale. The date listeners use the same format to compare picked
	 * days with stored ones.
	 */
	private String getDate(long unixTime){
		String dateFormat = Utils.getStringDateFormatByCountryIDByTelephonyManager(context);
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
		Date date = new Date(unixTime);
		return  sdf.format(date);
	}

	/**
	 * The parameter hides the static ticket, so whichever ticket is passed is the one read.
	 */
	private void parseClubContactTypesContract(Ticket ticket)
	{
		List<ClubContactTypes> vals = new ArrayList<ClubContactTypes>();
		List<ClubContactTypes> selectedVals = new ArrayList<ClubContactTypes>();
		// With no appointment details, the empty lists are replaced by nothing and the method has
		// nothing to show.
		if(ticket.getTicketDetailsAppointment()!=null) {
			vals = ticket.getTicketDetailsAppointment().getAllClubContactTypes();
			selectedVals = ticket.getTicketDetailsAppointment().getSelectedClubContactTypes();
		}
		try {
			if (vals != null)
			{
				isShowPreventive = false;
				clubContactTypes = new ArrayList<String>();
				// Each available type adds its display name in list order, so spinner positions
				// match positions in getAllClubContactTypes.
				for (int i=0;i< vals.size(); i++)
				{
					clubContactTypes.add(vals.get(i).getDisplayName());
					if (selectedVals != null)
					{
						for (int j = 0; j < selectedVals.size(); j++)
						{
							// Items are matched by id, not by object. For example, all = [A id 5,
							// B id 7 preventive] and selected = [id 7] gives names [A, B],
							// position 1 checked, and isShowPreventive true.
							if (vals.get(i).getId() == selectedVals.get(j).getId())
							{
								checkedClubContactTypesIndexes.add(i);
								isShowPreventive = isShowPreventive || vals.get(i).isIsPreventive();
								break;
							}
						}
					}
				}
				// The stored odometer is read only when a preventive type is selected and a car id
				// is known. It is kept in the field for the odometer box.
				if (isShowPreventive && !currentCarGeneratedID .isEmpty())
					odometer = VehicleProfileDAO.getVehicleOdometerFromSQLite(context, currentCarGeneratedID);
			}
			else
				Utils.saveToLog(LogTypeEnum.DEBUG, "PreventiveScheduleFragment.parseClubContactTypesContract(): vals is null");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in PreventiveScheduleFragment.parseClubContactTypesContract(): " + ex.getMessage());
		}
	}

	/**
	 * Copies the spinner's checked positions back into the ticket as contact types, sets each
	 * one's club id, and updates the preventive flag and the odometer box.
	 */
	public void updateSelectedClubContactTypes(){
		try {
				List<Integer> selectedIndicies = multiSpinner.getSelectedIndicies();
				List<ClubContactTypes> allCCT = ticket.getTicketDetailsAppointment().getAllClubContactTypes();
				List<ClubContactTypes> selectedCCT = ticket.getTicketDetailsAppointment().getSelectedClubContactTypes();
				List<ClubContactTypes> selectedNewCCT = new ArrayList<ClubContactTypes>();
				isShowPreventive = false;
				// With nothing checked, it returns before changing the ticket, with
				// isShowPreventive already false and the odometer box unchanged.
				if(selectedIndicies==null || selectedIndicies.isEmpty()) return;
				// For a selection of the same size, it compares ids to find a real change. For
				// example, stored ids [5, 7] and checked ids [7, 5] change nothing, while [5, 9]
				// replaces the list and re-checks Send.
				if (selectedCCT != null && selectedIndicies.size() == selectedCCT.size()) {
					boolean changed = false;
					for (int i = 0; i < selectedIndicies.size(); i++) {
						ClubContactTypes cct = allCCT.get(selectedIndicies.get(i));
						boolean found = false;
						for (int j = 0; j < selectedCCT.size(); j++) {
							if (cct.getId() == selectedCCT.get(j).getId()) {
								found = true;
								break;
							}
						}
						if (!found)
							changed = true;
						// The club id is set on the shared item from the full list, so it is kept
						// even when the selection is not replaced.
						cct.setClubID(Utils.memberProfileObject.ClubID);
						isShowPreventive = isShowPreventive || cct.isIsPreventive();
						selectedNewCCT.add(cct);
					}

					if (changed) {
						sendButton.setEnabled(isContactTypeSelected());
						ticket.getTicketDetailsAppointment().setSelectedClubContactTypes(selectedNewCCT);
					}
				} else {
					// For a selection of a different size, the list is always replaced and Send
					// re-checked.
					for (int i = 0; i < selectedIndicies.size(); i++) {
						ClubContactTypes cct = allCCT.get(selectedIndicies.get(i));
						isShowPreventive = isShowPreventive || cct.isIsPreventive();
						cct.setClubID(Utils.memberProfileObject.ClubID);
						selectedNewCCT.add(cct);
					}

					ticket.getTicketDetailsAppointment().setSelectedClubContactTypes(selectedNewCCT);
					sendButton.setEnabled(isContactTypeSelected());
				}

				// Same lookup as in the parse. Without a preventive type the field keeps its
				// earlier value.
				if (isShowPreventive && !currentCarGeneratedID .isEmpty())
					odometer = VehicleProfileDAO.getVehicleOdometerFromSQLite(context, currentCarGeneratedID);

				// Shows the odometer box only for preventive types and fills it with the field
				// value, which is 0 if no lookup has happened yet.
				if(preventiveOdometerContainer != null){
					preventiveOdometerContainer.setVisibility(isShowPreventive?View.VISIBLE:View.GONE);
					if(odometerEditText != null)
					{
						odometerEditText.setText(String.valueOf(odometer));
					}
				}

			}
		catch (Exception ex) {
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in PreventiveScheduleFragment.updateSelectedClubContactTypes(): " + ex.getMessage());
		}
	}

	/**
	 * Fills the header with the current car's OEM, model and plate, and an alert image. With no
	 * stored profile the header is left as laid out, and any exception is only logged.
	 */
	private void setTripHeader()
	{
		try
		{
			String selectedVehicleGenericId = Utils.getPreferences_String(context, "KEY_CURRENT_GID", "");
			// Uses the same preference key as currentCarGeneratedID, read again here because this
			// runs before that field is set.
			VehicleProfile selectedBackVehicleProfile = VehicleProfileDAO.loadSingleVehicleProfileFromDB(selectedVehicleGenericId, null, null, context);
			if (selectedBackVehicleProfile != null) {
				// Set header text
				String tripSummaryHeader = selectedBackVehicleProfile.OEM + " " + selectedBackVehicleProfile.Model + " " + selectedBackVehicleProfile.LicensePlate;
				tvTripSummaryTitle.setText(tripSummaryHeader);
				// Set header image
				int aiType = MainActivity.getFirstTripResult();
				// A negative first trip result means there is none, so the default end-of-trip
				// image is used.
				if (aiType >= 0)
					imageAlert.setImageBitmap(Utils.createAlertImage(TripResult.from(aiType), context));
				else
					imageAlert.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.trip_end));
			}
		}
		catch (Exception ex)
		{
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in PreventiveScheduleFragment.setTripHeader(): " + ex.getMessage());
		}
	}

}
