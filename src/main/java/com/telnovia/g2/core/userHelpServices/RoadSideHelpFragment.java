/*
 * Builds a roadside help request from a free-text message and up to four photos, sends it to the
 * server through the shared message queue, and waits for a result broadcast. Tapping one of four
 * image views records the active slot in imageNumber and opens a gallery-or-camera dialog.
 * onActivityResult then stores a compressed string of the chosen picture in that slot's field and
 * shows a resized copy. The send button wraps the text and the filled slots into one attachments
 * group inside a VehicleMessage, queues it and starts a 70-second timer. The receiver registered
 * in onResume cancels that timer and shows success or failure, while the timeout or the back key
 * replaces the fragment.
 */
package com.telnovia.g2.core.userHelpServices;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import java.util.ArrayList;

/**
 * The four per-slot strings are the only copy of the pictures to send. An empty string marks an
 * unused slot, and that is what both the send check and addFileToRSAttachs test for.
 */
public class RoadSideHelpFragment extends Fragment {

    View view = null;
    TextView tvVehicle = null;
    EditText editMessageText = null;
    ImageView image1th = null;
    ImageView image2th = null;
    ImageView image3th = null;
    ImageView image4th = null;
    Button sendButton = null;

    /**
     * Made visible by sendToServer while a send is pending, and hidden again by the receiver or by
     * the timeout.
     */
    ProgressBar RoadSideHelpProgress = null;
    /**
     * Created in onCreate and started only by sendToServer. It is cancelled by the receiver or by
     * onDestroy.
     */
    private CountDownTimer myServerWaitingTimer = null;
    /**
     * Taken from the container in onCreateView, so dialogs, preference reads and receiver
     * registration all depend on that method having run first.
     */
    private Context context = null;


    /**
     * Request code for the gallery pick; onActivityResult tells it apart from
     * REQUEST_IMAGE_CAPTURE (2).
     */
    private static final int SELECT_PHOTO = 100;
    private static final String FIRST_IMAGE = "FIRST_IMAGE";
    private static final String SECOND_IMAGE = "SECOND_IMAGE";
    private static final String THIRD_IMAGE =  "THIRD_IMAGE";
    private static final String FOURTH_IMAGE = "FOURTH_IMAGE";
    private static final String IMAGE_NUMBER = "IMAGE_NUMBER";
    /**
     * The slot chosen by the last image-view tap. It must stay set until onActivityResult, because
     * the result is routed by this value. An empty value matches no slot, so a picture arriving
     * then is compressed but stored nowhere.
     */
    String imageNumber = "";

    int imageWidth = 300;
    int imageHeight = 300;

    /**
     * Compressed string forms of the full-size pictures, one per slot, filled by
     * setBitmapToImageView and read by the send check and createRRAGroup.
     */
    private String image1thStr = "";
    private String image2thStr = "";
    private String image3thStr = "";
    private String image4thStr = "";

    TextView tvTripSummaryTitle = null;
    ImageView imageAlert = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init the timer that expires when the server does not answer the send
        myServerWaitingTimer = new CountDownTimer(70000, 1000) {

            @Override
            public void onTick(long l) {
            }

            // Runs 70000 ms after start() in sendToServer() unless the receiver or onDestroy()
            // cancels it first.
            // Nothing is done per one-second tick.
            @Override
            public void onFinish() {
                // show message on screen that not got response from the server
                Toast.makeText(context, getString(R.string.message_road_side_error), Toast.LENGTH_LONG).show();
                Utils.saveToLog(LogTypeEnum.DEBUG, "RoadSideHelpFragment.CountDownTimer().onFinish()");
                // Clears the pending-send indicator that sendToServer showed, before the fragment
                // is replaced.
                RoadSideHelpProgress.setVisibility(View.INVISIBLE);

                // the server did not respond, leave the fragment
                finish();
            }
        };

