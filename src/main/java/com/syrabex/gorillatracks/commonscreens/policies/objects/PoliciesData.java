/*
 * Wraps a policy array and records, once at construction, whether any policy in it is unsigned. A
 * null array gives a null list and no signing needed.
 */
package com.syrabex.gorillatracks.commonscreens.policies.objects;

import com.syrabex.gorillatrack.model.network.Policy;

public class PoliciesData {

    private Policy[] mPolicies;

    private boolean mHasToSign = false;

    public PoliciesData(Policy[] policies) {
        mPolicies = policies;
        if (mPolicies != null){
            for (int i = 0; i < mPolicies.length; i++){
                // One unsigned policy is enough to set the flag. The loop still walks the rest,
                // but that cannot clear it again.
                if (!mPolicies[i].isSigned()){
                    mHasToSign = true;
                }
            }
        }
    }

    public Policy[] getPolicies() {
        return mPolicies;
    }

    public boolean isHasToSign() {
        return mHasToSign;
    }
}
