/*
 * Shows a member card screen: club contact details, the member's name and statistics, a details
 * block, the club logo and a profile picture, all read from static data held on Utils.
 * onCreateView inflates the layout, finds the views and fills them through helper methods that
 * format the shared Utils.memberProfileObject and Utils.clubInfoForMember. The statistic views
 * must be found before getMemberInfo runs, because it writes to them. Tapping the picture opens a
 * chooser dialog that starts a gallery pick or a camera capture with startActivityForResult.
 * onActivityResult then decodes, resizes, shows, saves and Base64-encodes the chosen image back
 * onto the member profile. The camera path writes into photoFile, whose path is set in
 * onActivityCreated, and keeps a ".back" copy of the old picture so a cancelled capture can
 * restore it.
 */
package com.telnovia.g2.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.utils.DownloadImageTask;
import com.telnovia.g2.core.utils.DownloadMemberImageTask;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.utilsCommon.UtilsCommon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

public class MemberCardFragment extends Fragment
{
	View clubInfoView = null;

	/**
	 * Set from getActivity() in onCreate and used for dialogs, toasts, intents and the content
	 * resolver, so it is null until onCreate has run.
	 */
	Context context = null;
	Button sendAcknowledgeButton;
	TextView tvClubInfoData = null;
	TextView tvMemberName = null;
	TextView tvMemberInfo = null;
	
	ImageView imageViewLogo = null;

	TextView tvStatisticHeaderMemberLevelVal = null;
	TextView tvStatisticHeaderLastASCVal = null;
	TextView tvStatisticHeaderSinceVal = null;
	ImageView ibMemberImage = null;

	/**
	 * Holds the most recent profile picture from the camera or gallery after resizing; each
	 * successful result overwrites it.
	 */
	Bitmap bitmapFormemberProfilePicture = null;

	int imageWidth = 300;
	int imageHeight = 300;

