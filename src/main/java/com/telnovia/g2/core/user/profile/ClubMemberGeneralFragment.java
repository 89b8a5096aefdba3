/*
 * Edits the general part of a club member's profile (ID, phones, names, e-mail, birthday and
 * picture), which lives in the shared Utils.memberProfileObject. onActivityCreated binds the
 * views, fills them from that object and shows the picture from a fixed PNG path, or else
 * downloads it from the object's Picture string. Text watchers and focus changes copy field values
 * back into the object and set the static validity flags and profileGeneralWasEdited on
 * MemberProfileActivity; onStart resets that edit flag once after loading. A dialog starts either
 * a gallery pick or a camera capture, and onActivityResult scales the image, shows it, writes it
 * to the same PNG and stores it as the Picture string.
 */
package com.telnovia.g2.core.user.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovia.g2.core.FileSystem;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.utils.DownloadMemberImageTask;
import com.telnovia.g2.core.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implements OnFocusChangeListener itself, so a single onFocusChange serves every field it is
 * registered on and tells them apart by view id.
 */
public class ClubMemberGeneralFragment extends Fragment implements View.OnFocusChangeListener {

    /**
     * Set to the host activity in onActivityCreated; dialogs, toasts, the file system and the
     * phone and date formatting helpers all use it, so nothing here may run before that method.
     */
    private Context context = null;

    // Image size
    int imageWidth=300;
    int imageHeight = 300;

    EditText etUserProfilePersonalID = null;
    TextView etUserMobilePhone = null;
    EditText etUserHomePhone = null;
    EditText etUserProfileGivenName = null;
    EditText etUserProfileLastName = null;
    EditText etUserProfileEMail = null;
    ImageView ibMemberImage = null;
    Bitmap bitmapFormemberProfilePicture = null;

    FileSystem fileSystem = null;

    TextView tvUserBirthDate = null;
    ImageButton imgBtnChangeDate = null;

    /**
     * Calendar and the three date parts seed the birthday DatePickerDialog. They start at today,
     * move to the stored Birthday when one exists, and then follow each date the user picks. month
     * is 0-based, as both Calendar.MONTH and DatePickerDialog use it.
     */
    private Calendar cal = null;
    private int day = 0;
    private int month = 0;
    private int year = 0;



    // Photo capture
    static final int REQUEST_TAKE_PHOTO = 1;
    private static final int SELECT_PHOTO = 100;

    /**
     * The one PNG path for the member picture under Utils.TripFileBase. The camera writes into it
     * through photoFile, and doSaveMemberImageToFile and the startup load build the same path
     * again, so all of them must stay in step.
     */
    private String originalMemberProfilePictureFileName = "";
    private File photoFile = null;
    /**
     * Armed in onActivityCreated and consumed by the first onStart after it; see the comment
     * there.
     */
    private boolean clearLoadedEditsOnStart = false;



    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.club_member_general_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are looked up through the activity rather than the fragment's own view, which
        // works only once the inflated layout is attached; that is why this binding happens here
        // and not in onCreateView.
        context = getActivity();
        clearLoadedEditsOnStart = true;
        
        fileSystem = new FileSystem(context);

        // Open root trip folder
        fileSystem.initRootPath();

        // photoFile points at the PNG whether or not it exists yet; doTakePicture backs it up and
        // hands it to the camera as the output target.
        originalMemberProfilePictureFileName = Utils.TripFileBase + "/" + getString(R.string.member_profile_image_name) + ".png";
        photoFile = new File(originalMemberProfilePictureFileName);

