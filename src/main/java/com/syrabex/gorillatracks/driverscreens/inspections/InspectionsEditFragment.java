/*
 * Edits one unsigned inspection across a series of pages, then sends it once the driver has
 * signed. onCreate loads the inspection and builds its page layout, adding the advanced DVIR
 * sections. onCreateView binds the header and footer controls, draws page 0 and fills the controls
 * from stored parameters. The Next button validates the odometer on the first page and the
 * resolution on the last page, then calls startSync; if no signature is stored, the signature
 * dialog opens and its broadcast calls startSync again. Camera photos keep the target section id
 * in shared preferences until onActivityResult attaches the resized image to that section.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.app.fleetlocate.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionFile;
import com.syrabex.gorillatrack.model.database.InspectionFileType;
import com.syrabex.gorillatrack.model.database.InspectionParameter;
import com.syrabex.gorillatrack.model.database.InspectionType;
import com.syrabex.gorillatrack.model.database.InspectionVehicleCondition;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.json.InspectionInfo;
import com.syrabex.gorillatrack.model.json.InspectionPage;
import com.syrabex.gorillatrack.model.json.InspectionSection;
import com.syrabex.gorillatrack.model.network.AdvancedDvirSections;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.GorillaApplication;
import com.syrabex.gorillatracks.driverscreens.inspections.dialogs.PickImageDialog;
import com.syrabex.gorillatracks.driverscreens.inspections.tasks.SyncInspectionsTask;
import com.syrabex.gorillatracks.driverscreens.setuprules.dialogs.DialogSignature;
import com.syrabex.gorillatracks.services.DistanceHelper;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.image.ImageModificationOptions;
import com.syrabex.gorillatracks.services.position.LocationCallBack;
import com.syrabex.gorillatracks.services.position.PositionTrackerHelper;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.DvirType;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.sound.FullStateInfo;
import com.syrabex.gorillatracks.services.sound.ServiceState;
import com.syrabex.gorillatracks.services.sound.SoundServiceActions;
import com.syrabex.gorillatracks.services.sound.SoundServiceHelper;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.FirebaseUtils;
import com.syrabex.gorillatracks.utils.GorillaUtil;
import com.syrabex.gorillatracks.utils.KeyboardHelper;
import com.syrabex.gorillatracks.utils.TextViewSwitcher;
import com.syrabex.gorillatracks.utils.inspections.InspectionPagesHelper;
import com.syrabex.gorillatracks.utils.inspections.OnSelectPhoto;
import com.syrabex.gorillatracks.utils.inspections.PageModel;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.ResourceObserver;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * onCreate leaves mInspection null when the record is missing, signed or unreadable. onCreateView
 * and the later callbacks treat that null as "nothing to edit".
 */
public class InspectionsEditFragment extends ContentFragment {

    private static final String KEY_INSPECTION_ID = "inspectionId";
    private static final String KEY_DRIVER = "isDriver";
    /**
     * Used as a shared-preferences key, not as a fragment argument, so the section id outlives the
     * camera round trip.
     */
    private static final String KEY_SECTION_ID = "sectionId";
    /**
     * Inclusive upper bound checked by isValidOdometerValue, whose lower bound is exclusive at
     * zero.
     */
    private static final int ODOMETER_MAX = 9999999;
    /**
     * Request code given to the camera intent and matched in onActivityResult; other codes are
     * ignored.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Page layout chosen in onCreate by the trailer check, then extended in place by
     * addAdditionalSectionsToInspection.
     */
    private InspectionInfo mInfo;
    private Inspection mInspection;
    private View mView;
    private View mHeaderView;
    private View mFooterView;
    private TextView mNextBtn;
    private TextView mHeaderTxt;
    private EditText mOdometerEdit;
    private EditText mInfoEdit;
    private TextView mAcceptableRadioBtn;
    private TextView mUnacceptableRadioBtn;
    private View mPlayBtn;
    private View mStopBtn;
    private View mPrevBtn;
    private View mForwardBtn;
    private TextView mTrackTxt;
    private View mPlayerLyt;
    /**
     * Model of the page now on screen. It is null before the first showPage and after the fragment
     * decides to leave. While it is null, savePage writes nothing and onBackPress hands the back
     * press to the caller.
     */
    private PageModel mPageModel;
    private boolean mIsDriverInspection;
    /**
     * Holds only the validation alerts from the Next button, so hideDialog can close an earlier
     * alert before a new one is shown.
     */
    private AlertDialog currentDialog = null;
    /**
     * True only for DVIR and ADHOC inspections; passed to every page build to enable photo
     * capture.
     */
    private boolean mMakePhoto;
    private View mLayoutOdoView;
    private RadioGroup mDvirTypeRadioGroup;

