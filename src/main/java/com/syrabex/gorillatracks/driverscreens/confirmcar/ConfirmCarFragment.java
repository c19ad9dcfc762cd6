package com.syrabex.gorillatracks.driverscreens.confirmcar;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.fleetlocate.R;
import com.syrabex.controldailylog.utils.Utils;
import com.syrabex.gorillatrack.model.Role;
import com.syrabex.gorillatrack.model.database.TrailerType;
import com.syrabex.gorillatrack.model.database.VehicleType;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.SearchTrailersResult;
import com.syrabex.gorillatrack.model.network.SearchVehiclesResult;
import com.syrabex.gorillatrack.model.network.Trailer;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatrack.model.network.Vehicle;
import com.syrabex.gorillatrack.model.utils.RolesHelper;
import com.syrabex.gorillatracks.BaseAuthContentFragment;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.driverscreens.confirmcar.adapters.FoundVehiclesAdapter;
import com.syrabex.gorillatracks.driverscreens.confirmcar.tasks.DeclineVehicleTask;
import com.syrabex.gorillatracks.driverscreens.confirmcar.tasks.NonVehicleSetUpTask;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.SetupRulesFragment;
import com.syrabex.gorillatracks.driverscreens.syncprogress.SyncDriverProgressFragment;
import com.syrabex.gorillatracks.driverscreens.syncprogress.tasks.SyncDriversDataTask;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.ibeacon.IBeaconMonitoringService;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.position.CoordinatesHelper;
import com.syrabex.gorillatracks.services.position.PositionTrackerHelper;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.CredentialsHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.EnumIconMatcher;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;
import com.syrabex.gorillatracks.utils.FirebaseUtils;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.observers.ResourceObserver;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * A fragment that is used for choosing a car.
 */
public class ConfirmCarFragment extends BaseAuthContentFragment {
    public static final String TAG = ConfirmCarFragment.class.getSimpleName();
    public static final String KEY_OBJECT_TYPE = "ObjectType";
    public static final String KEY_NAV_BOOL = "isFromDashboard";
    /**
     * Colour used for the highlighted part of the info text in the search layout.
     */
    public static final int FOREGROUND_COLOR_SPAN = Color.RED;

    private FoundVehiclesAdapter mAdapter;

    private View mViewFound;
    private View mViewSearching;
    private View mNoVehicle;

    private EditText mEditSearch;

