/*
 * Shows a read-only screen with the company record of the user who last logged in, along with the
 * company timezone, the app version and a tappable privacy policy link. The company is found with
 * two DAO lookups. The first fetches the user by the last successfully logged-in id. The second
 * fetches the company by the id taken from that user's company reference. The timezone comes from
 * RulesHolder rather than from the company row. Tapping the policy text opens a URL taken from the
 * string resources.
 */
package com.syrabex.gorillatracks.commonscreens.companyinfo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Company;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.helpers.ApplicationHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.TimeUtils;

import java.sql.SQLException;

public class CompanyInfoFragment extends ContentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Company company = null;
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_company_info,
                container, false);
        // If either query throws SQLException, the bare inflated layout is returned and none of
        // the text views are filled.
        try {
            User user = DatabaseProvider
                    .getInstance()
                    .getUserDao()
                    .queryForId(NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserId());
            // Only the id is taken from the user's company reference. The full row is then read
            // through the company DAO.
            Company currentCompany = user.getCompany();

            company = DatabaseProvider
                    .getInstance()
                    .getCompanyDao()
                    .queryForId(currentCompany.getId());
        } catch (SQLException exp) {
            exp.printStackTrace();
            return rootView;
        }

        TextView name = (TextView) rootView.findViewById(R.id.txt_company_name);
        name.setText(company.getName());
        TextView address = (TextView) rootView.findViewById(R.id.txt_company_address);
        address.setText(company.getAddress());
        TextView phone = (TextView) rootView.findViewById(R.id.txt_company_phone);
        phone.setText(company.getPhone());
        TextView contactPerson = (TextView) rootView.findViewById(R.id.txt_company_contact_person);
        contactPerson.setText(company.getContactPerson());
        TextView otherAddress = (TextView) rootView.findViewById(R.id.txt_company_other_address);
        otherAddress.setText(company.getOtherLocationAddress());
        TextView otherPhone = (TextView) rootView.findViewById(R.id.txt_company_other_phone);
        otherPhone.setText(company.getOtherLocationPhone());
        TextView otherContactPerson = (TextView) rootView.findViewById(R.id.txt_company_other_contact_person);
        otherContactPerson.setText(company.getOtherLocationContactPerson());
        TextView website = (TextView) rootView.findViewById(R.id.txt_company_website);
        website.setText(company.getWebsite());
        TextView timezone = (TextView) rootView.findViewById(R.id.txt_company_timezone);
        // The timezone string is held by RulesHolder and passed through TimeUtils.gmtToUtc before
        // it is displayed.
        timezone.setText(TimeUtils.gmtToUtc(RulesHolder.getInstance().getmCompanyTimezone()));
        TextView version = (TextView) rootView.findViewById(R.id.txt_application_version);
        // The version is shown with an underscore appended. For example, version text X is
        // displayed as "X_".
        version.setText(ApplicationHelper.getApplicationVersion(getActivity()) + "_");

        TextView privacyPolicy = (TextView) rootView.findViewById(R.id.txt_application_privacy_policy);
        SpannableString content = new SpannableString(getString(R.string.fragment_company_application_privacy_policy));
        // Wrapping the whole label in one ClickableSpan makes it act as a link. The span only
        // receives taps because LinkMovementMethod is set on the TextView below.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {

                // If no app can handle the ACTION_VIEW intent, ActivityNotFoundException is
                // thrown. It is logged and the tap has no visible effect.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getPrivacyPolicyUrl()));
                    getActivity().startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        };

        // The span runs from 0 to the full length of the same string, so every character of the
        // label is tappable.
        content.setSpan(clickableSpan, 0, getString(R.string.fragment_company_application_privacy_policy).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyPolicy.setText(content);
        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }

    /**
     * Reads the policy address from a string resource each time the link is tapped.
     */
    public String getPrivacyPolicyUrl() {
        return getString(R.string.fragment_company_application_privacy_policy_url_sp);
    }

    @Override
    public int getMenuId() {
        // The menu item id that corresponds to this screen.
        return R.id.menu_company_info;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_company_info_title;
    }
}
