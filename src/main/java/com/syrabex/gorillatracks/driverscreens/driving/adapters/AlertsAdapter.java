/*
 * Turns a RulesFullResult into list rows: diagnostic events first, then violations, then alerts,
 * each shown as one line of text whose background color marks its kind. getCount adds up the three
 * collection sizes. getItem maps a flat position into one section by subtracting the sizes of the
 * sections before it, then walks that collection to the matching element. Row text comes from
 * AlertsToast, and violation and alert text also depends on the last vehicle and cycle type read
 * through PreferencesHelper. getView builds a fresh Item on every call, so nothing is cached
 * between rows.
 */
package com.syrabex.gorillatracks.driverscreens.driving.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.utils.AlarmListerner;
import com.syrabex.gorillatracks.utils.AlertsToast;

import java.util.Set;

public class AlertsAdapter extends BaseAdapter {

    /**
     * Source of all rows; getCount treats a null result, or null alerts or diagnostic events, as
     * an empty list.
     */
    private RulesFullResult mAllRules;
    private Context mContext;


    public AlertsAdapter(Context context, RulesFullResult allRules) {
        mAllRules = allRules;
        mContext = context;
    }

    @Override
    public int getCount() {
        if(mAllRules == null ||
            mAllRules.getAlerts() == null ||
            mAllRules.getmDiagnosticEvents() == null){
            return 0;
        }
        // Example: 2 diagnostic events, 3 violations and 1 alert give 6 rows.
        return mAllRules.getAlerts().size() +
               mAllRules.getViolations().size() +
               mAllRules.getmDiagnosticEvents().size();
    }

    @Override
    public Object getItem(int i) {
        // With the example counts, positions 0-1 land here, positions 2-4 go to the violation
        // branch as violation index i-2, and position 5 goes to the alert branch as alert index
        // i-5.
        if(i < mAllRules.getmDiagnosticEvents().size()){
            String value = "";
            int index = 0;
            Set<ViolationType> keySet = mAllRules.getmDiagnosticEvents().keySet();
            // Row order follows the key set's iteration order. The loop runs to the end rather
            // than stopping at the match, and if no key matches, the text stays empty.
            for (ViolationType type : keySet) {
                if(index == i){
                    value = AlertsToast.getTextForDiagnosticEvent(type);

                }
                index++;
            }
            return new Item(false, value,true);
        } else if(i < mAllRules.getViolations().size() + mAllRules.getmDiagnosticEvents().size() ){
            String value = "";
            int index = 0;
            for (ViolationType type : mAllRules.getViolations()) {
                if(index == i-mAllRules.getmDiagnosticEvents().size() ){
                    // Preferences are read only for the matching element, so for the rest of the
                    // walk the loop only advances the counter.
                    final PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);
                    if (ViolationType.isMalfunction(type)) {
                        value  = AlertsToast.getTextForMalfunction(type);
                    }else {
                        int textResId = AlertsToast.getTextForViolation(type,
                                preferencesHelper.getLastVehicleType(), preferencesHelper.getLastCycleType());
                        // A resource id of 0 means AlertsToast has no text for this violation, and
                        // the row is shown empty.
                        value = textResId == 0 ? "" : mContext.getString(textResId);
                    }

                }
                index++;
            }
            return new Item(true, value, false);
        } else {
            String value = "";
            int index = 0;
            Set<ViolationType> keySet = mAllRules.getAlerts().keySet();
            for (ViolationType type : keySet) {
                if(index == i-(mAllRules.getViolations().size()+mAllRules.getmDiagnosticEvents().size())){
                    final PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);
                    if (ViolationType.isMalfunction(type)) {
                        value  = AlertsToast.getTextForMalfunction(type);
                    }else {
                        // The alert map's value for this type is passed along, so the text can
                        // depend on it as well as on the type.
                        int textResId = AlertsToast.getTextForAlertn(type,
                                mAllRules.getAlerts().get(type),
                                preferencesHelper.getLastVehicleType(), preferencesHelper.getLastCycleType());
                        // Both expiry messages get the time text held in AlarmListerner's static
                        // fields appended after a space.
                        if(textResId == R.string.drive_time_expiry_message) {
                            value = mContext.getString(textResId)+ " "+ AlarmListerner.sDriveExpireTimeMessage;
                        } else if(textResId == R.string.break_time_expiry_message) {
                            value = mContext.getString(textResId)+ " "+ AlarmListerner.sBreakExpireTimeMessage;
                        } else {
                            value = mContext.getString(textResId);
                        }
                    }

                }
                index++;
            }
            return new Item(false, value, false);
        }
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        // A recycled row is reused when the list passes one in. Inflating with the parent but
        // without attaching gives the row the parent's layout params without adding it twice.
        if(v == null){
            v = LayoutInflater.from(mContext).inflate(R.layout.listitem_alert, viewGroup, false);
        }

        TextView txtAlert = (TextView) v.findViewById(R.id.txt_alert);
        View lytBack = v.findViewById(R.id.lyt_back);

        Item item = (Item)getItem(i);

        txtAlert.setText(item.getText());
        // The violation flag is checked first, so it decides the color if both flags are set; rows
        // with neither flag get the alert color.
        if(item.isViolation()) {
            lytBack.setBackgroundColor(mContext.getResources().getColor(R.color.main_violation_back));
        } else if(item.isDiaganosticEvent()){
            lytBack.setBackgroundColor(mContext.getResources().getColor(R.color.diagnostic_text_bg));

        } else {
            lytBack.setBackgroundColor(mContext.getResources().getColor(R.color.main_alert_back));
        }
        return v;
    }

    /**
     * Immutable row model that getItem builds anew for each position.
     */
    private static class Item {
        final boolean mViolation;
        final String mText;
        final boolean mDiaganosticEvent;

        public Item(boolean violation, String text,boolean isDiaganosticEvent) {
            mViolation = violation;
            mText = text;
            mDiaganosticEvent =isDiaganosticEvent;
        }

        public boolean isViolation() {
            return mViolation;
        }

        public String getText() {
            return mText;
        }
        public boolean isDiaganosticEvent(){
            return mDiaganosticEvent;
        }
    }

}
