/*
 * Backs the social-accounts tab with three link fields that copy each change into the shared
 * Utils.memberProfileObject and set MemberProfileActivity.profileSocialWasEdited.
 * onActivityCreated wires the watchers before filling the fields from the profile, and that fill
 * fires the watchers too. onStart therefore resets the edited flag once, so that only changes made
 * after loading count as edits.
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
 * This class contains information about MemeberProfile - Fragment Social account tab
 */
public class ClubMemberSocialFragment extends Fragment
{

    /**
     * All three fields are null until onActivityCreated looks them up through the activity.
     */
    EditText etMemberProfileSocialFacebook;
    EditText etMemberProfileSocialGooglePlus;
    EditText etMemberProfileSocialLinkedIn;
    /**
     * Raised when the fields have been filled, then lowered by the following onStart after it
     * clears the edited flag.
     */
    private boolean clearLoadedEditsOnStart = false;

    public ClubMemberSocialFragment()
    {
        etMemberProfileSocialFacebook = null;
        etMemberProfileSocialGooglePlus = null;
        etMemberProfileSocialLinkedIn = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.club_member_social_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        etMemberProfileSocialFacebook = getActivity().findViewById(R.id.etMemberProfileSocialFacebook);
        etMemberProfileSocialFacebook.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The null check keeps typing from failing when no profile is loaded; the tab is
                // still marked edited in afterTextChanged.
                if(Utils.memberProfileObject != null)
                    Utils.memberProfileObject.FacebookLink = etMemberProfileSocialFacebook.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                validateForm();
            }
        });

        etMemberProfileSocialGooglePlus = getActivity().findViewById(R.id.etMemberProfileSocialGooglePlus);
        etMemberProfileSocialGooglePlus.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(Utils.memberProfileObject != null)
                    Utils.memberProfileObject.Google_userprofileuserprofileLink = etMemberProfileSocialGooglePlus.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                validateForm();
            }
        });

        etMemberProfileSocialLinkedIn = getActivity().findViewById(R.id.etMemberProfileSocialLinkedIn);
        etMemberProfileSocialLinkedIn.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(Utils.memberProfileObject != null)
                    Utils.memberProfileObject.LinkedinLink = etMemberProfileSocialLinkedIn.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                validateForm();
            }
        });

        // Filling the fields triggers the watchers, so the profile receives its own values back
        // and the edited flag is set until onStart clears it.
        if(Utils.memberProfileObject != null)
        {
            etMemberProfileSocialFacebook.setText(Utils.memberProfileObject.FacebookLink);
            etMemberProfileSocialGooglePlus.setText(Utils.memberProfileObject.Google_userprofileuserprofileLink);
            etMemberProfileSocialLinkedIn.setText(Utils.memberProfileObject.LinkedinLink);
        }
        // Set whether or not a profile existed, so the first onStart resets the social edited flag
        // in either case.
        clearLoadedEditsOnStart = true;
    }

    @Override
    public void onStart()
    {
        // Restoring the saved texts after onActivityCreated fires the watchers too, so loaded
        // data is cleared as an edit on the first start only.
        if (clearLoadedEditsOnStart) {
            MemberProfileActivity.profileSocialWasEdited = false;
            clearLoadedEditsOnStart = false;
        }
        super.onStart();
    }

    /**
     * Marks only that a social field changed. MemberProfileActivity checks this flag to decide
     * whether to show the unsaved-changes dialog.
     */
    private void validateForm()
    {
        MemberProfileActivity.profileSocialWasEdited = true;
    }
}
