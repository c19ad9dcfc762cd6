/*
 * Retrofit calls for sessions: driver login, fleet manager login, logout with device and vehicle
 * totals, a token check, and a login event with engine data.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.AuthToken;
import com.syrabex.gorillatrack.model.network.FMUser;
import com.syrabex.gorillatrack.model.network.FMUserResponse;
import com.syrabex.gorillatrack.model.network.TokenCheckBody;
import com.syrabex.gorillatrack.model.network.TotalVehicleEngineData;
import com.syrabex.gorillatrack.model.network.User;

import io.reactivex.Observable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface LoginService {
    @GET("login")
    Observable<User> login();

    @POST("user/authenticateFleetManager")
    Call<FMUserResponse> fmLogin(@Body FMUser body);

    @POST("logout")
    Call<Void> logout(@Body LogoutSyncData data);

    /**
     * Shares the login path with login(); the POST with a TokenCheckBody returns an AuthToken, the
     * GET returns a User.
     */
    @POST("login")
    Call<AuthToken> checkTokenState(@Body TokenCheckBody body);

    @POST("loginEvent")
    Call<Void> loginEvent(@Body TotalVehicleEngineData body);
}
