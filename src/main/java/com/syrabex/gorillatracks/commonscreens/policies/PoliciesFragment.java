/*
 * Shows the driver's policies after loading them at attach time. It lets the user open and sign
 * each one, or moves straight on when none needs signing. A fetch through GetPoliciesTask feeds
 * getOnLoadObserver, which calls initUI to store the data in mData and fill the list through
 * PoliciesAdapter. Signing calls the policies service and, on success, fetches again so the list
 * shows the new signed states. Leaving the screen, whether by Finish or because there is nothing
 * to sign, goes through openShippingInfoOrDashBoardScreen. Subclasses change the layout and
 * whether an empty result exits, through getFragmentLayoutId and doExitIfNothingToSign.
 */
package com.syrabex.gorillatracks.commonscreens.policies;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.Policy;
import com.syrabex.gorillatracks.BaseAuthContentFragment;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.commonscreens.addshippinginfo.AddShippingInfoFragment;
import com.syrabex.gorillatracks.commonscreens.policies.adapters.PoliciesAdapter;
import com.syrabex.gorillatracks.commonscreens.policies.adapters.PoliciesAdapter.OnClick;
import com.syrabex.gorillatracks.commonscreens.policies.objects.PoliciesData;
import com.syrabex.gorillatracks.commonscreens.policies.tasks.GetPoliciesTask;
import com.syrabex.gorillatracks.driverscreens.setuprules.SetupRulesFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.dialogs.DialogSignature;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.RoleActivityHelper;

