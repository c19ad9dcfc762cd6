/*
 * Two user endpoints: an Observable user fetch that sends the timezone as a query parameter, which
 * Retrofit omits when it is null, and a Call that fetches the cycle rule.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.CycleRuleResponse;
import com.syrabex.gorillatrack.model.network.User;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface UserService {

    @GET("user")
    Observable<User> getUser(@Query("timezone") Long timezone);

    @GET("user/getCycleRule")
    Call<CycleRuleResponse> getCycleRulesForUser();
}