        // log fragment creation
        Utils.saveToLog(LogTypeEnum.DEBUG, "RoadSideHelpFragment.onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated root is kept in the view field because onActivityCreated looks up every
        // child view through it.
        view = inflater.inflate(R.layout.roadside_help_fragment, container, false);

        // in order the onKeyListener will work the view must be in focus
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        // The back key leaves through finish(), which swaps in placeholder 8, instead of the
        // default back handling. Returning true consumes the event, and other keys fall through.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                    return true;
                }
                return false;
            }
        });

        // The context comes from the container view and is reused by every later method, including
        // the timer callback and the receiver registration.
        context = container.getContext();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both header views must be bound before setTripHeader runs, because it writes to them.
        imageAlert = (ImageView) view.findViewById(R.id.imageAlert);
        tvTripSummaryTitle = (TextView) view.findViewById(R.id.tvTripSummaryTitle);

        setTripHeader();

        sendButton = (Button) view.findViewById(R.id.sendButton);
        RoadSideHelpProgress = (ProgressBar) view.findViewById(R.id.ProgressBar);

        // Loads the profile of the current vehicle, keyed by the KEY_CURRENT_GID preference with
        // an empty default. Its return value is not used here; setTripHeader loads it again for
        // the header.
        VehicleProfileDAO.loadSingleVehicleProfileFromDB(Utils.getPreferences_String(context, "KEY_CURRENT_GID", ""), null, null, context);

        editMessageText = (EditText) view.findViewById(R.id.editMessageText);

        // Each of the four image views only sets imageNumber to its slot and opens the source
        // dialog; the picture itself arrives later in onActivityResult.
        image1th = (ImageView) view.findViewById(R.id.image1th);
        image1th.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageNumber = FIRST_IMAGE;
                doSelectMemberImage();
            }
        });

        image2th = (ImageView) view.findViewById(R.id.image2th);
        image2th.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageNumber = SECOND_IMAGE;
                doSelectMemberImage();
            }
        });

        image3th = (ImageView) view.findViewById(R.id.image3th);
        image3th.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageNumber = THIRD_IMAGE;
                doSelectMemberImage();
            }
        });

        image4th = (ImageView) view.findViewById(R.id.image4th);
        image4th.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageNumber = FOURTH_IMAGE;
                doSelectMemberImage();
            }
        });



        // Sending needs the message text or at least one picture, otherwise an error dialog is
        // shown. Utils.isCarEmpty must also return false, or nothing is sent and this method shows
        // no message.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // if all edit fields are empty
                if (editMessageText.getText().toString().equals("")
                        && image1thStr.equals("")
                        && image2thStr.equals("")
                        && image3thStr.equals("")
                        && image4thStr.equals("")) {
                    // all fields are empty message
                    Utils.showErrorDialog(context,
                            getString(R.string.common_missing_info_title),
                            getString(R.string.roadside_help_missing_info_msg));

                } else if (!Utils.isCarEmpty(v.getContext())) {
                    // wrap the single group in an array for sending

                    ArrayList<RoadsideRecordAttachmentsGroup> rrags = new ArrayList<>();
                    // The group always gets the Help type, so even a text-only request produces
                    // exactly one group.
                    RoadsideRecordAttachmentsGroup rrag = createRRAGroup();

                    if (rrags != null && rrag != null) {
                        rrags.add(rrag);
                        // For example, text plus two pictures gives an array of one group holding
                        // a Description and two attachments.
                        RoadsideRecordAttachmentsGroup[] rragsA = rrags.toArray(new RoadsideRecordAttachmentsGroup[rrags.size()]);

                        // send the object to the server
                        sendToServer(rragsA);
                    }
                }
            }
        });
    }

    /**
     * The four slot strings pass in order through addFileToRSAttachs, which creates the list at
     * the first filled slot and appends later ones, so empty slots leave no gaps. For example, if
     * only slots two and four are filled, the attachments are named image2th and image4th. Any
     * exception is logged, and the partly filled group is still returned.
     */
    private RoadsideRecordAttachmentsGroup createRRAGroup() {
        ArrayList<RoadsideRecordAttachments> listOfRoadsideRecordAttachments;
        String messText;
        RoadsideRecordAttachmentsGroup rag = new RoadsideRecordAttachmentsGroup();
        try {

            rag.RoadsideRecordAttachmentGroupTypeID = DbEnums.DbEnumRoadsideRecordAttachmentGroupType.Help.getNumVal();

            listOfRoadsideRecordAttachments = addFileToRSAttachs(null, "image1th", image1thStr, DbEnums.RoadsideRecordAttachmentType.Help);
            listOfRoadsideRecordAttachments = addFileToRSAttachs(listOfRoadsideRecordAttachments, "image2th", image2thStr, DbEnums.RoadsideRecordAttachmentType.Help);
            listOfRoadsideRecordAttachments = addFileToRSAttachs(listOfRoadsideRecordAttachments, "image3th", image3thStr, DbEnums.RoadsideRecordAttachmentType.Help);
            listOfRoadsideRecordAttachments = addFileToRSAttachs(listOfRoadsideRecordAttachments, "image4th", image4thStr, DbEnums.RoadsideRecordAttachmentType.Help);

            messText = editMessageText.getText().toString();
            // Description stays unset when the text is empty, so a photos-only request carries no
            // description.
            if (!UtilsCommon.isEmpty(messText))
                rag.Description = messText;

            // The attachment array is left unset when no slot was filled, so a text-only request
            // sends no attachments.
            if (listOfRoadsideRecordAttachments != null && !listOfRoadsideRecordAttachments.isEmpty()) {
                rag.RoadsideRcdAttachs = listOfRoadsideRecordAttachments.toArray(new RoadsideRecordAttachments[listOfRoadsideRecordAttachments.size()]);
            }

        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in " + "RoadsideRecordAttachmentsGroup " + e.getMessage());
        }

        return rag;
    }

    /**
     * Returns the list it was given. A new list is created only when the input was null and
     * fileContent is non-empty, so with empty content the input comes back unchanged, possibly
     * null. Each attachment wraps a MemberFiles holding the content string, the slot name as file
     * name, the current member ID and the Image file type.
     */
    private ArrayList<RoadsideRecordAttachments> addFileToRSAttachs(ArrayList<RoadsideRecordAttachments> list, String fileName, String fileContent, DbEnums.RoadsideRecordAttachmentType attType) {
        RoadsideRecordAttachments attachment;
        MemberFiles memberFile;

        if (!UtilsCommon.isEmpty(fileContent)) {
            attachment = new RoadsideRecordAttachments();
            memberFile = new MemberFiles();
            memberFile.Contents = fileContent;
            memberFile.FileExt = "image/png";
            memberFile.FileName = fileName;
            // The member ID comes from the static profile in Utils, so that profile must be loaded
            // before a send.
            memberFile.MemberID = Utils.memberProfileObject.ID;
            memberFile.FileTypeId = DbEnums.DbEnumsFileTypes.Image.getNumVal();

            attachment.RoadsideRcdAttach = memberFile;
            attachment.RoadsideRecordAttachmentTypeID = attType.getNumVal();
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(attachment);
        }
        return list;
    }

    /**
     * Serialises the VehicleMessage to JSON and hands it to the shared queue under the
     * VEHICLE_MESSAGE_GSON key. The queue element carries the attachments request type and the
     * result action that the receiver listens for. The queue does the sending, so this method
     * returns at once, and the outcome only arrives as a broadcast.
     */
    private void sendToServer(RoadsideRecordAttachmentsGroup[] rrags) {
        Gson gson;
        VehicleMessage vm;
        String gsonAddVehicleProfile;
        Bundle senderQueueBundle;

        try {
            Utils.saveToLog(LogTypeEnum.DEBUG, "Starting RoadSideHelpFragment.sendToServer()");

            // show a progress bar as the sending to the server start
            RoadSideHelpProgress.setVisibility(View.VISIBLE);

            gson = new Gson();

            // A failure to get the location is caught separately, so the message still goes out
            // without a GpsLocation.
            vm = getVehicleMessage(rrags, context);
            try {
                GPSLocation gpsLocation = new GPSLocation(context, false);
                vm.GpsLocation = gpsLocation.getLocationString();
            } catch (Exception e) {
                // not getting location not important
                e.printStackTrace();
            }


            gsonAddVehicleProfile = gson.toJson(vm);

            senderQueueBundle = new Bundle();
            senderQueueBundle.putString("VEHICLE_MESSAGE_GSON", gsonAddVehicleProfile);

            // initMessagesQueue if needed and adding queue element into the income list
            MainMessagesQueue.initIfNeedAndAddQueueElement(new QueueElementObject(RequestType.SEND_ROADSIDE_RECORD_ATTACHMENTS, RequestAction.QUEUE_ACTION_ROADSIDE_RECORD_ATTACHMENTS_RESULT, senderQueueBundle), context);

            // Starting the timer after queuing bounds the wait for the result broadcast to 70
            // seconds from the moment the element was added.
            if (myServerWaitingTimer != null)
                myServerWaitingTimer.start();

        } catch (Exception ex) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in RoadSideHelpFragment.sendToServer(): " + ex.getMessage());
        }
    }


    /**
     * select an image from gallery or camera
     */
    private void doSelectMemberImage() {

        AlertDialog.Builder dialog = null;
        LayoutInflater inflater = null;
        View dialogView = null;
        AlertDialog alert;
        ImageButton btnSelectImageFromGallery = null;
        ImageButton btnTakePictureFromCamera = null;
        TextView textViewImageFromGallery = null;
        TextView textViewImageFromCamera = null;

        try {
            // Builds the dialog from image_selection_dialog_layout. The icon and the label of each
            // choice start the same action, and each dismisses the dialog after launching the
            // activity.
            dialog = new AlertDialog.Builder(context);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = inflater.inflate(R.layout.image_selection_dialog_layout, null);

            dialog.setView(dialogView);
            // alert is assigned only once, which lets the anonymous click handlers below capture
            // it.
            alert = dialog.create();
            alert.show();

            btnSelectImageFromGallery = (ImageButton) dialogView.findViewById(R.id.btnSelectImageFromGallery);
            btnSelectImageFromGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSelectImage();
                    alert.dismiss();
                }
            });

            btnTakePictureFromCamera = (ImageButton) dialogView.findViewById(R.id.btnTakePictureFromCamera);
            btnTakePictureFromCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doTakePicture();
                    alert.dismiss();
                }
            });

            textViewImageFromGallery = (TextView) dialogView.findViewById(R.id.textViewImageFromGallery);
            textViewImageFromGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSelectImage();
                    alert.dismiss();
                }
            });

            textViewImageFromCamera = (TextView) dialogView.findViewById(R.id.textViewImageFromCamera);
            textViewImageFromCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doTakePicture();
                    alert.dismiss();
                }
            });
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in RoadSideHelpFragment.doSelectMemberImage(): " + e.getMessage());
        }
    }

    /**
     * Request code for the camera; onActivityResult tells it apart from SELECT_PHOTO (100).
     */
    static final int REQUEST_IMAGE_CAPTURE = 2;

    /**
     * Checks for a camera feature first and shows a toast if there is none. The capture starts
     * only when some activity handles ACTION_IMAGE_CAPTURE and Utils.getOutputMediaFile returns a
     * file; otherwise nothing happens. onActivityResult reads the picture back from image.png
     * under Utils.ImagesFileBase, not from the result Intent.
     */
    protected void doTakePicture() {
        Intent takePictureIntent;
        File photoFile;
        PackageManager pm;

        Utils.saveToLog(LogTypeEnum.DEBUG, "RoadSideHelpFragment.doTakePicture()");
        try {
            pm = context.getPackageManager();
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Toast.makeText(context, getString(R.string.member_profile_image_take_no_camera_on_device), Toast.LENGTH_LONG).show();
                return;
            }
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                photoFile = Utils.getOutputMediaFile();
                if (photoFile != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in RoadSideHelpFragment.doTakePicture(): " + e.getMessage());
        }
    }

    /**
     * Lets any activity that can pick an image return a content URI, which onActivityResult
     * receives under SELECT_PHOTO.
     */
    protected void doSelectImage() {
        Intent photoPickerIntent;

        Utils.saveToLog(LogTypeEnum.DEBUG, "RoadSideHelpFragment.doSelectImage()");
        photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    /**
     * Saves a bitmap as imageNumber plus .png inside the per-vehicle directory that FileSystem
     * keeps for the KEY_CURRENT_GID value. For example, with slot SECOND_IMAGE the file is
     * SECOND_IMAGE.png. Returns false when saving fails or any step throws.
     */
    public boolean doSaveCarImageToFile(Bitmap carBitmap, String fileType) {
        FileSystem fileSystem = null;
        String fileName = "";
        String vin = "";
        boolean isSaved = false;

        try {
            fileSystem = new FileSystem(context);
            // The root path must be initialised before the vehicle directory is set and read from.
            fileSystem.initRootPath();

            vin = Utils.getPreferences_String(context, "KEY_CURRENT_GID", "");
            fileSystem.setDirectoryForVin(vin);

            fileName = fileSystem.getVINDirectory(vin).getPath() + "/" + this.imageNumber + ".png";
            isSaved = Utils.saveBitmapToFile(fileName, carBitmap);
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in RoadSideHelpFragment.doSaveCarImageToFile(): " + e.getMessage());
        }
        return isSaved;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored, and a result other than RESULT_OK in either case leaves
        // the slot unchanged.
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The camera picture is decoded from the file at ARGB_8888 and handed over
                        // in full for compression. The file is deleted afterwards, so the exists
                        // check cannot find an old picture on a later capture.
                        File photoLocation = new File(Utils.ImagesFileBase, "image.png");
                        if (photoLocation != null && photoLocation.exists()) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            Bitmap imageBitmap = BitmapFactory.decodeFile(photoLocation.getAbsolutePath(), options);
                            // All four slots use image1th's current width and height, so every
                            // thumbnail is sized to that view's laid-out size.
                            Bitmap smallImage = Utils.resizeBitmap(imageBitmap, image1th.getWidth(), image1th.getHeight());
                            setBitmapToImageView(imageNumber, smallImage, imageBitmap);
                            photoLocation.delete();
                        } else {
                            Utils.saveToLog(LogTypeEnum.DEBUG, "RoadSideHelpFragment.onActivityResult() REQUEST_IMAGE_CAPTURE: photoPath is null");
                        }
                    } catch (Exception e) {
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in RoadSideHelpFragment.onActivityResult() REQUEST_IMAGE_CAPTURE: " + e.getMessage());
                    }
                }
                break;
            case SELECT_PHOTO: //gallery image is selected
                if (resultCode == Activity.RESULT_OK) {
                    InputStream imageStream;
                    try {
                        // The gallery returns a content URI that is opened through the content
                        // resolver. decodeStream reads the whole stream before it is closed.
                        Uri selectedImage = data.getData();
                        imageStream = context.getContentResolver().openInputStream(selectedImage);
                        Bitmap imageBitmap = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();

                        // fullImage is a copy of the original image, its string format is sent
                        // smallImage is resized to the image view size in order to show it
                        Bitmap fullImage = imageBitmap.copy(imageBitmap.getConfig(), true);
                        Bitmap smallImage = Utils.resizeBitmap(imageBitmap, image1th.getWidth(), image1th.getHeight());
                        setBitmapToImageView(imageNumber, smallImage, fullImage);

                    } catch (Exception e) {
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in RoadSideHelpFragment.onActivityResult() Activity.RESULT_OK: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Stores the compressed string of the full image and shows the small image in the selected image view
     */
    private void setBitmapToImageView(String imageNumber, Bitmap smallImage, Bitmap imageBitmap) {
        String imageStr;
        // The string is made from the full bitmap, so the sent data keeps full resolution while
        // the view only shows the thumbnail. It is computed before the slot is matched.
        imageStr = Utils.bitmapToStringWithCompression(imageBitmap);
        if (imageNumber.equals(FIRST_IMAGE)) {
            image1thStr = imageStr;
            image1th.setImageBitmap(smallImage);
        } else if (imageNumber.equals(SECOND_IMAGE)) {
            image2thStr = imageStr;
            image2th.setImageBitmap(smallImage);
        } else if (imageNumber.equals(THIRD_IMAGE)) {
            image3thStr = imageStr;
            image3th.setImageBitmap(smallImage);
        } else if (imageNumber.equals(FOURTH_IMAGE)) {
            image4thStr = imageStr;
            image4th.setImageBitmap(smallImage);
        }
    }

    /**
     * Builds a ROAD_SIDE_HELP message with the member ID, the current vehicle GID from preferences
     * and the groups array as customObject, which Gson later serialises inside the message. On an
     * exception the message is returned with whatever fields were already set.
     */
    private VehicleMessage getVehicleMessage(RoadsideRecordAttachmentsGroup[] rrags, Context context) {
        VehicleMessage vm = new VehicleMessage(MessageDataType.ROAD_SIDE_HELP);

        try {
            vm.uID = Utils.memberProfileObject.ID;
            vm.VehicleID = Utils.getPreferences_String(this.context, "KEY_CURRENT_GID", "");
            vm.customObject = rrags;
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in RoadSideHelpFragment.getVehicleMessage(): " + e.getMessage());
        }

        return vm;
    }

    @Override
    public void onResume() {
        super.onResume();

        // register receiver when the fragment onResume() called
        IntentFilter intentFilter = new IntentFilter(RequestAction.QUEUE_ACTION_ROADSIDE_RECORD_ATTACHMENTS_RESULT.toString());
        // The receiver is registered in onResume and unregistered in onPause, so a result
        // broadcast that arrives while the fragment is paused is not received here. The timer
        // keeps running until it finishes or onDestroy cancels it.
        context.registerReceiver(myReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.saveToLog(LogTypeEnum.DEBUG, "MainActivity.onPause()");
        try {
            if (myReceiver != null) {
                // The try catches the IllegalArgumentException that unregisterReceiver throws for
                // a receiver that is not registered.
                context.unregisterReceiver(myReceiver);
            }
        } catch (Exception e) {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "Exception in RoadSideHelpFragment.getVehicleMessage(): " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the screen is gone, so a late timeout must not run on the detached fragment
        if (myServerWaitingTimer != null)
            myServerWaitingTimer.cancel();
    }

    /**
     * Exit from the fragment
     */
    private void finish() {
        // Replaces whatever is in R.id.container with MainActivity's placeholder for index 8,
        // without adding to the back stack. getActivity() must return an activity, so this only
        // works while the fragment is attached.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container,
                        MainActivity.PlaceholderFragment.newInstance(8)).commit();
    }

    /**
     * Cancels the timeout on any broadcast it receives, then checks that the action matches before
     * reading the result. QUEUE_MESSAGE_RESULT defaults to false, so a missing extra counts as
     * failure. Unlike the timeout, this path does not leave the fragment.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // as got result from the server cancel the server waiting timer
            if (myServerWaitingTimer != null)
                myServerWaitingTimer.cancel();

            String action = intent.getAction();

            if (action != null && action.equals(RequestAction.QUEUE_ACTION_ROADSIDE_RECORD_ATTACHMENTS_RESULT.toString())) {

                boolean messageResult = intent.getBooleanExtra("QUEUE_MESSAGE_RESULT", false);

                if (messageResult == true) {
                    Toast.makeText(context, getString(R.string.message_road_side_ok), Toast.LENGTH_LONG).show();
                    RoadSideHelpProgress.setVisibility(View.GONE);
                } else {
                    Toast.makeText(context, getString(R.string.message_road_side_error), Toast.LENGTH_LONG).show();
                    RoadSideHelpProgress.setVisibility(View.GONE);
                }

                Utils.saveToLog(LogTypeEnum.DEBUG, "RoadSideHelpFragment.BroadcastReceiver(): QUEUE_MESSAGE_RESULT: " + messageResult);
            }
        }
    }

    /**
     * The same instance is registered in onResume and unregistered in onPause, so registration and
     * removal refer to one object.
     */
    private MyReceiver myReceiver = new MyReceiver();

    /**
     * Fills the header with OEM, model and licence plate joined by single spaces. A non-negative
     * first trip result selects a generated alert image, and a negative one the trip_end drawable.
     * If no profile is stored for the current GID, both header views keep what the layout defines.
     */
    private void setTripHeader() {
        String gid = Utils.getPreferences_String(context, "KEY_CURRENT_GID", "");
        VehicleProfile vp = VehicleProfileDAO.loadSingleVehicleProfileFromDB(gid, null, null, context);
        if (vp != null) {
            String vehicle = vp.OEM + " " + vp.Model + " " + vp.LicensePlate;
            tvTripSummaryTitle.setText(vehicle);

            int firstTripResult = MainActivity.getFirstTripResult();
            if (firstTripResult >= 0) {
                imageAlert.setImageBitmap(Utils.createAlertImage(TripResult.from(firstTripResult), context));
            } else {
                imageAlert.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.trip_end));
            }
        }
    }
}
