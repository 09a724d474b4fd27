/*
 * A Retrofit interface whose a() posts the map as the body to "profile", relative to the base URL,
 * and returns a Call of JSONObject.
 */
package com.obromex.android.sdk.clients;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

interface d {
  @POST("profile")
  Call<JSONObject> a(@Body Map<String, Object> body);
}
