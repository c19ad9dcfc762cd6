/*
 * Backs a list view of Bluetooth devices that can be split up by labelled separator rows. Entries
 * go straight into the caller's list, and each separator's position is recorded in a sorted set
 * when it is added. getItemViewType reads that set, so getView inflates and binds the matching
 * layout. A view holder stored in each row's tag avoids repeated view lookups when rows are
 * recycled.
 */
package com.syrabex.gorillatracks.driverscreens.setuprules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.driverscreens.setuprules.dialogs.BTDeviceList;

import java.util.ArrayList;
import java.util.TreeSet;

public class BTDeviceListAdapter extends BaseAdapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    /**
     * There are two view types, so the list recycles item rows only as item rows and separator
     * rows only as separators.
     */
    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

    /**
     * The list passed to the constructor is stored and appended to directly, so the caller's list
     * grows with each add.
     */
    private ArrayList<BTDeviceList> mBTDeviceList;
    /**
     * Holds indexes into the list, not items; a position counts as a separator only if it was
     * added through addSeperatoritem.
     */
    private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();


    private LayoutInflater mInflater;
    private Context mContext;

    public BTDeviceListAdapter(Context context, ArrayList<BTDeviceList> mBtDeviceList) {
        super();
        mContext = context;
        mBTDeviceList =mBtDeviceList;
         mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public void addItem(BTDeviceList item) {
        mBTDeviceList.add(item);
        notifyDataSetChanged();
    }

    public void addSeperatoritem(BTDeviceList item) {
        // After the add, the new entry's index is size minus one; with three entries already
        // present, index 3 is recorded.
        mBTDeviceList.add(item);
        // save separator position
        mSeparatorsSet.add(mBTDeviceList.size()  - 1);
        notifyDataSetChanged();
    }
    @Override
    public int getItemViewType(int position) {
        return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }
    @Override
    public int getCount() {
        return mBTDeviceList.size();
    }
    @Override
    public Object getItem(int position) {
        return mBTDeviceList.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Row ids are simply positions.
        return position;
    }
    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Viewholder holder = null;
        int type = getItemViewType(position);
        // A recycled view already carries a Viewholder for the same type, because convertView is
        // matched to getItemViewType; a new view gets its own holder, attached with setTag.
        if (convertView == null) {
            holder = new Viewholder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.bt_device_layout, parent, false);
                    holder.mDeviceAddress = (TextView)convertView.findViewById(R.id.device_address);
                    holder.mDeviceName = (TextView)convertView.findViewById(R.id.device_name);
                    holder.mRange = (TextView)convertView.findViewById(R.id.range);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.seperatot_item, parent, false);
                    holder.mSperatorText = (TextView)convertView.findViewById(R.id.seperator_text);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (Viewholder) convertView.getTag();
        }
        // Item rows show the device name, the address and the RSSI converted to text; separator
        // rows fill only the separator text view.
        BTDeviceList item = mBTDeviceList.get(position);
        switch (type) {
            case TYPE_ITEM:
                holder.mDeviceName.setText(item.getmBluetoothDevice().getName());
                holder.mDeviceAddress.setText(item.getmBTDeviceAddress());
                holder.mRange.setText(String.valueOf(item.getmRssi()));
                break;
            case TYPE_SEPARATOR:
                // A separator row carries its label in the address field.
                holder.mSperatorText.setText(item.getmBTDeviceAddress());
                break;
        }
        return convertView;
    }



    /**
     * Fields for both layouts share one class, and a given holder fills only the ones for its row
     * type.
     */
    private class Viewholder{
       TextView mDeviceAddress, mDeviceName, mRange, mSperatorText;
    }

}