	/**
	 * Set in onActivityCreated and read by doTakePicture and onActivityResult, so both rely on
	 * that callback having run before a capture starts.
	 */
	private File photoFile = null;
    /**
     * onCreateView, doTakePicture, doSaveMemberImageToFile and loadMemberImage each rebuild this
     * same path from Utils.TripFileBase and the member_profile_image_name string, so all of them
     * must stay in step. Appending ".back" gives the name of the backup of the previous picture.
     */
    private String originalMemberProfilePictureFileName = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.context = getActivity();
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The picture path is the base folder, a slash, the resource name and ".png"; the camera
        // capture is written to this file and read back from it.
        originalMemberProfilePictureFileName = Utils.TripFileBase + "/" + getString(R.string.member_profile_image_name) + ".png";
        photoFile = new File(originalMemberProfilePictureFileName);
    }

	@Override
	public void onResume()
	{
		super.onResume();

		Utils.saveToLog(LogTypeEnum.DEBUG, "MemberCardFragment.onResume()");
	}

	@Override
	public void onPause()
	{
		super.onPause();

		Utils.saveToLog(LogTypeEnum.DEBUG, "MemberCardFragment.onPause()");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Passing false for attachToRoot uses the container only for layout parameters; the
		// fragment manager attaches the returned view itself.
		clubInfoView = inflater.inflate(R.layout.member_card_layout, container, false);

		if(clubInfoView != null)
		{
			tvClubInfoData = (TextView)clubInfoView.findViewById(R.id.tvClubInfoData);
			tvMemberName = (TextView)clubInfoView.findViewById(R.id.tvMemberName);
			tvMemberInfo = (TextView)clubInfoView.findViewById(R.id.tvMemberInfo);
			
			imageViewLogo = (ImageView)clubInfoView.findViewById(R.id.imageViewLogo);
			
			// The logo needs only imageViewLogo, which is found just above, so it can load before
			// the text fields are filled.
			doLoadClubLogo();

			sendAcknowledgeButton = (Button)clubInfoView.findViewById(R.id.sendAcknowledgeButton);
			// Opens MainActivity with the START_ACKNOWLEDGE extra set to true; if starting it
			// throws, the error is logged and the card stays on screen.
			sendAcknowledgeButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v) {
					try
					{
		                Intent intent = new Intent(context, MainActivity.class);
						intent.putExtra("START_ACKNOWLEDGE", true);
						context.startActivity(intent);
					}
					catch (Exception e)
					{
						e.printStackTrace();

						Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in  MemberCardFragment send Acknowledge: " + e.getMessage());
					}
				}
			});

			// These three views must be found before getMemberInfo is called below, because that
			// method sets their text as a side effect while building the name string.
			tvStatisticHeaderSinceVal = (TextView) clubInfoView.findViewById(R.id.tvStatisticHeaderSinceVal);
			tvStatisticHeaderMemberLevelVal = (TextView) clubInfoView.findViewById(R.id.tvStatisticHeaderMemberLevelVal);
			tvStatisticHeaderLastASCVal = (TextView) clubInfoView.findViewById(R.id.tvStatisticHeaderLastASCVal);

			// The texts are set only here, so club or member data that arrives later is not shown
			// until the view is created again.
			tvClubInfoData.setText(getClubInfo());
			tvMemberName.setText(getMemberInfo());
			tvMemberInfo.setText(getMemberInfoDetails());
			
			// Registering a listener makes the root view clickable, so taps on empty areas are
			// consumed here instead of reaching views behind the fragment.
			clubInfoView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			// check if user has selected an image at user profiles
			ibMemberImage = (ImageView)clubInfoView.findViewById(R.id.ibMemberImage);

			ibMemberImage.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					doSelectMemberImage();
				}
			});

			// A locally saved picture takes precedence over the remote one; the download is
			// started only when no saved file exists.
			String fn = Utils.TripFileBase + "/" + getString(R.string.member_profile_image_name) + ".png";
            File f = new File(fn);

            if (f != null && (f.exists()))
            {
                Bitmap b = Utils.readBitmapFromFile(fn);

                if (b != null)
                {
                    try
                    {
                        ibMemberImage.setImageBitmap(b);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION ClubMemberGeneralFragment.onActivityCreated() setImageBitmap: " + e.getMessage());
                    }
                }
            }
            else
            {
                // The profile's Picture value is handed to DownloadMemberImageTask as a URL, and
                // only when it is neither null nor empty; otherwise the layout's default image
                // stays.
                String memberImgUrl = Utils.memberProfileObject.Picture;
                if (memberImgUrl != null && !memberImgUrl.equals(""))
                {
                    //---download the image by passing in the URL---
                    new DownloadMemberImageTask(ibMemberImage, context).execute(memberImgUrl);
                }
            }
		}

		return clubInfoView;
	}
	
	private void doLoadClubLogo()
	{
		// Utils.CLUB_LOGO_BITMAP acts as a shared cache. Once a file read fills it, later calls
		// show the cached bitmap without touching the disk.
		if(Utils.CLUB_LOGO_BITMAP == null)
		{
			FileSystem fs = new FileSystem(context);
			fs.initRootPath();
			String path = fs.getRootPathTelnovia();
			
			// The file name is appended directly to the root path, so that path must already end
			// with a separator for the file to be found.
			String clubLogoFilePath = path + "ClubLogo.png";
			
			File f  = new File(clubLogoFilePath);
			if(f != null && f.exists())
			{
				Bitmap b = Utils.readBitmapFromFile(clubLogoFilePath);
				
				if(b != null)
				{
					imageViewLogo.setImageBitmap(b);
					Utils.CLUB_LOGO_BITMAP = b;
				}
			}
			else
			{
				// When the club record names a logo, the placeholder drawable is shown first and
				// DownloadImageTask is then started with the view and the logo value. The cache
				// passed in is still null in this branch.
				if(Utils.clubInfoForMember != null && !UtilsCommon.isEmpty(Utils.clubInfoForMember.ClubLogo))
				{
					imageViewLogo.setImageResource(R.drawable.club_logo);
					new DownloadImageTask(imageViewLogo, "ClubLogo", Utils.CLUB_LOGO_BITMAP, context).execute(Utils.clubInfoForMember.ClubLogo);
				}
				else
				{
					imageViewLogo.setImageResource(R.drawable.club_logo);
				}
			}
		}
		else
		{
			imageViewLogo.setImageBitmap(Utils.CLUB_LOGO_BITMAP);
		}
	}

	/**
	 * Returns the first and family names joined by a space, with a null part replaced by an empty
	 * string; for example, a null first name and "Smith" give " Smith". It also fills the three
	 * statistic views. Any exception is logged and yields an empty string.
	 */
	private String getMemberInfo()
	{
		String sMemberInfo = "";

		try
		{
			if (Utils.memberProfileObject != null)
			{
				String firstName = Utils.memberProfileObject.FirstName;
				String familyName = Utils.memberProfileObject.FamilyName;

				sMemberInfo = (Utils.memberProfileObject.FirstName != null ? Utils.memberProfileObject.FirstName : "") + " "
						+ (Utils.memberProfileObject.FamilyName != null ? Utils.memberProfileObject.FamilyName : "");

				if (Utils.memberProfileObject.MemberFromDate != null)
				{
					// Days are the elapsed milliseconds divided by 86,400,000 with integer
					// truncation, so 36 hours gives 1. A date in the future gives a negative
					// count.
					long diff = System.currentTimeMillis() - Utils.memberProfileObject.MemberFromDate.getTime();
					long daysInterval = diff / (1000 * 60 * 60 * 24);

					tvStatisticHeaderSinceVal.setText(Long.toString(daysInterval));
				}
				else
				{
					tvStatisticHeaderSinceVal.setText("N/A");
				}

				// The level ID is mapped to text by getMembershipLevelDescription; an unlisted ID
				// yields the empty string passed through Utils.replaceNullString.
				tvStatisticHeaderMemberLevelVal.setText(getMembershipLevelDescription(Utils.memberProfileObject.MembershipLevelID));

				if (Utils.memberProfileObject.LastASKDate != null)
				{
					long diff = System.currentTimeMillis() - Utils.memberProfileObject.LastASKDate.getTime();
					long daysInterval = diff / (1000 * 60 * 60 * 24);

					tvStatisticHeaderLastASCVal.setText(Long.toString(daysInterval));
				}
				else
				{
					tvStatisticHeaderLastASCVal.setText("N/A");
				}
			}
		}
		catch (Exception e)
		{
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in MemberCardFragment.getMemberInfo(): " + e.getMessage());

			sMemberInfo = "";
		}

		return sMemberInfo;
	}

	/**
	 * Formats a date through Utils.bildStringDateFromPicker. A null date makes Calendar.setTime
	 * throw, and the catch then returns the common_na text instead.
	 */
	private String parseDate(Date dateToParse)
	{
		String date = "";

		try
		{
			// convert date
			Calendar c = Calendar.getInstance();
			c.setTime(dateToParse);

			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			// The month is made 1-based and then passed as month - 1, so the helper receives the
			// zero-based Calendar month; for example, March arrives as 2.
			month = month + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);

			date = Utils.bildStringDateFromPicker(day, month - 1, year, context);
		}
		catch (Exception e)
		{
			date = getString(R.string.common_na);
		}

		return date;
	}

	/**
	 * Builds five lines, each ending in a newline: member-from date, accepted-terms date, stage,
	 * retention status and stage in club. If any step throws, the whole text is discarded and an
	 * empty string is returned.
	 */
	private String getMemberInfoDetails()
	{
		String str = "";

		try
		{
			if (Utils.memberProfileObject != null)
			{
				String memberFromStr = getString(R.string.member_card_member_details_member_from) + ": " + parseDate(Utils.memberProfileObject.RegisterDate);
				str += memberFromStr + "\n";

				String acceptedStr = getString(R.string.member_card_member_details_accepted_terms_date) + ": "
						+ parseDate(Utils.memberProfileObject.AcceptedAppTermOfUseDate);
				str += acceptedStr + "\n";

				String memberStageStr = getString(R.string.member_card_member_details_member_stage) + ": " + getMemberStageDescription(Utils.memberProfileObject.StageID);
				str += memberStageStr + "\n";

				String retentionStatusStr = getString(R.string.member_card_member_details_retention_status) + ": "
						+ getMemberRetentionStatusDescription(Utils.memberProfileObject.RetentionStatusID);
				str += retentionStatusStr + "\n";

				String stageInClub = "";

				if(Utils.memberProfileObject.MembershipStageByClubDisplayName != null && !Utils.memberProfileObject.MembershipStageByClubDisplayName.equals(""))
				{
					stageInClub = Utils.memberProfileObject.MembershipStageByClubDisplayName;
				}
				else
				{
					stageInClub = getString(R.string.common_na);
				}

				String stageInClubSince = "";
				// The "since" suffix is added only when a stage name was found. A stage name that
				// equals the common_na text is treated the same as a missing one.
				if(!stageInClub.equals(getString(R.string.common_na)))
				{
					if(Utils.memberProfileObject.MembershipStageByClubSince != null && !Utils.memberProfileObject.MembershipStageByClubSince.equals(""))
					{
						stageInClubSince = " (" + getString(R.string.common_since) + " " + parseDate(Utils.memberProfileObject.MembershipStageByClubSince) + ")";
					}
				}

				String stageByClubStr = getString(R.string.member_card_member_details_stage_in_club) + ": " + stageInClub + stageInClubSince;
				str += stageByClubStr + "\n";
			}
		}
		catch (Exception e)
		{
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in MemberCardFragment.getMemberInfo(): " + e.getMessage());
			str = "";
		}

		return str;
	}

	/**
	 * Maps stage IDs 1 to 4 to string resources. Any other ID leaves the empty string, which is
	 * passed through Utils.replaceNullString.
	 */
	private String getMemberStageDescription(int stageID)
	{
		String stageDescription = "";

		switch (stageID)
		{
		case 1:
			stageDescription = getString(R.string.member_card_member_stage_prospect);
			break;
		case 2:
			stageDescription = getString(R.string.member_card_member_stage_member);
			break;
		case 3:
			stageDescription = getString(R.string.member_card_member_stage_archive);
			break;
		case 4:
			stageDescription = getString(R.string.member_card_member_stage_registerfromapp);
			break;
		}

		return Utils.replaceNullString(context, stageDescription);
	}

	/**
	 * Maps membership level IDs 1 to 6 to string resources. Any other ID leaves the empty string,
	 * which is passed through Utils.replaceNullString.
	 */
	private String getMembershipLevelDescription(int membershipLevel)
	{
		String membershipDescription = "";

		switch (membershipLevel)
		{
		case 1:
			membershipDescription = getString(R.string.member_card_membership_level_customer);
			break;
		case 2:
			membershipDescription = getString(R.string.member_card_membership_level_bronze);
			break;
		case 3:
			membershipDescription = getString(R.string.member_card_membership_level_silver);
			break;
		case 4:
			membershipDescription = getString(R.string.member_card_membership_level_gold);
			break;
		case 5:
			membershipDescription = getString(R.string.member_card_membership_level_platinum);
			break;
		case 6:
			membershipDescription = getString(R.string.member_card_membership_level_archive);
			break;
		}

		return Utils.replaceNullString(context, membershipDescription);
	}

	/**
	 * Replaces the activity's container with MainActivity.PlaceholderFragment.newInstance(8);
	 * getActivity() must be non-null, so the fragment has to be attached when this is called.
	 */
	private void finish()
	{
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, MainActivity.PlaceholderFragment.newInstance(8)).commit();
	}

	/**
	 * Maps retention status IDs 1 to 9 to string resources. Any other ID leaves the empty string,
	 * which is passed through Utils.replaceNullString.
	 */
	private String getMemberRetentionStatusDescription(int retentionStatusID)
	{
		String description = "";

		switch (retentionStatusID)
		{
		case 1:
			description = getString(R.string.member_card_retention_level_active);
			break;
		case 2:
			description = getString(R.string.member_card_retention_level_new);
			break;
		case 3:
			description = getString(R.string.member_card_retention_level_return);
			break;
		case 4:
			description = getString(R.string.member_card_retention_level_left);
			break;
		case 5:
			description = getString(R.string.member_card_retention_level_text);
			break;
		case 6:
			description = getString(R.string.member_card_retention_level_email);
			break;
		case 7:
			description = getString(R.string.member_card_retention_level_call);
			break;
		case 8:
			description = getString(R.string.member_card_retention_level_archive);
			break;
		case 9:
			description = getString(R.string.member_card_retention_level_inactive);
			break;
		}

		return Utils.replaceNullString(context, description);
	}

	/**
	 * Builds one "title: value" line per club field, with each value passed through
	 * Utils.replaceNullString. When no club record is loaded, it returns the error text and calls
	 * Utils.askForClubInfo with the context. If building the text throws, the result is an empty
	 * string.
	 */
	private String getClubInfo()
	{
		String clubInfo = "";

		try
		{
			if (Utils.clubInfoForMember != null)
			{
				clubInfo = getString(R.string.club_info_club_id_title) + ": " + Utils.replaceNullString(context, Utils.clubInfoForMember.ID) + "\n"
						+ getString(R.string.club_info_club_name_title) + ": " + Utils.replaceNullString(context, Utils.clubInfoForMember.ClubName) + "\n"

						+ getString(R.string.club_info_club_street_address_title) + ": " + Utils.replaceNullString(context, Utils.clubInfoForMember.StreetAddress)
						+ "\n"

						+ getString(R.string.club_info_club_city_title) + ": " + Utils.replaceNullString(context, Utils.clubInfoForMember.CityAddress) + "\n"

						+ getString(R.string.club_info_club_state_title) + ": " + Utils.replaceNullString(context, Utils.clubInfoForMember.StateAddress) + "\n"

						+ getString(R.string.club_info_club_zip_title) + ": " + Utils.replaceNullString(context, Utils.clubInfoForMember.ZipAddress) + "\n"

						+ getString(R.string.club_info_club_country_title) + ": " + Utils.replaceNullString(context, Utils.clubInfoForMember.Country) + "\n"

						+ getString(R.string.club_info_club_main_phone_number_title) + ": "
						+ Utils.replaceNullString(context, Utils.clubInfoForMember.MainPhoneNumber) + "\n"

						+ getString(R.string.club_info_club_second_phone_number_title) + ": "
						+ Utils.replaceNullString(context, Utils.clubInfoForMember.SecondPhoneNumber) + "\n"

						+ getString(R.string.club_info_club_emergency_phone_number_title) + ": "
						+ Utils.replaceNullString(context, Utils.clubInfoForMember.EmergencyPhone) + "\n"

						+ getString(R.string.club_info_club_mobily_phone_number_title) + ": "
						+ Utils.replaceNullString(context, Utils.clubInfoForMember.CellularPhone) + "\n"

						+ getString(R.string.club_info_club_main_email_address_title) + ": " + Utils.replaceNullString(context, Utils.clubInfoForMember.email) + "\n"

						+ getString(R.string.club_info_club_main_url_title) + ": " + Utils.replaceNullString(context, Utils.clubInfoForMember.WebsiteLink) + "\n";
			}
			else
			{
				clubInfo = getString(R.string.show_club_info_error);

				Utils.askForClubInfo(context);
			}
		}
		catch (Exception e)
		{
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in MemberCardFragment.getClubInfo(): " + e.getMessage());

			clubInfo = "";
		}

		return clubInfo;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Utils.saveToLog(LogTypeEnum.DEBUG, "MemberCardFragment.onActivityResult()");

		super.onActivityResult(requestCode, resultCode, data);

		// The request codes REQUEST_TAKE_PHOTO (1) and SELECT_PHOTO (100) are distinct, so each
		// result reaches its own branch; code 9 is only logged.
		switch (requestCode)
		{
		case REQUEST_TAKE_PHOTO:
			if (resultCode == Activity.RESULT_OK)
			{
				try
				{
            		// Reads the EXIF orientation from the file the camera wrote, falling back to
            		// ORIENTATION_NORMAL when the tag is missing; Utils.exifToDegrees turns it
            		// into a rotation angle.
            		ExifInterface ei = new ExifInterface(photoFile.getAbsolutePath());
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    		ExifInterface.ORIENTATION_NORMAL);
                    
                    int degrees = Utils.exifToDegrees(orientation);

                    // The same matrix rotates the view's display around the drawable's centre and
                    // is applied to the decoded bitmap in createBitmap. When orientation is 0 it
                    // stays the identity, so the bitmap is copied unrotated.
                    Matrix m = new Matrix();
                    
                    if(orientation != 0)
                    {
	                    ibMemberImage.setScaleType(ScaleType.MATRIX);
	                    m.postRotate(degrees, ibMemberImage.getDrawable().getBounds().width() / 2, 
	                                          ibMemberImage.getDrawable().getBounds().height() / 2);
	                    ibMemberImage.setImageMatrix(m);
                    }
                    
                    bitmapFormemberProfilePicture = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapFormemberProfilePicture, 0, 0, bitmapFormemberProfilePicture.getWidth(),
                    		bitmapFormemberProfilePicture.getHeight(), m, true);

					// The rotated bitmap is scaled to the view's current pixel size. Clearing the
					// image matrix afterwards keeps the display rotation from being applied on top
					// of the already rotated bitmap.
					bitmapFormemberProfilePicture = Utils.resizeBitmap(rotatedBitmap, ibMemberImage.getWidth(), ibMemberImage.getHeight());
                    ibMemberImage.setImageMatrix(null);
                    ibMemberImage.setImageBitmap(bitmapFormemberProfilePicture);

					if(bitmapFormemberProfilePicture != null)
					{
						// The resized bitmap overwrites the picture file, which is then read back,
						// so the Base64 text stored on the profile comes from the saved file.
						doSaveMemberImageToFile(bitmapFormemberProfilePicture);

						Bitmap bitmapTmp = Utils.readBitmapFromFile(photoFile.getAbsolutePath());

						if(bitmapTmp != null)
						{
							String base64Image = Utils.bitmapToString(bitmapTmp);

							Utils.memberProfileObject.Picture = base64Image;
						}
					}
				}
				catch(IOException ioEx)
				{
					Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION MemberCardFragment.onActivityResult(): " + ioEx.getMessage());
					ioEx.printStackTrace();
				}
			}
			else
			{
				// If the capture was cancelled or failed, the backup made in doTakePicture is
				// renamed back over photoFile. If there was no earlier picture, no backup exists
				// and nothing is restored.
				File fileBackUp = new File(originalMemberProfilePictureFileName + ".back");
				if(fileBackUp.exists())
				{
					fileBackUp.renameTo(photoFile);
				}
			}
			break;
		case SELECT_PHOTO:
			if (resultCode == Activity.RESULT_OK)
			{
				try
				{
					// Opens the picked image through the content resolver. The finally block
					// closes the stream even if decoding throws, and a failed close is only
					// printed.
					Uri imageUri = data.getData();
					InputStream imageStream = context.getContentResolver().openInputStream(imageUri);

					try
					{
						bitmapFormemberProfilePicture = BitmapFactory.decodeStream(imageStream);
					}
					finally
					{
						try
						{
							imageStream.close();
						}
						catch(IOException closeEx)
						{
							closeEx.printStackTrace();
						}
					}
					// The picture is resized to the view, shown and Base64-encoded onto the
					// profile before it is written to file, so the Picture field changes even if
					// saving fails.
					bitmapFormemberProfilePicture = Utils.resizeBitmap(bitmapFormemberProfilePicture, ibMemberImage.getWidth(), ibMemberImage.getHeight());

					ibMemberImage.setImageBitmap(bitmapFormemberProfilePicture);

					String encodedPicture = Utils.bitmapToString(bitmapFormemberProfilePicture);

					Utils.memberProfileObject.Picture = encodedPicture;

					doSaveMemberImageToFile(bitmapFormemberProfilePicture);
				}
				catch(FileNotFoundException ex)
				{
					Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION MemberCardFragment onActivityResult() requestCode == SELECT_PHOTO: " + ex.getMessage());
					ex.printStackTrace();
				}
			}
			break;
		case 9: // preventive schedule activity result

			if (resultCode == Activity.RESULT_CANCELED)
			{
				Utils.saveToLog(LogTypeEnum.DEBUG, "requestCode Utils.RESULT_PREVENTIVE_SCHEDULE_ACTIVITY. resultCode == Activity.RESULT_CANCELED");
			}
			else if (resultCode == Activity.RESULT_OK)
			{
				Utils.saveToLog(LogTypeEnum.DEBUG, "requestCode Utils.RESULT_PREVENTIVE_SCHEDULE_ACTIVITY. resultCode == Activity.RESULT_OK");
			}

			break;
		}
	}

	/**
	 * Handles the member-behaviour-analytics result action. An empty result extra counts as
	 * success: the last-ask counter is shown as "0", LastASKDate is set to now, and a success
	 * toast appears. Any other value shows the error toast.
	 */
	private class MyActivityReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			Utils.saveToLog(LogTypeEnum.DEBUG, "MemberCardFragment.MyActivityReceiver().onReceive: " + action);

			if (action != null)
			{
				if (action.equals(RequestAction.QUEUE_ACTION_UPDATE_MEMBER_BEHAVIOR_ANALYTICS_RESULT.toString()))
				{
					String result = intent.getStringExtra("KEY_MEMBER_BEHAVIOR_ANALYTICS_VALUE");

					if(result.equals(""))
					{
						tvStatisticHeaderLastASCVal.setText("0");
						Utils.memberProfileObject.LastASKDate = new Date();
						Toast.makeText(MemberCardFragment.this.context, getString(R.string.message_sent_success), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(MemberCardFragment.this.context, getString(R.string.message_sent_error), Toast.LENGTH_SHORT).show();
					}
					
				}
			}
		}
	}

	/**
	 * Request code for the gallery pick; it must differ from REQUEST_TAKE_PHOTO so
	 * onActivityResult can tell the two apart.
	 */
	private static final int SELECT_PHOTO = 100;

    /**
     * Shows a dialog where each source can be chosen by its image button or its label. Every
     * handler starts the matching action and then dismisses the dialog, which is captured as a
     * final local. Any exception while building the dialog is logged.
     */
    private void doSelectMemberImage()
    {
    	try
    	{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	
			LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		final View alertView = factory.inflate(R.layout.image_selection_dialog_layout, null);
    		
    		builder.setView(alertView);
    		
    		final AlertDialog alert = builder.create();
    		
    		alert.show();
    		
    		ImageButton imageButtonFromGallery = (ImageButton)alertView.findViewById(R.id.btnSelectImageFromGallery);
    		imageButtonFromGallery.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					doSelectImage();
					
					alert.dismiss();
				}
			});
    		
    		ImageButton imageButtonFromCamera = (ImageButton)alertView.findViewById(R.id.btnTakePictureFromCamera);
    		imageButtonFromCamera.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					doTakePicture();
					
					alert.dismiss();
				}
			});
    		
    		TextView tvImageFromGallery = (TextView)alertView.findViewById(R.id.textViewImageFromGallery);
    		tvImageFromGallery.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					doSelectImage();
					
					alert.dismiss();
				}
			});
    		
    		TextView tvImageFromCamera = (TextView)alertView.findViewById(R.id.textViewImageFromCamera);
    		tvImageFromCamera.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					doTakePicture();
					
					alert.dismiss();
				}
			});
    	}
    	catch(Exception e)
    	{
    		Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in MemberCardFragment.doSelectMemberImage(): " + e.getMessage());
    	}
    }

	/**
	 * Request code for the camera capture, matched in onActivityResult.
	 */
	final static int REQUEST_TAKE_PHOTO = 1;

	protected void doTakePicture()
	{
		Utils.saveToLog(LogTypeEnum.DEBUG, "MemberCardFragment.doTakePicture()");

		// Without a camera feature, a long toast is shown and no capture is started.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			Toast.makeText(context, getString(R.string.member_profile_image_take_no_camera_on_device), Toast.LENGTH_LONG).show();
		}
		else
		{
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// The capture is started only when some installed app can handle the intent; otherwise
			// the method returns without any message.
			if (takePictureIntent.resolveActivity(context.getPackageManager()) != null)
			{
				// This backup name must match the one onActivityResult builds from
				// originalMemberProfilePictureFileName, or a cancelled capture cannot restore the
				// old picture.
				String backupName = Utils.TripFileBase + "/" + getString(R.string.member_profile_image_name) + ".png" + ".back";
				File fileBackUpFilfe = new File(backupName);
				try
				{
					// keep the previous picture under the backup name
					if(photoFile.exists())
					{
						// The old picture is moved aside before the capture so the camera writes a
						// fresh file at the same path; a failed rename is only logged.
						photoFile.renameTo(fileBackUpFilfe);
					}
				}
				catch(Exception e)
				{
					Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in MemberCardFragment.doTakePicture(): " + e.getMessage());
				}

				if (photoFile != null)
				{
					// EXTRA_OUTPUT tells the camera app to write the full image into photoFile,
					// and onActivityResult reads the picture from that file rather than from the
					// result intent.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
				}
			}
		}
	}

    protected void doSelectImage()
    {
    	Utils.saveToLog(LogTypeEnum.DEBUG, "ClubMemberGeneralFragment.doSelectImage()");

		Intent intentImageGallery = new Intent(Intent.ACTION_PICK);
    	intentImageGallery.setType("image/*");
    	startActivityForResult(intentImageGallery, SELECT_PHOTO);
	}

    /**
     * Writes the bitmap to the member picture path and returns Utils.saveBitmapToFile's result, or
     * false if saving throws.
     */
    private boolean doSaveMemberImageToFile(Bitmap bitmapFormemberProfilePicture2)
    {
    	boolean isOK = false;

		try
		{
			isOK = Utils.saveBitmapToFile(Utils.TripFileBase + "/" + getString(R.string.member_profile_image_name) + ".png", bitmapFormemberProfilePicture2);
		}
		catch(Exception e)
		{
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in UserProfileActivity.doSaveMemberImageToFile(): " + e.getMessage());
			isOK = false;
		}

    	return isOK;
    }

    /**
     * Decodes a bitmap from a URL on a background thread and sets it on the given view in
     * onPostExecute, which runs on the UI thread.
     */
    class ImageDownloader extends AsyncTask<String, Void, Bitmap>
    {
     ImageView bmImage;

     public ImageDownloader(ImageView bmImage) {
         this.bmImage = bmImage;
     }

     @Override
     protected Bitmap doInBackground(String... urls) {
         String urldisplay = urls[0];
         Bitmap mIcon11 = null;
         try
         {
             // Any exception while opening or decoding is swallowed and leaves the result null, so
             // onPostExecute then sets a null bitmap, which clears the view.
             InputStream in = new URL(urldisplay).openStream();
             mIcon11 = BitmapFactory.decodeStream(in);
             in.close();
         }
         catch (Exception e)
         {

         }
         return mIcon11;
     }

     @Override
     protected void onPostExecute(Bitmap result) {
         bmImage.setImageBitmap(result);
     }
    }

    /**
     * Returns the saved member picture, or the default member drawable when the file cannot be
     * read; if either step throws, it logs the error and returns null.
     */
    private Bitmap loadMemberImage()
    {
    	Bitmap b = null;

		try
		{
        	// load the image from file (if exists)
        	Bitmap bitmap = Utils.readBitmapFromFile(Utils.TripFileBase + "/" + getString(R.string.member_profile_image_name) + ".png");

			if (bitmap != null)
			{
				b = bitmap;
			}
			else if(bitmap == null)
			{
				b = BitmapFactory.decodeResource(context.getResources(), R.drawable.action_default_member_image);
			}
		}
		catch(Exception e)
		{
			Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in loadMemberImage.bitmapToString(): " + e.getMessage());
			b = null;
		}

    	return b;
    }
}
