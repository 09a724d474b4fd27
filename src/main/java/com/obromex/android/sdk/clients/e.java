/*
 * Sends a phone number and a TrueProfile together in one POST through d, with the request body
 * built as a two-key map.
 */
package com.obromex.android.sdk.clients;

import com.obromex.android.sdk.TrueProfile;
import com.obromex.android.sdk.b.b;
import com.obromex.android.sdk.clients.b.c;

import java.util.HashMap;
import java.util.Map;

public class e {
  /**
   * The d implementation built in the constructor and used for every request.
   */
  private final d a;

  /**
   * The server's base URL ends in "/".
   */
  public e(String baseUrl) {
    this.a = b.a(baseUrl, d.class);
  }

  /**
   * Sends the phone number and the profile as one JSON body; the callback gets the answer.
   */
  public void a(String phone, TrueProfile profile, c callback) {
    Map<String, Object> body = new HashMap<>();
    body.put("phoneNumber", phone);
    body.put("profile", profile);
    // enqueue returns at once; the response or failure reaches the callback later, on Retrofit's
    // callback executor.
    a.a(body).enqueue(callback);
  }
}
