package com.syrabex.gorillatracks.driverscreens.fuel.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.JurisdictionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter representing a list of {@link JurisdictionItem} grouped by country
 */
public class JurisdictionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Flattened rows, with each country header followed by its states. Both setData and searchList
   * rebuild this from mStatesMap.
   */
  private List<ListItem> mItemsList;

  /**
   * View type ids returned by getItemViewType. Any value other than COUNTRY inflates a state row.
   */
  private final int COUNTRY = 0;
  private final int STATE = 1;

  /**
   * Kept by reference, not copied, so clear() empties this same map object.
   */
  private Map<String, List<JurisdictionItem>> mStatesMap;

  public JurisdictionsAdapter() {
  }

  /**
   * One row. COUNTRY rows have a null jurisdiction, while STATE rows carry the item and repeat the
   * country name.
   */
  public static class ListItem {
    private final int viewType;
    private final String categoryName;
    private final JurisdictionItem jurisdiction;

    public ListItem(int viewType, String categoryName, JurisdictionItem jurisdiction) {
      this.viewType = viewType;
      this.categoryName = categoryName;
      this.jurisdiction = jurisdiction;
    }

    public int getViewType() {
      return viewType;
    }

    public String getCategoryName() {
      return categoryName;
    }

    public JurisdictionItem getJurisdiction() {
      return jurisdiction;
    }
  }

  /**
   * Sets the jurisdictions grouped by country and rebuilds the list
   *
   * @param dataset jurisdictions keyed by country
   */
  public void setData(Map<String, List<JurisdictionItem>> dataset) {
    this.mStatesMap = dataset;
    this.mItemsList = new ArrayList<>();
    // Header order follows the map's key iteration order. Headers are upper-cased: key "us" with
    // two states gives three rows, a "US" header and then two STATE rows.
    for (String key : mStatesMap.keySet()) {
      mItemsList.add(new ListItem(COUNTRY, key.toUpperCase(), null));
      // A null state list still produces its country header, with no rows under it.
      if (mStatesMap.get(key) != null) {
        for (JurisdictionItem item : mStatesMap.get(key)) {
          mItemsList.add(new ListItem(STATE, key.toUpperCase(), item));
        }
      }
    }
    notifyDataSetChanged();
  }

  public interface RecyclerViewClickListener {
    void onRecyclerViewItemClick(JurisdictionItem jurisdictionItem);
  }

  public void setRecyclerViewItemClickListener(RecyclerViewClickListener clickListener) {
    mOnRecyclerViewClickListener = clickListener;
  }

  public RecyclerViewClickListener mOnRecyclerViewClickListener;

  /**
   * Called when RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent
   * an item.
   * <p/>
   * This new ViewHolder should be constructed with a new View that can represent the items
   * of the given type. You can either create a new View manually or inflate it from an XML
   * layout file.
   * <p/>
   * The new ViewHolder will be used to display items of the adapter using
   * {@link #onBindViewHolder(RecyclerView.ViewHolder, int)}. Since it will be re-used to display
   * different items in the data set, it is a good idea to cache references to sub views of
   * the View to avoid unnecessary {@link View#findViewById(int)} calls.
   *
   * @param parent   The ViewGroup into which the new View will be added after it is bound to
   *                 an adapter position.
   * @param viewType The view type of the new View.
   * @return A new ViewHolder that holds a View of the given view type.
   * @see #getItemViewType(int)
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    if (viewType == COUNTRY) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.list_item_country, parent, false);
      CountryViewHolder vh = new CountryViewHolder(v);
      return vh;
    } else {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.list_item_jurisdiction, parent, false);
      JurisdictionViewHolder vh = new JurisdictionViewHolder(v);
      return vh;
    }
  }

  /**
   * Called by RecyclerView to display the data at the specified position. This method
   * should update the contents of the {@link RecyclerView.ViewHolder#itemView} to reflect the item at
   * the given position. <p> Note
   * that unlike ListView, RecyclerView will not call
   * this method again if the position of the item changes in the data set unless the item
   * itself is invalidated or the new position cannot be determined. For this reason, you
   * should only use the <code>position</code> parameter while acquiring the related data
   * item inside this method and should not keep a copy of it. If you need the position of an
   * item later on (e.g. in a click listener), use
   * {@link RecyclerView.ViewHolder#getAdapterPosition()} which will have the updated
   * adapter position.
   *
   * @param holder   The ViewHolder which should be updated to represent the contents of the
   *                 item at the given position in the data set.
   * @param position The position of the item within the adapter's data set.
   */
  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    // onCreateViewHolder builds a CountryViewHolder only for COUNTRY, so these casts match the
    // row's view type.
    if (mItemsList.get(position).getViewType() == COUNTRY) {
      ((CountryViewHolder) holder).mCountryNameTxt.setText(mItemsList.get(position).getCategoryName());
    } else {
      ((JurisdictionViewHolder) holder).mStateNameTxt.setText(mItemsList.get(position).getJurisdiction().getDisplayName());
      ((JurisdictionViewHolder) holder).mStateCodeTxt.setText(mItemsList.get(position).getJurisdiction().getCode());
      ((JurisdictionViewHolder) holder).mItem = mItemsList.get(position).getJurisdiction();
    }
  }

  /**
   * Returns the total number of items in the data set held by the adapter.
   *
   * @return The total number of items in this adapter.
   */
  @Override
  public int getItemCount() {
    // Zero until setData runs, so the RecyclerView can be attached before any data arrives.
    return mItemsList != null ? mItemsList.size() : 0;
  }

  /**
   * Return the view type of the item at <code>position</code> for the purposes
   * of view recycling.
   *
   * @param position position to query
   * @return integer value identifying the type of the view needed to represent the item at
   * <code>position</code>.
   */
  @Override
  public int getItemViewType(int position) {
    // RecyclerView only asks for positions below getItemCount, so the list is set by then.
    return mItemsList.get(position).getViewType();
  }

  public class JurisdictionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView mStateNameTxt;
    public TextView mStateCodeTxt;
    public JurisdictionItem mItem;

    public JurisdictionViewHolder(View v) {
      super(v);
      mStateNameTxt = (TextView) v.findViewById(R.id.jurisdiction_name);
      mStateCodeTxt = (TextView) v.findViewById(R.id.jurisdiction_code);
      v.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
      // A listener must be set before any row can be clicked.
      mOnRecyclerViewClickListener.onRecyclerViewItemClick(mItem);
    }
  }

  public static class CountryViewHolder extends RecyclerView.ViewHolder {

    public TextView mCountryNameTxt;

    public CountryViewHolder(View v) {
      super(v);
      mCountryNameTxt = (TextView) v.findViewById(R.id.country_name);
    }
  }

  /**
   * Call when need to remove all data
   */
  public void clear() {
    // Empties both the rows and the map without notifying. The caller must reload with setData or
    // call notifyDataSetChanged, and setData must have run before this.
    mItemsList.clear();
    mStatesMap.clear();
  }

  /**
   * Call when need to filter data
   */
  public void searchList(String query) {
    // Rows are rebuilt from the full map, so each query filters from scratch rather than from the
    // previous result. A country with no matches gets no header at all.
    mItemsList.clear();
    for (String key : mStatesMap.keySet()) {
      List<JurisdictionItem> jurisdictionItemList = searchList(mStatesMap.get(key), query);
      if (!jurisdictionItemList.isEmpty()) {
        mItemsList.add(new ListItem(COUNTRY, key.toUpperCase(), null));
        for (JurisdictionItem item : jurisdictionItemList) {
          mItemsList.add(new ListItem(STATE, key.toUpperCase(), item));
        }
      }
    }
    notifyDataSetChanged();
  }

  /**
   * Do filtering by display name or code, ignoring case
   *
   * @param jurisdictionItemList items to filter
   * @param query text to look for
   * @return the matching items
   */
  private List<JurisdictionItem> searchList(List<JurisdictionItem> jurisdictionItemList, String query) {

    final List<JurisdictionItem> filteredModelList = new ArrayList<>();
    if (jurisdictionItemList == null) {
      return filteredModelList;
    }
    for (JurisdictionItem item : jurisdictionItemList) {
      // Case-insensitive substring match on either field. For example, query "ny" matches code
      // "NY" and any name containing "ny".
      if (item.getDisplayName().toLowerCase().contains(query.toLowerCase()) || item.getCode().toLowerCase().contains(query.toLowerCase())) {
        filteredModelList.add(item);
      }
    }
    return filteredModelList;
  }

}
