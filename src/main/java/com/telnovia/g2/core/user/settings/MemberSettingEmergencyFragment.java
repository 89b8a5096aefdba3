/*
 * Sets up and saves the accident-detection and emergency-contact settings. Settings are read
 * through Utils preference helpers: two booleans, a string, and two string arrays of size 2. They
 * fill the switches, contact labels and SMS text, and are written back as the user edits them.
 * onCreateView inflates the layout, and onActivityCreated then looks up every view through the
 * host activity and attaches the listeners. Picking a contact opens the system contacts picker,
 * and onActivityResult keeps the contact's first mobile number. The accident switch drives the
 * contacts switch and, during a trip, starts or stops AccidentDetectService. Switch and SMS edits
 * set MemberSettingActivity.settingsWereEdited.
 */
package com.telnovia.g2.core.user.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.MetricTypes;
import com.telnovia.g2.core.roadside.AccidentDetectService;
import com.telnovia.g2.core.utils.Utils;

/**
 * Both switches share onCheckedChanged, and the two help buttons share onClick. The set and remove
 * buttons get their own anonymous listeners, and onFocusChange has an empty body.
 */
public class MemberSettingEmergencyFragment extends Fragment  implements
        View.OnFocusChangeListener,CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell which contact
     * slot a picker result belongs to, so the two values must differ.
     */
    private static final int FIRST_CONTACT = 1;
    private static final int SECOND_CONTACT = 2;
    /**
     * Holds the host activity once onActivityCreated runs. Until then it is null, and every
     * preference call here needs it.
     */
    private Context context = null;
    private Switch switchDisableAccidentDetect = null;
    private Switch switchEnableEmergencyContacts = null;
    private Button btnSetNewEmergencyContacts1 = null;
    private Button btnRemoveEmergencyContacts1 = null;
    private Button btnSetNewEmergencyContacts2 = null;
    private Button btnRemoveEmergencyContacts2 = null;
    /**
     * Static, so it is shared by all instances of this fragment within the process. Slot 0 holds
     * the name and slot 1 the number, matching the size-2 preference arrays. onActivityCreated
     * replaces it with whatever the preference read returns, which may be null.
     */
    private static String[] firstEmergencyContact = new String[2];
    private static String[] secondEmergencyContact = new String[2];
    private EditText editTextSMS = null;
    private TextView tvEmrgencyTextTitle = null;
    private TextView firstContactTextView = null;
    private TextView secondContactTextView = null;
    private ImageButton ibHelpForSwitcAccidentDetect = null;
    private ImageButton ibHelpForSwitcEmergencyContacts = null;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.member_setting_emergency_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // Views are found through the activity, not the fragment's own view. This works because
        // the inflated layout is already attached when onActivityCreated runs.
        switchDisableAccidentDetect = getActivity().findViewById(R.id.switchDisableAccidentDetect);
        // The default is true, so a fresh install starts with accident detection on.
        switchDisableAccidentDetect.setChecked(Utils.getPreferences_Boolean(context, "KEY_ENABLE_ACCIDENT_DETECT", true));
        // The listener is attached after setChecked, so restoring the saved state does not fire
        // onCheckedChanged. If it did, it would log a metric, rewrite the preference and mark the
        // settings as edited.
        switchDisableAccidentDetect.setOnCheckedChangeListener(this);

        switchEnableEmergencyContacts = getActivity().findViewById(R.id.switchEnableEmergencyContacts);
        switchEnableEmergencyContacts.setChecked(Utils.getPreferences_Boolean(context, "KEY_ENABLE_EMERGENCY_CONTACTS", true));
        switchEnableEmergencyContacts.setOnCheckedChangeListener(this);

        // The four buttons below are shown or hidden by the same stored flag that
        // changeEmergencyContactsUIState writes. The block after the lookups applies that
        // visibility without logging or saving anything.
        btnSetNewEmergencyContacts1 = getActivity().findViewById(R.id.btnSetNewContacts1);
        btnRemoveEmergencyContacts1 = getActivity().findViewById(R.id.btnRemoveEmContact1);
        btnSetNewEmergencyContacts2 = getActivity().findViewById(R.id.btnSetNewContacts2);
        btnRemoveEmergencyContacts2 = getActivity().findViewById(R.id.btnRemoveEmContact2);
        // hide or show Emergency SETTINGS
        if (Utils.getPreferences_Boolean(context, "KEY_ENABLE_EMERGENCY_CONTACTS", true)) {
            // 1-st contact
            btnSetNewEmergencyContacts1.setVisibility(View.VISIBLE);
            btnRemoveEmergencyContacts1.setVisibility(View.VISIBLE);
            // 2-nd contact
            btnSetNewEmergencyContacts2.setVisibility(View.VISIBLE);
            btnRemoveEmergencyContacts2.setVisibility(View.VISIBLE);
        } else {
            // 1-st contact
            btnSetNewEmergencyContacts1.setVisibility(View.GONE);
            btnRemoveEmergencyContacts1.setVisibility(View.GONE);
            // 2-nd contact
            btnSetNewEmergencyContacts2.setVisibility(View.GONE);
            btnRemoveEmergencyContacts2.setVisibility(View.GONE);
        }


        // ACTION_PICK on Contacts.CONTENT_URI returns the picked contact's URI in the result
        // intent's data.
        btnSetNewEmergencyContacts1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                // This calls the fragment's startActivityForResult, so the result comes back to
                // this fragment's onActivityResult with FIRST_CONTACT.
                startActivityForResult(i, FIRST_CONTACT);
            }
        });

        btnRemoveEmergencyContacts1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // firstContactTextView is looked up later in onActivityCreated, but a click can
                // only happen after that method returns. The stored array is removed, while the
                // static firstEmergencyContact keeps its values until a later pick overwrites both
                // slots.
                firstContactTextView.setText(R.string.default_emergency_contact_txt);
                Utils.RemovePreferences_Array_String(context, "KEY_FIRST_EMERGENCY_CONTACTS", 2);
            }
        });

        btnSetNewEmergencyContacts2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(i, SECOND_CONTACT);
            }
        });

        btnRemoveEmergencyContacts2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                secondContactTextView.setText(R.string.default_emergency_contact_txt);
                Utils.RemovePreferences_Array_String(context, "KEY_SECOND_EMERGENCY_CONTACTS", 2);
            }
        });

        // The labels are looked up after the listeners are registered. That is enough, because the
        // listeners read these fields only when clicked.
        firstContactTextView = getActivity().findViewById(R.id.firstContactText);
        secondContactTextView = getActivity().findViewById(R.id.secondContactText);
        if (Utils.getPreferences_Boolean(context, "KEY_ENABLE_EMERGENCY_CONTACTS", true)) {
            // A null result or an empty name slot shows the default label. Otherwise the label is
            // name and number joined by a space, e.g. ["A", "123"] gives "A 123".
            firstEmergencyContact = Utils.GetPreferences_Array_String(context, "KEY_FIRST_EMERGENCY_CONTACTS", 2);
            if ((firstEmergencyContact == null) || (firstEmergencyContact[0] == "")) {
                firstContactTextView.setText(R.string.default_emergency_contact_txt);
            } else
                firstContactTextView.setText(firstEmergencyContact[0] + " " + firstEmergencyContact[1]);
            firstContactTextView.setVisibility(View.VISIBLE);
            // The second slot follows the same rules under its own key.
            secondEmergencyContact = Utils.GetPreferences_Array_String(context, "KEY_SECOND_EMERGENCY_CONTACTS", 2);
            if ((secondEmergencyContact == null) || (secondEmergencyContact[0] == "")) {
                secondContactTextView.setText(R.string.default_emergency_contact_txt);
            }else
                secondContactTextView.setText(secondEmergencyContact[0] + " " + secondEmergencyContact[1]);
            secondContactTextView.setVisibility(View.VISIBLE);
        }else {
            // While contacts are disabled, neither array is read from preferences, so the static
            // arrays keep whatever they held before.
            firstContactTextView.setVisibility(View.GONE);
            secondContactTextView.setVisibility(View.GONE);
        }

        // Text of SMS to emergency contacts when incident occurs
        editTextSMS = getActivity().findViewById(R.id.editEmrgencyTextSMS);
        tvEmrgencyTextTitle = getActivity().findViewById(R.id.tvEmrgencyTextTitle);

        // The SMS editor and its title follow the same contacts flag as the buttons and labels.
        if (Utils.getPreferences_Boolean(context, "KEY_ENABLE_EMERGENCY_CONTACTS", true)){
            editTextSMS.setVisibility(View.VISIBLE);
            tvEmrgencyTextTitle.setVisibility(View.VISIBLE);
        }else {
            editTextSMS.setVisibility(View.GONE);
            tvEmrgencyTextTitle.setVisibility(View.GONE);
        }
        // The resource text is passed as the default. A stored value that is blank after trimming
        // also falls back to it, so the editor never starts empty. The fallback is only displayed
        // here, not saved.
        if (Utils.getPreferences_String(context, "KEY_SMS_EMERGENCY_AUTO_MESSAGE_TEXT", getString(R.string.preferences_sms_emergency_auto_message_text)).trim().equals(""))
            editTextSMS.setText(getString(R.string.preferences_sms_emergency_auto_message_text));
        else
         editTextSMS.setText(Utils.getPreferences_String(context, "KEY_SMS_EMERGENCY_AUTO_MESSAGE_TEXT", getString(R.string.preferences_sms_emergency_auto_message_text)));
        editTextSMS.setTextColor(Color.RED);
        editTextSMS.setSelected(false);
        // Clearing focus keeps the field from being focused when the screen opens.
        editTextSMS.clearFocus();

        // The watcher is added after setText, so filling the field initially neither saves nor
        // marks settings as edited.
        editTextSMS.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The text is saved only when its trimmed form is non-empty and differs from the
                // stored value. For example, stored "Help" changed to "Help me" is saved and the
                // flag is set. Emptying the field saves nothing, and the previous text stays
                // stored.
                if(!editTextSMS.getText().toString().trim().equals("") && ! editTextSMS.getText().toString().trim().equals(Utils.getPreferences_String(context, "KEY_SMS_EMERGENCY_AUTO_MESSAGE_TEXT", getString(R.string.preferences_sms_emergency_auto_message_text)))) {
                    Utils.setPreferences_String(context, "KEY_SMS_EMERGENCY_AUTO_MESSAGE_TEXT", editTextSMS.getText().toString());
                    MemberSettingActivity.settingsWereEdited = true;
                }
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

        // help
        ibHelpForSwitcAccidentDetect = getActivity().findViewById(R.id.ibHelpForSwitcAccidentDetect);
        // Both help buttons are dispatched by view id in this fragment's onClick.
        ibHelpForSwitcAccidentDetect.setOnClickListener(this);

        ibHelpForSwitcEmergencyContacts = getActivity().findViewById(R.id.ibHelpForSwitcEmergencyContacts);
        ibHelpForSwitcEmergencyContacts.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int req, int resultCode, Intent data) {
        super.onActivityResult(req, resultCode, data);

        // name and num start empty and are filled from the picked contact. The success toast shows
        // both.
        String num = "", name = "";
        // Unknown request codes fall through untouched. Within each case, any resultCode other
        // than RESULT_OK, such as the user backing out of the picker, changes nothing.
        switch (req) {
            case FIRST_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    // This queries the single picked contact row with all columns. If the cursor
                    // is empty, moveToFirst fails and nothing is updated.
                    Cursor cursor = getActivity().managedQuery(uri, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        // Only DISPLAY_NAME uses getColumnIndexOrThrow, which throws if the column
                        // is absent. _ID and HAS_PHONE_NUMBER use getColumnIndex.
                        name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER comes back as a string and is parsed. Only the value 1
                        // leads to the phone lookup.
                        if (Integer.parseInt(hasPhone) == 1) {
                            String selectWhere = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
                            // A second query reads the Phone data rows whose CONTACT_ID equals the
                            // picked contact's _ID, which is passed as a selection argument.
                            Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selectWhere, new String[]{String.valueOf(id)}, null);
                            boolean flagOK = false;
                            // take the first mobile number of the contact
                            while (phones.moveToNext() && !flagOK) {
                                // Only TYPE_MOBILE rows count, and the !flagOK test ends the loop
                                // after the first match. For rows home, mobile A, mobile B, A is
                                // kept.
                                if (ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE == phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) {
                                    flagOK = true;
                                    num = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    // The array can be null here when the earlier preference read
                                    // returned null.
                                    if (firstEmergencyContact == null)
                                        firstEmergencyContact = new String[2];
                                    firstEmergencyContact[0] = name;
                                    firstEmergencyContact[1] = num;
                                    firstContactTextView.setText(name + " " + num);
                                    firstContactTextView.setVisibility(View.VISIBLE);
                                    // Name and number are stored together under the key that
                                    // onActivityCreated reads back for the first label.
                                    Utils.setPreferences_Array_String(context, "KEY_FIRST_EMERGENCY_CONTACTS", firstEmergencyContact);
                                }
                            }
                            phones.close();
                            // flagOK is false when the contact has numbers but none are mobile.
                            // The label then shows the name with the message, while the stored
                            // contact from before stays in preferences.
                            if (flagOK)
                                Toast.makeText(getActivity().getApplicationContext(), name + "  " + num, Toast.LENGTH_SHORT).show();
                            else {
                                firstContactTextView.setText(name + " " + getString(R.string.not_mobile_phone_msg));
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.not_mobile_phone_msg), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A contact with no phone number gets the same label and toast, and
                            // preferences are not touched.
                            firstContactTextView.setText(name + " " + getString(R.string.not_mobile_phone_msg));
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.not_mobile_phone_msg), Toast.LENGTH_SHORT).show();
                        }

                    }
                }
                break;
            // Mirrors FIRST_CONTACT, using the second label, array and preference key.
            case SECOND_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    Cursor cursor = getActivity().managedQuery(uri, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        if (Integer.parseInt(hasPhone) == 1) {
                            String selectWhere = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
                            Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selectWhere, new String[]{String.valueOf(id)}, null);
                            boolean flagOK = false;
                            // take the first mobile number of the contact
                            while (phones.moveToNext() && !flagOK) {
                                if (ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE == phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) {
                                    num = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    flagOK = true;
                                    if (secondEmergencyContact == null)
                                        secondEmergencyContact = new String[2];
                                    secondEmergencyContact[0] = name;
                                    secondEmergencyContact[1] = num;
                                    secondContactTextView.setText(name + " " + num);
                                    secondContactTextView.setVisibility(View.VISIBLE);
                                    Utils.setPreferences_Array_String(context, "KEY_SECOND_EMERGENCY_CONTACTS", secondEmergencyContact);
                                }
                            }
                            phones.close();
                            if (flagOK)
                                Toast.makeText(getActivity().getApplicationContext(), name + "  " + num, Toast.LENGTH_SHORT).show();
                            else {
                                secondContactTextView.setText(name + " " + getString(R.string.not_mobile_phone_msg));
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.not_mobile_phone_msg), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            secondContactTextView.setText(name + " " + getString(R.string.not_mobile_phone_msg));
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.not_mobile_phone_msg), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Both switches report here, told apart by view id. Each branch updates the visible views,
        // saves the preference and marks settings as edited.
        int id = compoundButton.getId();
        if (id == R.id.switchEnableEmergencyContacts) {
            changeEmergencyContactsUIState(b);
            MemberSettingActivity.settingsWereEdited = true;
        } else if (id == R.id.switchDisableAccidentDetect) {
            // changeAccidentUIState may call setChecked on the contacts switch, which fires this
            // listener again for that switch. Turning detection off therefore also stores the
            // contacts flag as false, so turning detection back on restores contacts as off.
            changeAccidentUIState(b);
            MemberSettingActivity.settingsWereEdited = true;
            //switcher changed - hide or start service for accident detection
            //current trip started
            if (Utils.currentTripObj!=null) {
                //changer on enable accident detection
                if (!Utils.isAccidentDetectServiceRun.get("IS_ACCIDENT_DETECT_SERVICE_RUN")&&b){
                    // The service is started only when a trip object exists, the shared run-state
                    // map says it is not running, and the switch is now on. With no current trip,
                    // the service is left alone and only the preference changes.
                    Intent intent = new Intent();
                    intent.setClass(context, AccidentDetectService.class);
                    getActivity().startService(intent);

                    //current trip started and changer on disable accident detection
                }   else if (Utils.isAccidentDetectServiceRun.get("IS_ACCIDENT_DETECT_SERVICE_RUN")&&!b){
                    Intent intent = new Intent();
                    intent.setClass(context, AccidentDetectService.class);
                    // stopService reports whether a running service was stopped. The result is
                    // only logged either way.
                    if (getActivity().stopService(intent))
                        Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSettingEmergencyFragment: AccidentDetectService stopped");
                    else
                        Utils.saveToLog(LogTypeEnum.DEBUG, "MemberSettingEmergencyFragment: AccidentDetectService not running or did not stop");
                }
            }
        }
    }

    /**
     * Logs the metric and saves the accident flag. Off unchecks and disables the contacts switch.
     * On re-enables it and restores the stored contacts state.
     */
    private void changeAccidentUIState(boolean b) {
        Utils.saveToLog(LogTypeEnum.METRIC,  MetricTypes.METRIC_USER_ACTION_APP_SETTINGS_KEY_DISABLE_ACCIDENT_DETECT+ ": " +String.valueOf(b));

        Utils.setPreferences_Boolean(context, "KEY_ENABLE_ACCIDENT_DETECT", b);

        if (!b) {
            // Unchecking happens before disabling. The uncheck fires onCheckedChanged, which hides
            // the contact views and stores the contacts flag as false.
            switchEnableEmergencyContacts.setChecked(false);
            switchEnableEmergencyContacts.setEnabled(false);
        }
        else{
            switchEnableEmergencyContacts.setEnabled(true);
            // The stored contacts flag defaults to true if it was never saved.
            boolean enable_emergency = Utils.getPreferences_Boolean(context, "KEY_ENABLE_EMERGENCY_CONTACTS", true);
            switchEnableEmergencyContacts.setChecked(enable_emergency);
            // This is called directly because setChecked fires the listener only when the checked
            // state actually changes. If it does change, this method runs twice with the same
            // value.
            changeEmergencyContactsUIState(enable_emergency);
        }
    }

    /**
     * Shows or hides all eight contact-related views together. It then logs and saves the flag, so
     * every caller, including changeAccidentUIState, also persists the value.
     */
    private void changeEmergencyContactsUIState(boolean b) {
        if (b) {
            btnSetNewEmergencyContacts1.setVisibility(View.VISIBLE);
            btnRemoveEmergencyContacts1.setVisibility(View.VISIBLE);
            btnSetNewEmergencyContacts2.setVisibility(View.VISIBLE);
            btnRemoveEmergencyContacts2.setVisibility(View.VISIBLE);
            firstContactTextView.setVisibility(View.VISIBLE);
            secondContactTextView.setVisibility(View.VISIBLE);
            editTextSMS.setVisibility(View.VISIBLE);
            tvEmrgencyTextTitle.setVisibility(View.VISIBLE);
        }else {
            editTextSMS.setVisibility(View.GONE);
            tvEmrgencyTextTitle.setVisibility(View.GONE);
            firstContactTextView.setVisibility(View.GONE);
            secondContactTextView.setVisibility(View.GONE);
            btnSetNewEmergencyContacts1.setVisibility(View.GONE);
            btnRemoveEmergencyContacts1.setVisibility(View.GONE);
            btnSetNewEmergencyContacts2.setVisibility(View.GONE);
            btnRemoveEmergencyContacts2.setVisibility(View.GONE);
        }

        Utils.saveToLog(LogTypeEnum.METRIC,  MetricTypes.METRIC_USER_ACTION_APP_SETTINGS_ENABLE_EMERGENCY_CONTACTS+ ": " +String.valueOf(b));
        Utils.setPreferences_Boolean(context, "KEY_ENABLE_EMERGENCY_CONTACTS", b);
    }

    /**
     * Only delegates to the superclass; no views, listeners or preferences are released here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // The dialog title is the text of the switch next to the pressed help button. Ids other
        // than the two help buttons are ignored.
        int id = v.getId();
        if (id == R.id.ibHelpForSwitcAccidentDetect)
            Utils.showHelpDialog(context, id, switchDisableAccidentDetect.getText().toString(),
                    context.getString(R.string.help_text_member_settings_emergency_switch_enable_high_impact_detection),
                    R.drawable.user_message_accident, getString(R.string.help_activity_button_text),14);
        else if (id == R.id.ibHelpForSwitcEmergencyContacts)
            Utils.showHelpDialog(context, id, switchEnableEmergencyContacts.getText().toString(),
                    context.getString(R.string.help_text_member_settings_emergency_switch_enable_emergency_contacts),
                    R.drawable.sms_icon,getString(R.string.help_activity_button_text),14 );
    }
}
