/*
 * Starts the mechanic data sync as soon as the fragment attaches, then sends the user to the
 * policies screen when it succeeds. On success, it stores login info and shows or hides the driver
 * menu entry depending on the logged-in user's driver and mechanic roles. A NullPointerException
 * whose message is "No login" forces a logout with a message. Other errors are shown and the
 * progress indicator is hidden. The menu is turned off while this screen is started.
 */
package com.syrabex.gorillatracks.mechanicscreens.syncprogress;

import android.app.Activity;
import android.view.View;

import com.app.fleetlocate.R;
import com.syrabex.controldailylog.utils.Utils;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatracks.SyncProgressFragment;
import com.syrabex.gorillatracks.commonscreens.policies.PoliciesFragment;
import com.syrabex.gorillatracks.mechanicscreens.syncprogress.tasks.SyncMechanicsDataTask;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.utils.CredentialsHelper;

import io.reactivex.observers.ResourceObserver;

public class SyncMechanicProgressFragment extends SyncProgressFragment {

    private ResourceObserver<? super BaseResponse> getSyncDoneObserver() {
        return new ResourceObserver<BaseResponse>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                // Only this exact error forces a logout, and the progress indicator is not hidden
                // in that branch.
                if (e != null && e instanceof NullPointerException && "No login".equalsIgnoreCase(e.getMessage())) {
                    logOutForcefullyWithMessage();
                } else {
                    handleError(e);
                    hideProgress();
                }
            }

            @Override
            public void onNext(BaseResponse response) {
                hideProgress();
                boolean isMultirole = false;
                if (NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull() != null && getActivity() != null) {

                    // A count above one means the user holds both roles. A count of 2 makes the
                    // driver menu entry visible, while a count of 1 hides it.
                    isMultirole = Utils.getDriverMechanicRoleCount(NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull().getRoles()) > 1;
                    CredentialsHelper helper = new CredentialsHelper(getActivity());
                    helper.setLastLoginPassedInfo(NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserId(), false, isMultirole);

                    if (isMultirole) {
                        getActivity().findViewById(R.id.menu_driver).setVisibility(View.VISIBLE);
                    } else {
                        getActivity().findViewById(R.id.menu_driver).setVisibility(View.GONE);
                    }
                }
                // Navigation happens even when there is no logged-in user or no activity, in which
                // case the role and menu steps are skipped.
                startFragment(new PoliciesFragment());
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        setMenuEnabled(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The sync subscribes on attach, before any view exists, and each attach builds a new
        // observer.
        addSubscription(SyncMechanicsDataTask.createTask(activity), getSyncDoneObserver());
    }

}
