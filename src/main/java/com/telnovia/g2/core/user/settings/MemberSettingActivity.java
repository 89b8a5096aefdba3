/*
 * Hosts the settings pager under action-bar tabs and keeps the two in step: a swipe selects the
 * matching tab, and a tab tap moves the pager. When the user leaves through the Up button or Back,
 * it uploads the stored preferences if settingsWereEdited is set. The upload reads each saved
 * setting into a MemberProfileMobileSettingsContract and serialises it to a string with
 * GSONUtilsClass. It then hands the request to MainMessagesQueue rather than sending it directly.
 */
package com.telnovia.g2.core.user.settings;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.WindowManager;

import com.telnovia.g2.core.MainMessagesQueue;
import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.MemberProfileMobileSettingsContract;

/**
 * Activity that manages the user's settings.
 * 
 */
public class MemberSettingActivity extends FragmentActivity implements ActionBar.TabListener {

    /**
     * Static, so it outlives this activity. It is only cleared here, before an upload is queued,
     * and set again if queuing fails.
     */
    public static Boolean settingsWereEdited = false;

    ActionBar actionbar = null;
    ViewPager viewPager = null;
    FragmentSettingPageAdapter ft = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_setting_main);
        setTitle(getString(R.string.preferences_settings_label).toUpperCase());
        viewPager = (ViewPager) findViewById(R.id.pager);
        ft = new FragmentSettingPageAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(ft);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // This reads actionbar, which is only assigned further down in onCreate, so it
                // relies on no page change being reported before that assignment.
                actionbar.setSelectedNavigationItem(arg0);
            }
        });

        actionbar = getActionBar();
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionbar.addTab(actionbar.newTab().setText("General").setTabListener(this));
        actionbar.addTab(actionbar.newTab().setText(getString(R.string.member_setting_tab_privacy))
                .setTabListener(this));
        actionbar.addTab(actionbar.newTab().setText("Emergency").setTabListener(this));
        // Tab positions must match pager positions, so this condition mirrors
        // FragmentSettingPageAdapter.getCount; if the two disagreed, tapping a tab would show the
        // wrong page.
        if (Utils.getPreferences_Boolean(this, "DEV_ENVIRONMENT", Utils.devEnvironmentByPass) == true)
            actionbar.addTab(actionbar.newTab().setText(getString(R.string.member_setting_tab_debug))
                    .setTabListener(this));
        // A transparent drawable stands in for the icon, so only the title and the Up arrow show.
        actionbar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionbar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {

            if (settingsWereEdited) {
                settingsWereEdited = false;
                setUserSettingsToServer();
            }
            // The activity closes whether or not queuing succeeded; a failure leaves the flag set
            // for a later exit.
            finish();

            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Back follows the same path as the Up button, so either way out uploads pending edits
        // once.
        if (settingsWereEdited) {
            settingsWereEdited = false;
            setUserSettingsToServer();
        }
        super.onBackPressed();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * Each value comes from Utils.getPreferences_Boolean or getPreferences_String with a per-key
     * default used when nothing is stored. For example, ShowErrorAlerts becomes true if
     * SHOW_ERROR_ALERTS was never saved, and the two message texts fall back to string resources.
     */
    private void setUserSettingsToServer() {

        try {

            MemberProfileMobileSettingsContract mObj = new MemberProfileMobileSettingsContract();
            // Utils.memberProfileObject must already be loaded; if it is null, the resulting
            // exception lands in the catch below and the flag is set again.
            mObj.MemberID = Utils.memberProfileObject.ID;
            mObj.ShowDayToDayAlerts = Utils.getPreferences_Boolean(this, "SHOW_DAY_TO_DAY_ALERTS", false);
            mObj.ShowErrorAlerts = Utils.getPreferences_Boolean(this, "SHOW_ERROR_ALERTS", true);
            mObj.ShowFPDialog = Utils.getPreferences_Boolean(this, "KEY_SHOW_EARNED_FUSEPOINTS_DIALOG", true);
            mObj.ShowDistanceInKm = Utils.getPreferences_Boolean(this, "KEY_DISTANCE_UNIT_KM", true);
            mObj.AudioOnBTHandsFree = Utils.getPreferences_Boolean(this, "KEY_ENABLE_AUDIO_ON_HANDS_FREE", false);
            mObj.EnableGPS = Utils.getPreferences_Boolean(this, "KEY_ENABLE_GPS", true);
            mObj.AutoAnswerSMS = Utils.getPreferences_Boolean(this, "SMS_WHILE_DRIVING", true);
            mObj.DrivingSMSText = Utils.getPreferences_String(this, "SMS_AUTO_ANSWER_TEXT",
                    getString(R.string.preferences_sms_auto_answer_while_driving_text));
            mObj.EnableAutoAccidentDetection = Utils.getPreferences_Boolean(this, "KEY_ENABLE_ACCIDENT_DETECT",
                    true);
            mObj.EnableEmergencyContacts = Utils.getPreferences_Boolean(this, "KEY_ENABLE_EMERGENCY_CONTACTS",
                    true);
            mObj.EmergencySMSText = Utils.getPreferences_String(this, "KEY_SMS_EMERGENCY_AUTO_MESSAGE_TEXT",
                    getString(R.string.preferences_sms_emergency_auto_message_text));
            mObj.IsAutoSms = Utils.getPreferences_Boolean(this, "KEY_PERMIT_SMS_FROM_CLUB", true);
            mObj.IsAutoEMail = Utils.getPreferences_Boolean(this, "KEY_PERMIT_EMAIL_FROM_CLUB", true);

            // The contract travels as a JSON string stored in the bundle under
            // Utils.CLUB_MEMBER_MOBILE_SETTINGS_OBJECT.
            String data = GSONUtilsClass.objectToString(mObj);

            Bundle mBundle = new Bundle();
            mBundle.putString(Utils.CLUB_MEMBER_MOBILE_SETTINGS_OBJECT, data);

            // The request is only queued here, tagged with
            // QUEUE_ACTION_UPDATE_MEMBER_MOBILE_SETTINGS_RESULT for its reply. Failures that
            // happen after queuing are not caught by this method and do not set the flag again.
            MainMessagesQueue.initIfNeedAndAddQueueElement(
                    new QueueElementObject(RequestType.UPDATE_CLUB_MEMBER_MOBILE_SETTINGS,
                            RequestAction.QUEUE_ACTION_UPDATE_MEMBER_MOBILE_SETTINGS_RESULT, mBundle),
                    MemberSettingActivity.this);

        }
        catch (Exception e) {
            // Failures are logged and settingsWereEdited is set again, so the upload is
            // retried on the next exit.
            settingsWereEdited = true;
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in MemberProfileActivity.setUserInfoToServer(): "
                    + e.getMessage());
        }
    }
}
