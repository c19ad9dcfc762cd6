/*
 * Displays a grid of receipt image paths passed in the "imageList" intent extra and lets the user
 * delete them. onCreate reads the extras, finds the views, then sets up the toolbar and a
 * two-column RecyclerView. Deletions edit mReceiptFiles in place and set isChangeInFiles. On back
 * or up navigation the activity returns RESULT_OK with the edited list if anything was deleted,
 * and RESULT_CANCELED otherwise.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.mechanicscreens.workorders.ItemDecorations.GridSpacingItemDecoration;
import com.syrabex.gorillatracks.mechanicscreens.workorders.adapters.ReceiptImageRecyclerViewAdapter;

import java.util.ArrayList;

public class ReceiptImageDetailsActivity extends AppCompatActivity {

    private RecyclerView mReceiptsRecyclerView;
    private ArrayList<String> mReceiptFiles = null;
    private View mNoDataTextView;
    /**
     * Set by any deletion and read only in onBackPressed to choose the result.
     */
    private boolean isChangeInFiles = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt_details);
        getExtras();
        initViews();
        setUpViews();
    }

    private void getExtras() {
        if (getIntent().getExtras() != null) {
            mReceiptFiles = getIntent().getExtras().getStringArrayList("imageList");
        }
        if (mReceiptFiles == null || mReceiptFiles.isEmpty()) {
            showNoFilesDialogAndFinish();
        }
    }

    private void initViews() {

        mReceiptsRecyclerView = findViewById(R.id.receiptList);
        mNoDataTextView = findViewById(R.id.noDataTextView);
    }


    private void setUpViews() {
        setupToolbar();
        setReceiptList();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.lyt_toolbar);
        setSupportActionBar(toolbar);

        if (toolbar != null)
            toolbar.setTitle(R.string.titile_receipts);
        setTitle(R.string.titile_receipts);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void setReceiptList() {
        mReceiptsRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        // The adapter receives the same list object, so removing from mReceiptFiles here changes
        // what it displays. notifyItemRemoved then updates just that row.
        ReceiptImageRecyclerViewAdapter receiptImageRecyclerViewAdapter = new ReceiptImageRecyclerViewAdapter(this, mReceiptFiles) {
            @Override
            public void onItemDelete(int position) {
                mReceiptFiles.remove(position);
                notifyItemRemoved(position);
                isChangeInFiles = true;
                // Deleting the last image leaves the screen through onBackPressed, which returns
                // the now empty list as RESULT_OK.
                if (mReceiptFiles.isEmpty()) {
                    mNoDataTextView.setVisibility(View.GONE);
                    onBackPressed();
                }
            }
        };

        // Matches the GridLayoutManager's two columns, so the decoration spaces items per column.
        int spanCount = 2;
        int spacing = (int) getResources().getDimension(R.dimen.grid_image_padding);
        mReceiptsRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spacing, spanCount));
        mReceiptsRecyclerView.setAdapter(receiptImageRecyclerViewAdapter);
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through onBackPressed, so it reports the same result as the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        if (isChangeInFiles) {
            intent.putStringArrayListExtra("imageList", mReceiptFiles);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    private void showNoFilesDialogAndFinish() {

    }
}
