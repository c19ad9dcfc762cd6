/*
 * Fetches a company's user as an Observable that also reports errors to the inherited listener,
 * and passes the cycle-rule request through as an unexecuted Call.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.syrabex.gorillatrack.model.network.CycleRuleResponse;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatracks.services.network.ErrorListener;
import com.syrabex.gorillatracks.services.network.remote.UserService;

import io.reactivex.Observable;

import retrofit2.Call;

public class UserServiceWrapper extends BaseWrapper implements UserService {

    private UserService mUserService;

    public UserServiceWrapper(UserService userService, ErrorListener errorListener) {
        super(errorListener);
        mUserService = userService;
    }

    @Override
    public Observable<User> getUser(Long companyId) {
        return mUserService.getUser(companyId)
                .doOnError(mOnError);
    }

    @Override
    public Call<CycleRuleResponse> getCycleRulesForUser() {
        // There is no error reporting here; failures surface only to whoever executes the returned
        // Call.
        return mUserService.getCycleRulesForUser();
    }
}
