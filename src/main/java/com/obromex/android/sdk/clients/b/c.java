/*
 * Callback that ignores every outcome except an error body whose text equals "internal service
 * error". On the first such error, while a is set, it passes the phone, the profile and itself
 * back to d.a.
 */
package com.obromex.android.sdk.clients.b;

import com.obromex.android.sdk.TrueProfile;
import com.obromex.android.sdk.clients.e;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class c implements Callback<JSONObject> {
  public boolean a;
  private final String b;
  private final TrueProfile c;
  private final e d;

  public c(String phone, TrueProfile profile,
      e client, boolean retryEnabled) {
    this.b = phone;
    this.c = profile;
    this.d = client;
    this.a = retryEnabled;
  }

  @Override
  public void onFailure(Call<JSONObject> call, Throwable t) {
    // failures are ignored
  }

  @Override
  public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
    if (response != null && response.errorBody() != null) {
      String error = com.obromex.android.sdk.c.a(response.errorBody());
      // retry once on an internal service error
      if (a && "internal service error".equals(error)) {
        // Cleared before passing itself on, so a second internal error reaching this callback is
        // ignored.
        a = false;
        d.a(b, c, this);
      }
    }
  }
}
