/*
 * Hosts the member profile tabs in a ViewPager kept in step with action bar tabs, and decides when
 * to save. Static validity flags and the tab fragments' edited flags are read on Save, Back and
 * Up; unsaved edits lead to a yes/no dialog. A receiver registered in onResume and removed in
 * onPause replaces Utils.memberProfileObject with profiles parsed from result broadcasts. Saving
 * converts the birthday to UTC in place, sends the shared profile through
 * Utils.setUserInfoToServer, sets RESULT_GENERAL_OK and finishes.
 */
package com.telnovia.g2.core.user.profile;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestAction;
import com.telnovia.g2.core.utils.GSONUtilsClass;
import com.telnovia.g2.core.utils.Utils;
import com.telnovia.messages.ClubMemberContract;
import com.telnovia.utilsCommon.UtilsCommon;

/**
 * Tabbed screen for viewing and editing the club member profile.
 */
public class MemberProfileActivity extends FragmentActivity implements ActionBar.TabListener
{

    //region static data
    public static String MEMBER_EMAIL_TEXT = "";
    /**
     * These flags are static, so other code can set them without a reference to this activity.
     * They start true and keep their values across instances within the process.
     */
    public static boolean MEMBER_ID_VALID = true;
    public static boolean MEMBER_MOBILE_PHONE_VALID = true;
    public static boolean MEMBER_HOME_PHONE_VALID = true;
    public static boolean MEMBER_FIRST_NAME_VALID = true;
    public static boolean MEMBER_LAST_NAME_VALID = true;
    public static boolean MEMBER_EMAIL_VALID = true;

    public static int RESULT_GENERAL_OK = 100;

    /**
     * These are boxed Booleans that are unboxed when combined with || on Back and Up. Like the
     * validity flags, they outlive any single activity instance.
     */
    public static Boolean profileGeneralWasEdited = false;
    public static Boolean profileAddresWasEdited = false;
    public static Boolean profileSocialWasEdited = false;
    //endregion

    ActionBar actionbar = null;
    ViewPager viewPager = null;
    /**
     * Inside the tab callbacks below, the parameter named ft is the FragmentTransaction and hides
     * this adapter field.
     */
    FragmentPageAdapter ft = null;