        // Get date from calendar. Default is today
        cal = Calendar.getInstance();
        day = cal.get(Calendar.DAY_OF_MONTH);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        // Each editable field gets this fragment as its focus listener plus a watcher whose
        // afterTextChanged runs validateForm. The whole form is therefore rechecked and copied
        // into the profile object on every keystroke, not just the field that changed.
        etUserProfilePersonalID = getActivity().findViewById(R.id.etUserProfilePersonalID);
        etUserProfilePersonalID.setOnFocusChangeListener(this);
        etUserProfilePersonalID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateForm();
            }
        });

        // The mobile phone view is bound without a watcher or focus listener; validateForm still
        // reads it whenever another field changes.
        etUserMobilePhone = getActivity().findViewById(R.id.etUserMobilePhone);
        
        etUserHomePhone = getActivity().findViewById(R.id.etUserHomePhone);
        etUserHomePhone.setOnFocusChangeListener(this);
        etUserHomePhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateForm();
            }
        });
        
        etUserProfileGivenName = getActivity().findViewById(R.id.etUserProfileGivenName);
        etUserProfileGivenName.setOnFocusChangeListener(this);
        etUserProfileGivenName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateForm();
            }
        });


        etUserProfileLastName = getActivity().findViewById(R.id.etUserProfileLastName);
        etUserProfileLastName.setOnFocusChangeListener(this);
        etUserProfileLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateForm();
            }
        });
            
        etUserProfileEMail = getActivity().findViewById(R.id.etUserProfileEMail);
        etUserProfileEMail.setOnFocusChangeListener(this);
        etUserProfileEMail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateForm();
            }
        });

        ibMemberImage = getActivity().findViewById(R.id.ibMemberImage);
        ibMemberImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSelectMemberImage();
            }
        });

        tvUserBirthDate = getActivity().findViewById(R.id.tvUserBirthDate);
        imgBtnChangeDate = getActivity().findViewById(R.id.imgBtnChangeDate);

        // Filling the fields with setText fires the watchers above, so validateForm runs several
        // times here and marks the profile as edited before the user has typed anything.
        if (Utils.memberProfileObject != null){
            etUserProfilePersonalID.setText(Utils.memberProfileObject.MemberId);
            etUserMobilePhone.setText(Utils.memberProfileObject.CellularPhone);
            etUserHomePhone.setText(Utils.memberProfileObject.HomePhone);
            etUserProfileGivenName.setText(Utils.memberProfileObject.FirstName);
            etUserProfileLastName.setText(Utils.memberProfileObject.FamilyName);
            etUserProfileEMail.setText(Utils.memberProfileObject.Email);


            // With a stored birthday, the calendar is moved to it so the picker later opens on
            // that date rather than on today.
            if (Utils.memberProfileObject.Birthday != null){
                tvUserBirthDate.setText(Utils.getDateString(Utils.memberProfileObject.Birthday, context));
                Date convertedDatetime = Utils.memberProfileObject.Birthday;
                cal.setTime(convertedDatetime);
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);
            }

            // Check if there is a member profile image file to load
            String fileName = Utils.TripFileBase + "/" + getString(R.string.member_profile_image_name) + ".png";
            File pictureFile = new File(fileName);
            // A local PNG takes precedence over the server copy. The download is started only when
            // no file exists and Picture is neither null nor empty.
            if (pictureFile != null && pictureFile.exists()){
                Bitmap bitmapFromMemberImageFile = Utils.readBitmapFromFile(fileName);
                if (bitmapFromMemberImageFile != null) {
                    try {
                        ibMemberImage.setImageBitmap(bitmapFromMemberImageFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION ClubMemberGeneralFragment.onActivityCreated() setImageBitmap: " + e.getMessage());
                    }
                }
            }
            else {
                String strImageFromServer = Utils.memberProfileObject.Picture;
                if (strImageFromServer != null && !strImageFromServer.equals("")) {
                    // Ladda ner bärarens bild
                    new DownloadMemberImageTask(ibMemberImage, context).execute(strImageFromServer);
                }
            }
        }

        imgBtnChangeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs when the user confirms a date. The picker's year parameter shadows the
                // field of the same name, hence the explicit ClubMemberGeneralFragment.this.year
                // when storing it back; monthOfYear and dayOfMonth do not clash.
                DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {

                        // Set selected date to TextView
                        try {
                            // The picked values go through a formatted string and are parsed back
                            // with the country-specific format in UTC. That yields midnight UTC of
                            // the chosen day, and adding 15 * 3600 * 1000 = 54,000,000 ms moves
                            // the stored instant to 15:00 UTC of that day.
                            String dateFromDatepicker = Utils.bildStringDateFromPicker(dayOfMonth, monthOfYear, year, context);
                            SimpleDateFormat dateFormat = Utils.getDateFormatByCountryIDByTelephonyManager(context);
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            long dateAsMiliSeconds = dateFormat.parse(dateFromDatepicker).getTime() + 15 * 3600 * 1000;
                            Date gotDate = new Date(dateAsMiliSeconds);

                            // Birthday, the label, the edit flag and the picker's seed date are
                            // updated only after parsing succeeds; a parse failure is logged and
                            // leaves all of them as they were.
                            Utils.memberProfileObject.Birthday = gotDate;
                            tvUserBirthDate.setText(Utils.getDateString(Utils.memberProfileObject.Birthday, context));
                            MemberProfileActivity.profileGeneralWasEdited = true;
                            ClubMemberGeneralFragment.this.year = year;
                            month = monthOfYear;
                            day = dayOfMonth;
                        }catch (Exception e){
                            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION ClubMemberGeneralFragment.imgBtnChangeDate.setOnClickListener: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                };

                // Opens on the last stored or picked date, with month still 0-based as the dialog
                // expects.
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, ondate, year, month, day);
                datePickerDialog.updateDate(year, month, day);
                datePickerDialog.show();
            }
        });
    }

    @Override
    public void onStart() {
        // The setText calls in onActivityCreated fire the text watchers, and validateForm then
        // sets this flag. onActivityCreated runs before onStart, so the flag is cleared on the
        // first start after it to stop merely loaded data from counting as an edit.
        if (clearLoadedEditsOnStart) {
            MemberProfileActivity.profileGeneralWasEdited = false;
            clearLoadedEditsOnStart = false;
        }
        super.onStart();
    }

    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Decodes with Base64.DEFAULT and then as an image. Input that is not valid Base64 throws,
     * which is logged and yields null; bytes that are not a decodable image also come back as null
     * from BitmapFactory.
     */
    private Bitmap stringToBitmap(String bitmapAsString){
        // Decode a Base64 image string
        Bitmap bitmap = null;
        try {
            byte[] bytarray = Base64.decode(bitmapAsString, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytarray, 0, bytarray.length);
        }
        catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION ClubMemberGeneralFragment.stringToBitmap(): " + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Shows a custom dialog with four tap targets, an icon and a label for each of the two
     * sources. Each target starts its action and then dismisses the dialog, so only one picker is
     * launched per tap.
     */
    private void doSelectMemberImage(){
        try {
            // Create a custom Alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.image_selection_dialog_layout, null);
            builder.setView(layout);

            final AlertDialog alert = builder.create();

            alert.show();

            // The view with id btnSelectImageFromGallery is held in takePictureBtn but starts the
            // gallery pick, while btnTakePictureFromCamera, held in selectImageBtn, starts the
            // camera; go by the ids, not the variable names.
            ImageButton takePictureBtn = (ImageButton)layout.findViewById(R.id.btnSelectImageFromGallery);
            takePictureBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    doSelectImage();
                    alert.dismiss();
                }
            });

            ImageButton selectImageBtn = (ImageButton)layout.findViewById(R.id.btnTakePictureFromCamera);
            selectImageBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    doTakePicture();
                    alert.dismiss();
                }
            });

            TextView textViewImageFromGallery = (TextView)layout.findViewById(R.id.textViewImageFromGallery);
            textViewImageFromGallery.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    doSelectImage();
                    alert.dismiss();
                }
            });

            TextView textViewImageFromCamera = (TextView)layout.findViewById(R.id.textViewImageFromCamera);
            textViewImageFromCamera.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    doTakePicture();
                    alert.dismiss();
                }
            });
        }
        catch (Exception e){
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in ClubMemberGeneralFragment.doSelectMemberImage(): " + e.getMessage());
        }
    }

    // Take a photo with camera
    protected void doTakePicture(){
        Utils.saveToLog(LogTypeEnum.DEBUG, "ClubMemberGeneralFragment.doTakePicture()");

        // Devices without a camera only get a toast, and no request is started.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            Toast.makeText(context, getString(R.string.member_profile_image_take_no_camera_on_device), Toast.LENGTH_LONG).show();
        }
        else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The capture is started only if some app can handle ACTION_IMAGE_CAPTURE; otherwise
            // nothing happens and the current picture file is left untouched.
            if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {

                // The existing picture is renamed to a ".back" sibling before the camera
                // overwrites photoFile. onActivityResult renames it back if the capture is not
                // confirmed. After a successful capture the backup file stays where it is.
                String backupPictureFileName = Utils.TripFileBase + "/" + getString(R.string.member_profile_image_name) + ".png" + ".back";
                File fileBackup = new File(backupPictureFileName);

                // Make backup of original photo file
                try {
                    if (photoFile.exists()){
                        photoFile.renameTo(fileBackup);
                    }
                }catch (Exception e){
                    Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in ClubMemberGeneralFragment.doTakePicture(): " + e.getMessage());
                }

                if (photoFile != null) {
                    // EXTRA_OUTPUT makes the camera write the full-size image straight into
                    // photoFile, so the result intent carries no bitmap and onActivityResult reads
                    // the file instead.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        }
    }

    protected void doSelectImage(){
        Utils.saveToLog(LogTypeEnum.DEBUG, "ClubMemberGeneralFragment.doSelectImage()");
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Captured photo
        if (requestCode == REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Read the EXIF orientation of the captured photo
                    ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int rotationAngle = Utils.exifToDegrees(orientation);
                    Matrix matrix = new Matrix();

                    if (orientation != 0) {
                        ibMemberImage.setScaleType(ImageView.ScaleType.MATRIX);   //required
                        // The rotation pivots on the centre of the image currently shown. The same
                        // matrix is then reused in createBitmap, where it rotates the decoded
                        // pixels, so the saved picture comes out upright and the view's matrix is
                        // reset to identity afterwards.
                        matrix.postRotate(rotationAngle, ibMemberImage.getDrawable().getBounds().width() / 2, ibMemberImage.getDrawable().getBounds().height() / 2);
                        ibMemberImage.setImageMatrix(matrix);
                    }

                    bitmapFormemberProfilePicture = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                    bitmapFormemberProfilePicture = Bitmap.createBitmap(bitmapFormemberProfilePicture, 0, 0, bitmapFormemberProfilePicture.getWidth(), bitmapFormemberProfilePicture.getHeight(), matrix, true);
                    ibMemberImage.setImageMatrix(new Matrix());

                    // Resize image
                    bitmapFormemberProfilePicture = Utils.resizeBitmap(bitmapFormemberProfilePicture, ibMemberImage.getWidth(), ibMemberImage.getHeight());

                    ibMemberImage.setImageBitmap(bitmapFormemberProfilePicture);


                    if (bitmapFormemberProfilePicture != null){
                        // The PNG is written first and then read back, so the Picture string
                        // stored in the profile comes from the saved file rather than from the
                        // in-memory bitmap.
                        doSaveMemberImageToFile(bitmapFormemberProfilePicture);

                        Bitmap memberImageFromFile = Utils.readBitmapFromFile(photoFile.getAbsolutePath());
                        if (memberImageFromFile != null){
                            // Update bitmap string on the member profile
                            String bitmapString = Utils.bitmapToString(memberImageFromFile);
                            Utils.memberProfileObject.Picture = bitmapString;
                            MemberProfileActivity.profileGeneralWasEdited = true;
                        }
                    }


                } catch (IOException e) {
                    Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION ClubMemberGeneralFragment.onActivityResult(): " + e.getMessage());
                    e.printStackTrace();
                }
            }
            else {
                // On cancel or failure the partial capture is deleted and the backup renamed back,
                // so the previous picture reappears at the same path. Nothing happens if no backup
                // was made.
                File fileBackup = new File(Utils.TripFileBase + "/" + getString(R.string.member_profile_image_name) + ".png" + ".back");
                if (fileBackup.exists()) {
                    photoFile.delete();
                    fileBackup.renameTo(photoFile);
                }
            }
        }
        // Selected photo
        else if (requestCode == SELECT_PHOTO){
            if(resultCode == Activity.RESULT_OK){
                try {
                    // The picked stream is decoded once and closed straight away; failure to close
                    // it is only printed.
                    final Uri imageUri = data.getData();
                    final InputStream imageStream = context.getContentResolver().openInputStream(imageUri);
                    bitmapFormemberProfilePicture = BitmapFactory.decodeStream(imageStream);
                    try {
                        imageStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Same scaling to the view size as for camera photos. Here the Picture string
                    // is taken from the in-memory bitmap before the PNG is written, the reverse of
                    // the camera path's order.
                    bitmapFormemberProfilePicture = Utils.resizeBitmap(bitmapFormemberProfilePicture, ibMemberImage.getWidth(), ibMemberImage.getHeight());

                    ibMemberImage.setImageBitmap(bitmapFormemberProfilePicture);

                    // Update bitmap string on the member profile
                    String bitmapString = Utils.bitmapToString(bitmapFormemberProfilePicture);
                    Utils.memberProfileObject.Picture = bitmapString;
                    MemberProfileActivity.profileGeneralWasEdited = true;

                    // Save member image to file
                    doSaveMemberImageToFile(bitmapFormemberProfilePicture);

                } catch (FileNotFoundException e) {
                    Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION ClubMemberGeneralFragment onActivityResult() requestCode == SELECT_PHOTO: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    // Save bitmap to file
    private boolean doSaveMemberImageToFile(Bitmap bmp){
        String fullPath = Utils.TripFileBase + "/" + getString(R.string.member_profile_image_name) + ".png";

        boolean result = false;
        try {
            // Save bitmap to file
            result = Utils.saveBitmapToFile(fullPath, bmp);
        }
        catch (Exception e){
            result = false;
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in UserProfileActivity.doSaveMemberImageToFile(): " + e.getMessage());
        }

        return result;
    }

    /**
     * Falls back to the action_default_member_image drawable when no readable PNG exists. Null is
     * returned only if an exception occurs along the way.
     */
    private Bitmap loadMemberImage(){
        Bitmap bitmapFromMemberImageFile = null;
        try {
            String fileName = Utils.TripFileBase + "/" + getString(R.string.member_profile_image_name) + ".png";

            bitmapFromMemberImageFile = Utils.readBitmapFromFile(fileName);

            if (bitmapFromMemberImageFile == null){
                // Use default
                bitmapFromMemberImageFile = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.action_default_member_image);
            }
        }
        catch (Exception e){
            bitmapFromMemberImageFile = null;
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in loadMemberImage.bitmapToString(): " + e.getMessage());
        }

        return bitmapFromMemberImageFile;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The save action only pushes the current field values into the profile object and
        // refreshes the validity flags; returning super's result leaves the item to be handled
        // further.
        if (id == R.id.action_save_member_profile_update) {
            validateForm();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The return value is false only when an exception was caught; validity is reported through
     * the static MEMBER_*_VALID flags on MemberProfileActivity. The edited flag is set up front on
     * every call, including calls that come from loading.
     */
    private boolean validateForm(){
        boolean result = true;

        MemberProfileActivity.profileGeneralWasEdited = true;

        try {
            // Set text on general profile data object
            if (!etUserProfileEMail.getText().toString().equals("") && isValidEmail(etUserProfileEMail.getText().toString())) {
                Utils.memberProfileObject.Email = etUserProfileEMail.getText().toString();
                etUserProfileEMail.setHintTextColor(Color.BLACK);
                etUserProfileEMail.setTextColor(Color.BLACK);
                MemberProfileActivity.MEMBER_EMAIL_VALID = true;
            } else {
                etUserProfileEMail.setHintTextColor(Color.RED);
                MemberProfileActivity.MEMBER_EMAIL_VALID = false;
            }

            // MemberId is copied even when empty; only onFocusChange rejects an empty ID and sets
            // MEMBER_ID_VALID.
            Utils.memberProfileObject.MemberId = etUserProfilePersonalID.getText().toString();

            // Only while the field has focus, so that loading the other fields does not clear it.
            if (etUserHomePhone.hasFocus()) {
                Utils.memberProfileObject.HomePhone = etUserHomePhone.getText().toString();
            }

            if (etUserMobilePhone.getText().toString().equals("")) {
                etUserMobilePhone.setHintTextColor(Color.RED);
                MemberProfileActivity.MEMBER_MOBILE_PHONE_VALID = false;
            } else {
                String cellularPhone = etUserMobilePhone.getText().toString();

                // The stored mobile number is the result of Utils.formatPhoneNumber, not the raw
                // text, while the view keeps what it shows.
                Utils.memberProfileObject.CellularPhone = Utils.formatPhoneNumber(context, cellularPhone);
                etUserMobilePhone.setHintTextColor(Color.BLACK);
                etUserMobilePhone.setTextColor(Color.BLACK);
                MemberProfileActivity.MEMBER_MOBILE_PHONE_VALID = true;
            }

            if (etUserProfileGivenName.getText().toString().equals("")) {
                etUserProfileGivenName.setHintTextColor(Color.RED);
                MemberProfileActivity.MEMBER_FIRST_NAME_VALID = false;
            } else {
                // Each name is copied into the profile only when non-empty, so clearing a field
                // keeps the previous name in the object while its flag becomes false.
                Utils.memberProfileObject.FirstName = etUserProfileGivenName.getText().toString();
                etUserProfileGivenName.setHintTextColor(Color.BLACK);
                etUserProfileGivenName.setTextColor(Color.BLACK);
                MemberProfileActivity.MEMBER_FIRST_NAME_VALID = true;
            }

            if (etUserProfileGivenName.getText().toString().equals("")) {
                etUserProfileGivenName.setHintTextColor(Color.RED);
                MemberProfileActivity.MEMBER_FIRST_NAME_VALID = false;
            } else {
                Utils.memberProfileObject.FirstName = etUserProfileGivenName.getText().toString();
                etUserProfileGivenName.setHintTextColor(Color.BLACK);
                etUserProfileGivenName.setTextColor(Color.BLACK);
                MemberProfileActivity.MEMBER_FIRST_NAME_VALID = true;
            }

            if (etUserProfileLastName.getText().toString().equals("")) {
                etUserProfileLastName.setHintTextColor(Color.RED);
                MemberProfileActivity.MEMBER_LAST_NAME_VALID = false;
            } else {
                Utils.memberProfileObject.FamilyName = etUserProfileLastName.getText().toString();
                etUserProfileLastName.setHintTextColor(Color.BLACK);
                etUserProfileLastName.setTextColor(Color.BLACK);
                MemberProfileActivity.MEMBER_LAST_NAME_VALID = true;
            }
        }
        catch (Exception e){
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION ClubMemberGeneralFragment validateForm() : " + e.getMessage());
            result = false;
        }

        return result;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Runs on both gaining and losing focus, since hasFocus is ignored. It does nothing until
        // a profile object exists, and afterwards checks only the field that changed.
        if (Utils.memberProfileObject == null)
            return;
        int viewId = view.getId();

        if (viewId == R.id.etUserProfilePersonalID) {
            // An empty ID marks MEMBER_ID_VALID false and leaves the previous MemberId in the
            // profile; a non-empty one is copied and marks it true.
            if (etUserProfilePersonalID.getText().toString().equals("")) {
                etUserProfilePersonalID.setHintTextColor(Color.RED);
                MemberProfileActivity.MEMBER_ID_VALID = false;
            } else {
                Utils.memberProfileObject.MemberId = etUserProfilePersonalID.getText().toString();
                etUserProfilePersonalID.setHintTextColor(Color.BLACK);
                etUserProfilePersonalID.setTextColor(Color.BLACK);
                MemberProfileActivity.MEMBER_ID_VALID = true;
            }
        }

        if (viewId == R.id.etUserMobilePhone) {
            if (etUserMobilePhone.getText().toString().equals("")) {
                etUserMobilePhone.setHintTextColor(Color.RED);
                MemberProfileActivity.MEMBER_MOBILE_PHONE_VALID = false;
            } else {
                String cellularPhone = etUserMobilePhone.getText().toString();

                Utils.memberProfileObject.CellularPhone = Utils.formatPhoneNumber(context, cellularPhone);
                etUserMobilePhone.setHintTextColor(Color.BLACK);
                etUserMobilePhone.setTextColor(Color.BLACK);
                MemberProfileActivity.MEMBER_MOBILE_PHONE_VALID = true;
            }
        }

        // Not mandatory
        if (viewId == R.id.etUserHomePhone) {
            String homePhone = etUserHomePhone.getText().toString();
            Utils.memberProfileObject.HomePhone = homePhone;
            etUserHomePhone.setHintTextColor(Color.BLACK);
            etUserHomePhone.setTextColor(Color.BLACK);
            MemberProfileActivity.MEMBER_HOME_PHONE_VALID = true;
        }

        if (viewId == R.id.etUserProfileGivenName) {
            // The name fields follow the same rule as validateForm: empty turns the hint red and
            // clears the flag, non-empty is copied and sets the flag.
            if (etUserProfileGivenName.getText().toString().equals("")) {
                etUserProfileGivenName.setHintTextColor(Color.RED);
                MemberProfileActivity.MEMBER_FIRST_NAME_VALID = false;
            } else {
                Utils.memberProfileObject.FirstName = etUserProfileGivenName.getText().toString();
                etUserProfileGivenName.setHintTextColor(Color.BLACK);
                etUserProfileGivenName.setTextColor(Color.BLACK);
                MemberProfileActivity.MEMBER_FIRST_NAME_VALID = true;
            }
        }


        if (viewId == R.id.etUserProfileLastName) {
            if (etUserProfileLastName.getText().toString().equals("")) {
                etUserProfileLastName.setHintTextColor(Color.RED);
                MemberProfileActivity.MEMBER_LAST_NAME_VALID = false;
            } else {
                Utils.memberProfileObject.FamilyName = etUserProfileLastName.getText().toString();
                etUserProfileLastName.setHintTextColor(Color.BLACK);
                etUserProfileLastName.setTextColor(Color.BLACK);
                MemberProfileActivity.MEMBER_LAST_NAME_VALID = true;
            }
        }

        if (viewId == R.id.etUserProfileEMail) {
            // Same check as in validateForm, so focus changes and typing leave MEMBER_EMAIL_VALID
            // in agreement.
            if (!etUserProfileEMail.getText().toString().equals("") && isValidEmail(etUserProfileEMail.getText().toString())) {
                Utils.memberProfileObject.Email = etUserProfileEMail.getText().toString();
                etUserProfileEMail.setHintTextColor(Color.BLACK);
                etUserProfileEMail.setTextColor(Color.BLACK);
                MemberProfileActivity.MEMBER_EMAIL_VALID = true;
            } else {
                etUserProfileEMail.setHintTextColor(Color.RED);
                MemberProfileActivity.MEMBER_EMAIL_VALID = false;
            }
        }
    }
}
