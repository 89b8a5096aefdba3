/*
 * Runs the accident report screen, where the user sets the accident date and time and attaches up
 * to nine photos in three groups of three: the other car, the other driver and the user's own car.
 * Tapping a slot records it in imageEnum and opens a gallery-or-camera chooser. onActivityResult
 * then uses imageEnum to decide which slot gets the returned picture, storing a thumbnail in the
 * view and a compressed string in the matching field. Send packs the filled slots and the Calendar
 * timestamp into one attachments group, serialises it with Gson and queues it on
 * MainMessagesQueue. A broadcast receiver, registered only between onResume and onPause, reports
 * the result, while a 70-second timer shows an error and leaves the screen if no answer arrives.
 */
package com.telnovia.g2.core.userHelpServices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telnovia.g2.core.FileSystem;
import com.telnovia.g2.core.MainActivity;
import com.telnovia.g2.core.MainMessagesQueue;
import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.enums.TripResult;
import com.telnovia.g2.core.location.GPSLocation;
import com.telnovia.g2.core.sqLite.VehicleProfileDAO;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MemberFiles;
import com.telnovia.messages.MessageDataType;
import com.telnovia.messages.VehicleMessage;
import com.telnovia.messages.VehicleProfile;
import com.telnovia.messages.roadside.RoadsideRecordAttachments;
import com.telnovia.messages.roadside.RoadsideRecordAttachmentsGroup;
import com.telnovia.utilsCommon.DbEnums;
import com.telnovia.utilsCommon.UtilsCommon;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * All screen state lives in fields and is set up in lifecycle order: onCreate fills the file-name
 * map and the timer, onCreateView inflates the layout and keeps the context, and onActivityCreated
 * looks up the views and wires every listener.
 */
public class AccidentHelpFragment extends Fragment {
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * onActivityResult switches on this code for camera captures and on SELECT_PHOTO for gallery
     * picks; any other request code is ignored.
     */
    static final int REQUEST_IMAGE_CAPTURE = 2;
    private static final int SELECT_PHOTO = 100;
    /**
     * Started by sendToServer once the message is queued, and cancelled by the receiver on any
     * result broadcast and by onDestroy.
     */
    private CountDownTimer myServerWaitingTimer = null;
    /**
     * Taken from the container in onCreateView and used afterwards for dialogs, toasts,
     * preferences and receiver registration.
     */
    private Context context = null;
    View view = null;
    /**
     * Set to true as soon as any picture slot is tapped, even if the picker is then cancelled, so
     * it only tells the send button that the user started adding photos.
     */
    boolean isSendButtonEnabled = false;
    ProgressBar RoadSideHelpProgress = null;
    ImageView imageOtherCar1th = null;
    ImageView imageOtherCar2th = null;
    ImageView imageOtherCar3th = null;
    ImageView imageOtherDriver1th = null;
    ImageView imageOtherDriver2th = null;
    ImageView imageOtherDriver3th = null;
    ImageView imageAboutYourCar1th = null;
    ImageView imageAboutYourCar2th = null;
    ImageView imageAboutYourCar3th = null;

    /**
     * Each field holds the compressed string made by setBitmapToImageView for its slot; it stays
     * null until a picture actually arrives, and addFileToRSAttachs skips empty ones.
     */
    String imageOtherCar1thStr = null;
    String imageOtherCar2thStr = null;
    String imageOtherCar3thStr = null;
    String imageOtherDriver1thStr = null;
    String imageOtherDriver2thStr = null;
    String imageOtherDriver3thStr = null;
    String imageAboutYourCar1thStr = null;
    String imageAboutYourCar2thStr = null;
    String imageAboutYourCar3thStr = null;

    TextView tvTripSummaryTitle = null;
    ImageView imageAlert = null;
    Button sendButton = null;

    ImageView ivClock = null;
    TextView tvClock = null;
    ImageView ivCalendar = null;
    TextView tvCalendar = null;
    /**
     * Display text for the clock label, built as hour plus " : " plus minute without padding, so
     * 14:05 shows as "14 : 5".
     */
    String accidentTime = "";

