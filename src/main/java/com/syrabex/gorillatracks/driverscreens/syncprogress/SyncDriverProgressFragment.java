/*
 * Sync screen shown to a driver after login. On attach it starts the full driver sync in
 * SYNC_PROGRESS mode, and when the single response arrives it moves on to the car confirmation
 * screen. Failures are routed by cause: a missing login forces a logout, an online failure goes to
 * the shared error handler, and an offline failure shows a network-unavailable alert.
 */
package com.syrabex.gorillatracks.driverscreens.syncprogress;

import android.app.Activity;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatracks.SyncProgressFragment;
import com.syrabex.gorillatracks.driverscreens.confirmcar.ConfirmCarFragment;
import com.syrabex.gorillatracks.driverscreens.syncprogress.tasks.SyncDriversDataTask;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.utils.DialogHelper;

import io.reactivex.Observable;
import io.reactivex.observers.ResourceObserver;

public class SyncDriverProgressFragment extends SyncProgressFragment {

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The true flag and SYNC_PROGRESS mode make the task also refresh the last log day and
        // state at the end.
        Observable<BaseResponse> task = SyncDriversDataTask.createTask(
                context,
                true,
                SyncDriversDataTask.SyncTask.SYNC_PROGRESS
        );
        // The base class owns the subscription and its lifetime.
        addSubscription(task, getSyncDoneObserver());
    }

    private ResourceObserver<? super BaseResponse> getSyncDoneObserver() {
        return new ResourceObserver<BaseResponse>() {
            @Override
            public void onNext(BaseResponse response) {
                hideProgress();
                setMenuEnabled(true);
                startFragment(new ConfirmCarFragment());
            }

            @Override
            public void onError(Throwable t) {
                // SyncDriversDataTask signals that no user is logged in with a
                // NullPointerException whose message is "No login". This check runs before isAdded
                // so the forced logout happens even when the fragment is detached.
                if (t != null && t instanceof NullPointerException) {
                    if ("No login".equalsIgnoreCase(t.getMessage())) {
                        logOutForcefullyWithMessage();
                        return;
                    }
                }
                if (!isAdded())
                    return;
                // Only the offline branch re-enables the menu here; the online branch leaves that
                // to handleError.
                if (NetworkUtils.isOnline(getActivity())) {
                    hideProgress();
                    handleError(t);
                } else {
                    hideProgress();
                    setMenuEnabled(true);
                    DialogHelper.showAlert(
                            getActivity(),
                            getString(R.string.error),
                            getString(R.string.network_unavailabel_message)
                    );
                }
            }

            @Override
            public void onComplete() {
            }
        };
    }
}