    private boolean mIsOpenedFromSideMenu = false;
    private FoundVehiclesAdapter.OnClick mOnSelectVehicle = new FoundVehiclesAdapter.OnClick() {
        @Override
        public void onVehicleClick(Vehicle vehicle) {
            if (getActivity() == null) return;

            // Every selection path checks connectivity before sending the assign request and shows
            // an alert instead when offline.
            if (NetworkUtils.isOnline(getActivity())) {
                showProgress();
                addSubscription(NetworkProvider.getProvider().getVehicleService().assignVehilce(vehicle.getId().toString(), ""), new VehicleFoundObserver(getActivity()));
                Log.i("Tids","Selected vehicle Id: "+vehicle.getId().toString());
                FirebaseUtils.logEvent("ConfirmCarFragment","Selected vehicle "+vehicle.getId(),"selected_new_vehicle");
            } else {
                DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.network_unavailabel_message));
            }
        }

        @Override
        public void onTrailerClick(final Trailer trailer) {
            if (getActivity() == null) return;

            if (NetworkUtils.isOnline(getActivity())) {
                // intValue() requires a non-null public id. Any value other than -1 asks for
                // confirmation before the trailer is assigned.
                if (trailer.getVehiclePublicId().intValue() == -1) {
                    // Trailer which is not in use
                    showProgress();
                    addSubscription(NetworkProvider.getProvider().getTrailerService().assignTrailer(trailer.getId().toString(), ""), new TrailerFoundObserver(getActivity()));
                } else {
                    // The id is copied into a final local so the dialog listener can use it after
                    // this method returns.
                    final String trailerID = trailer.getId().toString();
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.fragment_confrim_trailer_dialog_message))
                            .setCancelable(false)
                            .setNegativeButton(R.string.cancel_btn_title, null)
                            .setPositiveButton(R.string.activity_driving_error_dialog_ok_button,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showProgress();
                                            // getActivity() is evaluated when the button is
                                            // pressed, not when the dialog was built.
                                            addSubscription(NetworkProvider.getProvider().getTrailerService().assignTrailer(trailerID, ""), new TrailerFoundObserver(getActivity()));
                                        }
                                    })
                            .show();
                }
            } else {
                DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.network_unavailabel_message));
            }
        }
    };

    private ChangeObjectType mObjectType = ChangeObjectType.VEHICLE;

    public enum ChangeObjectType {
        VEHICLE,
        TRAILER
    }

    private ResourceObserver<Void> getIncompleteLogDownloadFinishedObserver() {
        return new ResourceObserver<Void>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {
                // Only the cause is logged; an error without a cause leaves no log entry.
                if (e.getCause() != null) {
                    ConnectionLog.d(TAG, e.getCause().getLocalizedMessage());
                }
            }

            @Override
            public void onNext(Void aVoid) {

            }
        };
    }

    /**
     * The login that follows is started whether the upload completes or fails, so the flow
     * continues either way.
     */
    private ResourceObserver<Void> getIncompleteLogUploadFinishedObserver() {
        return new ResourceObserver<Void>() {
            @Override
            public void onComplete() {
                addSubscription(NetworkProvider.getProvider().login(), new LoginPassObserver());
            }

            @Override
            public void onError(Throwable e) {
                addSubscription(NetworkProvider.getProvider().login(), new LoginPassObserver());
                if (e.getCause() != null) {
                    ConnectionLog.d(TAG, e.getCause().getLocalizedMessage());
                }
            }

            @Override
            public void onNext(Void aVoid) {

            }
        };
    }

    /**
     * The type is stored as an ordinal; onCreate decodes it with values().
     */
    public static ConfirmCarFragment newInstance(ChangeObjectType type, boolean isFromDashboard) {
        Bundle args = new Bundle();
        args.putInt(KEY_OBJECT_TYPE, type.ordinal());
        args.putBoolean(KEY_NAV_BOOL, isFromDashboard);

        ConfirmCarFragment frag = new ConfirmCarFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EnumTitleMatcher.init(getActivity());
        Bundle bundleError;
        // A re-created fragment reads its saved state instead of the arguments, so
        // onSaveInstanceState decides what survives re-creation.
        if (savedInstanceState == null) {
            bundleError = getArguments();
        } else {
            bundleError = savedInstanceState;
        }

        if (bundleError != null) {
            // The type travels as its ordinal, so values()[ordinal] depends on the declaration
            // order of ChangeObjectType. Reordering or inserting constants changes what saved
            // bundles and arguments decode to. A bundle without the key reads 0, which is VEHICLE.
            mObjectType = ChangeObjectType.values()[bundleError.getInt(KEY_OBJECT_TYPE)];
            mIsOpenedFromSideMenu = bundleError.getBoolean(KEY_NAV_BOOL, false);
        }

        User user = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
        long userID = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserId();

        // Without a logged-in user, neither the menu is disabled nor the auto-skip is tried.
        if (user == null) {
            Log.d(ConfirmCarFragment.class.getSimpleName(), "user is null");
            return;
        }

        if (mObjectType == ChangeObjectType.VEHICLE) {
            // In vehicle mode the menu stays disabled until setMenuEnabled(true) is called, either
            // on accept or at the end of non-vehicle setup.
            setMenuEnabled(false);
        }

        Vehicle vehicle = user.getVehicle();

        // More than one driver/mechanic role makes the user dual-role; for example, Driver plus
        // Mechanic counts as 2. Dual-role users get the mechanic menu item.
        final boolean isDualRole = Utils.getDriverMechanicRoleCount(user.getRoles()) > 1;

        // In vehicle mode, the screen is skipped straight to the dashboard. This happens only when
        // the user already applied this vehicle and the stored login flag is set.
        if (mObjectType == ChangeObjectType.VEHICLE &&
                RulesHolder.getInstance().getVehicleState() == VehicleState.HAS_VEHICLE) {
            if (vehicle != null) {
                // user were logined on vehicle
                if ((new CredentialsHelper(getActivity()).wasApply(userID, vehicle.getId())) &&
                        (new CredentialsHelper(getActivity()).isWasLogin())) {

                    new CredentialsHelper(getActivity()).setLastLoginPassedInfo(userID, true, isDualRole);

                    if (isDualRole) {
                        getActivity().findViewById(R.id.menu_mechanic).setVisibility(View.VISIBLE);
                    } else {
                        getActivity().findViewById(R.id.menu_mechanic).setVisibility(View.GONE);
                    }
                    startFragment(DrivingFragment.getDashboard());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        final User user = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
        // if null vehicle id show search vehicle screen
        if (user == null ||
                RulesHolder.getInstance().getCurrentUser().getVehicle() == null
                || (mObjectType == ChangeObjectType.TRAILER && RulesHolder.getInstance().getCurrentUser().getVehicle().getTrailersInUse().size() == 0) ||
                RulesHolder.getInstance().getVehicleState() == VehicleState.NON_VEHICLE) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_confirm_car_no_car, container, false);
            setUpSearchVehicleOrTrailerView(view);
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_confirm_car_has_car, container, false);
            setupVehicleOrTrailerListView(view);
        }
        // Runs for both layouts, so each must contain btn_continue_without_vehicle, because the
        // result of findViewById is dereferenced.
        setNonVehicleButton(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Trailer mode sets its own title on every start, using getTitle.
        if (mObjectType == ChangeObjectType.TRAILER)
            changeTitle(getTitle());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_OBJECT_TYPE, mObjectType.ordinal());
        outState.putBoolean(KEY_NAV_BOOL, mIsOpenedFromSideMenu);
    }

    private void setUpSearchVehicleOrTrailerView(View view) {
        TextView txt_info = view.findViewById(R.id.txt_info);
        // changing span color
        String text = txt_info.getText().toString();
        Spannable span = new SpannableString(text);
        // The highlighted text must occur inside txt_info's text. Otherwise indexOf returns -1 and
        // setSpan throws. For a match at index 10 with length 3, the span covers characters 10 to
        // 13. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge uncoloured.
        span.setSpan(new ForegroundColorSpan(FOREGROUND_COLOR_SPAN),
                text.indexOf(getString(R.string.fragment_confrim_car_txt_not_red)),
                text.indexOf(getString(R.string.fragment_confrim_car_txt_not_red)) + getString(R.string.fragment_confrim_car_txt_not_red).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt_info.setText(span);
        if (mObjectType == ChangeObjectType.TRAILER) {
            TextView no_trailer = view.findViewById(R.id.no_trailer_label);
            // In trailer mode the text is replaced with a plain string, so the red span set above
            // no longer shows.
            txt_info.setText(getString(R.string.fragment_confrim_car_txt_search_trailer));
            no_trailer.setText(getString(R.string.fragment_no_trailer_not_found));
        }
        // search vehicle view
        mViewFound = view.findViewById(R.id.view_found);
        mViewSearching = view.findViewById(R.id.view_searching);
        mNoVehicle = view.findViewById(R.id.view_novehilce);

        mEditSearch = view.findViewById(R.id.edit_search_vehicle);

        ListView list = view.findViewById(R.id.list_vehicles);
        mAdapter = new FoundVehiclesAdapter(getActivity(), mOnSelectVehicle);
        list.setAdapter(mAdapter);
        // set empty view
        View emptyView = view.findViewById(R.id.view_not_found);
        list.setEmptyView(emptyView);

        view.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires afterTextChanged, so updateSearch runs and empties
                // the adapter as well.
                mEditSearch.setText("");
                mViewFound.setVisibility(View.GONE);
                mNoVehicle.setVisibility(View.VISIBLE);
                mViewSearching.setVisibility(View.GONE);
            }
        });

        // The watcher is attached last because updateSearch uses mAdapter and the three state
        // views assigned above.
        mEditSearch.addTextChangedListener(new CarSearchTextWatcher());
    }

    private void setupVehicleOrTrailerListView(View view) {
        User user = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
        final Vehicle vehicle = user.getVehicle();
        ((TextView) view.findViewById(R.id.txt_car_id)).setText(vehicle.getName());
        ((TextView) view.findViewById(R.id.txt_car_manufacturer)).setText(vehicle.getMake());
        ((TextView) view.findViewById(R.id.txt_car_model)).setText(vehicle.getModel());
        ((TextView) view.findViewById(R.id.txt_car_vin)).setText(vehicle.getVIN());
        if (vehicle.getType() != null) {
            ((ImageView) view.findViewById(R.id.img_vehicle_type)).setImageResource(EnumIconMatcher.getIconForVehicleType(VehicleType.valueOf(vehicle.getType())));
        }
        if (vehicle.getYear() != null) {
            ((TextView) view.findViewById(R.id.txt_car_year)).setText(String.format(Locale.US, "%d", vehicle.getYear()));
        }

        view.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                User user = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
                if (user == null) {
                    Log.d(ConfirmCarFragment.class.getSimpleName(), "user is null");
                    return;
                }

                // The state is set to HAS_VEHICLE before setup starts, so later reads of
                // RulesHolder see the accepted vehicle.
                RulesHolder.getInstance().setVehicleState(VehicleState.HAS_VEHICLE);
                final boolean isDualRole = Utils.getDriverMechanicRoleCount(user.getRoles()) > 1;
                CredentialsHelper credentialsHelper = new CredentialsHelper(getActivity());
                setMenuEnabled(true);
                startFragment(new SetupRulesFragment());
                // applyVehicleSign stores the pair that onCreate's wasApply check reads, so the
                // next start can skip this screen.
                credentialsHelper.applyVehicleSign(NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserId(), vehicle.getId());
                credentialsHelper.setLastLoginPassedInfo(NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserId(), true, isDualRole);

                if (isDualRole) {
                    getActivity().findViewById(R.id.menu_mechanic).setVisibility(View.VISIBLE);
                } else {
                    getActivity().findViewById(R.id.menu_mechanic).setVisibility(View.GONE);
                }
                RulesHolder.getInstance().updateTrailers();
                VehicleHelper.updateVehicleIdInLog(vehicle);
            }
        });

        view.findViewById(R.id.btn_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isOnline(getActivity())) {
                    DialogHelper.askConfirm(getActivity(),
                            getString(R.string.fragment_confrim_car_decline_confirm_dialog_title),
                            getString(R.string.fragment_confrim_car_decline_confirm_dialog_message),
                            getString(R.string.fragment_confrim_car_decline_confirm_dialog_ok), new Runnable() {
                                @Override
                                public void run() {
                                    // Runs only once the decline is confirmed while online.
                                    sendCoordinatesAndStopTracking();
                                    showProgress();
                                    addSubscription(DeclineVehicleTask.createTask(), new DeclineVoidObserver());
                                }
                            });
                } else {
                    DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.network_unavailabel_message));
                }
            }
        });

        // A null or empty trailer array leaves the trailer section empty. The remove button is
        // hidden on every row.
        if (vehicle.getTrailers() != null && vehicle.getTrailers().length > 0) {
            LinearLayout lyt_trailers = view.findViewById(R.id.lyt_trailers);
            for (Trailer trailer : vehicle.getTrailers()) {
                View trailerView = LayoutInflater.from(getActivity()).inflate(R.layout.view_trailer_item, lyt_trailers, false);
                ((TextView) trailerView.findViewById(R.id.txt_car_id)).setText(trailer.getName());
                ((TextView) trailerView.findViewById(R.id.txt_car_manufacturer)).setText(trailer.getMake());
                ((TextView) trailerView.findViewById(R.id.txt_car_model)).setText(trailer.getModel());
                ((TextView) trailerView.findViewById(R.id.txt_car_vin)).setText(trailer.getVIN());
                trailerView.findViewById(R.id.btn_remove_trailer).setVisibility(View.GONE);
                if (trailer.getYear() != null)
                    ((TextView) trailerView.findViewById(R.id.txt_car_year)).setText(String.format(Locale.US, "%d", trailer.getYear()));

                if (trailer.getType() != null)
                    ((ImageView) trailerView.findViewById(R.id.img_trailer_type)).
                            setImageResource(EnumIconMatcher.getIconForTrailer(TrailerType.valueOf(trailer.getType())));
                lyt_trailers.addView(trailerView);
            }

        }
    }

    private void setDualRolesInSideMenu(boolean isDual) {
        if (isDual) {
            getActivity().findViewById(R.id.menu_mechanic).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.menu_mechanic).setVisibility(View.GONE);
        }
    }

    private void saveUserIdAndVehicleInCredentials(final Vehicle vehicle) {
        User user = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
        if (user == null) {
            Log.d(ConfirmCarFragment.class.getSimpleName(), "user is null");
            return;
        }

        boolean isDualRole = Utils.getDriverMechanicRoleCount(user.getRoles()) > 1;

        CredentialsHelper credentialsHelper = new CredentialsHelper(getActivity());
        credentialsHelper.applyVehicleSign(NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserId(), vehicle.getId());
        credentialsHelper.setLastLoginPassedInfo(NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserId(), true, isDualRole);
    }

    private void updateSearch() {
        String query = mEditSearch.getText().toString().trim();
        // The query is trimmed first, so a query of only spaces counts as empty and sends no
        // request.
        if (query.length() < 1) {
            mNoVehicle.setVisibility(View.VISIBLE);
            mViewFound.setVisibility(View.GONE);
            mViewSearching.setVisibility(View.GONE);

            mAdapter.clear();
        } else {
            mNoVehicle.setVisibility(View.GONE);
            mViewSearching.setVisibility(View.VISIBLE);
            mViewFound.setVisibility(View.GONE);
            if (mObjectType == ChangeObjectType.TRAILER) {
                // Every edit that leaves a non-empty query starts a new search request. Each
                // result reaches its own new observer.
                addSubscription(NetworkProvider.getProvider().getTrailerService().searchTrailers(query), new SearchTrailersResultObserver(query));
            } else if (mObjectType == ChangeObjectType.VEHICLE) {
                addSubscription(NetworkProvider.getProvider().getVehicleService().searchUnassignedVehilces(query), new SearchVehiclesResultObserver(query));
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // getActivity() is non-null here because super.onAttach has already run.
        PositionTrackerHelper.notifyConnectionPossible(getActivity());
    }

    @Override
    public int getTitle() {
        if (mObjectType == ChangeObjectType.TRAILER)
            return R.string.fragment_trailer_info_title;

        return R.string.fragment_confrim_car_title;
    }

    @Override
    public boolean canExitImmediate() {
        // Only trailer mode refuses an immediate exit.
        return mObjectType != ChangeObjectType.TRAILER;
    }

    private class CarSearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSearch();
        }
    }

    private class SearchVehiclesResultObserver extends ResourceObserver<SearchVehiclesResult> {
        private final String mQuery;

        SearchVehiclesResultObserver(String query) {
            mQuery = query;
        }

        @Override
        public void onComplete() {
            RulesHolder.getInstance().updateTrailers();
        }

        @Override
        public void onError(Throwable e) {
            mViewSearching.setVisibility(View.GONE);
            mNoVehicle.setVisibility(View.VISIBLE);
            handleError(e);
        }

        @Override
        public void onNext(SearchVehiclesResult result) {
            if (!mQuery.equals(mEditSearch.getText().toString().trim())) return;
            mNoVehicle.setVisibility(View.GONE);
            mViewSearching.setVisibility(View.GONE);
            mViewFound.setVisibility(View.VISIBLE);

            // The query is read again here so that a result arriving after the field was cleared
            // does not refill the list.
            if (result.getCount() == 0 ||
                    mEditSearch.getText().toString().trim().length() == 0) {
                mAdapter.clear();
            } else {
                mAdapter.setVehicleValues(Arrays.asList(result.getVehicles()), result.getCount());
            }
        }
    }

    private class SearchTrailersResultObserver extends ResourceObserver<SearchTrailersResult> {
        private final String mQuery;

        SearchTrailersResultObserver(String query) {
            mQuery = query;
        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onError(Throwable e) {
            mViewSearching.setVisibility(View.GONE);
            mNoVehicle.setVisibility(View.VISIBLE);
            handleError(e);
        }

        @Override
        public void onNext(SearchTrailersResult result) {
            if (!mQuery.equals(mEditSearch.getText().toString().trim())) return;
            mNoVehicle.setVisibility(View.GONE);
            mViewSearching.setVisibility(View.GONE);
            mViewFound.setVisibility(View.VISIBLE);

            // The query is read again for the same reason as in the vehicle search: a late result
            // must not refill a cleared list.
            if (result.getCount() == 0 ||
                    mEditSearch.getText().toString().trim().length() == 0) {
                mAdapter.clear();
            } else {
                mAdapter.setTrailerValues(Arrays.asList(result.getTrailers()), result.getCount());
            }
        }
    }

    /**
     * Success chain: onNext stores the vehicle locally, then onComplete logs in again.
     * LoginPassObserver then runs the driver sync, and SyncDoneObserver opens SetupRulesFragment.
     * Progress stays visible until SyncDone or any onError hides it.
     */
    private class VehicleFoundObserver extends ResourceObserver<Vehicle> {
        private Activity mActivity;

        public VehicleFoundObserver(Activity activity) {
            mActivity = activity;
        }

        private void cleanUpState() {
            mActivity = null;
        }

        @Override
        public void onComplete() {
            RulesHolder.getInstance().setVehicleState(VehicleState.HAS_VEHICLE);
            // The change-trailer menu item is shown once a real vehicle is assigned; startSetUp
            // hides it for non-vehicle mode.
            setNonVehicleMenuMode(true);
            addSubscription(NetworkProvider.getProvider().login(), new LoginPassObserver());
            cleanUpState();
        }

        @Override
        public void onError(Throwable e) {
            hideProgress();
            handleError(e);
            cleanUpState();
        }

        @Override
        public void onNext(Vehicle vehicle) {

            // Credentials are written before the local database update, so they are kept even if
            // that update throws.
            saveUserIdAndVehicleInCredentials(vehicle);

            try {
                com.syrabex.gorillatrack.model.database.User currentUser = RulesHolder.getInstance().getCurrentUser();
                currentUser.setVehicle(com.syrabex.gorillatrack.model.database.Vehicle.createFromNetwork(vehicle, getActivity()));
                DatabaseProvider.getInstance().getUserDao().update(currentUser);
                RulesHolder.getInstance().updateTrailers();

                VehicleHelper.updateVehicleIdInLog(vehicle);
            } catch (Exception s) {
                Log.i("2772","Exception in Updating vehicle");
            }
        }
    }

    private class TrailerFoundObserver extends ResourceObserver<Trailer> {
        private Activity mActivity;

        public TrailerFoundObserver(Activity activity) {
            mActivity = activity;
        }

        private void cleanUpState() {
            mActivity = null;
        }

        @Override
        public void onComplete() {
            cleanUpState();
        }

        @Override
        public void onError(Throwable e) {
            hideProgress();
            handleError(e);
            cleanUpState();
        }

        @Override
        public void onNext(Trailer trailer) {

            CredentialsHelper credentialsHelper = new CredentialsHelper(getActivity());
            com.syrabex.gorillatrack.model.database.User user = null;
            try {
                user = DatabaseProvider.getInstance().getUserDao().
                        queryForId(credentialsHelper.getUserId());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The new trailer is linked to the vehicle of the user stored under the credentials'
            // user id and marked in use with 1.
            com.syrabex.gorillatrack.model.database.Trailer newTrailer =
                    com.syrabex.gorillatrack.model.database.Trailer.createFromNetwork(trailer, user.getVehicle());
            newTrailer.setInUse(1);
            try {
                DatabaseProvider.getInstance().getTrailerDao().createOrUpdate(newTrailer);
            } catch (SQLException e) {
                e.printStackTrace();
                hideProgress();
                handleError(e);
                return;
            }
            RulesHolder.getInstance().updateTrailers();

            FirebaseUtils.logEvent("ConfirmCarFragment","Selected new trailer: "+newTrailer.getName(),"selected_new_trailer");
            // After a trailer is assigned, the flow moves to ChangeVehicleFragment in trailer mode
            // rather than to setup.
            startFragment(ChangeVehicleFragment.newInstance(ChangeObjectType.TRAILER));
        }
    }

    private class LoginPassObserver extends ResourceObserver<String[]> {
        @Override
        public void onComplete() {

        }

        @Override
        public void onError(Throwable e) {
            hideProgress();
            handleError(e);
        }

        @Override
        public void onNext(String[] strings) {
            // The login can return after the fragment is detached, and the sync task needs an
            // activity.
            if (getActivity() == null)
                return;

            addSubscription(SyncDriversDataTask.createTask(getActivity(), false, SyncDriversDataTask.SyncTask.CONFIRM_CAR),
                    new SyncDoneObserver());
        }
    }

    private void sendCoordinatesAndStopTracking() {
        // sendCoordinates runs on its own thread and is not awaited. The sticky post and the
        // odometer reset below go ahead straight away.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CoordinatesHelper.getInstance().sendCoordinates(false);
            }
        }).start();

        // Posted as a sticky event, so subscribers that register later still receive it.
        EventBus.getDefault().postSticky(new MessageEvent(11));

        new PreferencesHelper(getContext()).setLastOdometerFromCoordinates(-1);
    }

    private void setEldInfoVisibility() {
        if (isAdded()) {
            ((DriverActivity) getActivity()).setEldInfoVisibility();
        }
    }

    private class SyncDoneObserver extends ResourceObserver<BaseResponse> {
        @Override
        public void onComplete() {

        }

        @Override
        public void onError(Throwable e) {
            hideProgress();
            handleError(e);
        }

        @Override
        public void onNext(BaseResponse baseResponse) {
            hideProgress();
            RulesHolder.getInstance().updateTrailers();
            setEldInfoVisibility();
            startFragment(new SetupRulesFragment());
        }
    }

    public boolean isTrailerFragment() {
        return mObjectType == ChangeObjectType.TRAILER;
    }

    private class DeclineVoidObserver extends ResourceObserver<BaseResponse> {
        @Override
        public void onComplete() {

        }

        @Override
        public void onError(Throwable e) {
            // A failed decline hides progress, shows the error and navigates back.
            hideProgress();
            handleError(e);
            back();
        }

        @Override
        public void onNext(BaseResponse baseResponse) {
            // Clears the stored vehicle sign, so onCreate no longer auto-skips to the dashboard.
            new CredentialsHelper(getActivity()).resetApply();
            // Beacon monitoring depends on Bluetooth LE, which exists from API 18 onward.
            if (Build.VERSION.SDK_INT >= 18) {
                IBeaconMonitoringService.resetDriverCabinBeaconUUID(getActivity());
            }
            addSubscription(NetworkProvider.getProvider().login(), new RolesStringObserver());
        }
    }

    private class RolesStringObserver extends ResourceObserver<String[]> {
        @Override
        public void onComplete() {

        }

        @Override
        public void onError(Throwable e) {
            hideProgress();
            handleError(e);
        }

        @Override
        public void onNext(String[] roles) {
            hideProgress();
            // After a decline, only users with the Driver role go on to the sync screen; others
            // stay here with progress hidden.
            if (RolesHelper.rolesFromStringArray(roles).contains(Role.Driver)) {
                startFragment(new SyncDriverProgressFragment());
            }
        }
    }

    private void setNonVehicleButton(View view) {
        User user = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
        // The button is hidden in trailer mode and for a user without a dummy vehicle. A null user
        // does not hide it.
        if ((user != null && user.getmDummyVehicle() == null)
                || mObjectType == ChangeObjectType.TRAILER) {
            view.findViewById(R.id.btn_continue_without_vehicle).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.btn_continue_without_vehicle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    com.syrabex.gorillatrack.model.database.User user = RulesHolder.getInstance().getCurrentUser();
                    // The dummy vehicle and NON_VEHICLE state are set locally before any server
                    // call, so they stay even if the calls below fail.
                    user.setVehicle(user.getmDummyVehicle());
                    FirebaseUtils.logEvent("ConfirmCarFragment","Selected Non-Vehicle mode","selected_vehicle_state");

                    try {
                        DatabaseProvider.getInstance().getUserDao().createOrUpdate(user);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        handleError(e);
                        return;
                    }
                    RulesHolder.getInstance().setVehicleState(VehicleState.NON_VEHICLE);
                    navigateToSetupAndUpdateCurrentDailyLog();
                }
            });

        }
    }

    /**
     * Non-vehicle chain: decline the current vehicle if there is one, then assign the dummy
     * vehicle, run NonVehicleSetUpTask, and finally call startSetUp. Decline and assign errors are
     * shown with handleError.
     */
    private void declineCurrentVehicleAndSetupNonVehicle(final User user) {
        showProgress(getString(R.string.setting_non_vehicle_progress));
        if (user.getVehicle() != null) {
            addSubscription(DeclineVehicleTask.createTask(),
                    new ResourceObserver<BaseResponse>() {
                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            hideProgress();
                            handleError(e);
                        }

                        @Override
                        public void onNext(BaseResponse baseResponse) {
                            assignDummyVehicle(user);
                        }
                    });
        } else {
            assignDummyVehicle(user);
        }

    }

    private void assignDummyVehicle(final User user) {
        addSubscription(NetworkProvider.getProvider().getVehicleService().assignVehilce(String.valueOf(user.getmDummyVehicle().getId()), ""),
                new ResourceObserver<Vehicle>() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        handleError(e);
                    }

                    @Override
                    public void onNext(Vehicle vehicle) {
                        updateCurrentDailyLog(user);
                    }

                });
    }

    private void navigateToSetupAndUpdateCurrentDailyLog() {
        User user = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
        if (user == null) {
            Log.d(ConfirmCarFragment.class.getSimpleName(), "user is null");
            return;
        }
        declineCurrentVehicleAndSetupNonVehicle(user);
    }

    private void updateCurrentDailyLog(final User user) {
        addSubscription(NonVehicleSetUpTask.createTask(), new ResourceObserver<BaseResponse>() {
            @Override
            public void onComplete() {
                hideProgress();
            }

            // A failure here hides progress and shows the error; setup is not started.
            @Override
            public void onError(Throwable e) {
                hideProgress();
                handleError(e);
            }

            @Override
            public void onNext(BaseResponse baseResponse) {
                hideProgress();
                startSetUp(user);
            }
        });
    }

    private void startSetUp(User user) {
        final boolean isDualRole = Utils.getDriverMechanicRoleCount(user.getRoles()) > 1;
        CredentialsHelper credentialsHelper = new CredentialsHelper(getActivity());
        setMenuEnabled(true);
        startFragment(new SetupRulesFragment());
        // The dummy vehicle's id is stored as the applied vehicle, so onCreate treats non-vehicle
        // mode like any accepted vehicle.
        credentialsHelper.applyVehicleSign(NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserId(),
                user.getmDummyVehicle().getId());
        credentialsHelper.setLastLoginPassedInfo(NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserId(), true, isDualRole);
        setDualRolesInSideMenu(isDualRole);
        user.setmVehicle(user.getmDummyVehicle());
        setNonVehicleMenuMode(false);
    }

    /**
     * Must run while attached, because getActivity() is dereferenced. isSet true shows the
     * change-trailer item, false hides it.
     */
    private void setNonVehicleMenuMode(boolean isSet) {
        getActivity().findViewById(R.id.menu_change_trailer).setVisibility(isSet ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onBackPress(boolean isFromMenu) {
        // When opened from the side menu, back goes to the dashboard first and then still lets the
        // base class handle the press.
        if (mIsOpenedFromSideMenu) {
            startFragment(DrivingFragment.getDashboard());
        }
        return super.onBackPress(isFromMenu);
    }
}