    /**
     * inspectionId is unboxed by putLong, so passing null throws NullPointerException before the
     * fragment is created.
     */
    public static InspectionsEditFragment create(Long inspectionId, boolean isDriver){
        InspectionsEditFragment fragment = new InspectionsEditFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_INSPECTION_ID, inspectionId);
        bundle.putBoolean(KEY_DRIVER, isDriver);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The menu is disabled from attachment on; onStop and onBackPress are the places that turn it
     * back on.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setMenuEnabled(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLong returns 0 when the argument is absent, and that id is then looked up like any
        // other.
        final long inspectionId = getArguments().getLong(KEY_INSPECTION_ID);
        // Defaults to a driver inspection when the flag is missing; this only changes the title.
        mIsDriverInspection = getArguments().getBoolean(KEY_DRIVER, true);

        try {
            mInspection = DatabaseProvider.getInstance().getInspectionDao().queryForId(inspectionId);
            // A signed inspection is handled like a missing one, so no edit view is built for it.
            if (mInspection == null || mInspection.isSigned()){
                mInspection = null;
                return;
            }

            // The trailer check prefers the current user's vehicle and falls back to the
            // inspection's vehicle only when the user or the user's vehicle is null. Each vehicle
            // is reloaded by id to get its trailer list; for example, a user vehicle with 2
            // trailers gives hasTrailer true and the trailer page layout.
            User user = RulesHolder.getInstance().getCurrentUser();
            boolean hasTrailer = false;
            if(user != null && user.getVehicle() != null) {
                Vehicle vehicle = DatabaseProvider.getInstance().getVehicleDao().queryForId(user.getVehicle().getId());
                if(vehicle.getTrailers() != null && vehicle.getTrailers().size() > 0) {
                    hasTrailer = true;
                }
            }else {
                if(mInspection.getVehicle() != null){
                    Vehicle vehicle = DatabaseProvider.getInstance().getVehicleDao().queryForId(mInspection.getVehicle().getId());
                    if(vehicle.getTrailers() != null && vehicle.getTrailers().size() > 0) {
                        hasTrailer = true;
                    }
                }
            }

            mInfo = InspectionPagesHelper.getInfo(hasTrailer);

            // Must run after getInfo and before any page is drawn, because it replaces the section
            // arrays of the pages in mInfo.
            addAdditionalSectionsToInspection(mInfo);

            mMakePhoto = mInspection.getType() == InspectionType.DVIR || mInspection.getType() == InspectionType.ADHOC;

        } catch (SQLException e) {
            e.printStackTrace();
            mInspection = null;
        }
    }

