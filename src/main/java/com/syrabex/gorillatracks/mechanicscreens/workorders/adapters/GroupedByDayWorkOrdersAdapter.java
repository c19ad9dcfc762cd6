/*
 * Adapts a flat list of work orders to an ExpandableListView, with one group per begin-date string
 * and that day's orders as its children. setData rebuilds the sorted list of days and the
 * day-to-orders map together, so every day in mDays has a list in mOrders. The group and child
 * lookups depend on that, since a day without a list would fail when its orders are counted or
 * fetched. Child rows show the unit name and type, the service type and a state icon. A tap on a
 * row is passed to the OnDetail callback supplied by the owner.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GroupedByDayWorkOrdersAdapter extends BaseExpandableListAdapter {
    private Context mContext;

    /**
     * Group order: index i in this list is group i, and it is used as the key into mOrders.
     */
    private List<String> mDays = new LinkedList<>();
    private Map<String, List<WorkOrder>> mOrders = new HashMap<>();

    private OnDetail mOnDetail;

    /**
     * Receives the order behind a tapped child row, because the adapter marks children as not
     * selectable and handles taps itself.
     */
    public interface OnDetail {
        void onWorkOrderDetail(WorkOrder workOrder);
    }

    public GroupedByDayWorkOrdersAdapter(Context context, OnDetail onDetail) {
        super();

        mContext = context;
        mOnDetail = onDetail;
    }

    /**
     * Makes three passes over the list: collect the distinct days, create an empty list per day,
     * then append each order to its day's list. Orders with no begin date share the empty-string
     * key, which sorts ahead of every non-empty day. Days are sorted as plain strings, so for
     * example the days "B", null and "A" give the groups "", "A", "B". Orders inside a day keep
     * their input order.
     */
    public void setData(List<WorkOrder> workOrders) {
        Set<String> days = new HashSet<>();
        Map<String, List<WorkOrder>> orders = new HashMap<>();

        for (WorkOrder order : workOrders) {
            days.add(order.getBeginDate() == null ? "" : order.getBeginDate());
        }

        for (String day : days) {
            orders.put(day, new LinkedList<WorkOrder>());
        }

        for (WorkOrder order : workOrders) {
            orders.get(order.getBeginDate() == null ? "" : order.getBeginDate()).add(order);
        }

        List<String> daySorted = new LinkedList<>(days);
        Collections.sort(daySorted);

        // Both fields are replaced together before the single notify call, so the view never sees
        // a day list without its map.
        mDays = daySorted;
        mOrders = orders;

        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mDays.size();
    }

    @Override
    public int getChildrenCount(int i) {
        String date = mDays.get(i);
        List<WorkOrder> ordersInDate = mOrders.get(date);
        return ordersInDate.size();
    }

    /**
     * Empties both structures without notifying the view, and the caller is expected to follow
     * with setData.
     */
    public void clear() {
        mDays.clear();
        mOrders.clear();
    }

    @Override
    public Object getGroup(int i) {
        return mDays.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        String date = mDays.get(i);
        List<WorkOrder> ordersInDate = mOrders.get(date);
        return ordersInDate.get(i1);
    }

    @Override
    public long getGroupId(int i) {
        // Every group and child reports id 0, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public long getChildId(int i, int i1) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        // Inflates a new row on each call rather than reusing the passed view.
        view = LayoutInflater.from(mContext).inflate(R.layout.list_groupitem_order, viewGroup, false);
        TextView txtDay = (TextView) view.findViewById(R.id.txt_day);
        // The stored day string is parsed back into a date and then formatted for display.
        txtDay.setText(DateFormatter.getDateFormatForTextView(DateFormatter.getDateFromDateStr(getGroup(i).toString())));
        return view;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
        view = LayoutInflater.from(mContext).inflate(R.layout.list_groupitem_mechanics_listview, viewGroup, false);
        final WorkOrder workOrder = (WorkOrder) getChild(i, i1);
        ((TextView) view.findViewById(R.id.txt_unit_id)).setText("-");
        ((TextView) view.findViewById(R.id.txt_vehicle_type)).setText("-");
        // A unit type that is null or equals the vehicle asset value, ignoring case, is treated as
        // a vehicle. Any other type falls through to the trailer branch.
        if (workOrder.getUnitType() == null || ((workOrder.getUnitType() != null && !"".equals(workOrder.getUnitType())
                && workOrder.getUnitType().equalsIgnoreCase(AssetType.VEHICLE.getValue())))) {
            // The inspection's vehicle takes precedence over the vehicle set on the order. If
            // neither is present the placeholder "-" stays.
            if (workOrder.getInspection() != null && (workOrder.getInspection() != null && workOrder.getInspection().getVehicle() != null)) {
                Vehicle vehicle = workOrder.getInspection().getVehicle();
                ((TextView) view.findViewById(R.id.txt_unit_id)).setText(vehicle.getName());
                ((TextView) view.findViewById(R.id.txt_vehicle_type)).setText(EnumTitleMatcher.getInstance().getVehicleTypeName(vehicle.getType()));
            } else if (workOrder.getVehicle() != null) {
                Vehicle vehicle = workOrder.getVehicle();
                ((TextView) view.findViewById(R.id.txt_unit_id)).setText(vehicle.getName());
                ((TextView) view.findViewById(R.id.txt_vehicle_type)).setText(EnumTitleMatcher.getInstance().getVehicleTypeName(vehicle.getType()));
            }
        } else if (workOrder.getTrailer() != null) {
            Trailer trailer = workOrder.getTrailer();
            ((TextView) view.findViewById(R.id.txt_unit_id)).setText(trailer.getName());
            ((TextView) view.findViewById(R.id.txt_vehicle_type)).setText(R.string.trailer_type_title);
        }
        ((TextView) view.findViewById(R.id.txt_service_type)).setText(EnumTitleMatcher
                .getInstance().getWorkorderServiceTypeText(workOrder.getServiceType()));

        // The Spanish icon for new orders is set first, so a matching state below replaces it.
        // Other states keep either this icon or the layout's default.
        if (Locale.getDefault().toString().equalsIgnoreCase("es_ES") ||
                Locale.getDefault().toString().equalsIgnoreCase("es_US") ||
                Locale.getDefault().toString().equalsIgnoreCase("es_MX")) {
            ((ImageView) view.findViewById(R.id.img_order_state)).setImageResource(R.drawable.ic_order_new_spanish);
        }

        if (workOrder.getState() != null) {
            switch (workOrder.getState()) {
                case COMPLETED:
                    ((ImageView) view.findViewById(R.id.img_order_state)).setImageResource(R.drawable.ic_order_done);
                    break;
                case AWAITING_PARTS:
                    ((ImageView) view.findViewById(R.id.img_order_state)).setImageResource(R.drawable.ic_order_wait);
                    break;
                case IN_PROGRESS:
                    ((ImageView) view.findViewById(R.id.img_order_state)).setImageResource(R.drawable.ic_order_progress);
                    break;
            }
        }

        // The click listener goes on the whole row and captures this row's order.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnDetail.onWorkOrderDetail(workOrder);
            }
        });
        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Children are not selectable, so taps reach only the row's own click listener.
        return false;
    }
}
