/*
 * Lets a mechanic edit the parts on a work order and save them to the server. The parts list and
 * work order id come from the launching intent and are shown in one list. Each change to the
 * search field starts a background inventory search, and its matches fill a second list. Tapping a
 * match adds it to the parts list, and delete or quantity changes are reported back through
 * listeners. All three kinds of edit set a shared change flag. That flag decides whether Back asks
 * before leaving and whether a successful save hands the edited list back as the result.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.network.InventoryItem;
import com.syrabex.gorillatrack.model.network.PartSearchDetails;
import com.syrabex.gorillatrack.model.network.SavePartResponse;
import com.syrabex.gorillatrack.model.network.WorkOrderInventory;
import com.syrabex.gorillatracks.mechanicscreens.workorders.adapters.PartSearchAdapter;
import com.syrabex.gorillatracks.mechanicscreens.workorders.adapters.PartsListingAdapter;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.KeyboardHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to add parts of the vehicles to repair them
 */
public class ShowPartsActivity extends AppCompatActivity {

    /**
     * Shows the parts already on the work order. It is built again on every onStart.
     */
    private RecyclerView mPartsRecyclerView;
    /**
     * Shows the search matches. It sits inside mSearchListLayout, which is hidden whenever the
     * query is blank.
     */
    private RecyclerView mPartsSearchRecyclerView;
    private TextView mDefaultText;
    private ProgressBar mSearchProgress;
    private LinearLayout mActivityProgress;
    /**
     * The caller's parts list, read from the intent. It is the source of the save request built in
     * onOptionsItemSelected.
     */
    private ArrayList<PartDetails> mPartsList;
    private RecyclerView.LayoutManager mLayoutManager;
    private PartsListingAdapter mPartsListingAdapter;
    /**
     * Id of the work order being edited. The save request is sent under this id.
     */
    private Long mWorkOrderId;
    private PartSearchAdapter mPartSearchAdapter;
    private EditText mSearchPart;
    private ProgressBar mProgressBar;
    private FrameLayout mSearchListLayout;
    private ImageView mClearSearch;
    /**
     * The latest search results, converted to PartDetails and handed to the search adapter.
     */
    private PartDetails[] mPartSearchList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_parts);
        setupToolbar();
        initViews();

        mPartsList = new ArrayList<>();
        // The caller must pass a bundle under "partListBundle" holding "partList" and
        // "workorderId". The keys match those the save result writes back.
        Bundle bundle = getIntent().getBundleExtra("partListBundle");
        mPartsList = (ArrayList<PartDetails>) bundle.getSerializable("partList");
        mWorkOrderId = bundle.getLong("workorderId");
    }

    /**
     * To initialize the views
     */
    private void initViews() {
        mSearchPart = findViewById(R.id.search_part);
        // The watcher is attached before the visibility check below. That check runs with an empty
        // field at startup, so both the search list and the clear button start hidden.
        mSearchPart.addTextChangedListener(new SearchStringWatcher());
        mProgressBar = findViewById(R.id.progress_bar);
        mSearchListLayout = findViewById(R.id.recycler_layout);
        mClearSearch = findViewById(R.id.button_clear);
        mClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher with a blank query, and the watcher then
                // hides the search list and this button.
                updateViews();
            }
        });
        if("".equals(mSearchPart.getText().toString())) {
            mSearchListLayout.setVisibility(View.GONE);
            mClearSearch.setVisibility(View.GONE);
        } else {
            mSearchListLayout.setVisibility(View.VISIBLE);
            mClearSearch.setVisibility(View.VISIBLE);
        }
        mDefaultText = findViewById(R.id.default_text);
        // This looks up the same view id as mProgressBar, so both fields refer to one progress
        // bar. The watcher shows it through one field, and the search task hides it through the
        // other.
        mSearchProgress = findViewById(R.id.progress_bar);
        mActivityProgress = findViewById(R.id.progress_bar_parts);
    }

    /**
     * To setup the toolbar
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.lyt_toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null) {
            toolbar.setTitle(R.string.add_part_options_title);
        }

        this.setTitle(R.string.add_part_options_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The toolbar arrow goes through onBackPressed, so it gets the same unsaved-changes prompt
        // as the system Back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The adapters are set up here instead of in onCreate, so they are rebuilt each time the
        // activity becomes visible again.
        initAdapter();
    }

    /**
     * To Initialize adapters
     */
    private void initAdapter() {
        mPartsRecyclerView = findViewById(R.id.parts_list);
        mPartsRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mPartsRecyclerView.setLayoutManager(mLayoutManager);

        mPartsListingAdapter = new PartsListingAdapter(this, this, partDeleteClickListener, partQuantityChangeListener);
        mPartsListingAdapter.refreshDataSet(mPartsList);
        mPartsRecyclerView.setAdapter(mPartsListingAdapter);

        mPartsSearchRecyclerView = findViewById(R.id.parts_search_list);
        mPartsSearchRecyclerView.setHasFixedSize(true);
        // The field is reassigned to a new manager. The parts list keeps the instance it was given
        // above.
        mLayoutManager = new LinearLayoutManager(this);
        mPartsSearchRecyclerView.setLayoutManager(mLayoutManager);
        // With no parts, the placeholder text takes the place of the list.
        if(mPartsList == null || mPartsList.size() == 0) {
            mDefaultText.setVisibility(View.VISIBLE);
            mPartsRecyclerView.setVisibility(View.GONE);
        }

        mPartSearchAdapter = new PartSearchAdapter(this, searchPartClickListener);
        mPartsSearchRecyclerView.setAdapter(mPartSearchAdapter);
        DividerItemDecorator dividerItemDecor = new DividerItemDecorator(
                ContextCompat.getDrawable(this, R.drawable.divider));
        // onStart can run more than once on the same views, so the divider is added only if none
        // is there yet. Otherwise dividers would stack up.
        if (mPartsSearchRecyclerView.getItemDecorationCount() == 0) {
            mPartsSearchRecyclerView.addItemDecoration(dividerItemDecor);
        }
    }

    /**
     * Method show the layout progress bar
     */
    private void showProgressForLayout() {
        mActivityProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Method to hide the layout progress bar
     */
    private void hideProgressForLayout() {
        mActivityProgress.setVisibility(View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The result is set to RESULT_CANCELED here, and onBackPressed sets it again on both of
        // its paths.
        setResult(RESULT_CANCELED, new Intent());
        onBackPressed();
        return true;
    }

    /**
     * flag added to check whether changes made in the parts list or not.
     */
    private boolean isChangeInFiles = false;

    /**
     * method to check if their is any changes in the parts list but back button is tapped.
     * This method alert the mechanic to save the made changes in the parts list.
     */
    @Override
    public void onBackPressed() {
        if(isChangeInFiles) {
            // Only the callback passed here leaves the screen, and it leaves with RESULT_CANCELED,
            // so unsaved edits are dropped. The other choice just closes the dialog and keeps the
            // screen open.
            DialogHelper.showAlert(this, getString(R.string.save_changes_title), getString(R.string.save_changes_message), getString(R.string.btn_yes), getString(R.string.btn_no), new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    onBackPressedSuper();
                }
            });
        } else {
            setResult(RESULT_CANCELED, new Intent());
            onBackPressedSuper();
        }
    }

    /**
     * Runs the platform Back behaviour directly. This skips the prompt in onBackPressed, which
     * would otherwise be shown again.
     */
    public void onBackPressedSuper() {
        super.onBackPressed();
    }

    private PartSearchAdapter.SearchPartClickListener searchPartClickListener = new PartSearchAdapter.SearchPartClickListener() {
        @Override
        public void onRecyclerViewItemClick(PartDetails detail) {
            // Duplicates are detected with the list's contains, which relies on PartDetails
            // equality. Picking a part that is already listed only shows a warning and changes
            // nothing.
            if(mPartsListingAdapter.getDataSet() != null && !mPartsListingAdapter.getDataSet().contains(detail)) {
                // A newly selected part starts with a quantity of 1
                detail.setPartQuantity(1);
                mPartsListingAdapter.addPartToList(detail);
                // Clears the results and the query. The watcher then hides the search list and
                // clear button, so the screen goes back to the parts list.
                updateViews();
                KeyboardHelper.hideKeyboard(ShowPartsActivity.this);
                mDefaultText.setVisibility(View.GONE);
                mPartsRecyclerView.setVisibility(View.VISIBLE);
                isChangeInFiles = true;
            } else {
                DialogHelper.showAlert(ShowPartsActivity.this, getString(R.string.warning), getString(R.string.item_already_selected_message));
            }
        }
    };

    /**
     * Listener to pass click on item to delete
     */
    private PartsListingAdapter.PartDeleteClickListener partDeleteClickListener = new PartsListingAdapter.PartDeleteClickListener() {
        @Override
        public void onDeleteClick() {
            isChangeInFiles = true;
            if(mPartsListingAdapter.getItemCount() <= 0) {
                mDefaultText.setVisibility(View.VISIBLE);
                mPartsRecyclerView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * listener to inform that quantity of part has changed
     */
    private PartsListingAdapter.PartQuantityChangeListener partQuantityChangeListener = new PartsListingAdapter.PartQuantityChangeListener() {
        @Override
        public void onQuantityChange() {
            isChangeInFiles = true;
        }
    };

    /**
     * Method to refresh adapters
     */
    private void updateViews() {
        if(mPartSearchAdapter != null) {
            // The adapter is notified right after clearing so the search list stops showing the
            // old matches.
            mPartSearchAdapter.clear();
            mPartSearchAdapter.notifyDataSetChanged();
        }
        if(mSearchPart != null) {
            // This goes through the TextWatcher, so it hides the search views as a side effect.
            mSearchPart.setText("");
        }
    }

    /**
     * To Search the part of the vehicle using name of the part
     */
    private void searchPart() {
        showProgressForSearch();
        SearchPartTask searchPartTask = new SearchPartTask();
        // The query is trimmed, so "  brake " is searched as "brake". Each call starts a new task,
        // and earlier tasks are not cancelled.
        searchPartTask.execute(new String[]{mSearchPart.getText().toString().trim()});
    }

    /**
     * Method to show progress on search edittext when initializing API call
     */
    private void showProgressForSearch() {
        mSearchProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Method to hide progress on search edittext after getting result from API call
     */
    private void hideProgressForSearch() {
        mSearchProgress.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_part, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_add_part) {
            // The layout progress stays visible until SavePartTask.onPostExecute hides it, whether
            // the call succeeds or fails.
            showProgressForLayout();

            WorkOrderInventory workOrderInventory = new WorkOrderInventory();
            workOrderInventory.setId(mWorkOrderId);
            List<InventoryItem> inventoryItems = new ArrayList<>();
            // Each part becomes one InventoryItem carrying its id, quantity, name and price. For
            // example, two listed parts give a request with two items under mWorkOrderId.
            for(PartDetails part : mPartsList) {
                inventoryItems.add(new InventoryItem(part.getPartId(), part.getPartQuantity(),
                        part.getPartName(), part.getPartPrice()));
            }
            workOrderInventory.setParts(inventoryItems);
            SavePartTask savePartTask = new SavePartTask();
            savePartTask.execute(workOrderInventory);
        }

        // Returns true for every menu item, whether or not it was the save action.
        return true;
    }

    /**
     * Class for TextWatcher to watch the searchText
     */
    private class SearchStringWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The search runs after every edit, so typing "oil" one letter at a time can start
            // three requests.
            updatePartSearch();
        }

        /**
         * Method to update search Parts
         */
        private void updatePartSearch() {
            // The check uses the trimmed text. A query of only spaces hides the search views and
            // starts no request, while any visible character starts one.
            if(!mSearchPart.getText().toString().trim().equals("")) {
                mSearchListLayout.setVisibility(View.VISIBLE);
                mClearSearch.setVisibility(View.VISIBLE);
                if(mSearchPart.getText().toString().length() < 1) {
                    updateViews();
                } else {
                    // Shows the shared search progress bar, which is hidden again when
                    // SearchPartTask finishes.
                    mProgressBar.setVisibility(View.VISIBLE);
                    searchPart();
                }
            } else {
                mSearchListLayout.setVisibility(View.GONE);
                mClearSearch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Class to add part to the work order using Network Provider to get response
     */
    private class SavePartTask extends AsyncTask<WorkOrderInventory, Void, SavePartResponse> {
        /**
         * Written on the background thread and read in onPostExecute. Each execute uses a new task
         * object, so the message belongs to that one call.
         */
        private String mErrorMessage;

        @Override
        protected void onPostExecute(final SavePartResponse result) {
            hideProgressForLayout();
            // A null result with no message shows no dialog. It only hides the progress bar.
            if(result == null && mErrorMessage != null) {
                DialogHelper.showAlert(ShowPartsActivity.this, getString(R.string.dialog_error_title), mErrorMessage);
            }
            if(result != null) {
                // 200 closes the screen and 202 shows the server's message. A failed call shows
                // its error; any other status only hides the progress and keeps the screen open.
                if (result.getStatus() == 200) {
                    final Intent intent = new Intent();
                    // Without edits, the caller gets RESULT_CANCELED even after a successful save.
                    // With edits, it gets the adapter's list under the same keys that onCreate
                    // reads.
                    if(isChangeInFiles) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("partList", mPartsListingAdapter.getDataSet());
                        intent.putExtra("partListBundle", bundle);
                        setResult(RESULT_OK, intent);
                    } else {
                        setResult(RESULT_CANCELED);
                    }
                    finish();
                } else if(result.getStatus() == 202) {
                    DialogHelper.showAlert(ShowPartsActivity.this, getString(R.string.dialog_error_title), result.getMessage());
                }
            }
        }

        @Override
        protected SavePartResponse doInBackground(WorkOrderInventory... workOrderInventories) {
            SavePartResponse result = null;
            try {
                result = NetworkProvider.getProvider().
                        executeCall(NetworkProvider.getProvider().
                                getWorkOrderService().saveInventoryParts(workOrderInventories[0]));
            } catch (Exception e) {
                // A failed call yields no response
                mErrorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            }

            return result;
        }
    }

    /**
     * To send search string Task to perform search for the part of the vehicle using Network services.
     */
    private class SearchPartTask extends AsyncTask<String, Void, PartSearchDetails[]> {
        /**
         * Holds the exception message from this task's own call. It is set only when that call
         * throws.
         */
        private String mErrorMessage;

        @Override
        protected void onPostExecute(final PartSearchDetails[] result) {
            hideProgressForSearch();
            // Old matches are cleared first, so an empty or failed search leaves the list blank
            // and does not show stale results.
            mPartSearchAdapter.clear();
            // An empty array is handled like a null result without an error: the "no results" text
            // is shown.
            if(result != null && result.length > 0) {
                findViewById(R.id.default_text_search).setVisibility(View.GONE);
                mPartSearchList = new PartDetails[result.length];
                // Logs only the first match's name. The length check above makes sure that element
                // exists.
                Log.d("PARTS_SEARCH", result[0].getPartName());
                for (int i = 0; i < result.length; i++) {
                    // Network records are converted one by one into PartDetails, keeping the same
                    // order. For example, three results fill indexes 0, 1 and 2.
                    mPartSearchList[i] = PartDetails.createFromNetwork(result[i]);
                }
                mPartSearchAdapter.setmDataset(mPartSearchList);
            } else if (result == null && mErrorMessage != null) {
                findViewById(R.id.default_text_search).setVisibility(View.GONE);
                DialogHelper.showAlert(ShowPartsActivity.this, getString(R.string.dialog_error_title), mErrorMessage);
            } else {
                findViewById(R.id.default_text_search).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected PartSearchDetails[] doInBackground(String... strings) {
            PartSearchDetails[] details = null;
            // The query is the string passed to execute, read from the field on the UI thread.
            String partName = strings[0];
            try {
                details = NetworkProvider.getProvider().
                        executeCall(NetworkProvider.getProvider().
                                getWorkOrderService().searchInventoryParts(partName));
            } catch (Exception e) {
                // A failed call yields no results
                mErrorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return details;

        }
    }

    /**
     * Class to provide the Divider line to recyclerView
     */
    public class DividerItemDecorator extends RecyclerView.ItemDecoration {
        /**
         * The divider's intrinsic height sets both the drawn line's thickness and the gap reserved
         * under each item.
         */
        private Drawable mDivider;

        public DividerItemDecorator(Drawable divider) {
            mDivider = divider;

        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Horizontally, the line spans the RecyclerView's width minus its left and right
            // padding.
            int dividerLeft = parent.getPaddingLeft();
            int dividerRight = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            // Draws below each visible child except the last one on screen. For example, five
            // attached children get dividers under indexes 0 to 3.
            for (int i = 0; i <= childCount - 2; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();

                // The line starts just below the child's bottom margin. With a bottom at 120, a
                // margin of 4 and a height of 2, it covers 124 to 126.
                int dividerTop = child.getBottom() + params.bottomMargin;
                int dividerBottom = dividerTop + mDivider.getIntrinsicHeight();

                mDivider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                mDivider.draw(c);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The last adapter item gets no offset. Every other item gets a bottom offset
            // equal to the divider height.
            if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
                return;
            }

            // Only the bottom edge gets an offset. For example, with ten items and a 2-pixel
            // divider, positions 0 to 8 reserve 2 pixels below them and position 9 reserves
            // nothing.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        }
    }
}
