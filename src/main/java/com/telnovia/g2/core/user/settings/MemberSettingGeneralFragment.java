/*
 * Builds the general settings page. Once the host activity exists, it loads saved boolean
 * preferences into switches and radio groups, then attaches listeners so later user changes write
 * back to the same keys. Each switch change and each distance-unit choice logs a metric, saves the
 * preference and sets the static MemberSettingActivity.settingsWereEdited flag, which this
 * fragment shares with the settings activity. Small image buttons open help dialogs through
 * Utils.showHelpDialog, titled with the matching label's text. Views are looked up on the
 * activity, not on the fragment's own view, so setup depends on the inflated layout being
 * reachable from the activity when it runs.
 */
package com.telnovia.g2.core.user.settings;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.MetricTypes;
import com.telnovia.g2.core.utils.Utils;

public class MemberSettingGeneralFragment  extends Fragment implements View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener
{

    /**
     * Set from getActivity() at the start of onActivityCreated. Every listener that reads it is
     * registered later in that method, so it is in place before any of them can fire.
     */
    private Context context                             = null;
    /**
     * The switches are kept as fields so onClick can use each one's visible label as its help
     * dialog title; onCheckedChanged identifies switches by view id instead.
     */
    private Switch  switchDayToDay                      = null;
    private Switch  switchErrors                        = null;
    private Switch  switchEnableAudioOnHandsFreeDevice  = null;
    private Switch  switchEnableOnGoingNotification     = null;
    /**
     * Its text is the title of both the about dialog and the versions dialog.
     */
    private TextView tvAbout                            = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.member_setting_general_fragment, container, false);
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();


        switchDayToDay = getActivity().findViewById(R.id.switchDayToDay);
        // Each switch is checked from its stored value before its listener is attached. In the
        // reverse order, setChecked would fire onCheckedChanged, logging a metric and marking
        // settings as edited every time the page opens.
        switchDayToDay.setChecked(Utils.getPreferences_Boolean(context, "SHOW_DAY_TO_DAY_ALERTS", false));
        switchDayToDay.setOnCheckedChangeListener(this);

        switchErrors = getActivity().findViewById(R.id.switchErrors);
        // The stored defaults differ: error alerts start on and day-to-day alerts start off when
        // no value has been saved yet.
        switchErrors.setChecked(Utils.getPreferences_Boolean(context, "SHOW_ERROR_ALERTS",true));
        switchErrors.setOnCheckedChangeListener(this);


        // The earned-fusepoints dialog is always disabled and hidden
        Switch switchEarnedFusepointsDialog = getActivity().findViewById(R.id.switchEarnedFusepointsDialog);
        switchEarnedFusepointsDialog.setEnabled(false);
        // Writing false first makes the read on the next line return false whatever was saved
        // before, so an earlier true is overwritten each time the page opens.
        Utils.setPreferences_Boolean(context, "KEY_SHOW_EARNED_FUSEPOINTS_DIALOG", false);
        switchEarnedFusepointsDialog.setChecked(Utils.getPreferences_Boolean(context, "KEY_SHOW_EARNED_FUSEPOINTS_DIALOG", false));
        switchEarnedFusepointsDialog.setOnCheckedChangeListener(this);
        switchEarnedFusepointsDialog.setVisibility(View.GONE);


        switchEnableAudioOnHandsFreeDevice = getActivity().findViewById(R.id.switchEnbleAudioOnHandsFreeDevice);
        switchEnableAudioOnHandsFreeDevice.setChecked(Utils.getPreferences_Boolean(context, "KEY_ENABLE_AUDIO_ON_HANDS_FREE", false));
        switchEnableAudioOnHandsFreeDevice.setOnCheckedChangeListener(this);


        switchEnableOnGoingNotification = getActivity().findViewById(R.id.switchEnableOnGoingNotification);
        // With no saved value the ongoing notification counts as enabled.
        switchEnableOnGoingNotification.setChecked(Utils.getPreferences_Boolean(context, "KEY_ENABLE_ONGOING_NOTIFICATION", true));
        switchEnableOnGoingNotification.setOnCheckedChangeListener(this);


        RadioGroup radioGroupBeaconModeSelection = getActivity().findViewById(R.id.radioGroupBeaconModeSelection);

        if(null != radioGroupBeaconModeSelection)
        {
           // Only shows the stored mode. No listener is attached here, so this group writes no
           // preference. A mode outside the three listed cases leaves the group's selection
           // unchanged.
           switch(Utils.getApplicationBeaconMode(context))
           {
               case YOTI:
                    radioGroupBeaconModeSelection.check(R.id.radioBeaconWithObd);
                    break;

                case BEACON:
                    radioGroupBeaconModeSelection.check(R.id.radioBeaconWithoutObd);
                    break;

               case WITHOUT_BEACON_AND_YOTI:
                   radioGroupBeaconModeSelection.check(R.id.radioBeaconWithoutBeacon);
                   break;

           }
        }
        // Looks up a platform drawable by name at run time; getIdentifier returns 0 when the name
        // is not found. The id is applied to both distance-unit radio buttons below.
        int resId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");


        RadioGroup radioGroupDistanceUnitSelection = getActivity().findViewById(R.id.radioGroupDistanceUnitSelection);

        if(null != radioGroupDistanceUnitSelection)
        {
            // Kilometres is the default when nothing is stored; Boolean.TRUE is unboxed to the
            // primitive parameter.
            boolean isDistanceUnitKM = Utils.getPreferences_Boolean(context, "KEY_DISTANCE_UNIT_KM", Boolean.TRUE);

            if(isDistanceUnitKM)
            {
                radioGroupDistanceUnitSelection.check(R.id.radioKM);
            }
            else
            {
                radioGroupDistanceUnitSelection.check(R.id.radioMiles);
            }


            // Attached after check() so that setting the initial selection does not save, toast or
            // log.
            radioGroupDistanceUnitSelection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, @IdRes int checkedId)
                {
                     // Any id other than radioKM, including the -1 that RadioGroup reports when
                     // its selection is cleared, is treated as miles and stores false.
                     if(checkedId == R.id.radioKM)
                     {
                         Utils.setPreferences_Boolean(context, "KEY_DISTANCE_UNIT_KM", true);
                         MemberSettingActivity.settingsWereEdited = true;
                         Toast.makeText(context, getString(R.string.preferences_distance_units_km), Toast.LENGTH_SHORT).show();
                         // The metric text is "<constant>: <unit label>". The label comes from
                         // string resources, so the logged text follows the device language.
                         Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_APP_SETTINGS_DISTANCE_UNITS + ": " + getString(R.string.preferences_distance_units_km));

                     }
                     else
                     {
                         Utils.setPreferences_Boolean(context, "KEY_DISTANCE_UNIT_KM", false);
                         MemberSettingActivity.settingsWereEdited = true;
                         Toast.makeText(context, getString(R.string.preferences_distance_units_miles), Toast.LENGTH_SHORT).show();
                         Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_APP_SETTINGS_DISTANCE_UNITS + ": " + getString(R.string.preferences_distance_units_miles));
                     }


                }
            });
        }

        RadioButton radioKM = getActivity().findViewById(R.id.radioKM);
        if(null != radioKM)
        {
            radioKM.setButtonDrawable(resId);
        }

        RadioButton radioMiles = getActivity().findViewById(R.id.radioMiles);
        if(null != radioMiles)
        {
            radioMiles.setButtonDrawable(resId);
        }


        // All help buttons share this fragment as their click listener; onClick tells them apart
        // by view id.
        ImageButton ibHelpForSwitchDayToDay = getActivity().findViewById(R.id.ibHelpForSwitchDayToDay);
        ibHelpForSwitchDayToDay.setOnClickListener(this);


        ImageButton ibHelpForSwitchError = getActivity().findViewById(R.id.ibHelpForSwitchError);
        ibHelpForSwitchError.setOnClickListener(this);


        ImageButton ibHelpForSwitchHandsFreeDevice = getActivity().findViewById(R.id.ibHelpForSwitchHandsFreeDevice);
        ibHelpForSwitchHandsFreeDevice.setOnClickListener(this);


        ImageButton ibHelpForSwitchOngoinNotification = getActivity().findViewById(R.id.ibEnableOnGoingNotification);
        ibHelpForSwitchOngoinNotification.setOnClickListener(this);



        ImageButton ibHelpForAbout = getActivity().findViewById(R.id.ibHelpForAbout);
        ibHelpForAbout.setOnClickListener(this);

        tvAbout = getActivity().findViewById(R.id.tvAbout);

        ImageButton ibHelpForVersions = getActivity().findViewById(R.id.ibHelpForVersions);
        ibHelpForVersions.setOnClickListener(this);

        TextView tvVersions = getActivity().findViewById(R.id.tvVersions);

        if(null != tvVersions)
        {
            // Appends a fixed version suffix, separated by a space, to the label text that the
            // layout supplies.
            String versionString = tvVersions.getText() + " 3.0.89.07";
            tvVersions.setText(versionString);
        }


    }



    /**
     * Dispatches on the switch id. Every branch logs a metric such as "<constant>: true", stores
     * the new value under the same key onActivityCreated read, and sets the shared edited flag.
     * Ids not listed do nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        int id = buttonView.getId();
        if (id == R.id.switchDayToDay)
        {
                Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_APP_SETTINGS_DAY_TO_DAY_ALERT + ": " + String.valueOf(isChecked));
                Utils.setPreferences_Boolean(context, "SHOW_DAY_TO_DAY_ALERTS",  isChecked);
                MemberSettingActivity.settingsWereEdited = true;
        }
        else if (id == R.id.switchErrors)
        {
                Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_APP_SETTINGS_ERROR_ALERT + ": " + String.valueOf(isChecked));
                Utils.setPreferences_Boolean(context, "SHOW_ERROR_ALERTS",  isChecked);
                MemberSettingActivity.settingsWereEdited = true;
        }
        else if (id == R.id.switchEarnedFusepointsDialog)
        {
                Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_APP_SETTINGS_SHOW_FUSEPOINTS_DIALOG + ": " + String.valueOf(isChecked));
                Utils.setPreferences_Boolean(context, "KEY_SHOW_EARNED_FUSEPOINTS_DIALOG",  isChecked);
                MemberSettingActivity.settingsWereEdited = true;
        }
        else if (id == R.id.switchEnbleAudioOnHandsFreeDevice)
        {
                Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_APP_SETTINGS_ENABLE_AUDIO_ON_HANDS_FREE + ": " + String.valueOf(isChecked));
                Utils.setPreferences_Boolean(context, "KEY_ENABLE_AUDIO_ON_HANDS_FREE",  isChecked);
                MemberSettingActivity.settingsWereEdited = true;
        }
        else if (id == R.id.switchEnableOnGoingNotification)
        {
                Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_APP_SETTINGS_ENABLE_ONGOING_NOTIFICATION + ": " + String.valueOf(isChecked));
                Utils.setPreferences_Boolean(context, "KEY_ENABLE_ONGOING_NOTIFICATION",  isChecked);
                MemberSettingActivity.settingsWereEdited = true;

                // Unlike the other switches, this one also takes effect at once: the notification
                // is created or cancelled immediately rather than only being recorded in
                // preferences.
                if(isChecked)
                {
                    Utils.createOngoingNotification(getActivity());
                }
                else
                {
                    Utils.cancelOngoingNotification(getActivity());
                }
        }
    }


    /**
     * Each branch picks a message and an icon, takes the title from the matching view's visible
     * text, and opens the same help dialog with the clicked view's id. A click from any other view
     * shows nothing.
     */
    @Override
    public void onClick(View v)
    {
        String title = "";
        String message = "";
        int    iconResource = 0;
        int id = v.getId();
        if (id == R.id.ibHelpForSwitchDayToDay)
        {
                message = context.getString(R.string.help_text_member_settings_general_switch_day_to_Day);
                iconResource = R.drawable.green_circle_pass;
                title = switchDayToDay.getText().toString();
                Utils.showHelpDialog(context, v.getId(), title, message, iconResource, getString(R.string.help_activity_button_text), 14);
        }
        else if (id == R.id.ibHelpForSwitchError)
        {
                message = context.getString(R.string.help_text_member_settings_general_switch_errors);
                iconResource = R.drawable.red_circle_failed;
                title = switchErrors.getText().toString();
                Utils.showHelpDialog(context, v.getId(), title, message, iconResource, getString(R.string.help_activity_button_text), 14);
        }
        else if (id == R.id.ibHelpForSwitchHandsFreeDevice)
        {
                message = context.getString(R.string.help_text_member_settings_general_switch_handsfree);
                iconResource = R.drawable.custom_ic_lock_silent_mode_off;
                title = switchEnableAudioOnHandsFreeDevice.getText().toString();
                Utils.showHelpDialog(context, v.getId(), title, message, iconResource, getString(R.string.help_activity_button_text), 14);
        }
        else if (id == R.id.ibHelpForAbout)
        {
                // The about text is stored as HTML. fromHtml followed by toString keeps only the
                // plain characters and drops formatting such as links or bold.
                message = Html.fromHtml(Utils.getPreferences_String(context, "ABOUT_STRING", "")).toString();
                iconResource = R.drawable.powered_by_telnovia;
                title = tvAbout.getText().toString();
                Utils.showHelpDialog(context, v.getId(), title, message, iconResource, getString(R.string.help_activity_button_text), 14);
        }
        else if (id == R.id.ibHelpForVersions)
        {
                String version = getString(R.string.about_app_version_label) + " " + Utils.VersionName;
                // The firmware and DFU lines fall back to the localized "not available" string
                // when no version has been stored. The message becomes three lines: "<app label>
                // <VersionName>", then "<firmware label>: <value>", then "<DFU label>: <value>".
                String fwVersion = getString(R.string.about_firmware_version_label) + ": " + Utils.getPreferences_String(context, "KEY_FW_VERSION", getString(R.string.common_not_available));
                String dfuVersion  = getString(R.string.about_dfu_version_label) + ": " + Utils.getPreferences_String(context, "KEY_DFU_VERSION", getString(R.string.common_not_available));

                message =  version + "\n" + fwVersion + "\n" + dfuVersion;
                iconResource = R.drawable.fusepointi_logo_small;
                // Uses the about label's text as title, the same title the about dialog uses.
                title = tvAbout.getText().toString();
                Utils.showHelpDialog(context, v.getId(), title, message, iconResource, getString(R.string.help_activity_button_text), 14);
        }
        else if (id == R.id.ibEnableOnGoingNotification)
        {
                message = context.getString(R.string.help_text_member_settings_general_switch_ongoing_notification);
                iconResource = R.drawable.fusepointi_logo_small;
                title = switchEnableOnGoingNotification.getText().toString();
                Utils.showHelpDialog(context, v.getId(), title, message, iconResource, getString(R.string.help_activity_button_text), 14);
        }
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }


}
