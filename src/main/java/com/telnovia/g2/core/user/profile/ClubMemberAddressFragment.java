/*
 * Backs the address tab of the member profile with five text fields. Each field writes every
 * change straight into the shared Utils.memberProfileObject and marks
 * MemberProfileActivity.profileAddresWasEdited. onActivityCreated attaches the watchers first and
 * then fills the fields from the profile. Because setText fires those watchers, loading alone
 * would mark the tab edited, so onStart clears the flag once after that load.
 */
package com.telnovia.g2.core.user.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telnovia.g2.core.R;
import com.telnovia.g2.core.utils.Utils;

/**
 * This class contains information about MemeberProfile - Fragment Address tab
 */
public class ClubMemberAddressFragment extends Fragment
{

    /**
     * These stay null until onActivityCreated, which finds them through the activity's view tree
     * rather than this fragment's own view.
     */
    EditText etMemberProfileCountry;
    EditText etMemberProfileState;
    EditText etMemberProfileCity;
    EditText etMemberProfileStreet;
    EditText etMemberProfileZipCode;
    /**
     * Set at the end of onActivityCreated and consumed by the next onStart, so the reset happens
     * once per view setup.
     */
    private boolean clearLoadedEditsOnStart = false;

    public ClubMemberAddressFragment()
    {
        etMemberProfileCountry = null;
        etMemberProfileState = null;
        etMemberProfileCity = null;
        etMemberProfileStreet = null;
        etMemberProfileZipCode = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.club_member_address_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // If the layout lacks this id, the lookup returns null and the next call throws, so the id
        // must exist in the inflated layout.
        etMemberProfileCountry = getActivity().findViewById(R.id.etMemberProfileCountry);
        etMemberProfileCountry.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // With no loaded profile, typed text is not stored anywhere, but afterTextChanged
                // still marks the tab edited.
                if(Utils.memberProfileObject != null)
                    Utils.memberProfileObject.Country = etMemberProfileCountry.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                validateForm();
            }
        });

        etMemberProfileState = getActivity().findViewById(R.id.etMemberProfileState);
        etMemberProfileState.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(Utils.memberProfileObject != null)
                    Utils.memberProfileObject.StateAddress = etMemberProfileState.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                validateForm();
            }
        });

        etMemberProfileCity = getActivity().findViewById(R.id.etMemberProfileCity);
        etMemberProfileCity.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(Utils.memberProfileObject != null)
                    Utils.memberProfileObject.CityAddress = etMemberProfileCity.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                validateForm();
            }
        });

        etMemberProfileStreet = getActivity().findViewById(R.id.etMemberProfileStreet);
        etMemberProfileStreet.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(Utils.memberProfileObject != null)
                    Utils.memberProfileObject.StreetAddress = etMemberProfileStreet.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                validateForm();
            }
        });

        etMemberProfileZipCode = getActivity().findViewById(R.id.etMemberProfileZipCode);
        etMemberProfileZipCode.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Unlike the other watchers, this one reads the callback's CharSequence, which
                // holds the same full current text as getText().
                if(Utils.memberProfileObject != null)
                    Utils.memberProfileObject.ZipAddress = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                validateForm();
            }
        });

        // Each setText here fires its watcher, which writes the same value back into the profile
        // and sets the edited flag. This is why onStart must clear the flag afterwards. When there
        // is no profile, the fields are not filled.
        if(Utils.memberProfileObject != null)
        {
            etMemberProfileCountry.setText(Utils.memberProfileObject.Country);
            etMemberProfileState.setText(Utils.memberProfileObject.StateAddress);
            etMemberProfileCity.setText(Utils.memberProfileObject.CityAddress);
            etMemberProfileStreet.setText(Utils.memberProfileObject.StreetAddress);
            etMemberProfileZipCode.setText(Utils.memberProfileObject.ZipAddress);
        }
        // Set even when no profile was loaded, so the first onStart always resets the address
        // edited flag.
        clearLoadedEditsOnStart = true;
    }

    @Override
    public void onStart()
    {
        // Restoring the saved texts after onActivityCreated fires the watchers too, so loaded
        // data is cleared as an edit on the first start only.
        if (clearLoadedEditsOnStart) {
            MemberProfileActivity.profileAddresWasEdited = false;
            clearLoadedEditsOnStart = false;
        }
        super.onStart();
    }

    /**
     * Records that the user touched the address tab. The activity reads this on Back, on Up, and
     * when asking whether to save. No field content is checked here.
     */
    private void validateForm()
    {
        MemberProfileActivity.profileAddresWasEdited = true;
    }
}
