/*
 * Base for screens shown during a sync: on attach it shows a progress indicator with the sync
 * title and disables the menu, and it reports that it can exit immediately.
 */
package com.syrabex.gorillatracks;

import android.app.Activity;

import com.app.fleetlocate.R;

public abstract class SyncProgressFragment extends BaseAuthContentFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        showProgress(R.string.fragment_sync_progress_progress_title);
        setMenuEnabled(false);
    }

    @Override
    public boolean canExitImmediate() {
        return true;
    }

    @Override
    public int getTitle() {
        return R.string.fragment_sync_progress_title;
    }

}