    /**
     * Callbacks that the page views use for photos. Each successful change redraws the current
     * page with save set to true, so typed values are stored before the page is rebuilt.
     */
    private final OnSelectPhoto mInMakePhoto = new OnSelectPhoto() {
        // Asks for camera permission first; the capture itself starts only from the granted
        // callback.
        @Override
        public void makeNewPhoto(Long sectionId){
            checkCameraPermissions(sectionId);
        }

        // Does nothing if the fragment is detached from its activity.
        @Override
        public void removePhoto(Long fileId) {

            if(getActivity() == null){return;}

            try {
                InspectionFile file = DatabaseProvider.getInstance().getInspectionFileDao().queryForId(fileId);

                // A file with no inspection link is removed from disk and from the database. A
                // file that belongs to the inspection keeps its record and only loses its
                // condition, so it can be picked again later.
                if(file.getInspection() == null){
                    String fileName = file.getFilename();
                    FilesHelper.deleteFile(getActivity(), fileName);
                    DatabaseProvider.getInstance().getInspectionFileDao().delete(file);
                }else{
                    file.setCondition(null);
                    DatabaseProvider.getInstance().getInspectionFileDao().update(file);
                }
                if(mPageModel != null){
                    showPage(mPageModel.getPage(), true);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        // The picker is scoped to this inspection's id. The chosen file is then bound to the
        // condition whose id was passed in.
        @Override
        public void selectPhoto(Long conditionId) {
            PickImageDialog dialog = PickImageDialog.create(mInspection.getId());
            dialog.setOnDone(new PickImageDialog.OnPickedImage() {
                @Override
                public void onPickedImage(Long id) {
                    try {
                        InspectionFile file = DatabaseProvider.getInstance().getInspectionFileDao().queryForId(id);
                        file.setCondition(DatabaseProvider.getInstance().getInspectionVehicleConditionDao().queryForId(conditionId));
                        DatabaseProvider.getInstance().getInspectionFileDao().update(file);

                        if(mPageModel != null){
                            showPage(mPageModel.getPage(), true);
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.show(getFragmentManager(), null);
        }
    };

    /**
     * Checks run in order: page 0 first requires a non-empty odometer and then a numeric one, and
     * only then does the last-page check run. A one-page inspection therefore passes both checks
     * on a single tap.
     */
    private final View.OnClickListener mOnNext = new View.OnClickListener(){

        @Override
        public void onClick(View v) {

            if(getActivity() == null || mPageModel == null){return;}

            if(mPageModel.getPage() == 0) {
                // Saving happens before validation, so entered values are kept even when an alert
                // blocks moving forward.
                savePage();
                if(mOdometerEdit.getText().toString().trim().length() == 0){
                    hideDialog();
                    currentDialog = DialogHelper.showAlert(getActivity(),
                            getString(R.string.fragment_inspection_dialog_error_no_odometer_title),
                            getString(R.string.fragment_inspection_dialog_error_no_odometer_message)
                    );
                    return;
                }

                if (!isValidOdometerValue(mOdometerEdit.getText().toString())) {
                    hideDialog();
                    currentDialog = DialogHelper.showAlert(
                            getActivity(),
                            "",
                            getString(R.string.fragment_inspection_dialog_error_invalid_odometer_message)
                    );
                    return;
                }
            }

            // On the last page the resolution is read from the controls' selected state, not from
            // the stored params. Sync starts only when one of the two options is selected.
            if(mPageModel.isLast()){
                savePage();
                if(!mAcceptableRadioBtn.isSelected() && !mUnacceptableRadioBtn.isSelected()){
                    hideDialog();
                    currentDialog = DialogHelper.showAlert(getActivity(),
                            getString(R.string.fragment_inspection_dialog_error_no_resolution_title),
                            getString(R.string.fragment_inspection_dialog_error_no_resolution_message));
                }else{
                    startSync();
                }

            }else{
                // Moves one page forward, saving the current page first.
                showPage(mPageModel.getPage() + 1, true);
            }
        }

    };

    /**
     * Mirrors the sound service state in the player bar. Does nothing until the view exists.
     */
    private final BroadcastReceiver mOnPlayerState = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(mPlayerLyt == null){return;}
            FullStateInfo info = SoundServiceHelper.getInfoFromIntent(intent);

            // The bar is hidden while the service waits or records and shown in every other state.
            if(info.getState().equals(ServiceState.WAIT) || info.getState().equals(ServiceState.RECORDING)){
                mPlayerLyt.setVisibility(View.GONE);
            }else{
                mPlayerLyt.setVisibility(View.VISIBLE);
                // Track numbers arrive zero-based, so track 0 is shown as 1.
                mTrackTxt.setText(context.getString(R.string.fragment_inspection_logbook_track)+ " " +(info.getTrackNumber() + 1));
                // Previous and next become INVISIBLE and keep their space, while play and pause
                // become GONE so that one of them takes the other's place.
                mPrevBtn.setVisibility(info.getAvailableActions().contains(SoundServiceActions.PREV) ? View.VISIBLE : View.INVISIBLE);
                mForwardBtn.setVisibility(info.getAvailableActions().contains(SoundServiceActions.NEXT) ? View.VISIBLE : View.INVISIBLE);
                mPlayBtn.setVisibility(info.getAvailableActions().contains(SoundServiceActions.PLAY) ? View.VISIBLE : View.GONE);
                mStopBtn.setVisibility(info.getAvailableActions().contains(SoundServiceActions.PAUSE) ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * Without an editable inspection, the base class view is returned and none of the fields below
     * are bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(mInspection == null){
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_inspection_edit, container, false);
        mPlayerLyt = mView.findViewById(R.id.lyt_player);
        mTrackTxt = (TextView)mView.findViewById(R.id.txt_track);
        mPlayBtn = mView.findViewById(R.id.btn_play_track);
        mStopBtn = mView.findViewById(R.id.btn_stop_track);
        mPrevBtn = mView.findViewById(R.id.btn_prev_track);
        mForwardBtn = mView.findViewById(R.id.btn_forward_track);
        mLayoutOdoView = mView.findViewById(R.id.lyt_odo_view);

        mOdometerEdit = (EditText)mView.findViewById(R.id.edit_param_odometer);
        // The odometer field gets focus and the soft keyboard as soon as the view is built.
        mOdometerEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundServiceHelper.doAction(SoundServiceActions.PLAY, getActivity());
            }
        });
        mStopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundServiceHelper.doAction(SoundServiceActions.PAUSE, getActivity());
            }
        });
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundServiceHelper.doAction(SoundServiceActions.PREV, getActivity());
            }
        });
        mForwardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundServiceHelper.doAction(SoundServiceActions.NEXT, getActivity());
            }
        });
        // Tapping anywhere in the odometer area moves focus back to the field and shows the
        // keyboard.
        mLayoutOdoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOdometerEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mOdometerEdit,
                        InputMethodManager.SHOW_IMPLICIT);
            }
        });
        mInfoEdit = (EditText)mView.findViewById(R.id.edit_param_info);
        mAcceptableRadioBtn = (TextView)mView.findViewById(R.id.radio_param_acceptable_yes);
        mUnacceptableRadioBtn = (TextView)mView.findViewById(R.id.radio_param_acceptable_no);

        // The two resolution options are switched by TextViewSwitcher. Both callbacks are empty,
        // and the choice is read later only through isSelected.
        TextViewSwitcher.create(new View[]{mAcceptableRadioBtn, mUnacceptableRadioBtn}, -1, new TextViewSwitcher.OnSelected() {
            @Override
            public void onItemSelected(int page) {
            }
            @Override
            public void onSameItem(int itemIndex) {
            }
        });
        mHeaderTxt = (TextView)mView.findViewById(R.id.txt_header_next);
        mNextBtn = (TextView)mView.findViewById(R.id.btn_next);
        mHeaderView = mView.findViewById(R.id.lyt_header_params);
        mFooterView = mView.findViewById(R.id.lyt_footer_params);
        mDvirTypeRadioGroup = (RadioGroup)mView.findViewById(R.id.dvirType_RadioGroup);

        // The save flag is false because no page model exists yet. Stored params are then copied
        // into the header and footer controls, which this first page shares with every later page.
        showPage(0, false);
        paramsToControls(InspectionPagesHelper.getParams(mInspection));
        mNextBtn.setOnClickListener(mOnNext);

        // Runs after the view is bound because it uses mDvirTypeRadioGroup.
        setUpDvirType();

        return mView;
    }

    /**
     * The trip-type selector is shown for DVIR inspections only. A stored value of POST_TRIP
     * checks post-trip; any other non-empty name checks pre-trip. DvirType.valueOf throws
     * IllegalArgumentException for a name that is not a constant.
     */
    private void setUpDvirType() {
        if(mInspection != null && mInspection.getType() == InspectionType.DVIR){
            if(mInspection.getDvirType() != null && !mInspection.getDvirType().isEmpty()){
                 if(DvirType.valueOf(mInspection.getDvirType()) == DvirType.POST_TRIP){
                     mDvirTypeRadioGroup.check(R.id.postTrip_RadioButton);
                 }else{
                     mDvirTypeRadioGroup.check(R.id.preTrip_RadioButton);
                 }
            }
            mDvirTypeRadioGroup.setVisibility(View.VISIBLE);
            // The listener is attached after the initial check, so restoring the stored value does
            // not write it back. Each later change updates the inspection row right away.
            mDvirTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    if(R.id.postTrip_RadioButton == checkedId){
                        mInspection.setDvirType(DvirType.POST_TRIP.name());
                    }else{
                        mInspection.setDvirType(DvirType.PRE_TRIP.name());
                    }

                    try {
                        DatabaseProvider.getInstance().getInspectionDao().update(mInspection);
                    }catch (SQLException e){
                        Log.d("DVIR", e.getMessage());
                    }
                }
            });
        }else{
            mDvirTypeRadioGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the back press was handled here. The decision uses the page model and the
     * inspection type.
     */
    @Override
    public boolean onBackPress(boolean goPrev) {

        if(getActivity() != null){
            KeyboardHelper.hideKeyboard(getActivity());
        }

        // No page means editing has ended or never began, so the menu is turned back on and the
        // caller handles back.
        if(mPageModel == null){
            setMenuEnabled(true);
            return false;
        }

        // With goPrev set and a page before this one, back moves one page down and saves the
        // current page.
        if(mPageModel.getPage() > 0 && goPrev){
            showPage(mPageModel.getPage() - 1, true);
        }else if (!mInspection.getType().equals(InspectionType.DOT)) {
            if (!InspectionPagesHelper.getParams(mInspection).containsKey("acceptable")) {

                DialogHelper.askConfirm(getActivity(),
                        getString(R.string.dialog_confirm_inspection_done),
                        getString(R.string.dialog_confirm_inspection_message_dismiss),
                        getString(R.string.dialog_confirm_inspection_ok_dismiss),
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    DatabaseProvider.getInstance().getInspectionDao().delete(mInspection);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                // mPageModel is cleared before back(), so a back press that
                                // arrives during the transition is passed through instead of
                                // prompting again.
                                mPageModel = null;
                                back();
                            }
                        });

            } else {
                DialogHelper.askConfirm(getActivity(),
                        getString(R.string.dialog_confirm_inspection_done),
                        getString(R.string.dialog_confirm_inspection_message_done),
                        getString(R.string.dialog_confirm_inspection_ok_done),
                        new Runnable() {
                            @Override
                            public void run() {
                                savePage();
                                saveTimeAndDistance();
                                mPageModel = null;
                                back();
                            }
                        });
            }
        }else {
            savePage();
            mPageModel = null;
            back();
        }


        return true;
    }

    /**
     * Stores the driving distance and the elapsed seconds since the inspection began. It runs only
     * for DVIR, and only once, because an existing "duration" param stops it.
     */
    private void saveTimeAndDistance() {

        if(mInspection == null || mInspection.getType() != InspectionType.DVIR){
            return;
        }

        Map<String, String> params = InspectionPagesHelper.getParams(mInspection);
        if(params.containsKey("duration")){
            return;
        }

        Calendar calendar = RulesHolder.getInstance().getCalendar();
        Calendar dateFrom = DateFormatter.getDateFromDateStr(mInspection.getDay());

        // time is split as minutes since the start of the day: 125 gives hour 2 and minute 5, set
        // on the inspection's day.
        long time = mInspection.getTime();
        int hour = (int)(time/60);

        dateFrom.set(Calendar.HOUR_OF_DAY, hour);
        dateFrom.set(Calendar.MINUTE, (int)(time - hour * 60));

        // Elapsed time is in seconds. A start of 02:05 with "now" at 03:05 the same day gives
        // 3600.
        long duration = (calendar.getTimeInMillis() - dateFrom.getTimeInMillis())/1000;

        try{
            // Distance is measured over the same time window. Both params are created, and the
            // inspection is then refreshed so that later getParams calls see them.
            double distance = DistanceHelper.getDistance(dateFrom.getTimeInMillis(), calendar.getTimeInMillis());
            InspectionParameter distanceParam = new InspectionParameter("distance", mInspection);
            distanceParam.setValue(String.valueOf(distance));

            InspectionParameter durationParam = new InspectionParameter("duration", mInspection);
            durationParam.setValue(String.valueOf(duration));

            DatabaseProvider.getInstance().getInspectionParameterDao().create(distanceParam);
            DatabaseProvider.getInstance().getInspectionParameterDao().create(durationParam);
            DatabaseProvider.getInstance().getInspectionDao().refresh(mInspection);
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Header controls are visible only on page 0 and footer controls only on the last page; with 5
     * pages the footer shows on page 4. The page model is rebuilt into lyt_page each time, so the
     * same index can be redrawn to show changed photos.
     */
    private void showPage(int page, boolean save){

        if(getActivity() == null){return;}

        if(save){
            savePage();
        }

        mHeaderView.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
        mFooterView.setVisibility(page == mInfo.getPages().length - 1 ? View.VISIBLE : View.GONE);
        mPageModel = InspectionPagesHelper.createPage(mInfo, getActivity(), (ViewGroup)mView.findViewById(R.id.lyt_page), page, mInspection, mInMakePhoto, mMakePhoto);
        mHeaderTxt.setText(mPageModel.getTitle().toUpperCase());
        mNextBtn.setText(mPageModel.getNextTitle());
    }

    /**
     * Writes the page's own fields, then the shared header and footer values. Because the odometer
     * and info are collected on every save, they are written whichever page is showing.
     */
    private void savePage(){
        if(mPageModel != null){
            InspectionPagesHelper.saveToInspection(mPageModel);
            Map<String, String> params = new HashMap<>();
            controlsToParams(params);
            InspectionPagesHelper.saveParams(params, mInspection);
        }
    }

    /**
     * The odometer is stored converted to miles and converted back for display in
     * paramsToControls. "acceptable" is written only when one option is selected, so with neither
     * selected the key is left out, and onBackPress relies on that.
     */
    private void controlsToParams(Map<String, String> params){
        params.put("odometr", GorillaUtil.convertOdometerToMiles(mOdometerEdit.getText().toString(), getActivity()));
        params.put("info", mInfoEdit.getText().toString());
        if(mAcceptableRadioBtn.isSelected()){
            params.put("acceptable", "true");
        }else if(mUnacceptableRadioBtn.isSelected()){
            params.put("acceptable", "false");
        }
    }

    /**
     * Only keys that are present overwrite the controls. For "acceptable", any value other than
     * "true" selects unacceptable.
     */
    private void paramsToControls(Map<String, String> params){
        if(params.containsKey("odometr")){
            mOdometerEdit.setText(GorillaUtil.convertOdometerForView(params.get("odometr"), getActivity()));
        }
        if(params.containsKey("info")){
            mInfoEdit.setText(params.get("info"));
        }
        if(params.containsKey("acceptable")){
            if("true".equals(params.get("acceptable"))){
                mAcceptableRadioBtn.setSelected(true);
                mUnacceptableRadioBtn.setSelected(false);
            }else{
                mAcceptableRadioBtn.setSelected(false);
                mUnacceptableRadioBtn.setSelected(true);
            }
        }
    }

    @Override
    public int getTitle() {
        return mIsDriverInspection ? R.string.fragment_inspection_edit_title : R.string.fragment_inspection_mech_edit_title;
    }

    /**
     * Registers the signature and player receivers and initialises the page helper on each start.
     * onStop removes the same two receivers from the activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        setMenuEnabled(false);
        if(getActivity() != null){
            DialogSignature.registerLIstener(getActivity(), mOnSignature);
            SoundServiceHelper.registerStateListener(mOnPlayerState, getActivity());
            InspectionPagesHelper.init(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
        if(getActivity() != null){
            getActivity().unregisterReceiver(mOnSignature);
            getActivity().unregisterReceiver(mOnPlayerState);
        }
    }

    /**
     * Fired after the signature dialog. startSync then checks the stored signature again.
     */
    private final BroadcastReceiver mOnSignature = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            startSync();
        }
    };

    /**
     * Dismissal errors are swallowed. The reference is cleared only when dismiss returns normally.
     */
    private void hideDialog(){
        if(currentDialog != null){
            try {
                currentDialog.dismiss();
                currentDialog = null;
            }catch (Exception ignored){}
        }
    }

    /**
     * Only the end of the sync matters; the success values are ignored. On completion the page
     * model is cleared and a completion event is logged with the driver or mechanic role, the
     * vehicle name and the chosen condition. DOT inspections then open the DOT list and the others
     * go back.
     */
    private ResourceObserver<Boolean> getOnSyncObserver() {
        return new ResourceObserver<Boolean>() {
            @Override
            public void onNext(Boolean success) {
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
                handleError(e);
            }

            @Override
            public void onComplete() {
                hideProgress();
                hideDialog();
                mPageModel = null;

                FirebaseUtils.logEvent("InspectionEditFragment",
                        String.format("Completed %s inspection. Vehicle %s is of %s condition",
                                mIsDriverInspection ? "Driver" : "Mechanic",
                                mInspection.getVehicle() != null ? mInspection.getVehicle().getName() : null,
                                mAcceptableRadioBtn.isSelected() ? "Satisfactory" : "Unsatisfactory"),
                        String.format("completed_%s_inspection", mIsDriverInspection ? "Driver" : "Mechanic")
                );

                if (mInspection.getType().equals(InspectionType.DOT)) {
                    startFragment(new InspectionsDOTFragment());
                } else {
                    back();
                }
            }
        };
    }

    /**
     * Time and distance are saved before the signature check, so they are already stored when the
     * sync task receives the inspection.
     */
    private void startSync(){

        if(getActivity() == null){return;}

        saveTimeAndDistance();

        String signature = new PreferencesHelper(getActivity()).getCurrentSignature();
        // A non-empty stored signature starts sending. The last known location is turned into an
        // address string for the sync task, and the subscription is kept through addSubscription.
        // Otherwise the signature dialog is shown, and its broadcast comes back through
        // mOnSignature.
        if(signature != null && signature.length() > 0){
            showProgress(R.string.fragment_inspection_progress_sending);
            PositionTrackerHelper.getLastKnownLocation(getActivity(),  new LocationCallBack() {
                @Override
                public void onLastLocation(Location location) {
                    Address formattedAddress = PositionTrackerHelper.getGeoInfo(getActivity(), location);
                    String location1 =  RulesHolder.getLocationFromAddress(formattedAddress);
                    addSubscription(SyncInspectionsTask.create(getActivity(), mInspection, location1),
                            getOnSyncObserver());
                }
            });
        }else{
            (new DialogSignature()).show(getFragmentManager(), DialogSignature.class.getName());
        }
    }

    /**
     * The text is parsed as a float and truncated to whole units. "12345.9" gives 12345 and is
     * valid; "0", "-5" and "10000000" are out of range; non-numeric text fails parsing and returns
     * false.
     */
    private boolean isValidOdometerValue(String odometer) {
        long odometerValue;
        try {
            odometerValue = (long) Float.parseFloat(odometer);
        } catch (NumberFormatException e) {
            return false;
        }
        if (odometerValue > 0 && odometerValue <= ODOMETER_MAX) {
            return true;
        }
        return false;
    }

    /**
     * The camera has written to the shared temp image file. The target section id is read from
     * shared preferences, so it is still there if this fragment instance was recreated while the
     * camera ran.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            if(getActivity() == null){return;}

            final Long sectionId = getCurrentSectionId();
            // Same temp file that was given to the camera as EXTRA_OUTPUT in
            // checkCameraPermissions. A fresh file name is generated for the stored copy.
            File imageFile = FilesHelper.getFullImageTempFile(getActivity());
            String fileName = FilesHelper.getFileName();
            InspectionVehicleCondition condition;

            try {
                condition = DatabaseProvider.getInstance().getInspectionVehicleConditionDao().queryForId(sectionId);
            } catch (SQLException e) {
                e.printStackTrace();
                Log.e("InspectionEditFragment", "unable to getInspection");
                return;
            }


            // The file record is built now, but it is stored only after the resize emits, so a
            // failed resize leaves no record.
            final InspectionFile inspectionFile = new InspectionFile(fileName, InspectionFileType.Image, condition);
            Observable<ImageModificationOptions> fileObservable = FilesHelper.renameResizeImageFile(getContext(), imageFile, fileName, new ImageModificationOptions());
            if(fileObservable == null){
                Log.e("Image resize", "failed to create image resize observable");
                return;
            }
            // No scheduler is set here, so the callbacks run on whatever thread
            // renameResizeImageFile emits on.
            fileObservable.subscribe(new Observer<ImageModificationOptions>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(ImageModificationOptions imageModificationOptions) {
                    try {
                        ContextWrapper context = getActivity();
                        // Falls back to the application instance when the fragment has been
                        // detached, so the thumbnail is still written.
                        FilesHelper.saveThumb(context == null ? GorillaApplication.getmInstance() : context, imageModificationOptions.getImageFile().getName());
                        DatabaseProvider.getInstance().getInspectionFileDao().createIfNotExists(inspectionFile);

                        if(mPageModel != null){
                            showPage(mPageModel.getPage(), true);
                        }
                    } catch (NullPointerException | SQLException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * Skipped when detached. The value stays in the fragment's own preferences file until it is
     * overwritten.
     */
    private void saveCurrentSectionId(Long sectionId){
        if(getActivity() != null){
            getActivity().getSharedPreferences(InspectionsEditFragment.class.getSimpleName(), Context.MODE_PRIVATE)
                    .edit()
                    .putLong(KEY_SECTION_ID, sectionId)
                    .apply();
        }
    }

    /**
     * Returns -1 when nothing has been stored.
     */
    private Long getCurrentSectionId(){
        return getActivity().getSharedPreferences(InspectionsEditFragment.class.getSimpleName(), Context.MODE_PRIVATE).getLong(KEY_SECTION_ID, -1);
    }

    /**
     * Add new points to capture
     */
    private void addToExistingSections(InspectionPage page, String[] sections, int i, String pageTitle, List<InspectionSection> inspectionSections) {
        // Each advanced name is used as both the first and the second constructor argument and is
        // added after the existing sections. A page with 3 sections and 2 advanced names ends with
        // 5, replacing the page's array.
        for (int j = 0; j < sections.length; j++) {
            InspectionSection inspectionSection = new InspectionSection(sections[j], sections[j], pageTitle, true);
            inspectionSections.add(inspectionSection);
        }
        page.setSections(inspectionSections.toArray(new InspectionSection[inspectionSections.size()]));
    }

    /**
     * Titles must match exactly. Any other title gets an empty array, so nothing is added to that
     * page.
     */
    private String[] getAdvancedSectionsForPage(String title) {
        AdvancedDvirSections sections = RulesHolder.getInstance().getAdvancedDvirSections();
        String[] additionalSection = new String[]{};

        switch (title) {
            case "Front":
                additionalSection = sections.getFrontSection();
                break;
            case "Curbside Front Axle":
                additionalSection = sections.getCurbSideFrontAxle();
                break;
            case "Curbside Rear Axle":
                additionalSection = sections.getCurbSideRearAxle();
                break;
            case "Rear":
                additionalSection = sections.getRear();
                break;
            case "Driver Rear Axle":
                additionalSection = sections.getDriverRearAxle();
                break;
            case "Driver Front Axle":
                additionalSection = sections.getDriverFrontAxle();
                break;
            case "Cab":
                additionalSection = sections.getCab();
                break;
        }
        return additionalSection;
    }

    /**
     * Adds more info for Advanced DVIR vehicles
     *
     * @param inspectionInfo
     */
    private void addAdditionalSectionsToInspection(InspectionInfo inspectionInfo) {
        // A null list from a getter is skipped. Any exception stops the loop, leaving the pages
        // already handled extended and the rest unchanged.
        try {
            InspectionPage[] inspectionPages = inspectionInfo.getPages();
            for (int i = 0; i < inspectionPages.length; i++) {
                String pageTitle = inspectionPages[i].getTitle();
                String[] sectionsForPage = getAdvancedSectionsForPage(pageTitle);
                // A LinkedList copy is needed because Arrays.asList returns a fixed-size list that
                // cannot be added to.
                List<InspectionSection> inspectionSections = new LinkedList<>(Arrays.asList(inspectionPages[i].getSections()));
                if (sectionsForPage != null) {
                    addToExistingSections(inspectionPages[i], sectionsForPage, i, pageTitle, inspectionSections);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * TedPermission asks for CAMERA. On a grant the capture intent is launched, and a denial does
     * nothing beyond the library's denied message.
     */
    private void checkCameraPermissions(Long sectionId) {

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {

                if (getActivity() == null) {
                    return;
                }

                // The section id is saved only when some camera activity can handle the intent;
                // otherwise an alert is shown.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go

                    saveCurrentSectionId(sectionId);
                    // The authority is the package name plus ".fileprovider", which must match the
                    // FileProvider declared for the app. The URI points at the temp file that
                    // onActivityResult reads.
                    Uri photoURI = FileProvider.getUriForFile(getActivity(),
                            getActivity().getApplicationContext().getPackageName() + ".fileprovider",
                            FilesHelper.getFullImageTempFile(getContext()));
                    // On API 21 and below, read and write access to the URI is granted to every
                    // activity that resolves the capture intent.
                    if (Build.VERSION.SDK_INT <= 21) {
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            getActivity().grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                } else {
                    DialogHelper.showAlert(getActivity(), getString(R.string.error), getString(R.string.camera_not_found));
                }
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {

            }

        };

        TedPermission.with(getContext())
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(getString(R.string.permission_denied_alert))
                .setPermissions(Manifest.permission.CAMERA)
                .check();
    }

}