import io.reactivex.observers.ResourceObserver;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoliciesFragment extends BaseAuthContentFragment {

    /**
     * Views bound in onCreateView; mLayoutButtons is null-checked at each use, so a layout may
     * leave it out.
     */
    private TextView mNodata, mHeaderText;
    private ListView mList;
    private LinearLayout mLayoutButtons;

    /**
     * Latest loaded policies data, set by initUI and read by the Finish handler to decide whether
     * to warn about unsigned policies.
     */
    private PoliciesData mData;

    /**
     * Lets the Finish warning dialog run the same exit navigation as a direct Finish; it is passed
     * to the alert as its action.
     */
    private Runnable mOpenDashBoardRunnable = new Runnable() {
        @Override
        public void run() {
            openShippingInfoOrDashBoardScreen();
        }
    };

    /**
     * Layout inflated in onCreateView; PoliciesListFragment overrides it with its own layout.
     */
    protected int getFragmentLayoutId() {
		return R.layout.fragment_policies;
	}
		
	/**
	 *  Handler to listen click on "Finish" button
	 */
	private OnClickListener mOnFinish = new OnClickListener() {

		@Override
		public void onClick(View v) {
            // Warns only when data was loaded and the server still reports something to sign; with
            // no data loaded yet, Finish leaves at once.
            if (mData != null && getActivity() != null && mData.isHasToSign()) {
                DialogHelper.showAlert(getActivity(),
                        getString(R.string.fragment_policy_not_all_signed_title),
                        getString(R.string.fragment_policy_not_all_signed_message),
                        getString(R.string.fragment_policies_finish_alert_skip),
                        getString(R.string.fragment_policies_finish_alert_cancel),
                        mOpenDashBoardRunnable);
            } else {
                openShippingInfoOrDashBoardScreen();
            }
        }
	};

    private void openShippingInfoOrDashBoardScreen() {
        FragmentActivity activity = getActivity();
        // A detached fragment also takes the first branch, since a null activity is not an
        // instance of DriverActivity. Example: a driver in DriverActivity whose vehicle state is
        // not NON_VEHICLE goes on to AddShippingInfoFragment; everyone else has the login marked
        // as passed and returns to the role's first screen.
        if (RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE
                || !(activity instanceof DriverActivity)) {
            new CredentialsHelper(getActivity()).markLoginPass();
            RoleActivityHelper.goToFirstFragment(activity);
        } else {
            startFragment(new AddShippingInfoFragment());
        }
    }

	/**
	 * Handler to listen click on "Sign" button
	 */
	private OnClick mOnSign = new OnClick() {

		@Override
		public void doSign(Policy policy) {
			if (getActivity() == null) {
				return;
			}
			// Signing needs the server, so an offline tap only shows an alert.
			if (!NetworkUtils.isOnline(getActivity())) {
				DialogHelper.showAlert(getActivity(), getString(R.string.error),
                        getString(R.string.network_unavailabel_message));
				return;
			}
			PreferencesHelper helper = new PreferencesHelper(getActivity());
			String signature = helper.getCurrentSignature();
			// A stored non-empty signature is required; without one this tap opens DialogSignature
			// and sends nothing, so the user must tap Sign again once a signature exists.
			if (signature != null && signature.length() > 0) {
                showProgress();
                addSubscription(NetworkProvider.getProvider()
                        .getPoliciesService()
                        .signPolicy(policy.getId()), getSignDoneObserver());
			} else {
				DialogSignature dlg = new DialogSignature();
				dlg.show(getFragmentManager(), DialogSignature.class.getName());
			}
		}

        // Lets the adapter drive this fragment's progress indicator while a policy PDF downloads.
        @Override
        public void showProgress() {
            PoliciesFragment.this.showProgress();
        }

        @Override
        public void hideProgress() {
            PoliciesFragment.this.hideProgress();
        }

    };

    /**
     * Handles the first load started in onAttach.
     */
    private ResourceObserver<? super PoliciesData> getOnLoadObserver() {
        return new ResourceObserver<PoliciesData>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
                // A detached fragment or no network shows the no-data message in place of the
                // header and buttons; any other failure goes to the shared handleError.
                if (getActivity() == null || !NetworkUtils.isOnline(getActivity())) {
                    mNodata.setVisibility(View.VISIBLE);
                    mHeaderText.setVisibility(View.GONE);
                    if (mLayoutButtons != null) {
                        mLayoutButtons.setVisibility(View.GONE);
                    }
                } else {
                    handleError(e);
                }
            }

            @Override
            public void onNext(PoliciesData responce) {
                if (getActivity() == null) {
                    return;
                }
                // A null response, or one with nothing to sign when doExitIfNothingToSign is true,
                // skips the screen entirely; the list variant returns false there, so it always
                // shows its rows.
                if (responce == null || (!responce.isHasToSign() && doExitIfNothingToSign())) {
                    openShippingInfoOrDashBoardScreen();
                } else {
                    hideProgress();
                    initUI(responce);
                }
            }
        };
    }
    /**
     * Handles the fetch after a signature; unlike the first load it never leaves the screen, it
     * only rebuilds the list.
     */
    private ResourceObserver<? super PoliciesData> getLoadAfterSignObserver() {
        return new ResourceObserver<PoliciesData>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
                handleError(e);
            }

            @Override
            public void onNext(PoliciesData responce) {
                hideProgress();
                if (getActivity() == null || responce == null) {
                    return;
                }
                initUI(responce);
            }
        };
    }
    private ResourceObserver<? super BaseResponse> getSignDoneObserver() {
        return  new ResourceObserver<BaseResponse>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
                handleError(e);
            }

            @Override
            public void onNext(BaseResponse response) {
                if (getActivity() == null) {
                    return;
                }
                // Progress stays visible here; the next fetch's observer hides it when the new
                // list arrives or fails.
                addSubscription(GetPoliciesTask.createTask(getActivity()),
                        getLoadAfterSignObserver());
            }
        };
    }

    /**
     * mData is replaced even when the policies array is null, in which case the list keeps its
     * previous adapter.
     */
    private void initUI(PoliciesData responce) {
        mData = responce;
        if (getActivity() != null && responce.getPolicies() != null) {
            Policy[] policys = sortPolicies(responce);
            mList.setAdapter(new PoliciesAdapter(getActivity(), policys, mOnSign));
        }
    }

    private Policy[] sortPolicies(PoliciesData responce) {
	    Policy[] policys = null;
        List<Policy> list;
        // Arrays.asList gives a list backed by the returned array, so the sort reorders that array
        // itself and the copy below keeps the same order.
        list = Arrays.asList(responce.getPolicies());
        Collections.sort(list, new Comparator<Policy>() {

            @Override
            public int compare(Policy a, Policy b) {
                // A policy without a type gets order -1, so it sorts ahead of types with a higher
                // order; for example -1 (no type) against 2 gives -1 - 2 = -3, putting the untyped
                // one first.
                int aiOrder = a.getType() != null ? a.getType().getOrder() : -1;
                int biOrder = b.getType() != null ? b.getType().getOrder() : -1;
                return aiOrder - biOrder;
            }
        });
        policys = new Policy[list.size()];
        list.toArray(policys);
        return  policys;
    }


    /**
     * The base screen returns true so that a result with nothing to sign moves straight on.
     */
    protected boolean doExitIfNothingToSign() {
        return true;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutResId = getFragmentLayoutId();
		LayoutInflater lf = LayoutInflater.from(getActivity());
		View root = lf.inflate(layoutResId, container, false);

        mNodata = (TextView) root.findViewById(R.id.tv_no_policy_data);
        mHeaderText = (TextView) root.findViewById(R.id.txt_info);
        mLayoutButtons = (LinearLayout) root.findViewById(R.id.lyt_buttons);
        mList = (ListView) root.findViewById(R.id.list);

        // Visibility is reset on each view creation because a failed load hides the header and
        // buttons and shows the no-data text.
        mNodata.setVisibility(View.GONE);
        mHeaderText.setVisibility(View.VISIBLE);
        if (mLayoutButtons != null) {
            mLayoutButtons.setVisibility(View.VISIBLE);
        }

		// Back and Finish buttons are optional in the layout, so their listeners are set only when
		// the views are found.
		if (root.findViewById(R.id.btn_back) != null) {
			root.findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    back();
				}
			});
		}

		if (root.findViewById(R.id.btn_finish) != null) {
			root.findViewById(R.id.btn_finish).setOnClickListener(mOnFinish);
		}

		return root;
	}

    @Override
    public boolean canExitImmediate() {
        return true;
    }

    @Override
    public boolean onBackPress(boolean toParent) {
		if (getActivity() == null) {
			return false;
		}
        // In DriverActivity, back goes on to SetupRulesFragment; elsewhere the base back handling
        // runs with toParent forced to true. Both cases report the press as handled.
        if (getActivity() instanceof DriverActivity) {
            startFragment(new SetupRulesFragment());
            return true;
        } else {
            super.onBackPress(true);
            return true;
        }
	}
    
	@Override
	public int getTitle() {
		return R.string.fragment_policies_title;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Loading starts as soon as the fragment attaches, with a progress title shown until an
        // observer hides it or navigates away.
        showProgress(R.string.driving_policies_progress_title);
        addSubscription(GetPoliciesTask.createTask(activity),
                getOnLoadObserver());

        // The menu stays disabled while this screen is attached or started and is turned back on
        // in onStop.
        setMenuEnabled(false);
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
}
