/*
 * Sends today's log to a fax number typed by the driver. The send button checks that the number is
 * not blank and converts today's stored log to its network form using the last saved time zone and
 * cycle type. It then submits the log, with progress shown until the observer reports back.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.DailyLog;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;

import io.reactivex.observers.ResourceObserver;

import java.sql.SQLException;

/**
 * This fragment is used to send daily logs by fax.
 */
public class InspectionsSendByFaxFragment extends ContentFragment {

    /**
     * Input holding the fax number; it is trimmed before both the blank check and the send.
     */
    private EditText mFaxEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inf = LayoutInflater.from(getActivity());
        View root = inf.inflate(R.layout.fragment_inspections_send_by_fax, container, false);

        mFaxEdit = (EditText) root.findViewById(R.id.edit_fax);
        root.findViewById(R.id.btn_send).setOnClickListener(mOnSend);

        return root;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_inspections_send_by_fax;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The menu is disabled while this screen is visible and re-enabled in onStop.
        setMenuEnabled(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
    }

    private View.OnClickListener mOnSend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A blank or whitespace-only number shows the failure alert instead of sending.
            if (mFaxEdit.getText().toString().trim().length() > 0) {
                try {
                    PreferencesHelper prefs = new PreferencesHelper(getActivity());
                    // A database error while loading the log is only printed; progress has not
                    // been shown yet, so nothing else changes.
                    DailyLog log = DailyLog.createFromDB(RulesHolder.getInstance().getDailyLogForToday(), prefs.getLastTimeZone(), prefs.getLastCycleType());

                    showProgress();
                    addSubscription(
                            NetworkProvider.getProvider().getInspectionService().sendLogsToFax(mFaxEdit.getText().toString().trim(), log),
                            getOnSendObserver()
                            );
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                if (getActivity() != null) {
                    DialogHelper.showAlert(
                            getActivity(),
                            getActivity().getString(R.string.fragment_inspections_send_dialog_fail_send_title),
                            getActivity().getString(R.string.fragment_inspections_send_dialog_fail_fax_send_message)
                    );
                }
            }
        }
    };

    /**
     * A response hides progress and confirms the fax send if the fragment is still attached; an
     * error only hides progress, with no message.
     */
    private ResourceObserver<? super BaseResponse> getOnSendObserver() {
        return new ResourceObserver<BaseResponse>() {
            @Override
            public void onError(Throwable e) {
                hideProgress();
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(BaseResponse baseResponse) {
                hideProgress();
                if (getActivity() != null) {
                    DialogHelper.showAlert(
                            getActivity(),
                            getActivity().getString(R.string.fragment_inspections_send_dialog_ok_send_title),
                            getActivity().getString(R.string.fragment_inspections_send_dialog_ok_fax_send_message)
                    );
                }
            }
        };
    }
}