    /**
     * One receiver instance is created with the activity and reused for every register and
     * unregister pair in onResume and onPause.
     */
    private MemberProfileActivityReceiver myMemberProfileActivityReceiver = new MemberProfileActivityReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.club_member_profile_main);

        setTitle(getString(R.string.action_show_member_profile).toUpperCase());

        viewPager = (ViewPager) findViewById(R.id.pager);
        ft = new FragmentPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(ft);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        getIntent().getExtras();

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageSelected(int position)
            {
                // actionbar is assigned only after this listener is set, which is fine because
                // pages change only after onCreate has finished.
                actionbar.setSelectedNavigationItem(position);
            }

            public void onPageScrolled(int arg0, float arg1, int arg2)
            {

            }

            public void onPageScrollStateChanged(int arg0)
            {

            }
        });

        actionbar = getActionBar();
        // Tabs are added in order, so their positions 0 to 3 must match the adapter's page order;
        // onTabSelected passes the position straight to the pager.
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        //member profile general tab
        actionbar.addTab(actionbar.newTab().setText(getString(R.string.member_profile_tab_general)).setTabListener(this));
        //member profile address tab
        actionbar.addTab(actionbar.newTab().setText(getString(R.string.member_profile_tab_address)).setTabListener(this));
        //member profile social tab
        actionbar.addTab(actionbar.newTab().setText(getString(R.string.member_profile_tab_social)).setTabListener(this));
        //member profile vehicle tab
        actionbar.addTab(actionbar.newTab().setText(getString(R.string.member_profile_tab_vehicle)).setTabListener(this));

        actionbar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionbar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Both result actions are registered, but the receiver acts only on the get-member-info
        // result.
        IntentFilter intentFilter = new IntentFilter(RequestAction.QUEUE_ACTION_GET_CLUB_MEMBER_INFO_RESULT.toString());
        intentFilter.addAction(RequestAction.QUEUE_ACTION_UPDATE_MEMBER_INFO_RESULT.toString());

        // RECEIVER_NOT_EXPORTED exists from API 33. With it, broadcasts from other apps cannot
        // replace the member profile; older versions register without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(myMemberProfileActivityReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(myMemberProfileActivityReceiver, intentFilter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_member_profile_action_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();
        // The two checks are independent, and the method returns true for every item, so the
        // activity consumes all menu selections.
        if (id == R.id.action_save_member_profile_update)
        {
            validateToSave();
        }
        if (id == android.R.id.home)
        {
            if (profileGeneralWasEdited || profileAddresWasEdited || profileSocialWasEdited)
            {
                showDialogOnBackIfEditedAndNotSaved();
            }
            else
                finish();
        }
        return true;
    }

    private void validateToSave()
    {
        // Messages are joined with ", ". For example, if only the mobile phone and the last name
        // are invalid, the text is the mobile message, ", ", then the last-name message.
        String errorMsg = "";

        if (!MEMBER_EMAIL_VALID)
        {
            errorMsg = errorMsg + getString(R.string.member_email_is_not_valid) + ", ";
        }
        if (!MEMBER_MOBILE_PHONE_VALID)
        {
            errorMsg = errorMsg + getString(R.string.member_mobile_phone_is_not_valid) + ", ";
        }
        if (!MEMBER_HOME_PHONE_VALID)
        {
            errorMsg = errorMsg + getString(R.string.member_home_phone_is_not_valid) + ", ";
        }
        if (!MEMBER_FIRST_NAME_VALID)
        {
            errorMsg = errorMsg + getString(R.string.member_first_name_is_not_valid) + ", ";
        }
        if (!MEMBER_LAST_NAME_VALID)
        {
            errorMsg = errorMsg + getString(R.string.member_last_name_is_not_valid);
        }

        // The toast appears only when at least one message was added. MEMBER_ID_VALID has no
        // message, so an invalid ID blocks saving without any text.
        if (!UtilsCommon.isEmpty(errorMsg))
            Toast.makeText(MemberProfileActivity.this, errorMsg, Toast.LENGTH_LONG).show();
        if (MEMBER_ID_VALID && MEMBER_MOBILE_PHONE_VALID && MEMBER_FIRST_NAME_VALID && MEMBER_LAST_NAME_VALID && MEMBER_EMAIL_VALID && MEMBER_HOME_PHONE_VALID)
        {
            doSaveMemberProfile();
            finish();
        }
    }

    private void doSaveMemberProfile()
    {
        // The member is marked registered before the send, regardless of how the server later
        // responds.
        com.telnovia.g2.core.utils.Utils.setPreferences_Boolean(MemberProfileActivity.this, "KEY_CLUB_MEMBER_IS_REGISTERED", true);
        com.telnovia.g2.core.utils.Utils.saveToLog(LogTypeEnum.DEBUG, "MemberProfileActivity.doSaveMemberProfile(): updated Utils.memberProfileObject ID: " + com.telnovia.g2.core.utils.Utils.memberProfileObject.ID);
        // Birthday is converted in place on the shared object, so after saving the shared profile
        // holds the UTC value.
        Utils.memberProfileObject.Birthday = Utils.convertDateToUTCTimeZone(Utils.memberProfileObject.Birthday);
        Utils.setUserInfoToServer(Utils.memberProfileObject, MemberProfileActivity.this);
        setResult(RESULT_GENERAL_OK);
        // Picture is cleared on the shared object only after the send call, so the send sees the
        // picture as it was.
        Utils.memberProfileObject.Picture = "";
    }

    private void doCancel()
    {
        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        try
        {

            // The receiver field is always set. The catch handles unregisterReceiver's
            // IllegalArgumentException when the receiver was not registered.
            if (myMemberProfileActivityReceiver != null)
                unregisterReceiver(myMemberProfileActivityReceiver);
        }
        catch (Exception ex)
        {
            Utils.saveToLog(LogTypeEnum.EXCEPTION, "EXCEPTION in MemberProfileActivity.onPause(): " + ex.getMessage());
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        Utils.saveToLog(LogTypeEnum.DEBUG, "MemberProfileActivity.onBackPressed()");

        if (profileGeneralWasEdited || profileAddresWasEdited || profileSocialWasEdited)
        {
            showDialogOnBackIfEditedAndNotSaved();
        }
        else
            finish();
    }

    /**
     * Yes runs validateToSave, which finishes only when every flag is valid; No finishes without
     * saving. Dismissing the dialog leaves the activity open.
     */
    void showDialogOnBackIfEditedAndNotSaved()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        Utils.saveToLog(LogTypeEnum.DEBUG, "MemberProfileActivity.showDialogOnBackIfEditedAndNotSaved(): BUTTON_POSITIVE pressed");
                        validateToSave();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        Utils.saveToLog(LogTypeEnum.DEBUG, "MemberProfileActivity.showDialogOnBackIfEditedAndNotSaved(): BUTTON_NEGATIVE pressed");
                        finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(MemberProfileActivity.this);
        builder.setMessage(this.getString(R.string.profile_changed_dialog)).setPositiveButton(this.getString(R.string.common_yes), dialogClickListener)
                .setNegativeButton(this.getString(R.string.common_no), dialogClickListener).show();
    }

    /**
     * Parses the profile JSON from the result extra. A missing extra or a failed parse leaves the
     * current shared profile unchanged.
     */
    private class MemberProfileActivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action != null)
            {
                if (action.equals(RequestAction.QUEUE_ACTION_GET_CLUB_MEMBER_INFO_RESULT.toString()))
                {
                    String strMemberProfile = intent.getStringExtra("RESULT_EXTRA_MEMBER_PROFILE");
                    if (strMemberProfile != null)
                    {
                        // This replaces the object that the tab fragments read and write, but
                        // fields already shown are not refilled here.
                        ClubMemberContract memberInfo = (ClubMemberContract) GSONUtilsClass.stringToObject(strMemberProfile, ClubMemberContract.class);
                        if (memberInfo != null)
                            Utils.memberProfileObject = memberInfo;
                    }
                }
            }
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // Tab position and pager page index are the same number, which matches the order in which
        // tabs were added in onCreate.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {

    }
}
