/*
 * Groups work orders by their begin date string for an ExpandableListView, with one group per
 * distinct day in ascending string order and that day's orders as children, kept in input order.
 * An optional filter date reduces the view to at most one group: the matching day, or nothing.
 * Each child row shows the unit name and type, taken from the trailer or from a vehicle, plus the
 * service type, and a tap forwards the order to the OnDetail callback. setData and setFilter both
 * notify the list.
 */
package com.syrabex.gorillatracks.mechanicscreens.history.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.Trailer;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.services.rules.AssetType;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.utils.EnumTitleMatcher;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * History workorders group by day.
 */
public class GroupedByDayWorkOrdersAdapter extends BaseExpandableListAdapter {

    /**
     * Sorted distinct day keys; orders with no begin date are keyed under "".
     */
    private List<String> mDays = new LinkedList<>();
    /**
     * Every key in mDays has a list here, so lookups through mDays never return null.
     */
    private Map<String, List<WorkOrder>> mOrders = new HashMap<>();
    /**
     * Null means unfiltered; otherwise group position is ignored and this day alone is served.
     */
    private String mFilterDate;
    private Context mContext;
    private OnDetail mOnDetail;

    public GroupedByDayWorkOrdersAdapter(Context context, OnDetail onDetail) {
        mContext = context;
        mOnDetail = onDetail;
    }

    /**
     * Works in three passes: collect the distinct days, create an empty list for each day, then
     * append every order to its day. For example, orders o1, o2 and o3 dated A, B and A give days
     * [A, B] with A holding [o1, o3] and B holding [o2]. New collections are built and then
     * swapped in.
     */
    public void setData(List<WorkOrder> orders) {
        Set<String> days = new HashSet<>();
        Map<String, List<WorkOrder>> ordersMap = new HashMap<>();
        for (WorkOrder order : orders) {
            // Null dates map to "" here and again in the append pass, so the map lookup always
            // finds a list.
            days.add(order.getBeginDate() == null ? "" : order.getBeginDate());
        }

        for (String day : days) {
            ordersMap.put(day, new LinkedList<WorkOrder>());
        }

        for (WorkOrder order : orders) {
            ordersMap.get(order.getBeginDate() == null ? "" : order.getBeginDate()).add(order);
        }

        List<String> daysList = new LinkedList<>(days);
        Collections.sort(daysList);

        mDays = daysList;
        mOrders = ordersMap;

        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        if (mFilterDate == null) {
            return mDays.size();
        }
        // A filter that matches no loaded day gives zero groups, which the fragment relies on to
        // keep the list hidden.
        return mDays.contains(mFilterDate) ? 1 : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (mFilterDate == null) {
            return mOrders.get(mDays.get(groupPosition)).size();
        }
        // Under a filter the only group is the filtered day, so groupPosition is not used.
        return mDays.contains(mFilterDate) ? mOrders.get(mFilterDate).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (mFilterDate == null) {
            return mDays.get(groupPosition);
        }
        // Returns the filter even when it matches nothing; with a group count of 0 the list does
        // not ask for it.
        return mFilterDate;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (mFilterDate == null) {
            return mOrders.get(mDays.get(groupPosition)).get(childPosition);
        }
        // Returns null when the filtered day is absent; a child count of 0 keeps the list from
        // asking in that case.
        return mDays.contains(mFilterDate) ? mOrders.get(mFilterDate).get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs group and child positions into one id; group 2, child 5 gives 2005. The ids stay
        // distinct only while a group has fewer than 1000 children.
        return groupPosition * 1000 + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is not reused.
        LayoutInflater l = LayoutInflater.from(mContext);
        View v = l.inflate(R.layout.list_groupitem_order_history, parent, false);
        TextView dateText = (TextView) v.findViewById(R.id.txt_day);
        // The group key is parsed as a date string and formatted for display; the "" key for
        // orders without a begin date goes through the same parser.
        dateText.setText(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(getGroup(groupPosition).toString())));
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater l = LayoutInflater.from(mContext);
        View v = l.inflate(R.layout.listitem_mechanics_history, parent, false);

        final WorkOrder workOrder = (WorkOrder) getChild(groupPosition, childPosition);

        TextView unitId = (TextView) v.findViewById(R.id.txt_unit_id);
        TextView unitType = (TextView) v.findViewById(R.id.txt_vehicle_type);
        // Both fields show "-" unless a unit is found below.
        unitId.setText("-");
        unitType.setText("-");

        // The trailer branch runs when the unit type is non-null and either empty or not equal,
        // ignoring case, to the VEHICLE value. A null unit type or a VEHICLE type goes to the
        // vehicle branch.
        if (workOrder.getUnitType() != null && (workOrder.getUnitType() != null && "".equals(workOrder.getUnitType()) || (!workOrder.getUnitType().equalsIgnoreCase(AssetType.VEHICLE.getValue())))) {
            if (workOrder.getTrailer() != null) {
                Trailer trailer = workOrder.getTrailer();
                unitId.setText(trailer.getName());
                unitType.setText(R.string.trailer_type_title);
            }
        } else {
            // The inspection's vehicle is used first, and the order's own vehicle only when there
            // is no inspection vehicle.
            if (workOrder.getInspection() != null && workOrder.getInspection().getVehicle() != null) {
                Vehicle vehicle = workOrder.getInspection().getVehicle();
                unitId.setText(vehicle.getName());
                unitType.setText(EnumTitleMatcher.getInstance().getVehicleTypeName(vehicle.getType()));
            } else if (workOrder.getVehicle() != null) {
                Vehicle vehicle = workOrder.getVehicle();
                unitId.setText(vehicle.getName());
                unitType.setText(EnumTitleMatcher.getInstance().getVehicleTypeName(vehicle.getType()));
            }
        }

        // Taps are handled on the row view itself rather than through the list's child click
        // callback.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnDetail.onWorkOrderDetail(workOrder);
            }
        });

        TextView txt_service_type = (TextView) v.findViewById(R.id.txt_service_type);
        txt_service_type.setText(EnumTitleMatcher.getInstance().getWorkorderServiceTypeText(workOrder.getServiceType()));
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are reported as not selectable; the detail screen is reached through the row's
        // click listener instead.
        return false;
    }

    /**
     * Does not notify the list, so it must be followed by setData, which does.
     */
    public void clear() {
        mDays.clear();
        mOrders.clear();
    }

    /**
     * Only changes what is served; the caller has to expand the resulting group itself.
     */
    public void setFilter(String filter) {
        mFilterDate = filter;
        notifyDataSetChanged();
    }

    public interface OnDetail {
        void onWorkOrderDetail(WorkOrder item);
    }
}
