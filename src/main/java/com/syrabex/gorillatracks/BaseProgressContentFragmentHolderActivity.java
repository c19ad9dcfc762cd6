/*
 * Controls two overlays, a general progress view and a scan progress view, each with its own title
 * text. setup() looks up the views once, and every show or hide method checks them for null, so
 * layouts without an overlay still work. showProgress() without text hides the title, while the
 * text variants show it. Going back inside the activity first hides the general progress overlay.
 */
package com.syrabex.gorillatracks;

import android.view.View;
import android.widget.TextView;

import com.app.fleetlocate.R;

public abstract class BaseProgressContentFragmentHolderActivity extends BaseContentFragmentHolderActivity {

    private View mProgress;
    private TextView mProgressTtitle;
    private View mScanProgress;
    private TextView mScanProgressTtitle;

    protected void setup() {
        mProgress = findViewById(R.id.lyt_progress);
        mScanProgress = findViewById(R.id.lyt_scan_progress);
        mProgressTtitle = (TextView)findViewById(R.id.txt_progress_title);
        mScanProgressTtitle = (TextView)findViewById(R.id.txt_scan_progress_title);
    }

    @Override
    public void showProgress() {
        if(null != mProgress) {
            mProgress.setVisibility(View.VISIBLE);
        }
        if(null != mProgressTtitle){
            // A title left over from an earlier text variant would otherwise still show beside the
            // untitled progress.
            mProgressTtitle.setVisibility(View.GONE);
        }

    }

    @Override
    protected void goBackInActivity() {
        hideProgress();
        super.goBackInActivity();
    }

    @Override
    public void showProgress(int textId) {
        if(null != mProgress) {
            mProgress.setVisibility(View.VISIBLE);
        }
        if(null != mProgressTtitle){
            mProgressTtitle.setVisibility(View.VISIBLE);
            mProgressTtitle.setText(textId);
        }
    }

    @Override
    public void showProgress(String text) {
        if(null != mProgress) {
            mProgress.setVisibility(View.VISIBLE);
        }
        if(null != mProgressTtitle){
            mProgressTtitle.setVisibility(View.VISIBLE);
            mProgressTtitle.setText(text);
        }
    }

    @Override
    public void hideProgress() {
        if(null != mProgress) {
            // Only the container is hidden; the title's visibility is set again by whichever
            // showProgress variant runs next.
            mProgress.setVisibility(View.GONE);
        }
    }

    public void showScanProgress(int textId) {
        if(null != mScanProgress) {
            mScanProgress.setVisibility(View.VISIBLE);
        }
        if(null != mScanProgressTtitle){
            mScanProgressTtitle.setVisibility(View.VISIBLE);
            mScanProgressTtitle.setText(textId);
        }
    }

    public void hideScanProgress() {
        if(null != mScanProgress) {
            mScanProgress.setVisibility(View.GONE);
        }
    }
}
