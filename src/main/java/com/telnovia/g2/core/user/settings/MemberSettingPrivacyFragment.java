/*
 * Builds the privacy settings page. onActivityCreated loads five boolean preferences and the SMS
 * auto-answer text into their views, then attaches listeners so later edits are saved back to
 * those keys. Switch changes go through onCheckedChanged, which logs a metric, stores the value
 * and sets the static MemberSettingActivity.settingsWereEdited flag shared with the settings
 * activity. The text field saves through its own TextWatcher, and help buttons open
 * Utils.showHelpDialog titled with the matching switch's label. Views are found on the host
 * activity, so the inflated layout must be reachable from it when setup runs.
 */
package com.telnovia.g2.core.user.settings;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.MetricTypes;
import com.telnovia.g2.core.utils.Utils;

public class MemberSettingPrivacyFragment extends Fragment implements View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
    /**
     * Assigned from getActivity() at the start of onActivityCreated, before any listener that
     * reads it is attached.
     */
    private Context context                             = null;
    private Switch switchEnbleGPS                       = null;
    private Switch switchHandleSMSOnDriving             = null;
    private Switch switchPermitSMSFromClub              = null;
    private Switch switchIsStoreTrips                   = null;
    private Switch switchPermitEmailFromClub            = null;
    /**
     * The watcher below reads the field through this reference rather than through the Editable it
     * receives.
     */
    private EditText editTextSMS                        = null;
    private ImageButton ibHelpForSwitcPermitSMS                 = null;
    private ImageButton ibHelpForSwitcPermitEMail               = null;
    private ImageButton ibHelpForSwitcEnableGPS                 = null;
    private ImageButton ibswitchIsStoreTrips                    = null;
    private ImageButton ibHelpForSwitcSMSWhileDriving           = null;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.member_setting_privacy_fragment, container, false);
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();


        switchEnbleGPS = getActivity().findViewById(R.id.switchEnbleGPS);
        // Every switch on this page defaults to on when no value is stored. Each is checked before
        // its listener is attached, so loading does not log or mark settings as edited.
        switchEnbleGPS.setChecked(Utils.getPreferences_Boolean(context, "KEY_ENABLE_GPS",true));
        switchEnbleGPS.setOnCheckedChangeListener(this);


        switchPermitSMSFromClub = getActivity().findViewById(R.id.switchPermitSMSFromClub);
        switchPermitSMSFromClub.setChecked(Utils.getPreferences_Boolean(context, "KEY_PERMIT_SMS_FROM_CLUB",true));
        switchPermitSMSFromClub.setOnCheckedChangeListener(this);


        switchPermitEmailFromClub = getActivity().findViewById(R.id.switchPermitEmailFromClub);
        switchPermitEmailFromClub.setChecked(Utils.getPreferences_Boolean(context, "KEY_PERMIT_EMAIL_FROM_CLUB",true));
        switchPermitEmailFromClub.setOnCheckedChangeListener(this);



        switchIsStoreTrips = getActivity().findViewById(R.id.switchIsStoreTrips);
        switchIsStoreTrips.setChecked(Utils.getPreferences_Boolean(context, "KEY_PERMIT_STORE_TRIPS",true));
        switchIsStoreTrips.setOnCheckedChangeListener(this);


        switchHandleSMSOnDriving = getActivity().findViewById(R.id.switchHandleSMSOnDriving);
        switchHandleSMSOnDriving.setChecked(Utils.getPreferences_Boolean(context, "SMS_WHILE_DRIVING",true));
        switchHandleSMSOnDriving.setOnCheckedChangeListener(this);


        editTextSMS = getActivity().findViewById(R.id.editTextSMS);
        editTextSMS.setVisibility(View.VISIBLE);
        // Falls back to the localized default reply when none has been saved. setText runs before
        // the TextWatcher is added, so filling the field does not trigger a save.
        editTextSMS.setText(Utils.getPreferences_String(context, "SMS_AUTO_ANSWER_TEXT",
                                                               getString(R.string.preferences_sms_auto_answer_while_driving_text)));
        editTextSMS.setTextColor(Color.BLACK);
        editTextSMS.setSelected(false);
        editTextSMS.clearFocus();


        // Only afterTextChanged acts. It runs on every edit, so each change that passes its check
        // is stored at once with no separate save step.
        editTextSMS.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Store the auto-answer text only when it is non-blank and differs from the saved one
                if(true == editTextSMS.getText().toString().trim().equals("") || true == editTextSMS.getText().toString().trim().equals(Utils.getPreferences_String(context, "SMS_AUTO_ANSWER_TEXT", getString(R.string.preferences_sms_auto_answer_while_driving_text))))
                {

                }
                else
                {

                    // The check compares trimmed text but stores the untrimmed text. With "Busy"
                    // saved, typing "Busy " is skipped because its trimmed form matches. A blank
                    // or all-space field is never stored, so the previous text stays saved. When
                    // nothing is saved yet, typing exactly the default reply also stores nothing.
                    Utils.setPreferences_String(context, "SMS_AUTO_ANSWER_TEXT", editTextSMS.getText().toString());
                    MemberSettingActivity.settingsWereEdited = true;
                }
            }
        });


        // The help buttons share this fragment as their click listener; onClick tells them apart
        // by view id.
        ibHelpForSwitcPermitSMS = getActivity().findViewById(R.id.ibHelpForSwitcPermitSMS);
        ibHelpForSwitcPermitSMS.setOnClickListener(this);


        ibHelpForSwitcPermitEMail   = getActivity().findViewById(R.id.ibHelpForSwitcPermitEMail);
        ibHelpForSwitcPermitEMail.setOnClickListener(this);


        ibHelpForSwitcEnableGPS   = getActivity().findViewById(R.id.ibHelpForSwitcEnableGPS);
        ibHelpForSwitcEnableGPS.setOnClickListener(this);


        ibswitchIsStoreTrips   = getActivity().findViewById(R.id.ibswitchIsStoreTrips);
        ibswitchIsStoreTrips.setOnClickListener(this);


        ibHelpForSwitcSMSWhileDriving   = getActivity().findViewById(R.id.ibHelpForSwitcSMSWhileDriving);
        ibHelpForSwitcSMSWhileDriving.setOnClickListener(this);


        }



    /**
     * Dispatches on the switch id. Each branch logs "<constant>: true" or "...: false", stores the
     * value under the key read in onActivityCreated, and sets the shared edited flag. Ids not
     * listed do nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        int id = buttonView.getId();
        if (id == R.id.switchHandleSMSOnDriving)
        {
                Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_APP_SETTINGS_HANDLE_SMS_WHILE_DRIVING + ": " + String.valueOf(isChecked));
                Utils.setPreferences_Boolean(context, "SMS_WHILE_DRIVING",  isChecked);
                MemberSettingActivity.settingsWereEdited = true;
        }
        else if (id == R.id.switchEnbleGPS)
        {
                Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_APP_SETTINGS_ENABLE_GPS + ": " + String.valueOf(isChecked));
                Utils.setPreferences_Boolean(context, "KEY_ENABLE_GPS",  isChecked);
                MemberSettingActivity.settingsWereEdited = true;
        }
        else if (id == R.id.switchPermitSMSFromClub)
        {
                Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_APP_SETTINGS_PERMIT_CLUB_SMS + ": " + String.valueOf(isChecked));
                Utils.setPreferences_Boolean(context, "KEY_PERMIT_SMS_FROM_CLUB",  isChecked);
                MemberSettingActivity.settingsWereEdited = true;
        }
        else if (id == R.id.switchPermitEmailFromClub)
        {
                Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_APP_SETTINGS_PERMIT_CLUB_EMAIL + ": " + String.valueOf(isChecked));
                Utils.setPreferences_Boolean(context, "KEY_PERMIT_EMAIL_FROM_CLUB",  isChecked);
                MemberSettingActivity.settingsWereEdited = true;
        }
        else if (id == R.id.switchIsStoreTrips)
        {
                Utils.saveToLog(LogTypeEnum.METRIC, MetricTypes.METRIC_USER_ACTION_APP_SETTINGS_PERMIT_STORE_TRIPS + ": " + String.valueOf(isChecked));
                Utils.setPreferences_Boolean(context, "KEY_PERMIT_STORE_TRIPS",  isChecked);
                MemberSettingActivity.settingsWereEdited = true;
        }
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
    }



    /**
     * Each branch picks a message and an icon, takes the title from the matching switch's label,
     * and opens the same help dialog with the clicked view's id. Any other view id shows nothing.
     */
    @Override
    public void onClick(View v)
    {
        String title = "";
        String message = "";
        int    iconResource = 0;
        int id = v.getId();
        if (id == R.id.ibHelpForSwitcPermitSMS)
        {
                message = context.getString(R.string.help_text_member_settings_privacy_switch_handle_permit_sms);
                iconResource = R.drawable.sms_icon;
                title = switchPermitSMSFromClub.getText().toString();
                Utils.showHelpDialog(context, v.getId(), title, message, iconResource, getString(R.string.help_activity_button_text), 14);
        }
        else if (id == R.id.ibHelpForSwitcPermitEMail)
        {
                message = context.getString(R.string.help_text_member_settings_privacy_switch_handle_permit_email);
                iconResource = R.drawable.custom_ic_dialog_email;
                title = switchPermitEmailFromClub.getText().toString();
                Utils.showHelpDialog(context, v.getId(), title, message, iconResource, getString(R.string.help_activity_button_text), 14);
        }
        else if (id == R.id.ibHelpForSwitcEnableGPS)
        {
                message = context.getString(R.string.help_text_member_settings_privacy_switch_handle_enable_gps);
                iconResource = R.drawable.location_icon;
                title = switchEnbleGPS.getText().toString();
                Utils.showHelpDialog(context, v.getId(), title, message, iconResource, getString(R.string.help_activity_button_text), 14);
        }
        else if (id == R.id.ibHelpForSwitcSMSWhileDriving)
        {
                message = context.getString(R.string.help_text_member_settings_privacy_switch_handle_sms_on_driving);
                iconResource = R.drawable.sms_icon;
                title = switchHandleSMSOnDriving.getText().toString();
                Utils.showHelpDialog(context, v.getId(), title, message, iconResource, getString(R.string.help_activity_button_text), 14);
        }
        else if (id == R.id.ibswitchIsStoreTrips)
        {
                message = context.getString(R.string.help_text_member_settings_privacy_switch_store_trips);
                // This is the only branch that uses a platform icon instead of an app drawable.
                iconResource = android.R.drawable.ic_menu_help;
                title = switchIsStoreTrips.getText().toString();
                Utils.showHelpDialog(context, v.getId(), title, message, iconResource, getString(R.string.help_activity_button_text), 14);
        }
    }
}
