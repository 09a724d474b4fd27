/*
 * Builds a Retrofit client at the given base URL with Gson conversion and returns an
 * implementation of the given interface.
 */
package com.obromex.android.sdk.b;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class b {

  public static <T> T a(String endpoint, Class<T> cls) {
    return new Retrofit.Builder().baseUrl(endpoint)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(cls);
  }
}
