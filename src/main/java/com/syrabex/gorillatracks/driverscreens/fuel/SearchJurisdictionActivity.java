/*
 * Shows jurisdictions loaded from preferences as a list grouped by country, filters it as the user
 * types, and returns the tapped one to the calling activity. onStart builds the views and adapter
 * and loads the full map. The text watcher and clear button then either reload that full map or
 * ask the adapter to filter it. Tapping a row ends the screen with RESULT_OK and the choice packed
 * in a bundle; leaving through the toolbar arrow sets no result.
 */
package com.syrabex.gorillatracks.driverscreens.fuel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.network.JurisdictionItem;
import com.syrabex.gorillatracks.driverscreens.fuel.adapters.JurisdictionsAdapter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import java.util.List;
import java.util.Map;

/**
 * Activity to choose the jurisdiction/state
 */
public class SearchJurisdictionActivity extends AppCompatActivity implements View.OnClickListener {

  /**
   * Every edit to this field runs the watcher, so the setText("") in updateViews also triggers a
   * reload.
   */
  private EditText mSearchJurisdiction;
  private ImageView mClearButton;
  private RecyclerView            mRecyclerView;
  private RecyclerView.LayoutManager    mLayoutManager;
  /**
   * Created in initAdapter, so setData and the watcher depend on initAdapter having run before
   * them.
   */
  private JurisdictionsAdapter mJurisdictionsAdapter;

  /**
   * Made visible only around the synchronous filter call in the watcher.
   */
  private ProgressBar             mProgressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search_jurisdiction);
    setupToolbar();
  }

  /**
   * Passed to the adapter in initAdapter. The caller reads the result by getting the
   * SELECTED_JURISDICTION bundle extra, then its JURISDICTION_NAME and JURISDICTION_KEY strings;
   * the code is only logged, not returned.
   */
  JurisdictionsAdapter.RecyclerViewClickListener mRecyclerViewClickListener = new JurisdictionsAdapter.RecyclerViewClickListener() {
    /**
     * Returns the chosen jurisdiction to the caller and closes the screen.
     *
     * @param jurisdictionItem the chosen jurisdiction
     */
    @Override
    public void onRecyclerViewItemClick(JurisdictionItem jurisdictionItem) {
      Log.d(SearchJurisdictionActivity.class.getName(), "Jurisdiction Name: " + jurisdictionItem.getDisplayName());
      Log.d(SearchJurisdictionActivity.class.getName(), "Jurisdiction Code: " + jurisdictionItem.getCode());
      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      bundle.putString("JURISDICTION_NAME", jurisdictionItem.getDisplayName());
      bundle.putString("JURISDICTION_KEY", jurisdictionItem.getKey());
      intent.putExtra("SELECTED_JURISDICTION", bundle);
      setResult(Activity.RESULT_OK, intent);
      SearchJurisdictionActivity.this.finish();
    }
  };

  @Override
  public void onStart() {
    // The views and adapter are built here in this order because setData writes into the adapter
    // that initAdapter creates; swapping the last two calls would hit a null adapter.
    initViews();
    initAdapter();
    setData();
    super.onStart();
  }

  private void initViews() {
    mSearchJurisdiction = (EditText) findViewById(R.id.search_jurisdiction);
    mClearButton        = (ImageView) findViewById(R.id.button_clear);
    mProgressBar        = (ProgressBar) findViewById(R.id.progress_bar);

    mSearchJurisdiction.addTextChangedListener(new mSearchStringWatcher());
    mClearButton.setOnClickListener(this);
  }

  public void setData() {
    PreferencesHelper preferencesHelper = new PreferencesHelper(this);
    Map<String, List<JurisdictionItem>> statesMap = preferencesHelper.getStates();
    mJurisdictionsAdapter.setData(statesMap);
  }

  private void initAdapter() {
    mRecyclerView = (RecyclerView) findViewById(R.id.jurisdiction_list);
    mRecyclerView.setHasFixedSize(true);
    mLayoutManager = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(mLayoutManager);
    mJurisdictionsAdapter = new JurisdictionsAdapter();
    mJurisdictionsAdapter.setRecyclerViewItemClickListener(mRecyclerViewClickListener);
    mRecyclerView.setAdapter(mJurisdictionsAdapter);
  }

  private void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.lyt_toolbar);
    setSupportActionBar(toolbar);
    // findViewById returns null if the layout has no such view, so each toolbar use is guarded,
    // while setTitle below sets the activity title either way.
    if (toolbar != null) {
      toolbar.setTitle(R.string.fragment_search_jurisdiction_title);
    }

    setTitle(R.string.fragment_search_jurisdiction_title);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    if (toolbar != null) {
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Goes back without calling setResult, so the caller receives RESULT_CANCELED and no
          // data.
          onBackPressed();
        }
      });
    }
  }

  /**
   * Called when a view has been clicked.
   *
   * @param v The view that was clicked.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // Only the clear button registers this activity as its listener, so any other id is ignored.
      case R.id.button_clear:
        updateViews();
        break;
    }
  }

  /**
   * Restores the full list by clearing the adapter, reloading it from preferences, then emptying
   * the search field. Emptying the field fires the watcher, which reloads the full list again on
   * blank text.
   */
  private void updateViews() {
    if (mJurisdictionsAdapter != null) {
      mJurisdictionsAdapter.clear();
      setData();
      mJurisdictionsAdapter.notifyDataSetChanged();
    }
    if (mSearchJurisdiction != null) {
      mSearchJurisdiction.setText("");
    }
  }


  class mSearchStringWatcher implements TextWatcher {

    @Override
    public void afterTextChanged(Editable s) {
      // Runs after every change, whether typed or set in code.
      updateJurisdictionSearch();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Blank or whitespace-only text restores the full list. Any other text filters the
     * adapter with the untrimmed string.
     */
    private void updateJurisdictionSearch() {
      if (mSearchJurisdiction.getText().toString().trim().equals("")) {
        mJurisdictionsAdapter.clear();
        setData();
        mJurisdictionsAdapter.notifyDataSetChanged();
        return;
      }
      String searchString = mSearchJurisdiction.getText().toString();
      if (searchString.length() < 1) {
        updateViews();
      } else {
        // For example, typing "ca" keeps every item whose display name or code contains "ca" in
        // any case, and drops countries left with no match.
        mProgressBar.setVisibility(View.VISIBLE);
        mJurisdictionsAdapter.searchList(searchString);
        mProgressBar.setVisibility(View.INVISIBLE);
      }
    }
  }
}