    private MyReceiver myReceiver = new MyReceiver();
    /**
     * Maps each slot to the file name sent with its attachment; several slots share one resource
     * string, so their attachments carry the same FileName.
     */
    HashMap<PicturesEnum, String> picenum2filename = new HashMap<>();
    /**
     * The slot tapped last; it has to outlive the trip to the gallery or camera activity because
     * onActivityResult reads it to know which view and field to fill.
     */
    private PicturesEnum imageEnum = null;

    int imageWidth = 300;
    int imageHeight = 300;

    /**
     * Captured from the Calendar when the view is set up; month is zero-based as Calendar returns
     * it, and the pickers open at these values.
     */
    int day,month,year,hour,minute;
    /**
     * Holds the accident moment sent as AccidentTimeStamp; it starts at the current time and is
     * changed in place by the date and time listeners.
     */
    Calendar cal;
    SimpleDateFormat formatter = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs for 70000 ms with a tick every 1000 ms; onTick does nothing, so the only effect is
        // the timeout in onFinish.
        myServerWaitingTimer = new CountDownTimer(70000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Reached only when no result broadcast cancelled the timer within 70 seconds; it
                // shows the error and returns to the placeholder screen.
                Toast.makeText(context, getString(R.string.message_road_side_error), Toast.LENGTH_LONG).show();
                Utils.saveToLog(LogTypeEnum.DEBUG, "AccidentHelpFragment.CountDownTimer().onFinish()");
                finish();
            }
        };

        Utils.saveToLog(LogTypeEnum.DEBUG, "AccidentHelpFragment.onCreate()");

        // Filled here because getString needs the fragment's resources, and it must be ready
        // before any send builds attachments.
        picenum2filename.put(PicturesEnum.imageOtherCar1th, getString(R.string.accident_help_fragment_accident_help_picture8_filename));
        picenum2filename.put(PicturesEnum.imageOtherCar2th, getString(R.string.accident_help_fragment_accident_help_picture8_filename));
        picenum2filename.put(PicturesEnum.imageOtherCar3th, getString(R.string.accident_help_fragment_accident_help_picture9_filename));
        picenum2filename.put(PicturesEnum.imageOtherDriver1th, getString(R.string.accident_help_fragment_accident_help_picture10_filename));
        picenum2filename.put(PicturesEnum.imageOtherDriver2th, getString(R.string.accident_help_fragment_accident_help_picture11_filename));
        picenum2filename.put(PicturesEnum.imageOtherDriver3th, getString(R.string.accident_help_fragment_accident_help_picture12_filename));
        picenum2filename.put(PicturesEnum.imageAboutYourCar1th, getString(R.string.accident_help_fragment_accident_help_picture8_filename));
        picenum2filename.put(PicturesEnum.imageAboutYourCar2th, getString(R.string.accident_help_fragment_accident_help_picture8_filename));
        picenum2filename.put(PicturesEnum.imageAboutYourCar3th, getString(R.string.accident_help_fragment_accident_help_picture9_filename));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.accident_help_fragment, container, false);

        // The root view has to be focusable in touch mode and hold focus, otherwise the key
        // listener below would never receive the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new Button.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed here and replaced by finish(), which swaps in placeholder
                // screen 8 rather than relying on the default back navigation.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // The container must be non-null here, because every later call that needs a context uses
        // this value.
        this.context = container.getContext();

        // fill in the club's emergency phone, or drop the placeholder if there is none
        TextView tvTaxiNumber4th = (TextView) view.findViewById(R.id.tvSuggestions4th);
        if (tvTaxiNumber4th != null) {
            // The layout text holds the token EmerPhone; it becomes a space followed by the club
            // number when one is known, and is removed otherwise.
            if (Utils.clubInfoForMember != null && Utils.clubInfoForMember.EmergencyPhone != null && Utils.clubInfoForMember.EmergencyPhone.length() > 0) {
                String text = tvTaxiNumber4th.getText().toString();
                text = text.replace("EmerPhone", " " + Utils.clubInfoForMember.EmergencyPhone);
                tvTaxiNumber4th.setText(text);
            } else {
                String text = tvTaxiNumber4th.getText().toString();
                text = text.replace("EmerPhone", "");
                tvTaxiNumber4th.setText(text);
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        sendButton = (Button) view.findViewById(R.id.sendButton);
        RoadSideHelpProgress = (ProgressBar) view.findViewById(R.id.ProgressBar);
        imageAlert = (ImageView) view.findViewById(R.id.imageAlert);
        tvTripSummaryTitle = (TextView) view.findViewById(R.id.tvTripSummaryTitle);
        // Called only after tvTripSummaryTitle and imageAlert are found, because setTripHeader
        // writes into both.
        setTripHeader();

        ivClock  = (ImageView) view.findViewById(R.id.ivClock);
        tvClock = (TextView) view.findViewById(R.id.tvClock);
        ivCalendar  = (ImageView) view.findViewById(R.id.ivCalendar);
        tvCalendar = (TextView) view.findViewById(R.id.tvCalendar);
        //init time date
        cal = Calendar.getInstance();
        // These values seed both the labels and the picker dialogs; cal itself keeps the current
        // time until a picker changes it.
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);

        // Passes the zero-based month exactly as Calendar gave it, matching what the date picker's
        // listener passes later.
        tvCalendar.setText(Utils.bildStringDateFromPicker(day, month, year, context));
        accidentTime = hour + " : " + minute;
        tvClock.setText(accidentTime);

        ivCalendar  = (ImageView) view.findViewById(R.id.ivCalendar);
        ivCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener's year parameter shadows the field, so only cal and the label
                // change here; the day, month and year fields keep their initial values.
                DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        String date = Utils.bildStringDateFromPicker(dayOfMonth, monthOfYear, year, context);
                        tvCalendar.setText(date);
                        //set accident date
                        try {
                            // Setting only year, month and day leaves the hour and minute already
                            // in cal, so picking a date keeps any time chosen before.
                            cal.set(year, monthOfYear, dayOfMonth);
                        } catch (Exception e1) {
                            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in PreventiveScheduleActivity favoritesDate: " + e1.getMessage());
                            e1.printStackTrace();
                        }

                    }
                };
                // Opens at the day, month and year fields, which hold the date captured when the
                // view was set up.
                DatePickerDialog datepickerdialog = new DatePickerDialog(context, dateSetListener, year, month, day);
                datepickerdialog.show();
            }
        });
        ivClock  = (ImageView) view.findViewById(R.id.ivClock);
        ivClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        hour = hourOfDay;
                        // The parameter minute shadows the field, so the field is written through
                        // the outer instance; hour has no clash.
                        AccidentHelpFragment.this.minute = minute;
                        accidentTime = hour + " : " + minute;
                        tvClock.setText(accidentTime);
                        // Updating cal here keeps the timestamp sent with the report in step with
                        // the clock label.
                        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        cal.set(Calendar.MINUTE, minute);
                    }
                };
                // The false argument picks a 12-hour picker; it opens at the last chosen hour and
                // minute because onTimeSet writes both fields.
                TimePickerDialog timePickerDialog = new TimePickerDialog(context, timeSetListener, hour, minute, false);
                timePickerDialog.show();
            }
        });

        // Each of the nine image views follows the same three steps: record its slot in imageEnum,
        // mark send as enabled, then open the chooser dialog.
        imageOtherCar1th = (ImageView) view.findViewById(R.id.imageOtherCar1th);
        imageOtherCar1th.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            imageEnum = PicturesEnum.imageOtherCar1th;
            isSendButtonEnabled = true;
            doSelectMemberImage();
            }
        });
        imageOtherCar2th = (ImageView) view.findViewById(R.id.imageOtherCar2th);
        imageOtherCar2th.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageEnum = PicturesEnum.imageOtherCar2th;
                isSendButtonEnabled = true;
                doSelectMemberImage();
            }
        });
        imageOtherCar3th = (ImageView) view.findViewById(R.id.imageOtherCar3th);
        imageOtherCar3th.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageEnum = PicturesEnum.imageOtherCar3th;
                isSendButtonEnabled = true;
                doSelectMemberImage();
            }
        });
        imageOtherDriver1th = (ImageView) view.findViewById(R.id.imageOtherDriver1th);
        imageOtherDriver1th.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageEnum = PicturesEnum.imageOtherDriver1th;
                isSendButtonEnabled = true;
                doSelectMemberImage();
            }
        });
        imageOtherDriver2th = (ImageView) view.findViewById(R.id.imageOtherDriver2th);
        imageOtherDriver2th.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageEnum = PicturesEnum.imageOtherDriver2th;
                isSendButtonEnabled = true;
                doSelectMemberImage();
            }
        });
        imageOtherDriver3th = (ImageView) view.findViewById(R.id.imageOtherDriver3th);
        imageOtherDriver3th.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageEnum = PicturesEnum.imageOtherDriver3th;
                isSendButtonEnabled = true;
                doSelectMemberImage();
            }
        });

        imageAboutYourCar1th = (ImageView) view.findViewById(R.id.imageAboutYourCar1th);
        imageAboutYourCar1th.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageEnum = PicturesEnum.imageAboutYourCar1th;
                isSendButtonEnabled = true;
                doSelectMemberImage();
            }
        });
        imageAboutYourCar2th = (ImageView) view.findViewById(R.id.imageAboutYourCar2th);
        imageAboutYourCar2th.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageEnum = PicturesEnum.imageAboutYourCar2th;
                isSendButtonEnabled = true;
                doSelectMemberImage();
            }
        });
        imageAboutYourCar3th = (ImageView) view.findViewById(R.id.imageAboutYourCar3th);
        imageAboutYourCar3th.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageEnum = PicturesEnum.imageAboutYourCar3th;
                isSendButtonEnabled = true;
                doSelectMemberImage();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before any slot was touched only shows the missing-info dialog; after
                // that, the code goes on only when Utils.isCarEmpty returns false.
                if (isSendButtonEnabled) {
                    if(!Utils.isCarEmpty(v.getContext())){
                        ArrayList<RoadsideRecordAttachmentsGroup> RRAttachs = new ArrayList<>();
                        // createRRAGroup returns null when no slot actually received a picture,
                        // and in that case nothing is sent and no message is shown.
                        RoadsideRecordAttachmentsGroup nextRRAG = createRRAGroup();
                        if (RRAttachs != null && nextRRAG != null) {
                            RRAttachs.add(nextRRAG);
                            // The server message carries an array of groups; this screen always
                            // sends at most one group.
                            RoadsideRecordAttachmentsGroup[] RRAttachsArr = RRAttachs.toArray(new RoadsideRecordAttachmentsGroup[RRAttachs.size()]);
                            sendToServer(RRAttachsArr);
                        }
                    }
                } else {
                    Utils.showErrorDialog(context, getString(R.string.common_missing_info_title), getString(R.string.accident_help_missing_info_msg));
                }
            }
        });
    }

    /**
     * Builds the single attachment group with the default group type, trying the nine slots in a
     * fixed order and adding only those with content. For example, pictures in other car 1 and
     * other driver 2 give a two-entry array in that order. The result is null when no slot has
     * content, otherwise the attachments plus cal's time in milliseconds.
     */
    private RoadsideRecordAttachmentsGroup createRRAGroup(){
        RoadsideRecordAttachmentsGroup nextRRAG = new RoadsideRecordAttachmentsGroup();
        try {
            nextRRAG.RoadsideRecordAttachmentGroupTypeID = DbEnums.DbEnumRoadsideRecordAttachmentGroupType.getDefaultValue();

            // Starts as null on purpose; addFileToRSAttachs creates the list on the first
            // non-empty slot and returns it, so every call's result must be assigned back.
            ArrayList<RoadsideRecordAttachments> nextRRAArr = null;
            nextRRAArr = addFileToRSAttachs(nextRRAArr, PicturesEnum.imageOtherCar1th, imageOtherCar1thStr, DbEnums.RoadsideRecordAttachmentType.AccidentAboutTheOtherCar);
            nextRRAArr = addFileToRSAttachs(nextRRAArr, PicturesEnum.imageOtherCar2th, imageOtherCar2thStr, DbEnums.RoadsideRecordAttachmentType.AccidentAboutTheOtherCar);
            nextRRAArr = addFileToRSAttachs(nextRRAArr, PicturesEnum.imageOtherCar3th, imageOtherCar3thStr, DbEnums.RoadsideRecordAttachmentType.AccidentAboutTheOtherCar);
            nextRRAArr = addFileToRSAttachs(nextRRAArr, PicturesEnum.imageOtherDriver1th, imageOtherDriver1thStr, DbEnums.RoadsideRecordAttachmentType.AccidentAboutTheOtherDriver);
            nextRRAArr = addFileToRSAttachs(nextRRAArr, PicturesEnum.imageOtherDriver2th, imageOtherDriver2thStr, DbEnums.RoadsideRecordAttachmentType.AccidentAboutTheOtherDriver);
            nextRRAArr = addFileToRSAttachs(nextRRAArr, PicturesEnum.imageOtherDriver3th, imageOtherDriver3thStr, DbEnums.RoadsideRecordAttachmentType.AccidentAboutTheOtherDriver);
            nextRRAArr = addFileToRSAttachs(nextRRAArr, PicturesEnum.imageAboutYourCar1th, imageAboutYourCar1thStr, DbEnums.RoadsideRecordAttachmentType.AccidentAboutYourCar);
            nextRRAArr = addFileToRSAttachs(nextRRAArr, PicturesEnum.imageAboutYourCar2th, imageAboutYourCar2thStr, DbEnums.RoadsideRecordAttachmentType.AccidentAboutYourCar);
            nextRRAArr = addFileToRSAttachs(nextRRAArr, PicturesEnum.imageAboutYourCar3th, imageAboutYourCar3thStr, DbEnums.RoadsideRecordAttachmentType.AccidentAboutYourCar);

            if (nextRRAArr == null || nextRRAArr.isEmpty()) {
                nextRRAG = null;
            } else {
                nextRRAG.RoadsideRcdAttachs = nextRRAArr.toArray(new RoadsideRecordAttachments[nextRRAArr.size()]);
                nextRRAG.AccidentTimeStamp = cal.getTimeInMillis();
            }
        } catch (Exception e){
            // After an exception the group is returned as far as it was built, which can be a
            // non-null group with no attachments or timestamp.
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in formate DateEntered: "+e.getMessage());

        }
        return nextRRAG;
    }

    /**
     * Returns the list it was given, creating it first when needed; a null or empty string leaves
     * the list unchanged, which may still be null. Contents receives the compressed image string
     * stored by setBitmapToImageView, and MemberID reads Utils.memberProfileObject, so that object
     * must be set before sending.
     */
    private ArrayList<RoadsideRecordAttachments> addFileToRSAttachs(ArrayList<RoadsideRecordAttachments> nextRRAArr, PicturesEnum numPic, String filePath, DbEnums.RoadsideRecordAttachmentType numRRAtype) {
        if (!UtilsCommon.isEmpty(filePath)) {
            RoadsideRecordAttachments newRRA = new RoadsideRecordAttachments();
            MemberFiles filesData = new MemberFiles();
            filesData.Contents = filePath;
            filesData.FileExt = "image/png";
            filesData.FileName = picenum2filename.get(numPic);
            filesData.MemberID = Utils.memberProfileObject.ID;
            filesData.FileTypeId = DbEnums.DbEnumsFileTypes.Image.getNumVal();
            newRRA.RoadsideRcdAttach = filesData;
            newRRA.RoadsideRecordAttachmentTypeID = numRRAtype.getNumVal();
            if (nextRRAArr == null) {
                nextRRAArr = new ArrayList<>();
            }
            nextRRAArr.add(newRRA);
        }
        return nextRRAArr;
    }

    /**
     * Shows a chooser where both the icon and the label for each option do the same thing: launch
     * the gallery or camera, then dismiss the dialog. Failures are only logged, so the user then
     * sees nothing.
     */
    private void doSelectMemberImage() {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View popupView = inflater.inflate(R.layout.image_selection_dialog_layout, null);

            builder.setView(popupView);
            final AlertDialog alert = builder.create();

            // show the popup window
            alert.show();

            // The dialog is shown before its buttons are looked up; the lookups work because they
            // search the inflated popupView.
            ImageButton btnSelectImageFromGallery = (ImageButton) popupView.findViewById(R.id.btnSelectImageFromGallery);
            btnSelectImageFromGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSelectImage();
                    alert.dismiss();
                }
            });

            ImageButton btnTakePictureFromCamera = (ImageButton) popupView.findViewById(R.id.btnTakePictureFromCamera);
            btnTakePictureFromCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doTakePicture();
                    alert.dismiss();
                }
            });

            TextView textViewImageFromGallery = (TextView) popupView.findViewById(R.id.textViewImageFromGallery);
            textViewImageFromGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSelectImage();
                    alert.dismiss();
                }
            });

            TextView textViewImageFromCamera = (TextView) popupView.findViewById(R.id.textViewImageFromCamera);
            textViewImageFromCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doTakePicture();
                    alert.dismiss();
                }
            });

        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AccidentHelpFragment.doSelectMemberImage(): " + e.getMessage());
        }
    }

    protected void doSelectImage() {
        Utils.saveToLog(LogTypeEnum.DEBUG, "AccidentHelpFragment.doSelectImage()");

        // The picked image comes back to onActivityResult under SELECT_PHOTO, with its content Uri
        // in the result intent's data.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    protected void doTakePicture() {
        Utils.saveToLog(LogTypeEnum.DEBUG, "AccidentHelpFragment.doTakePicture()");
        try {
            // Devices without a camera get a toast. When no app can handle the capture intent, or
            // no output file can be made, the method does nothing visible.
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Toast.makeText(context, getString(R.string.member_profile_image_take_no_camera_on_device), Toast.LENGTH_LONG).show();
            } else {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = Utils.getOutputMediaFile();

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // With EXTRA_OUTPUT the camera writes the full picture to the file, and
                        // the result handler reads it from image.png under Utils.ImagesFileBase.
                        // Utils.getOutputMediaFile and that location therefore have to agree for a
                        // photo to appear.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AccidentHelpFragment.doTakePicture(): " + e.getMessage());
        }
    }

    /**
     * Looks up the current vehicle by the KEY_CURRENT_GID preference and titles the screen as OEM,
     * model and licence plate separated by spaces. An alert icon is drawn only when
     * MainActivity.getFirstTripResult is zero or more. With no stored profile, the layout's own
     * title and icon stay.
     */
    private void setTripHeader() {
        String currentGID = Utils.getPreferences_String(context, "KEY_CURRENT_GID", "");
        VehicleProfile vp = VehicleProfileDAO.loadSingleVehicleProfileFromDB(currentGID, null, null, context);
        if (vp != null) {
            String tripHeader = vp.OEM + " " + vp.Model + " " + vp.LicensePlate;
            tvTripSummaryTitle.setText(tripHeader);
            int alertCode = MainActivity.getFirstTripResult();
            if (alertCode >= 0) {
                Bitmap alertIcon = Utils.createAlertImage(TripResult.from(alertCode), context);
                imageAlert.setImageBitmap(alertIcon);
            }
        }
    }

    /**
     * Replaces this fragment in R.id.container with placeholder screen 8; it needs getActivity to
     * be non-null, which is why onDestroy cancels the timer.
     */
    private void finish() {
        android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, MainActivity.PlaceholderFragment.newInstance(8))
                .commit();
    }

    /**
     * Cancels the timeout before it checks the action, so any broadcast that reaches it stops the
     * 70-second fallback. Success and failure both hide the progress bar and show a toast, but
     * unlike the timeout neither one leaves the screen.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (myServerWaitingTimer != null) {
                myServerWaitingTimer.cancel();
            }

            String intentAction = intent.getAction();
            if (intentAction != null && intentAction.equals(RequestAction.QUEUE_ACTION_ROADSIDE_RECORD_ATTACHMENTS_RESULT.toString())) {
                boolean queueMessageResult = intent.getBooleanExtra("QUEUE_MESSAGE_RESULT", false);
                if (queueMessageResult) {
                    Toast.makeText(context, getString(R.string.message_accident_help_ok), Toast.LENGTH_LONG).show();
                    RoadSideHelpProgress.setVisibility(View.GONE);
                } else {
                    Toast.makeText(context, getString(R.string.message_accident_help_error), Toast.LENGTH_LONG).show();
                    RoadSideHelpProgress.setVisibility(View.GONE);
                }
                Utils.saveToLog(LogTypeEnum.DEBUG, "AccidentHelpFragment.BroadcastReceiver(): QUEUE_MESSAGE_RESULT: " + queueMessageResult);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        // Results other than RESULT_OK are ignored, leaving the slot's earlier picture and string
        // untouched.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        File imageFile = null;
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The camera result intent is not read; the picture is expected at this
                        // fixed file written through EXTRA_OUTPUT.
                        imageFile = new File(Utils.ImagesFileBase, "image.png");
                        if (imageFile != null && imageFile.exists()) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            Bitmap image = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                            // Every slot's thumbnail is scaled to the current size of the first
                            // other-car view, so all nine views are treated as the same size.
                            Bitmap resizedBitmap = Utils.resizeBitmap(image, imageOtherCar1th.getWidth(), imageOtherCar1th.getHeight());
                            setBitmapToImageView(imageEnum, resizedBitmap, image);
                            // Deleting the file after use means a later capture that writes
                            // nothing finds no file and logs instead of reusing the old picture.
                            imageFile.delete();
                        } else {
                            Utils.saveToLog(LogTypeEnum.DEBUG, "AccidentHelpFragment.onActivityResult() REQUEST_IMAGE_CAPTURE: photoPath is null");
                        }
                    } catch (Exception e) {
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AccidentHelpFragment.onActivityResult() REQUEST_IMAGE_CAPTURE: " + e.getMessage());
                    }
                }
                break;

            case SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // A missing intent or Uri, or a null imageEnum reaching the switch in
                        // setBitmapToImageView, throws and ends up in the catch below, which only
                        // logs.
                        final Uri imageUri = imageReturnedIntent.getData();
                        final InputStream imageStream = context.getContentResolver().openInputStream(imageUri);
                        Bitmap originalBitmap = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        // A mutable copy keeps a full-size image for the compressed upload string,
                        // while the original is scaled down for display.
                        Bitmap fullImage = originalBitmap.copy(originalBitmap.getConfig(), true);
                        Bitmap resizedBitmap = Utils.resizeBitmap(originalBitmap, imageOtherCar1th.getWidth(), imageOtherCar1th.getHeight());
                        setBitmapToImageView(imageEnum, resizedBitmap, fullImage);
                    } catch (Exception e) {
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AccidentHelpFragment.onActivityResult() Activity.RESULT_OK: " + e.getMessage());
                        e.printStackTrace();
                    }

                }
                break;
        }
    }

    /**
     * Compresses the full image to a string first, then stores that string and shows the thumbnail
     * in the slot named by num. Picking again for the same slot overwrites both.
     */
    private void setBitmapToImageView(PicturesEnum num, Bitmap resizedBitmap, Bitmap fullImage) {
        String photoPath = Utils.bitmapToStringWithCompression(fullImage);
        switch (num) {
            case imageOtherCar1th:
                imageOtherCar1thStr = photoPath;
                imageOtherCar1th.setImageBitmap(resizedBitmap);
                break;
            case imageOtherCar2th:
                imageOtherCar2thStr = photoPath;
                imageOtherCar2th.setImageBitmap(resizedBitmap);
                break;
            case imageOtherCar3th:
                imageOtherCar3thStr = photoPath;
                imageOtherCar3th.setImageBitmap(resizedBitmap);
                break;
            case imageOtherDriver1th:
                imageOtherDriver1thStr = photoPath;
                imageOtherDriver1th.setImageBitmap(resizedBitmap);
                break;
            case imageOtherDriver2th:
                imageOtherDriver2thStr = photoPath;
                imageOtherDriver2th.setImageBitmap(resizedBitmap);
                break;
            case imageOtherDriver3th:
                imageOtherDriver3thStr = photoPath;
                imageOtherDriver3th.setImageBitmap(resizedBitmap);
                break;
            case imageAboutYourCar1th:
                imageAboutYourCar1thStr = photoPath;
                imageAboutYourCar1th.setImageBitmap(resizedBitmap);
                break;
            case imageAboutYourCar2th:
                imageAboutYourCar2thStr = photoPath;
                imageAboutYourCar2th.setImageBitmap(resizedBitmap);
                break;
            case imageAboutYourCar3th:
                imageAboutYourCar3thStr = photoPath;
                imageAboutYourCar3th.setImageBitmap(resizedBitmap);
                break;
        }
    }

    /**
     * Writes the bitmap as a PNG named after the enum constant into the directory for the current
     * vehicle id, for example imageOtherCar1th.png. It returns false when saving fails or any step
     * throws.
     */
    public boolean doSaveCarImageToFile(Bitmap bitmapImage, PicturesEnum imageMame) {
        boolean imageSaved = false;
        try {
            FileSystem fs = new FileSystem(context);
            fs.initRootPath();
            String currentGID = Utils.getPreferences_String(context, "KEY_CURRENT_GID", "");
            fs.setDirectoryForVin(currentGID);
            File vindirectory = fs.getVINDirectory(currentGID);
            String fileName = vindirectory.getPath() + "/" + imageMame.name() + ".png";
            imageSaved = Utils.saveBitmapToFile(fileName, bitmapImage);
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AccidentHelpFragment.doSaveCarImageToFile(): " + e.getMessage());
        }
        return imageSaved;
    }

    /**
     * Builds an ACCIDENT_HELP message carrying the member id, the current vehicle id and the group
     * array. A GPS location string is added only when the KEY_ENABLE_GPS preference is on, and it
     * defaults to on. An exception part-way through still returns the message with whatever was
     * set.
     */
    private VehicleMessage getVehicleMessage(RoadsideRecordAttachmentsGroup[] RRAttachsArr, Context context) {
        VehicleMessage vehicleMessage = new VehicleMessage(MessageDataType.ACCIDENT_HELP);
        try {
            vehicleMessage.uID = Utils.memberProfileObject.ID;
            vehicleMessage.VehicleID = Utils.getPreferences_String(this.context, "KEY_CURRENT_GID", "");
            vehicleMessage.customObject = RRAttachsArr;

            if (Utils.getPreferences_Boolean(context, "KEY_ENABLE_GPS", true)) {
                vehicleMessage.GpsLocation = (new GPSLocation(context, false).getLocationString());
            }

        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in AccidentHelpFragment.getVehicleMessage(): " + e.getMessage());
        }

        return vehicleMessage;
    }

    private void sendToServer(RoadsideRecordAttachmentsGroup[] RRAttachsArr) {
        try {
            Utils.saveToLog(LogTypeEnum.DEBUG, "Starting AccidentHelpFragment.sendToServer()");

            // The progress bar stays visible until the receiver reports a result; a timeout leaves
            // the screen instead.
            RoadSideHelpProgress.setVisibility(View.VISIBLE);
            String vehicleMessageGSON = (new Gson()).toJson(getVehicleMessage(RRAttachsArr, context));

            Bundle bundle = new Bundle();
            bundle.putString("VEHICLE_MESSAGE_GSON", vehicleMessageGSON);
            // The result action given here is the one the receiver's filter listens for, which is
            // how the queue's answer gets back to this screen.
            QueueElementObject queueElementObject = new QueueElementObject(RequestType.SEND_ROADSIDE_RECORD_ATTACHMENTS, RequestAction.QUEUE_ACTION_ROADSIDE_RECORD_ATTACHMENTS_RESULT, bundle);
            MainMessagesQueue.initIfNeedAndAddQueueElement(queueElementObject, context);

            // The 70-second wait starts only after the element is queued, so a failure while
            // building the message never starts it.
            if (myServerWaitingTimer != null) {
                myServerWaitingTimer.start();
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in AccidentHelpFragment.sendToServer(): " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so a result that arrives while the screen is
        // paused is not received, and the timer still runs.
        IntentFilter filter = new IntentFilter(RequestAction.QUEUE_ACTION_ROADSIDE_RECORD_ATTACHMENTS_RESULT.toString());
        context.registerReceiver(myReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.saveToLog(LogTypeEnum.DEBUG, "AccidentHelpFragment.onPause()");

        try {
            if (myReceiver != null) {
                // The try guards against unregistering a receiver that is not registered, which
                // Android reports by throwing IllegalArgumentException.
                context.unregisterReceiver(myReceiver);
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in AccidentHelpFragment.onPause(): " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the screen is gone, so a late timeout must not run on the detached fragment
        if (myServerWaitingTimer != null) {
            myServerWaitingTimer.cancel();
        }
    }

    /**
     * One constant per picture slot; the constants key the file-name map, pick the branch in
     * setBitmapToImageView, and give the file names in doSaveCarImageToFile.
     */
    enum PicturesEnum {
        imageOtherCar1th,
        imageOtherCar2th,
        imageOtherCar3th,
        imageOtherDriver1th,
        imageOtherDriver2th,
        imageOtherDriver3th,
        imageAboutYourCar1th,
        imageAboutYourCar2th,
        imageAboutYourCar3th
    }
}
