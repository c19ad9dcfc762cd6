/*
 * Lets the user type shipping document text for today's daily log before reaching the dashboard.
 * Save checks that the trimmed text is not empty, writes it to today's DailyLog through
 * DailyLogsHelper and the DAO, and then finishes. Skip finishes without writing anything.
 * Finishing marks the login as passed in CredentialsHelper and routes to the first fragment for
 * the user's role, so both buttons end the login flow. The menu is disabled whenever this screen
 * starts.
 */
package com.syrabex.gorillatracks.commonscreens.addshippinginfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatracks.BaseAuthContentFragment;
import com.syrabex.gorillatracks.helpers.DailyLogsHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.CustomEditText;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.RoleActivityHelper;

import java.sql.SQLException;

public class AddShippingInfoFragment extends BaseAuthContentFragment {

    private CustomEditText mShippingInfoText;
    private AppCompatButton mSaveButton;
    private AppCompatButton mSkipButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_add_shipping_info,
                container, false);

        mShippingInfoText = (CustomEditText) rootView.findViewById(R.id.edit_shipping_info);
        mSaveButton = (AppCompatButton) rootView.findViewById(R.id.btn_save);
        mSkipButton = (AppCompatButton) rootView.findViewById(R.id.btn_skip);

        setListeners();

        return rootView;
    }

    private void setListeners() {

        mSaveButton.setOnClickListener((v) -> {

            if (mShippingInfoText != null) {

                // Input made only of whitespace counts as empty. For example, "   " shows the
                // warning and nothing is saved.
                if (mShippingInfoText.getText().toString().trim().length() == 0) {
                    DialogHelper.showAlert(getActivity(), getString(R.string.fragment_shipping_info_warning_title),
                            getString(R.string.fragment_shipping_info_warning_message));
                } else {
                    try {
                        showProgress();
                        // Loads the log for today from the DailyLog DAO. The value stored is the
                        // trimmed text, so leading and trailing spaces never reach the database.
                        DailyLog log = DailyLogsHelper.getDailyLogForToday(
                                DatabaseProvider.getInstance().getDailyLogDao().queryBuilder());

                        log.setShippingDocs(mShippingInfoText.getText().toString().trim());

                        DailyLogsHelper.saveUpdatedDailyLog(log,
                                DatabaseProvider.getInstance().getDailyLogDao());

                        hideProgress();

                        openDashBoardScreen();
                    } catch (SQLException e) {
                        e.printStackTrace();
                        hideProgress();
                        DialogHelper.showAlert(getActivity(), getString(R.string.fragment_shipping_info_warning_title),
                                e.getMessage());
                    }
                }
            }
        });

        mSkipButton.setOnClickListener((v) -> {
            openDashBoardScreen();
        });
    }

    @Override
    public int getTitle() {
        return R.string.fragment_add_shipping_info_title;
    }

    /**
     * Shared by Save and Skip. The login is marked as passed before the user is routed to the
     * first fragment for their role.
     */
    private void openDashBoardScreen() {
        CredentialsHelper credentialsHelper = new CredentialsHelper(getActivity());
        credentialsHelper.markLoginPass();
        RoleActivityHelper.goToFirstFragment(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        setMenuEnabled(false);
    }

    @Override
    public boolean onBackPress(boolean allInputsChecked) {
        return super.onBackPress(allInputsChecked);
    }
}
