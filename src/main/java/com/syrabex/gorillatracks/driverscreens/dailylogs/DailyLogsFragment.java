/*
 * Lists daily logs through DailyLogsHelper.showLogs and handles approve and reject actions on
 * them. Both actions need a network connection; each submits a task whose result, success or error
 * alike, hides the progress indicator and re-renders the list with the same callback.
 * getDailyLogsFragment picks this screen or DailyLogLocked from the cycle type. On attach, when
 * the stored last rated version differs from 48, the app rating service is queried and its answer
 * saved to preferences.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.network.AppRatingDetails;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.dailylogs.adapters.DailyLogsExpandableAdapter;
import com.syrabex.gorillatracks.driverscreens.dailylogs.dialogs.DailyLogAnnotationDialog;
import com.syrabex.gorillatracks.driverscreens.dailylogs.tasks.ApproveLogTask;
import com.syrabex.gorillatracks.driverscreens.dailylogs.tasks.RejectLogTask;
import com.syrabex.gorillatracks.helpers.DailyLogsHelper;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;

import io.reactivex.observers.ResourceObserver;

public class DailyLogsFragment extends ContentFragment {
    public static final String TAG = DailyLogsFragment.class.getSimpleName();

    protected View mView;

    public static ContentFragment getDailyLogsFragment() {

        if (RulesHolder.getInstance().getCycleType().isLocalRadius()) {
            return new DailyLogLocked();
        }
        return new DailyLogsFragment();
    }

    /**
     * Handed to showLogs on every render, so rows rebuilt after a sync keep the same approve and
     * reject handling.
     */
    private DailyLogsExpandableAdapter.ApproveRejectCallback mApproveRejectCallback = new DailyLogsExpandableAdapter.ApproveRejectCallback() {
        @Override
        public void approve(final DailyLog dailyLog) {
            if (NetworkUtils.isOnline(getActivity())) {
                showProgress();
                // The subscription is held by ContentFragment through addSubscription; the
                // observer re-renders the list when the task answers.
                addSubscription(ApproveLogTask.create(getActivity(), dailyLog), getDoneSyncPendingObserver());
            } else {
                String error = getString(R.string.error);
                String message = getString(R.string.network_unavailabel_message);
                DialogHelper.showAlert(getActivity(), error, message);
            }

        }

        @Override
        public void reject(final DailyLog dailyLog) {
            if (NetworkUtils.isOnline(getActivity())) {
                // Reject first asks for an annotation; the task is sent only from the dialog's
                // confirm callback, with that text.
                DailyLogAnnotationDialog dailyLogAnnotationDialog = new DailyLogAnnotationDialog();
                dailyLogAnnotationDialog.setOnAnnotation(new DailyLogAnnotationDialog.OnAnnotation() {
                    @Override
                    public void confirm(String annotation) {
                        showProgress();
                        addSubscription(RejectLogTask.create(dailyLog, annotation, getActivity()), getDoneSyncPendingObserver());
                    }
                });
                dailyLogAnnotationDialog.show(getFragmentManager(), DailyLogsFragment.class.getName());
            } else {
                String error = getString(R.string.error);
                String message = getString(R.string.network_unavailabel_message);
                DialogHelper.showAlert(getActivity(), error, message);
            }
        }
    };


    /**
     * A new observer per task; onNext and onError do the same work, and both return early once the
     * fragment is detached so no view is touched.
     */
    private ResourceObserver<BaseResponse> getDoneSyncPendingObserver() {
        return new ResourceObserver<BaseResponse>() {
            @Override
            public void onNext(BaseResponse baseResponse) {
                if (getActivity() == null) return;

                hideProgress();

                DailyLogsHelper.showLogs(mView, getActivity(), getFragmentManager(), mApproveRejectCallback);
            }

            @Override
            public void onError(Throwable e) {
                if (getActivity() == null) return;

                hideProgress();

                DailyLogsHelper.showLogs(mView, getActivity(), getFragmentManager(), mApproveRejectCallback);
            }

            @Override
            public void onComplete() {

            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dailylogs, container, false);

        showProgress();
        // showLogs runs synchronously here, so the progress indicator is shown and hidden around
        // it.
        DailyLogsHelper.showLogs(mView, getActivity(), getFragmentManager(), mApproveRejectCallback);
        hideProgress();

        // Restores portrait on phones or user orientation elsewhere, overriding the landscape
        // DailyLogEditFragment requests.
        if (getActivity() != null) {
            getActivity().findViewById(R.id.menu_daily_logs).setEnabled(true);
            if (getResources().getBoolean(R.bool.is_mobile)) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(getActivity() == null) {
            return;
        }
        if (getResources().getBoolean(R.bool.is_mobile)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    @Override
    public int getTitle() {
        return R.string.fragment_daily_logs_title;
    }

    @Override
    public int getMenuId() {
        return R.id.menu_daily_logs;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        PreferencesHelper preferencesHelper = new PreferencesHelper(getActivity());
        String lastRatedVersionString = preferencesHelper.getLastRatedVersion();
        int lastRatedVersion = 0;

        // Null or blank text counts as 0; non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        if (lastRatedVersionString != null && !"".equals(lastRatedVersionString.trim())) {
            lastRatedVersion = Integer.parseInt(lastRatedVersionString.trim());
        }

        // The check runs on every attach as long as the stored value is anything but 48.
        if (48 != lastRatedVersion) {

            new AppRatingCheckTask().execute();
        }
    }

    private class AppRatingCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // Only enqueues the request and returns null; the answer is handled in the callback.
            NetworkProvider.getProvider().enqueueCall(NetworkProvider.getProvider().getAppRatingService().getLastRatedDetails(
                    "Android"), new ApiCallback<AppRatingDetails>() {
                @Override
                public void onSuccess(AppRatingDetails appRatingDetails) {
                    // Applied only for an Android answer while the fragment still has a context;
                    // the version is stored and the dismissed flag reset.
                    if (appRatingDetails != null && "Android".equals(appRatingDetails.getAppType())) {
                        if (getContext() != null) {
                            PreferencesHelper preferencesHelper = new PreferencesHelper(getContext().getApplicationContext());
                            preferencesHelper.setLastRatedVersion(appRatingDetails.getAppVersion());
                            preferencesHelper.setAppRatingDismissed(false);
                            Log.d("APP_RATING", "Last Rated Version: " + appRatingDetails.getAppVersion());
                        }
                    }
                }

                @Override
                public void onFailure(ApiError apiError) {
                    // Failure is only logged; preferences stay unchanged, so the next attach tries
                    // again.
                    Log.d("APP_RATING", "isfirmwareUpdateNeeded API failed");
                }
            });

            return null;
        }
    }
}
