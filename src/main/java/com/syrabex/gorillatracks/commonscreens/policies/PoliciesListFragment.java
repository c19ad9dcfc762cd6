/*
 * Variant of the policies screen with its own layout that always shows the list, even when nothing
 * needs signing, and leaves back presses unhandled.
 */
package com.syrabex.gorillatracks.commonscreens.policies;

import com.app.fleetlocate.R;

public class PoliciesListFragment extends PoliciesFragment {

    @Override
    public boolean onBackPress(boolean toParent) {
        return false;
    }

    @Override
    public boolean canExitImmediate() {
        return false;
    }

    @Override
    protected boolean doExitIfNothingToSign() {
        return false;
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_policies_list;
    }
}
