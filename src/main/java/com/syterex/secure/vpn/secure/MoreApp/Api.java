/*
 * Retrofit form POST that sends the account name and parses the reply into AppList.
 */
package com.syterex.secure.vpn.secure.MoreApp;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface Api {
    @POST("console/api/api.php")
    @FormUrlEncoded
    Call<AppList> doGetAppList(@Field("account_name") String account_name);
}
